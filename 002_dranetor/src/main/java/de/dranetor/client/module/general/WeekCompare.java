/*
 * Buckets the round history by age into the last seven days and the seven days before, sums each
 * window in a Sum, and prints per-round averages in chat with colored deltas against the earlier
 * window. show() reads RoundTrend.all() on each call and skips rounds marked sim or lacking a
 * time. It stops with a notice when the current window is empty. delta() picks the color, and a
 * rise counts as good for every row except deaths.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Vergleicht aus der Runden-History die letzten 7 Tage mit den 7 Tagen davor –
 * Siegquote, Kills, Finals, Betten, Tode pro Runde. Simulierte Runden zählen nicht.
 */
public final class WeekCompare {
    /**
     * One day in milliseconds. The windows are 7*DAY and 14*DAY counted back from the current
     * time, not calendar weeks.
     */
    private static final long DAY = 86_400_000L;

    private WeekCompare() {}

    private static String tr(String de, String en) {return Lang.english() ? en : de;}

    /** Summe der Runden eines Zeitfensters. */
    private static final class Sum {
        int rounds, wins, kills, finals, beds, deaths;

        /**
         * Counts one round. A missing won flag counts as a loss, and missing counters count as 0
         * through num.
         */
        void add(JsonObject o) {
            rounds++;
            wins += o.has("won") && o.get("won").getAsBoolean() ? 1 : 0;
            kills += num(o, "kills");
            finals += num(o, "finals");
            beds += num(o, "beds");
            deaths += num(o, "deaths");
        }

        /**
         * Average per round, or 0 for an empty window, so callers never divide by zero.
         */
        double per(int v) { return rounds == 0 ? 0 : (double) v / rounds; }
    }

    private static int num(JsonObject o, String k) {return o.has(k) ? o.get(k).getAsInt() : 0;}

    /** +x.x bzw. −x.x als Delta-Text; „besser" heißt je nach Zahl höher oder niedriger. */
    private static String delta(double now, double before, boolean upIsGood) {
        double d = now - before;
        // Differences under 0.05 would print as 0.0 at one decimal, so they show as a neutral ±0
        // instead.
        if (Math.abs(d) < 0.05) return "§7±0";
        // A rise is good when upIsGood is set, and a fall is good otherwise. For example, deaths
        // of 3.0 now and 2.0 before give d=1.0 and good=false, printed in §h as +1.0. Negative
        // values get their minus sign from format.
        boolean good = (d > 0) == upIsGood;
        return (good ? "§g" : "§h") + (d > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f", d);
    }

    /** Gibt den Wochenvergleich im Chat aus. */
    public static void show() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        long now = System.currentTimeMillis();
        Sum cur = new Sum(), prev = new Sum();
        for (JsonObject o : RoundTrend.all()) {
            if (o.has("sim") && o.get("sim").getAsBoolean()) continue; // nur echte Runden
            if (!o.has("time")) continue;
            // A timestamp in the future gives a negative age and lands in the current window.
            long age = now - o.get("time").getAsLong();
            if (age < 7 * DAY) cur.add(o);
            else if (age < 14 * DAY) prev.add(o);
        }
        if (cur.rounds == 0) {
            mc.field_71439_g.func_145747_a(SignalText.component("§h[Ascend] "
                    + tr("In den letzten 7 Tagen keine echte Runde.", "No real round in the last 7 days.")));
            return;
        }
        mc.field_71439_g.func_145747_a(SignalText.component("§8» §b" + tr("Diese Woche ", "This week ")
                + "§7(" + cur.rounds + tr(" Runden", " rounds") + ", "
                + (prev.rounds == 0 ? tr("davor keine", "none before") : tr("davor ", "before ") + prev.rounds) + ")"));
        String[] names = {tr("Siegquote %", "Win rate %"), tr("Kills / Runde", "Kills / round"),
                tr("Finals / Runde", "Finals / round"), tr("Betten / Runde", "Beds / round"),
                tr("Tode / Runde", "Deaths / round")};
        // Dividing by cur.rounds needs no guard because it is nonzero here. For example, 3 wins in
        // 8 rounds give 37.5.
        double[] a = {100.0 * cur.wins / cur.rounds, cur.per(cur.kills), cur.per(cur.finals),
                cur.per(cur.beds), cur.per(cur.deaths)};
        double[] b = {prev.rounds == 0 ? 0 : 100.0 * prev.wins / prev.rounds, prev.per(prev.kills),
                prev.per(prev.finals), prev.per(prev.beds), prev.per(prev.deaths)};
        // Index 4 is deaths, where lower is better, so it passes upIsGood=false. Deltas are left
        // out entirely when the previous window has no rounds.
        for (int i = 0; i < names.length; i++)
            mc.field_71439_g.func_145747_a(SignalText.component(" §e" + names[i] + " §f"
                    + String.format(Locale.ROOT, "%.1f", a[i])
                    + (prev.rounds == 0 ? "" : " §8(" + delta(a[i], b[i], i != 4) + "§8)")));
    }
}
