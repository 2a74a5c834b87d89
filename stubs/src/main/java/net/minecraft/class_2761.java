// Stand-in for the current Minecraft's net.minecraft.class_2761 (intermediary name): the packet that says the world time (plain data).
package net.minecraft;

public record class_2761(long comp_3219, long comp_3220, boolean comp_3221) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.method_11079(this); }
}
