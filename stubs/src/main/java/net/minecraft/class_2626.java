// Stand-in for the current Minecraft's net.minecraft.class_2626 (intermediary name): the packet that says a block changed (plain data).
package net.minecraft;

public record class_2626(class_2338 method_11309, class_2680 method_11308) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.method_11136(this); }
}
