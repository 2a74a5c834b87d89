// Stand-in for the current Minecraft's net.minecraft.class_2716 (intermediary name): the packet that says entities removed (their ids).
package net.minecraft;

public record class_2716(java.util.List<Integer> ids) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onEntitiesRemoved(this); }
}
