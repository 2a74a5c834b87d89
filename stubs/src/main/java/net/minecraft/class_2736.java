// Stand-in for the current Minecraft's net.minecraft.class_2736 (intermediary name): the packet that says which objective a slot shows (plain data).
package net.minecraft;

public record class_2736(class_8646 slot, class_266 objective) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onDisplay(this); }
}
