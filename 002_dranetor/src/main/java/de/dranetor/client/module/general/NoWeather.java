/*
 * While its hidden on-setting is set, calls two methods of the client world with 0.0F at the START
 * of every render tick, before each frame is drawn. Init binds the enabled flag to that setting
 * and registers the instance for events.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class NoWeather extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public NoWeather() {
        super("noweather", "Kein Wetter", "Kein Regen, Schnee oder Gewitter bei dir",
                Category.OPTIK);
    }

    @Override
    public String icon() {
        return "cloud";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // The null check on field_71441_e skips frames in which that field is not set, so the two
        // calls never run on null.
        if (ON.on() && event.phase == TickEvent.Phase.START && mc.field_71441_e != null) {
            mc.field_71441_e.func_72894_k(0.0F);
            mc.field_71441_e.func_147442_i(0.0F);
        }
    }
}
