package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Ersetzt die feste „letzte 100 Nachrichten"-Grenze im Chat-Verlauf durch den
 * Wert des {@link de.dranetor.client.module.general.InfiniteChat}-Moduls.
 */
public final class InfiniteChatTransformer implements IClassTransformer {

    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Every other class, and a null byte array, passes through untouched.
        if (bytes == null || !"net.minecraft.client.gui.GuiNewChat".equals(transformedName)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);

        List<AbstractInsnNode> hits = new ArrayList<AbstractInsnNode>();
        MethodNode target = null;
        for (MethodNode method : node.methods) {
            if (!(method.name.equals("setChatLine") || method.name.equals("func_146237_a"))) {
                continue;
            }
            if (!method.desc.equals("(Lnet/minecraft/util/IChatComponent;IIZ)V")) {
                continue;
            }
            target = method;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof IntInsnNode) || ((IntInsnNode) insn).operand != 100) {
                    continue;
                }
                AbstractInsnNode previous = insn.getPrevious();
                AbstractInsnNode next = insn.getNext();
                // Labels, line numbers and frames have negative opcodes, so both walks skip them
                // to reach the real neighbouring instructions.
                while (previous != null && previous.getOpcode() < 0) {
                    previous = previous.getPrevious();
                }
                while (next != null && next.getOpcode() < 0) {
                    next = next.getNext();
                }
                // The pattern matched is a size comparison compiled as size(), push 100,
                // IF_ICMPLE; other uses of 100 in the method are left alone.
                boolean compare = previous instanceof MethodInsnNode
                        && ((MethodInsnNode) previous).name.equals("size")
                        && ((MethodInsnNode) previous).desc.equals("()I");
                if (compare && next != null && next.getOpcode() == Opcodes.IF_ICMPLE) {
                    hits.add(insn);
                }
            }
        }
        // Any count other than two means the bytecode does not have the expected shape, so nothing
        // is patched.
        if (target == null || hits.size() != 2) {
            return bytes;
        }

        for (AbstractInsnNode hit : hits) {
            // insert(hit, ...) places the call right after the push, so historyLimit(100) consumes
            // the constant and leaves its own int for the comparison. The stack height does not
            // change.
            target.instructions.insert(hit, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "de/dranetor/client/module/general/InfiniteChat",
                    "historyLimit",
                    "(I)I",
                    false));
        }
        // Flags 0 recompute neither max stack nor frames; this holds because the inserted calls
        // add no branches and no stack depth.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
