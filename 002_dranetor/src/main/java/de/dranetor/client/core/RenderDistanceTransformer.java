/*
 * Raises the render distance ceiling to `MAX_CHUNKS` in three classes. In `GameSettings`
 * constructors, the float maximum given to `setValueMax` for `RENDER_DISTANCE` is replaced when it
 * is 16, 32 or 64. In `PlayerManager.setPlayerViewRadius`, the upper bound of `clamp_int(value, 3,
 * 32 or 64)` becomes 128. In the client settings packet, the view distance is capped with
 * `Math.min(view, 127)` before `writeByte`. A class with no matching pattern comes back as the
 * same byte array.
 */
package de.dranetor.client.core;

import static org.objectweb.asm.Opcodes.*;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class RenderDistanceTransformer implements IClassTransformer {

    /**
     * Used both as the float slider maximum (`128.0F`) and as the int clamp bound.
     */
    public static final int MAX_CHUNKS = 128;

    private static final String OPTIONS = "net/minecraft/client/settings/GameSettings$Options";
    private static final String PACKET =
            "net/minecraft/network/play/client/C15PacketClientSettings";

    @Override
    public byte[] transform(final String name, final String transformedName, final byte[] bytes) {
        final boolean settings = "net.minecraft.client.settings.GameSettings".equals(transformedName);
        final boolean chunks =
                "net.minecraft.server.management.PlayerManager".equals(transformedName);
        // The packet's internal name is converted to dotted form to match `transformedName`.
        final boolean packet = PACKET.replace('/', '.').equals(transformedName);
        if (bytes == null || (!settings && !chunks && !packet)) return bytes;

        final ClassNode klass = new ClassNode();
        new ClassReader(bytes).accept(klass, 0);
        int changes = 0;
        for (final MethodNode method : klass.methods) {
            if (settings && method.name.equals("<init>"))
                for (final AbstractInsnNode insn : method.instructions.toArray())
                    if (insn instanceof MethodInsnNode) {
                        final MethodInsnNode call = (MethodInsnNode)insn;
                        if (call.owner.equals(OPTIONS) && call.desc.equals("(F)V") &&
                                (call.name.equals("setValueMax") || call.name.equals("func_148263_a"))) {
                            // The expected sequence is `GETSTATIC RENDER_DISTANCE`, `LDC float`,
                            // call; `previous` skips labels and line-number nodes in between.
                            final AbstractInsnNode value = previous(call);
                            final AbstractInsnNode option = previous(value);
                            if (value instanceof LdcInsnNode && ((LdcInsnNode)value).cst instanceof Float &&
                                    option instanceof FieldInsnNode && option.getOpcode() == GETSTATIC) {
                                final FieldInsnNode field = (FieldInsnNode)option;
                                if (field.owner.equals(OPTIONS) && field.name.equals("RENDER_DISTANCE")) {
                                    final float limit = (float)((LdcInsnNode)value).cst;
                                    // Any other literal maximum is left as it is.
                                    if (limit == 16F || limit == 32F || limit == 64F) {
                                        ((LdcInsnNode)value).cst = (float)MAX_CHUNKS;
                                        changes++;
                                    }
                                }
                            }
                        }
                    }

            if (chunks && method.desc.equals("(I)V") &&
                    (method.name.equals("setPlayerViewRadius") || method.name.equals("func_152622_a")))
                for (final AbstractInsnNode insn : method.instructions.toArray())
                    if (insn instanceof MethodInsnNode) {
                        final MethodInsnNode call = (MethodInsnNode)insn;
                        if (call.owner.equals("net/minecraft/util/MathHelper") && call.desc.equals("(III)I") &&
                                (call.name.equals("clamp_int") || call.name.equals("func_76125_a"))) {
                            final AbstractInsnNode max = previous(call);
                            final AbstractInsnNode min = previous(max);
                            // The arguments are pushed as value, min, max, so the node before the
                            // call is the max and the one before it must be `ICONST_3`.
                            if (max instanceof IntInsnNode && ((((IntInsnNode)max).operand == 32) ||
                                    ((IntInsnNode)max).operand == 64) && min != null &&
                                    min.getOpcode() == ICONST_3) {
                                // `SIPUSH` is required because 128 lies outside the `BIPUSH` range
                                // of -128 to 127.
                                method.instructions.set(max, new IntInsnNode(SIPUSH, MAX_CHUNKS));
                                changes++;
                            }
                        }
                    }

            if (packet && method.desc.equals("(Lnet/minecraft/network/PacketBuffer;)V") &&
                    (method.name.equals("writePacketData") || method.name.equals("func_148840_b")))
                for (final AbstractInsnNode insn : method.instructions.toArray())
                    if (insn instanceof MethodInsnNode) {
                        final MethodInsnNode call = (MethodInsnNode)insn;
                        // When the call is the first real instruction, this can be null, and the
                        // `instanceof` test below then fails.
                        final AbstractInsnNode value = previous(call);
                        if (call.owner.equals("net/minecraft/network/PacketBuffer") &&
                                call.name.equals("writeByte") && call.desc.equals("(I)Lio/netty/buffer/ByteBuf;") &&
                                value instanceof FieldInsnNode) {
                            final FieldInsnNode field = (FieldInsnNode)value;
                            if (field.getOpcode() == GETFIELD && field.owner.equals(PACKET) &&
                                    field.desc.equals("I") &&
                                    (field.name.equals("view") || field.name.equals("field_149528_b"))) {
                                // The stack goes from [buf, view] to [buf, 127, view... min] and
                                // ends as [buf, min(view, 127)]. For example, a view of 128 is
                                // written as 127 rather than its low 8 bits, which read as -128 in
                                // a signed byte.
                                final InsnList clamp = new InsnList();
                                clamp.add(new IntInsnNode(BIPUSH, 127));
                                clamp.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Math", "min", "(II)I", false));
                                method.instructions.insertBefore(call, clamp);
                                changes++;
                            }
                        }
                    }
        }

        // When nothing matched, the original bytes are returned without reserializing.
        if (changes == 0) return bytes;
        final ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        klass.accept(out);
        return out.toByteArray();
    }

    /**
     * Returns the nearest earlier real instruction, skipping pseudo-nodes with opcode -1, or null
     * at the start.
     */
    private static AbstractInsnNode previous(AbstractInsnNode insn) {
        if (insn == null) return null;
        do insn = insn.getPrevious();
        while (insn != null && insn.getOpcode() < 0);
        return insn;
    }
}
