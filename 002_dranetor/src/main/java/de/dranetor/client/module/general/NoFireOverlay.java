/*
 * Stops the fire overlay from being drawn over the player's own view: a hidden boolean setting
 * holds the on state, init binds the module's enabled flag to it and registers the instance for
 * events, and each block-overlay render event of type FIRE is cancelled while that setting is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Blendet das Feuer-Overlay im eigenen Bildschirm aus, wenn du brennst. */
public final class NoFireOverlay extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public NoFireOverlay() {
        super("nofire", "Feuer-Overlay aus",
                "Keine Flammen im Bild, wenn du brennst", Category.OPTIK);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onOverlay(RenderBlockOverlayEvent event) {
        // Overlay types other than FIRE pass through untouched, so only the fire overlay is
        // suppressed.
        if (ON.on() && event.overlayType == RenderBlockOverlayEvent.OverlayType.FIRE) {
            event.setCanceled(true);
        }
    }
}
