/*
 * Rewrites ScreenShotHelper at load time so that every static ImageIO.write(RenderedImage, String,
 * File) call, in any of its methods, becomes RankMedia.writeShot with the same arguments and
 * boolean result. Other classes and other ImageIO calls pass through unchanged, and the original
 * bytes come back when no call matched.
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

/**
 * ScreenShotHelper schreibt Screenshots mit {@code ImageIO.write}. Der Aufruf geht stattdessen an
 * {@code RankMedia.writeShot}, das den Rang-Rahmen einzeichnet, sofern er freigeschaltet und
 * gewählt ist, und dann genauso schreibt.
 */
public final class RankScreenshotTransformer implements IClassTransformer {
    private static final String HOOK = "de/dranetor/client/module/general/RankMedia";
    private static final String WRITE = "(Ljava/awt/image/RenderedImage;Ljava/lang/String;Ljava/io/File;)Z";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // The class is matched by its transformed name; null bytes are returned as they came.
        if (bytes == null || !"net.minecraft.util.ScreenShotHelper".equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode)) continue;
                // Only the (RenderedImage, String, File) overload matches; writes to an
                // OutputStream or ImageOutputStream keep calling ImageIO.
                MethodInsnNode call = (MethodInsnNode) insn;
                // Same descriptor, so the arguments and the boolean result stay where they are.
                if (call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals("javax/imageio/ImageIO")
                        && call.name.equals("write") && call.desc.equals(WRITE)) {
                    method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "writeShot", WRITE, false));
                    changed = true;
                }
            }
        }
        if (!changed) return bytes;
        // No size recomputation is needed because the replacement has the same descriptor, so
        // stack use is unchanged.
        ClassWriter out = new ClassWriter(0);
        node.accept(out);
        return out.toByteArray();
    }
}
