package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Setzt unter Lunar einen Aufruf von {@code FontTextureState.prepare()} an den
 * Anfang von {@code FontRenderer.renderString}.
 */
public final class LunarFontTransformer implements IClassTransformer {

    private static final String FONT = "net.minecraft.client.gui.FontRenderer";
    private static final String STATE = "de/dranetor/client/core/FontTextureState";

    public byte[] transform(String name, String type, byte[] bytes) {
        if (bytes == null || !FONT.equals(type)) return bytes;

        // Ohne Lunar bleibt der Vanilla-Renderpfad vollständig ungehookt.
        if (!Boolean.getBoolean("ichor.usingIsolatedProfiles")
                && ((Object) this).getClass().getClassLoader()
                .getResource("com/moonsworth/lunar/genesis/Genesis.class") == null) {
            return bytes;
        }

        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        MethodNode target = null;
        for (MethodNode method : node.methods) {
            boolean render = method.desc.equals("(Ljava/lang/String;FFIZ)I")
                    && (method.name.equals("renderString")
                    || method.name.equals("func_180455_b"));
            if (!render) continue;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode
                        && ((MethodInsnNode) insn).owner.equals(STATE)) {
                    // Bereits gepatcht.
                    return bytes;
                }
            }
            if (target != null) return bytes; // zwei mögliche Bodys: niemals raten
            target = method;
        }
        if (target == null) return bytes;

        // Without an anchor the call goes first in the method. A static no-argument void call
        // leaves the stack untouched, which is why ClassWriter(0) needs no recomputed maxs or
        // frames.
        target.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, STATE,
                "prepare", "()V", false));

        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        System.out.println("[Ascend Font] Lunar native font texture guard installed");
        return writer.toByteArray();
    }
}
