/*
 * Compares a finished real round with the average of recent stored history rounds and posts one
 * line to the round report under the lernen key. store writes the per-round metric values into a
 * history entry as extra keys. afterRound reads the entries from RoundTrend.all(), drops the last
 * one as this round's own, and averages each metric over up to ten earlier non-sim entries. Each
 * metric is scored against its average, and the list is sorted by score. The worst and best scores
 * make the line, and the hover shows all of them.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;

/** Rundenbericht-Erweiterung: vergleicht die aktuelle Runde mit deinem Schnitt der letzten
 *  Runden und sagt in einer Zeile, wo du heute über-/unterdurchschnittlich warst. */
final class RoundInsights {

    private RoundInsights() {}

    // Kurzform für die UI-Sprachen.
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    private static final int WINDOW = 10;  // Vergleichsfenster: letzte 10 gespeicherte Runden
    private static final int MIN_ROUNDS = 3; // Mindestzahl vergleichbarer Runden

    /** Eine Kennzahl mit Vergleichsregel: {@code lowerBetter} dreht das Vorteils-Vorzeichen,
     *  {@code minDiff} ist die absolute Mindestabweichung, unter der man „wie im Schnitt" sagt. */
    static final class Metric {
        final String key, de, en, unit;
        final boolean lowerBetter;
        final double minDiff;
        /**
         * cur stays NaN when a round lacks the value. avg and n are set only in afterRound, once
         * at least MIN_ROUNDS past entries carry the key, so n 0 means no comparison.
         */
        double cur = Double.NaN, avg;
        int n;

        Metric(String key, String de, String en, String unit, boolean lowerBetter, double minDiff) {
            this.key = key; this.de = de; this.en = en; this.unit = unit;
            this.lowerBetter = lowerBetter; this.minDiff = minDiff;
        }

        /** Vorteil pro Kennzahl: >0 besser als Schnitt, <0 schlechter (relativ zum Skalierwert). */
        double score() {
            // Example for armor (lower better, minDiff 12): avg 60 and cur 40 give gain 20 and
            // score 20 / max(60, 24) = 0.33.
            double gain = lowerBetter ? (avg - cur) : (cur - avg);
            if (Math.abs(gain) < minDiff) return 0; // im Rauschen: keine Aussage
            // The minDiff * 2 floor keeps small averages from inflating the ratio: deaths avg 0.5
            // and cur 2 give -1.5 / 2 = -0.75 instead of -3.
            return gain / Math.max(Math.abs(avg), minDiff * 2);
        }

        String name() { return tr(de, en); }
        String fmt(double v) {
            // Every metric built in metrics() uses "s" or an empty unit, so all values show as
            // whole numbers; 27.6 becomes 28.
            return unit.equals("s") || unit.isEmpty() ? String.valueOf(Math.round(v))
                    : String.format(Locale.ROOT, "%.1f", v);
        }
        String text() { return name() + " " + fmt(cur) + unit + " \u00a78(" + tr("Schnitt ", "avg ") + fmt(avg) + unit + ")"; }
    }

    static List<Metric> metrics() {
        List<Metric> l = new ArrayList<Metric>();
        l.add(new Metric("armor",  "Rüstung gekauft nach", "Armor bought after", "s", true, 12));
        l.add(new Metric("sword",  "Schwert gekauft nach", "Sword bought after", "s", true, 15));
        l.add(new Metric("deaths", "Tode",                  "Deaths",           "", true, 1));
        l.add(new Metric("kills",  "Kills",                "Kills",            "", false, 2));
        l.add(new Metric("finals", "Final Kills",          "Final kills",      "", false, 1));
        l.add(new Metric("ironpm", "Eisen pro Minute",     "Iron per minute",  "", false, 4));
        l.add(new Metric("bedlost","Bett gehalten bis",    "Bed held until",   "s", false, 40));
        return l;
    }

    /** Befüllt {@code ms} mit den Kennzahlen aus einer Runde (NaN = Messpunkt fehlt). */
    private static void fill(List<Metric> ms, AiCoach.RoundLog r) {
        for (Metric m : ms) {
            switch (m.key) {
                // Times of 0 or less count as not reached and become NaN, so they are left out of
                // both storing and averaging.
                case "armor":   m.cur = r.firstArmorSec > 0 ? r.firstArmorSec : Double.NaN; break;
                case "sword":   m.cur = r.firstSwordSec > 0 ? r.firstSwordSec : Double.NaN; break;
                case "deaths":  m.cur = r.deaths.size(); break;
                case "kills":   m.cur = r.kills; break;
                case "finals":  m.cur = r.finals; break;
                // Rounds of 120 s or less give no rate; 300 iron over 600 s gives 30 per minute.
                case "ironpm":  m.cur = r.durationSec > 120 ? r.collected[0] * 60.0 / r.durationSec : Double.NaN; break;
                case "bedlost": m.cur = r.bedLostSec > 0 ? r.bedLostSec : Double.NaN; break;
            }
        }
    }

    /** Hängt die Vergleichs-Kennzahlen an den Verlaufseintrag (kompakte Extrafelder). */
    static void store(com.google.gson.JsonObject o, AiCoach.RoundLog r) {
        List<Metric> ms = metrics();
        fill(ms, r);
        for (Metric m : ms) {
            // Kills, deaths and finals are not written here, so afterRound can average them only
            // from entries that carry those exact keys.
            if (Double.isNaN(m.cur) || m.key.equals("deaths") || m.key.equals("kills") || m.key.equals("finals")) continue;
            o.addProperty(m.key, Math.round(m.cur * 10) / 10.0);
        }
    }

    /** Vergleicht eine echte, mindestens zwei Minuten lange Runde mit den letzten gespeicherten
     *  Runden und hängt das Ergebnis an den Rundenbericht – Details im Hover. */
    static void afterRound(AiCoach.RoundLog r) {
        if (r.sim || r.durationSec < 120) return;
        List<com.google.gson.JsonObject> all = new ArrayList<com.google.gson.JsonObject>();
        for (com.google.gson.JsonObject o : RoundTrend.all()) if (!(o.has("sim") && o.get("sim").getAsBoolean())) all.add(o);
        // Dropping the last entry relies on this round's entry having been added before afterRound
        // runs.
        if (!all.isEmpty()) all.remove(all.size() - 1); // Eintrag dieser Runde (letzter) ausschließen
        List<com.google.gson.JsonObject> past = all.subList(Math.max(0, all.size() - WINDOW), all.size());
        if (past.size() < MIN_ROUNDS) {
            RoundReport.send("lernen", "\u00a7e", SignalText.component("\u00a77" + tr(
                    "Noch " + (MIN_ROUNDS - past.size()) + " Runden, dann vergleicht der Client dich mit deinem Schnitt",
                    (MIN_ROUNDS - past.size()) + " more rounds until the client compares you with your average")));
            return;
        }

        List<Metric> ms = metrics();
        fill(ms, r);
        for (Metric m : ms) {
            if (Double.isNaN(m.cur)) continue;
            double sum = 0; int n = 0;
            for (com.google.gson.JsonObject o : past) if (o.has(m.key)) { sum += o.get(m.key).getAsDouble(); n++; }
            // A metric whose key appears in fewer than three past entries keeps n 0 and is dropped
            // below.
            if (n < MIN_ROUNDS) continue;
            m.avg = sum / n; m.n = n;
        }
        // auswerten, was genug Vergleich hat
        List<Metric> used = new ArrayList<Metric>();
        for (Metric m : ms) if (!Double.isNaN(m.cur) && m.n >= MIN_ROUNDS) used.add(m);
        if (used.isEmpty()) return;
        // Ascending score puts the worst deviations first and the best last, which the two loops
        // below depend on.
        java.util.Collections.sort(used, new java.util.Comparator<Metric>() {
            public int compare(Metric a, Metric b) { return Double.compare(a.score(), b.score()); }
        });

        // eine Zeile: die zwei größten Abweichungen nach unten + der eine deutliche Höhepunkt
        StringBuilder line = new StringBuilder(), tip = new StringBuilder();
        int weak = 0;
        for (Metric m : used) {
            // Because of the sort, the first two scores under -0.15 are the two largest
            // shortfalls.
            if (m.score() < -0.15 && weak < 2) {
                line.append(line.length() > 0 ? " \u00a77\u00b7 " : "").append("\u00a7h\u25bc \u00a7f").append(m.text());
                weak++;
            }
        }
        // With a single usable metric, best may also be the weak one; its score is then not above
        // 0.15, so it is not added twice.
        Metric best = used.get(used.size() - 1);
        if (best.score() > 0.15) line.append(line.length() > 0 ? " \u00a77\u00b7 " : "").append("\u00a7g\u25b2 \u00a7f").append(best.text());
        for (Metric m : used) {
            // The hover lists every compared metric, marked up or down, or with an arrow when its
            // score lies within ±0.15.
            tip.append(tip.length() > 0 ? "\n" : "").append(m.score() > 0.15 ? "\u00a7g\u25b2 " : (m.score() < -0.15 ? "\u00a7h\u25bc " : "\u00a77\u2192 "))
                    .append("\u00a7f").append(m.text());
        }
        if (line.length() == 0) line.append("\u00a77").append(tr("Eine Runde wie dein Schnitt \u2013 nichts fällt auf", "A round like your average \u2013 nothing stands out"));
        net.minecraft.util.ChatComponentText comp = SignalText.component(line.toString());
        comp.func_150256_b().func_150209_a(new net.minecraft.event.HoverEvent(net.minecraft.event.HoverEvent.Action.SHOW_TEXT,
                SignalText.component("\u00a7e" + tr("Diese Runde gegen deine letzten ", "This round vs. your last ") + past.size() + "\n" + tip)));
        // Sent under lernen, which RoundReportModule ties to its LEARN toggle.
        RoundReport.send("lernen", "\u00a7e", comp);
    }
}
