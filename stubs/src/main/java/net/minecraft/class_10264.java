// Stand-in for the current Minecraft's net.minecraft.class_10264 (intermediary name): the packet that syncs an entity's position.
package net.minecraft;

/**
 * Carries no velocity; Minecraft's packet also syncs the entity's movement.
 */
public record class_10264(int id, double x, double y, double z, float yaw, float pitch, boolean onGround) implements class_2596<class_2602> {
    @Override public void method_65081(class_2602 listener) { if (listener instanceof class_634 handler) handler.onEntityPosition(this); }

    public static class_10264 method_64558(class_1297 entity) {
        return new class_10264(entity.method_5628(), entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_36454(), entity.method_36455(), entity.method_24828());
    }
}
