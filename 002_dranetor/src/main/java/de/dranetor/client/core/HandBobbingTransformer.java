/*
 * Rewrites EntityRenderer's bytecode at load so that the boolean read from
 * GameSettings.viewBobbing in setupCameraTransform passes through CleanLook.cameraBobbing before
 * use. The method is found by either of its two names plus its descriptor. While scanning,
 * transform counts the boolean field reads and watches for an earlier patch. Only a single
 * unambiguous read gets the call; every other class or case returns the input bytes.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Fügt in EntityRenderer#setupCameraTransform direkt nach dem Lesen von viewBobbing einen Aufruf
 * von {@code CleanLook.cameraBobbing(boolean)} ein. Gepatcht wird nur, wenn das Feld genau einmal
 * gelesen wird.
 */
public final class HandBobbingTransformer implements IClassTransformer {

    private static final String HOOK = "de/dranetor/client/module/general/CleanLook";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null
                || !"net.minecraft.client.renderer.EntityRenderer".equals(transformedName)) {
            return bytes;
        }
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        MethodNode target = null;
        FieldInsnNode marker = null;
        int count = 0;
        // target ends as the last matching method, and count adds up reads across all of them.
        for (MethodNode m : cn.methods) {
            if (!(m.name.equals("setupCameraTransform") || m.name.equals("func_78479_a"))
                    || !m.desc.equals("(FI)V")) {
                continue;
            }
            target = m;
            for (AbstractInsnNode n : m.instructions.toArray()) {
                if (n instanceof MethodInsnNode) {
                    MethodInsnNode mn = (MethodInsnNode) n;
                    // An existing hook call means the class is already patched, so the bytes go
                    // back untouched rather than getting a second call.
                    if (mn.owner.equals(HOOK) && mn.name.equals("cameraBobbing")) {
                        return bytes; // schon gepatcht
                    }
                }
                if (n instanceof FieldInsnNode && n.getOpcode() == Opcodes.GETFIELD) {
                    FieldInsnNode f = (FieldInsnNode) n;
                    if (f.owner.equals("net/minecraft/client/settings/GameSettings")
                            && f.desc.equals("Z")
                            && (f.name.equals("viewBobbing") || f.name.equals("field_74336_f"))) {
                        marker = f;
                        count++;
                    }
                }
            }
        }
        // With no read, or more than one, no single insert point exists, so the class stays as it
        // was.
        if (target == null || count != 1) {
            return bytes;
        }
        // Placed right after the GETFIELD, the static call pops the boolean and pushes its own
        // boolean result. The stack depth is unchanged, so ClassWriter(0) needs no recomputed
        // maxima.
        target.instructions.insert(marker,
                new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "cameraBobbing", "(Z)Z", false));
        ClassWriter cw = new ClassWriter(0);
        cn.accept(cw);
        return cw.toByteArray();
    }
}
