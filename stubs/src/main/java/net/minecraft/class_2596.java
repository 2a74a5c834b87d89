// Stand-in for the current Minecraft's net.minecraft.class_2596 (intermediary name): a packet, applied to its handler.
package net.minecraft;

public interface class_2596<T extends class_2547> {
    /** Hands the packet to the handler; most packets change nothing here. */
    default void method_65081(T listener) { }
}
