/*
 * Builds the player's progress views from data other parts already store. These views are a
 * comparison of early and recent real rounds, a time-sorted list of first moments and milestones,
 * and per-month summaries. realRoundsAsc() supplies the same filtered, id-ordered round list to
 * all three, and Acc sums round stats for the comparison and the monthly view. Texts go through
 * Lang.tr in German or English.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dein Weg: Vorher-Nachher, Meilensteine und Monatsverlauf – aus dem, was
 *  Archiv, Ranked, Erfolge und Ascy ohnehin speichern. */
public final class DeinWeg {
    private DeinWeg() {}

    /** Datenpunkte, damit ein Vorher-Nachher überhaupt etwas sagt. */
    public static final int MIN_ROUNDS = 10;

    private static String tr(String de, String en) { return Lang.tr(de, en); }


    // ── Vorher vs. jetzt ─────────────────────────────────────

    /** Ein Vergleichspaar: früher → heute. */
    public static final class Compare {
        public final String label;
        public final float then, now;
        public final boolean percent; // Prozentwert → größere Schwelle für „gleich geblieben"
        Compare(String label, float then, float now, boolean percent) {
            this.label = label; this.then = then; this.now = now; this.percent = percent;
        }
        public float diff() { return now - then; }
        /** Satz für die Kachel – positiv formuliert, auch wenn es runter ging. */
        public String line() {
            float d = diff();
            // Percent values need a change of 2 points and others a change of 0.05 to count. For
            // example, a win rate going from 50 to 51.5 counts as stayed the same.
            if (Math.abs(d) < (percent ? 2 : 0.05f)) return tr("etwa gleich geblieben", "stayed about the same");
            boolean up = d > 0;
            // Both directions are worded encouragingly; only the text differs.
            return up ? DeinWeg.tr("Aufwärts – schön zu sehen!", "Going up – nice to see!")
                    : DeinWeg.tr("Aufwärts geht's wieder, schau dir die Tipps vom Coach an.", "It'll pick back up, check the coach's tips.");
        }
    }

    /**
     * Sums round stats. kd() divides by at least 1, so 7 kills and 0 deaths give 7.0, and the
     * other rates return 0 for no rounds.
     */
    private static final class Acc {
        int rounds, wins, kills, deaths, finals, beds;
        void add(RoundArchive.Entry e) {
            rounds++; wins += e.won ? 1 : 0; kills += e.kills; deaths += e.deaths;
            finals += e.finals; beds += e.beds;
        }
        float win() { return rounds == 0 ? 0 : 100f * wins / rounds; }
        float kd() { return kills / (float) Math.max(1, deaths); }
        float finalsPerRound() { return rounds == 0 ? 0 : finals / (float) rounds; }
        float bedsPerRound() { return rounds == 0 ? 0 : beds / (float) rounds; }
    }

    private static List<RoundArchive.Entry> realRoundsAsc() {
        List<RoundArchive.Entry> out = new ArrayList<>();
        // Only real rounds count: not simulated and not shared. Sorting by id gives time order,
        // since monthly() treats ids as epoch milliseconds.
        for (RoundArchive.Entry e : RoundArchive.list()) if (!e.sim && (e.sharedBy == null || e.sharedBy.isEmpty())) out.add(e);
        out.sort(Comparator.comparingLong(e -> e.id));
        return out;
    }

    /** Vergleich der ersten Runden mit den letzten – null bevor genug da ist. */
    public static List<Compare> thenVsNow() {
        List<RoundArchive.Entry> all = realRoundsAsc();
        if (all.size() < MIN_ROUNDS) return null;
        // take is at most half the rounds, so the two windows never overlap. With 13 rounds take
        // is 6 and the middle round is unused; from 40 rounds on, take is 20.
        int take = Math.min(20, all.size() / 2);
        Acc then = new Acc(), now = new Acc();
        for (int i = 0; i < take; i++) then.add(all.get(i));
        for (int i = all.size() - take; i < all.size(); i++) now.add(all.get(i));
        List<Compare> out = new ArrayList<>();
        out.add(new Compare(tr("Siegquote", "Win rate"), then.win(), now.win(), true));
        out.add(new Compare("K/D", then.kd(), now.kd(), false));
        out.add(new Compare(tr("Final Kills/Runde", "Final kills/game"), then.finalsPerRound(), now.finalsPerRound(), false));
        out.add(new Compare(tr("Betten/Runde", "Beds/game"), then.bedsPerRound(), now.bedsPerRound(), false));
        return out;
    }

    // ── Erste Momente ────────────────────────────────────────

    public static final class Milestone {
        public final long at;     // Datum (Runden-ID / Unlock-Zeit)
        public final String icon; // Icon-Name
        public final String text;
        Milestone(long at, String icon, String text) { this.at = at; this.icon = icon; this.text = text; }
    }

    public static List<Milestone> milestones() {
        List<Milestone> out = new ArrayList<>();
        List<RoundArchive.Entry> all = realRoundsAsc();
        // Rounds are in ascending order, so the first matching round is the earliest one, and the
        // break keeps only that one.
        if (!all.isEmpty()) out.add(new Milestone(all.get(0).id, "play", tr("Erste Bedwars-Runde", "First Bed Wars game")));
        for (RoundArchive.Entry e : all) if (e.won) { out.add(new Milestone(e.id, "trophy", tr("Erster Sieg", "First win"))); break; }
        for (RoundArchive.Entry e : all) if (e.beds > 0) { out.add(new Milestone(e.id, "bed", tr("Erstes Bett zerstört", "First bed destroyed"))); break; }
        // Ranked-Meilensteine aus dem Verlauf
        Ranked.State s = Ranked.get();
        if (s != null) {
            int rated = 0, topTier = -1;
            // rated counts games across all seasons in order, and the fifth game gives the
            // placement. At that game topTier is still -1, so its tier only sets the baseline.
            // Later, each tier higher than any seen before adds a promotion, and falling back does
            // not lower topTier.
            for (Ranked.Season se : s.seasons) for (Ranked.Game g : se.games) {
                rated++;
                if (rated == 5) out.add(new Milestone(g.id, "trophy", tr("Ranked-Platzierung geschafft: ", "Ranked placement done: ") + Ranked.rankName(g.after)));
                int t = Ranked.tier(g.after);
                if (rated >= 5 && t > topTier) { if (topTier >= 0) out.add(new Milestone(g.id, "trophy", tr("Aufgestiegen: ", "Promoted to: ") + Ranked.tierName(t))); topTier = t; }
            }
        }
        // Seltene und legendäre Erfolge als Höhepunkte
        for (Erfolge.Def d : Erfolge.all()) {
            // Only tiers 2 and 3 count; tier 3 gets the sparkle icon. An unlock time of 0 or less
            // is skipped.
            if (d.tier != 2 && d.tier != 3) continue;
            if (!Erfolge.unlocked(d)) continue;
            long at = Erfolge.unlockedAt(d);
            if (at > 0) out.add(new Milestone(at, d.tier == 3 ? "sparkle" : "star", d.title()));
        }
        // Erreichte Ascy-Stufen
        for (Map.Entry<Integer, Long> e : AscyState.stageDates().entrySet()) {
            String[] names = {tr("Ascy: Mini", "Ascy: Mini"), tr("Ascy: Ring", "Ascy: Ring"),
                    tr("Ascy: Mond", "Ascy: Moon"), tr("Ascy: Doppelring", "Ascy: Double ring"),
                    tr("Ascy: Legende", "Ascy: Legend")};
            // Stage keys 1 to 5 map to the names; other keys are ignored.
            int i = e.getKey() - 1;
            if (i >= 0 && i < names.length) out.add(new Milestone(e.getValue(), "heart", tr("Ascy erreicht Stufe: ", "Ascy reached stage: ") + names[i]));
        }
        // All milestones share one timeline because round ids, unlock times and stage dates are
        // compared as the same kind of long value.
        out.sort(Comparator.comparingLong(m -> m.at));
        return out;
    }

    // ── Monats-Rückblick ─────────────────────────────────────

    public static final class Month {
        public final String label; // „Mai 25"
        public final float win, kd;
        public final int rounds;
        Month(String label, float win, float kd, int rounds) { this.label = label; this.win = win; this.kd = kd; this.rounds = rounds; }
    }

    private static final String[] MON_DE = {"Jan","Feb","Mär","Apr","Mai","Jun","Jul","Aug","Sep","Okt","Nov","Dez"};
    private static final String[] MON_EN = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /** Letzte zwölf Monate, in denen gespielt wurde – älteste zuerst. */
    public static List<Month> monthly() {
        Map<String, Acc> byMonth = new LinkedHashMap<>();
        Map<String, Integer> monthIdx = new LinkedHashMap<>();
        // Calendar uses the default time zone. The key is year plus Calendar's 0-based month, so
        // May is month 4.
        Calendar c = Calendar.getInstance();
        for (RoundArchive.Entry e : realRoundsAsc()) {
            c.setTimeInMillis(e.id);
            String key = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH);
            Acc a = byMonth.get(key);
            // Rounds arrive in time order, so the LinkedHashMap keeps months oldest first.
            // monthIdx keeps the month index for the name lookup.
            if (a == null) { byMonth.put(key, a = new Acc()); monthIdx.put(key, c.get(Calendar.MONTH)); }
            a.add(e);
        }
        List<Month> out = new ArrayList<>();
        for (Map.Entry<String, Acc> e : byMonth.entrySet()) {
            int year = Integer.parseInt(e.getKey().substring(0, e.getKey().indexOf('-')));
            String[] names = Lang.english() ? MON_EN : MON_DE;
            // The label uses year % 100 without padding, so a year ending in 05 shows as 5.
            out.add(new Month(names[monthIdx.get(e.getKey())] + " " + (year % 100),
                    e.getValue().win(), e.getValue().kd(), e.getValue().rounds));
        }
        while (out.size() > 12) out.remove(0);
        return out;
    }
}
