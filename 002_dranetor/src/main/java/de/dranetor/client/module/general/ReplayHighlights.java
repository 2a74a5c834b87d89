/*
 * Builds a time-ordered list of replay highlight scenes from a round's event log and the recorded
 * movement samples of the own player. find collects bed destructions and groups kills into single,
 * final or multi-kill scenes. It then lets clutches and saves scan the sample list, and both skip
 * moments near a recorded death. Every Highlight carries a clip window [from, to] around its
 * moment. After sorting by moment, overlapping windows are collapsed so that the lower kind
 * constant survives.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Findet automatisch die Highlightszenen (Finals, Multi-Kills, Kills, Betten, Clutches, knappe Rettungen) eines
 *  Replays. Rein deterministisch aus dem aufgezeichneten Spielverlauf, aber heuristisch. */
public final class ReplayHighlights {
    /**
     * Lower values win when scenes overlap in find, and each value is also the index into COLORS.
     */
    public static final int FINAL = 0, MULTI = 1, BED = 2, CLUTCH = 3, SAVE = 4, KILL = 5;

    /** Farben je Art, in der Reihenfolge der Art-Konstanten. */
    public static final int[] COLORS = {
            0xFFF59E0B, // FINAL - orange
            0xFFEF4444, // MULTI - rot
            0xFFFACC15, // BED - gelb
            0xFF22D3EE, // CLUTCH - türkis
            0xFF34D399, // SAVE - grün
            0xFFA3A3A3, // KILL - grau
    };

    private ReplayHighlights() {}

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    public static final class Highlight implements Comparable<Highlight> {
        public final float at, from, to;
        public final int kind;
        public final String title;

        /**
         * pre and post widen the clip around at, and from is clamped at 0: at = 3 with pre = 7
         * gives from 0 and to 3 + post.
         */
        Highlight(float at, int kind, String title, float pre, float post) {
            this.at = at;
            this.kind = kind;
            this.title = title;
            from = Math.max(0, at - pre);
            to = at + post;
        }

        @Override
        public int compareTo(Highlight o) {
            // Sorts by the moment only, not by from, so a multi-kill with a long lead-in can start
            // before a scene that sorts earlier.
            return Float.compare(at, o.at);
        }
    }

    /** Erzeugt die Liste überlappungsfrei (eine Szene gewinnt, wenn sie sich überlappen). */
    public static List<Highlight> find(AiCoach.RoundLog round, Replay3D data) {
        List<Highlight> out = new ArrayList<>();
        List<AiCoach.Event> kills = new ArrayList<>();
        List<Float> deaths = new ArrayList<>();
        // A null round yields no kills, deaths or beds, so only the movement-based scenes can then
        // appear.
        if (round != null) for (AiCoach.Event e : round.events) {
            if (e.kind == AiCoach.Event.KILL) kills.add(e);
            else if (e.kind == AiCoach.Event.DEATH) deaths.add((float) e.sec);
            else if (e.kind == AiCoach.Event.BED && (e.text.startsWith("Bett zerstört") || e.text.startsWith("Bed destroyed")))
                out.add(new Highlight(e.sec, BED, tr("Bett zerstört", "Bed destroyed"), 7, 3));
        }
        // Kills mit höchstens 12 s Abstand bilden eine Gruppe; ab 2 Kills ist es ein Multi-Kill.
        for (int i = 0; i < kills.size(); ) {
            // Grouping compares neighbours in list order, so it relies on kill events arriving in
            // ascending time.
            int j = i;
            while (j + 1 < kills.size() && kills.get(j + 1).sec - kills.get(j).sec <= 12) j++;
            int n = j - i + 1;
            boolean fin = false;
            // One kill text starting with "Final" is enough to mark the whole group.
            for (int k = i; k <= j; k++) fin |= kills.get(k).text.startsWith("Final");
            float first = kills.get(i).sec, last = kills.get(j).sec;
            if (n >= 2) {
                String t = (n == 2 ? tr("Doppel-Kill", "Double kill") : n == 3 ? "Triple-Kill" : n + tr("er-Kill", "x kill"))
                        + (fin ? tr(" mit Final", " with final") : "");
                // A multi-kill is anchored at its last kill, and its lead-in covers the whole
                // group: kills at 10, 18 and 29 s (gaps 8 and 11) form a Triple-Kill at 29 with
                // from = 29 - (19 + 6) = 4 and to = 32.
                out.add(new Highlight(last, MULTI, t, (last - first) + 6, 3));
            } else if (fin) out.add(new Highlight(first, FINAL, "Final Kill", 6, 3));
            else out.add(new Highlight(first, KILL, "Kill", 5, 2));
            i = j + 1;
        }
        // Clutches und Rettungen aus dem Bewegungsverlauf des eigenen Spielers.
        if (data != null) {
            clutches(data.self.pts, deaths, out);
            saves(data.self.pts, deaths, out);
        }
        Collections.sort(out);
        // Überlappungen: die "gewichtigere" Art (kleinerer Kind-Wert) gewinnt, die andere fällt weg.
        List<Highlight> kept = new ArrayList<>();
        for (Highlight h : out) {
            Highlight last = kept.isEmpty() ? null : kept.get(kept.size() - 1);
            // Overlap means the new scene starts before the last kept one ends, and from == to
            // counts as no overlap. On overlap a lower kind replaces the last kept scene,
            // otherwise the new one is dropped. The replacement's window is then used for the next
            // comparison.
            if (last == null || !(h.from < last.to)) kept.add(h);
            else if (h.kind < last.kind) kept.set(kept.size() - 1, h);
        }
        // Ab 4 größeren Szenen fallen die einfachen Kills weg.
        int bigScenes = 0;
        for (Highlight h : kept) if (h.kind != KILL) bigScenes++;
        // With four or more non-KILL scenes kept, plain kills are removed; below that they stay.
        if (bigScenes >= 4) {
            List<Highlight> f = new ArrayList<>();
            for (Highlight h : kept) if (h.kind != KILL) f.add(h);
            return f;
        }
        return kept;
    }

    /**
     * Both ends of the range are inclusive.
     */
    private static boolean diedNear(List<Float> deaths, float from, float to) {
        for (float d : deaths) if (d >= from && d <= to) return true;
        return false;
    }

    private static void clutches(List<float[]> pts, List<Float> deaths, List<Highlight> out) {
        float lastClutch = -100;
        for (float[] p : pts) {
            // Samples with fewer than eight values carry no health entry and are skipped.
            if (p.length < 8) continue;
            // p[7]: Lebenspunkte (halbe Herzen)
            if (p[7] <= 0 || p[7] > 4) continue;
            // Samples less than 20 s after the previous clutch are ignored, so a long low-health
            // phase yields one scene.
            if (p[0] - lastClutch < 20) continue;
            // A death from 1 s before to 12 s after the sample means the player did not survive,
            // so no clutch is recorded.
            if (diedNear(deaths, p[0] - 1, p[0] + 12)) continue;
            lastClutch = p[0];
            // Health 3 rounds to 3, halves to 1.5 and reads "1.5" (German "1,5"). Health 4 gives
            // 2.0, and the ".0" is stripped to "2".
            String hearts = (Math.round(p[7]) / 2f + "").replace(".0", "");
            out.add(new Highlight(p[0], CLUTCH,
                    tr("Clutch mit " + hearts.replace('.', ',') + " Herzen", "Clutch with " + hearts + " hearts"),
                    6, 5));
        }
    }

    private static void saves(List<float[]> pts, List<Float> deaths, List<Highlight> out) {
        float last = -100;
        for (int i = 0; i < pts.size(); i++) {
            float[] a = pts.get(i);
            // A new start is only tried 15 s or more after the low point of the last found save.
            if (a[0] - last < 15) continue;
            // Tiefpunkt der nächsten 3 s suchen, danach innerhalb von 4 s wieder hoch und seitlich weg.
            float hi = a[2];
            int hiIdx = i;
            for (int k = i + 1; k < pts.size() && pts.get(k)[0] - a[0] < 3; k++)
                if (pts.get(k)[2] < hi) { hi = pts.get(k)[2]; hiIdx = k; }
            // A drop of less than 6 is not a fall: a[2] = 70 with a low of 62 passes, a low of 66
            // does not.
            if (a[2] - hi < 6) continue;
            float[] h = pts.get(hiIdx);
            // Within 4 s after the low point, some sample must be at least 4 above it and more
            // than 3 away horizontally (indices 1 and 3). There must also be no death from a up to
            // 3 s after that sample.
            for (int k = hiIdx + 1; k < pts.size() && pts.get(k)[0] - h[0] < 4; k++) {
                float[] b = pts.get(k);
                double dist = Math.hypot(b[1] - h[1], b[3] - h[3]);
                if (b[2] - hi >= 4 && dist > 3 && !diedNear(deaths, a[0], b[0] + 3)) {
                    last = h[0];
                    // The scene is placed at the low point, not at the recovery.
                    out.add(new Highlight(h[0], SAVE, tr("Rettung aus dem Void", "Void save"), 4, 4));
                    break;
                }
            }
        }
    }
}
