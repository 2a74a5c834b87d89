// Stand-in for the current Minecraft's net.minecraft.class_2672 (intermediary name): the packet that says a chunk with its light (plain data).
package net.minecraft;

public record class_2672(class_2818 chunk, Object lighting, java.util.BitSet skyBits, java.util.BitSet blockBits) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onChunk(this); }
}
