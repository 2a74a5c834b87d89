package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Pure montage editing logic: scene grouping, selection and beat alignment. */
public final class MontageEdit {
    private MontageEdit() {}

    /** One output scene: a source range around one or more hits. */
    public static final class Clip {
        /**
         * Source times in ms; at is the primary impact.
         */
        public final long from, to, at;
        public final String type, title;
        public final List<Long> hits;
        private final int score;

        private Clip(final long from, final long to, final long at, final String type, final String title,
                     final List<Long> hits, final int score) {
            this.from = from;
            this.to = to;
            this.at = at;
            this.type = type;
            this.title = title;
            this.hits = Collections.unmodifiableList(new ArrayList<>(hits));
            this.score = score;
        }

        /** Playback speed at a source time; every frame plays in real time. */
        public float speed(final long time) {
            return 1.0f;
        }

        /** Output duration under this clip's speed, integrated in 10 ms steps. */
        public double seconds(final long start, final long end) {
            double result = 0;
            // The last step is shortened to end exactly; an empty or reversed range gives 0.
            for (long t = start; t < end; t += 10) {
                final long step = Math.min(10, end - t);
                result += step / (1_000.0 * speed(t + step / 2));
            }
            return result;
        }

        /** Moves the start so the primary impact lands on the nearest beat, and pads the end
         *  up to the next beat. */
        public Clip onBeat(final double outputSeconds, final double beat, final long duration, final long earliest) {
            if (beat <= 0) return this;
            final double peak = outputSeconds + seconds(from, at);
            // Offset to the nearest beat: a 0.5 s beat and an impact at 3.3 s give a shift of 0.2
            // s, so the start moves 200 ms earlier.
            final double shift = Math.rint(peak / beat) * beat - peak;
            final long first = hits.get(0);
            // The start stays at least 1.2 s before the first hit and never before earliest or 0.
            final long start = Math.max(Math.max(0, earliest),
                    Math.min(first - 1_200, from - Math.round(shift * 1_000)));
            final double end = outputSeconds + seconds(start, to);
            // The 1e-7 keeps an end already on a beat from being padded by a whole beat.
            final long tail = Math.round((Math.ceil((end - 1e-7) / beat) * beat - end) * 1_000);
            return new Clip(start, Math.min(duration, to + Math.max(0, tail)), at, type, title, hits, score);
        }

        /** Limits the clip to the continuous range of the POV track around its hits. */
        Clip aroundTeleports(final ReplayPovTrack track) {
            final long[] range = track.continuousRange(from, to, hits.get(0), hits.get(hits.size() - 1));
            return range[0] == from && range[1] == to ? this
                    : new Clip(range[0], range[1], at, type, title, hits, score);
        }

        /** The clip as a mark: [impact time, type, title, lead, tail]. */
        public Object[] mark() { return new Object[]{at, type, title, at - from, to - at}; }

        /** POV is used inside a window around the hits, except in portrait. */
        public boolean usePov(final long time, final int shotIndex, final boolean portrait) {
            return !portrait && time >= povFrom() && time < povTo();
        }
        public long povFrom() {
            // The POV window spans 70 % of the clip or the hit spread plus 500 ms, centred on the
            // hits and kept inside the clip. If the span exceeds the clip, from wins.
            final long span = Math.max(Math.round((to - from) * 0.70), hits.get(hits.size() - 1) - hits.get(0) + 500);
            final long start = (hits.get(0) + hits.get(hits.size() - 1) - span) / 2;
            return Math.max(from, Math.min(to - span, start));
        }
        public long povTo() {
            return Math.min(to, povFrom() + Math.max(Math.round((to - from) * 0.70),
                    hits.get(hits.size() - 1) - hits.get(0) + 500));
        }
    }

    /** Merges nearby marks into scenes and chooses the strongest scenes when a cap exists.
     *  Marks: [time, kind, title]. */
    public static List<Clip> select(final List<Object[]> marks, final long duration,
                                    final int limit, final boolean english) {
        final List<Object[]> ordered = new ArrayList<>();
        for (final Object[] m : marks) {
            final long time = (Long) m[0];
            // Unknown kinds and marks outside 0..duration are dropped.
            if (rank((String) m[1]) <= 0 || time < 0 || time >= duration) continue;
            ordered.add(m);
        }
        ordered.sort(Comparator.comparingLong(m -> (Long) m[0]));
        final List<Clip> scenes = new ArrayList<>();
        for (final Object[] m : ordered) {
            final long time = (Long) m[0];
            final String type = (String) m[1];
            // Lead is 4.5 s for B and C, otherwise 3.8 s; tail is 2.4 s for C, 1.9 s for F,
            // otherwise 1.5 s.
            final long from = Math.max(0, time - ("B".equals(type) || "C".equals(type) ? 4_500 : 3_800));
            final long to = Math.min(duration, time + ("C".equals(type) ? 2_400
                    : "F".equals(type) ? 1_900 : 1_500));
            final Clip prev = scenes.isEmpty() ? null : scenes.get(scenes.size() - 1);
            List<Long> hits = new ArrayList<>();
            hits.add(time);
            Clip c = new Clip(from, to, time, type, (String) m[2], hits, rank(type));
            // Marks starting within 600 ms after the previous scene's end join that scene.
            if (prev != null && from <= prev.to + 600) {
                hits = new ArrayList<>(prev.hits);
                if (!hits.contains(time)) hits.add(time);
                // On equal rank the newer mark becomes the impact.
                final boolean stronger = rank(type) >= rank(prev.type);
                String title = stronger ? c.title : prev.title;
                if (hits.size() > 1) title = (english ? "Combo · " : "Serie · ") + title;
                // Strips a doubled prefix; both prefixes are 8 characters long.
                while (title.startsWith("Combo · Combo · ") || title.startsWith("Serie · Serie · ")) {
                    title = title.substring(8);
                }
                // A repeated time only adds the rank gain, while a new hit adds its rank plus 1,
                // so a kill scene (2) joined by an F hit scores 9.
                final int bonus = prev.hits.contains(time) ? Math.max(0, rank(type) - rank(prev.type))
                        : rank(type) + 1;
                c = new Clip(prev.from, Math.max(prev.to, to), stronger ? time : prev.at,
                        stronger ? type : prev.type, title, hits, prev.score + bonus);
                scenes.set(scenes.size() - 1, c);
            } else {
                scenes.add(c);
            }
        }
        if (limit > 0 && scenes.size() > limit) {
            scenes.sort((a, b) -> {
                // C scenes come first, then higher score, then earlier start.
                final int clutch = Boolean.compare("C".equals(b.type), "C".equals(a.type));
                if (clutch != 0) return clutch;
                final int score = Integer.compare(b.score, a.score);
                return score != 0 ? score : Long.compare(a.from, b.from);
            });
            scenes.subList(limit, scenes.size()).clear();
        }
        // Scenes stronger than a plain kill push out plain-kill scenes; without any, only one scene is kept.
        final boolean hasFeaturedPlay = scenes.stream().anyMatch(c -> c.score > rank("K"));
        // Only a lone K scene scores exactly 2. If none scores higher, the first scene in current
        // order stays: the earliest, or the top one when the cap sorted them.
        if (hasFeaturedPlay) scenes.removeIf(c -> c.score == rank("K"));
        else if (scenes.size() > 1) scenes.subList(1, scenes.size()).clear();
        scenes.sort(Comparator.comparingLong(c -> c.from));
        return scenes;
    }

    private static int rank(final String type) {
        // Kinds other than C, F, B and K rank 0.
        return "C".equals(type) ? 9 : "F".equals(type) ? 6 : "B".equals(type) ? 5 : "K".equals(type) ? 2 : 0;
    }
}
