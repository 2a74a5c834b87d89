/*
 * Tracks personal weekly goals from the current week's rounds in RoundArchive, shows their
 * progress on a HUD, and announces each goal the first time it is reached in a week. The HUD
 * supplier lines and the client tick both call refresh, which rebuilds the week totals on a
 * background thread only when the archive revision or the week start has changed. status turns
 * those totals and the slider targets into rows. lines renders the rows, and onTick celebrates new
 * ones and records them in the DONE setting. The threads share state through the volatile week
 * array, the builtFor key, the building flag and ARMOR_CACHE.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Persönliche Wochenziele aus den eigenen Runden der laufenden Woche: Siegquote, Finals und
 * Tode pro Runde, eine frühe Kettenrüstung und die Anzahl Runden. Simulationen und geteilte
 * Runden zählen nicht. Schafft du ein Ziel, sagt Jarvis es an (wenn er an ist).
 */
public final class WeeklyGoals extends Module {

    /**
     * Hidden setting that init binds as the module's enabled state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting WINRATE = new SliderSetting("winrate", "Ziel: Siegquote", 0, 100, 5, 40);
    static final SliderSetting FINALS = new SliderSetting("finals", "Ziel: Finals pro Runde", 0, 5, 0.5, 1.5);
    static final SliderSetting DEATHS = new SliderSetting("deaths", "Ziel: höchstens Tode pro Runde", 0, 6, 0.5, 2);
    /**
     * Target in seconds, compared against the average armorAt of the week's rounds.
     */
    static final SliderSetting ARMOR = new SliderSetting("armor", "Ziel: Kettenrüstung vor", 0, 240, 10, 60);
    static final SliderSetting ROUNDS = new SliderSetting("rounds", "Ziel: Runden in der Woche", 0, 200, 5, 30);
    static final BoolSetting VOICE = new BoolSetting("voice", "Jarvis lobt dich", true);
    /** Wochenschlüssel und die darin gefeierten Ziele („wk:key,key") – damit's kein Dauer-Lob gibt. */
    static final TextSetting DONE = (TextSetting) new TextSetting("done", "Gefeiert", "").maxLength(80).hidden();

    /** Summen der Woche: Runden, Siege, Finals, Tode, Rüstungs-Summe, Rüstungs-Runden – einmal gerechnet. */
    private static volatile double[] week = new double[6];
    /**
     * Key of the last finished build: archive revision plus Monday in epoch seconds. The initial
     * -1 forces the first build.
     */
    private static volatile int builtFor = -1;
    /**
     * While set, refresh returns at once, so no second build thread is started during a running
     * build.
     */
    private static volatile boolean building;
    /**
     * Armor time per round id, or -1 when RoundCompare has no stats. The -1 is cached too, so each
     * round is looked up only once.
     */
    private static final Map<Long, Integer> ARMOR_CACHE = new ConcurrentHashMap<>();

    public WeeklyGoals() {
        super("weeklygoals", "Wochenziele", "Persönliche Ziele für die Woche – Siegquote, Finals, Tode, frühe Rüstung", Category.FORTSCHRITT);
    }

    @Override
    public String icon() {
        return "trophy";
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void init() {
        // Links the module's on/off state to the hidden ON setting.
        bindEnabled(ON::get, ON::set);
        add(WINRATE.suffix(" %").desc("Siegquote der Woche (zählt ab 5 Runden) · 0 = kein Ziel"));
        add(FINALS.desc("Final Kills im Schnitt pro Runde · 0 = kein Ziel"));
        add(DEATHS.desc("Im Schnitt höchstens so viele Tode pro Runde · 0 = kein Ziel"));
        add(ARMOR.suffix(" s").desc("Kettenrüstung im Schnitt vor dieser Zeit (aus deinen Aufnahmen) · 0 = kein Ziel"));
        add(ROUNDS.desc("So viele Runden in der Woche · 0 = kein Ziel"));
        add(VOICE.desc("Wenn du ein Ziel erreichst, sagt Jarvis es an"));
        add(DONE);
        addHud(new TextHud("weeklygoals",
                "Wochenziele",
                0.86f, 0.64f,
                WeeklyGoals::lines,
                () -> Arrays.asList("§6§lWochenziele §8KW 41",
                        "§7Siegquote §f38 %§8/40 % §e▰▰▰▰▰▱",
                        "§7Finals/Runde §f1,6§8/1,5 §g▰▰▰▰▰▰ ✔",
                        "§7Rüstung vor §f1:12§8/1:00 §e▰▰▰▰▱▱"),
                ON::on,
                () -> -1,
                () -> true,
                () -> true));
        SafeEvents.register(this);
    }

    /** @return Montag 00:00 Systemzeit der laufenden Woche */
    static long monday() {
        // previousOrSame keeps Monday itself, so on a Monday this returns that day's midnight.
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** @return Schlüssel der laufenden Woche */
    static String weekKey() {
        LocalDate d = LocalDate.now();
        // Uses the ISO week-based year, so a late-December day that falls in week 1 gets the
        // following year in its key.
        return d.get(IsoFields.WEEK_BASED_YEAR) + "-W"
                + String.format(Locale.ROOT, "%02d", d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    private static void refresh() {
        // The key changes when the archive revision changes or a new week starts; otherwise the
        // cached totals stay.
        if (building || builtFor == RoundArchive.revision() + (int) (monday() / 1000)) return;
        building = true;
        final int key = RoundArchive.revision() + (int) (monday() / 1000);
        // Copies the list so the worker thread iterates a snapshot.
        final List<RoundArchive.Entry> list = new ArrayList<>(RoundArchive.list());
        Thread t = new Thread(() -> {
            try {
                long from = monday();
                double[] w = new double[6];
                for (RoundArchive.Entry e : list) {
                    // Skips simulations, shared rounds and rounds before Monday. The id is
                    // compared with Monday in epoch milliseconds.
                    if (e.sim || !e.sharedBy.isEmpty() || e.id < from) continue;
                    w[0]++;
                    w[1] += e.won ? 1 : 0;
                    w[2] += e.finals;
                    w[3] += e.deaths;
                    Integer armor = ARMOR_CACHE.get(e.id);
                    if (armor == null) {
                        RoundCompare.Stats s = RoundCompare.of(e.id);
                        armor = s == null ? -1 : s.armorAt;
                        ARMOR_CACHE.put(e.id, armor);
                    }
                    if (armor >= 0) {
                        w[4] += armor;
                        w[5]++;
                    }
                }
                // Publishes a whole new array so readers see either the old totals or the new
                // ones. builtFor is set only after that, so a failed build leaves the old key and
                // the next refresh retries.
                week = w;
                builtFor = key;
            } catch (Throwable ex) {
                BwLog.LOG.warn("Wochenziele: " + ex);
            } finally {
                // Clears the flag even after an exception, otherwise refresh would never build
                // again.
                building = false;
            }
        }, "bw-weekly-goals");
        // A daemon thread does not keep the JVM alive; low priority keeps it from competing with
        // the game.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * @return Ziele als {key, label, wert, ziel, fortschritt, erreicht}
     */
    static List<Object[]> status() {
        // Reads the volatile reference once so every value below comes from the same array.
        double[] w = week;
        List<Object[]> out = new ArrayList<>();
        int rounds = (int) w[0];
        if (WINRATE.value() > 0) {
            // Example: 6 rounds with 2 wins gives 33.3 %; against a 40 % target the progress is
            // 0.83, not reached. With fewer than 5 rounds the goal is never reached and the text
            // says so.
            double v = rounds == 0 ? 0 : w[1] * 100 / rounds;
            boolean ok = rounds >= 5 && v >= WINRATE.value();
            out.add(new Object[]{"win", tr("Siegquote", "Win rate"),
                    Math.round(v) + " %" + (rounds < 5 ? tr(" (ab 5 Runden)", " (from 5 rounds)") : ""), (int) WINRATE.value() + " %",
                    Math.min(1, v / WINRATE.value()), ok});
        }
        if (FINALS.value() > 0) {
            // Finals count as reached only after at least 3 rounds.
            double v = rounds == 0 ? 0 : w[2] / rounds;
            out.add(new Object[]{"finals", tr("Finals/Runde", "Finals/round"), fmt(v), fmt(FINALS.value()),
                    Math.min(1, v / FINALS.value()), rounds >= 3 && v >= FINALS.value()});
        }
        if (DEATHS.value() > 0) {
            // Progress is inverted as target/average, capped at 1. Example: target 2 and average
            // 2.5 gives 0.8. Math.max(0.01, v) avoids dividing by zero when there were no deaths.
            double v = rounds == 0 ? 0 : w[3] / rounds;
            out.add(new Object[]{"deaths", tr("Tode/Runde", "Deaths/round"),
                    fmt(v), "\u2264 " + fmt(DEATHS.value()),
                    rounds == 0 ? 0 : Math.min(1, DEATHS.value() / Math.max(0.01, v)),
                    rounds >= 3 && v <= DEATHS.value()});
        }
        if (ARMOR.value() > 0) {
            // -1 means no round had armor data; it shows a dash and progress 0. Example: target 60
            // s, average 72 s shows 1:12 with progress 0.83.
            double v = w[5] == 0 ? -1 : w[4] / w[5];
            out.add(new Object[]{"armor", tr("Rüstung vor", "Armour before"), v < 0 ? "–" : mmss(v), mmss(ARMOR.value()),
                    v <= 0 ? 0 : Math.min(1, ARMOR.value() / v),
                    w[5] >= 3 && v >= 0 && v <= ARMOR.value()});
        }
        if (ROUNDS.value() > 0) {
            out.add(new Object[]{"rounds", tr("Runden", "Rounds"), String.valueOf(rounds), String.valueOf((int) ROUNDS.value()),
                    Math.min(1, rounds / ROUNDS.value()), rounds >= ROUNDS.value()});
        }
        return out;
    }

    private static String fmt(double v) {
        // Always formats with a dot, then swaps to a comma for German, so 1.5 becomes "1,5".
        return String.format(Locale.ROOT, "%.1f", v).replace('.', Lang.english() ? '.' : ',');
    }

    private static String mmss(double s) {
        // Rounds to whole seconds first: 72.4 becomes 72, giving "1:12".
        int x = (int) Math.round(s);
        return (x / 60) + ":" + String.format(Locale.ROOT, "%02d", x % 60);
    }

    private static String bar(double f) {
        // Six segments: progress 0.83 × 6 rounds to 5 filled. The bar turns to the reached colour
        // only at full progress.
        int n = (int) Math.round(f * 6);
        StringBuilder b = new StringBuilder(f >= 1 ? "§g" : "§e");
        for (int i = 0; i < 6; i++) b.append(i < n ? "▰" : "§8▱");
        return b.toString();
    }

    /** @return Zeilen fürs HUD */
    private static List<String> lines() {
        // refresh does not block, so until the thread finishes this renders the previous totals,
        // or zeros on the first build.
        refresh();
        List<Object[]> st = status();
        List<String> out = new ArrayList<>();
        // When every target is 0 there are no rows and the HUD shows nothing.
        if (st.isEmpty()) return out;
        int done = 0;
        for (Object[] s : st) {
            boolean ok = (Boolean) s[5];
            done += ok ? 1 : 0;
            out.add("§7" + s[1] + " §f" + s[2] + "§8/" + s[3] + " " + bar((Double) s[4]) + (ok ? " §g✔" : ""));
        }
        // Strips the year and a leading zero: a key ending in "-W07" gives "7".
        String kw = weekKey().replaceAll(".*-W0?", "");
        // The header is added at index 0 after the loop because it needs the count of reached
        // goals.
        out.add(0, (done == st.size() ? "§g§l" + tr("Wochenziele geschafft!", "Weekly goals done!") : "§6§l" + tr("Wochenziele", "Weekly goals"))
                + " §8" + tr("KW ", "W") + kw + " · " + done + "/" + st.size());
        return out;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null) return;
        // Runs only when the player's tick counter is a multiple of 100, about every 5 seconds at
        // 20 ticks per second.
        if (mc.field_71439_g.field_70173_aa % 100 != 0) return;
        refresh();
        String wk = weekKey();
        Set<String> done = new LinkedHashSet<>();
        // Celebrated keys are read only if DONE belongs to the current week; otherwise the set
        // starts empty.
        if (DONE.get().startsWith(wk + ":"))
            for (String k : DONE.get().substring(wk.length() + 1).split(","))
                if (!k.isEmpty()) done.add(k);
        // A stored value from another week marks the setting as changed, so it is rewritten for
        // this week even if no goal is reached.
        boolean changed = !DONE.get().startsWith(wk + ":");
        for (Object[] s : status()) {
            // done.add returns false for keys already celebrated, so each goal is announced at
            // most once per week.
            if (!(Boolean) s[5] || !done.add((String) s[0])) continue;
            MonthlyProgress.goal(wk + ":" + s[0]);
            changed = true;
            String text = tr("Wochenziel geschafft: " + s[1] + " " + s[2] + "!", "Weekly goal reached: " + s[1] + " " + s[2] + "!");
            ToastHud.notice("★ " + text, 0xFFFACC15);
            mc.field_71439_g.func_145747_a(SignalText.component("§6§l★ §e" + text));
            mc.field_71439_g.func_85030_a("random.levelup", 0.8f, 1.2f);
            if (VOICE.on()) Jarvis.say(tr("Stark! Wochenziel geschafft: " + s[1] + ".", "Great! Weekly goal reached: " + s[1] + "."), true);
        }
        // Writes and saves the config only when something changed.
        if (changed) { DONE.set(wk + ":" + String.join(",", done)); ClientConfig.save(); }
    }

    /** Test-Haken: Woche direkt setzen, dann Zeilen liefern. */
    public static String debug(double[] w) {
        // Sets builtFor to the current key so the refresh inside lines does not overwrite the
        // given totals. w needs at least 6 entries.
        ON.set(true);
        week = w;
        builtFor = RoundArchive.revision() + (int) (monday() / 1000);
        return String.valueOf(lines());
    }
}
