// Stand-in for the current Minecraft's net.minecraft.class_757 (intermediary name): the game renderer. A frame (a mixin target) updates the
// camera, works out the field of view and the hurt tilt (mixin targets), extracts and draws the world with its players (Fabric's world
// render events, the player renderer), the first-person overlays and the HUD, then the open screen. Nothing reaches a screen except the
// text drawn, which class_332 prints.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_757 {
    private final class_4184 camera = new class_4184();
    private class_1007<class_742> players;
    private float fov;

    public class_4184 method_19418() { return camera; }

    /** The field of view of the last frame drawn in a world (degrees). */
    public float fov() { return fov; }

    /** The players' renderer, made once the client has registered its layers. */
    public class_1007<class_742> players() {
        if (players == null) players = new class_1007<>();
        return players;
    }

    /** One frame. */
    public void method_3192(class_9779 deltas, boolean advance) {
        class_310 mc = class_310.method_1551();
        float partial = deltas.partialTick();
        class_332 context = new class_332();
        if (mc.field_1687 != null && mc.cameraEntity() != null) {
            camera.method_19321(mc.field_1687, mc.cameraEntity(), false, false, partial);
            fov = method_3196(camera, partial, true);
            class_4587 pose = new class_4587();
            method_3198(pose, partial);
            renderWorld(mc, pose, partial);
            if (mc.field_1724 != null) {
                class_4603.method_23067(mc, pose, new class_4597() { });
                mc.field_1705.method_1753(context, deltas);
            }
        }
        if (mc.field_1755 != null) {
            int x = (int) mc.field_1729.method_1603(), y = (int) mc.field_1729.method_1604();
            mc.field_1755.method_25394(context, x, y, partial);
            ScreenEvents.afterRender(mc.field_1755).invoker().afterRender(mc.field_1755, context, x, y, partial);
        }
    }

    /** The world's part of the frame: its state extracted (camera), the players drawn, then what draws after the entities. */
    private void renderWorld(class_310 mc, class_4587 pose, float partial) {
        WorldRenderState state = new WorldRenderState();
        state.field_63082.field_63078 = camera.method_71156();
        state.field_63082.field_63081.set(camera.method_23767());
        class_4597 consumers = new class_4597() { };
        WorldRenderContext context = new WorldRenderContext() {
            @Override public WorldRenderState worldState() { return state; }
            @Override public class_4597 consumers() { return consumers; }
            @Override public class_4587 matrices() { return pose; }
        };
        WorldRenderEvents.END_EXTRACTION.invoker().endExtraction(context);
        for (class_742 player : mc.field_1687.method_18456())
            if (player != mc.cameraEntity() || mc.field_1690.method_31044() != class_5498.field_26664) players().render(player, partial, pose, new class_11659() { });
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
    }

    /** What the crosshair is on: the nearest other entity whose box the camera entity's line of sight meets within reach (3 blocks), else
     * the first block (not air or water) it meets within 4.5 blocks, at the face it enters by. */
    public void method_3190(float partial) {
        class_310 mc = class_310.method_1551();
        class_1297 viewer = mc.cameraEntity();
        mc.field_1765 = null;
        if (viewer == null || mc.field_1687 == null) return;
        double yaw = Math.toRadians(viewer.method_36454()), pitch = Math.toRadians(viewer.method_36455());
        double[] from = {viewer.method_23317(), viewer.method_23320(), viewer.method_23321()};
        double[] direction = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double reach = 3;
        class_2338 last = class_2338.method_49637(from[0], from[1], from[2]);
        // Samples the line every 0.005 blocks with fixed ranges; the game traces exact block
        // shapes and reads the player's block and entity interaction ranges.
        for (double t = 0; t <= 4.5 && mc.field_1765 == null; t += .005) {
            class_2338 at = class_2338.method_49637(from[0] + direction[0] * t, from[1] + direction[1] * t, from[2] + direction[2] * t);
            class_2680 state = mc.field_1687.method_8320(at);
            if (!at.equals(last) && !state.method_26215() && !state.method_27852(class_2246.field_10382)) {
                mc.field_1765 = new class_3965(at, class_2350.of(last.x() - at.x(), last.y() - at.y(), last.z() - at.z()));
                reach = Math.min(reach, t);
            }
            last = at;
        }
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity == viewer) continue;
            class_238 box = entity.method_5829();
            double[] min = {box.field_1323, box.field_1322, box.field_1321}, max = {box.field_1320, box.field_1325, box.field_1324};
            double near = 0, far = reach;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                if (Math.abs(direction[axis]) < 1e-9) {
                    if (from[axis] < min[axis] || from[axis] > max[axis]) far = -1;
                    continue;
                }
                double t1 = (min[axis] - from[axis]) / direction[axis], t2 = (max[axis] - from[axis]) / direction[axis];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far) {
                reach = near;
                mc.field_1765 = new class_3966(entity);
            }
        }
    }

    /** The field of view: the option's, at the camera. */
    public float method_3196(class_4184 camera, float partial, boolean changingFov) {
        // Only the option here; the game also scales it by the player's field-of-view effects and
        // when under water.
        return class_310.method_1551().field_1690.method_41808().method_41753();
    }

    /** Tilts the view while the camera's entity is hurt. */
    public void method_3198(class_4587 pose, float partial) {
        if (class_310.method_1551().cameraEntity() instanceof class_1309 living && living.field_6235 > 0)
            pose.method_22907(new org.joml.Quaternionf().rotationZ((float) Math.toRadians(living.field_6235 - partial)));
    }
}
