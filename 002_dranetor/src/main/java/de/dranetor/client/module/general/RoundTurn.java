/*
 * Turns an AiCoach.RoundLog into a Result: a momentum curve that starts at 0.5, mistake marks and
 * one turning-point mark, all sorted by time. impact() gives kill, death and bed events a signed
 * weight and a label. analyse() applies these weights to the curve and picks as turning point the
 * largest swing in the direction of the outcome. It also adds marks from JarvisReview.build, a
 * mark for losing the bed while far away, and the explanation text for the turn. debugRun() sends
 * AiCoach's sample round through analyse() and reports whether a turn and a curve came out.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rundenbericht-Timeline: fasst eine Runde zusammen als Verlaufskurve, Marken (Fehler) und
 * den einen Wendepunkt. Auswertung von {@link AiCoach.RoundLog} und optional {@link Replay3D}.
 */
public final class RoundTurn {
    /** Marken-Kategorie: 'M' = Fehler, 'W' = Wendepunkt. */
    public static final char TURN = 'W';
    public static final char MISTAKE = 'M';

    /** Eine Marke an Sekunde {@code sec}. */
    public static final class Mark {
        public final float sec;
        public final char kind;
        public final String title, text;

        Mark(float sec, char kind, String title, String text) {
            this.sec = sec;
            this.kind = kind;
            this.title = title;
            this.text = text;
        }
    }

    /** Auswertung: Verlaufskurve (Sekunde/0..1-Wert), alle Marken, der Wendepunkt. */
    public static final class Result {
        /**
         * Sorted by sec at the end of analyse().
         */
        public final List<Mark> marks = new ArrayList<>();
        /**
         * Starts with {0, 0.5} and gains one point for each event that impact() weights.
         */
        public final List<float[]> curve = new ArrayList<>(); // {sec, wert 0..1}
        /**
         * Null when no turning point was found; otherwise the same object also appears in marks.
         */
        public Mark turn;
    }

    private RoundTurn() {
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static String mmss(float s) {
        // Rounded to whole seconds, e.g. 125.6 gives "2:06".
        int i = Math.round(s);
        return (i / 60) + ":" + String.format(Locale.ROOT, "%02d", i % 60);
    }

    /** Wirkung eines Ereignisses auf die Spieler-Lage: {Auswirkung, Name} oder null. */
    static Object[] impact(AiCoach.Event e) {
        String t = e.text == null ? "" : e.text;
        switch (e.kind) {
            case AiCoach.Event.KILL:
                // Classification depends on the event text: a "Final Kill" prefix weighs 0.09, a
                // death containing "FINAL" weighs -1, which analyse() treats as a fall to the
                // floor, and a bed event is one's own bed only by its German or English prefix.
                return t.startsWith("Final Kill")
                        ? new Object[]{0.09f, tr("Final Kill", "Final kill")} : new Object[]{0.04f, "Kill"};
            case AiCoach.Event.DEATH:
                return t.contains("FINAL") ? new Object[]{-1f, tr("Final-Tod", "Final death")}
                        : new Object[]{-0.08f, tr("Tod", "Death")};
            case AiCoach.Event.BED:
                if (t.startsWith("Dein Bett") || t.startsWith("Your bed"))
                    return new Object[]{-0.24f, tr("Dein Bett ist weg", "Your bed is gone")};
                return new Object[]{0.12f, tr("Bett zerstört", "Bed destroyed")};
            default:
                // Other kinds return null, so analyse() adds no curve point for them.
                return null;
        }
    }

    /**
     * Wertet die Runde aus. {@code data} wird an die Fehler-Analyse weitergereicht und darf null sein.
     */
    public static Result analyse(AiCoach.RoundLog r, Replay3D data) {
        Result res = new Result();
        if (r == null) return res;
        float v = 0.5f;
        res.curve.add(new float[]{0, v});
        AiCoach.Event best = null;
        float bestDelta = 0;
        String bestWhat = "";
        boolean won = r.won();
        for (AiCoach.Event e : r.events) {
            Object[] im = impact(e);
            if (im == null) continue;
            float d = (float) im[0];
            // Gains scale with the headroom left, (1-v)·1.6, and losses with v·1.6, clamped to
            // 0.02..0.98; e.g. from 0.5 a kill gives 0.532, and losing one's bed then gives about
            // 0.328, while a final death goes straight to 0.02.
            float nv = d <= -1 ? 0.02f : Math.max(0.02f, Math.min(0.98f,
                    v + d * (d > 0 ? (1 - v) * 1.6f : v * 1.6f)));
            float delta = nv - v;
            // Won rounds count only rises and lost rounds only falls, excluding final deaths,
            // which would otherwise always be the largest drop.
            boolean right = won ? delta > 0 : delta < 0 && !(d <= -1);
            // Strictly greater keeps the earliest of equal swings.
            if (right && Math.abs(delta) > Math.abs(bestDelta)) {
                best = e;
                bestDelta = delta;
                bestWhat = (String) im[1];
            }
            v = nv;
            res.curve.add(new float[]{e.sec, v});
        }
        // verlorene Runde ohne Wendepunkt: der letzte Tod
        if (best == null && !won)
            for (AiCoach.Event e : r.events)
                if (e.kind == AiCoach.Event.DEATH) {
                    best = e;
                    bestWhat = tr("Final-Tod", "Final death");
                }
        // Fehler-Marken aus der Analyse
        List<JarvisReview.Stop> stops = JarvisReview.build(r, data);
        for (JarvisReview.Stop s : stops) res.marks.add(new Mark(s.sec, MISTAKE, s.title, s.text));
        // A mistake mark is added for every own-bed event, with the distance rounded to whole
        // blocks.
        if (r.bedLostDistance > 40) {
            // Bett fiel, während der Spieler weit weg war: eigene Fehler-Marke
            for (AiCoach.Event e : r.events)
                if (e.kind == AiCoach.Event.BED && (text(e).startsWith("Dein Bett") || text(e).startsWith("Your bed")))
                    res.marks.add(new Mark(e.sec, MISTAKE,
                            tr("Bett verloren", "Bed lost") + " \u00b7 " + mmss(e.sec),
                            tr("Du warst " + Math.round(r.bedLostDistance)
                                    + " Blöcke weg, als dein Bett fiel. Einer bleibt in der Nähe, oder die Verteidigung vorher verstärken.",
                                    "You were " + Math.round(r.bedLostDistance)
                                            + " blocks away when your bed fell. Keep someone close or upgrade the defence first.")));
        }
        // Wendepunkt mit begründendem Text
        if (best != null) {
            // For one's own bed a fixed phrase is used, plus the distance when it exceeds 40; for
            // other events the event text itself is shown.
            boolean ownBed = best.kind == AiCoach.Event.BED && (text(best).startsWith("Dein Bett") || text(best).startsWith("Your bed"));
            String what = ownBed
                    ? tr("dein Bett fiel", "your bed fell") + (r.bedLostDistance > 40
                    ? tr(" – du warst " + Math.round(r.bedLostDistance) + " Blöcke weit weg",
                    " – you were " + Math.round(r.bedLostDistance) + " blocks away") : "") : text(best);
            // The extra sentence about later deaths applies only to lost rounds whose turn was
            // one's own bed.
            String why = won
                    ? tr("Ab hier lief die Runde für dich: ", "From here the game went your way: ") + what + "."
                    : tr("Hier kippte die Runde: ", "This is where the game turned: ") + what + "."
                    + (ownBed ? tr(" Danach ging es mit jedem Tod bergab.",
                    " After that every death cost more.") : "");
            res.turn = new Mark(best.sec, TURN,
                    "\u2605 " + tr("Wendepunkt", "Turning point") + " \u00b7 " + mmss(best.sec), why);
            res.marks.add(res.turn);
        }
        // List.sort is stable, so marks with equal sec keep their insertion order: review marks,
        // then bed-loss marks, then the turn.
        res.marks.sort((a, b) -> Float.compare(a.sec, b.sec));
        return res;
    }

    private static String text(AiCoach.Event e) {
        return e.text == null ? "" : e.text;
    }

    /**
     * Test-Lauf: spielt die Beispiel-Runde des KI-Coachs ein und wertet sie aus — prüft,
     * dass Wendepunkt, Marken und Kurve entstehen.
     */
    public static String debugRun() {
        // The order matters: lastRound() is expected to return the sample round loaded just
        // before.
        AiCoach.debugSampleRound();
        AiCoach.RoundLog r = AiCoach.lastRound();
        Result a = analyse(r, null);
        int mistakes = 0;
        for (Mark m : a.marks) mistakes += m.kind == MISTAKE ? 1 : 0;
        // "OK" needs a turn and more than two curve points, meaning the start point plus at least
        // two weighted events.
        return (a.turn != null && a.curve.size() > 2 ? "OK" : "FEHLER") + " – "
                + a.marks.size() + " Marken (" + mistakes + " Fehler), Wendepunkt "
                + (a.turn == null ? "-" : a.turn.title + ": " + a.turn.text)
                + ", Kurve " + a.curve.size() + " Punkte";
    }
}
