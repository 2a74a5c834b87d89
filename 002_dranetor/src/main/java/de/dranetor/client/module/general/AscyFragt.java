/*
 * Picks one Bedwars task per day from a bundled JSON list, checks finished rounds against that
 * task, and records completion and streaks in a small data file. tasks() loads the list once, and
 * taskFor maps a Berlin epoch day to a task with a fixed formula, so the same day gives the same
 * task on every client. data() loads the state file lazily and resets the per-day fields whenever
 * the day changes. Every accessor goes through it, so the rollover happens on first use each day.
 * afterRound or honor lead into complete, which saves, gives the reward and schedules the chat and
 * toast announcement. The debug methods run a self-test against synthetic rounds.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.Design;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

/** «Ascy fragt» – eine Bedwars-Aufgabe pro Tag, die Ascy im Menü stellt.
 *  Aufgaben mit auto-Erkennung werden aus echten Runden geprüft, der Rest sitzt
 *  auf Ehre. Erledigt = +1 Smaragd + 40 Ascy-XP; sieben automatisch erkannte erledigte
 *  Tage bringen die Sternenspur.
 *
 *  Die Aufgaben stehen in der json; die Tagesauswahl ist eine feste Formel, also gleich für alle. */
public final class AscyFragt {
    /**
     * XP added through Career.xp when a task is completed, and also shown in the chat
     * confirmation.
     */
    public static final int XP = 40;
    /** So viele automatisch erkannte erledigte Tage bringen die Sternenspur. */
    public static final int STREAK_GOAL = 7;
    /**
     * Day boundaries follow Berlin local midnight, not the system zone, so all clients switch
     * tasks at the same moment.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static List<Task> tasks;

    public static final class Task {
        public String id, de, en, check;
        public boolean auto;
        public String text() { return Lang.english() ? en : de; }
    }

    private AscyFragt() {}

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    /**
     * Loads the list lazily under the class lock. If reading or parsing fails partway, the tasks
     * read so far are kept and cached, and later calls do not try again. Without "pruefung" a task
     * gets an empty check, and check() returns false for an empty key.
     */
    static synchronized List<Task> tasks() {
        if (tasks == null) {
            List<Task> out = new ArrayList<Task>();
            // try-with-resources: den InputStream von getResourceAsStream hat der Aufrufer zu schließen.
            try (InputStream in = AscyFragt.class.getResourceAsStream("/assets/bwclient/ascy/fragt.json")) {
                JsonObject root = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("aufgaben")) {
                    JsonObject o = el.getAsJsonObject();
                    Task t = new Task();
                    t.id = o.get("id").getAsString();
                    t.de = o.get("de").getAsString();
                    t.en = o.get("en").getAsString();
                    // Only the exact value "auto" makes a task detected from rounds. Any other
                    // value makes it an honour task.
                    t.auto = "auto".equals(o.get("erkennung").getAsString());
                    t.check = o.has("pruefung") ? o.get("pruefung").getAsString() : "";
                    out.add(t);
                }
            } catch (Exception e) { BwLog.LOG.warn("Ascy fragt: Aufgaben nicht lesbar: " + e); }
            tasks = out;
        }
        return tasks;
    }

    /** Heutiger Tag = Epoch-Tag in Berliner Zeit, außer ein Test-Tag ist gesetzt. */
    public static long day() {
        // A test day set through debugDay replaces the real date. Any negative value, such as the
        // initial -1, means no override.
        return dayOverride >= 0 ? dayOverride : LocalDate.now(BERLIN).toEpochDay();
    }
    /** Aufgabe zu einem Tag: feste Formel über den Epoch-Tag, also für alle gleich. */
    public static Task taskFor(long day) {
        List<Task> t = tasks();
        // The index is (day*17+3) mod size, and floorMod keeps it non-negative. With 10 tasks, day
        // 5 gives 88 mod 10 = 8 and day 6 gives 105 mod 10 = 5. Because 17 and the size share no
        // factor unless the size is 1 or a multiple of 17, consecutive days cycle through every
        // task. An empty list returns null, and callers treat null as "no task today".
        return t.isEmpty() ? null : t.get(Math.floorMod(day * 17L + 3L, t.size()));
    }
    public static Task today() { return taskFor(day()); }

    // ---------- Zustand (ascy_fragt.json) ----------
    private static File file() { return ClientConfig.dataFile("ascy_fragt.json"); }

    /**
     * Cached state. An unreadable file starts an empty object, so every counter reads as 0, and
     * save() then leaves that file as it is.
     */
    private static JsonObject data;
    private static boolean unreadable;
    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                File dataFile = file();
                data = dataFile.isFile()
                    ? new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            } catch (Exception e) { data = new JsonObject(); unreadable = true; }
        }
        // The day is checked on every call, not only on load, so a client running past midnight
        // still rolls over. Only done, rounds and winRow reset. total, autoDays, lastAuto and best
        // carry over.
        long d = day();
        if (!data.has("day") || data.get("day").getAsLong() != d) {
            // neuer Tag: Tagesfelder zurücksetzen, Serie/Bestand bleiben
            data.addProperty("day", d);
            data.addProperty("done", false);
            data.addProperty("rounds", 0);
            data.addProperty("winRow", 0);
        }
        return data;
    }
    private static synchronized void save() {
        JsonObject d = data();
        if (unreadable) return;
        try { Files.write(file().toPath(), d.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { BwLog.LOG.warn("Ascy fragt: nicht gespeichert: " + e); }
    }
    /**
     * A missing key reads as 0, so counters start at zero without being written first.
     */
    private static int num(String key) { JsonObject d = data(); return d.has(key) ? d.get(key).getAsInt() : 0; }

    /** Erledigt heute? */
    public static synchronized boolean doneToday() { return data().get("done").getAsBoolean(); }
    /** Automatisch erledigte Tage; ohne das Feld autoDays zählt das Feld best. */
    public static synchronized int streak() {
        JsonObject d = data();
        // autoDays takes priority. best is only read when autoDays was never written, and
        // complete(true) always writes autoDays.
        return d.has("autoDays") ? num("autoDays") : num("best");
    }

    // ---------- Prüfung (aus der Runden-Akte) ----------

    /** Nach jeder echten Runde: Rundenzählung + ob eine automatische Aufgabe passt. */
    static synchronized void afterRound(AiCoach.RoundLog r) {
        // Null rounds and simulated rounds change no counters.
        if (r == null || r.sim) return;
        JsonObject d = data();
        // The round count and win row are updated before the task check, so rounds_today_3 and
        // wins_row_2 already include this round. A loss resets winRow to 0.
        d.addProperty("rounds", num("rounds") + 1);
        d.addProperty("winRow", r.won ? num("winRow") + 1 : 0);
        Task t = today();
        // Only auto tasks not yet done are checked here. complete saves on its own, so the else
        // branch saves only when nothing was completed.
        if (t != null && t.auto && !doneToday() && check(t.check, r)) complete(true);
        else save();
    }

    /**
     * Decides whether one round meets the check key. Unknown keys return false. collected is
     * indexed iron, gold, diamond, emerald. A negative *Sec value means the event never happened
     * in the round. rounds_today_3 and wins_row_2 read today's stored counters instead of the
     * round.
     */
    static boolean check(String key, AiCoach.RoundLog r) {
        switch (key) {
            case "win_no_death": return r.won && r.deaths.isEmpty();
            case "win_no_armor":
                for (String p : r.purchases) if (p.toLowerCase(Locale.ROOT).contains("armor")) return false;
                return r.won;
            case "win_wool_swords":
                // A win with no purchases fails. Otherwise every single purchase must contain
                // "wool" or "sword".
                if (!r.won || r.purchases.isEmpty()) return false;
                for (String p : r.purchases) {
                    String s = p.toLowerCase(Locale.ROOT);
                    if (!s.contains("wool") && !s.contains("sword")) return false;
                }
                return true;
            case "win_no_diamonds": return r.won && r.collected[2] == 0;
            case "bed_under_120":
                // Bett-Meldung innerhalb der ersten zwei Minuten, deutsch oder englisch
                for (AiCoach.Event e : r.events)
                    if ((e.text.equals("Bett zerstört") || e.text.equals("Bed destroyed")) && e.sec < 120) return true;
                return false;
            case "finals_3": return r.finals >= 3;
            case "beds_2": return r.beds >= 2;
            case "kills_8": return r.kills >= 8;
            case "bridge_30": return r.bestBridge >= 30;
            case "emeralds_5": return r.collected[3] >= 5;
            case "gold_40": return r.collected[1] >= 40;
            case "iron_200": return r.collected[0] >= 200;
            // The positive-duration test stops a round with 0 seconds from counting as a quick
            // win.
            case "win_under_10min": return r.won && r.durationSec > 0 && r.durationSec < 600;
            case "game_25min": return r.durationSec >= 1500;
            case "invis_bed": return r.invisBed;
            case "win_without_bed": return r.won && r.bedLostSec >= 0;
            case "win_bed_intact": return r.won && r.bedLostSec < 0;
            case "win_no_pickaxe": return r.won && r.firstPickSec < 0;
            case "win_no_sword": return r.won && r.firstSwordSec < 0;
            case "armor_under_90": return r.firstArmorSec >= 0 && r.firstArmorSec <= 90;
            case "blocks_10": return r.blocksBought >= 10;
            // Both theme keys compare the current menu design's name, so they pass based on the
            // design in use when the round ends, not on anything from the round.
            case "theme_kaffee": return "Kaffee".equals(Design.mood().name);
            case "theme_matrix": return "Matrix".equals(Design.mood().name);
            case "win_new_map": {
                // Neu = im Archiv gibt es auf dieser Map (sauberer Name) noch keinen eigenen anderen Sieg.
                if (!r.won || r.map == null || r.map.isEmpty()) return false;
                String m = Bedwars.cleanMapName(r.map);
                // Wins that are simulated, shared by others, or have the same id as this round's
                // start time do not count as an earlier win on the map. Map names are compared
                // ignoring case.
                for (RoundArchive.Entry e : RoundArchive.list())
                    if (e.won && !e.sim && e.sharedBy.isEmpty() && e.id != r.startMillis()
                            && m.equalsIgnoreCase(e.map)) return false;
                return true;
            }
            case "rounds_today_3": return num("rounds") >= 3;
            case "wins_row_2": return num("winRow") >= 2;
            case "win_final_bed": return r.won && r.finals >= 1 && r.beds >= 1;
            case "win_no_kills": return r.won && r.kills == 0 && r.finals == 0;
            case "no_void_death":
                // kein Void-Tod und mindestens zwei Minuten gespielt
                for (AiCoach.Death x : r.deaths) if ("Void".equals(x.cause)) return false;
                return r.durationSec >= 120;
            default: return false;
        }
    }

    /** Heutige Aufgabe per Ehre erledigen. True wenn neu. */
    public static synchronized boolean honor() {
        Task t = today();
        if (t == null || t.auto || doneToday()) return false;
        complete(false);
        return true;
    }

    /**
     * Every completion raises total. Only auto completions extend autoDays and set lastAuto. The
     * star trail is granted once, when autoDays reaches STREAK_GOAL and it is not already owned.
     * The state is saved before any reward is given.
     */
    private static synchronized void complete(boolean auto) {
        JsonObject d = data();
        d.addProperty("done", true);
        d.addProperty("total", num("total") + 1);
        boolean trail = false;
        int streak = 0;
        if (auto) { // NUR Auto-Tage zählen für die Spur
            streak = streak() + 1;
            d.addProperty("autoDays", streak);
            d.addProperty("lastAuto", day());
            trail = streak >= STREAK_GOAL && !AscyState.owns("sternenspur");
        }
        save();
        // Lohn sofort gutschreiben
        AscyState.reward(3, 1);
        if (trail) AscyState.grant("sternenspur");
        final boolean gotTrail = trail;
        final int st = streak;
        // Ankündigung im Client-Thread
        final Task t = today();
        // The lambda captures copies of trail and streak, because those locals change before it
        // runs.
        Minecraft.func_71410_x().func_152344_a(() -> {
            Career.xp(XP, tr("Ascy fragt", "Ascy asks"));
            ToastHud.notice(tr("Ascy fragt: geschafft! +1 Smaragd", "Ascy asks: done! +1 emerald"), 0xFF22C55E);
            AscyWidget.MENU.brain.react("erfolg_freigeschaltet");
            // Bestätigung im Chat: genau was es gab
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                // Auto days show "Day n/7" only while the count is at most STREAK_GOAL: day 7
                // shows 7/7, and day 8 shows nothing. Honour completions get the honour tag
                // instead.
                String bonus = auto ? (st <= STREAK_GOAL ? " §8· §6" + tr("Tag ", "Day ") + st + "/" + STREAK_GOAL : "") : " §8(" + tr("Ehrensache", "honour system") + ")";
                RoundReport.send("ascy", "§8» §b[" + tr("Ascy fragt", "Ascy asks") + "] §r", new ChatComponentText(
                    "§a✔ §f" + (t == null ? "" : t.text()) + " §8· §a+1 " + tr("Smaragd", "emerald") + " §8· §b+" + XP + " XP" + bonus));
                if (gotTrail) RoundReport.send("ascy", "§8» §b[" + tr("Ascy fragt", "Ascy asks") + "] §r", new ChatComponentText(
                    "§6" + tr("7 Tage geschafft! Ascy trägt jetzt die Sternenspur.", "7 days done! Ascy now wears the star trail.")));
            }
            if (gotTrail) ToastHud.notice(tr("Neues Accessoire: Sternenspur", "New accessory: star trail"), 0xFFF2C14E);
        });
    }

    // ---------- Menüstart-Ansage ----------
    private static long saidDay = -1;
    /** Vom Menü: genau EINMAL pro Tag (und nicht nochmal nach Erledigt), lokal gemerkt. */
    public static void menuOpened() {
        Task t = today();
        // saidDay lives only in memory, so after a restart the announcement can run again the same
        // day. It is skipped on days with no task and once the task is done.
        if (t == null || saidDay == day() || doneToday()) return;
        saidDay = day();
        AscyWidget.MENU.brain.say(tr("Ich frag dich was: ", "Here's a challenge: ") + t.text(), 7000);
    }

    /** Eine Zeile fürs Hub (Startmenü); leer, wenn es keine Aufgabe gibt. */
    public static String hubLine() {
        Task t = today();
        if (t == null) return "";
        if (doneToday()) return tr("Ascy fragt: geschafft", "Ascy asks: done");
        return tr("Ascy fragt: offen", "Ascy asks: open");
    }

    // ---------- Selbsttest ----------
    /** Ein Tag als Test-Datum (nur Debug). */
    private static long dayOverride = -1;
    public static void debugDay(long d) { dayOverride = d; }

    /** Prüft die Aufgaben-Liste, ohne spielen zu müssen: Tagesauswahl, jede auto-Prüfung gegen
     *  eine PASSENDE und eine UNPASSENDE Runde. Ergebnis als String und ins Log. */
    public static String debugSelfCheck() {
        // Tests the day formula with the same start day for every run. Over tasks().size()
        // consecutive days, every task must appear, and no two neighbouring days may get the same
        // task.
        List<String> bad = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        long base = LocalDate.of(2026, 10, 21).toEpochDay();
        for (int i = 0; i < tasks().size(); i++) {
            seen.add(taskFor(base + i).id);
            if (taskFor(base + i) == taskFor(base + i + 1)) bad.add("zwei Tage dieselbe Aufgabe");
        }
        if (seen.size() != tasks().size())
            bad.add("nur " + seen.size() + " von " + tasks().size() + " Aufgaben kommen dran");
        int auto = 0;
        for (Task t : tasks()) {
            if (!t.auto) continue;
            auto++;
            // These checks depend on stored counters, the current design or the round archive, not
            // on the round object, so no synthetic round can test them.
            if (t.check.equals("rounds_today_3") || t.check.equals("wins_row_2") || t.check.startsWith("theme_")
                    || t.check.equals("win_new_map")) continue; // Budget/Folge/Design/Archiv-Regeln: kein Runden-Test
            AiCoach.RoundLog yes = debugRoundFor(t.check, true);
            AiCoach.RoundLog no = debugRoundFor(t.check, false);
            if (!check(t.check, yes)) bad.add(t.id + ": passende Runde nicht erkannt");
            if (check(t.check, no)) bad.add(t.id + ": unpassende Runde gezählt");
        }
        String res = tasks().size() + " Aufgaben (" + auto + " automatisch), "
            + (bad.isEmpty() ? "alles stimmt" : bad.size() + " Fehler: " + bad);
        if (bad.isEmpty()) BwLog.LOG.info("[Ascy fragt] Selbsttest: " + res);
        else BwLog.LOG.error("[Ascy fragt] Selbsttest: " + res);
        return res;
    }

    /** Synthetische Runde, die die Prüfung passiert (oder verfehlt), pro Aufgabe. */
    static AiCoach.RoundLog debugRoundFor(String key, boolean ok) {
        // The base round is a 900-second win with kills, one final, one bed, wool, sword and armor
        // purchases, and one void death at 400 s. Each case changes only what its check reads, so
        // that it passes with ok and fails without it. For example, finals_3 becomes 3 against 2.
        AiCoach.RoundLog r = new AiCoach.RoundLog();
        r.durationSec = 900; r.won = true; r.kills = 3; r.finals = 1; r.beds = 1;
        r.purchases.add("20s Wool"); r.purchases.add("60s Stone Sword"); r.purchases.add("300s Iron Armor");
        r.firstSwordSec = 60; r.firstArmorSec = 300; r.firstPickSec = 200;
        r.collected = new int[]{150, 30, 4, 2}; // Eisen, Gold, Diamant, Smaragd
        r.deaths.add(new AiCoach.Death(400, "Void", null, null, false));
        switch (key) {
            case "win_no_death": if (ok) r.deaths.clear(); break;
            case "no_void_death": if (ok) r.deaths.clear(); break;
            case "win_no_armor":
            // Removing index 2 drops the armor purchase, which leaves only wool and a sword. Both
            // checks then pass on the base win.
            case "win_wool_swords": if (ok) r.purchases.remove(2); break;
            case "win_no_diamonds": r.collected[2] = ok ? 0 : 3; break;
            // gut = Bett früh zerstört; schlecht = erst nach zwei Minuten
            case "bed_under_120": r.events.add(new AiCoach.Event(ok ? 95 : 150, "Bett zerstört", 0, 0)); break;
            case "finals_3": r.finals = ok ? 3 : 2; break;
            case "beds_2": r.beds = ok ? 2 : 1; break;
            case "win_final_bed": r.beds = ok ? 1 : 0; break;
            // finals is set to 0 in both cases, so only the kill count decides the result.
            case "win_no_kills": r.kills = ok ? 0 : 1; r.finals = 0; break;
            case "kills_8": r.kills = ok ? 8 : 7; break;
            case "bridge_30": r.bestBridge = ok ? 31 : 29; break;
            case "emeralds_5": r.collected[3] = ok ? 5 : 4; break;
            case "gold_40": r.collected[1] = ok ? 40 : 39; break;
            case "iron_200": r.collected[0] = ok ? 200 : 199; break;
            case "win_under_10min": r.durationSec = ok ? 540 : 620; break;
            case "game_25min": r.durationSec = ok ? 1560 : 1400; break;
            case "invis_bed": r.invisBed = ok; break;
            case "win_without_bed": r.bedLostSec = ok ? 300 : -1; break;
            case "win_bed_intact": r.bedLostSec = ok ? -1 : 300; break;
            case "win_no_pickaxe": r.firstPickSec = ok ? -1 : 200; break;
            case "win_no_sword": r.firstSwordSec = ok ? -1 : 60; break;
            case "armor_under_90": r.firstArmorSec = ok ? 80 : 300; break;
            case "blocks_10": r.blocksBought = ok ? 10 : 9; break;
            default: break; // Budget/Folge-Aufgaben: kein Runden-Test
        }
        return r;
    }

    /** Erledigt die heutige Aufgabe direkt (Selbsttest / Entwickler). */
    public static void debugComplete(boolean auto) { if (!doneToday()) complete(auto); }
}
