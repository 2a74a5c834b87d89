/*
 * Rewrites two vanilla classes as they load so that a static hook from the client's general module
 * package runs first in the tooltip method of GuiScreen and in the record overlay method of
 * GuiIngameForge. transform parses the class into a tree and finds the target methods by name and
 * descriptor. It skips any method that already calls a hook, prepends the call with an early
 * return, then writes the class again with recomputed stack sizes and frames. A class where
 * nothing was patched comes back as its original bytes.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Hooks the vanilla tooltip and action-bar draw points (GuiScreen.drawHoveringText,
 *  GuiIngameForge.renderRecordOverlay) so that Scrollable Tooltips and Action Bar Overlay can
 *  replace them. */
public final class MoreUiTransformer implements IClassTransformer {

    /** Injects a static call at the start of the target method. If it returns true the module
     *  handled the rendering and the method returns at once; otherwise the vanilla body runs. */
    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        final boolean hovering = "net.minecraft.client.gui.GuiScreen".equals(transformedName);
        final boolean actionBar = "net.minecraftforge.client.GuiIngameForge".equals(transformedName);
        // Every other class, and a null byte array, passes through untouched.
        if (bytes == null || (!hovering && !actionBar)) return bytes;

        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        boolean patched = false;

        for (MethodNode mn : cn.methods) {
            // Both the readable and the SRG name are accepted for the tooltip method; the
            // descriptor pins the (List, int, int, FontRenderer) overload.
            boolean isHovering = hovering
                    && (mn.name.equals("drawHoveringText")
                            || mn.name.equals("func_146283_a"))
                    && mn.desc.equals("(Ljava/util/List;IILnet/minecraft/client/gui/FontRenderer;)V");
            boolean isActionBar = actionBar
                    && mn.name.equals("renderRecordOverlay")
                    && mn.desc.equals("(IIF)V");
            if (!(isHovering || isActionBar)) continue;

            // Skip methods that already carry the hook.
            boolean already = false;
            // Any call named replacesVanilla or draw on a class under the module package marks the
            // method as hooked, so running the transformer twice does not stack two prologues.
            for (AbstractInsnNode insn : mn.instructions.toArray()) {
                if (insn instanceof MethodInsnNode
                        && ((MethodInsnNode) insn).owner.startsWith("de/dranetor/client/module/general/")
                        && (((MethodInsnNode) insn).name.equals("replacesVanilla")
                                || ((MethodInsnNode) insn).name.equals("draw"))) {
                    already = true;
                }
            }
            if (already) continue;

            InsnList start = new InsnList();
            if (isHovering) {
                // Slots 1 to 4 are the four parameters of this instance method (slot 0 is this),
                // forwarded unchanged to ScrollableTooltips.draw; the action-bar hook takes no
                // arguments.
                start.add(new VarInsnNode(Opcodes.ALOAD, 1));
                start.add(new VarInsnNode(Opcodes.ILOAD, 2));
                start.add(new VarInsnNode(Opcodes.ILOAD, 3));
                start.add(new VarInsnNode(Opcodes.ALOAD, 4));
            }
            start.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "de/dranetor/client/module/general/" + (isHovering ? "ScrollableTooltips" : "ActionBarOverlay"), isHovering ? "draw" : "replacesVanilla",
                    isHovering ? "(Ljava/util/List;IILnet/minecraft/client/gui/FontRenderer;)Z" : "()Z", false));
            LabelNode skipVanilla = new LabelNode();
            // IFEQ jumps past the RETURN when the hook returned false, so the vanilla body runs.
            // When it returns true, execution falls through to a plain RETURN, which is valid
            // because both target methods return void.
            start.add(new JumpInsnNode(Opcodes.IFEQ, skipVanilla));
            start.add(new InsnNode(Opcodes.RETURN));
            start.add(skipVanilla);
            // insert without an anchor places the whole list before the first existing
            // instruction.
            mn.instructions.insert(start);
            patched = true;
        }
        if (!patched) return bytes;

        // Maxs und Frames neu berechnen; die gemeinsame Oberklasse wird ohne Klassenladen angenommen.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            // COMPUTE_FRAMES asks this when two reference types meet at a branch target; answering
            // Object for every pair means no class has to be resolved, at the cost of less precise
            // frame types.
            @Override protected String getCommonSuperClass(String a, String b) { return "java/lang/Object"; }
        };
        cn.accept(w);
        return w.toByteArray();
    }
}
