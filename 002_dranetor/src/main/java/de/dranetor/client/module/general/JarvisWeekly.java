/*
 * Builds a weekly report from the round archive. build keeps only rounds with an empty sharedBy
 * and splits them by their age (now minus id, in milliseconds) into the last 7 days and the 7 days
 * before. It sums both groups into Stats and loads each current-week round to tally error
 * categories from its deaths. It then fills the chat list with formatted lines and returns a
 * spoken summary. report runs build on a daemon thread and passes both results to the client
 * thread through the scheduling call; the busy flag drops requests that arrive while one is
 * running.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyLines;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** Jarvis-Wochenbericht aus dem Runden-Archiv (letzte 7 Tage): Siege-Trend gegenüber der Vorwoche, Werte pro Runde, häufigste Fehler und Lektionen. */
public final class JarvisWeekly {

    /**
     * One day in milliseconds, matching the millisecond difference now - e.id.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Set before the worker starts and reset in the worker's finally, even when build throws.
     */
    private static volatile boolean busy;

    private JarvisWeekly() {
    }

    /** Schlüssel der aktuellen Kalenderwoche (Jahr-KW). */
    static String weekKey() {
        Calendar c = Calendar.getInstance(java.util.Locale.GERMANY);
        // Week numbering follows the German locale's calendar rules. The key is the year, a dash,
        // and the week number without zero padding.
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.WEEK_OF_YEAR);
    }

    private static final class Stats {
        int rounds, wins, score, kills, finals, beds, deaths;
        void add(RoundArchive.Entry e) {
            rounds++;
            wins += e.won ? 1 : 0;
            score += e.score;
            kills += e.kills;
            finals += e.finals;
            beds += e.beds;
            deaths += e.deaths;
        }
        int winPct() {
            // Rounded, not truncated: 2 wins out of 3 rounds gives 66.67, reported as 67.
            return rounds == 0 ? 0 : Math.round(100f * wins / rounds);
        }
        int avgScore() {
            // Integer division truncates: a total of 250 over 3 rounds gives 83.
            return rounds == 0 ? 0 : score / rounds;
        }
        float per(int v) {
            // Returns a float average, for example 7 kills over 3 rounds gives about 2.33, printed
            // later as 2.3.
            return rounds == 0 ? 0 : v / (float) rounds;
        }
    }

    /** Eigene Runden der letzten 7 Tage. */
    static int roundsThisWeek() {
        // Uses the same own-rounds and 7-day rule as build, so the count matches week.rounds.
        long now = System.currentTimeMillis();
        int n = 0;
        for (RoundArchive.Entry e : RoundArchive.list())
            if (e.sharedBy.isEmpty() && now - e.id < 7 * DAY)
                n++;
        return n;
    }

    /** Baut den Wochenbericht im Hintergrund, zeigt ihn im Chat und spricht ihn bei voice=true. */
    public static void report(boolean voice) {
        if (busy)
            return;
        busy = true;
        Thread t = new Thread(() -> {
            try {
                List<String> chat = new ArrayList<>();
                String spoken = build(chat);
                // The player null check skips only the chat output, for example outside a world;
                // the spoken text is still played when voice is true.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (Minecraft.func_71410_x().field_71439_g != null)
                        for (String l : chat)
                            Minecraft.func_71410_x().field_71439_g.func_145747_a(SignalText.component(l));
                    if (voice)
                        Jarvis.say(spoken);
                });
            } finally {
                busy = false;
            }
        }, "BwClient-Wochenbericht");
        t.setDaemon(true);
        t.start();
    }

    /** Füllt chat mit den Chat-Zeilen (Farb-Codes) und liefert den Sprechtext. */
    public static String build(List<String> chat) {
        long now = System.currentTimeMillis();
        Stats week = new Stats(), before = new Stats();
        List<RoundArchive.Entry> mine = new ArrayList<>(); // diese Woche, selbstgespielt
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (!e.sharedBy.isEmpty())
                continue; // geteilte Runden kommen von anderen
            long age = now - e.id;
            if (age < 7 * DAY) {
                week.add(e);
                mine.add(e);
            } else if (age < 14 * DAY)
                before.add(e);
        }
        // Shared by both branches: the empty-week report and the full report.
        String head = "\u00A78\u00BB \u00A7b\u00A7lJarvis-Wochenbericht \u00A78(" + Jarvis.tr("letzte 7 Tage", "last 7 days") + ")";
        // With no rounds this week nothing is loaded from disk, and the comparison week is
        // ignored.
        if (week.rounds == 0) {
            chat.add(head);
            chat.add("\u00A78\u00BB \u00A77" + Jarvis.tr("Diese Woche keine gespeicherte Runde.", "No saved round this week."));
            return Jarvis.tr("Diese Woche habe ich noch keine Runde von dir gesehen.", "I haven't seen a game from you this week.");
        }
        // Insertion order plus the stable List.sort keeps equal counts in the order they were
        // first seen.
        Map<String, Integer> errors = new LinkedHashMap<>();
        for (RoundArchive.Entry e : mine) { // Fehlersignale aus den gespeicherten Runden
            // Rounds whose data can't be loaded are skipped silently and add no errors.
            RoundArchive.Loaded l = RoundArchive.load(e.id);
            if (l == null || l.round == null)
                continue;
            for (AiCoach.Death d : l.round.deaths) {
                String c = d.cause == null ? "" : d.cause.toLowerCase(java.util.Locale.ROOT);
                // Void is checked first, so a cause that contains both "void" and "bow" counts
                // only as void. One death can still add several categories, such as early and
                // final.
                if (c.contains("void"))
                    count(errors, Jarvis.tr("Ins Void geschlagen", "Knocked into the void"));
                else if (c.contains("bogen") || c.contains("bow") || c.contains("pfeil") || c.contains("arrow"))
                    count(errors, Jarvis.tr("Vom Bogen erwischt", "Caught by bows"));
                // A null resources array becomes all zeros and never triggers the
                // unspent-resources count. Otherwise at least four elements are required.
                int[] r = d.resources == null ? new int[4] : d.resources;
                if (r[0] >= 24 || r[1] >= 8 || r[2] >= 4 || r[3] >= 3) // mindestens 24 / 8 / 4 / 3
                    count(errors, Jarvis.tr("Mit unausgegebenen Ressourcen gestorben", "Died with unspent resources"));
                if (d.sec < 180) // 3 Min.
                    count(errors, Jarvis.tr("Sehr früh gestorben (vor Minute 3)", "Died very early (before minute 3)"));
                if (d.finalDeath)
                    count(errors, Jarvis.tr("Final-Tod ohne Bett", "Final death without bed"));
            }
        }
        List<Map.Entry<String, Integer>> top = new ArrayList<>(errors.entrySet());
        // Sorts by count, highest first. Subtraction can't overflow because counts are small
        // positive numbers.
        top.sort((a, b) -> b.getValue() - a.getValue());

        // Chat
        chat.add(head);
        // A trend arrow appears only when last week had rounds. The grade comes from the truncated
        // average score.
        chat.add("\u00A78\u00BB \u00A77" + Jarvis.tr("Runden ", "Games ") + "\u00A7f" + week.rounds + trend(week.rounds, before.rounds, before.rounds > 0)
                + "\u00A77 \u00B7 " + Jarvis.tr("Siege ", "Wins ") + "\u00A7f" + week.winPct() + "%" + trend(week.winPct(), before.winPct(), before.rounds > 0)
                + "\u00A77 \u00B7 " + Jarvis.tr("Note ", "Grade ") + AiCoach.gradeColor(AiCoach.grade(week.avgScore())) + AiCoach.grade(week.avgScore()));
        // Locale.ROOT forces a decimal point regardless of the system locale.
        chat.add("\u00A78\u00BB \u00A77" + Jarvis.tr("Pro Runde: ", "Per game: ")
                + String.format(java.util.Locale.ROOT, "\u00A7f%.1f \u00A77Kills \u00B7 \u00A7f%.1f \u00A77Finals \u00B7 \u00A7f%.1f \u00A77%s \u00B7 \u00A7f%.1f \u00A77%s",
                        week.per(week.kills), week.per(week.finals), week.per(week.beds), Jarvis.tr("Betten", "beds"),
                        week.per(week.deaths), Jarvis.tr("Tode", "deaths")));
        if (!top.isEmpty()) {
            chat.add("\u00A78\u00BB \u00A7h" + Jarvis.tr("Häufigste Fehler:", "Most common mistakes:"));
            // Shows at most the three most frequent errors.
            for (int i = 0; i < Math.min(3, top.size()); i++)
                chat.add("\u00A78\u00BB   \u00A7f" + (i + 1) + ". " + top.get(i).getKey() + " \u00A78\u00D7" + top.get(i).getValue());
        }
        // Only the first lesson is shown.
        List<String> lessons = JarvisMemory.lessons();
        if (!lessons.isEmpty())
            chat.add("\u00A78\u00BB \u00A7b" + Jarvis.tr("Gelernt: ", "Learned: ") + "\u00A77" + lessons.get(0));
        if (Ausbildung.ENABLED.on()) { // Trainingsvorschlag nur mit aktivem Ausbildungs-Modul
            String plan = Ausbildung.weeklyPlanText();
            if (!plan.isEmpty())
                chat.add("\u00A78\u00BB \u00A76" + Jarvis.tr("Vorschlag f\u00FCr diese Woche: ", "Suggestion for this week: ") + "\u00A7f" + plan
                        + " \u00A78\u00B7 \u00A77" + AscyLines.line("training_start"));
        }

        // Sprechtext
        StringBuilder s = new StringBuilder();
        s.append(Jarvis.tr("Dein Wochenbericht: ", "Your weekly report: ")).append(week.rounds).append(Jarvis.tr(" Runden, ", " games, "))
                .append(week.winPct()).append(Jarvis.tr(" Prozent Siege", " percent wins"));
        if (before.rounds > 0) {
            // The difference is in percentage points with a margin of 3: 55 vs 50 gives 5,
            // "better"; 52 vs 50 gives 2, "similar"; 46 vs 50 gives -4, "worse".
            int d = week.winPct() - before.winPct();
            s.append(d > 3 ? Jarvis.tr(", besser als letzte Woche", ", better than last week")
                    : d < -3 ? Jarvis.tr(", etwas schlechter als letzte Woche", ", a bit worse than last week")
                    : Jarvis.tr(", ähnlich wie letzte Woche", ", similar to last week"));
        }
        s.append(". ");
        if (!top.isEmpty())
            s.append(Jarvis.tr("Dein häufigster Fehler: ", "Your most common mistake: ")).append(top.get(0).getKey()).append(". ");
        // A win rate of exactly 50 already counts as a strong week.
        s.append(week.winPct() >= 50 ? Jarvis.tr("Starke Woche.", "Strong week.") : Jarvis.tr("Da geht noch mehr – ich helfe dir.", "There's more in you – I'll help."));
        return s.toString();
    }

    private static void count(Map<String, Integer> m, String k) {
        Integer n = m.get(k);
        // Starts a missing key at 1; otherwise adds 1.
        m.put(k, n == null ? 1 : n + 1);
    }

    private static String trend(int now, int before, boolean has) {
        // No arrow when there is no data from the prior week or the values are equal. Otherwise an
        // up arrow for higher, a down arrow for lower.
        if (!has || now == before)
            return "";
        return now > before ? " \u00A7g\u25B2" : " \u00A7h\u25BC";
    }

}
