/*
 * Rewrites three game classes at load time with ASM, inserting static calls to the occlusion,
 * model buffer and texture animation classes. Each class is parsed into a tree, and any method
 * that already calls one of those owners is skipped. Matching methods, recognised by either of two
 * names plus a descriptor, get instructions inserted or calls replaced. The hook count decides
 * whether the original bytes or a rewritten class is returned.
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

/** Installs the occlusion, model buffer and texture animation hooks into RenderGlobal, ModelRenderer and TextureAtlasSprite. */
public final class SceneRenderTransformer implements IClassTransformer {
    /**
     * Internal names of the hook owners, and of the dispatcher whose render call is redirected.
     */
    private static final String OCC = "de/dranetor/client/core/SceneOcclusion", MODELS = "de/dranetor/client/core/WorldModelBuffers",
        TEXTURES = "de/dranetor/client/core/TextureAnimationPolicy", TILE = "net/minecraft/client/renderer/tileentity/TileEntityRendererDispatcher";

    @Override public byte[] transform(String name, String type, byte[] bytes) {
        boolean world = "net.minecraft.client.renderer.RenderGlobal".equals(type),
            model = "net.minecraft.client.model.ModelRenderer".equals(type),
            texture = "net.minecraft.client.renderer.texture.TextureAtlasSprite".equals(type);
        // Null bytes and every class other than the three targets pass through unchanged.
        if (bytes == null || !world && !model && !texture) return bytes;
        // ModelRenderer is left untouched under isolated profiles or when Lunar's Genesis is present.
        if (model && (Boolean.getBoolean("ichor.usingIsolatedProfiles") || SceneRenderTransformer.class
                .getClassLoader().getResource("com/moonsworth/lunar/genesis/Genesis.class") != null))
            return bytes;
        ClassNode node = new ClassNode();
        // Reading with flags 0 keeps the existing stack map frames, since the writer below does
        // not recompute them.
        new ClassReader(bytes).accept(node, 0);
        int hooks = 0;
        for (MethodNode m : node.methods) {
            boolean installed = false;
            // A method that already calls a hook owner is left alone, so transforming the same
            // bytes twice does not add hooks twice.
            for (AbstractInsnNode i : m.instructions.toArray()) if (i instanceof MethodInsnNode) {
                String owner = ((MethodInsnNode) i).owner;
                if (owner.equals(OCC) || owner.equals(MODELS) || owner.equals(TEXTURES)) installed = true;
            }
            if (installed) continue;
            if (texture && m.desc.equals("()V") && (m.name.equals("updateAnimation") || m.name.equals("func_94219_l"))) {
                // Return early unless the policy allows this sprite to animate.
                LabelNode original = new LabelNode(); InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.ALOAD, 0));
                entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TEXTURES, "animate",
                    "(Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;)Z", false));
                entry.add(new JumpInsnNode(Opcodes.IFNE, original));
                entry.add(new InsnNode(Opcodes.RETURN));
                entry.add(original);
                // The label after RETURN is a branch target, so it needs a frame; F_SAME matches
                // the entry frame, and COMPUTE_MAXS alone would not create one.
                entry.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                m.instructions.insert(entry); hooks++;
            }
            // At the start of the entity-render method, begin receives argument 1 (the Entity) and
            // argument 3 (the float), since slot 0 holds this.
            if (world && (m.name.equals("renderEntities") || m.name.equals("func_180446_a"))
                && m.desc.equals("(Lnet/minecraft/entity/Entity;Lnet/minecraft/client/renderer/culling/ICamera;F)V")) {
                InsnList entry = new InsnList();
                entry.add(new VarInsnNode(Opcodes.ALOAD, 1)); entry.add(new VarInsnNode(Opcodes.FLOAD, 3));
                entry.add(new MethodInsnNode(Opcodes.INVOKESTATIC, OCC, "begin", "(Lnet/minecraft/entity/Entity;F)V", false));
                m.instructions.insert(entry); hooks++;
                for (AbstractInsnNode i : m.instructions.toArray()) {
                    // end goes before every plain RETURN, so active is cleared on each normal
                    // exit.
                    if (i.getOpcode() == Opcodes.RETURN) {
                        m.instructions.insertBefore(i, new MethodInsnNode(Opcodes.INVOKESTATIC, OCC, "end", "()V", false));
                        hooks++;
                    }
                    if (i instanceof MethodInsnNode) {
                        MethodInsnNode call = (MethodInsnNode) i;
                        // The virtual dispatcher call becomes a static call whose first parameter
                        // is the former receiver, so the operand stack needs no change.
                        if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(TILE)
                            && (call.name.equals("renderTileEntity") || call.name.equals("func_180546_a"))
                            && call.desc.equals("(Lnet/minecraft/tileentity/TileEntity;FI)V")) {
                            m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, MODELS, "renderTile",
                                "(Lnet/minecraft/client/renderer/tileentity/TileEntityRendererDispatcher;Lnet/minecraft/tileentity/TileEntity;FI)V", false)); hooks++;
                        }
                    }
                }
            }
            // invalidate runs at the start of each block-range update, before the original body.
            if (world && (m.name.equals("markBlockRangeForRenderUpdate") || m.name.equals("func_147585_a")) && m.desc.equals("(IIIIII)V")) {
                m.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, OCC, "invalidate", "()V", false)); hooks++;
            }
            // In the two model render methods, this and the float argument are pushed after the
            // list id, and the state manager call is replaced by draw taking (int, ModelRenderer,
            // float) in that stack order.
            if (model && m.desc.equals("(F)V") && (m.name.equals("render") || m.name.equals("func_78785_a")
                || m.name.equals("renderWithRotation") || m.name.equals("func_78791_b")))
                for (AbstractInsnNode i : m.instructions.toArray()) if (i instanceof MethodInsnNode) {
                    MethodInsnNode call = (MethodInsnNode) i;
                    if (call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals("net/minecraft/client/renderer/GlStateManager")
                        && (call.name.equals("callList") || call.name.equals("func_179148_o")) && call.desc.equals("(I)V")) {
                        InsnList args = new InsnList();
                        args.add(new VarInsnNode(Opcodes.ALOAD, 0)); args.add(new VarInsnNode(Opcodes.FLOAD, 1));
                        m.instructions.insertBefore(call, args);
                        m.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, MODELS, "draw",
                            "(ILnet/minecraft/client/model/ModelRenderer;F)V", false)); hooks++;
                    }
                }
        }
        // With no hooks the original bytes are returned; otherwise the class is rewritten with
        // recomputed maxima, which the extra pushed arguments need.
        if (hooks == 0) return bytes; System.out.println("[Ascend Scene] " + type + " hooks=" + hooks);
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(out); return out.toByteArray();
    }
}
