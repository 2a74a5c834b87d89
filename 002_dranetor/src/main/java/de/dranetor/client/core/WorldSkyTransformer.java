/*
 * Rewrites the client renderer class at load time so that two biome queries in the rain and snow
 * method pass their results through static hooks. Null input and every other class are returned
 * untouched. The target class is parsed into a tree, the method is found under either of its
 * names, and a static call is inserted right after each matching biome call. Bytes are regenerated
 * only when something was inserted.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

/**
 * Hängt in EntityRenderer.renderRainSnow hinter die Biom-Temperatur und die Blitz-Prüfung je einen Aufruf an
 * WorldSky, der den gelieferten Wert ersetzen kann. Bereits umgebaute Klassen bleiben unverändert.
 */
public final class WorldSkyTransformer implements IClassTransformer {

    public byte[] transform(String name, String transformedName, byte[] classBytes) {
        if (classBytes == null || !"net.minecraft.client.renderer.EntityRenderer".equals(transformedName)) {
            return classBytes;
        }
        org.objectweb.asm.tree.ClassNode node = new org.objectweb.asm.tree.ClassNode();
        new org.objectweb.asm.ClassReader(classBytes).accept(node, 0);
        boolean changed = false;
        for (org.objectweb.asm.tree.MethodNode method : node.methods) {
            if (!method.name.equals("renderRainSnow") && !method.name.equals("func_78474_d")) continue;
            boolean present = false;
            // This scan makes the transform repeatable: a second pass over bytes that are already
            // patched finds the hook call and returns the input unchanged.
            for (org.objectweb.asm.tree.AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof org.objectweb.asm.tree.MethodInsnNode
                        && ((org.objectweb.asm.tree.MethodInsnNode)insn).owner
                        .equals("de/dranetor/client/module/general/WorldSky")) present = true;
            }
            if (present) return classBytes;
            // toArray iterates over a snapshot, so the newly inserted calls are not visited again.
            for (org.objectweb.asm.tree.AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof org.objectweb.asm.tree.MethodInsnNode)) continue;
                org.objectweb.asm.tree.MethodInsnNode call = (org.objectweb.asm.tree.MethodInsnNode) insn;
                if (call.owner.equals("net/minecraft/world/biome/BiomeGenBase")
                        && (call.name.equals("getFloatTemperature") || call.name.equals("func_180626_a"))) {
                    // The hook consumes the float left on the stack and pushes a float back, so
                    // stack height and types stay the same; the boolean hook works the same way
                    // with (Z)Z.
                    method.instructions.insert(call, new org.objectweb.asm.tree.MethodInsnNode(
                            org.objectweb.asm.Opcodes.INVOKESTATIC,
                            "de/dranetor/client/module/general/WorldSky", "temperature", "(F)F", false));
                    changed = true;
                }
                if (call.owner.equals("net/minecraft/world/biome/BiomeGenBase")
                        && (call.name.equals("canSpawnLightningBolt") || call.name.equals("func_76738_d"))) {
                    method.instructions.insert(call, new org.objectweb.asm.tree.MethodInsnNode(
                            org.objectweb.asm.Opcodes.INVOKESTATIC,
                            "de/dranetor/client/module/general/WorldSky", "precipitationAllowed", "(Z)Z", false));
                    changed = true;
                }
            }
        }
        if (!changed) return classBytes;
        // Flag 0 skips recomputing frames and maximum sizes, which is enough because no insertion
        // changes the stack.
        org.objectweb.asm.ClassWriter writer = new org.objectweb.asm.ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
