/*
 * Builds a 900-frame highlight cut from replay peaks for one Monday-to-Monday week. The
 * constructor ranks the Picks, keeps four to six distinct ones inside the week, and sorts them by
 * time. It then splits the frames after the intro into whole beats of the chosen track. Each Scene
 * places its source window around its peak. Only the top-ranked pick gets a slow-motion stretch.
 * totals() counts wins, beds and finals for the same Week.
 */
package de.dranetor.client.module.general;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure weekly pick, beat-aligned scene cut and exact 900-frame schedule at 30 fps. */
final class WeeklyCut {
    /**
     * TOTAL frames at FPS make a 30-second cut. The slow scene's output runs SLOW_FRAMES longer
     * than its source frames.
     */
    static final int FPS = 30, TOTAL = 900, SLOW_FRAMES = 12;
    private static final String[] TRACKS = {"standard", "duester", "verspielt", "minimal", "neon", "synthwave",
            "natur", "arena", "tiefsee", "sakura", "gold", "matrix", "lava", "frost", "galaxie", "kaffee"};
    /**
     * Matches TRACKS by index. Each entry becomes 3600/TEMPO frames per beat.
     */
    private static final int[] TEMPO = {150, 120, 210, 135, 210, 180, 150, 195, 120, 135, 150, 165,
            135, 120, 90, 165};

    static final class Week {
        final LocalDate monday;
        final long start, end;
        final boolean sundayEvening;

        Week(Instant now) {
            ZonedDateTime local = now.atZone(ClipDayStore.ZONE);
            // Weeks start at Monday midnight in ClipDayStore.ZONE. end is exclusive, as includes
            // shows.
            monday = local.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            start = monday.atStartOfDay(ClipDayStore.ZONE).toInstant().toEpochMilli();
            end = monday.plusWeeks(1).atStartOfDay(ClipDayStore.ZONE).toInstant().toEpochMilli();
            sundayEvening = local.getDayOfWeek() == DayOfWeek.SUNDAY && local.getHour() >= 18;
        }

        boolean includes(long time) {return start <= time && time < end;}
    }

    static final class Mark {
        final long peak;
        final int score;

        Mark(long peak, int score) {
            this.peak = peak;
            this.score = score;
        }
    }

    static final class Pick {
        final EchtReplay.Info replay;
        final long peak;
        final int score;

        Pick(EchtReplay.Info replay, long peak, int score) {
            this.replay = replay;
            this.peak = peak;
            this.score = score;
        }
    }

    static final class Scene {
        final EchtReplay.Info replay;
        final long from;
        final int frames, slowAt;

        Scene(Pick pick, int frames, boolean slow) {
            replay = pick.replay;
            this.frames = frames;
            long span = Math.round(sourceFrames(slow) * 1000.0 / FPS);
            // The window starts a third of its span before the peak. It moves earlier if it would
            // end less than 200 ms before the replay's end, and it never starts before 1000 ms.
            // For example, 84 source frames give span 2800 and from = peak - 933 when there is
            // room.
            from = Math.max(1000, Math.min(pick.peak - span / 3, replay.duration - span - 200));
            int peakFrame = (int) Math.round((pick.peak - from) * FPS / 1000.0);
            // slowAt is the source frame six before the peak, clamped so that all SLOW_FRAMES fit.
            // A value of -1 marks a normal scene, which sourceFrames() relies on. In the example
            // above, peakFrame 28 gives slowAt 22.
            slowAt = slow ? Math.max(0, Math.min(sourceFrames(true) - SLOW_FRAMES, peakFrame - 6)) : -1;
        }

        int sourceFrames() {return sourceFrames(slowAt >= 0);}

        private int sourceFrames(boolean slow) {return frames - (slow ? SLOW_FRAMES : 0);}
    }

    final List<Scene> scenes;
    final int intro, outro;
    final String track;

    WeeklyCut(List<Pick> available, Week week, String themeTrack) {
        List<Pick> sorted = new ArrayList<>(available);
        // Highest score first. Ties go to the earlier absolute moment, then to the file name, so
        // the pick order is deterministic.
        sorted.sort(Comparator.comparingInt((Pick p) -> p.score).reversed()
                .thenComparingLong(p -> p.replay.start + p.peak).thenComparing(p -> p.replay.file.getName()));
        List<Pick> chosen = new ArrayList<>();
        for (Pick pick : sorted) {
            // Skips replays under 7200 ms, peaks outside the replay and moments outside the week.
            if (pick.replay.duration < 7200 || pick.peak < 0 || pick.peak >= pick.replay.duration
                    || !week.includes(pick.replay.start + pick.peak)) continue;
            // Two peaks in the same file less than 6000 ms apart count as one highlight, and the
            // higher-ranked one stays.
            if (chosen.stream().anyMatch(p -> p.replay.file.equals(pick.replay.file)
                    && Math.abs(p.peak - pick.peak) < 6000)) continue;
            chosen.add(pick);
            if (chosen.size() == 6) break;
        }
        if (chosen.size() < 4) throw new IllegalArgumentException("At least four distinct highlights are needed");
        // best is taken before the chronological sort, while it is still the top-ranked pick.
        Pick best = chosen.get(0);
        chosen.sort(Comparator.comparingLong(p -> p.replay.start + p.peak));

        int trackIndex = Arrays.asList(TRACKS).indexOf(themeTrack);
        if (trackIndex < 0) trackIndex = 0;
        track = TRACKS[trackIndex];
        // Example with TEMPO 150: beat is 24 frames, introBeats 4, maxBeats 7, minBeats 4 and goal
        // 29. Six picks then give remaining 29 and intro 96.
        double beat = 60.0 * 60 / TEMPO[trackIndex];
        int introBeats = (int) Math.round(90 / beat), maxBeats = (int) Math.floor(180 / beat);
        int minBeats = (int) Math.ceil(90 / beat);
        int goal = (int) Math.floor(810 / beat) - introBeats;
        int remaining = Math.max(chosen.size() * minBeats, Math.min(chosen.size() * maxBeats, goal));
        intro = (int) Math.round(introBeats * beat);

        List<Scene> list = new ArrayList<>();
        int currentBeat = introBeats;
        for (int i = 0; i < chosen.size(); i++) {
            // Integer division pushes the remainder onto later scenes, so 29 beats over six scenes
            // give 4, 5, 5, 5, 5, 5. Frames come from rounded beat boundaries, so the scene
            // lengths add up exactly to the last boundary.
            int span = remaining / (chosen.size() - i);
            int endBeat = currentBeat + span;
            int frames = (int) Math.round(endBeat * beat) - (int) Math.round(currentBeat * beat);
            list.add(new Scene(chosen.get(i), frames, chosen.get(i) == best));
            currentBeat = endBeat;
            remaining -= span;
        }
        // The outro takes what is left of TOTAL. In the TEMPO 150 example, beat 33 ends at frame
        // 792, which leaves 108.
        outro = TOTAL - (int) Math.round(currentBeat * beat);
        scenes = Collections.unmodifiableList(list);
    }

    /** wins, bedsBroken, finalKills: each valid replay's round timestamp counts once. */
    static int[] totals(List<EchtReplay.Info> own, Week week) {
        int[] totals = new int[3];
        Set<Long> counted = new HashSet<>();
        for (EchtReplay.Info replay : own)
            if (replay.round > 0 && week.includes(replay.round) && counted.add(replay.round)) {
                if (replay.won) totals[0]++;
                // Negative counts are clamped to zero.
                totals[1] += Math.max(0, replay.beds);
                totals[2] += Math.max(0, replay.finals);
            }
        return totals;
    }
}
