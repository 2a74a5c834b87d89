/*
 * Patches FontRenderer as it loads, so that renderString and getStringWidth pass their String
 * argument through PrivacyText.filter before anything else runs. Drawing and width measurement
 * therefore see the same filtered text, and the layout matches what is shown. Methods that already
 * call PrivacyText are skipped. When nothing was patched, the original bytes are returned.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Routes vanilla renderer and measurement inputs through the privacy filter. */
public final class PrivacyTextTransformer implements IClassTransformer {
    public byte[] transform(final String name, final String type, final byte[] bytes) {
        if (bytes == null || !"net.minecraft.client.gui.FontRenderer".equals(type)) return bytes;

        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // && binds tighter than ||, so this matches either renderString with (String, float,
            // float, int, boolean) returning int, or getStringWidth with (String) returning int,
            // each under its MCP or SRG name.
            boolean draw = method.desc.equals("(Ljava/lang/String;FFIZ)I")
                    && (method.name.equals("renderString") || method.name.equals("func_180455_b"))
                    || method.desc.equals("(Ljava/lang/String;)I")
                    && (method.name.equals("getStringWidth") || method.name.equals("func_78256_a"));
            if (!draw) continue;
            boolean installed = false;
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode
                        && ((MethodInsnNode) instruction).owner.equals("de/dranetor/client/core/PrivacyText")) {
                    installed = true;
                }
            }
            if (installed) continue;

            InsnList entry = new InsnList();
            // Slot 1 is the first parameter of an instance method, which is the String in both
            // targets; overwriting it means the whole method body works on the filtered text.
            entry.add(new VarInsnNode(Opcodes.ALOAD, 1));
            entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "de/dranetor/client/core/PrivacyText", "filter", "(Ljava/lang/String;)Ljava/lang/String;", false));
            entry.add(new VarInsnNode(Opcodes.ASTORE, 1));
            // insert without an anchor puts the list at the very start of the method.
            method.instructions.insert(entry);
            changed = true;
        }

        if (!changed) return bytes;
        // The local keeps its String type, so the existing frames stay valid and only the max
        // stack needs recomputing.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
