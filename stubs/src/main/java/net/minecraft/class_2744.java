// Stand-in for the current Minecraft's net.minecraft.class_2744 (intermediary name): the packet that says an entity's equipment (plain data).
package net.minecraft;

public record class_2744(int id, java.util.List<com.mojang.datafixers.util.Pair<class_1304, class_1799>> equipment) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onEquipment(this); }
}
