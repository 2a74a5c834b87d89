/*
 * Rewrites the bytecode of three game classes as they load so that chosen calls and checks pass
 * through the mod's static helpers. In the world renderer it routes entity culling checks, chunk
 * upload passes and synchronous chunk rebuilds to the visibility cache and the work pacer. In the
 * GL state manager it puts hooks in front of two blend methods, and in the entity renderer it lets
 * the sky pass run below its usual render-distance threshold. Methods other than the sky pass are
 * first scanned for calls to the helper classes, so a second transform does not stack hooks. The
 * hook count decides whether new bytes are written or the input is returned untouched.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RenderPerformanceTransformer implements IClassTransformer {
    /**
     * Internal slash-separated class names, used as call owners and inside method descriptors.
     */
    private static final String DISPATCHER = "net/minecraft/client/renderer/chunk/ChunkRenderDispatcher";
    private static final String CHUNK = "net/minecraft/client/renderer/chunk/RenderChunk";
    private static final String WORK = "de/dranetor/client/core/RenderWork";
    private static final String BLEND = "de/dranetor/client/core/HudBlend";
    private static final String ATMOSPHERE = "de/dranetor/client/module/general/AtmosphereSky";
    private static final String VISIBILITY = "de/dranetor/client/core/EntityVisibilityCache";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Each flag selects one target class, so at most one is true and only that class's
        // rewrites can apply.
        boolean terrain = "net.minecraft.client.renderer.RenderGlobal".equals(transformedName);
        boolean blend = "net.minecraft.client.renderer.GlStateManager".equals(transformedName);
        boolean camera = "net.minecraft.client.renderer.EntityRenderer".equals(transformedName);
        if (bytes == null || (!terrain && !blend && !camera)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        // Reading with flags 0 keeps the existing frames in the tree; the writer below only
        // recomputes maxima, so any inserted jump target needs its own frame.
        new ClassReader(bytes).accept(node, 0);
        int hooks = 0;
        for (MethodNode method : node.methods) {
            // Both the readable name and the func_ name are accepted, and the descriptor must
            // match as well.
            if (camera && method.desc.equals("(IFJ)V")
                    && (method.name.equals("renderWorldPass") || method.name.equals("func_175068_a"))) {
                hooks += allowShortSkyPass(method);
                // The sky pass takes no other rewrite and skips the duplicate scan, so the loop
                // moves straight on.
                continue;
            }
            boolean existing = false;
            // A call owned by WORK, BLEND or VISIBILITY anywhere in the method marks it as already
            // hooked.
            for (AbstractInsnNode instruction : method.instructions.toArray())
                if (instruction instanceof MethodInsnNode && (((MethodInsnNode) instruction).owner.equals(WORK)
                        || ((MethodInsnNode) instruction).owner.equals(BLEND)
                        || ((MethodInsnNode) instruction).owner.equals(VISIBILITY))) {
                    existing = true;
                }
            if (existing) {
                continue;
            }
            if (terrain && (method.name.equals("renderEntities") || method.name.equals("func_180446_a"))
                    && method.desc.equals("(Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;F)V")) {
                // toArray takes a snapshot, so replacing nodes with set during the loop does not
                // disturb the iteration.
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (!(instruction instanceof MethodInsnNode)) {
                        continue;
                    }
                    MethodInsnNode call = (MethodInsnNode) instruction;
                    if (call.getOpcode() == Opcodes.INVOKEVIRTUAL
                            && call.owner.equals("net/minecraft/client/renderer/entity/RenderManager")
                            && (call.name.equals("shouldRender") || call.name.equals("func_178635_a"))
                            && call.desc.equals("(Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;DDD)Z")) {
                        // The static replacement takes the RenderManager receiver as its first
                        // argument, so the operand stack (manager, entity, camera, three doubles)
                        // is consumed exactly as before and no surrounding instruction has to
                        // change.
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, VISIBILITY,
                                "shouldRender", "(Lnet/minecraft/client/renderer/entity/RenderManager;"
                                + "Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;DDD)Z",
                                false));
                        hooks++;
                    }
                }
            }
            if (terrain && (method.name.equals("updateChunks") || method.name.equals("func_174967_a"))
                    && method.desc.equals("(J)V")) {
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (instruction instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) instruction;
                        if (call.owner.equals(DISPATCHER) && call.desc.equals("(J)Z") && (call.name.equals(
                                "runChunkUploads") || call.name.equals("func_178516_a"))) {
                            // The dispatcher receiver and the long deadline are already on the
                            // stack, and they become the two arguments of the static call.
                            method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, WORK, "uploads",
                                    "(L" + DISPATCHER + ";J)Z", false));
                            hooks++;
                        }
                    }
                }
            }
            if (terrain && (method.name.equals("setupTerrain") || method.name.equals("func_174970_a"))) {
                for (AbstractInsnNode instruction : method.instructions.toArray()) {
                    if (!(instruction instanceof MethodInsnNode)) {
                        continue;
                    }
                    MethodInsnNode call = (MethodInsnNode) instruction;
                    if (!call.owner.equals(DISPATCHER) || !call.desc.equals("(L" + CHUNK + ";)Z") || !(call.name
                            .equals("updateChunkNow") || call.name.equals("func_178505_b"))) {
                        continue;
                    }
                    // Expect "pop; aload chunk; iconst_0; setNeedsUpdate" right after the rebuild call.
                    AbstractInsnNode pop = next(call);
                    // next skips labels, line numbers and frames, so the match ignores debug nodes
                    // between the real instructions.
                    AbstractInsnNode load = next(pop);
                    AbstractInsnNode zero = next(load);
                    AbstractInsnNode clear = next(zero);
                    // next returns null at the end of the list, and instanceof is false for null,
                    // so a call near the end of the method is skipped rather than failing.
                    if (pop == null || pop.getOpcode() != Opcodes.POP || !(load instanceof VarInsnNode) || load
                            .getOpcode() != Opcodes.ALOAD || zero == null || zero.getOpcode() != Opcodes.ICONST_0
                            || !(clear instanceof MethodInsnNode)) {
                        continue;
                    }
                    MethodInsnNode setter = (MethodInsnNode) clear;
                    if (!setter.owner.equals(CHUNK) || !setter.desc.equals("(Z)V") || !(setter.name.equals(
                            "setNeedsUpdate") || setter.name.equals("func_178575_a"))) {
                        continue;
                    }
                    // Walks back over pseudo-instructions to the node that pushed the chunk
                    // argument. It must load the same local as the setter's load, for example
                    // "aload 5; updateChunkNow; pop; aload 5; iconst_0; setNeedsUpdate", so the
                    // cleared flag belongs to the chunk that was rebuilt.
                    AbstractInsnNode argument = call.getPrevious();
                    while (argument != null && argument.getOpcode() < 0) {
                        argument = argument.getPrevious();
                    }
                    if (!(argument instanceof VarInsnNode) || argument.getOpcode() != Opcodes.ALOAD
                            || ((VarInsnNode) argument).var != ((VarInsnNode) load).var) {
                        continue;
                    }
                    // rebuildNear sets the needs-update flag itself, false when the chunk is
                    // accepted and true when it is rejected. The aload, iconst_0 and setter are
                    // removed, and because those three pushed two values and consumed two, the
                    // stack stays balanced. The kept pop discards rebuildNear's boolean.
                    method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, WORK, "rebuildNear",
                            "(L" + DISPATCHER + ";L" + CHUNK + ";)Z", false));
                    method.instructions.remove(load);
                    method.instructions.remove(zero);
                    method.instructions.remove(clear);
                    hooks++;
                }
            }
            if (blend && method.desc.equals("(IIII)V") && (method.name.equals("tryBlendFuncSeparate")
                    || method.name.equals("func_179120_a"))) {
                // Inserted at the start of the method, this overwrites local slot 3 with
                // destinationAlpha's result, so the original body sees the adjusted value.
                InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.ILOAD, 3));
                entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BLEND, "destinationAlpha", "(I)I", false));
                entry.add(new VarInsnNode(Opcodes.ISTORE, 3));
                method.instructions.insert(entry);
                hooks++;
            }
            if (blend && method.desc.equals("(II)V") && (method.name.equals("blendFunc")
                    || method.name.equals("func_179112_b"))) {
                // If handleBlend returns true the method returns at once. Otherwise IFEQ jumps to
                // the label and the unchanged body runs.
                LabelNode original = new LabelNode();
                InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.ILOAD, 0));
                entry.add(new VarInsnNode(Opcodes.ILOAD, 1));
                entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BLEND, "handleBlend", "(II)Z", false));
                entry.add(new JumpInsnNode(Opcodes.IFEQ, original));
                entry.add(new InsnNode(Opcodes.RETURN));
                entry.add(original);
                // The label is a jump target and frames are not recomputed, so an F_SAME frame
                // declares the entry locals and an empty stack there.
                entry.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                method.instructions.insert(entry);
                hooks++;
            }
        }
        // Logged for every matched class, even when the count is zero.
        System.out.println("[Ascend Render] " + transformedName + " hooks=" + hooks);
        // With no hooks the original bytes go back as they came, and the tree is never serialised.
        if (hooks == 0) {
            return bytes;
        }
        // COMPUTE_MAXS recalculates the stack and local limits that the inserted pushes may raise;
        // frames come from the reader plus the one added above.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Looks for a renderDistanceChunks read followed by "iconst_4; if_icmplt" whose guarded block,
     * running up to the jump label, calls renderSky(float, int). It then inserts
     * skyPassDistance(int) right after the field read, so the comparison uses the helper's result.
     * For example, with 2 chunks the check 2 < 4 normally skips the sky, but a helper result of 4
     * or more lets it run. It returns 1 at the first match and 0 if there is none.
     */
    private static int allowShortSkyPass(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof FieldInsnNode && insn.getOpcode() == Opcodes.GETFIELD) {
                FieldInsnNode field = (FieldInsnNode) insn;
                if (!field.owner.equals("net/minecraft/client/settings/GameSettings") || !field.desc.equals("I")
                        || !(field.name.equals("renderDistanceChunks") || field.name.equals("field_151451_c"))) {
                    continue;
                }
                AbstractInsnNode threshold = next(field);
                AbstractInsnNode branch = next(threshold);
                if (threshold == null || threshold.getOpcode() != Opcodes.ICONST_4 || branch == null || branch
                        .getOpcode() != Opcodes.IF_ICMPLT) {
                    continue;
                }
                // IF_ICMPLT only occurs on JumpInsnNode, so the cast holds. The scan stops at the
                // label or at the end of the list.
                LabelNode end = ((JumpInsnNode) branch).label;
                for (AbstractInsnNode body = branch.getNext(); body != null && body != end; body = body.getNext()) {
                    if (!(body instanceof MethodInsnNode)) {
                        continue;
                    }
                    MethodInsnNode call = (MethodInsnNode) body;
                    if (call.owner.equals("net/minecraft/client/renderer/RenderGlobal") && call.desc.equals("(FI)V")
                            && (call.name.equals("renderSky") || call.name.equals("func_174976_a"))) {
                        method.instructions.insert(field, new MethodInsnNode(Opcodes.INVOKESTATIC, ATMOSPHERE,
                                "skyPassDistance", "(I)I", false));
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the next real instruction, skipping pseudo-nodes that report opcode -1; a null input
     * gives null.
     */
    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        if (instruction == null) {
            return null;
        }
        do {
            instruction = instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
