// Stand-in for the current Minecraft's net.minecraft.class_2604 (intermediary name): the packet that says an entity appears (plain data).
package net.minecraft;

public record class_2604(int id, java.util.UUID uuid, double x, double y, double z, float pitch, float yaw, class_1299<?> type, int data, class_243 velocity, double headYaw) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onEntitySpawn(this); }
}
