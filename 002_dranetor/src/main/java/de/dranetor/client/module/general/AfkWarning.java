/*
 * Warns the player after a set stretch of standing still during a Bed Wars round. On each client
 * tick it compares five player values with the ones saved on the previous tick and counts how many
 * ticks in a row they stayed equal. The counter only grows while Bedwars.inGame reports a round.
 * Once the counter reaches the threshold, a title, a subtitle and a sound are played, then again
 * every 400 ticks for as long as the player stays idle.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * AFK-warning: warns after a configurable idle time before Hypixel's anti-AFK
 * would kick. Counts idle time (no movement/look) in-game and shows a
 * title, repeated every 20 seconds, while the player stays idle.
 */
public final class AfkWarning extends Module {

    /**
     * Hidden from the settings list; init binds it to the module's enabled state.
     */
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /** Warning threshold in seconds. */
    static final SliderSetting SECONDS =
            new SliderSetting("seconds", "Warnen nach", 30, 300, 15, 90);

    /**
     * Values seen on the previous tick; they start at zero, so the first tick almost never counts
     * as idle.
     */
    private double lx, ly, lz;
    private float lyaw, lpitch;
    /**
     * Consecutive idle ticks; any change, or being outside a round, resets it to zero.
     */
    private int idle;

    public AfkWarning() {
        super("afkwarn", "AFK-Warnung",
                "Warnt, bevor Hypixel dich wegen AFK kickt.", Category.ALLGEMEIN);
    }

    @Override
    public String icon() {
        return "bolt";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SECONDS.suffix(" s"));

        // Registration is what lets the @SubscribeEvent method onTick receive tick events.
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // When off or without a player, the saved values go stale, so the first tick after
        // re-enabling is compared against old values.
        if (e.phase != TickEvent.Phase.END || !ON.on()
            || mc.field_71439_g == null) return;
        boolean same = mc.field_71439_g.field_70165_t == lx && mc.field_71439_g.field_70163_u == ly
                && mc.field_71439_g.field_70161_v == lz
                && mc.field_71439_g.field_70177_z == lyaw
                && mc.field_71439_g.field_70125_A == lpitch;
        lx = mc.field_71439_g.field_70165_t;
        ly = mc.field_71439_g.field_70163_u;
        lz = mc.field_71439_g.field_70161_v;
        lyaw = mc.field_71439_g.field_70177_z;
        lpitch = mc.field_71439_g.field_70125_A;

        idle = same && Bedwars.inGame(mc) ? idle + 1 : 0;
        // The cast applies before the multiplication, so 45.7 becomes 45 * 20 = 900 ticks.
        int limit = (int) SECONDS.value() * 20;
        // With a limit of 1800 ticks (90 s), warnings fire at idle 1800, 2200, 2600 and so on, at
        // 20 ticks per second.
        if (idle >= limit && (idle - limit) % 400 == 0) {
            // The title and subtitle are sent in two separate calls, each with the other text slot
            // null.
            mc.field_71456_v.func_175178_a("§c" + GeneralExtras.tr("Bist du noch da?", "Still there?"),
                    null, 5, 40, 10);
            mc.field_71456_v.func_175178_a(null, "§7" + GeneralExtras.tr(
                    "Beweg dich, sonst kickt dich Hypixel",
                    "Move, or Hypixel will kick you"), 5, 40, 10);
            mc.field_71439_g.func_85030_a("note.pling", 1.0f, 0.8f);
        }
    }
}
