/*
 * Derives per-round records from NewHelp.history() and announces new ones in chat. best() folds
 * the first n entries into five values: most kills, finals and beds, fastest qualifying win and
 * longest win streak. The settings panel applies it to the whole history. onTick compares the
 * prefix before each newly appended entry with the prefix that includes it. The seen field counts
 * the entries already checked, so each new entry is compared once.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * "Persönliche Bestwerte": the player's records over all evaluated
 * rounds — most kills/finals/beds in a round, fastest win, longest win streak
 * — and a message when the match just played sets a new record. Pulls from
 * the round history of NewHelp.
 */
public final class PersonalBests extends Module {

    /**
     * Hidden toggle bound as the module's enabled state; onTick checks ON.on() before doing
     * anything.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    public PersonalBests() {
        super("personalbests", "Bestwerte", "Deine Rekorde pro Runde, mit Meldung bei neuem Rekord.", Category.FORTSCHRITT);
    }

    @Override public String icon() { return "crown"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        // Recomputed on each supplier call, so the list follows the current history.
        add(new InfoSetting("list", "Rekorde", () -> {
            List<JsonObject> h = NewHelp.history();
            int[] b = best(h, h.size());
            List<String> out = new ArrayList<String>();
            if (h.isEmpty()) {
                out.add("§7" + OriginalExtras.tr("Noch keine Runden im Runden-Verlauf.", "No rounds in the round history yet."));
                return out;
            }
            out.add("§7" + OriginalExtras.tr("Meiste Kills: ", "Most kills: ") + "§f" + b[0]);
            out.add("§7" + OriginalExtras.tr("Meiste Finals: ", "Most finals: ") + "§f" + b[1]);
            out.add("§7" + OriginalExtras.tr("Meiste Betten: ", "Most beds: ") + "§f" + b[2]);
            // MAX_VALUE means no win longer than 60 s was found, shown as a dash.
            out.add("§7" + OriginalExtras.tr("Schnellster Sieg: ", "Fastest win: ") + "§f" + (b[3] == Integer.MAX_VALUE ? "–" : mmss(b[3])));
            out.add("§7" + OriginalExtras.tr("Längste Siegesserie: ", "Longest win streak: ") + "§f" + b[4]);
            out.add("§8" + h.size() + OriginalExtras.tr(" Runden ausgewertet", " rounds evaluated"));
            return out;
        }).boxed());
        SafeEvents.register(this);
    }

    /**
     * Minutes and zero-padded seconds, e.g. 125 gives 2:05.
     */
    private static String mmss(int s) { return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60); }

    /** Bests over the first n history entries: [kills, finals, beds, fastestWinSec, winStreak]. */
    private static int[] best(List<JsonObject> h, int n) {
        // The fastest-win slot starts at MAX_VALUE so Math.min can lower it; the other four start
        // at 0.
        int[] b = { 0, 0, 0, Integer.MAX_VALUE, 0 };
        int streak = 0;
        for (int i = 0; i < n; i++) {
            JsonObject o = h.get(i);
            b[0] = Math.max(b[0], NewHelp.i(o, "k"));
            b[1] = Math.max(b[1], NewHelp.i(o, "f"));
            b[2] = Math.max(b[2], NewHelp.i(o, "b"));
            // A win extends the streak, and only wins longer than 60 s count for fastest win, e.g.
            // s = 45 is ignored and s = 300 becomes 5:00; a loss resets the streak to 0.
            if (NewHelp.won(o)) {
                streak++;
                if (NewHelp.i(o, "s") > 60) b[3] = Math.min(b[3], NewHelp.i(o, "s"));
            } else streak = 0;
            // Taken after every entry, so a streak still running at entry n is counted.
            b[4] = Math.max(b[4], streak);
        }
        return b;
    }

    /** On new history entries, compare each new round against the record before it and announce improvements. */
    private int seen = -1;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Acts only on END-phase ticks when enabled, a player exists and
        // mc.field_71439_g.field_70173_aa is a multiple of 20.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 20 != 0) return;
        List<JsonObject> h = NewHelp.history();
        // A shrunken history resets the baseline without announcing anything.
        if (seen < 0 || h.size() < seen) { seen = h.size(); return; }
        for (int i = seen; i < h.size(); i++) {
            // Entries at indexes 0 to 2 are never announced, so at least three earlier rounds form
            // the comparison.
            if (i < 3) continue; // need prior data to compare against
            // best is recomputed over the whole prefix for each new entry, so the cost grows with
            // history length.
            int[] before = best(h, i);
            int[] now = best(h, i + 1);
            String[] names = { OriginalExtras.tr("Kills in einer Runde", "kills in a round"), OriginalExtras.tr("Finals in einer Runde", "finals in a round"),
                    OriginalExtras.tr("Betten in einer Runde", "beds in a round"), OriginalExtras.tr("schnellster Sieg", "fastest win"), OriginalExtras.tr("Siege in Folge", "wins in a row") };
            for (int k = 0; k < 5; k++) {
                // Fastest win counts only if a qualifying win existed before; other values must
                // rise and be above 0, e.g. kills 7 before and 9 now announces "9 (before 7)".
                boolean better = k == 3 ? (now[3] < before[3] && before[3] != Integer.MAX_VALUE) : now[k] > before[k] && now[k] > 0;
                if (better) {
                    String v = k == 3 ? (mmss(now[3]) + " §7(" + OriginalExtras.tr("vorher ", "before ") + mmss(before[3]) + ")")
                            : (now[k] + " §7(" + OriginalExtras.tr("vorher ", "before ") + before[k] + ")");
                    OriginalExtras.chat("§8» §e§l♛ " + OriginalExtras.tr("Neuer Bestwert", "New personal best") + " §7– " + names[k] + ": §f" + v);
                    NewHelp.sound("random.orb", 1.4f);
                }
            }
        }
        // All new entries are processed in one tick, then seen moves to the end of the list.
        seen = h.size();
    }
}
