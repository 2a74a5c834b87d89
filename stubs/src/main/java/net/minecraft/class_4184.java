// Stand-in for the current Minecraft's net.minecraft.class_4184 (intermediary name): the camera; each frame's update (a mixin target) turns it; it sits at the eyes of the camera entity (else the player).
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private final Quaternionf rotation = new Quaternionf();

    private static class_1297 entity() { return class_310.method_1551().cameraEntity(); }

    public class_243 method_71156() { return entity() == null ? class_243.field_1353 : entity().method_33571(); }
    public float method_19330() { return entity() == null ? 0 : entity().method_36454(); }
    public float method_19329() { return entity() == null ? 0 : entity().method_36455(); }
    public Quaternionf method_23767() { return rotation; }

    /** The frame's camera update: it turns to where its entity looks (a mixin target). */
    public void method_19321(class_1937 world, class_1297 entity, boolean detached, boolean mirrored, float partial) {
        // Detached, mirrored and partial are ignored; Minecraft moves the camera back in third
        // person.
        rotation.rotationYXZ((float) Math.toRadians(180 - entity.method_36454()), (float) Math.toRadians(-entity.method_36455()), 0);
    }
}
