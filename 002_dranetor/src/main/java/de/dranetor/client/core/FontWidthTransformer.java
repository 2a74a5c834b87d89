/*
 * Rewrites FontRenderer in three passes: every int return of the width method stores its result, a
 * lookup is put at the method's start, and the reset methods clear the cache. Everything goes
 * through static calls on NativeFontWidths. lookup signals a miss with Integer.MIN_VALUE, and any
 * other value is returned at once. A class that already calls NativeFontWidths anywhere is left as
 * it is, so the rewrite cannot happen twice.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Baut in FontRenderer.getStringWidth einen Breiten-Cache ueber NativeFontWidths ein: Vor der
 * Berechnung wird nachgeschlagen; liefert der Cache Integer.MIN_VALUE, rechnet die Methode normal
 * und merkt sich das Ergebnis vor jedem return. Ressourcen-Reload, Einlesen der Schriftdaten und
 * Aendern des Unicode- oder Bidi-Flags leeren den Cache. Bei isolierten Profilen oder unter Lunar
 * (Genesis) bleibt die Klasse unveraendert.
 */
public final class FontWidthTransformer implements IClassTransformer {
    private static final String FONT = "net.minecraft.client.gui.FontRenderer";
    private static final String CACHE = "de/dranetor/client/core/NativeFontWidths";
    private static final String FONT_ARG = "Lnet/minecraft/client/gui/FontRenderer;";

    @Override
    public byte[] transform(String name, String transformedName, byte[] classfileBuffer) {
        // Skipped when the system property is true, or when the given class resource is visible to
        // this class loader.
        if (classfileBuffer == null || !FONT.equals(transformedName)
                || Boolean.getBoolean("ichor.usingIsolatedProfiles")
                || getClass().getClassLoader().getResource("com/moonsworth/lunar/genesis/Genesis.class") != null)
            return classfileBuffer;
        ClassNode font = new ClassNode();
        new ClassReader(classfileBuffer).accept(font, 0);
        MethodNode stringWidth = null;
        for (MethodNode method : font.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray())
                if (insn instanceof MethodInsnNode
                        && ((MethodInsnNode) insn).owner.equals(CACHE)) return classfileBuffer; // schon umgebaut
            // Matched by the descriptor String -> int and either of its two names.
            if (method.desc.equals("(Ljava/lang/String;)I") && named(method, "getStringWidth", "func_78256_a"))
                stringWidth = method;
        }
        if (stringWidth == null) return classfileBuffer;

        // The returns are patched before the lookup is inserted. In the other order, the IRETURN
        // of a cache hit would also call remember and store the hit again. toArray() takes a
        // snapshot, so the inserted nodes are not visited.
        for (AbstractInsnNode insn : stringWidth.instructions.toArray())
            if (insn.getOpcode() == Opcodes.IRETURN) { // Rueckgabewert im Cache merken
                InsnList save = new InsnList();
                // DUP keeps the result on the stack. remember(int, FontRenderer, String) takes the
                // copy plus this and the string argument, and the original value is left for
                // IRETURN.
                save.add(new InsnNode(Opcodes.DUP));
                save.add(new VarInsnNode(Opcodes.ALOAD, 0));
                save.add(new VarInsnNode(Opcodes.ALOAD, 1));
                save.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CACHE, "remember",
                        "(ILnet/minecraft/client/gui/FontRenderer;Ljava/lang/String;)V", false));
                stringWidth.instructions.insertBefore(insn, save);
            }
        LabelNode original = new LabelNode(), noLookup = new LabelNode();
        InsnList entry = new InsnList();
        entry.add(new VarInsnNode(Opcodes.ALOAD, 1)); // String
        // A null or empty string skips the lookup and runs the original code directly.
        entry.add(new JumpInsnNode(Opcodes.IFNULL, noLookup));
        entry.add(new VarInsnNode(Opcodes.ALOAD, 1));
        entry.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String",
                "isEmpty", "()Z", false));
        entry.add(new JumpInsnNode(Opcodes.IFNE, noLookup));
        entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
        entry.add(new VarInsnNode(Opcodes.ALOAD, 1));
        entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CACHE, "lookup",
                "(Lnet/minecraft/client/gui/FontRenderer;Ljava/lang/String;)I", false));
        // After the DUP and the constant, IF_ICMPEQ takes two values and one copy of the width is
        // left. Example: a lookup of 42 returns 42; MIN_VALUE jumps to original, where POP drops
        // it and the method computes the width itself.
        entry.add(new InsnNode(Opcodes.DUP)); // int
        entry.add(new LdcInsnNode(Integer.MIN_VALUE));
        entry.add(new JumpInsnNode(Opcodes.IF_ICMPEQ, original));
        entry.add(new InsnNode(Opcodes.IRETURN));
        entry.add(original);
        // Frames are written by hand because the writer does not compute them. At original the
        // locals are the same as on entry with one int on the stack; at noLookup the stack is
        // empty.
        entry.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] { Opcodes.INTEGER }));
        entry.add(new InsnNode(Opcodes.POP)); // int
        entry.add(noLookup);
        entry.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        stringWidth.instructions.insert(entry);

        for (MethodNode method : font.methods) { // Cache am Anfang und vor jedem return leeren
            boolean reload = method.desc.equals("(Lnet/minecraft/client/resources/IResourceManager;)V")
                    && named(method, "onResourceManagerReload", "func_110549_a");
            boolean metrics = method.desc.equals("()V")
                    && (named(method, "readFontTexture", "func_111272_d")
                    || named(method, "readGlyphSizes", "func_98306_d"));
            boolean flags = method.desc.equals("(Z)V")
                    && (named(method, "setUnicodeFlag", "func_78264_a")
                    || named(method, "setBidiFlag", "func_78275_b"));
            if (!reload && !metrics && !flags) continue;
            // invalidate() builds a new list on each call because an ASM node can be in only one
            // list. Clearing at the start and again before every void return also drops widths
            // stored while the method ran.
            method.instructions.insert(invalidate());
            for (AbstractInsnNode insn : method.instructions.toArray())
                if (insn.getOpcode() == Opcodes.RETURN) method.instructions.insertBefore(insn, invalidate());
        }

        // COMPUTE_MAXS raises the maximum stack for the DUP and the extra call arguments.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        font.accept(writer);
        System.out.println("[Ascend Font] Native text width cache installed");
        return writer.toByteArray();
    }

    private static InsnList invalidate() {
        InsnList code = new InsnList();
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, CACHE, "invalidate",
                "(Lnet/minecraft/client/gui/FontRenderer;)V", false));
        return code;
    }

    private static boolean named(MethodNode method, String mcp, String srg) {
        return method.name.equals(mcp) || method.name.equals(srg);
    }
}
