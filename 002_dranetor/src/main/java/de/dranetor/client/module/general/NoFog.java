/*
 * Removes ambient fog while its hidden on-setting is set: init binds the enabled flag to that
 * setting, adds an about text and registers the instance for events. Each fog-density event that
 * Fog.allowed accepts then gets a density of zero and is cancelled.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Schaltet den Umgebungsnebel aus, mit Vorrang vor dem Nebel-Modul. */
public final class NoFog extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public NoFog() {
        super("nofog", "No Fog", "Entfernt den Umgebungsnebel für einen klaren Horizont",
                Category.OPTIK);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        about("Schaltet den Umgebungsnebel aus. Wasser, Lava und Blindheit bleiben unverändert."
                + " Hat Vorrang vor Nebel & Horizont.");
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onDensity(EntityViewRenderEvent.FogDensity e) {
        // Both checks must pass; when Fog.allowed rejects an event, this handler returns and
        // leaves it unchanged.
        if (!ON.on() || !Fog.allowed(e)) {
            return;
        }
        GlStateManager.func_179093_d(2048);
        e.density = 0.0F;
        // Cancelling the event makes Forge use the density written here in place of its own value,
        // so the zero above takes effect.
        e.setCanceled(true);
    }
}
