package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Map tips from your own rounds: when, from which side, and the average bed-fall time. */
public final class MapTips {
    /** Cache version. Raise it whenever measure() delivers other numbers. */
    private static final int VERSION = 2;

    private MapTips() { }

    /** Below this distance from your own bed an enemy counts as at your bed. */
    private static final double AT_BED = 12.0;

    /** map key → [rounds, arrivalSum, arrivalN, viaMiddleN, fromSideN, ownBedLostSum, ownBedLostN] */
    private static volatile Map<String, double[]> maps = new HashMap<>();
    /**
     * Archive revision the current maps belong to. -1 forces a build on the first call.
     */
    private static volatile int builtFor = -1;
    /**
     * Keeps a second scan thread from starting while one runs.
     */
    private static volatile boolean building;

    /**
     * What one round says about its map: [first enemy arrival in seconds,
     * 0 = via the middle / 1 = from the side, own bed lost in seconds];
     * -1 where unknown.
     */
    static double[] measure(AiCoach.RoundLog round, Replay3D data) {
        double[] v = new double[] {-1, -1, -1};
        // own bed loss, from the chat events
        for (AiCoach.Event e : round.events) {
            // Only the first matching chat event counts.
            if (e.text.startsWith("Your bed") || e.text.startsWith("Dein Bett")) {
                v[2] = e.sec;
                break;
            }
        }
        // Without a bed position or replay, only the bed-loss time is known.
        if (round.bed == null || data == null || data.isEmpty()) return v;
        RecordingDatabase.guessTeams(data);

        double bx = round.bed[0], bz = round.bed[1];
        // first non-teammate that comes within AT_BED of my bed after 30 s;
        // tracks that start near my bed early are skipped
        float best = Float.MAX_VALUE;
        float[] from = null;
        for (Replay3D.Track t : data.others.values()) {
            // Empty tracks and teammates are skipped. An unknown team '?' is treated as an enemy.
            if (t.pts.isEmpty()
                    || (t.team != '?' && t.team == data.self.team)) continue;
            float[] first = t.pts.get(0);
            // A point is [seconds, x, ?, z]. Only elements 0, 1 and 3 are used here.
            if (first[0] < 30
                    && Math.hypot(first[1] - bx, first[3] - bz) < 25) continue;
            // remember the last point far from my bed; that is the approach
            float[] far = null;
            // Only a track's first point within AT_BED matters. It counts only after 30 s, earlier
            // than the best so far, and after at least one point 25 or more blocks away.
            for (float[] p : t.pts) {
                double d = Math.hypot(p[1] - bx, p[3] - bz);
                if (d >= 25) far = p;
                if (d >= AT_BED) continue;
                if (p[0] > 30 && p[0] < best && far != null) {
                    best = p[0];
                    from = far;
                }
                break;
            }
        }
        if (from == null) return v;
        v[0] = best;

        // compare the approach (bed → last far point) with the direction from
        // the bed to the map centre; within about 45 degrees counts as via the middle
        double cx = 0 - bx, cz = 0 - bz;
        // The map centre is taken as x = 0, z = 0. If the bed sits exactly there, cos becomes 0,
        // and the max() keeps the division finite.
        double fx = from[1] - bx, fz = from[3] - bz;
        double cos = (cx * fx + cz * fz)
                / Math.max(1e-6, Math.hypot(cx, cz) * Math.hypot(fx, fz));
        // For example, bed (50, 0) and far point (20, 10) give cos 0.95, counted as via the
        // middle. Far point (50, 40) gives cos 0, counted as from the side.
        v[1] = cos > 0.7 ? 0 : 1;
        return v;
    }

    /**
     * Per-map sums (see maps), may be null. Non-blocking: starts a background
     * rebuild when the archive changed.
     */
    static double[] of(String map) {
        List<RoundArchive.Entry> list = RoundArchive.list();
        // Never waits. It returns the current, possibly stale or empty, sums while a rebuild runs.
        if (builtFor != RoundArchive.revision() && !building) {
            building = true;
            // The thread gets its own copy of the list and the revision read at this point.
            List<RoundArchive.Entry> copy = new ArrayList<>(list);
            int rev = RoundArchive.revision();
            Thread t = new Thread(() -> {
                try {
                    Map<String, double[]> built = build(copy);
                    // The map is replaced whole, so readers see either the old map or the new one.
                    maps = built;
                    // Set only on success. After a failure the next call starts another scan.
                    builtFor = rev;
                } catch (Throwable e) {
                    BwLog.LOG.warn("Map-Tipps: " + e);
                } finally {
                    // Cleared even on failure, so a later call can retry.
                    building = false;
                }
            }, "bw-map-tips");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        // A null map gives null. Keys are lower case.
        return map == null ? null : maps.get(map.toLowerCase(Locale.ROOT));
    }

    /** True while the background scan runs. */
    public static boolean busy() { return building; }

    private static File cacheFile() {
        return ClientConfig.dataFile("maptipps.json");
    }

    /** Measures every round once and caches the numbers in a file. */
    private static Map<String, double[]> build(List<RoundArchive.Entry> list) {
        // Cache keyed by round id. A wrong version, a missing "v" or a parse error means every
        // round is measured again.
        Map<String, JsonArray> cached = new HashMap<>();
        File f = cacheFile();
        if (f.isFile()) {
            try {
                JsonObject o = new JsonParser().parse(new String(
                        Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.get("v").getAsInt() == VERSION)
                    for (Map.Entry<String, JsonElement> e
                            : o.getAsJsonObject("rounds").entrySet())
                        cached.put(e.getKey(), e.getValue().getAsJsonArray());
            } catch (Exception ignored) { cached.clear(); }
        }

        JsonObject next = new JsonObject();
        Map<String, double[]> out = new HashMap<>();
        boolean changed = false;

        for (RoundArchive.Entry e : list) {
            if (e.sim || !e.sharedBy.isEmpty() || e.map == null || e.map.isEmpty()) continue;
            String key = String.valueOf(e.id);
            JsonArray a = cached.get(key);
            if (a == null) {
                changed = true;
                double[] v = new double[] {-1, -1, -1};
                try {
                    RoundArchive.Loaded l = RoundArchive.load(e.id);
                    if (l != null && l.round != null) {
                        Replay3D data = l.round.replay != null && !l.round.replay.isEmpty()
                                ? l.round.replay : RoundArchive.loadReplay(e.id);
                        v = measure(l.round, data);
                    }
                } catch (Throwable ex) {
                    // Unreadable rounds are stored as three -1 values, so they are not reread next
                    // time.
                    BwLog.LOG.info("Map-Tipps: Runde " + e.id + " nicht lesbar: " + ex);
                }
                a = new JsonArray();
                for (double x : v) a.add(new JsonPrimitive(x));
            }
            next.add(key, a);

            String m = e.map.toLowerCase(Locale.ROOT);
            double[] s = out.get(m);
            if (s == null) out.put(m, s = new double[7]);
            // Counts every round, measured or not.
            s[0]++;
            double arrive = a.get(0).getAsDouble();
            double dir = a.get(1).getAsDouble();
            double lost = a.get(2).getAsDouble();
            if (arrive >= 0) {
                s[1] += arrive;
                s[2]++;
                // Direction 0 counts as via the middle (s[3]), anything else as from the side
                // (s[4]).
                s[dir == 0 ? 3 : 4]++;
            }
            if (lost >= 0) { s[5] += lost; s[6]++; }
        }
        // Also rewritten when rounds vanished from the archive, because next holds only current
        // rounds.
        if (changed || cached.size() != next.entrySet().size()) {
            JsonObject o = new JsonObject();
            o.addProperty("v", VERSION);
            o.add("rounds", next);
            try {
                // Written to a temp file and moved over the old one, so readers never see a
                // half-written file.
                File tmp = new File(f.getPath() + ".tmp");
                Files.write(tmp.toPath(),
                        o.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), f.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                BwLog.LOG.warn("Map-Tipps nicht gespeichert: " + ex);
            }
        }
        return out;
    }

    private static String mmss(double s) {
        int x = (int) Math.round(s);
        // For example, 89.6 s rounds to 90 and shows as "1:30".
        return (x / 60) + ":" + String.format(Locale.ROOT, "%02d", x % 60);
    }

    /** Average enemy arrival + round count, or null without enough data. */
    static double[] arrival(String map) {
        double[] s = of(map);
        // Returns [average seconds, rounds measured].
        return s == null || s[2] < 1 ? null : new double[]{s[1] / s[2], s[2]};
    }

    /** Concrete lines for the map-knowledge window; empty without data. */
    public static List<String> lines(String map, boolean en) {
        List<String> out = new ArrayList<>();
        double[] s = of(map);
        if (s == null) return out;
        if (s[2] >= 1) {
            double avg = s[1] / s[2];
            String n = s[2] < 2 ? (en ? " (1 round)" : " (1 Runde)")
                    : (en ? " (" + (int) s[2] + " rounds)" : " (" + (int) s[2] + " Runden)");
            String most = s[2] < 2 ? "" : (en ? "mostly " : "meist ");
            // A direction is named only when one count exceeds 1.5 times the other. For example, 3
            // vs 2 names none, while 4 vs 2 names the middle.
            String dir = s[3] > s[4] * 1.5 ? ", " + most + (en ? "via the middle" : "über die Mitte")
                    : s[4] > s[3] * 1.5 ? ", " + most + (en ? "from the side island" : "von der Nachbarinsel") : "";
            out.add(en ? "First enemy at your bed after " + mmss(avg) + n + dir
                    : "Erster Gegner an deinem Bett nach " + mmss(avg) + " min" + n + dir);
            // Rush hint only for an average under 90 s over at least two measured rounds.
            if (avg < 90 && s[2] >= 2)
                out.add(en ? "→ Early rushers here: cover your bed with wool before collecting"
                           : "→ Hier wird früh gerusht: Bett zuerst mit Wolle schützen, dann sammeln");
        }
        // Needs a recorded bed loss and at least two rounds on the map. MapLexikon.build() removes
        // this line again.
        if (s[6] >= 1 && s[0] >= 2) {
            out.add(en
                    ? "Your bed fell after " + mmss(s[5] / s[6])
                            + " on average (" + (int) s[6] + " of " + (int) s[0] + " rounds)"
                    : "Dein Bett fiel im Schnitt nach " + mmss(s[5] / s[6])
                            + " min (" + (int) s[6] + " von " + (int) s[0] + " Runden)");
        }
        return out;
    }
}
