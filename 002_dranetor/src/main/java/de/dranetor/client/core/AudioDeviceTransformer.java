/*
 * Class transformer that rewrites the bytecode of LibraryLWJGLOpenAL as it loads, swapping every
 * static call to AL.create() for AudioDevices.createContext(). All other classes pass through
 * untouched, and the class is only re-serialised when at least one call was replaced.
 */
package de.dranetor.client.core;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Die OpenAL-Bibliothek des Sound-Systems öffnet ihr Gerät über {@code AL.create()}. Dieser Aufruf
 * wird durch {@code AudioDevices.createContext()} ersetzt, das das gewählte Ausgabegerät öffnet
 * und sonst auf das Standardgerät zurückfällt.
 */
public final class AudioDeviceTransformer implements IClassTransformer {
    private static final String LIBRARY = "paulscode.sound.libraries.LibraryLWJGLOpenAL";
    private static final String HOOK = "de/dranetor/client/core/AudioDevices";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // The class is matched by its transformed name; null bytes are handed back as they came.
        if (bytes == null || !LIBRARY.equals(transformedName)) return bytes;
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // toArray() takes a snapshot, so replacing an instruction during the loop does not
            // disturb the iteration.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode)) continue;
                MethodInsnNode call = (MethodInsnNode) insn;
                // Only the argument-free create() is replaced; both declare LWJGLException, so the
                // library's own error handling stays in place.
                if (call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals("org/lwjgl/openal/AL")
                        && call.name.equals("create") && call.desc.equals("()V")) {
                    method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "createContext", "()V", false));
                    changed = true;
                }
            }
        }
        // When nothing matched, the original bytes are returned and the class is not rewritten.
        if (!changed) return bytes;
        // Flags 0 are enough because a static no-argument void call is swapped for another one, so
        // max stack and locals do not change.
        ClassWriter out = new ClassWriter(0);
        node.accept(out);
        return out.toByteArray();
    }
}
