/*
 * Hooks the client's packet handling at class-load time. The handler's cleanup method is given a
 * leading call that passes local slot 0 to retire. In the queued-packet runnable, the interface
 * call that processes each packet is replaced by a static dispatch, which drops packets meant for
 * retired handlers. Either class is left untouched when none of its methods match.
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

public final class RetiredPacketTransformer implements IClassTransformer {
    private static final String HOOK = "de/dranetor/client/core/RetiredClientPackets";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // && binds tighter than ||, so this returns early when the bytes are null or the name
        // matches neither target.
        if (bytes == null || !"net.minecraft.client.network.NetHandlerPlayClient".equals(transformedName)
                && !"net.minecraft.network.PacketThreadUtil$1".equals(transformedName)) {
            return bytes;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        int hooks = 0;
        for (MethodNode method : node.methods) {
            if ("net.minecraft.client.network.NetHandlerPlayClient".equals(transformedName)) {
                if ("()V".equals(method.desc) && ("cleanup".equals(method.name) || "func_147296_c".equals(
                        method.name))) {
                    // A call to the hook class marks cleanup as already patched, so a repeated
                    // transform inserts nothing.
                    boolean installed = false;
                    for (AbstractInsnNode i : method.instructions.toArray())
                        if (i instanceof MethodInsnNode && HOOK.equals(((MethodInsnNode) i).owner)) {
                            installed = true;
                        }
                    if (installed) {
                        continue;
                    }
                    InsnList start = new InsnList();
                    // Local slot 0 is the receiver in an instance method; retire records it as the
                    // handler to mark.
                    start.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    start.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "retire", "(Ljava/lang/Object;)V",
                            false));
                    method.instructions.insert(start);
                    hooks++;
                }
                // No other method of the handler class is touched.
                continue;
            }
            if (!"run".equals(method.name) || !"()V".equals(method.desc)) {
                continue;
            }
            for (AbstractInsnNode i : method.instructions.toArray()) {
                if (!(i instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode call = (MethodInsnNode) i;
                // processPacket(handler) leaves the packet and then the handler on the stack,
                // matching dispatch(Packet, INetHandler), so swapping the single call instruction
                // is enough.
                if (call.getOpcode() == Opcodes.INVOKEINTERFACE && "net/minecraft/network/Packet".equals(call.owner)
                        && ("processPacket".equals(call.name) || "func_148833_a".equals(call.name))
                        && "(Lnet/minecraft/network/INetHandler;)V".equals(call.desc)) {
                    method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "dispatch",
                            "(Lnet/minecraft/network/Packet;Lnet/minecraft/network/INetHandler;)V", false));
                    hooks++;
                }
            }
        }
        // With no hooks the original bytes are returned and nothing is logged.
        if (hooks == 0) {
            return bytes;
        }
        System.out.println("[Ascend Packets] " + transformedName + " lifecycle hooks=" + hooks);
        // COMPUTE_MAXS accounts for the value the inserted load pushes onto the stack.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
}
