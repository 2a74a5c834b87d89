/*
 * Shows a Bedwars match clock. At the end of every client tick, the world, the Bedwars flag and
 * the sidebar lines go to a BedwarsEventClock. lines() asks that clock first and falls back to the
 * round start kept by BedwarsModules.RoundStats. text() formats the elapsed seconds and, when the
 * next setting is on, looks up the first entry of BedwarsEventClock.TIMES that is still ahead.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Spielzeit der laufenden Bedwars-Runde. Die Zeit kommt aus den Countdown-Zeilen der Sidebar
 * (Diamond II in 2:00 …), sodass sie auch stimmt, wenn du mitten in eine Runde kommst; ohne solche
 * Zeilen zählt sie ab dem Rundenbeginn.
 */
public final class GameTimer extends SimpleHudModule {

    /**
     * Index i names the event at BedwarsEventClock.TIMES[i]; text() reads both arrays by that
     * index, so each needs at least as many entries as TIMES.
     */
    private static final String[] EVENTS_DE = {"Diamant II", "Smaragd II", "Diamant III", "Smaragd III", "Betten weg", "Sudden Death", "Spielende"};
    private static final String[] EVENTS_EN = {"Diamond II", "Emerald II", "Diamond III", "Emerald III", "Bed gone", "Sudden death", "Game end"};

    private final BoolSetting next = new BoolSetting("next", "Nächstes Ereignis", true);
    private final BedwarsEventClock clock = new BedwarsEventClock();

    public GameTimer() {
        super("gametimer", "Spielzeit", "Wie lange die Bedwars-Runde schon läuft", false, 0.96f, 0.06f);
    }

    @Override protected void extraSettings() {
        add(next.desc("Zweite Zeile: das nächste Generator- oder Endspiel-Ereignis mit Restzeit"));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        clock.observe(mc.field_71441_e, Bedwars.isBedwars(mc), Bedwars.sidebarLines(mc), System.currentTimeMillis());
    }

    /** Seconds since the match began: scoreboard clock first, else the round start; -1 outside a match. */
    private int elapsed(long now) {
        int s = clock.elapsed(now);
        if (s >= 0) return s;
        long start = BedwarsModules.RoundStats.get().start;
        // A start of 0 or less counts as no round and gives -1; otherwise integer division
        // truncates, e.g. 90 999 ms after the start shows 90 s.
        return start > 0 ? (int) ((now - start) / 1000L) : -1;
    }

    static String mmss(int sec) {
        // Minutes are never wrapped into hours, and only the seconds get a leading zero: 605 gives
        // "10:05", 59 gives "0:59", 3725 gives "62:05".
        return sec / 60 + ":" + (sec % 60 < 10 ? "0" : "") + sec % 60;
    }

    /** Time line and, if wanted, the next event after {@code sec}. */
    List<String> text(int sec) {
        List<String> out = new ArrayList<>();
        out.add(label(Lang.english() ? "Game" : "Spielzeit") + mmss(sec));
        if (!next.on()) return out;
        int[] times = BedwarsEventClock.TIMES;
        for (int i = 0; i < times.length; i++) {
            // The first time strictly later than sec wins, so TIMES is read as ascending; at
            // exactly an event's second the following event is shown instead, and past the last
            // entry no second line appears.
            if (times[i] > sec) {
                out.add("§7" + (Lang.english() ? EVENTS_EN : EVENTS_DE)[i] + " §f" + mmss(times[i] - sec));
                break;
            }
        }
        return out;
    }

    @Override protected List<String> lines() {
        int sec = elapsed(System.currentTimeMillis());
        // A negative elapsed value, with neither a scoreboard clock nor a round start, returns an
        // empty list, so nothing is shown.
        return sec < 0 ? new ArrayList<>() : text(sec);
    }

    @Override protected List<String> preview() {
        return Arrays.asList(label("Spielzeit") + "7:48", "§7Smaragd II §f4:12");
    }
}
