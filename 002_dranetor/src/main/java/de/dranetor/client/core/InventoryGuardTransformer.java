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

/**
 * Klinkt die Filter des Inventar-Tools in Fensterklicks und das Fallenlassen
 * von Items ein.
 */
public final class InventoryGuardTransformer implements IClassTransformer {

    private static final String HOOK =
            "de/dranetor/client/module/general/InventoryTools";

    public byte[] transform(String name, String transformedName, byte[] bytes) {
        boolean controller = "net.minecraft.client.multiplayer.PlayerControllerMP".equals(transformedName);
        boolean player = "net.minecraft.entity.player.EntityPlayer".equals(transformedName);
        if (bytes == null || (!controller && !player)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // The prefix "(IIIIL" guarantees four leading int parameters in slots 1 to 4, which
            // the loads below rely on; slot 0 is this.
            boolean click = controller
                    && (method.name.equals("windowClick")
                    || method.name.equals("func_78753_a"))
                    && method.desc.startsWith("(IIIIL");
            // The "(Z)L" prefix guarantees an object return type, so returning null is a valid
            // early exit.
            boolean drop = player
                    && (method.name.equals("dropOneItem")
                    || method.name.equals("func_71040_bB"))
                    && method.desc.startsWith("(Z)L");
            if (!click && !drop) {
                continue;
            }
            boolean patched = false;
            // Any call whose owner is the hook class counts as an earlier patch.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode
                        && ((MethodInsnNode) instruction).owner.equals(HOOK)) {
                    patched = true;
                }
            }
            if (patched) {
                continue;
            }
            InsnList code = new InsnList();
            LabelNode pass = new LabelNode();
            if (click) {
                // The four int parameters are pushed in declaration order to match blockClick's
                // (IIII)Z signature.
                for (int slot = 1; slot <= 4; ++slot) {
                    code.add(new VarInsnNode(Opcodes.ILOAD, slot));
                }
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK,
                        "blockClick", "(IIII)Z", false));
            } else {
                code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK,
                        "preventDrop", "(Ljava/lang/Object;)Z", false));
            }
            // IFEQ jumps over the early return when the hook yields false (0), so the original
            // body then runs from the pass label.
            code.add(new JumpInsnNode(Opcodes.IFEQ, pass));
            code.add(new InsnNode(Opcodes.ACONST_NULL));
            code.add(new InsnNode(Opcodes.ARETURN));
            code.add(pass);
            // Supplies the stack map frame for the jump target, with the entry locals and an empty
            // stack, because COMPUTE_MAXS does not compute frames.
            code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            // insert without an anchor puts the guard before the first existing instruction.
            method.instructions.insert(code);
            changed = true;
        }
        if (!changed) {
            return bytes;
        }
        // COMPUTE_MAXS lets ASM raise max stack when the four pushed ints exceed the method's
        // original maximum.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
