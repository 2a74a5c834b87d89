/*
 * Rewrites the bytecode of four client classes as they load, so that chat, the tab list,
 * night-vision brightness and the main loop call static hooks in the module package. Each class is
 * read into an ASM tree, and each method is patched by inserting code or swapping calls, chosen by
 * class and by method name; both the readable and the func_ names are matched. The pushed values
 * rely on the method's own locals, such as slot 1 holding the first argument. Methods that already
 * call a hook class are skipped, and an unchanged class is returned as the original bytes.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Minimal class mutation: only the existing OneClient modules that must shape
 * vanilla render/data paths get a static hook. All behaviour lives in
 * de.dranetor.client.module.general.
 */
public final class OneClientTransformer implements IClassTransformer {
	private static final String BASE = "de/dranetor/client/module/general/";

	@Override
	public byte[] transform(String name, String target, byte[] bytes) {
		boolean tab = "net.minecraft.client.gui.GuiPlayerTabOverlay".equals(target);
		boolean chat = "net.minecraft.client.gui.GuiNewChat".equals(target);
		boolean renderer = "net.minecraft.client.renderer.EntityRenderer".equals(target);
		boolean game = "net.minecraft.client.Minecraft".equals(target);
		// Null bytes and any other class pass through untouched.
		if (bytes == null || !(tab || chat || renderer || game))
			return bytes;
		// When the system property is true or the marker class resource is present, the chat-head
		// hooks are left out, while the filter, brightness, tab and loop hooks still apply.
		boolean lunar = Boolean.getBoolean("ichor.usingIsolatedProfiles")
				|| getClass().getClassLoader().getResource("com/moonsworth/lunar/genesis/Genesis.class") != null;
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		boolean changed = false;
		for (MethodNode method : node.methods) {
			boolean patched = false;
			// A method that already calls one of the five hook classes was patched before;
			// skipping it keeps a second pass from stacking hooks.
			for (AbstractInsnNode in : method.instructions.toArray())
				if (in instanceof MethodInsnNode) {
					String owner = ((MethodInsnNode) in).owner;
					if (owner.equals(BASE + "ChatHeads") || owner.equals(BASE + "ChatFilters")
							|| owner.equals(BASE + "CalmNightVision") || owner.equals(BASE + "CrashRecovery")
							|| owner.equals(BASE + "PvpTiers"))
						patched = true;
				}
			if (patched)
				continue;
			if (chat)
				for (AbstractInsnNode in : method.instructions.toArray())
					if (in instanceof MethodInsnNode) {
						MethodInsnNode call = (MethodInsnNode) in;
						if (call.owner.equals("net/minecraft/client/gui/GuiUtilRenderComponents")
								&& (call.name.equals("splitText") || call.name.equals("func_178908_a"))
								&& call.desc.endsWith("Ljava/util/List;")) {
							// Right after splitText leaves its List on the stack, local 1 is
							// pushed, and remember(List, component) replaces that list with its
							// return value.
							InsnList hook = new InsnList();
							hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
							hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "ChatFilters", "remember",
									"(Ljava/util/List;Lnet/minecraft/util/IChatComponent;)Ljava/util/List;", false));
							method.instructions.insert(in, hook);
							changed = true;
						}
					}
			if (chat && !lunar && (method.name.equals("printChatMessageWithOptionalDeletion")
					|| method.name.equals("func_146234_a"))
					&& method.desc.equals("(Lnet/minecraft/util/IChatComponent;I)V")) {
				// Inserted at the very start, so the component in argument slot 1 is replaced by
				// the result of decorate before any of the method's own code reads it.
				InsnList tap = new InsnList();
				tap.add(new VarInsnNode(Opcodes.ALOAD, 1));
				tap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "ChatHeads", "decorate",
						"(Lnet/minecraft/util/IChatComponent;)Lnet/minecraft/util/IChatComponent;", false));
				tap.add(new VarInsnNode(Opcodes.ASTORE, 1));
				method.instructions.insert(tap);
				changed = true;
			}
			if (chat && (method.name.equals("drawChat") || method.name.equals("func_146230_a")
					|| method.name.equals("getChatComponent") || method.name.equals("func_146236_a")
					|| method.name.equals("scroll") || method.name.equals("func_146229_b")))
				for (AbstractInsnNode in : method.instructions.toArray()) {
					if (in instanceof FieldInsnNode) {
						FieldInsnNode f = (FieldInsnNode) in;
						if (f.getOpcode() == Opcodes.GETFIELD && f.desc.equals("Ljava/util/List;")
								&& (f.name.equals("drawnChatLines") || f.name.equals("field_146253_i"))) {
							// Every read of the drawn-lines list goes through visible, so these
							// methods work on the returned list in place of the field.
							method.instructions.insert(in, new MethodInsnNode(Opcodes.INVOKESTATIC,
									BASE + "ChatFilters", "visible", "(Ljava/util/List;)Ljava/util/List;", false));
							changed = true;
						}
					}
					if (in instanceof MethodInsnNode) {
						MethodInsnNode call = (MethodInsnNode) in;
						if (!lunar && call.owner.equals("net/minecraft/client/gui/FontRenderer")
								&& (call.name.equals("drawStringWithShadow") || call.name.equals("func_175063_a"))
								&& call.desc.equals("(Ljava/lang/String;FFI)I")) {
							// The instance call becomes a static one whose first parameter takes
							// the FontRenderer receiver already on the stack, so the stack layout
							// stays the same.
							method.instructions.set(in, new MethodInsnNode(Opcodes.INVOKESTATIC,
									BASE + "ChatHeads", "draw", "(Lnet/minecraft/client/gui/FontRenderer;Ljava/lang/String;FFI)I", false));
							changed = true;
						}
					}
				}
			if (renderer && (method.name.equals("getNightVisionBrightness") || method.name.equals("func_82830_a"))
					&& method.desc.equals("(Lnet/minecraft/entity/EntityLivingBase;F)F"))
				for (AbstractInsnNode in : method.instructions.toArray())
					if (in.getOpcode() == Opcodes.FRETURN) {
						// Before each float return the pending result stays on the stack, then the
						// entity in slot 1 and the float in slot 2 are pushed; brightness(result,
						// entity, float) supplies the value that is actually returned.
						InsnList tap = new InsnList();
						tap.add(new VarInsnNode(Opcodes.ALOAD, 1));
						tap.add(new VarInsnNode(Opcodes.FLOAD, 2));
						tap.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "CalmNightVision", "brightness",
								"(FLnet/minecraft/entity/EntityLivingBase;F)F", false));
						method.instructions.insertBefore(in, tap);
						changed = true;
					}
			if (tab && (method.name.equals("getPlayerName") || method.name.equals("func_175243_a")) && method.desc
					.equals("(Lnet/minecraft/client/network/NetworkPlayerInfo;)Ljava/lang/String;"))
				for (AbstractInsnNode in : method.instructions.toArray())
					if (in.getOpcode() == Opcodes.ARETURN) {
						// Before each return, the name on the stack and the info in slot 1 go to
						// tab, and its String result is returned instead.
						InsnList hook = new InsnList();
						hook.add(new VarInsnNode(Opcodes.ALOAD, 1));
						hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BASE + "PvpTiers", "tab",
								"(Ljava/lang/String;Lnet/minecraft/client/network/NetworkPlayerInfo;)Ljava/lang/String;", false));
						method.instructions.insertBefore(in, hook);
						changed = true;
					}
			if (game && method.name.equals("run") && method.desc.equals("()V"))
				for (AbstractInsnNode in : method.instructions.toArray())
					if (in instanceof MethodInsnNode) {
						MethodInsnNode call = (MethodInsnNode) in;
						if (call.owner.equals("net/minecraft/client/Minecraft")
								&& (call.name.equals("runGameLoop") || call.name.equals("func_71411_J"))
								&& call.desc.equals("()V")) {
							// The runGameLoop call on the Minecraft receiver becomes
							// frame(Minecraft), which takes that receiver as its argument.
							method.instructions.set(in, new MethodInsnNode(Opcodes.INVOKESTATIC,
									BASE + "CrashRecovery", "frame", "(Lnet/minecraft/client/Minecraft;)V", false));
							changed = true;
						}
					}
		}
		if (!changed)
			return bytes;
		// COMPUTE_MAXS recomputes stack and local sizes for the extra pushed values; stack map
		// frames are kept as read, and none of these hooks add a branch.
		ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		node.accept(out);
		return out.toByteArray();
	}
}
