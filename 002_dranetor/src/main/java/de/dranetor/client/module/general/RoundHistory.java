/*
 * Keeps a rolling list of finished rounds as JSON objects. The list is read once from history.json
 * and written back as a JSON array after each record. record runs at round end: it passes the
 * totals to the career and win hooks, appends a compact entry and trims the list to the newest
 * 500. The entry holds t time, k/f/b/d counts, w win, s seconds and optional fps, ping, mode and
 * variant. roundStarted clears the shared won flag and the per-round stats, so record sees only
 * the current round. Every reader calls load() first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.DesktopAscyEvents;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Speichert die Werte jeder beendeten Runde (Kills, Finals, Betten, Tode, Sieg, Rundendauer)
 *  und zeigt daraus einen Tages- und Gesamtverlauf. */
public final class RoundHistory extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    private static final java.util.List<com.google.gson.JsonObject> rounds = new java.util.ArrayList<>();
    /** the history file is read only once */
    private static boolean loaded;
    /** Set when the history file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /** copy of all saved rounds. */
    static java.util.List<com.google.gson.JsonObject> history() {
        load();
        return new java.util.ArrayList<>(rounds);
    }
    /** true when the player scored a win in the round about to end. */
    static volatile boolean won;

    public RoundHistory() {
        super("roundhistory", "Runden-Verlauf", "Speichert jede Runde: Kills, Finals, Betten, Sieg", Category.STATS);
    }

    /** Records a finished round; {@code start < 0} means no round was running. */
    static void record(int kills, int finals, int beds, int deaths, long start) {
        // The win and career hooks run whenever a round was running, even with the module switched
        // off; only storing the entry depends on ON.
        if (start >= 0) {
            if (won) DesktopAscyEvents.won();
            Career.onRound(kills, finals, beds, deaths, won);
        }
        // When the module is off, won is not cleared here; roundStarted clears it before the next
        // round.
        if (!ON.on() || start < 0) return;
        load();
        JsonObject o = new JsonObject();
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("k", kills);
        o.addProperty("f", finals);
        o.addProperty("b", beds);
        o.addProperty("d", deaths);
        o.addProperty("w", won);
        o.addProperty("s", (System.currentTimeMillis() - start) / 1000); // Rundendauer in s
        // fp and pg are written only when positive, so readers must treat them as optional keys.
        if (PerfWatch.roundFps() > 0) o.addProperty("fp", PerfWatch.roundFps());
        if (PerfWatch.roundPing() > 0) o.addProperty("pg", PerfWatch.roundPing());
        String med = ModeStats.current();
        if (!med.isEmpty()) o.addProperty("m", med);
        if (!ModeStats.variant().isEmpty()) o.addProperty("v", ModeStats.variant());
        rounds.add(o);
        TeamRanked.onRound(kills, finals, beds, deaths, won, start);
        while (rounds.size() > 500) rounds.remove(0);
        won = false;
        save();
    }

    /** resets win detection, mode and performance stats at round start. */
    static void roundStarted() {
        DesktopAscyEvents.roundStarted();
        won = false;
        ModeStats.reset();
        PerfWatch.roundReset();
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a file that fails to parse is not read again this session. Such a
        // file is then never written over.
        loaded = true;
        try {
            File f = file();
            if (f.isFile()) {
                // A file that is not a JSON array of objects throws here. Objects read before a
                // bad element stay in the list, but unreadable then keeps save from writing them
                // back.
                JsonArray a = new JsonParser().parse(de.dranetor.client.core.JsonFiles.read(f)).getAsJsonArray();
                for (int i = 0; i < a.size(); i++) rounds.add(a.get(i).getAsJsonObject());
            }
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("Runden-Verlauf konnte nicht gelesen werden", e);
        }
    }

    private static void save() {
        // Keeps an unreadable file on disk instead of overwriting it with what was parsed or with
        // an empty list.
        if (unreadable) return;
        JsonArray a = new JsonArray();
        for (JsonObject o : rounds) a.add(o);
        try {
            de.dranetor.client.core.JsonFiles.writeAtomic(file(), a.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Runden-Verlauf konnte nicht gespeichert werden", e);
        }
    }

    @Override public String icon() { return "stats"; }

    @Override
    public void init() {
        this.bindEnabled(ON::get, ON::set);
        add(new InfoSetting("history", "Rundenverlauf", RoundHistory::summary).boxed());
        // Clearing also resets unreadable, so this is the one path that writes an empty array over
        // a file that could not be read.
        add(new ButtonSetting("clear", "Verlauf löschen", () -> { rounds.clear(); unreadable = false; save(); }).confirm());
    }

    private static List<String> summary() {
        load();
        List<String> out = new ArrayList<String>();
        if (rounds.isEmpty()) {
            out.add("\u00a77" + ProModules.tr("Noch keine Runden gespeichert \u2013 spiel eine Runde Bedwars.", "No rounds saved yet \u2013 play a round of Bed Wars."));
            return out;
        }
        // Days are matched on the day-and-month text only, with no year.
        SimpleDateFormat dayF = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        String today = dayF.format(new Date());
        // Tageswerte und Gesamt
        int[] day = new int[5];   // runden, siege, kills, finals, betten
        int[] all = new int[5];
        for (JsonObject o : rounds) {
            // Each entry must carry w, k, f, b and t, as record writes them; the leading 1 counts
            // the round itself.
            int[] v = {1, o.get("w").getAsBoolean() ? 1 : 0, o.get("k").getAsInt(), o.get("f").getAsInt(), o.get("b").getAsInt()};
            for (int i = 0; i < 5; i++) all[i] += v[i];
            if (dayF.format(new Date(o.get("t").getAsLong())).equals(today))
                for (int i = 0; i < 5; i++) day[i] += v[i];
        }
        out.add("\u00a7f" + ProModules.tr("Heute", "Today") + ": \u00a77" + day[0] + " " + ProModules.tr("Runden", "rounds") + " \u00b7 \u00a7g" + day[1] + " " + ProModules.tr("Siege", "wins") + " \u00a77\u00b7 \u00a7h" + day[3] + " Finals \u00a77\u00b7 \u00a7e" + day[4] + " " + ProModules.tr("Betten", "beds"));
        // Win rate is an integer percent: 3 wins in 7 rounds gives 300 / 7 = 42%. The finals
        // average divides by all[0], which is at least 1 after the empty case returned above; 12
        // finals over 7 rounds prints 1.7.
        out.add("\u00a7f" + ProModules.tr("Gesamt", "Total") + ": \u00a77" + all[0] + " " + ProModules.tr("Runden", "rounds") + " \u00b7 " + ProModules.tr("Siegquote", "win rate") + " \u00a7g" + (all[1] * 100 / Math.max(1, all[0])) + "% \u00a77\u00b7 \u00d8 " + String.format(Locale.ROOT, "%.1f", (double) all[3] / all[0]) + " Finals");
        // die letzten Runden absteigend, mit Zeit
        out.add("\u00a78" + ProModules.tr("Letzte Runden:", "Last rounds:"));
        SimpleDateFormat stamp = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);
        // Walks backwards from the newest entry and stops after eight, or at index 0 when fewer
        // are stored.
        for (int i = rounds.size() - 1; i >= Math.max(0, rounds.size() - 8); i--) {
            JsonObject o = rounds.get(i);
            out.add("\u00a77" + stamp.format(new Date(o.get("t").getAsLong()))
                    + "  " + (o.get("w").getAsBoolean() ? "\u00a7g" + ProModules.tr("Sieg", "Win") : "\u00a7h" + ProModules.tr("Niederl.", "Loss"))
                    + " \u00a7f" + o.get("k").getAsInt() + "K \u00a7h" + o.get("f").getAsInt() + "F \u00a7e" + o.get("b").getAsInt() + "B"
                    + " \u00a77" + o.get("d").getAsInt() + "D");
        }
        return out;
    }

    private static File file() { return new File(Minecraft.func_71410_x().field_71412_D, "config/ascend/history.json"); }
}
