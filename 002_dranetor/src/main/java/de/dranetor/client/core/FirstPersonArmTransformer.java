/*
 * Adds a write of false to the isRiding field of the player model at the start of both
 * arm-rendering methods of RenderPlayer. It reads the class into a tree, checks each matching
 * method and changes nothing unless both checks pass for both methods. Each method gets a short
 * sequence without branches in front of its first instruction. The sequence repeats the method's
 * own model-getter call, so it reaches the same model object.
 */
package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Setzt am Anfang von RenderPlayer.renderRightArm/renderLeftArm das Feld isRiding des
 * Spielermodells auf false, bevor der Arm gezeichnet wird.
 * <p>
 * Das Modell wird mit demselben Aufruf geholt, den die Arm-Methode selbst verwendet. Die Klasse
 * bleibt unveraendert, wenn eine der Methoden isRiding schon selbst setzt, das Modell nicht genau
 * einmal holt oder nicht beide Arm-Methoden gefunden werden.
 */
public final class FirstPersonArmTransformer implements IClassTransformer {
    private static final String PLAYER = "net/minecraft/client/renderer/entity/RenderPlayer";
    private static final String MODEL = "net/minecraft/client/model/ModelPlayer";

    @Override
    public byte[] transform(String name, String transformedName, byte[] classfileBuffer) {
        // Any other class, and a null buffer, come back untouched.
        if (classfileBuffer == null || !PLAYER.replace('/', '.').equals(transformedName)) return classfileBuffer;
        ClassNode renderer = new ClassNode();
        new ClassReader(classfileBuffer).accept(renderer, 0);
        List<MethodNode> arms = new ArrayList<MethodNode>();
        List<MethodInsnNode> modelCalls = new ArrayList<MethodInsnNode>();
        for (MethodNode method : renderer.methods) {
            // A method matches by either of its two names and by the descriptor
            // (AbstractClientPlayer) -> void.
            boolean renderArm = (method.name.equals("renderRightArm") || method.name.equals("func_177138_b")
                    || method.name.equals("renderLeftArm") || method.name.equals("func_177139_c"))
                    && method.desc.equals("(Lnet/minecraft/client/entity/AbstractClientPlayer;)V");
            if (!renderArm) continue;
            MethodInsnNode modelCall = null;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof FieldInsnNode && insn.getOpcode() == Opcodes.PUTFIELD) {
                    FieldInsnNode field = (FieldInsnNode) insn;
                    // Any existing write to isRiding leaves the whole class alone, so the field is
                    // never written twice.
                    if (field.name.equals("isRiding") || field.name.equals("field_78093_q")) {
                        return classfileBuffer;
                    }
                }
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).getOpcode() == Opcodes.INVOKEVIRTUAL) {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    // A no-argument call on RenderPlayer returning ModelPlayer counts as the model
                    // getter. A second one makes the choice ambiguous, so the class is returned
                    // unchanged.
                    if (call.owner.equals(PLAYER) && call.desc.equals("()Lnet/minecraft/client/model/ModelPlayer;")) {
                        if (modelCall != null) return classfileBuffer;
                        modelCall = call;
                    }
                }
            }
            if (modelCall == null) return classfileBuffer;
            arms.add(method);
            modelCalls.add(modelCall);
        }
        // Both arms must qualify; if, say, only the right arm passes, nothing is changed.
        if (arms.size() != 2) return classfileBuffer;

        for (int index = 0; index < arms.size(); index++) {
            MethodNode arm = arms.get(index);
            MethodInsnNode modelCall = modelCalls.get(index);
            InsnList enforceFirstPerson = new InsnList();
            enforceFirstPerson.add(new VarInsnNode(Opcodes.ALOAD, 0)); // this
            // Opcode, owner, name, descriptor and interface flag are copied, so the call matches
            // what the method already makes.
            enforceFirstPerson.add(new MethodInsnNode(modelCall.getOpcode(), modelCall.owner, modelCall.name, modelCall.desc, modelCall.itf));
            enforceFirstPerson.add(new InsnNode(Opcodes.ICONST_0)); // false
            // The field name follows the method's own naming: a "func_" method gets field_78093_q,
            // any other gets isRiding.
            enforceFirstPerson.add(new FieldInsnNode(Opcodes.PUTFIELD, "net/minecraft/client/model/ModelBase",
                    arm.name.startsWith("func_") ? "field_78093_q" : "isRiding", "Z"));
            // insert() puts the list before the first instruction, so it runs before anything else
            // in the method.
            arm.instructions.insert(enforceFirstPerson);
        }

        // Only maximum stack and locals are recomputed. The existing frames stay valid because the
        // added code has no jumps and leaves the stack as it found it.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        renderer.accept(writer);
        return writer.toByteArray();
    }
}
