/*
 * Rewrites BlockRendererDispatcher at load time. Inside renderBlock, matched by either of its
 * names and its exact descriptor, the virtual getModelFromBlockState call becomes the static
 * BedDesignOwnBed.lookup, which receives the dispatcher plus the same three arguments and returns
 * an IBakedModel. Other methods and classes keep their bytecode, and the class is rewritten only
 * when a call was replaced.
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
 * In BlockRendererDispatcher#renderBlock wird die Modellsuche durch
 * {@code BedDesignOwnBed.lookup} ersetzt, damit das eigene Bett mit dem eigenen Bettdesign
 * gezeichnet wird. Alle anderen Blöcke behalten ihr Modell.
 */
public final class BedDesignTransformer implements IClassTransformer {
    private static final String DISPATCHER = "net/minecraft/client/renderer/BlockRendererDispatcher";
    private static final String HOOK = "de/dranetor/client/module/general/BedDesignOwnBed";
    private static final String MODEL_DESC = "(Lnet/minecraft/block/state/IBlockState;Lnet/minecraft/world/IBlockAccess;"
            + "Lnet/minecraft/util/BlockPos;)Lnet/minecraft/client/resources/model/IBakedModel;";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // The internal name is turned into dotted form so it can be compared with the transformed
        // class name.
        if (bytes == null || !DISPATCHER.replace('/', '.').equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // Both names are accepted, so the method matches whichever naming the loaded bytes
            // use; the full descriptor keeps other methods of that name out.
            if (!(method.name.equals("renderBlock") || method.name.equals("func_175018_a"))
                    || !method.desc.equals("(Lnet/minecraft/block/state/IBlockState;Lnet/minecraft/util/BlockPos;"
                    + "Lnet/minecraft/world/IBlockAccess;Lnet/minecraft/client/renderer/WorldRenderer;)Z")) continue;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode)) continue;
                // For a match, the hook descriptor is MODEL_DESC with its leading "(" dropped by
                // substring(1) and "(L...BlockRendererDispatcher;" put in front. That gives the
                // dispatcher, IBlockState, IBlockAccess and BlockPos, returning IBakedModel.
                MethodInsnNode call = (MethodInsnNode) insn;
                // A second pass finds only the hook, so nothing is replaced twice.
                if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(DISPATCHER)
                        && (call.name.equals("getModelFromBlockState") || call.name.equals("func_175022_a"))
                        && call.desc.equals(MODEL_DESC)) {
                    // The dispatcher stays on the stack as the hook's first argument, so the
                    // operand stack matches the virtual call it replaces.
                    method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "lookup",
                            "(L" + DISPATCHER + ";" + MODEL_DESC.substring(1), false));
                    changed = true;
                }
            }
        }
        if (!changed) return bytes;
        // Max stack and locals are recomputed from the edited code, while stack map frames are
        // written as they were read.
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(out);
        return out.toByteArray();
    }
}
