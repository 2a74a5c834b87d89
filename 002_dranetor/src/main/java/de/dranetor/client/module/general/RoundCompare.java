package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;

import java.util.ArrayList;
import java.util.List;

/** Loads an archived round and reduces it to a stat set that can be compared with another round. */
public final class RoundCompare {

    private RoundCompare() {}

    public static final class Stats {
        public long id;
        public String map = "";
        public boolean won;
        public int score, duration, kills, finals, beds, deaths;
        /** first death (s) and gear milestones from the 3-D replay (-1 = not reached / no replay) */
        public int firstDeath = -1, armorAt = -1, swordAt = -1;
        /** when you left the spawn base (s) and the share of points near your own bed */
        public int leaveAt = -1, basePct = -1;
        /** trace, death points and bed position */
        public final List<float[]> path = new ArrayList<float[]>();
        public final List<float[]> deathAt = new ArrayList<float[]>();
        public float[] bed;
    }

    /** full stats for one archived round, {@code null} when it cannot be loaded. */
    public static Stats of(long id) {
        // Returns null both when the archive has no entry for the id and when the entry holds no
        // round log.
        RoundArchive.Loaded ld = RoundArchive.load(id);
        if (ld == null || ld.round == null) return null;
        AiCoach.RoundLog r = ld.round;
        Stats s = new Stats();
        s.id = id;
        // A missing map name becomes "" so callers can compare maps without a null check.
        s.map = r.map == null ? "" : Bedwars.cleanMapName(r.map);
        s.won = r.won;
        s.score = r.score;
        s.duration = r.durationSec;
        s.kills = r.kills;
        s.finals = r.finals;
        s.beds = r.beds;
        s.deaths = r.deaths.size();
        s.firstDeath = r.deaths.isEmpty() ? -1 : r.deaths.get(0).sec;
        s.bed = r.bed;
        // Path points are read as [seconds, x, z]; only the x/z pair is copied into the trace.
        for (float[] p : r.path) s.path.add(new float[]{p[1], p[2]});
        // Only events of kind 2 become death markers.
        for (AiCoach.Event e : r.events) if (e.kind == AiCoach.Event.DEATH) s.deathAt.add(new float[]{e.x, e.z});
        if (!r.path.isEmpty()) {
            float[] base = r.path.get(0);
            int near = 0;
            for (float[] p : r.path) {
                // The first path point counts as the spawn base. leaveAt is the time of the first
                // point more than 30 blocks away, e.g. an offset of (24, 20) is about 31.2 blocks.
                if (s.leaveAt < 0 && Math.hypot(p[1] - base[1], p[2] - base[2]) > 30) s.leaveAt = Math.round(p[0]);
                // The bed position is read as {x, z}.
                if (r.bed != null && Math.hypot(p[1] - r.bed[0], p[2] - r.bed[1]) < 25) near++;
            }
            // Share of path points within 25 blocks of the bed, e.g. 40 of 160 points gives 25. It
            // stays -1 without a bed.
            s.basePct = r.bed == null ? -1 : Math.round(near * 100f / r.path.size());
        }
        // The replay held in the round log is used first; the archived replay file is loaded only
        // when that one is missing or empty.
        Replay3D rp = r.replay != null && !r.replay.isEmpty() ? r.replay : RoundArchive.loadReplay(id);
        if (rp != null && !rp.isEmpty()) {
            for (float[] p : rp.self.pts) {
                // Stops at the first point without a flag field, so later points are not read
                // either.
                if (p.length < 9) break;
                int fl = (int) p[8];
                // The low three bits of the flag and bits 3–5 each hold a level. Each milestone is
                // the time of the first point where that level reaches 2.
                if (s.armorAt < 0 && (fl & 0x7) >= 2) s.armorAt = Math.round(p[0]);
                if (s.swordAt < 0 && ((fl >> 3) & 0x7) >= 2) s.swordAt = Math.round(p[0]);
            }
        }
        return s;
    }

    /** default comparison partner: mode {@code 0}: the first <b>comparable older</b> round before {@code id},
     * mode {@code 1}: the <b>best round</b> on the same map, any other mode: the best round on any map.
     * Never {@code id} itself, never a sim round against a real one, never a shared round.
     * {@code -1} when there is no fitting partner. */
    public static long partner(long id, int mode) {
        List<RoundArchive.Entry> all = RoundArchive.list();
        RoundArchive.Entry me = null;
        for (RoundArchive.Entry e : all) if (e.id == id) me = e;
        long best = -1;
        int bestSc = Integer.MIN_VALUE;
        for (RoundArchive.Entry e : all) {
            // With an unknown id, me is null and only non-sim rounds qualify.
            if (e.id == id || e.sim != (me != null && me.sim) || !e.sharedBy.isEmpty()) continue; // only own rounds of the same kind
            if (mode == 0) {
                // Returns the first older entry in list order, so the result depends on how
                // RoundArchive.list() is ordered.
                if (e.id < id) return e.id; // first older round in list order
            } else if (mode != 1 || (me != null && !me.map.isEmpty() && me.map.equalsIgnoreCase(e.map))) {
                // Example: a loss with score 300 ranks 300 and a win with score 50 ranks 1050.
                int sc = e.score + (e.won ? 1000 : 0); // a win outweighs any score
                if (sc > bestSc) { bestSc = sc; best = e.id; }
            }
        }
        return best;
    }
}
