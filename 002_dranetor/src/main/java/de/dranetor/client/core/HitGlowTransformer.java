/*
 * Rewrites RendererLivingEntity at load so that HitGlow.tint receives the colour FloatBuffer built
 * in setBrightness, together with the entity and the float argument, just before that buffer is
 * flipped. The method is matched by either of its two names and its descriptor. A method that
 * already calls into HitGlow is left alone. Only the first FloatBuffer.flip() call gets the hook;
 * without one, the original bytes are returned.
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
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class HitGlowTransformer implements IClassTransformer {

    private static final String HOOK = "de/dranetor/client/module/general/HitGlow";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null
                || !"net.minecraft.client.renderer.entity.RendererLivingEntity".equals(
                        transformedName)) {
            return bytes;
        }
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        for (MethodNode m : cn.methods) {
            // The descriptor is (EntityLivingBase, float, boolean) returning boolean.
            if (!(m.name.equals("setBrightness") || m.name.equals("func_177092_a"))
                    || !m.desc.equals("(Lnet/minecraft/entity/EntityLivingBase;FZ)Z")) {
                continue;
            }
            for (AbstractInsnNode n : m.instructions.toArray()) {
                // Any existing call into HitGlow means the method was already patched, so nothing
                // is added twice.
                if (n instanceof MethodInsnNode && ((MethodInsnNode) n).owner.equals(HOOK)) {
                    return bytes; // schon gepatcht
                }
            }
            for (AbstractInsnNode n : m.instructions.toArray()) {
                if (n instanceof MethodInsnNode) {
                    MethodInsnNode mn = (MethodInsnNode) n;
                    // The method returns as soon as this first flip() is patched, so later flip()
                    // calls and other methods are not touched.
                    if (mn.owner.equals("java/nio/FloatBuffer")
                            && mn.name.equals("flip") && mn.desc.equals("()Ljava/nio/Buffer;")) {
                        // vor flip(): HitGlow.tint(buffer, entity, partialTicks)
                        InsnList hook = new InsnList();
                        // DUP copies the buffer reference flip() will be called on. tint consumes
                        // that copy plus locals 1 and 2, which for an instance method with this
                        // descriptor are the entity and the float argument, and leaves the
                        // original for flip().
                        hook.add(new InsnNode(Opcodes.DUP));
                        hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        hook.add(new VarInsnNode(Opcodes.FLOAD, 2));
                        hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "tint",
                                "(Ljava/nio/FloatBuffer;Ljava/lang/Object;F)V", false));
                        m.instructions.insertBefore(mn, hook);
                        // The hook temporarily adds three stack values, so COMPUTE_MAXS
                        // recalculates the maximum stack size.
                        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                        cn.accept(cw);
                        return cw.toByteArray();
                    }
                }
            }
        }
        return bytes;
    }
}
