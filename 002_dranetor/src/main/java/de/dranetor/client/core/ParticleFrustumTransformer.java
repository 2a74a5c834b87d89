/*
 * Rewrites the particle manager and base particle classes as they load, so that visibility is
 * tested before each particle is drawn. The manager's render-all method gets
 * ParticleVisibility.begin at entry and end before its exits, which brackets one pass. Each
 * particle's draw method gets a prologue that returns at once when visible reports false. Methods
 * that already call ParticleVisibility are skipped, and the class is returned unchanged when no
 * hook went in.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Hooks particle rendering so particles reported as not visible are skipped. */
public final class ParticleFrustumTransformer implements IClassTransformer {
	private static final String VISIBILITY = "de/dranetor/client/core/ParticleVisibility";
	private static final String PARTICLE = "net/minecraft/client/particle/EntityFX";
	private static final String DRAW = "(Lnet/minecraft/client/renderer/WorldRenderer;Lnet/minecraft/entity/Entity;FFFFFF)V";

	@Override
	public byte[] transform(String name, String type, byte[] bytes) {
		boolean effect = "net.minecraft.client.particle.EffectRenderer".equals(type);
		boolean particle = "net.minecraft.client.particle.EntityFX".equals(type);
		if (bytes == null || !(effect || particle))
			return bytes;
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		String scale = null;
		// Finds the float scale field by its readable or func_ name; without it the draw method is
		// not hooked.
		for (FieldNode field : node.fields)
			if (field.desc.equals("F") && (field.name.equals("particleScale") || field.name.equals("field_70544_f")))
				scale = field.name;
		int hooks = 0;
		for (MethodNode method : node.methods) {
			boolean installed = false;
			for (AbstractInsnNode in: method.instructions.toArray())
				if (in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.equals(VISIBILITY))
					installed = true;
			if (installed)
				continue;
			if (effect && method.desc.equals("(Lnet/minecraft/entity/Entity;F)V") && (method.name.equals("renderParticles") || method.name.equals("func_78874_a"))) {
				// begin goes in first; end goes before each RETURN and each ATHROW instruction.
				method.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, VISIBILITY, "begin", "()V", false));
				for (AbstractInsnNode in : method.instructions.toArray())
					if (in.getOpcode() == Opcodes.RETURN || in.getOpcode() == Opcodes.ATHROW)
						method.instructions.insertBefore(in, new MethodInsnNode(Opcodes.INVOKESTATIC, VISIBILITY, "end", "()V", false));
				hooks++;
			}
			if (!particle || scale == null || !method.desc.equals(DRAW) || !(method.name.equals("renderParticle") || method.name.equals("func_180434_a")))
				continue;
			LabelNode original = new LabelNode();
			InsnList entry = new InsnList();
			// Arguments for visible(particle, seven floats) are this, the float in slot 3, the
			// scale field, then the floats in slots 4 to 8; slots 1 and 2 hold the renderer and
			// entity references.
			entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
			entry.add(new VarInsnNode(Opcodes.FLOAD, 3));
			entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
			entry.add(new FieldInsnNode(Opcodes.GETFIELD, PARTICLE, scale, "F"));
			for (int local = 4; local <= 8; local++)
				entry.add(new VarInsnNode(Opcodes.FLOAD, local));
			entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, VISIBILITY, "visible",
					"(Lnet/minecraft/client/particle/EntityFX;FFFFFFF)Z", false));
			// A true result jumps to the label in front of the original first instruction; false
			// returns from the void method without drawing.
			entry.add(new JumpInsnNode(Opcodes.IFNE, original));
			entry.add(new InsnNode(Opcodes.RETURN));
			entry.add(original);
			// The jump target needs a stack map frame, and only maxima are recomputed, so an
			// F_SAME frame is added: the locals match method entry and the stack is empty.
			entry.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
			method.instructions.insert(entry);
			hooks++;
		}
		if (hooks == 0)
			return bytes;
		// COMPUTE_MAXS sizes the stack for the eight values the prologue pushes.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(writer);
		return writer.toByteArray();
	}
}
