// Stand-in for the current Minecraft's net.minecraft.class_2751 (intermediary name): the packet that says an objective added, changed or removed (plain data).
package net.minecraft;

public record class_2751(class_266 objective, int mode) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onObjective(this); }
}
