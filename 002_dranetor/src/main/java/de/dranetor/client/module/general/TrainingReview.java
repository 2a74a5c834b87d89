/*
 * Builds a fourteen-day training review from the medal map and the progress log and writes it to
 * the player's chat. Each area is rated by combining its best medal per drill, the share of its
 * drills ever tried, and its run count in the window, and the result is drawn as a five-square
 * bar. An average of logged percentages gives a trend arrow. The area with the lowest rating is
 * then chosen, and its lowest-rated drill is offered as a jump button; debugSummary runs the same
 * rating as plain text.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

/**
 * Trainings-Bilanz der letzten 14 Tage: je Könnens-Bereich ein Wert aus
 * Medaillen-Stand (bester je Übung), Üben-Breite in diesem Bereich und
 * Lauf-Volumen. Dazu die schwächste Übung des schwächsten Bereichs, mit
 * Sprung-Knopf zur Übung.
 */
public final class TrainingReview {

    /**
     * Fourteen days in seconds, because since is computed from epoch seconds rather than
     * milliseconds.
     */
    private static final long WINDOW = 14 * 86400L;

    private TrainingReview() {
    }

    /**
     * Picks the German or English text from the current language setting at each call.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static final class Area {
        final String de, en;
        final String[] drills;
        Area(String de, String en, String... drills) {
            this.de = de;
            this.en = en;
            this.drills = drills;
        }
    }

    /**
     * Each drill name is a base key; medal and log keys are matched to it after trailing digits
     * are stripped, so "kampf2" counts for "kampf".
     */
    private static final Area[] AREAS = {
            new Area("Bauen & Bridgen", "Building & bridging",
                    "straight", "back", "diag", "tower", "parkour",
                    "stairbridge", "ladderup", "bridgerepair", "slalom", "descent"),
            new Area("Kampf & Aim", "Combat & aim",
                    "kampf", "kampfl", "kampfs", "ziele"),
            new Area("Verteidigung", "Defence",
                    "defend", "blockin", "blockinbed", "selfblock", "bedbreak",
                    "trap", "precision", "toolrun"),
            new Area("Reaktion & Items", "Reaction & items",
                    "wechsel", "mlg", "pearl", "tnt", "fireball", "bow",
                    "reactbuild"),
    };

    /** Übungsschlüssel für den Sprung-Knopf: Kampf-Varianten werden zu "kampf", "defend" zu "verteidigung". */
    static String practiceKey(String base) {
        // Covers "kampf", "kampfl" and "kampfs" alike, so every combat variant opens the same
        // drill.
        if (base.startsWith("kampf")) return "kampf";
        if (base.equals("defend")) return "verteidigung";
        return base;
    }

    private static final class Result {
        double score;   // medaillen 50 % + breite 30 % + volumen 20 %
        double trend;   // Mittel der Prozent-Werte aus dem Fortschritts-Log
        int runs;
        String weakest; // schwächste Übung im Bereich
        double medalAvg;
        double coverage;
    }

    /**
     * Rates one area; medals and the log are scanned in full for each drill, so the cost grows
     * with drills times entries.
     */
    private static Result rate(Area a, Map<String, Double> medals, long since) {
        Result r = new Result();
        double medalSum = 0;
        int tried = 0;
        double worst = Double.MAX_VALUE;
        for (String base : a.drills) {
            // Starts at 0 and keeps the maximum, so a drill without any medal contributes 0 to the
            // sum.
            double best = 0;
            for (Map.Entry<String, Double> e : medals.entrySet()) {
                if (e.getKey().replaceAll("\\d+$", "").equals(base)) {
                    best = Math.max(best, e.getValue());
                }
            }
            int runs = ProgressLog.runs(base, since);
            // Asks for runs since time 0, so a drill played only before the window still counts as
            // tried.
            boolean any = ProgressLog.runs(base, 0L) > 0 || best > 0;
            medalSum += best;
            tried += any ? 1 : 0;
            r.runs += runs;
            // An untried drill gets a -10 penalty, so it ranks below tried drills unless runs pull
            // it up; with the strict comparison, the first of equal drills wins.
            double need = (any ? 0 : -10) + best + runs * 0.05;
            if (need < worst) {
                worst = need;
                r.weakest = base;
            }
        }
        r.medalAvg = medalSum / a.drills.length;
        r.coverage = tried / (double) a.drills.length;
        // The medal average is divided by 3, so 3 is the full-medal level. Example: 10 drills,
        // average 1.5, 6 tried, 15 runs gives 0.25+0.18+0.1=0.53.
        r.score = 0.5 * (r.medalAvg / 3.0) + 0.3 * r.coverage
                + 0.2 * Math.min(1.0, r.runs / (3.0 * a.drills.length));
        List<Double> pcts = new ArrayList<>();
        // Takes every log row regardless of the window, so the trend spans the whole logged
        // history.
        for (ProgressLog.Row row : ProgressLog.rows()) {
            String b = row.key.replaceAll("\\d+$", "");
            for (String d : a.drills) {
                if (d.equals(b)) pcts.add(row.pct);
            }
        }
        double s = 0;
        for (double p : pcts) s += p;
        // No matching rows gives a trend of 0, which shows the neutral arrow.
        r.trend = pcts.isEmpty() ? 0 : s / pcts.size();
        return r;
    }

    private static String bar(double score) {
        // Rounds to the nearest fifth; a score of 0.53 becomes 3 filled squares out of 5.
        int n = (int) Math.round(score * 5);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            b.append(i < n ? "§g■" : "§8■");
        }
        return b.toString();
    }

    public static void show() {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player entity there is no chat to write to, so nothing is computed.
        if (mc.field_71439_g == null) {
            return;
        }
        long since = System.currentTimeMillis() / 1000L - WINDOW;
        Map<String, Double> medals = TrainingDrills.medalMap();
        int total = 0;
        Set<String> days = new HashSet<>();
        for (Area a : AREAS) {
            for (String base : a.drills) {
                total += ProgressLog.runs(base, since);
            }
        }
        // The day count comes from the log directly, while total counts only runs of drills listed
        // in the areas.
        days.addAll(ProgressLog.daysSince(since));
        mc.field_71439_g.func_145747_a(SignalText.component("§8» §b[" + tr("Bilanz", "Review") + "] §7" + tr("Training der letzten 14 Tage: ", "Training of the last 14 days: ") + "§f"
                + total + " " + tr("Läufe an ", "runs on ") + days.size() + " " + tr("Tagen", "days")));
        Area weakArea = null;
        Result weakRes = null;
        for (Area a : AREAS) {
            Result r = rate(a, medals, since);
            // Trends within ±3 inclusive show the sideways arrow.
            String arrow = r.trend > 3 ? "§g▲" : r.trend < -3 ? "§h▼" : "§e►";
            mc.field_71439_g.func_145747_a(SignalText.component(String.format(Locale.ROOT,
                    "§f%-17s %s §7%s %s §8· %d %s · %s%.0f%% %s",
                    Lang.english() ? a.en : a.de, bar(r.score), tr("Medaillen ", "medals "),
                    String.format(Locale.ROOT, "%.1f/3", r.medalAvg),
                    r.runs, tr("Läufe", "runs"), r.trend >= 0 ? "+" : "", r.trend, arrow)));
            // The strict comparison keeps the earlier area when two scores are equal.
            if (weakRes == null || r.score < weakRes.score) {
                weakRes = r;
                weakArea = a;
            }
        }
        // This hint is printed after the area lines, which are still shown with zero runs.
        if (total == 0) {
            mc.field_71439_g.func_145747_a(SignalText.component("§7"
                    + tr("Noch kein Training in den letzten 14 Tagen – fang mit einer Übung unten an.",
                         "No training in the last 14 days – start with a drill below.")));
        }
        if (weakArea != null && weakRes.weakest != null) {
            String base = weakRes.weakest;
            // Runs since time 0 separate a never-played drill from one that has merely scored low.
            String why = ProgressLog.runs(base, 0L) == 0
                    ? tr("noch nie gespielt", "never played")
                    : tr("deine schwächste Übung hier", "your weakest drill here");
            ChatComponentText line = SignalText.component("§8» §b[" + tr("Bilanz", "Review") + "] §7" + tr("Größter Hebel: ", "Biggest lever: ") + "§f"
                    + (Lang.english() ? weakArea.en : weakArea.de) + " §8– ");
            // The button is keyed by practiceKey, so combat variants and "defend" map to their
            // drill keys.
            line.func_150257_a(CoachWeek.button(practiceKey(base)))
                    .func_150257_a(SignalText.component(" §7(" + why + ")"));
            mc.field_71439_g.func_145747_a(line);
        }
    }

    /**
     * Kurzfassung der Bewertung: Wert und schwächste Übung je Bereich.
     */
    public static String debugSummary() {
        // Uses the same window and rating as show but always gives German area names, with the
        // score to two decimals.
        long since = System.currentTimeMillis() / 1000L - WINDOW;
        Map<String, Double> medals = TrainingDrills.medalMap();
        StringBuilder sb = new StringBuilder();
        for (Area a : AREAS) {
            Result r = rate(a, medals, since);
            sb.append(a.de).append(": ")
                    .append(String.format(Locale.ROOT, "%.2f", r.score))
                    .append(" schwächste ").append(r.weakest).append(" | ");
        }
        return sb.toString();
    }
}
