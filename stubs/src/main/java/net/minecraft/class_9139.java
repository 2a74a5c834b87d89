// Stand-in for the current Minecraft's net.minecraft.class_9139 (intermediary name): writes a value into a buffer and reads it back.
package net.minecraft;

public interface class_9139<B, V> {
    void encode(B buf, V value);
    V decode(B buf);
}
