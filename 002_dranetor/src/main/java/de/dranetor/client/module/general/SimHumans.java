package de.dranetor.client.module.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * How real players behave, measured from the recorded rounds (Replay3D): when they leave their
 * island, how they fight (distance, strafing, movement clips the bots replay), how often they
 * jump while running and look around, which armour they buy when, how they use fireballs and how
 * fast the generators drop. The simulator's bots and the coach's comparisons read it; until
 * enough rounds are measured the standard values apply. The measurement is cached and redone only
 * when the recordings change.
 */
public final class SimHumans {
    /** Written first in the cache; a change of Stats or Clip needs a new number. */
    private static final int FILE_VERSION = 1;
    /** Quantiles of {@link Stats#rush}. */
    static final float[] RUSH_Q = {0.1f, 0.25f, 0.5f, 0.75f, 0.9f};
    /** A fight frame is closer than this to an opponent. */
    static final float FIGHT = 6f;
    /** Sample spacing of the tracks in seconds (every other tick). */
    static final float STEP = 0.1f;

    private static volatile Stats stats = new Stats();
    private static volatile List<Clip> clips = new ArrayList<>();
    private static volatile boolean loading;

    private SimHumans() {}

    /** The measured values; every value not measured keeps its standard. NaN means unknown. */
    public static final class Stats {
        public int rounds, players;
        /** Seconds until 10, 25, 50, 75 and 90 % of the players left their island. */
        public float[] rush = {45f, 70f, 100f, 150f, 220f};
        /** Median distance in a fight, and the share of fight frames spent strafing. */
        public float d50 = 3.0f, strafeShare = 0.5f;
        /** Jumps per second while running, and look-arounds per minute outside fights. */
        public float runJumps = 0.6f, lookArounds = 6f;
        /** Players with gear data, share buying armour before a sword, median purchase times. */
        public int gearPlayers;
        public float armorFirst = 0.5f, chainSec = Float.NaN, ironSec = Float.NaN, diaSec = Float.NaN;
        /** Fireballs: enough throws measured, throws, per player and minute, share of throwers. */
        public boolean fbMeasured;
        public int fbThrows;
        public float fbPerMin = 0.25f, fbUsers = 0.4f;
        /** Throw distance quartiles, share hitting a player, share thrown in the air. */
        public float fbD25 = 8f, fbD50 = 12f, fbD75 = 18f, fbHit = 0.3f, fbJump = 0.2f;
        /** Rounds with generator data and seconds per item: island iron and gold for 8 and 4
         *  teams, diamonds and emeralds for tiers I–III; genN counts the measurements per kind. */
        public int genRounds;
        public float[] iron = {Float.NaN, Float.NaN}, gold = {Float.NaN, Float.NaN};
        public float[] dia = {Float.NaN, Float.NaN, Float.NaN}, em = {Float.NaN, Float.NaN, Float.NaN};
        public int[] genN = new int[4];
    }

    /** A recorded close-combat movement, frame by frame (0.1 s): speed toward the opponent and
     *  sideways in blocks per second, and whether a jump starts. */
    public static final class Clip {
        public float d;
        public float[] fwd, side;
        public boolean[] jump;
    }

    public static Stats stats() { return stats; }

    public static boolean loading() { return loading; }

    public static int clipCount() { return clips.size(); }

    /** A clip that started at about distance {@code dp} (within a block), or null. */
    public static Clip pick(Random r, double dp) {
        List<Clip> c = new ArrayList<>();
        for (Clip x : clips) if (Math.abs(x.d - dp) <= 1.0) c.add(x);
        return c.isEmpty() ? null : c.get(r.nextInt(c.size()));
    }

    /** Seconds by which the share {@code q} (0–1) of players left their island. */
    public static float rushAt(float q) {
        float[] r = stats.rush;
        if (q <= RUSH_Q[0]) return r[0];
        for (int i = 1; i < RUSH_Q.length; i++)
            if (q <= RUSH_Q[i]) return r[i - 1] + (r[i] - r[i - 1]) * (q - RUSH_Q[i - 1]) / (RUSH_Q[i] - RUSH_Q[i - 1]);
        return r[r.length - 1];
    }

    public static String summary() {
        if (loading) return Lang.t("Aufnahmen werden eingelesen …");
        Stats s = stats;
        if (s.rounds == 0) return Lang.t("Noch keine Aufnahmen – Bots nutzen Standardwerte");
        return Lang.tr("Aus ", "From ") + s.rounds + Lang.tr(" Runden · ", " rounds · ") + s.players
                + Lang.tr(" Spieler · ", " players · ") + clips.size() + Lang.tr(" Kampf-Szenen", " fight scenes");
    }

    private static File cache() {
        File dir = ClientConfig.dataFile("sim-maps");
        dir.mkdirs();
        return new File(dir, "menschen.json.gz");
    }

    /** Measures everything again, ignoring the cache. */
    public static void rebuild() {
        cache().delete();
        loadAsync();
    }

    /** Reads the cache or measures the recordings in the background. */
    public static synchronized void loadAsync() {
        if (loading) return;
        loading = true;
        Thread t = new Thread(() -> {
            try {
                File[] files = SimRealMaps.recordings();
                long sig = FILE_VERSION;
                for (File f : files) sig = sig * 31 + f.getName().hashCode() + f.length();
                Cached c = readCache(sig);
                if (c == null) {
                    Builder b = new Builder();
                    for (File f : files) {
                        Replay3D r = read(f);
                        if (r != null) b.add(r);
                    }
                    c = new Cached();
                    c.sig = sig;
                    c.stats = b.build();
                    c.clips = b.clips;
                    writeCache(c);
                }
                stats = c.stats;
                clips = c.clips;
                BwLog.LOG.info("[Simulator] Spielerverhalten: " + c.stats.rounds + " Runden, " + c.clips.size() + " Kampf-Szenen");
            } catch (Throwable e) {
                BwLog.LOG.warn("[Simulator] Spielerverhalten: " + e);
            } finally {
                loading = false;
            }
        }, "bw-sim-humans");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static Replay3D read(File f) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f)), 65536))) {
            return Replay3D.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Cached {
        long sig;
        Stats stats;
        List<Clip> clips;
    }

    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private static Cached readCache(long sig) {
        File f = cache();
        if (!f.isFile()) return null;
        try (Reader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8)) {
            Cached c = GSON.fromJson(in, Cached.class);
            return c != null && c.sig == sig && c.stats != null && c.clips != null ? c : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeCache(Cached c) {
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(cache())), StandardCharsets.UTF_8)) {
            GSON.toJson(c, out);
        } catch (Exception e) {
            BwLog.LOG.warn("[Simulator] Spielerverhalten nicht gespeichert: " + e);
        }
    }

    /** Linear quantile of the values; NaN for none. */
    static float quantile(List<Float> v, float q) {
        if (v.isEmpty()) return Float.NaN;
        float[] a = new float[v.size()];
        for (int i = 0; i < a.length; i++) a[i] = v.get(i);
        Arrays.sort(a);
        float pos = q * (a.length - 1);
        int lo = (int) Math.floor(pos), hi = Math.min(a.length - 1, lo + 1);
        return a[lo] + (a[hi] - a[lo]) * (pos - lo);
    }

    /** Collects the measurements of many rounds and turns them into Stats and clips. */
    public static final class Builder {
        int rounds, genRounds;
        final Set<String> names = new HashSet<>();
        final List<Float> rush = new ArrayList<>(), dist = new ArrayList<>(), chain = new ArrayList<>(),
                iron = new ArrayList<>(), dia = new ArrayList<>(), fbDist = new ArrayList<>();
        int gearPlayers, armorFirst, firstBuys;
        int fightFrames, strafeFrames, jumps, lookTurns;
        float runSec, calmMin, playerMin;
        int throwsN, hits, airThrows;
        final Set<String> throwers = new HashSet<>(), longPlayers = new HashSet<>();
        @SuppressWarnings("unchecked")
        final List<Float>[] gens = new List[] {new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(),
                new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(),
                new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>()};
        final List<Clip> clips = new ArrayList<>();

        /**
         * Guesses the teams of a round: tracks that start within 12 blocks of each other in the
         * first 20 seconds share an island. A group takes the team its members already know
         * (the most frequent one); a group without any gets its own letter. Only unknown teams
         * are filled, the own track included.
         */
        public void assignTeams(Replay3D r) {
            List<Replay3D.Track> all = new ArrayList<>();
            all.add(r.self);
            all.addAll(r.others.values());
            List<List<Replay3D.Track>> groups = new ArrayList<>();
            for (Replay3D.Track t : all) {
                if (t.pts.isEmpty() || t.pts.get(0)[0] > 20f) continue;
                float[] a = t.pts.get(0);
                List<Replay3D.Track> home = null;
                for (List<Replay3D.Track> g : groups) {
                    float[] b = g.get(0).pts.get(0);
                    if (Math.hypot(a[1] - b[1], a[3] - b[3]) < 12) { home = g; break; }
                }
                if (home == null) groups.add(home = new ArrayList<>());
                home.add(t);
            }
            char synthetic = 'a';
            for (List<Replay3D.Track> g : groups) {
                Map<Character, Integer> votes = new HashMap<>();
                for (Replay3D.Track t : g) if (t.team != '?') votes.merge(t.team, 1, Integer::sum);
                char team = votes.isEmpty() ? synthetic++ : Collections.max(votes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Replay3D.Track t : g) if (t.team == '?') t.team = team;
            }
        }

        /** Measures one round. */
        public void add(Replay3D r) {
            if (r.isEmpty()) return;
            rounds++;
            assignTeams(r);
            List<Replay3D.Track> all = new ArrayList<>();
            all.add(r.self);
            all.addAll(r.others.values());
            Set<Character> teams = new HashSet<>();
            for (Replay3D.Track t : all) {
                names.add(t.name.isEmpty() ? "\u0000self" : t.name);
                if (t.team != '?') teams.add(t.team);
                if (t.pts.size() < 2) continue;
                float span = t.pts.get(t.pts.size() - 1)[0] - t.pts.get(0)[0];
                playerMin += span / 60f;
                if (span > 180f) longPlayers.add(t.name);
                start(t, r.fileVersion >= 4);
                motion(t, opponents(t, all));
            }
            shots(r, all);
            generators(r, teams.size() > 4 ? 0 : 1);
        }

        private static List<Replay3D.Track> opponents(Replay3D.Track t, List<Replay3D.Track> all) {
            List<Replay3D.Track> out = new ArrayList<>();
            for (Replay3D.Track o : all) if (o != t && (o.team == '?' || o.team != t.team)) out.add(o);
            return out;
        }

        /** Rush and first purchases of a track that is there from the start. */
        private void start(Replay3D.Track t, boolean gear) {
            float[] s = t.pts.get(0);
            if (s[0] > 15f) return;
            float armorAt = Float.NaN, swordAt = Float.NaN, chainAt = Float.NaN, ironAt = Float.NaN, diaAt = Float.NaN;
            boolean rushed = false, anyGear = false;
            for (float[] p : t.pts) {
                if (!rushed && Math.hypot(p[1] - s[1], p[3] - s[3]) > 20) { rush.add(p[0]); rushed = true; }
                if (!gear) continue;
                int g = (int) p[8], armor = g & 7, sword = g >> 3 & 7;
                anyGear |= g != 0;
                if (armor >= 2 && Float.isNaN(armorAt)) armorAt = p[0];
                if (sword >= 2 && Float.isNaN(swordAt)) swordAt = p[0];
                if (armor == 2 && Float.isNaN(chainAt)) chainAt = p[0];
                if (armor == 3 && Float.isNaN(ironAt)) ironAt = p[0];
                if (armor == 4 && Float.isNaN(diaAt)) diaAt = p[0];
            }
            if (!anyGear) return;
            gearPlayers++;
            if (!Float.isNaN(armorAt) || !Float.isNaN(swordAt)) {
                firstBuys++;
                if (Float.isNaN(swordAt) || !Float.isNaN(armorAt) && armorAt < swordAt) armorFirst++;
            }
            if (!Float.isNaN(chainAt)) chain.add(chainAt);
            if (!Float.isNaN(ironAt)) iron.add(ironAt);
            if (!Float.isNaN(diaAt)) dia.add(diaAt);
        }

        /** Fights, strafing, running jumps, look-arounds and fight clips of one track. */
        private void motion(Replay3D.Track t, List<Replay3D.Track> opp) {
            List<float[]> p = t.pts;
            List<float[]> fwd = new ArrayList<>();
            float clipD = 0, lastYaw = p.get(0)[4], calm = 0;
            for (int i = 1; i < p.size(); i++) {
                float[] a = p.get(i - 1), b = p.get(i);
                float dt = b[0] - a[0];
                if (dt <= 0 || dt > 0.25f) { fwd = flush(fwd, clipD); continue; }
                float vx = (b[1] - a[1]) / dt, vz = (b[3] - a[3]) / dt, speed = (float) Math.hypot(vx, vz);
                boolean jump = b[2] - a[2] > 0.3f && Math.abs(a[2] - Math.round(a[2])) < 0.05f;
                float[] foe = nearest(b, opp);
                if (foe != null && foe[0] < FIGHT) {
                    fightFrames++;
                    dist.add(foe[0]);
                    float dx = (foe[1] - b[1]) / foe[0], dz = (foe[3] - b[3]) / foe[0];
                    float f = vx * dx + vz * dz, s = -vx * dz + vz * dx;
                    if (Math.abs(s) > 1.5f) strafeFrames++;
                    if (fwd.isEmpty()) clipD = foe[0];
                    fwd.add(new float[] {f, s, jump ? 1 : 0});
                    if (fwd.size() >= 60) fwd = flush(fwd, clipD);
                } else {
                    fwd = flush(fwd, clipD);
                    calm += dt;
                    if (speed > 5f) { runSec += dt; if (jump) jumps++; }
                    float turn = Math.abs(((b[4] - lastYaw) % 360 + 540) % 360 - 180);
                    // A look-around turns at least 90° from where the player looked half a second ago.
                    if (i % 5 == 0) { if (turn > 90) lookTurns++; lastYaw = b[4]; }
                }
            }
            flush(fwd, clipD);
            calmMin += calm / 60f;
        }

        /** Distance and position of the nearest opponent at the sample's time, or null. */
        private static float[] nearest(float[] at, List<Replay3D.Track> opp) {
            float[] best = null;
            for (Replay3D.Track o : opp) {
                float[] q = Replay3D.at(o.pts, at[0]);
                if (q == null || q[7] <= 0) continue;
                float d = (float) Math.sqrt((q[1] - at[1]) * (q[1] - at[1]) + (q[2] - at[2]) * (q[2] - at[2])
                        + (q[3] - at[3]) * (q[3] - at[3]));
                if (d > 0.01f && (best == null || d < best[0])) best = new float[] {d, q[1], q[2], q[3]};
            }
            return best;
        }

        /** Keeps a fight sequence of at least a second as a clip and starts a new one. */
        private List<float[]> flush(List<float[]> frames, float d) {
            if (frames.size() >= 10) {
                Clip c = new Clip();
                c.d = d;
                c.fwd = new float[frames.size()];
                c.side = new float[frames.size()];
                c.jump = new boolean[frames.size()];
                for (int i = 0; i < frames.size(); i++) {
                    c.fwd[i] = frames.get(i)[0];
                    c.side[i] = frames.get(i)[1];
                    c.jump[i] = frames.get(i)[2] > 0;
                }
                clips.add(c);
            }
            return frames.isEmpty() ? frames : new ArrayList<>();
        }

        /** Fireball throws: distance, hits, throws in the air and who throws. */
        private void shots(Replay3D r, List<Replay3D.Track> all) {
            for (int i = 0; i < r.shots.size(); i++) {
                float[] v = r.shots.get(i);
                if ((int) v[0] != Replay3D.FIREBALL) continue;
                throwsN++;
                String by = r.shotBy.get(i);
                if (by != null && !by.equals("?")) throwers.add(by);
                fbDist.add((float) Math.sqrt((v[9] - v[2]) * (v[9] - v[2]) + (v[10] - v[3]) * (v[10] - v[3])
                        + (v[11] - v[4]) * (v[11] - v[4])));
                for (Replay3D.Track t : all) {
                    if (t.name.equals(by)) {
                        float[] p = Replay3D.at(t.pts, v[1]);
                        if (p != null && Math.abs(p[2] - Math.round(p[2])) > 0.05f) airThrows++;
                        continue;
                    }
                    float[] q = Replay3D.at(t.pts, v[8]);
                    if (q != null && Math.abs(q[1] - v[9]) < 2.5f && Math.abs(q[2] + 1 - v[10]) < 2.5f && Math.abs(q[3] - v[11]) < 2.5f) {
                        hits++;
                        break;
                    }
                }
            }
        }

        /**
         * Generator speed from the resource drops: drops of one kind at one spot (3-block cells)
         * with at least five records form a generator; each record gives the seconds per item
         * since the previous one. Diamond and emerald spots move up a tier when their running
         * median falls below 80 % of the tier's first value.
         */
        private void generators(Replay3D r, int mode) {
            Map<String, List<float[]>> spots = new HashMap<>();
            for (float[] d : r.drops)
                spots.computeIfAbsent((int) d[1] + ":" + Math.round(d[2] / 3) + ":" + Math.round(d[4] / 3),
                        k -> new ArrayList<>()).add(d);
            boolean any = false;
            for (List<float[]> s : spots.values()) {
                if (s.size() < 5) continue;
                int kind = (int) s.get(0)[1];
                List<Float> per = new ArrayList<>();
                for (int i = 1; i < s.size(); i++) {
                    float dt = s.get(i)[0] - s.get(i - 1)[0];
                    if (dt > 0 && s.get(i)[5] > 0) per.add(dt / s.get(i)[5]);
                }
                if (per.size() < 4) continue;
                any = true;
                if (kind <= Replay3D.GOLD) {
                    gens[kind * 2 + mode].add(quantile(per, 0.5f));
                    continue;
                }
                int tier = 0;
                float base = Float.NaN;
                for (int i = 0; i < per.size(); i++) {
                    float med = quantile(per.subList(Math.max(0, i - 2), i + 1), 0.5f);
                    if (Float.isNaN(base) && i >= 2) base = med;
                    if (!Float.isNaN(base) && tier < 2 && med < base * 0.8f) { tier++; base = med; }
                    gens[4 + (kind - Replay3D.DIAMOND) * 3 + tier].add(per.get(i));
                }
            }
            if (any) genRounds++;
        }

        /** The Stats of everything added; a value keeps its standard while it was not measured. */
        public Stats build() {
            Stats s = new Stats();
            s.rounds = rounds;
            s.players = names.size();
            if (rush.size() >= 5) for (int i = 0; i < RUSH_Q.length; i++) s.rush[i] = quantile(rush, RUSH_Q[i]);
            if (fightFrames >= 50) {
                s.d50 = quantile(dist, 0.5f);
                s.strafeShare = strafeFrames / (float) fightFrames;
            }
            if (runSec >= 30) s.runJumps = jumps / runSec;
            if (calmMin >= 2) s.lookArounds = lookTurns / calmMin;
            s.gearPlayers = gearPlayers;
            if (firstBuys > 0) s.armorFirst = armorFirst / (float) firstBuys;
            s.chainSec = quantile(chain, 0.5f);
            s.ironSec = quantile(iron, 0.5f);
            s.diaSec = quantile(dia, 0.5f);
            s.fbThrows = throwsN;
            s.fbMeasured = throwsN >= 20;
            if (s.fbMeasured) {
                s.fbPerMin = playerMin > 0 ? throwsN / playerMin : s.fbPerMin;
                s.fbUsers = longPlayers.isEmpty() ? s.fbUsers : Math.min(1f, throwers.size() / (float) longPlayers.size());
                s.fbD25 = quantile(fbDist, 0.25f);
                s.fbD50 = quantile(fbDist, 0.5f);
                s.fbD75 = quantile(fbDist, 0.75f);
                s.fbHit = hits / (float) throwsN;
                s.fbJump = airThrows / (float) throwsN;
            }
            s.genRounds = genRounds;
            for (int m = 0; m < 2; m++) {
                s.iron[m] = quantile(gens[m], 0.5f);
                s.gold[m] = quantile(gens[2 + m], 0.5f);
            }
            for (int t = 0; t < 3; t++) {
                s.dia[t] = quantile(gens[4 + t], 0.5f);
                s.em[t] = quantile(gens[7 + t], 0.5f);
            }
            s.genN[0] = gens[0].size() + gens[1].size();
            s.genN[1] = gens[2].size() + gens[3].size();
            s.genN[2] = gens[4].size() + gens[5].size() + gens[6].size();
            s.genN[3] = gens[7].size() + gens[8].size() + gens[9].size();
            return s;
        }
    }
}
