/*
 * Patches the boolean no-argument method getChatOpen of GuiNewChat, found under either of its two
 * names. Each value it returns is passed through ChatPeek.expanded before leaving the method. A
 * method that already calls ChatPeek is left untouched, and so is the whole class when nothing was
 * changed.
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
 * Leitet jeden Rückgabewert von GuiNewChat.getChatOpen durch ChatPeek.expanded.
 * Der Aufruf steht direkt vor jedem IRETURN, sodass die Frames des Originals
 * unverändert gelten.
 */
public final class ChatPeekTransformer implements IClassTransformer
{
	public byte[] transform(final String name, final String transformedName, final byte[] bytes)
	{
		if (bytes == null || !"net.minecraft.client.gui.GuiNewChat".equals(transformedName))
			return bytes;
		final ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;
		for (final MethodNode method : node.methods) {
			if (!(method.name.equals("getChatOpen") || method.name.equals("func_146241_e"))
					|| !method.desc.equals("()Z"))
				continue;
			// Finding an existing ChatPeek call returns the original bytes, so repeated runs never
			// wrap a value twice.
			for (final AbstractInsnNode instruction : method.instructions.toArray())
				if (instruction instanceof MethodInsnNode && ((MethodInsnNode) instruction).owner
						.equals("de/dranetor/client/module/general/ChatPeek"))
					return bytes;
			// Every IRETURN is wrapped, so early returns are covered too. (Z)Z takes the boolean
			// on the stack and pushes its replacement, leaving stack depth unchanged; that is why
			// ClassWriter(0) needs no recomputed maxs.
			for (final AbstractInsnNode instruction : method.instructions.toArray())
				if (instruction.getOpcode() == Opcodes.IRETURN) {
					method.instructions.insertBefore(instruction, new MethodInsnNode(
							Opcodes.INVOKESTATIC, "de/dranetor/client/module/general/ChatPeek",
							"expanded", "(Z)Z", false));
					changed = true;
				}
		}
		if (!changed)
			return bytes;
		final ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		return writer.toByteArray();
	}
}
