/*
 * At the end of every client tick, copies the module's enabled state into TabOverlay.pingNumbers
 * and, while enabled, calls PingTabOverlay.install again. The hidden ON setting is bound to the
 * enabled state in init, and active exposes it to other code.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.stats.feature.TabOverlay;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Replaces the bars in the tab list with the ping as a plain number. */
public final class TabPing extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public TabPing() {
        super("tabping", "Ping als Zahl",
                "Ping in ms statt Balken in der Tab-Liste", Category.STATS);
    }
    @Override public String icon() { return "gauge"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Written on every tick, so turning the module off clears the flag on the next tick.
        TabOverlay.pingNumbers = ON.on();
        if (ON.on()) PingTabOverlay.install(Minecraft.func_71410_x());
    }

    public static boolean active() { return ON.on(); }
}
