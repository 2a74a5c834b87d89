/*
 * Patches two render classes at load time. In RenderItem.renderEffect, a static call to
 * GlintColor.item is inserted right after each load of the item glint constant. In
 * LayerArmorBase.renderGlint, every GlStateManager.color(float×4) call is redirected to
 * GlintColor.armor. Methods are matched by either name, a method that already calls the hook is
 * skipped, and the class is re-serialised only when something changed.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Kleine Optik: die Schimmerfarbe verzauberter Items (RenderItem#renderEffect) und Rüstungen
 * (LayerArmorBase#renderGlint) läuft über {@code GlintColor}, das die Vanilla-Farbe zurückgibt,
 * solange das Modul aus ist.
 */
public final class SmallVisualTransformer implements IClassTransformer {
    private static final String HOOK = "de/dranetor/client/module/general/GlintColor";
    /** Vanilla glint colour of items, ARGB 0xFF8040CC. */
    private static final int ITEM_GLINT = -8372020;

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // At most one flag can be true, since both compare the same name against different
        // classes.
        boolean item = "net.minecraft.client.renderer.entity.RenderItem".equals(transformedName),
                armor = "net.minecraft.client.renderer.entity.layers.LayerArmorBase".equals(transformedName);
        if (bytes == null || !item && !armor) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            boolean effect = item && (method.name.equals("renderEffect") || method.name.equals("func_180451_a"))
                    && method.desc.equals("(Lnet/minecraft/client/resources/model/IBakedModel;)V");
            // renderGlint is matched by name alone, so every method with that name is patched
            // whatever its descriptor.
            boolean glint = armor && (method.name.equals("renderGlint") || method.name.equals("func_177183_a"));
            if (!effect && !glint) continue;
            // A method that already calls the hook is left alone, so a second pass adds nothing.
            boolean installed = false;
            for (AbstractInsnNode insn : method.instructions.toArray())
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(HOOK)) installed = true;
            if (installed) continue;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                // The colour constant stays on the stack and item(int) returns the one to use.
                if (effect && insn instanceof LdcInsnNode && Integer.valueOf(ITEM_GLINT).equals(((LdcInsnNode) insn).cst)) {
                    // insert places the call after the LDC, so item consumes the constant and the
                    // int it returns takes its place for the original consumer.
                    method.instructions.insert(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "item", "(I)I", false));
                    changed = true;
                }
                // armor(r, g, b, a) takes the same four floats as the colour call it replaces.
                if (glint && insn instanceof MethodInsnNode && insn.getOpcode() == Opcodes.INVOKESTATIC) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    if (call.owner.equals("net/minecraft/client/renderer/GlStateManager")
                            && (call.name.equals("color") || call.name.equals("func_179131_c")) && call.desc.equals("(FFFF)V")) {
                        method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "armor", "(FFFF)V", false));
                        changed = true;
                    }
                }
            }
        }
        if (!changed) return bytes;
        // The item hook pops and pushes one int, the armor hook replaces a call with the same
        // arguments, so the stack sizes stay as they were.
        ClassWriter out = new ClassWriter(0);
        node.accept(out);
        return out.toByteArray();
    }
}
