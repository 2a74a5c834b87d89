/*
 * Adds up real time spent in a world for a HUD line. Each END client tick passes nanoTime and the
 * world state to count, which adds the gap only when both the previous and the current tick were
 * in a world. text formats the total as hours and minutes, or as h:mm:ss when the seconds setting
 * is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Sitzungszeit: wie lange du seit dem Start des Spiels in Welten und auf Servern warst. Zeit im
 * Hauptmenü zählt nicht mit.
 */
public final class Session extends SimpleHudModule {

    private final BoolSetting seconds = new BoolSetting("seconds", "Sekunden zeigen", false);

    /** Milliseconds spent in a world so far, and the tick time the last count ran at. */
    private long playedMs, lastNanos = -1;

    public Session() {
        super("session", "Sitzungszeit", "Wie lange du seit dem Spielstart schon spielst", false, 0.03f, 0.22f);
    }

    @Override protected void extraSettings() {
        add(seconds.desc("Aus: Stunden und Minuten"));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Counts as in a world only when both the world and the player are present.
        count(mc.field_71441_e != null && mc.field_71439_g != null, System.nanoTime());
    }

    /** Adds the time since the last tick when the player was in a world then and now. */
    void count(boolean inWorld, long nanos) {
        // Integer division drops the sub-millisecond remainder on every tick; a 50.7 ms gap adds
        // 50.
        if (inWorld && lastNanos >= 0) playedMs += (nanos - lastNanos) / 1_000_000L;
        // Resetting to -1 outside a world means the first tick back starts a new chain and menu
        // time is never added.
        lastNanos = inWorld ? nanos : -1;
    }

    long playedMs() {
        return playedMs;
    }

    String text(long ms) {
        // For example, 4,980,000 ms gives s=4980, h=1 and m=23, shown as "1 h 23 min" or
        // "1:23:00".
        long s = ms / 1000L, h = s / 3600, m = s / 60 % 60;
        String t = seconds.on() ? String.format("%d:%02d:%02d", h, m, s % 60) : h > 0 ? h + " h " + m + " min" : m + " min";
        return label(Lang.english() ? "Session" : "Sitzung") + t;
    }

    @Override protected List<String> lines() {
        return Collections.singletonList(text(playedMs));
    }

    @Override protected List<String> preview() {
        return Collections.singletonList(text(4_980_000L));
    }
}
