/*
 * Runs a time-limited event that turns each finished round into pumpkin points, tracks a daily
 * goal chosen by date and unlocks ten reward levels. Time comes from the real clock or, when
 * debugForce is true, from a fixed noon on debugDay, and day() selects the goal from the
 * index-aligned DAILY, DAILY_TARGET and DAILY_KEYS tables. Progress lives in one lazily loaded
 * JSON object that all readers share: data() loads it and resets the per-day counters when the
 * date changes, and save() writes it back. afterRound scores a round log, updates the streak,
 * counters and daily goal, grants rewards, saves and then queues chat messages. trackBridge fills
 * bestBridge across repeated calls using static run state, and afterRound reads that value.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.menu.CustomThemes;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;

/**
 * Die Gruselwoche 2026. Fortschritt zählt automatisch im normalen Spiel.
 *
 * <p><b>Das Tagesziel</b> ist deterministisch nach dem Datum; sein
 * Fortschritt zählt aus der Rundenbilanz mit.</p>
 *
 * <p><b>10 Stufen je 12 Kürbisse</b> (1 je Runde, +2 je Bett, +1 je Final,
 * +4 je Sieg; Tagesziel +5).</p>
 *
 * <p><b>Laufzeit:</b> 26.10.2026 00:00 bis 02.11.2026 18:00 (Europe/Berlin).
 * Fortschritt in {@code halloween2026.json}.</p>
 */
public final class Halloween {

    /**
     * Together with PER_LEVEL this caps progress at 120 pumpkins; any pumpkins beyond that no
     * longer raise level().
     */
    public static final int LEVELS = 10;
    public static final int PER_LEVEL = 12;
    public static final int DAILY_BONUS = 5;

    /**
     * Fixing the zone keeps START, END and dayKey() on the same calendar whatever the machine's
     * default zone is.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    /** 26.10.2026 00:00 Berliner Zeit. */
    public static final long START = ZonedDateTime.of(2026, 10, 26, 0, 0, 0, 0, BERLIN).toInstant().toEpochMilli();
    /** 02.11.2026 18:00 Berliner Zeit. */
    public static final long END = ZonedDateTime.of(2026, 11, 2, 18, 0, 0, 0, BERLIN).toInstant().toEpochMilli();
    /** Runden innerhalb dieser Lücke zählen zur selben Serie. */
    private static final long STREAK_GAP = 15 * 60 * 1000L;

    /** Dev/Testzwecke: erzwingt Aktiv-Zustand, unabhängig vom Kalender. */
    public static Boolean debugForce = null;
    /**
     * Read only by now(), and only while debugForce is true; negative values are clamped to 0.
     */
    public static int debugDay = -1;

    /**
     * With debugForce true and debugDay 2, this returns START plus two days plus twelve hours,
     * which is noon of the third event day. Every day-based method (day, daysLeft, dayKey) goes
     * through this method.
     */
    public static long now() {
        if (debugForce != null && debugForce) return START + Math.max(0, debugDay) * 86_400_000L + 12 * 3_600_000L;
        return System.currentTimeMillis();
    }

    /**
     * This uses the real clock rather than now(). Setting debugForce to false therefore forces
     * inactivity, and setting it to true forces activity regardless of debugDay.
     */
    public static boolean active() {
        if (debugForce != null) return debugForce;
        long t = System.currentTimeMillis();
        return t >= START && t < END;
    }

    /** Endgültig vorbei – außerhalb eines Debugtestlaufs. */
    public static boolean over() { return debugForce == null && System.currentTimeMillis() >= END; }

    /** Angebrochene Tage bis zum Ende, mindestens 0. */
    public static int daysLeft() {
        // Partial days round up: if 1.5 days remain, ceil gives 2. After END the difference is
        // negative and the max clamps it to 0.
        return (int) Math.max(0, Math.ceil((END - now()) / 86_400_000.0));
    }

    /** 0–7: Tag innerhalb der Woche. */
    public static int day() {
        // The week runs seven full days plus eighteen hours, so the final hours give day 7.
        // dailyIndex() then wraps that to 0, which brings back the first goal.
        return (int) Math.max(0, Math.min(7, (now() - START) / 86_400_000L));
    }

    /**
     * Yields the ISO local date (yyyy-MM-dd) of now() in Berlin time. data() compares this string
     * with the stored "day" to detect a new day.
     */
    private static String dayKey() {
        return Instant.ofEpochMilli(now()).atZone(BERLIN).toLocalDate().toString();
    }

    // ------------------------------------------------------------------
    // Tagesziele – deterministisch nach dem Datum
    // ------------------------------------------------------------------

    /** Schlüssel der Ziele, gleiche Reihenfolge wie DAILY. */
    public static final String[] DAILY_KEYS = {"geist", "suesses", "ernte", "besen", "spuk", "vollmond", "friedhof"};

    /** Name de / Text de / Name en / Text en je Ziel. */
    private static final String[][] DAILY = {
            {"Geisterstunde", "Zerstöre ein Bett, während du unsichtbar bist",
                    "Witching hour", "Break a bed while you're invisible"}, // geist
            {"Süßes oder Saures", "Gewinne heute 2 Runden",
                    "Trick or treat", "Win 2 games today"}, // suesses
            {"Kürbisernte", "Sammle 30 Gold in einer Runde",
                    "Pumpkin harvest", "Collect 30 gold in one game"}, // ernte
            {"Hexenbesen", "Baue eine 30-Block-Brücke, ohne zu fallen",
                    "Witch's broom", "Build a 30-block bridge without falling"}, // besen
            {"Spukschloss", "Gewinne, ohne dass dein Bett fällt",
                    "Haunted castle", "Win without losing your bed"}, // spuk
            {"Vollmond", "Hol heute 3 Final Kills",
                    "Full moon", "Get 3 final kills today"}, // vollmond
            {"Friedhofsruhe", "Spiele 5 Runden am Stück",
                    "Graveyard calm", "Play 5 games in a row"} // friedhof
    };
    /**
     * The targets follow the same order as DAILY and DAILY_KEYS, so index 2 pairs the gold goal
     * with 30 and index 6 pairs the streak goal with 5.
     */
    private static final int[] DAILY_TARGET = {1, 2, 30, 30, 1, 3, 5};

    /**
     * The choice is made on every call, so a language switch takes effect immediately and no text
     * is cached.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** 0–6: welches Ziel heute gilt. */
    public static int dailyIndex() { return day() % DAILY.length; }

    /**
     * Columns 0 and 2 hold the names and columns 1 and 3 hold the texts, following the
     * German/English layout of DAILY.
     */
    public static String dailyName() { return DAILY[dailyIndex()][Lang.english() ? 2 : 0]; }

    public static String dailyText() { return DAILY[dailyIndex()][Lang.english() ? 3 : 1]; }

    public static int dailyTarget() { return DAILY_TARGET[dailyIndex()]; }

    // ------------------------------------------------------------------
    // Fortschritt (JSON)
    // ------------------------------------------------------------------

    private static JsonObject data;
    /**
     * Once set, this stays true for the whole process, so no later save() ever writes the file.
     */
    private static boolean unreadable;

    /**
     * The file name is fixed per event year, which keeps progress from other years in separate
     * files.
     */
    private static File file() { return ClientConfig.dataFile("halloween2026.json"); }

    /**
     * The file is loaded once. A missing or unreadable file starts empty; save() never writes over
     * an unreadable one.
     */
    private static synchronized JsonObject data() {
        // The file is loaded only on the first call. Later calls skip this block and only run the
        // day check below.
        if (data == null) {
            try {
                File f = file();
                data = f.isFile()
                        ? new JsonParser().parse(new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) {
                // Any failure while reading or parsing, including JSON that is not an object,
                // falls back to empty progress.
                data = new JsonObject();
                unreadable = true;
            }
            // Ensures pumpkins() and level() read 0 on a fresh or unreadable file rather than a
            // missing key.
            if (!data.has("pumpkins")) data.addProperty("pumpkins", 0);
        }
        // The reset runs only while the event is active, so outside the week the last stored day
        // and its counters stay as they were. Pumpkins, rounds and lastEnd are not touched by the
        // reset.
        if (active() && (!data.has("day") || !data.get("day").getAsString().equals(dayKey()))) {
            data.addProperty("day", dayKey());
            data.addProperty("progress", 0);
            data.addProperty("done", false);
            data.addProperty("wins", 0);
            data.addProperty("finals", 0);
            data.addProperty("streak", 0);
        }
        return data;
    }

    /**
     * It goes through data() rather than the field so that a pending day rollover is applied
     * before the object is written.
     */
    private static synchronized void save() {
        JsonObject d = data();
        if (unreadable) return;
        try { Files.write(file().toPath(), d.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { BwLog.LOG.warn("Gruselwoche nicht gespeichert", e); }
    }

    /**
     * Returns 0 for a missing key, so counters such as "rounds" need no initialisation before
     * their first increment.
     */
    private static int num(String k) {
        JsonObject d = data();
        return d.has(k) ? d.get(k).getAsInt() : 0;
    }

    public static int pumpkins() { return num("pumpkins"); }

    /**
     * Integer division: 50 pumpkins give level 4 and 130 give 10. Anything from 120 upward is held
     * at LEVELS.
     */
    public static int level() { return Math.min(LEVELS, pumpkins() / PER_LEVEL); }

    /** Wurde die Stufe bereits erreicht? */
    public static boolean unlocked(int lvl) { return level() >= lvl; }

    /**
     * Clamped for display: a stored progress of 30 against a target of 3 reads as 3.
     */
    public static int dailyProgress() { return Math.min(dailyTarget(), num("progress")); }

    /**
     * A missing "done" key counts as not done, which is the state before the first reset of the
     * day.
     */
    public static boolean dailyDone() {
        JsonObject d = data();
        return d.has("done") && d.get("done").getAsBoolean();
    }

    /** Sichtbar: während der Woche oder wenn man mal drin war. */
    public static boolean visible() { return active() || pumpkins() > 0; }

    /** Eine einzeilige Belohnungsbeschreibung je Stufe. */
    public static String rewardAt(int lvl) {
        // Levels outside 1–10 return an empty string. afterRound calls this only for levels from
        // before+1 to after.
        switch (lvl) {
            case 1: return tr("Ladebildschirm „Kürbisfeld“", "Loading screen “Pumpkin field”");
            case 2: return tr("Ascy-Hexenhut + Cape „Gruselwoche“",
                    "Ascy witch hat + cape “Spooky week”");
            case 3: return tr("Theme „Halloween“", "Theme “Halloween”");
            case 4: return tr("Titel „Geisterjäger“", "Title “Ghost hunter”");
            case 5: return tr("Ascy-Kürbis-Mond + Titel „Kürbiskönig“",
                    "Ascy pumpkin moon + title “Pumpkin king”");
            case 6: return tr("Kill-Effekt: Fledermäuse (nur für dich)",
                    "Kill effect: bats (only you see them)");
            case 7: return tr("Ascy-Ring Orange/Lila + Ladebildschirm „Vollmond“",
                    "Ascy ring orange/purple + loading screen “Full moon”");
            case 8: return tr("Cape „Spukschloss“ (animiert)", "Cape “Haunted castle” (animated)");
            case 9: return tr("Profil-Rahmen „Gruselwoche 2026“", "Profile frame “Spooky week 2026”");
            case 10: return tr("Erfolg „Gruselnacht“ + Ascy-Halloween-Emote",
                    "Achievement “Spooky night” + Ascy Halloween emote");
            default: return "";
        }
    }

    /** Der aktuelle Titel (höchste erreichte Titel-Stufe) oder "". */
    public static String title() {
        // Only levels 4 and 5 carry titles, so every level from 5 upward keeps the higher title.
        int l = level();
        return l >= 5 ? tr("Kürbiskönig", "Pumpkin king") : l >= 4 ? tr("Geisterjäger", "Ghost hunter") : "";
    }

    /** Zeile für das Profil (dauerhaft). */
    public static String profileLine() {
        // Shown in place of hubLine() once the event is over.
        return tr("Gruselwoche 2026 – Stufe ", "Spooky week 2026 – level ") + level();
    }

    /** Vergibt alles freigeschaltete. */
    private static void grant() {
        // The checks read the stored level each time, and grant() runs after each scored round,
        // each debugSet and at start. Every level reached so far therefore has its items handed
        // out again.
        if (unlocked(3)) CustomThemes.ensureHalloween();
        if (unlocked(2)) AscyState.grant("hexenhut");
        if (unlocked(5)) AscyState.grant("kuerbismond");
        if (unlocked(7)) AscyState.grant("ring_halloween");
    }

    /** Beim Start: bereits freigeschaltetes erneut vergeben. */
    public static void grantOnStart() { if (pumpkins() > 0) grant(); }

    // ------------------------------------------------------------------
    // Rundenabschluss
    // ------------------------------------------------------------------

    static synchronized void afterRound(AiCoach.RoundLog r) {
        // Simulated rounds and rounds outside the event score nothing and do not touch the streak
        // or counters.
        if (r == null || r.sim || !active()) return;
        // The level is captured before any points are added, so the messages below can list every
        // level crossed in this round.
        int before = level();
        JsonObject d = data();
        // Example: 2 beds, 1 final and a win give 1 + 4 + 1 + 4 = 10 pumpkins before any daily
        // bonus.
        int got = 1 + 2 * r.beds + r.finals + (r.won ? 4 : 0);
        List<String> lines = new ArrayList<>();
        // This local list shadows the static field "lines" that line() uses; the lambda below
        // captures only this local list.
        lines.add(tr("Runde: ", "Game: ") + "§6+" + pk(got));

        // Runden-Serie
        long startAt = System.currentTimeMillis() - r.durationSec * 1000L;
        // The round is taken to have started durationSec before now. If the previous round ended
        // less than 15 minutes before that start and a streak is already running, the streak grows
        // by one; otherwise it restarts at 1. For example, with a 600-second round, lastEnd must
        // be within 25 minutes of now.
        int streak = d.has("lastEnd") && (startAt - d.get("lastEnd").getAsLong()) < STREAK_GAP && num("streak") > 0
                ? num("streak") + 1 : 1;
        // The streak is stored before lastEnd is updated, so the next round measures its gap
        // against this round's end.
        d.addProperty("streak", streak);
        d.addProperty("lastEnd", System.currentTimeMillis());

        // The counters are raised before the daily check, so the "suesses" and "vollmond" cases
        // read totals that include this round.
        d.addProperty("wins", num("wins") + (r.won ? 1 : 0));
        d.addProperty("finals", num("finals") + r.finals);
        d.addProperty("rounds", num("rounds") + 1);

        // Tagesziel – Messwert je nach Ziel
        if (!dailyDone()) {
            int val;
            switch (DAILY_KEYS[dailyIndex()]) {
                // This case and "spuk" are all-or-nothing: a single qualifying round gives 1,
                // which meets their target of 1.
                case "geist": val = r.invisBed ? 1 : 0; break;
                case "suesses": val = num("wins"); break; // bereits erhöht
                // This reads slot 1 of collected, which has to match what debugRound fills as
                // gold.
                case "ernte": val = r.collected[1]; break;
                case "besen": val = r.bestBridge; break;
                // A negative bedLostSec counts as the bed never being lost; debugRound writes -1
                // for that case.
                case "spuk": val = (r.won && r.bedLostSec < 0) ? 1 : 0; break;
                case "vollmond": val = num("finals"); break; // bereits erhöht
                // The remaining key, "friedhof", measures the streak computed above. For example,
                // a fifth round inside the gap gives 5, which meets its target.
                default: val = streak;
            }
            // Progress never goes down and never exceeds the target. Per-round goals such as gold
            // therefore keep the best round of the day.
            d.addProperty("progress", Math.max(num("progress"), Math.min(val, dailyTarget())));
            // The bonus is paid once per day, because later rounds skip this block while
            // dailyDone() is true.
            if (val >= dailyTarget()) {
                d.addProperty("done", true);
                got += DAILY_BONUS;
                lines.add("§g✔ " + dailyName() + " §6+" + pk(DAILY_BONUS));
            }
        }

        // The daily bonus is already included in got, so it also counts toward the level-up check
        // below.
        d.addProperty("pumpkins", pumpkins() + got);
        // Items are granted and progress saved before any messages are queued, so a failure in the
        // messages does not lose progress.
        grant();
        save();
        int after = level();
        // The messages run inside the lambda passed here. It returns without output when
        // mc.field_71439_g is null.
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) return;
            for (String l : lines)
                RoundReport.send("event", "§8» §6[" + tr("Gruselwoche", "Spooky week") + "] §r", SignalText.component("§f" + l));
            // Each level crossed gets its own line: going from level 3 to 5 announces levels 4 and
            // 5.
            for (int l = before + 1; l <= after; l++) {
                RoundReport.send("event", "§8» §6[" + tr("Gruselwoche", "Spooky week") + "] §r", SignalText.component("§e" + tr("Stufe ", "Level ") + l + " §7– §f" + rewardAt(l)));
            }
            // The extra line and the sound play once per round, however many levels were gained.
            if (after > before) {
                mc.field_71439_g.func_145747_a(SignalText.component("§8» §5Ascy: §f" + line()));
                mc.field_71439_g.func_85030_a("random.levelup", 0.6f, 0.8f);
            }
        });
    }

    /** Misst die längste Brückenstrecke der Runde. */
    static void trackBridge(Minecraft mc, AiCoach.RoundLog r) {
        // Returns without measuring while either of the two player flags checked here is set, or
        // while mc.field_71439_g is null.
        if (mc.field_71439_g == null || mc.field_71439_g.field_71075_bZ.field_75100_b || mc.field_71439_g.func_175149_v()) return;
        double x = mc.field_71439_g.field_70165_t, y = mc.field_71439_g.field_70163_u, z = mc.field_71439_g.field_70161_v;
        // A fall distance above 3 or a drift of more than 1.6 in height from the run's starting
        // height ends the run.
        if (mc.field_71439_g.field_70143_R > 3f || (onRun && Math.abs(y - runY) > 1.6)) { onRun = false; return; }
        boolean overAir = false;
        if (mc.field_71439_g.field_70122_E) {
            // über der Leere: die vier Blöcke unter dem Standblock sind Luft
            BlockPos below = new BlockPos(x, y - 0.5, z);
            // Standing counts as over air only if all four blocks checked below are air. Airborne
            // ticks leave overAir false.
            overAir = true;
            for (int i = 1; i <= 4 && overAir; i++) overAir = mc.field_71441_e.func_175623_d(below.func_177979_c(i));
        }
        if (overAir) {
            offTicks = 0;
            // The first tick over air fixes the start point, and the length is measured from
            // there.
            if (!onRun) { onRun = true; runX = x; runZ = z; runY = y; }
            // Only the horizontal straight-line distance from the start counts, truncated to an
            // integer. Starting at (0,0) and reaching (18,24) gives 30, which meets the bridge
            // target.
            int len = (int) Math.sqrt((x - runX) * (x - runX) + (z - runZ) * (z - runZ));
            r.bestBridge = Math.max(r.bestBridge, len);
        } else if (onRun && mc.field_71439_g.field_70122_E && ++offTicks > 40) {
            onRun = false;
        }
    }

    /**
     * This state is static and shared, and it is not cleared between rounds, so only the
     * conditions above end a run.
     */
    private static double runX, runZ, runY;
    private static boolean onRun;
    private static int offTicks;

    // ------------------------------------------------------------------
    // Sprüche
    // ------------------------------------------------------------------

    private static List<String[]> lines;

    /**
     * The list is loaded on the first call only. Any failure, such as a missing resource or key,
     * leaves just the one built-in line.
     */
    public static String line() {
        if (lines == null) {
            lines = new ArrayList<>();
            try (InputStream in = Halloween.class.getResourceAsStream("/assets/bwclient/ascy/ascy_sprueche.json")) {
                JsonObject o = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray z = o.getAsJsonObject("situationen").getAsJsonObject("event_halloween").getAsJsonArray("zeilen");
                for (JsonElement e : z)
                    lines.add(new String[]{e.getAsJsonObject().get("de").getAsString(), e.getAsJsonObject().get("en").getAsString()});
            } catch (Exception e) {
                lines.add(new String[]{"Buh! Hast du dich erschreckt? Ich auch.", "Boo! Did I scare you? Me too."});
            }
        }
        String[] l = lines.get((int) ((System.currentTimeMillis() / 60_000L) % lines.size()));
        return Lang.english() ? l[1] : l[0];
    }

    /** Kurze Zusammenfassung: Stufe, Kürbisse, Tagesziel. */
    public static String hubLine() {
        // Once the event is over the summary shrinks to the permanent level line; a set debugForce
        // keeps the full summary.
        if (over()) return profileLine();
        return tr("Stufe ", "Level ") + level() + "/" + LEVELS + " · " + pk(pumpkins()) + " · "
                + (dailyDone() ? "✔ " : "") + dailyName();
    }

    /**
     * Only n == 1 takes the singular, so 0 reads "0 pumpkins".
     */
    public static String pk(int n) {
        return n + (Lang.english() ? (n == 1 ? " pumpkin" : " pumpkins") : (n == 1 ? " Kürbis" : " Kürbisse"));
    }

    /** Countdown-Satz bis zum Ende. */
    public static String banner() {
        // The value comes from daysLeft() and can be 0, which reads as "0 days left".
        int d = daysLeft();
        return tr("Ascys Gruselwoche · noch ", "Ascy's spooky week · ") + d
                + (Lang.english() ? (d == 1 ? " day left" : " days left") : (d == 1 ? " Tag" : " Tage"));
    }

    // ------------------------------------------------------------------
    // Debug
    // ------------------------------------------------------------------

    /** Setzt Kürbisse und Fortschritt direkt. */
    public static void debugSet(int pumpkins, int progress) {
        // Each call to data() may re-run the daily reset, and progress and "done" are written
        // directly, without the clamping that afterRound applies.
        data().addProperty("pumpkins", pumpkins);
        data().addProperty("progress", progress);
        data().addProperty("done", progress >= dailyTarget());
        grant();
        save();
    }

    /** Lässt eine simulierte Rundenbilanz durchlaufen. */
    public static String debugRound(boolean won, int finals, int beds, int gold, int bridge,
                                    boolean invis, boolean bedLost) {
        // Unset fields keep the values RoundLog gives them; sim is never set here, so afterRound
        // does not skip this log as simulated.
        AiCoach.RoundLog r = new AiCoach.RoundLog();
        r.won = won;
        r.finals = finals;
        r.beds = beds;
        r.collected[1] = gold;
        r.bestBridge = bridge;
        r.invisBed = invis;
        // Using -1 marks the bed as never lost for the "spuk" check; 300 marks it as lost.
        r.bedLostSec = bedLost ? 300 : -1;
        // A fixed duration of 600 seconds makes the streak check see the round as having started
        // ten minutes ago.
        r.durationSec = 600;
        afterRound(r);
        return pumpkins() + " Kürbisse, Stufe " + level() + ", heute " + dailyProgress() + "/" + dailyTarget()
                + (dailyDone() ? " ✔" : "");
    }
}
