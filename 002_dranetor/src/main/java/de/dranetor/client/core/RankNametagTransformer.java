/*
 * Launchwrapper transformer that rewrites only the Render class. In doRender/func_76986_a with
 * descriptor (Entity, double, double, double, float, float)V, it inserts at the method start a
 * call to RankAppearance.replaceNametag with the entity and the three doubles. If the hook returns
 * true, the method returns at once; otherwise the original body runs. Methods that already call
 * the hook are skipped, and the input bytes come back unchanged when nothing was modified.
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
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RankNametagTransformer implements IClassTransformer {
    private static final String HOOK = "de/dranetor/client/module/general/RankAppearance";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Null input and every other class pass through untouched.
        if (bytes == null || !"net.minecraft.client.renderer.entity.Render".equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            if (!(method.name.equals("doRender") || method.name.equals("func_76986_a"))
                    || !method.desc.equals("(Lnet/minecraft/entity/Entity;DDDFF)V")) continue;
            // Scanning for an existing hook call keeps the guard from being inserted twice if
            // already-transformed bytes come through again.
            boolean installed = false;
            for (AbstractInsnNode i : method.instructions.toArray()) if (i instanceof MethodInsnNode
                    && ((MethodInsnNode) i).owner.equals(HOOK)
                    && ((MethodInsnNode) i).name.equals("replaceNametag")) installed = true;
            if (installed) continue;
            LabelNode original = new LabelNode();
            InsnList guard = new InsnList();
            // Slot 0 is this and slot 1 the entity; each double takes two slots, so they sit at 2,
            // 4 and 6, and the two floats are not passed.
            guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
            guard.add(new VarInsnNode(Opcodes.DLOAD, 2));
            guard.add(new VarInsnNode(Opcodes.DLOAD, 4));
            guard.add(new VarInsnNode(Opcodes.DLOAD, 6));
            guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "replaceNametag", "(Lnet/minecraft/entity/Entity;DDD)Z", false));
            guard.add(new JumpInsnNode(Opcodes.IFEQ, original));
            guard.add(new InsnNode(Opcodes.RETURN));
            guard.add(original);
            // The reader runs with flags 0 and the writer does not compute frames, so the jump
            // target needs an explicit frame; F_SAME fits because locals equal the method entry
            // and the stack is empty.
            guard.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            method.instructions.insert(guard);
            changed = true;
        }
        if (!changed) return bytes;
        // COMPUTE_MAXS recalculates max stack for the guard, which pushes one reference and three
        // doubles (seven slots).
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(out);
        System.out.println("[Ascend Nametag] Name dispatch replacement installed");
        return out.toByteArray();
    }
}
