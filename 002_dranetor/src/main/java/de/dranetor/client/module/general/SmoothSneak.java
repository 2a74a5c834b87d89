/*
 * Eases the camera toward the player's current eye height on every camera setup, so sneaking does
 * not make it jump. The smoothed height is kept in eye, and last holds the time of the previous
 * frame so that the step follows real time rather than frame rate. Each frame, the gap still left
 * between the smoothed height and the real one moves the rendered view.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Smooths the camera height transition when sneaking. */
public final class SmoothSneak extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final SliderSetting SPEED = new SliderSetting("speed", "Geschwindigkeit", 4.0, 30.0, 1.0, 12.0);

    /**
     * Smoothed eye height. The value -1 means nothing is tracked, so the next frame snaps instead
     * of easing.
     */
    private float eye = -1;
    private long last;

    public SmoothSneak() {
        super("smoothsneak", "Smooth Sneak", "Kamera gleitet beim Schleichen weich (wie ab 1.9)", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SPEED.desc("Wie schnell die Kamera der Schleich-Höhe folgt"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onCamera(EntityViewRenderEvent.CameraSetup event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Tracking is reset when the module is off, when there is no player, or when the frame is
        // for another entity. Turning the module back on therefore starts with a snap.
        if (!ON.on() || event.entity != mc.field_71439_g || mc.field_71439_g == null) {
            eye = -1;
            return;
        }
        float target = mc.field_71439_g.func_70047_e();
        long now = System.currentTimeMillis();
        // Frame time in seconds, capped at 0.1. A pause, or the first frame while last is still 0,
        // therefore cannot cause one huge step.
        float dt = Math.min(0.1f, (now - last) / 1000f);
        last = now;
        if (eye < 0 || Math.abs(target - eye) > 0.5f) {
            eye = target; // first frame or teleport: snap
            return;
        }
        // Exponential easing. At speed 12 and dt 0.05 the factor is 1 - e^-0.6, about 0.45, so
        // roughly 45% of the gap closes in this frame.
        eye += (target - eye) * (1f - (float) Math.exp(-SPEED.value() * dt));
        // Once the gap is within 0.0005, eye is set exactly to the target and no translation is
        // applied.
        if (Math.abs(target - eye) < 0.0005f) {
            eye = target;
            return;
        }
        // Offset the camera along the view direction by the remaining eye-height difference.
        float d = target - eye;
        double pitch = Math.toRadians(event.pitch);
        // The gap d is split by pitch between the y axis (cosine) and the z axis (sine). At pitch
        // 0 all of it goes to y; at 90 degrees all of it goes to z.
        GlStateManager.func_179109_b(0, (float) (d * Math.cos(pitch)), (float) (d * Math.sin(pitch)));
    }
}
