/*
 * Launchwrapper transformer that rewrites only GuiPlayerTabOverlay. Every method whose descriptor
 * takes a NetworkPlayerInfo and returns a String, matched by descriptor rather than name, has each
 * ARETURN preceded by a call to RankAppearance.tabLabel, so each returned string passes through
 * the hook. Methods that already call tabLabel are left alone.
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

public final class RankTabTransformer implements IClassTransformer {
    private static final String HOOK = "de/dranetor/client/module/general/RankAppearance";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        if (bytes == null || !"net.minecraft.client.gui.GuiPlayerTabOverlay".equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            if (!method.desc.equals("(Lnet/minecraft/client/network/NetworkPlayerInfo;)Ljava/lang/String;")) continue;
            // The existing-call check stops a second pass from wrapping the return value twice.
            boolean installed = false;
            for (AbstractInsnNode i : method.instructions.toArray()) {
                if (i instanceof MethodInsnNode && ((MethodInsnNode) i).owner.equals(HOOK)
                        && ((MethodInsnNode) i).name.equals("tabLabel")) installed = true;
            }
            if (installed) continue;
            // toArray() takes a snapshot, so inserting before returns does not disturb the loop,
            // and every return point in the method is wrapped.
            for (AbstractInsnNode i : method.instructions.toArray()) {
                if (i.getOpcode() == Opcodes.ARETURN) {
                    InsnList append = new InsnList();
                    // The returned String is already on the stack; loading slot 1 (the first
                    // argument after this) adds the player info, matching the hook's (String,
                    // NetworkPlayerInfo) order, and the hook's result becomes the returned value.
                    append.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    append.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "tabLabel",
                            "(Ljava/lang/String;Lnet/minecraft/client/network/NetworkPlayerInfo;)Ljava/lang/String;", false));
                    method.instructions.insertBefore(i, append);
                    changed = true;
                }
            }
        }
        if (!changed) return bytes;
        // No branches are added, so no frames are needed; COMPUTE_MAXS accounts for the extra
        // stack slot.
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(out);
        return out.toByteArray();
    }
}
