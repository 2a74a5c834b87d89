/*
 * Patches the player-info class so that its skin-location and skin-type getters pass their return
 * value through OwnSkin.skin or OwnSkin.model. Each matching method is found by its readable or
 * func_ name plus its descriptor, and gets a hook before every object return. Methods that already
 * call OwnSkin are skipped, and a class left unchanged is returned as the original bytes.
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

public final class OwnSkinTransformer implements IClassTransformer {
	private static final String INFO = "net/minecraft/client/network/NetworkPlayerInfo";
	private static final String HOOK = "de/dranetor/client/core/OwnSkin";

	public byte[] transform(String name, String transformedName, byte[] bytes) {
		// Only the class whose transformed name is the dotted form of INFO is touched.
		if (bytes == null || !INFO.replace('/', '.').equals(transformedName))
			return bytes;
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;
		for (MethodNode method : node.methods) {
			String hook;
			String result;
			if ((method.name.equals("getLocationSkin") || method.name.equals("func_178837_g"))
					&& method.desc.equals("()Lnet/minecraft/util/ResourceLocation;")) {
				hook = "skin";
				result = "Lnet/minecraft/util/ResourceLocation;";
			} else if ((method.name.equals("getSkinType") || method.name.equals("func_178851_f"))
					&& method.desc.equals("()Ljava/lang/String;")) {
				hook = "model";
				result = "Ljava/lang/String;";
			} else
				continue;
			boolean patched = false;
			for (AbstractInsnNode insn : method.instructions.toArray())
				if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(HOOK))
					patched = true;
			if (patched)
				continue;
			for (AbstractInsnNode insn : method.instructions.toArray())
				if (insn.getOpcode() == Opcodes.ARETURN) {
					// With the result on the stack, this is pushed and the hook is called. For the
					// skin getter the built descriptor takes (ResourceLocation, NetworkPlayerInfo)
					// and returns ResourceLocation, so the getter returns the hook's result.
					InsnList override = new InsnList();
					override.add(new VarInsnNode(Opcodes.ALOAD, 0));
					override.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, hook,
							"(" + result + "L" + INFO + ";)" + result, false));
					method.instructions.insertBefore(insn, override);
					changed = true;
				}
		}
		if (!changed)
			return bytes;
		// Only max stack and locals are recomputed; the inserted code has no branches, so the
		// existing frames are kept.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(writer);
		return writer.toByteArray();
	}
}
