/*
 * Runs a weekly event pass. Each week of a season offers three challenges: two drawn from the
 * per-round tasks and one from the weekly totals, chosen by a Random seeded with season and week,
 * so the same week always yields the same set. Progress, completion stamps, XP and the weekly
 * bonus live in a JsonObject loaded lazily from eventpass.json. data() starts it fresh on a season
 * change and clears the weekly parts on a week change. afterRound feeds a finished round's log
 * through value() into progress, awards pass and career XP, saves, and then hands chat lines and a
 * sound to mc. Level, title, cape tier and rewards all derive from the total XP.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;

/** Event-Pass: Wochenaufgaben mit XP, zwanzig Stufen und Belohnungen. */
public final class EventPass {

    /**
     * With 150 XP per level, level 20 is reached at 3000 XP; XP above that no longer raises the
     * level.
     */
    public static final int LEVELS = 20;
    public static final int XP_PER_LEVEL = 150;
    public static final int WEEK_BONUS = 150;
    /**
     * Seven days in milliseconds; a season spans four of these.
     */
    private static final long WEEK_MS = 604_800_000L;

    /** Eine Wochenaufgabe. {@code perRound} → der Bestwert zählt, sonst Summe über die Woche. */
    public static final class Def {
        /**
         * Used as the key in the progress and done JSON objects and in the value() switch.
         */
        public final String key;
        public final int target;
        public final int xp;
        final String german;
        final String en;
        public final boolean perRound;

        Def(String key, int target, int xp, boolean perRound, String german, String en) {
            this.key = key;
            this.target = target;
            this.xp = xp;
            this.perRound = perRound;
            this.german = german;
            this.en = en;
        }

        public String text() {
            return Lang.english() ? en : german;
        }
    }

    /**
     * Pool for the first two challenges, drawn without replacement so the two always differ.
     */
    private static final Def[] PER_ROUND = {
            new Def("beds2", 2, 150, true,
                    "Zerstöre 2 Betten in einer Runde", "Break 2 beds in one game"),
            new Def("finals3", 3, 150, true,
                    "Hol 3 Final Kills in einer Runde", "Get 3 final kills in one game"),
            new Def("kills8", 8, 150, true,
                    "Mach 8 Kills in einer Runde", "Get 8 kills in one game"),
            new Def("nodeath", 1, 250, true,
                    "Gewinne eine Runde ohne zu sterben", "Win a game without dying"),
            new Def("fastwin", 1, 200, true,
                    "Gewinne eine Runde in unter 12 Minuten", "Win a game in under 12 minutes"),
            new Def("bedfinal", 1, 150, true,
                    "Zerstöre ein Bett und hol einen Final in derselben Runde",
                    "Break a bed and get a final in the same game"),
    };

    /**
     * One of these becomes the third challenge each week.
     */
    private static final Def[] WEEKLY = {
            new Def("wins3", 3, 200, false,
                    "Gewinne diese Woche 3 Runden", "Win 3 games this week"),
            new Def("rounds10", 10, 150, false,
                    "Spiele diese Woche 10 Runden", "Play 10 games this week"),
            new Def("beds8", 8, 200, false,
                    "Zerstöre diese Woche 8 Betten", "Break 8 beds this week"),
            new Def("finals15", 15, 200, false,
                    "Hol diese Woche 15 Final Kills", "Get 15 final kills this week"),
    };

    /** Belohnung je Stufe, {@code null} wenn die Stufe keine hat. */
    public static String rewardAt(int lvl) {
        // Only levels 3, 5, 8, 10, 12, 15 and 20 have a reward; the cape tiers in capeTier use the
        // same thresholds 5, 10, 15 and 20.
        switch (lvl) {
            case 3:
                return tr("Titel „Herausforderer“", "Title “Challenger”");
            case 5:
                return tr("Event-Cape (Bronze)", "Event cape (bronze)");
            case 8:
                return tr("Titel „Eventjäger“", "Title “Event hunter”");
            case 10:
                return tr("Event-Cape (Silber)", "Event cape (silver)");
            case 12:
                return tr("Titel „Unaufhaltsam“", "Title “Unstoppable”");
            case 15:
                return tr("Event-Cape (Gold)", "Event cape (gold)");
            case 20:
                return tr("Leuchtendes Event-Cape + Titel „Saison-Legende“",
                        "Glowing event cape + title “Season legend”");
            default:
                return null;
        }
    }

    public static String title(int lvl) {
        // Returns the title of the highest threshold reached, e.g. level 9 gives the level-8
        // title; below level 3 the title is empty.
        return lvl >= 20 ? tr("Saison-Legende", "Season legend")
                : lvl >= 12 ? tr("Unaufhaltsam", "Unstoppable")
                : lvl >= 8 ? tr("Eventjäger", "Event hunter")
                : lvl >= 3 ? tr("Herausforderer", "Challenger") : "";
    }

    /** Cape-Stufe fürs Rendering (0 = keins). */
    public static int capeTier() {
        // For example, level 12 gives tier 2, matching the silver cape that rewardAt lists for
        // level 10.
        int l = level();
        return l >= 20 ? 4 : l >= 15 ? 3 : l >= 10 ? 2 : l >= 5 ? 1 : 0;
    }

    private EventPass() {
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    private static File file() {
        return ClientConfig.dataFile("eventpass.json");
    }

    public static int season() {
        // Clamped to at least 1, so week arithmetic and the random seed never use season 0 or
        // lower.
        return Math.max(1, Ranked.currentSeason());
    }

    public static int week() {
        // Seasons are 2,419,200,000 ms (28 days) apart. For example, 10 days after the season
        // start gives 1 + 1 = week 2. Times before the start, or past day 28, stay at week 1 or
        // week 4.
        long start = Ranked.EPOCH + (season() - 1) * 2_419_200_000L;
        return (int) Math.min(4, Math.max(1, 1 + (System.currentTimeMillis() - start) / WEEK_MS));
    }

    public static long weekEndsAt() {
        // Season start plus week × 7 days; in week 4 this is the 28-day mark even if that moment
        // has already passed.
        return Ranked.EPOCH + (season() - 1) * 2_419_200_000L + week() * WEEK_MS;
    }

    /** Die drei Aufgaben dieser Woche, deterministisch aus Saison und Woche. */
    public static List<Def> challenges() {
        // For example, season 2, week 3 gives seed 2000 + 111 + 8 = 2119. Removing from the pool
        // copy keeps the two per-round picks distinct.
        Random rng = new Random(season() * 1000L + week() * 37L + 8);
        List<Def> pool = new ArrayList<>(Arrays.asList(PER_ROUND));
        List<Def> out = new ArrayList<>();
        out.add(pool.remove(rng.nextInt(pool.size())));
        out.add(pool.remove(rng.nextInt(pool.size())));
        out.add(WEEKLY[rng.nextInt(WEEKLY.length)]);
        return out;
    }

    private static String weekKey() {
        // For example, "2-3"; a change in this string is what data() treats as a new week.
        return season() + "-" + week();
    }

    /**
     * Cached pass state; null until the first data() call.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /**
     * Loads the file once: a missing file gives an empty object, and a read or parse failure gives
     * an empty object and sets unreadable. Every call then rechecks season and week, so a
     * long-running client rolls over on its next access.
     */
    static synchronized JsonObject data() {
        if (data == null) {
            try {
                File f = file();
                data = f.isFile()
                        ? new JsonParser().parse(
                                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) {
                data = new JsonObject();
                unreadable = true;
            }
        }
        /* Saisonwechsel → neu anfangen */
        if (!data.has("season") || data.get("season").getAsInt() != season()) {
            data = new JsonObject();
            data.addProperty("season", season());
            data.addProperty("xp", 0);
        }
        /* Wochenwechsel → neue Aufgaben, Fortschritt und Bonus zurückgesetzt */
        if (!data.has("week") || !data.get("week").getAsString().equals(weekKey())) {
            data.addProperty("week", weekKey());
            data.add("progress", new JsonObject());
            data.add("done", new JsonObject());
            data.addProperty("bonus", false);
        }
        return data;
    }

    /**
     * data() runs first so any rollover is written out. Once unreadable is set, nothing in the
     * code resets it, so the unreadable file is not overwritten for the rest of the run.
     */
    private static synchronized void save() {
        final JsonObject d = data();
        if (unreadable) return;
        try {
            Files.write(file().toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            BwLog.LOG.warn("Event-Pass nicht gespeichert", e);
        }
    }

    public static int xp() {
        return data().get("xp").getAsInt();
    }

    public static int level() {
        // For example, 449 XP gives level 2, and 3500 XP is capped at 20.
        return Math.min(LEVELS, xp() / XP_PER_LEVEL);
    }

    public static int progress(Def d) {
        JsonObject p = data().getAsJsonObject("progress");
        return p.has(d.key) ? p.get(d.key).getAsInt() : 0;
    }

    public static boolean done(Def d) {
        // Only the presence of the key counts; the stored value is the completion time.
        return data().getAsJsonObject("done").has(d.key);
    }

    public static int doneCount() {
        // Counts completions among the current three challenges only, so old entries never raise
        // it.
        int n = 0;
        for (Def d : challenges()) {
            n += done(d) ? 1 : 0;
        }
        return n;
    }

    /**
     * Reads the round figure a challenge measures. fastwin needs a positive duration under 720 s
     * (12 minutes), so an unknown duration of 0 does not count. rounds10 falls to the default of 1
     * per round.
     */
    private static int value(Def d, AiCoach.RoundLog log) {
        switch (d.key) {
            case "beds2":
            case "beds8":
                return log.beds;
            case "finals3":
            case "finals15":
                return log.finals;
            case "kills8":
                return log.kills;
            case "nodeath":
                return log.won && log.deaths.isEmpty() ? 1 : 0;
            case "fastwin":
                return log.won && log.durationSec > 0 && log.durationSec < 720 ? 1 : 0;
            case "bedfinal":
                return log.beds > 0 && log.finals > 0 ? 1 : 0;
            case "wins3":
                return log.won ? 1 : 0;
            default:
                return 1; /* rounds10 → jede Runde zählt */
        }
    }

    static synchronized void afterRound(AiCoach.RoundLog log) {
        if (log == null || log.sim) {
            return;
        }
        // The level before any XP is added, compared later to announce a level-up.
        int before = level();
        List<String> finished = new ArrayList<>();
        JsonObject prog = data().getAsJsonObject("progress");
        JsonObject done = data().getAsJsonObject("done");
        for (Def d : challenges()) {
            if (done.has(d.key)) {
                continue;
            }
            int v = value(d, log);
            // Per-round tasks keep the best single round, while weekly tasks add up. For example,
            // kills8 at 5 followed by a 3-kill round stays 5, and rounds10 at 9 plus 1 reaches 10
            // and completes. Stored progress is capped at the target, but the check uses the
            // uncapped value.
            int now = d.perRound ? Math.max(progress(d), v) : progress(d) + v;
            prog.addProperty(d.key, Math.min(now, d.target));
            if (now >= d.target) {
                done.addProperty(d.key, System.currentTimeMillis());
                data().addProperty("xp", xp() + d.xp);
                // Career receives half the challenge XP by integer division: 150 gives 75, and 250
                // gives 125.
                Career.xp(d.xp / 2, tr("Herausforderung", "Challenge"));
                finished.add(d.text() + " §g+" + d.xp + " XP");
            }
        }
        // The bonus is paid once per week, the first time all three are done; its flag is cleared
        // again on the next week change.
        if (doneCount() == 3 && !data().get("bonus").getAsBoolean()) {
            data().addProperty("bonus", true);
            data().addProperty("xp", xp() + WEEK_BONUS);
            finished.add(tr("Alle drei geschafft – Wochenbonus", "All three done – weekly bonus")
                    + " §g+" + WEEK_BONUS + " XP");
        }
        // Saves even when nothing finished, so partial progress persists.
        save();
        if (finished.isEmpty()) {
            return;
        }
        int after = level();
        List<String> lines = finished;
        // Chat lines and the sound are handed to mc as a task and skipped if no player exists when
        // it runs.
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) {
                return;
            }
            for (String l : lines) {
                RoundReport.send("event", "§8» §6[Event] §r", SignalText.component("§f✔ " + l));
            }
            if (after > before) {
                // Only the reward of the new level is looked up; levels passed over in a
                // multi-level jump are not listed.
                String rw = rewardAt(after);
                RoundReport.send("event", "§8» §6[Event] §r",
                        SignalText.component("§e" + tr("Event-Pass Stufe ", "Event pass level ") + after
                                + (rw == null ? "" : " §7– §f" + rw)));
            }
            mc.field_71439_g.func_85030_a("random.levelup", 0.6F, 1.2F);
        });
    }

    public static String hubLine() {
        // For example, "Level 4 · 2/3 this week".
        return tr("Stufe ", "Level ") + level() + " · " + doneCount() + "/3 "
                + tr("diese Woche", "this week");
    }

    /** Zum Ausprobieren: XP setzen und die ersten {@code doneN} Aufgaben als geschafft markieren. */
    public static void debugSet(int xp, int doneN) {
        // Sets XP directly and marks the first doneN current challenges as done at full progress.
        // Remaining weekly tasks get half their target (integer division, 15 gives 7), per-round
        // tasks are left alone, and the bonus flag is not touched.
        data().addProperty("xp", xp);
        JsonObject done = data().getAsJsonObject("done");
        JsonObject prog = data().getAsJsonObject("progress");
        List<Def> c = challenges();
        for (int i = 0; i < c.size(); i++) {
            if (i < doneN) {
                done.addProperty(c.get(i).key, System.currentTimeMillis());
                prog.addProperty(c.get(i).key, c.get(i).target);
            } else if (!c.get(i).perRound) {
                prog.addProperty(c.get(i).key, c.get(i).target / 2);
            }
        }
        save();
    }

    public static String debugRound(boolean won, int kills, int finals, int beds, int dur) {
        // Builds a round log from the arguments and sends it through afterRound like a real round,
        // so XP and the file can change. The summary returned always uses the German word "Stufe",
        // e.g. "300 XP, Stufe 2, 1/3".
        AiCoach.RoundLog log = new AiCoach.RoundLog();
        log.won = won;
        log.kills = kills;
        log.finals = finals;
        log.beds = beds;
        log.durationSec = dur;
        afterRound(log);
        return xp() + " XP, Stufe " + level() + ", " + doneCount() + "/3";
    }
}
