package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Keeps the field of vision constant by undoing the FOV modifiers —
 * sprinting and movement-speed effects widen the camera, bows zoom it.
 *
 * <p>We listen to {@link FOVUpdateEvent} and overwrite the computed value
 * with our own constant.
 *
 * <p>The one exception is bow zoom: while charging an arrow we keep a small
 * dip so you can still aim. Switch it off if you'd rather see nothing change.</p>
 */
public final class StaticFov extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting KEEP_BOW = new BoolSetting("keepBow", "Bogen-Zoom behalten", true);

    public StaticFov() {
        super("staticfov", "Statisches FOV", "Kein Hin-und-her-Zoomen durch Sprint oder Speed", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(KEEP_BOW.desc("Beim Spannen des Bogens trotzdem leicht heranzoomen"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onFov(FOVUpdateEvent e) {
        if (!ON.on()) return;
        // A value of 1.0 cancels every modifier for sprint, speed and similar effects.
        float fov = 1.0f;
        EntityPlayer p = e.entity;
        if (KEEP_BOW.on() && p.func_71039_bw() && p.func_71011_bu() != null
                && p.func_71011_bu().func_77973_b() == Items.field_151031_f) {
            // Same curve as vanilla's bow zoom.
            float pull = p.func_71057_bx() / 20.0f;
            // The pull counter is divided by 20; past that it clamps to 1, below it is squared.
            // For example, 10 gives 0.5, then 0.25, then FOV 0.9625, and full pull gives 0.85.
            pull = pull > 1.0f ? 1.0f : pull * pull;
            fov *= 1.0f - pull * 0.15f;
        }
        e.newfov = fov;
    }
}
