package de.dranetor.client.core;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RenderDirectionsTransformer implements IClassTransformer {

	private static final String FACING = "net/minecraft/util/EnumFacing";
	/**
	 * Descriptor of `EnumFacing[]`, used for the field type and for the return type of `values()`.
	 */
	private static final String ARRAY = "[L" + FACING + ';';
	/**
	 * The presence of this field in a class marks it as already rewritten.
	 */
	private static final String FIELD = "ascend$renderDirections";
	private static final String ITEM = "net.minecraft.client.renderer.entity.RenderItem";
	private static final String BLOCK = "net.minecraft.client.renderer.BlockModelRenderer";
	private static final String BLOCK_DESC = "(Lnet/minecraft/world/IBlockAccess;" +
		"Lnet/minecraft/client/resources/model/IBakedModel;Lnet/minecraft/block/Block;" +
		"Lnet/minecraft/util/BlockPos;Lnet/minecraft/client/renderer/WorldRenderer;Z)Z";

	@Override
	public byte[] transform(final String name, final String type, final byte[] bytes) {
		if (bytes == null) return null;
		if (!ITEM.equals(type) && !BLOCK.equals(type)) return bytes;
		// The class is left untouched when this system property is true, or when the named class
		// resource is visible to this loader.
		if (Boolean.getBoolean("ichor.usingIsolatedProfiles")) return bytes;
		if (getClass().getClassLoader().getResource("com/moonsworth/lunar/genesis/Genesis.class") != null)
			return bytes;

		final ClassNode klass = new ClassNode();
		new ClassReader(bytes).accept(klass, 0);
		// An existing cache field means the class was already transformed, so adding it again
		// would duplicate the field.
		for (final FieldNode field : klass.fields)
			if (field.name.equals(FIELD)) return bytes;

		final List<MethodInsnNode> calls = new ArrayList<>();
		final List<MethodNode> methods = new ArrayList<>();
		for (final MethodNode method : klass.methods) {
			if (!target(type, method)) continue;
			// `toArray` gives a snapshot, so the list can be rewritten later without disturbing
			// this walk.
			for (final AbstractInsnNode insn : method.instructions.toArray())
				if (insn instanceof MethodInsnNode && values((MethodInsnNode)insn) &&
					(next(insn) != null && next(insn).getOpcode() == ARRAYLENGTH || readOnlyLoop(method, insn))) {
					// `calls` and `methods` are parallel lists: entry i of `methods` owns the
					// instruction at entry i of `calls`.
					calls.add((MethodInsnNode)insn);
					methods.add(method);
				}
		}
		if (calls.isEmpty()) return bytes;

		klass.fields.add(new FieldNode(ACC_PRIVATE | ACC_FINAL | ACC_STATIC | ACC_SYNTHETIC, FIELD, ARRAY, null, null));
		// `GETSTATIC` pushes the same `EnumFacing[]` that `values()` did, so the stack and the
		// frames read with flags 0 stay valid.
		for (int i = 0; i < calls.size(); i++)
			methods.get(i).instructions
				.set(calls.get(i), new FieldInsnNode(GETSTATIC, klass.name, FIELD, ARRAY));

		MethodNode initializer = null;
		for (final MethodNode method : klass.methods)
			if (method.name.equals("<clinit>") && method.desc.equals("()V")) initializer = method;
		if (initializer == null) {
			initializer = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
			// A new initializer holds only `RETURN`, so the assignment inserted below runs before
			// it.
			initializer.instructions.add(new InsnNode(RETURN));
			klass.methods.add(initializer);
		}

		final InsnList initialize = new InsnList();
		initialize.add(new MethodInsnNode(INVOKESTATIC, FACING, "values", "()" + ARRAY, false));
		initialize.add(new FieldInsnNode(PUTSTATIC, klass.name, FIELD, ARRAY));
		// Inserting at the head assigns the field before any other static initialization can reach
		// a rewritten method.
		initializer.instructions.insert(initialize);

		// `COMPUTE_MAXS` only recomputes stack and local sizes, and the existing frames are
		// written back as read.
		final ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		klass.accept(out);
		return out.toByteArray();
	}

	/**
	 * Because `&&` binds tighter than `||`, a block-renderer method matches as either of the two
	 * render methods with `BLOCK_DESC`, or as `fillQuadBounds` with its own descriptor.
	 */
	private static boolean target(final String type, final MethodNode method) {
		if (ITEM.equals(type))
			return named(method, "renderModel", "func_175045_a") &&
				method.desc.equals("(Lnet/minecraft/client/resources/model/IBakedModel;ILnet/minecraft/item/ItemStack;)V");
		return method.desc.equals(BLOCK_DESC) && (named(method, "renderModelAmbientOcclusion", "func_178265_a") ||
			named(method, "renderModelStandard", "func_178258_b")) ||
			named(method, "fillQuadBounds", "func_178261_a") &&
			method.desc.equals("(Lnet/minecraft/block/Block;[ILnet/minecraft/util/EnumFacing;[FLjava/util/BitSet;)V");
	}

	private static boolean named(final MethodNode method, final String mcp, final String srg) {
		return method.name.equals(mcp) || method.name.equals(srg);
	}

	private static boolean values(final MethodInsnNode call) {
		return call.getOpcode() == INVOKESTATIC && call.owner.equals(FACING) &&
			call.name.equals("values") && call.desc.equals("()" + ARRAY);
	}

	/**
	 * Matches the shape javac gives an enhanced-for over an array: `values`, `astore a`, `aload
	 * a`, `arraylength`, `istore n`, `iconst_0`, `istore i`, then `iload i`, `iload n`, `if_icmpge
	 * exit`, `aload a`, `iload i`, `aaload`, `astore d`. It then checks that slot a is never
	 * written, incremented or read elsewhere in or after the loop.
	 */
	private static boolean readOnlyLoop(final MethodNode method, final AbstractInsnNode call) {
		// Any try/catch block in the method rejects the match, so the scans below only need to
		// follow jump and switch edges.
		if (!method.tryCatchBlocks.isEmpty()) return false;

		// `next` skips labels, line numbers and frames, so the pattern matches across those
		// pseudo-instructions.
		AbstractInsnNode store = next(call);
		AbstractInsnNode lengthLoad = next(store);
		AbstractInsnNode length = next(lengthLoad);
		AbstractInsnNode lengthStore = next(length);
		AbstractInsnNode zero = next(lengthStore);
		AbstractInsnNode indexStore = next(zero);
		AbstractInsnNode indexLoad = next(indexStore);
		AbstractInsnNode limitLoad = next(indexLoad);
		AbstractInsnNode condition = next(limitLoad);
		AbstractInsnNode elementLoad = next(condition);
		AbstractInsnNode elementIndex = next(elementLoad);
		AbstractInsnNode element = next(elementIndex);
		AbstractInsnNode directionStore = next(element);
		if (!var(store, ASTORE) || !var(lengthLoad, ALOAD) || !op(length, ARRAYLENGTH) ||
			!var(lengthStore, ISTORE) || !op(zero, ICONST_0) || !var(indexStore, ISTORE) ||
			!var(indexLoad, ILOAD) || !var(limitLoad, ILOAD) || !op(condition, IF_ICMPGE) ||
			!var(elementLoad, ALOAD) || !var(elementIndex, ILOAD) || !op(element, AALOAD) ||
			!var(directionStore, ASTORE)) return false;

		final int array = ((VarInsnNode)store).var;
		final int count = ((VarInsnNode)lengthStore).var;
		final int index = ((VarInsnNode)indexStore).var;
		// The array, count and index slots must be three distinct slots, and each load must use
		// the slot its matching store set.
		if (array == count || array == index || count == index ||
			((VarInsnNode)lengthLoad).var != array || ((VarInsnNode)elementLoad).var != array ||
			((VarInsnNode)indexLoad).var != index || ((VarInsnNode)limitLoad).var != count ||
			((VarInsnNode)elementIndex).var != index) return false;

		// The loop's tail must be `iinc i 1` followed by a `GOTO` back to the label right before
		// `iload i`; for example, `iinc i 2` or a different target rejects the match.
		final LabelNode exit = ((JumpInsnNode)condition).label;
		final AbstractInsnNode back = previous(exit);
		final AbstractInsnNode increment = previous(back);
		if (!(back instanceof JumpInsnNode) || !op(back, GOTO) || next(((JumpInsnNode)back).label) != indexLoad ||
			!(increment instanceof IincInsnNode) || ((IincInsnNode)increment).var != index ||
			((IincInsnNode)increment).incr != 1) return false;

		// Between the array store and the loop exit, only the length load and the element load may
		// touch slot a, and every jump must stay inside that range.
		int loads = 0;
		final int scopeStart = method.instructions.indexOf(store);
		final int scopeEnd = method.instructions.indexOf(exit);
		AbstractInsnNode instruction = store;
		while (instruction != null && instruction != exit) {
			// Any `AASTORE` rejects the loop, whichever array it writes to.
			if (instruction.getOpcode() == AASTORE) return false;
			if (instruction instanceof JumpInsnNode) {
				final int target = method.instructions.indexOf(((JumpInsnNode)instruction).label);
				if (target < scopeStart || target > scopeEnd) return false;
			}
			if (instruction instanceof TableSwitchInsnNode || instruction instanceof LookupSwitchInsnNode)
				return false;
			if (instruction instanceof IincInsnNode && ((IincInsnNode)instruction).var == array) return false;
			if (instruction instanceof VarInsnNode && ((VarInsnNode)instruction).var == array &&
				instruction != store) {
				if (instruction != lengthLoad && instruction != elementLoad) return false;
				loads++;
			}
			instruction = instruction.getNext();
		}
		// Reaching the end of the list without meeting `exit`, or seeing other than exactly two
		// loads of the slot, rejects the loop.
		if (instruction != exit || loads != 2) return false;

		// After the loop, the first use of slot a decides the result: a store overwrites the
		// cached reference, which is accepted, while a load or `iinc` rejects. Any jump or switch
		// met first rejects the loop, and reaching the method's end untouched accepts it.
		instruction = exit;
		while (instruction != null) {
			if (instruction instanceof JumpInsnNode || instruction instanceof TableSwitchInsnNode ||
				instruction instanceof LookupSwitchInsnNode) return false;
			if (instruction instanceof IincInsnNode && ((IincInsnNode)instruction).var == array)
				return false;
			if (instruction instanceof VarInsnNode && ((VarInsnNode)instruction).var == array) {
				final int opcode = instruction.getOpcode();
				// `ISTORE` through `ASTORE` are the five store opcodes, so any of them overwrites
				// the slot.
				return opcode >= ISTORE && opcode <= ASTORE;
			}
			instruction = instruction.getNext();
		}
		return true;
	}

	private static boolean var(final AbstractInsnNode instruction, final int opcode) {
		return instruction instanceof VarInsnNode && instruction.getOpcode() == opcode;
	}

	private static boolean op(final AbstractInsnNode instruction, final int opcode) {
		return instruction != null && instruction.getOpcode() == opcode;
	}

	/**
	 * Pseudo-instructions have opcode -1, so this returns the next real instruction, or null at
	 * the end.
	 */
	private static AbstractInsnNode next(AbstractInsnNode instruction) {
		if (instruction == null) return null;
		do instruction = instruction.getNext();
		while (instruction != null && instruction.getOpcode() < 0);
		return instruction;
	}

	private static AbstractInsnNode previous(AbstractInsnNode instruction) {
		if (instruction == null) return null;
		do instruction = instruction.getPrevious();
		while (instruction != null && instruction.getOpcode() < 0);
		return instruction;
	}
}
