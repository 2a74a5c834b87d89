// Stand-in for the current Minecraft's net.minecraft.class_2783 (intermediary name): the packet that gives an entity an effect (its key, level
// and ticks; -1 ticks: endless).
package net.minecraft;

public record class_2783(int id, String effect, int amplifier, int duration) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onEffect(this); }
}
