/*
 * Rewrites four client classes at load time so that module code can take part in them. Target
 * methods are matched by either of two names and an exact descriptor. In EntityRenderer's camera
 * method, reads of four distance fields are sent through FarCamera.distance, and in ModelBiped
 * every plain return first calls JointAnimations.pose. In ModelRenderer.render and
 * RenderEntityItem.doRender, guard() places a call at the start whose true result skips the rest.
 * Methods that already call one of the helpers are left as they are, and a class with no changes
 * is returned as the original bytes.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

// Bindet FarCamera, JointAnimations und FlatItems in die Vanilla-Klassen ein.
public final class ExtraClientTransformer implements IClassTransformer {

	private static final String BASE = "de/dranetor/client/module/general/";

	@Override
	public byte[] transform(String name, final String transformedName, byte[] bytes) {
		final boolean camera = "net.minecraft.client.renderer.EntityRenderer".equals(transformedName);
		final boolean biped = "net.minecraft.client.model.ModelBiped".equals(transformedName);
		final boolean part = "net.minecraft.client.model.ModelRenderer".equals(transformedName);
		final boolean item = "net.minecraft.client.renderer.entity.RenderEntityItem".equals(transformedName);
		// Null bytes and all classes other than the four targets pass through untouched.
		if (bytes == null || !(camera || biped || part || item)) return bytes;

		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;

		for (MethodNode m : node.methods) {
			boolean patched = false;
			// Any method that already calls one of the three helper classes is skipped, so bytes
			// that were patched before do not get a second hook.
			for (AbstractInsnNode in : m.instructions.toArray()) {
				if (in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.startsWith(BASE)
						&& (((MethodInsnNode) in).owner.endsWith("FarCamera")
						|| ((MethodInsnNode) in).owner.endsWith("JointAnimations")
						|| ((MethodInsnNode) in).owner.endsWith("FlatItems"))) patched = true;
			}
			if (patched) continue;

			if (camera && (m.name.equals("orientCamera") || m.name.equals("func_78467_g"))
					&& m.desc.equals("(F)V")) {
				for (AbstractInsnNode in : m.instructions.toArray()) {
					if (in instanceof FieldInsnNode) {
						FieldInsnNode f = (FieldInsnNode) in;
						if (f.getOpcode() == Opcodes.GETFIELD
								&& f.owner.equals("net/minecraft/client/renderer/EntityRenderer")
								&& f.desc.equals("F") && (f.name.equals("thirdPersonDistance")
								|| f.name.equals("thirdPersonDistanceTemp") || f.name.equals("field_78490_B")
								|| f.name.equals("field_78491_C"))) {
							// Inserting after the GETFIELD sends the float just loaded through
							// distance, and the returned float takes its place, so the stack shape
							// stays the same.
							m.instructions.insert(in, new MethodInsnNode(Opcodes.INVOKESTATIC,
									BASE + "FarCamera", "distance", "(F)F", false));
							changed = true;
						}
					}
				}
			}

			if (biped && (m.name.equals("setRotationAngles") || m.name.equals("func_78087_a"))
					&& m.desc.equals("(FFFFFFLnet/minecraft/entity/Entity;)V")) {
				for (AbstractInsnNode in : m.instructions.toArray()) {
					// Each RETURN gets its own copy of the hook, passing this, the Entity in slot
					// 7 (after six float slots) and the first two floats.
					if (in.getOpcode() == Opcodes.RETURN) {
						InsnList hook = new InsnList();
						hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
						hook.add(new VarInsnNode(Opcodes.ALOAD, 7));
						hook.add(new VarInsnNode(Opcodes.FLOAD, 1));
						hook.add(new VarInsnNode(Opcodes.FLOAD, 2));
						hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
								BASE + "JointAnimations", "pose",
								"(Lnet/minecraft/client/model/ModelBiped;Lnet/minecraft/entity/Entity;FF)V",
								false));
						m.instructions.insertBefore(in, hook);
						changed = true;
					}
				}
			}

			if (part && (m.name.equals("render") || m.name.equals("func_78785_a"))
					&& m.desc.equals("(F)V")) {
				InsnList hook = new InsnList();
				hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
				hook.add(new VarInsnNode(Opcodes.FLOAD, 1));
				hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "JointAnimations", "render",
						"(Lnet/minecraft/client/model/ModelRenderer;F)Z", false));
				guard(m, hook);
				changed = true;
			}

			if (item && (m.name.equals("doRender") || m.name.equals("func_76986_a"))
					&& m.desc.equals("(Lnet/minecraft/entity/item/EntityItem;DDDFF)V")) {
				InsnList hook = new InsnList();
				// The slots follow the descriptor: the item is in 1 and the doubles take two slots
				// each at 2, 4 and 6. The floats sit at 8 and 9, so FLOAD 9 passes the second
				// float.
				hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
				hook.add(new VarInsnNode(Opcodes.DLOAD, 2));
				hook.add(new VarInsnNode(Opcodes.DLOAD, 4));
				hook.add(new VarInsnNode(Opcodes.DLOAD, 6));
				hook.add(new VarInsnNode(Opcodes.FLOAD, 9));
				hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "FlatItems", "render",
						"(Lnet/minecraft/entity/item/EntityItem;DDDF)Z", false));
				guard(m, hook);
				changed = true;
			}
		}
		if (!changed) return bytes;
		// COMPUTE_MAXS only recomputes the stack and local sizes for the added calls. Because the
		// reader used flags 0, frames are kept as they are, which is why guard adds its own.
		ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(out);
		return out.toByteArray();
	}

	// Liefert der Hook true, endet die Methode sofort; sonst läuft der Vanilla-Code weiter.
	private static void guard(MethodNode method, InsnList hook) {
		LabelNode vanilla = new LabelNode();
		// IFEQ consumes the hook's boolean, and zero jumps on to the original code.
		hook.add(new JumpInsnNode(Opcodes.IFEQ, vanilla));
		hook.add(new InsnNode(Opcodes.RETURN));
		hook.add(vanilla);
		// F_SAME states that locals match the method entry and the stack is empty. This holds
		// because the hook runs before any original instruction, and the inserted plain RETURN
		// fits because both guarded descriptors return void.
		hook.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
		// insert without an anchor places the whole hook at the very start of the method.
		method.instructions.insert(hook);
	}
}
