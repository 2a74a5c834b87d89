/*
 * Builds a five-scene quiz from decision moments found in the player's own archived replays.
 * prepare runs the work on a background thread: it checks that each replay file is owned, loads
 * the archived round log and 3D track, and lets analyse scan the round second by second and around
 * each death for situations of each Kind. add gives every Scene a time window, an Outcome and a
 * turning-point flag. choose then picks non-overlapping scenes, favouring the preferred replay and
 * turning points, and the result is handed back on the client thread. suggest can turn the picked
 * scenes that ended in a loss into a focus topic.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;

/**
 * Stellt ein Quiz aus Entscheidungsmomenten eigener, archivierter Replays zusammen.
 */
public final class ReplayQuiz
{
    /**
     * Number of scenes a quiz needs; choose returns nothing unless exactly this many fit.
     */
    public static final int LENGTH = 5;
    /**
     * Milliseconds of lead-in shown before the decision moment.
     */
    private static final long INTRO = 7_000L;
    /**
     * Milliseconds of payoff after the decision; analyse only scans seconds whose payoff still
     * fits before the end of the run.
     */
    private static final long AFTER = 5_000L;
    /**
     * Cap on how many further replays prepare analyses beyond the preferred one.
     */
    private static final int RECENT = 16;

    /**
     * Each constant holds a German and an English title, a tip key for CoachWissen, and then three
     * answers as German/English pairs.
     */
    public enum Kind {
        BED("Bett in Gefahr", "Bed under threat", "bed", "Bett verteidigen", "Defend the bed", "Zum Team zurück", "Fall back to the team", "Gegenangriff", "Counterattack"),
        LOW("Wenig Leben im Kampf", "Low health in a fight", "fight", "Abstand gewinnen", "Create distance", "Heilen", "Heal", "Kampf fortsetzen", "Keep fighting"),
        RICH("Viele Ressourcen dabei", "Carrying valuable resources", "hoard", "Rüstung kaufen", "Buy armour", "Ressourcen sichern", "Bank the resources", "Angriff fortsetzen", "Keep attacking"),
        BRIDGE("Auf einer Brücke", "On a bridge", "void", "Brücke absichern", "Add cover to the bridge", "Umkehren", "Turn back", "Weiter zur Insel", "Continue to the island"),
        FINAL("Team vor dem Aus", "Team close to elimination", "final", "Deckung suchen", "Find cover", "Zum Team zurück", "Fall back to the team", "Gegenangriff", "Counterattack");

        private final String de, en, tip;
        private final String[] choices;
        Kind(String de, String en, String tip, String... choices) {
            this.de = de; this.en = en; this.tip = tip; this.choices = choices;
        }
        public String title() { return Lang.tr(de, en); }
        /**
         * Answers are stored in pairs, so index 0, 1 or 2 maps to array slots 0/1, 2/3 or 4/5.
         */
        public String answer(int index) { return Lang.tr(choices[index * 2], choices[index * 2 + 1]); }
        public String tip() { return CoachWissen.tipFor(tip); }
    }

    /**
     * Declaration order matters: suggest treats every constant up to RESOURCES_LOST as the
     * player's own loss and every constant after it as not a loss.
     */
    enum Outcome {
        BED_LOST("Das eigene Bett fiel.", "Your bed was destroyed."), DEATH("Du bist gestorben.", "You died."),
        FINAL_DEATH("Du wurdest endgültig ausgeschaltet.", "You were eliminated."),
        FALL("Du bist ins Void gefallen.", "You fell into the void."),
        RESOURCES_LOST("Du bist mit Ressourcen gestorben.", "You died carrying resources."),
        KILL("Du hast einen Gegner ausgeschaltet.", "You took down an opponent."),
        BED_BROKEN("Du hast ein Bett zerstört.", "You destroyed a bed."),
        OPEN("Die Szene zeigt, wie du weiterspielst.", "The replay shows how you continued.");
        final String de, en;
        Outcome(String de, String en) { this.de = de; this.en = en; }
        String text() { return Lang.tr(de, en); }
    }

    public static final class Scene {
        public final EchtReplay.Info replay;
        public final Kind kind;

        // Die Szene beginnt höchstens INTRO vor der Entscheidung, nie vor dem Rundenbeginn.
        public final long from, decision, until;
        private final Outcome outcome;
        /**
         * Team letter of the opponent involved, or '?' when the scene has none.
         */
        private final char opponent;
        /**
         * Maps each player name to a team letter for the whole round; all scenes from one analyse
         * call share the same map.
         */
        private final Map<String, Character> teams;
        /**
         * Set when a RoundTurn mark lies near the decision; choose ranks such scenes first.
         */
        private final boolean turningPoint;

        Scene(EchtReplay.Info replay, Kind kind, long decision, long roundStart, long until, Outcome outcome,
                char opponent, Map<String, Character> teams, boolean turningPoint) {
            this.replay = replay; this.kind = kind;
            // Example: with the round starting 2,000 ms into the replay and a decision at 6,000
            // ms, from is 2,000 rather than -1,000.
            this.from = Math.max(roundStart, decision - INTRO); this.decision = decision; this.until = until;
            this.outcome = outcome; this.opponent = opponent; this.teams = teams; this.turningPoint = turningPoint;
        }

        public String context() {
            // '?' means there is no opponent, so only the situation title is shown.
            return opponent == '?' ? kind.title() : kind.title() + " · " + alias(opponent);
        }
        public String outcome() { return outcome.text(); }
        String alias(String name, char fallback) {
            return alias(teams.getOrDefault(name, fallback));
        }
        private static String alias(char team) {
            // Letters outside this fixed list get a generic label. For a listed letter, its
            // position in the list picks the English colour name, while the German text asks
            // Bedwars for the name.
            if ("RBGYAWPS".indexOf(team) < 0)
                return Lang.tr("Spieler", "Player");
            String n = Bedwars.teamName(team);
            return Lang.tr("Spieler von " + n, "Player from " + new String[] { "Red", "Blue",
                    "Green", "Yellow", "Aqua", "White", "Pink", "Gray" }["RBGYAWPS".indexOf(team)]);
        }
    }

    private ReplayQuiz() {}

    /**
     * True only outside replay playback and while Bedwars reports a running game.
     */
    public static boolean inLiveRound() {
        Minecraft mc = Minecraft.func_71410_x();
        return !EchtReplayControl.active() && Bedwars.inGame(mc);
    }

    /** Prüft, ob das Replay im Replay-Ordner liegt und mit dem eigenen Konto aufgenommen wurde. */
    static boolean owned(EchtReplay.Info info, File directory, String playerId) {
        // A replay is never counted as owned if it has no positive round id or if the player id is
        // missing.
        if (info == null || info.round <= 0L || playerId == null || playerId.isEmpty()) return false;
        try {
            File file = info.file.getCanonicalFile();
            // Canonical paths resolve links and '..' segments before the parent folder is
            // compared.
            if (!directory.getCanonicalFile().equals(file.getParentFile()) || !file.isFile())
                return false;
            try (java.io.DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(
                    new GZIPInputStream(new FileInputStream(file))))) {
                // The gzip stream must start with the expected marker int, format version 1 and
                // the same start time as the Info. The first string is skipped, and the second is
                // compared with the player id, ignoring dashes and case.
                if (in.readInt() != 0x41534352 || in.readInt() != 1 || in.readLong() != info.start) return false;
                in.readUTF();
                return playerId.replace("-", "").equalsIgnoreCase(in.readUTF().replace("-", ""));
            }
        } catch (IOException ignored) { return false; }
    }

    /** Die schwere Analyse läuft im Hintergrund; der Callback kehrt zum Client-Thread zurück. */
    public static void prepare(EchtReplay.Info preferred, Consumer<List<Scene>> complete) {
        Minecraft mc = Minecraft.func_71410_x();
        // The player id and the replay folder are read on the calling thread before the worker
        // starts.
        final String playerId = mc.func_110432_I().func_148255_b();
        final File dir = EchtReplay.dir();
        Thread work = new Thread(() -> {
            List<Scene> candidates = new ArrayList<>();
            try {
                // Rounds with a non-empty sharedBy are collected here so that load rejects them
                // for every replay.
                Set<Long> imported = new HashSet<>();
                for (RoundArchive.Entry e : RoundArchive.list())
                    if (!e.sharedBy.isEmpty()) imported.add(e.id);
                if (preferred != null) candidates.addAll(load(preferred, dir, playerId, imported));
                // If the preferred replay yields no scenes, no other replays are scanned. The quiz
                // then comes back empty rather than being built only from other rounds.
                if (preferred == null || !candidates.isEmpty()) {
                    int considered = 0;
                    for (EchtReplay.Info info : EchtReplay.list()) {
                        // The preferred replay was already loaded. Replays without a round id are
                        // skipped before the counter, so they do not count toward RECENT.
                        if (preferred != null && info.start == preferred.start || info.round <= 0L) continue;
                        // Because the counter is incremented after the check, at most RECENT
                        // replays are analysed before the break.
                        if (considered++ >= RECENT) break;
                        candidates.addAll(load(info, dir, playerId, imported));
                    }
                }
            } catch (RuntimeException e) { BwLog.LOG.warn("Replay quiz preparation failed", e); }
            // A RuntimeException is logged, and the scenes gathered so far still go through choose
            // and reach the callback.
            List<Scene> result = choose(candidates, preferred);
            // The result is queued for the client thread, so complete does not run on the worker.
            mc.func_152344_a(() -> complete.accept(result));
        }, "Ascend-ReplayQuiz");
        // The thread is a daemon so that an unfinished analysis does not keep the JVM alive on
        // exit.
        work.setDaemon(true);
        work.start();
    }

    private static List<Scene> load(EchtReplay.Info info, File dir, String playerId, Set<Long> imported) {
        if (imported.contains(info.round) || !owned(info, dir, playerId)) return Collections.emptyList();
        RoundArchive.Loaded loaded = RoundArchive.load(info.round);
        // Simulated or abruptly ended rounds give no scenes.
        if (loaded == null || loaded.round.sim || loaded.round.abrupt) return Collections.emptyList();
        return analyse(info, loaded.round, RoundArchive.loadReplay(info.round));
    }

    static List<Scene> choose(List<Scene> scenes, EchtReplay.Info preferred) {
        List<Scene> remaining = new ArrayList<>(scenes), picked = new ArrayList<>();
        // false sorts before true, so scenes from the preferred replay come first, then turning
        // points. The sort is stable, so analysis order decides the rest.
        remaining.sort(Comparator.<Scene, Boolean>comparing(s -> preferred == null || s.replay.start != preferred.start)
                .thenComparing(s -> !s.turningPoint));
        EnumSet<Kind> kinds = EnumSet.noneOf(Kind.class);
        // The first pass takes at most one non-overlapping scene per Kind, which gives variety.
        for (Scene s : remaining) if (!overlaps(picked, s) && kinds.add(s.kind)) picked.add(s);
        // The second pass fills up to LENGTH in ranked order. A scene already picked overlaps
        // itself, so it is not added twice.
        for (Scene s : remaining) {
            if (picked.size() == LENGTH) break;
            if (!overlaps(picked, s)) picked.add(s);
        }
        return picked.size() == LENGTH ? picked : Collections.emptyList();
    }

    private static boolean overlaps(List<Scene> picked, Scene next) {
        // Two scenes clash only within the same replay and only when their from–until windows
        // intersect; windows whose ends merely touch do not clash.
        for (Scene s : picked)
            if (s.replay.start == next.replay.start && s.from < next.until && next.from < s.until)
                return true;
        return false;
    }

    static List<Scene> analyse(EchtReplay.Info info, AiCoach.RoundLog round, Replay3D data) {
        List<Scene> scenes = new ArrayList<>();
        // A round that began before the replay recording cannot be placed on its timeline.
        if (data == null || data.isEmpty() || round.start < info.start) return scenes;
        // offset is the round start in replay milliseconds; end is whichever comes first, the end
        // of the replay or the end of the round.
        long offset = round.start - info.start, end = Math.min(info.duration,
                offset + round.durationSec * 1_000L);
        RoundTurn.Result turn = RoundTurn.analyse(round, data);
        Map<String, Character> teams = new HashMap<>();
        for (AiCoach.PlayerTrack p : round.players.values()) teams.put(p.name, p.team);
        // Where the replay track knows a team, it overrides the round log.
        for (Replay3D.Track o : data.others.values()) if (o.team != '?') teams.put(o.name, o.team);

        // The cooldown markers start at -60 so the first occurrence of each situation is accepted.
        // Later occurrences need a gap of 16, 18 or 20 seconds.
        int bed = -60, fight = -60, bridge = -60;
        // Jede Situation bleibt samt Intro und Auszahlung innerhalb des Replay-Laufs.
        for (int sec = 7; offset + sec * 1_000L + AFTER <= end; sec++) {
            float[] p = Replay3D.at(data.self.pts, sec);
            // Seconds without a sample, or with a non-positive eighth value, are skipped.
            if (p == null || p[7] <= 0f) continue;
            Replay3D.Track near = nearest(data, round, sec, p[1], p[3], 8.0, p[2]);
            // LOW needs an opponent within 8 horizontally, an eighth sample value of at most 7,
            // flag bit 2 or 4 set in the seventh value, and 16 s since the last LOW.
            if (near != null && p[7] <= 7f && ((int) p[6] & 6) != 0 && sec - fight >= 16) {
                add(scenes, info, round, offset, end, sec, Kind.LOW, teams.getOrDefault(near.name, '?'), turn, teams);
                fight = sec;
            }
            // BED applies only while the player's own bed still stands, with the player within 25
            // of it and an opponent within 7 of the bed at a similar height.
            if (round.bed != null && (round.bedLostSec < 0 || sec < round.bedLostSec)
                    && sec - bed >= 18 && Math.hypot(p[1] - round.bed[0], p[3] - round.bed[1]) <= 25.0) {
                Replay3D.Track defender = nearest(data, round, sec, (float) round.bed[0],
                        (float) round.bed[1], 7.0, p[2]);
                if (defender != null) {
                    add(scenes, info, round, offset, end, sec, Kind.BED, teams.getOrDefault(defender.name, '?'), turn, teams);
                    bed = sec;
                }
            }
            if (sec - bridge >= 20 && onBridge(data, p, sec)) {
                add(scenes, info, round, offset, end, sec, Kind.BRIDGE, '?', turn, teams);
                bridge = sec;
            }
        }

        for (AiCoach.Death d : round.deaths) {
            // Death scenes open two seconds before the death so that add finds the death inside
            // its window. A death at 40 gives a decision at 38 and a window up to 43, which yields
            // RESOURCES_LOST or FINAL_DEATH.
            int start = d.sec - 2;
            float[] p = Replay3D.at(data.self.pts, start);
            if (p == null || p[7] <= 0f) continue;
            // The death counts as carrying resources if any one of the four resource counts
            // reaches its threshold.
            if (d.resources != null && (d.resources[0] >= 32 || d.resources[1] >= 8
                    || d.resources[2] >= 4 || d.resources[3] >= 3))
                add(scenes, info, round, offset, end, start, Kind.RICH, '?', turn, teams);
            // FINAL needs a final death after the bed was lost and a team that was nearly out.
            if (d.finalDeath && round.bedLostSec >= 0 && start > round.bedLostSec && nearTeamExit(round, d.sec))
                add(scenes, info, round, offset, end, start, Kind.FINAL, '?', turn, teams);
        }
        return scenes;
    }

    private static boolean nearTeamExit(AiCoach.RoundLog round, int finalSecond) {
        // A lost round that ended within 8 seconds of the final death counts directly.
        if (!round.won && round.durationSec - finalSecond <= 8) return true;
        if (round.mates.isEmpty()) return false;
        Set<String> alive = new HashSet<>(round.mates);
        for (AiCoach.Event e : round.events) {
            // Only earlier ENEMY_DEATH events whose text ends with the FINAL marker are used. The
            // name is read from the third character up to " (".
            if (e.sec >= finalSecond || e.kind != AiCoach.Event.ENEMY_DEATH || !e.text.endsWith(" – FINAL")) continue;
            int idx = e.text.indexOf(" (");
            if (idx > 2) alive.remove(e.text.substring(2, idx));
        }
        // True when every mate has been named in such an event.
        return alive.isEmpty();
    }

    private static Replay3D.Track nearest(Replay3D data, AiCoach.RoundLog round, int sec,
            float x, float z, double range, float y) {
        Replay3D.Track best = null;
        for (Replay3D.Track other : data.others.values()) {
            AiCoach.PlayerTrack known = round.players.get(other.name);
            // Mates, and players with no known team in either source, are ignored.
            if (round.mates.contains(other.name) || other.team == '?' && (known == null || known.team == '?')) continue;
            float[] q = Replay3D.at(other.pts, sec);
            // A candidate must have a sample at that second, a positive eighth value, and be
            // within 5 vertically.
            if (q == null || q[7] <= 0f || Math.abs(q[2] - y) > 5f) continue;
            double d = Math.hypot(q[1] - x, q[3] - z);
            // Shrinking range to each better distance keeps the closest track; the range passed in
            // is an exclusive upper bound.
            if (d < range) { best = other; range = d; }
        }
        return best;
    }

    private static boolean onBridge(Replay3D data, float[] p, int sec) {
        // Requires a textured recording, at least nine sample values and bit 1 set in the seventh
        // value.
        if (!data.textured || p.length < 9 || ((int) p[6] & 1) == 0) return false;
        // Der gehaltene Block (Bits 6–9) muss passen; zusätzlich wird horizontale
        // Bewegung auf gleicher Höhe über schmalem Untergrund verlangt.
        int block = ((int) p[8] >> 6) & 0xF;
        // Only the held-block codes 2 and 3 are accepted.
        if (block != 2 && block != 3) return false;
        float[] before = Replay3D.at(data.self.pts, sec - 2);
        // Two seconds earlier, the player must have been within 0.4 in height and at least 2 away
        // horizontally.
        if (before == null || Math.abs(before[2] - p[2]) >= .4
                || Math.hypot(before[1] - p[1], before[3] - p[3]) < 2.0)
            return false;
        return data.narrowFooting(p[1], p[2], p[3]);
    }

    private static void add(List<Scene> out, EchtReplay.Info info, AiCoach.RoundLog round, long offset,
            long end, int sec, Kind kind, char team, RoundTurn.Result turn, Map<String, Character> teams) {
        // at is the decision in replay milliseconds; until is at most AFTER later and never past
        // end.
        long at = offset + sec * 1_000L; long until = Math.min(end, at + AFTER);
        // Decisions in the first five seconds, or with less than two seconds of payoff, are
        // dropped.
        if (sec < 5 || until - at < 2_000L) return;
        boolean priority = false;
        // A turning-point mark anywhere from two seconds before to five seconds after the decision
        // flags the scene.
        for (RoundTurn.Mark m : turn.marks) priority |= m.sec >= sec - 2 && m.sec <= sec + 5L;
        Outcome outcome = Outcome.OPEN;
        // The first death at or after the decision that falls inside the window decides the
        // outcome. A final death takes precedence over the RICH label, which takes precedence over
        // a void cause.
        for (AiCoach.Death d : round.deaths) if (d.sec >= sec && offset + d.sec * 1_000L <= until) {
            outcome = d.finalDeath ? Outcome.FINAL_DEATH : kind == Kind.RICH ? Outcome.RESOURCES_LOST
                    : d.cause != null && d.cause.toLowerCase(Locale.ROOT).contains("void")
                            ? Outcome.FALL : Outcome.DEATH;
            break;
        }
        // For BED scenes, a bed loss inside the window overrides any death outcome.
        if (kind == Kind.BED && round.bedLostSec >= sec && offset + round.bedLostSec * 1_000L <= until)
            outcome = Outcome.BED_LOST;
        // Only when there was no death or bed loss does the first kill, or the first bed event
        // with positive impact, in the window set the outcome.
        if (outcome == Outcome.OPEN) for (AiCoach.Event e : round.events) if (e.sec >= sec
                && offset + e.sec * 1_000L <= until) {
            if (e.kind == AiCoach.Event.KILL) outcome = Outcome.KILL;
            else if (e.kind == AiCoach.Event.BED && (Float) RoundTurn.impact(e)[0] > 0f) outcome = Outcome.BED_BROKEN;
            if (outcome != Outcome.OPEN) break;
        }
        out.add(new Scene(info, kind, at, offset, until, outcome, team, teams, priority));
    }

    /** Schlägt ein Fokus-Thema vor, wenn mehrere Szenen mit eigenem Verlust darauf hinweisen; sonst leer. */
    public static String suggest(List<Scene> scenes) {
        Map<CoachWeek.Focus, Integer> counts = new EnumMap<>(CoachWeek.Focus.class);
        for (Scene s : scenes) {
            // Skips KILL, BED_BROKEN and OPEN by relying on declaration order.
            if (s.outcome.ordinal() > Outcome.RESOURCES_LOST.ordinal()) continue;
            // A void fall maps to the void focus whatever the situation was.
            CoachWeek.Focus f = CoachWeek.focusFor(s.outcome == Outcome.FALL ? "void" : s.kind.tip);
            counts.merge(f, 1, Integer::sum);
        }
        // Starting amount at 1 means a focus needs at least two losing scenes. Because the check
        // is strict, a tie keeps the Focus constant that comes earlier.
        CoachWeek.Focus best = null; int amount = 1;
        for (Map.Entry<CoachWeek.Focus, Integer> e : counts.entrySet())
            if (e.getValue() > amount) { best = e.getKey(); amount = e.getValue(); }
        // The label is returned only when CoachWeek accepts the focus for a replay suggestion;
        // otherwise the result is an empty string.
        return best != null && CoachWeek.suggestReplay(best) ? best.label() : "";
    }
}
