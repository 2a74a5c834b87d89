/*
 * Keeps a four-week training plan as one JSON object in a data file: create builds it from the two
 * worst coach foci, onDrill counts runs for the current week and awards XP, and weeks, show,
 * focusLine and daysLeft read it for the hub card and the chat. The week in effect is worked out
 * each time from the stored start time, as whole elapsed days divided by seven, so nothing
 * advances it explicitly. The unreadable flag is shared state: every load resets it, and save
 * writes nothing while it is set, so a plan created right after a failed read stays in memory only
 * unless renew or show(true) clears the flag first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Der 4-Wochen-Plan: ein Trainingsplan aus den zwei größten Schwächen der
 * letzten Coach-Runden. Abruf: /client plan.
 *
 * <p>Jede Woche hat eigene Drills und eine Mindestanzahl an Läufen je Drill.
 * Woche 4 ist die Prüfung: zusätzlich muss jeder Drill Silber-Niveau haben.
 * Jede geschaffte Woche gibt 100/150/200/300 XP, der ganze Plan 200 Bonus-XP.
 */
public final class TrainingPlan {

    private TrainingPlan() {}

    /** Deutsch/englisch je nach Spracheinstellung. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static File file() { return ClientConfig.dataFile("trainingsplan.json"); }

    /** Set by load() when the file exists but could not be read; save() then leaves it as it is. */
    private static boolean unreadable;

    /**
     * Synchronized so that parallel readers and onDrill do not interleave with the flag reset.
     * Valid JSON that is not an object also returns null, but it leaves the flag false, so a plan
     * created afterwards overwrites that file.
     */
    private static synchronized JsonObject load() {
        unreadable = false;
        try {
            File f = file();
            // A missing or unreadable file both give null, which the callers treat as no plan. Only a
            // plan the player asks for writes over an unreadable file.
            if (!f.isFile()) return null;
            com.google.gson.JsonElement e = new com.google.gson.JsonParser().parse(JsonFiles.read(f));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            unreadable = true;
            BwLog.LOG.warn("Trainingsplan nicht lesbar: " + e);
            return null;
        }
    }

    /**
     * Writes through JsonFiles.writeAtomic. A write failure is only logged, and the caller keeps
     * working with its in-memory object.
     */
    private static synchronized void save(JsonObject o) {
        if (unreadable) return;
        try { JsonFiles.writeAtomic(file(), o.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Trainingsplan nicht gespeichert: " + e); }
    }

    /**
     * The message is handed to Minecraft as a lambda and checks for a player only when it runs, so
     * it is dropped silently if no player exists at that point.
     */
    private static void chat(net.minecraft.util.IChatComponent c) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(c);
        });
    }

    /** Chat-Ausgabe eines Textes mit Farbcodes. */
    private static void chat(String s) { chat(de.dranetor.client.gui.SignalText.component(s)); }

    /**
     * Builds a JSON array of strings in list order, for the drills field of each week.
     */
    private static com.google.gson.JsonArray arr(List<String> l) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for (String s : l) a.add(new com.google.gson.JsonPrimitive(s));
        return a;
    }

    /**
     * Reads a drills array back, in stored order.
     */
    private static List<String> strings(com.google.gson.JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    // --- Wochenstufen ------------------------------------------------------------

    private static final int[] WEEK_XP = {100, 150, 200, 300};
    /**
     * Runs needed per drill, indexed by week 0 to 3. For example, week 2 needs four runs of each
     * of its drills.
     */
    private static final int[] WEEK_COUNT = {3, 4, 3, 2};
    /**
     * Paid once, together with the week-4 XP, when the last week is completed.
     */
    private static final int BONUS_XP = 200;

    /** Die zwei größten Schwächen aus den letzten 20 Runden. */
    static List<CoachWeek.Focus> weaknesses() {
        // All stored coach rounds. Only the last twenty are used below, and subList gives a view
        // of fewer when fewer exist.
        List<JsonObject> all = CoachWeek.rounds(0, Long.MAX_VALUE);
        List<JsonObject> recent = all.subList(Math.max(0, all.size() - 20), all.size());
        Map<CoachWeek.Focus, Double> sev = new LinkedHashMap<>();
        for (CoachWeek.Focus f : CoachWeek.Focus.values()) {
            double a = CoachWeek.avg(f, recent);
            // With fewer than five rounds there is no reliable average, so fixed scores rank
            // DEATHS first, FINALS second and the rest at 0. Otherwise a higher-is-better focus
            // scores ref divided by the average, with the average floored at 0.05 so a zero cannot
            // divide. Example: ref 0.5 and average 0.25 give 2.0. A lower-is-better focus scores
            // average divided by ref, so average 3 against ref 2 gives 1.5.
            sev.put(f, recent.size() < 5
                    ? (f == CoachWeek.Focus.DEATHS ? 2 : f == CoachWeek.Focus.FINALS ? 1 : 0)
                    : (f.higher ? f.ref / Math.max(0.05, a) : a / f.ref));
        }
        List<CoachWeek.Focus> order = new ArrayList<>(sev.keySet());
        // Sorts descending by score. The sort is stable, so ties keep the enum order of Focus.
        Collections.sort(order, (x, y) -> Double.compare(sev.get(y), sev.get(x)));
        // Copies the first two entries so the result is not a view of the sorted list. This relies
        // on Focus having at least two values.
        return new ArrayList<>(order.subList(0, 2));
    }

    /**
     * Adds to the list without duplicates and keeps first-insertion order, so drills shared by
     * both foci appear once.
     */
    private static void add(List<String> l, String k) { if (!l.contains(k)) l.add(k); }

    /** Frischer Plan aus den aktuellen Schwächen; wird sofort gespeichert. */
    static JsonObject create() {
        List<CoachWeek.Focus> f = weaknesses();
        List<String> w1 = new ArrayList<>(), w2 = new ArrayList<>(),
                w3 = new ArrayList<>(), w4 = new ArrayList<>();
        // The first focus gets all of its drills in weeks 1 to 3, so it is trained the longest.
        for (String k : f.get(0).drills) { add(w1, k); add(w2, k); add(w3, k); }
        // Week 2 adds only the lead drill of the second focus. Week 3 then takes all of its
        // drills.
        add(w2, f.get(1).drills[0]);
        for (String k : f.get(1).drills) add(w3, k);
        // Void-Schwäche → Clutch-Technik in Woche 3, sonst Straight.
        add(w3, (f.get(0) == CoachWeek.Focus.VOID || f.get(1) == CoachWeek.Focus.VOID)
                ? "clutch" : "straight");
        add(w4, f.get(0).drills[0]);
        add(w4, f.get(1).drills[0]);
        // If both foci share the same lead drill, the dedup leaves one entry, and straight is
        // added so the exam still has two drills.
        if (w4.size() < 2) add(w4, "straight");

        JsonObject o = new JsonObject();
        // The creation time is the anchor for weekIndex and daysLeft, so recreating the plan
        // restarts week 1.
        o.addProperty("start", System.currentTimeMillis());
        o.addProperty("focus1", f.get(0).id);
        o.addProperty("focus2", f.get(1).id);
        com.google.gson.JsonArray weeks = new com.google.gson.JsonArray();
        List<List<String>> all = new ArrayList<>();
        all.add(w1); all.add(w2); all.add(w3); all.add(w4);
        for (int i = 0; i < 4; i++) {
            JsonObject w = new JsonObject();
            w.add("drills", arr(all.get(i)));
            // Per-drill run counts keyed by the drill name with variant digits removed. It starts
            // empty, and count reads a missing key as 0.
            w.add("prog", new JsonObject());
            w.addProperty("done", false);
            weeks.add(w);
        }
        o.add("weeks", weeks);
        // Skipped if the preceding load found the file unreadable.
        save(o);
        return o;
    }

    private static int weekIndex(JsonObject p) {
        // Whole days since the start, divided by seven. Example: 15 days gives 2, which is the
        // third week. Any value above 3 means the plan has run out.
        long days = (System.currentTimeMillis() - p.get("start").getAsLong()) / 86_400_000L;
        return (int) (days / 7);
    }

    private static int count(JsonObject w, String k) {
        JsonObject pr = w.getAsJsonObject("prog");
        return pr.has(k) ? pr.get(k).getAsInt() : 0;
    }

    /** Hat der Drill (oder die Clutch-Technik) in irgendeiner Variante Silber-Niveau? */
    private static boolean silver(String drill) {
        // Clutch is a camp technique, so its medal comes from TrainingCamp. Other drills pass if
        // any variant, such as kampf2 for kampf, has a best value whose medal is 2 or higher.
        if (drill.equals("clutch")) return TrainingCamp.medal("clutch") >= 2;
        for (Map.Entry<String, Double> e : TrainingDrills.allBests().entrySet()) {
            if (e.getKey().replaceAll("[0-9]+$", "").equals(drill)
                    && TrainingDrills.medal(e.getKey(), e.getValue()) >= 2) return true;
        }
        return false;
    }

    /**
     * A week is done when every listed drill has reached its run count. The exam week, index 3,
     * also needs silver for each drill.
     */
    private static boolean weekDone(JsonObject p, int i) {
        JsonObject w = p.getAsJsonArray("weeks").get(i).getAsJsonObject();
        for (String k : strings(w.getAsJsonArray("drills"))) {
            if (count(w, k) < WEEK_COUNT[i]) return false;
            if (i == 3 && !silver(k)) return false;
        }
        return true;
    }

    /** Zählt einen gespielten Drill für die aktuelle Planwoche. */
    static synchronized void onDrill(String key) {
        JsonObject p = load();
        if (p == null) return;
        // Runs after the fourth week no longer count.
        int weekNo = weekIndex(p);
        if (weekNo > 3) return;
        String drill = key.replaceAll("[0-9]+$", "");   // kampf2 → kampf
        JsonObject w = p.getAsJsonArray("weeks").get(weekNo).getAsJsonObject();
        // A week already marked done stops counting, so its XP cannot be paid twice. Drills that
        // are not in this week's list are ignored.
        if (w.get("done").getAsBoolean() || !strings(w.getAsJsonArray("drills")).contains(drill)) return;
        w.getAsJsonObject("prog").addProperty(drill, count(w, drill) + 1);
        // Checked after every increment. In week 4 a drill can reach its count and still fail the
        // check until silver is reached.
        if (weekDone(p, weekNo)) {
            w.addProperty("done", true);
            Career.xp(WEEK_XP[weekNo], "Trainingsplan Woche " + (weekNo + 1));
            chat("\u00a7g\u2714 \u00a7f" + tr("Trainingsplan: Woche " + (weekNo + 1)
                    + " geschafft! +" + WEEK_XP[weekNo] + " XP",
                    "Training plan: week " + (weekNo + 1) + " done! +" + WEEK_XP[weekNo] + " XP"));
            if (weekNo == 3) {
                Career.xp(BONUS_XP, "Trainingsplan geschafft");
                chat("\u00a76\u2605 \u00a7f" + tr("Dein 4-Wochen-Plan ist geschafft! Bonus +"
                        + BONUS_XP + " XP \u2013 /client plan neu f\u00fcr den n\u00e4chsten.",
                        "Your 4-week plan is complete! Bonus +"
                        + BONUS_XP + " XP \u2013 /client plan new for the next one."));
            }
        } else if (count(w, drill) == WEEK_COUNT[weekNo]) {
            chat("\u00a7g\u2714 \u00a7f" + Career.drillName(drill)
                    + tr(" \u2013 Plan-Ziel dieser Woche erreicht",
                    " \u2013 plan goal for this week reached"));
        }
        // The whole plan is written back, including the done flag, so a restart does not repeat
        // the reward.
        save(p);
    }

    // --- Karten-Brücke für das Trainingzentrum ----------------------------------

    /** Eine Wochenkarte für die UI: Titel, Status, Fortschritt je Drill. */
    public static final class Week {
        public String title;              // „Grundlagen" / „Vertiefen" …
        /**
         * Current is the running week, and past covers earlier weeks or every week once the plan
         * has run out.
         */
        public boolean done, current, past;
        public int xp, target;            // Wochen-XP, Zielanzahl je Drill
        public final List<String> drills = new ArrayList<>();
        public final List<Integer> counts = new ArrayList<>();
        /** Woche 4: hat der Drill bereits Silber-Niveau? */
        public final List<Boolean> silver = new ArrayList<>();
    }

    /** Plan-Wochen für die Trainingzentrum-Karte; legt bei Bedarf einen neuen Plan an. */
    public static List<Week> weeks() {
        JsonObject p = load();
        // A missing plan, or one that ran out unfinished, is replaced by a fresh one. A completed
        // plan past week 4 is kept and shown as all past.
        if (p == null || (weekIndex(p) > 3 && !allDone(p))) p = create();
        String[] titles = {tr("Grundlagen", "Basics"),
                tr("Vertiefen", "Deepen"),
                tr("Vollprogramm", "Full program"),
                tr("Pr\u00fcfung (Silber)", "Exam (silver)")};
        // The index is clamped so the current-week check still uses a valid week. The over flag
        // then marks all four weeks as past and none as current.
        int wi = Math.min(3, weekIndex(p));
        boolean over = weekIndex(p) > 3;
        List<Week> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            JsonObject w = p.getAsJsonArray("weeks").get(i).getAsJsonObject();
            Week v = new Week();
            v.title = titles[i];
            v.done = w.get("done").getAsBoolean();
            v.current = i == wi && !over;
            v.past = i < wi || over;
            v.xp = WEEK_XP[i];
            v.target = WEEK_COUNT[i];
            for (String k : strings(w.getAsJsonArray("drills"))) {
                v.drills.add(k);
                v.counts.add(count(w, k));
                // Silver is filled only for the exam week and is false elsewhere, so the lists
                // stay the same length.
                v.silver.add(i == 3 && silver(k));
            }
            out.add(v);
        }
        return out;
    }

    /** Die zwei Plan-Schwerpunkte als Zeile „Gegen: …". */
    public static String focusLine() {
        JsonObject p = load();
        if (p == null) return "";
        CoachWeek.Focus a = CoachWeek.Focus.of(p.get("focus1").getAsString());
        CoachWeek.Focus b = CoachWeek.Focus.of(p.get("focus2").getAsString());
        // An unknown stored focus id gives an empty line instead of a half-filled one.
        return (a == null || b == null) ? "" : (tr("Gegen: ", "Against: ") + a.label() + " + " + b.label());
    }

    /** Lokalisierter Anzeigename eines Plan-Drills. */
    public static String drillTitle(String drill) {
        return de.dranetor.client.core.Lang.t(Career.drillName(drill));
    }

    /** Neuer Plan aus den aktuellen Schwächen. */
    public static void renew() {
        // Asked for by the player, so the new plan replaces even an unreadable file.
        unreadable = false;
        create();
    }

    /** Tage bis zum Wochenwechsel. */
    public static int daysLeft() {
        JsonObject p = load();
        // Days left in the running week, from 1 to 7. Example: day 9 gives 9 mod 7 = 2, so 5 days
        // are left. Without a plan the result is 0.
        return p == null ? 0 : (int) (7 - ((System.currentTimeMillis()
                - p.get("start").getAsLong()) / 86_400_000L) % 7);
    }

    /** Drill direkt üben – über CoachWeek.practice wie im Coach. */
    public static void practice(String drill) {
        CoachWeek.practice(drill);
    }

    /**
     * Plan im Chat anzeigen – legt beim ersten Aufruf, auf Wunsch oder nach Ablauf
     * einen neuen an.
     */
    public static void show(boolean fresh) {
        JsonObject p = load();
        boolean expired = p != null && weekIndex(p) > 3 && !allDone(p);
        if (p == null || fresh || expired) {
            // The expiry notice is skipped when the player asked for a new plan anyway.
            if (expired && !fresh) chat("\u00a7e" + tr("Dein letzter Plan ist abgelaufen \u2013 "
                    + "hier ein neuer.", "Your last plan has expired \u2013 here is a new one."));
            // Only an explicit request clears the flag. An automatic first or expired plan does
            // not overwrite an unreadable file.
            if (fresh) unreadable = false;
            p = create();
            CoachWeek.Focus a = CoachWeek.Focus.of(p.get("focus1").getAsString());
            CoachWeek.Focus b = CoachWeek.Focus.of(p.get("focus2").getAsString());
            chat("\u00a78\u00bb \u00a7d" + tr("Neuer 4-Wochen-Plan", "New 4-week plan") + " \u00a77"
                    + tr("gegen: ", "against: ") + "\u00a7f" + a.label() + " \u00a77+ \u00a7f" + b.label());
        }
        int wi = Math.min(3, weekIndex(p));
        String[] titles = {tr("Grundlagen", "Basics"),
                tr("Vertiefen", "Deepen"),
                tr("Vollprogramm", "Full program"),
                tr("Pr\u00fcfung (Silber)", "Exam (silver)")};
        for (int i = 0; i < 4; i++) {
            JsonObject w = p.getAsJsonArray("weeks").get(i).getAsJsonObject();
            boolean done = w.get("done").getAsBoolean();
            // Each week gets a marker: a tick if done, an arrow for the current week, a cross for
            // a missed past week, and a dot for a future week.
            chat((done ? "\u00a7g\u2714 " : (i == wi ? "\u00a7e\u25b6 " : (i < wi ? "\u00a7h\u2718 " : "\u00a78\u00b7 ")))
                    + tr("Woche ", "Week ") + (i + 1) + " \u00a77" + titles[i]
                    + (done ? (" \u00a78(+" + WEEK_XP[i] + " XP)") : ""));
            // Done and past weeks show only their header line.
            if (done || i < wi) continue;
            for (String k : strings(w.getAsJsonArray("drills"))) {
                // The current week shows progress and a practice button per drill, plus the silver
                // state in the exam week. Future weeks list the drill names only.
                if (i == wi) {
                    net.minecraft.util.IChatComponent line = de.dranetor.client.gui.SignalText.component("   \u00a7f"
                            + count(w, k) + "/" + WEEK_COUNT[i]
                            + (i == 3 ? (silver(k) ? " \u00a7g\u2714 " : " \u00a77")
                            + tr("Silber", "silver") : "") + " ");
                    line.func_150257_a(CoachWeek.button(k));
                    chat(line);
                } else {
                    chat("   \u00a78" + Career.drillName(k));
                }
            }
        }
        // Uses the unclamped index, so an expired but completed plan points to /client plan new.
        if (weekIndex(p) > 3) chat("\u00a77" + tr("Der Plan ist vorbei \u2013 /client plan neu startet den n\u00e4chsten.",
                "The plan is over \u2013 /client plan new starts the next one."));
        else {
            // Same arithmetic as daysLeft.
            long left = 7 - ((System.currentTimeMillis() - p.get("start").getAsLong()) / 86_400_000L) % 7;
            chat("\u00a78" + tr("Diese Woche noch " + left + " Tage.", left + " days left this week."));
        }
    }

    /**
     * True only if every stored week has its done flag set.
     */
    private static boolean allDone(JsonObject p) {
        for (JsonElement e : p.getAsJsonArray("weeks"))
            if (!e.getAsJsonObject().get("done").getAsBoolean()) return false;
        return true;
    }
}
