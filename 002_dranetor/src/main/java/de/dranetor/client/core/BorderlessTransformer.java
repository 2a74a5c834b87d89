/*
 * Rewrites the no-argument toggleFullscreen of Minecraft, found under either of its two names, so
 * that it starts with BorderlessFullscreen.toggle(this). When that call returns true the method
 * returns immediately; otherwise it falls through to its unchanged original body. All other
 * classes, and a Minecraft class already carrying a call into BorderlessFullscreen, are returned
 * untouched.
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

/**
 * Fügt eine optionale Abzweigung am Anfang von Minecraft.toggleFullscreen ein.
 * Vorgänge ohne aktiviertes randloses Vollbild behalten den Vanilla-Ablauf.
 */
public final class BorderlessTransformer implements IClassTransformer
{
	public byte[] transform(final String name, final String transformedName, final byte[] bytes)
	{
		if (bytes == null || !"net.minecraft.client.Minecraft".equals(transformedName))
			return bytes;
		final ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		for (final MethodNode method : node.methods) {
			if (!method.desc.equals("()V") || (!method.name.equals("toggleFullscreen")
					&& !method.name.equals("func_71352_k")))
				continue;
			// A method that already calls BorderlessFullscreen is left alone, so running the
			// transformer twice never inserts a second hook.
			for (final AbstractInsnNode instruction : method.instructions.toArray())
				if (instruction instanceof MethodInsnNode && ((MethodInsnNode) instruction).owner
						.equals("de/dranetor/client/core/BorderlessFullscreen"))
					return bytes;
			final LabelNode vanilla = new LabelNode();
			final InsnList hook = new InsnList();
			hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
			hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
					"de/dranetor/client/core/BorderlessFullscreen", "toggle",
					"(Lnet/minecraft/client/Minecraft;)Z", false));
			// IFEQ jumps past the RETURN when toggle yields false (0).
			hook.add(new JumpInsnNode(Opcodes.IFEQ, vanilla));
			hook.add(new InsnNode(Opcodes.RETURN));
			hook.add(vanilla);
			// The jump target needs a stack map frame; at method start the locals match the entry
			// state and the stack is empty, so F_SAME fits.
			hook.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
			method.instructions.insert(hook);
			// COMPUTE_MAXS recomputes the stack size for the pushed argument but not frames, which
			// is why the frame above is added by hand.
			final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			node.accept(writer);
			// Only the first matching method is patched before returning.
			return writer.toByteArray();
		}
		return bytes;
	}
}
