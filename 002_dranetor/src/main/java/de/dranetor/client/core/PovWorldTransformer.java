/*
 * Rewrites two vanilla classes as they load. In PlayerControllerMP's right-click method, it
 * replaces ItemStack.onItemUse calls with a static ReplayLocalActions.useBlock call and sets a
 * system property when anything was replaced. In EntityRenderer's (FJ)V updateCameraAndRender, it
 * adds an EchtReplay.captureWorldFrame call right after renderWorld and an
 * EchtReplay.captureBeforeHud call right before renderGameOverlay. A capture call that is already
 * present suppresses its own insertion. Both paths match MCP and SRG names, and the original bytes
 * come back untouched when no hook applies.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Hooks local block placement in PlayerControllerMP and the replay capture points in EntityRenderer. */
public final class PovWorldTransformer implements IClassTransformer {
    private byte[] placementHook(final byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flag 0 keeps the existing stack-map frames; COMPUTE_MAXS later recomputes only max stack
        // and locals, which is enough because each edit leaves the stack layout unchanged.
        new ClassReader(bytes).accept(node, 0);

        int hooks = 0;
        for (MethodNode method : node.methods) {
            // Only the method name is checked, so every overload carrying either name is scanned.
            if (!"onPlayerRightClick".equals(method.name) && !"func_178890_a".equals(method.name)) continue;
            // toArray takes a snapshot, so replacing nodes inside this loop does not disturb the
            // iteration.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode call
                        && "net/minecraft/item/ItemStack".equals(call.owner)
                        && ("onItemUse".equals(call.name) || "func_179546_a".equals(call.name))
                        && "(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/world/World;Lnet/minecraft/util/BlockPos;Lnet/minecraft/util/EnumFacing;FFF)Z".equals(call.desc)) {
                    // A static call that takes the stack as its first argument consumes exactly
                    // what the instance call did, the receiver plus seven arguments, and returns
                    // the same boolean.
                    method.instructions.set(call, new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "de/dranetor/client/module/general/ReplayLocalActions",
                            "useBlock",
                            "(Lnet/minecraft/item/ItemStack;" + call.desc.substring(1),
                            false));
                    hooks++;
                }
            }
        }

        System.out.println("[Ascend Capture] local placement hooks=" + hooks);
        if (hooks == 0) return bytes;
        // The property is set only when at least one call was replaced, so other code can check
        // whether local placements go through the hook.
        System.setProperty("ascend.replay.localPlacementHook", "true");
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    @Override
    public byte[] transform(final String name, final String transformedName, final byte[] bytes) {
        // Null bytes pass through untouched.
        if (bytes == null) return bytes;
        if ("net.minecraft.client.multiplayer.PlayerControllerMP".equals(transformedName)) return placementHook(bytes);
        if (!"net.minecraft.client.renderer.EntityRenderer".equals(transformedName)) return bytes;

        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);

        int taps = 0;
        int hudTaps = 0;
        for (MethodNode method : node.methods) {
            if (!"(FJ)V".equals(method.desc)) continue;
            if (!"updateCameraAndRender".equals(method.name) && !"func_181560_a".equals(method.name)) continue;
            boolean installed = false;
            boolean hudInstalled = false;
            // This first scan finds EchtReplay calls already present, so hooked code run through
            // again gets no second tap.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode
                        && "de/dranetor/client/module/general/EchtReplay".equals(((MethodInsnNode) insn).owner)) {
                    installed |= "captureWorldFrame".equals(((MethodInsnNode) insn).name);
                    hudInstalled |= "captureBeforeHud".equals(((MethodInsnNode) insn).name);
                }
            }
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode call) {
                    // Only calls to this class's own renderWorld with (FJ)V match; since installed
                    // is not updated in this loop, each matching call gets its own tap.
                    if (!installed
                            && node.name.equals(call.owner)
                            && "(FJ)V".equals(call.desc)
                            && ("renderWorld".equals(call.name) || "func_78471_a".equals(call.name))) {
                        // Inserted after the call, so the capture runs once the world has been
                        // drawn.
                        method.instructions.insert(insn, new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                "de/dranetor/client/module/general/EchtReplay",
                                "captureWorldFrame",
                                "()V",
                                false));
                        taps++;
                    }
                    // The overlay call is accepted with either the GuiIngame or the GuiIngameForge
                    // owner.
                    if (!hudInstalled
                            && ("net/minecraft/client/gui/GuiIngame".equals(call.owner)
                            || "net/minecraftforge/client/GuiIngameForge".equals(call.owner))
                            && "(F)V".equals(call.desc)
                            && ("renderGameOverlay".equals(call.name) || "func_175180_a".equals(call.name))) {
                        // Inserted before the call, so the capture runs before the HUD is drawn.
                        method.instructions.insertBefore(insn, new MethodInsnNode(
                                Opcodes.INVOKESTATIC,
                                "de/dranetor/client/module/general/EchtReplay",
                                "captureBeforeHud",
                                "()V",
                                false));
                        hudTaps++;
                    }
                }
            }
        }
        System.out.println("[Ascend Capture] world-before-post taps=" + taps + " before-hud taps=" + hudTaps);
        // The original bytes are returned when neither kind of tap was added.
        if (taps == 0 && hudTaps == 0) return bytes;

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
