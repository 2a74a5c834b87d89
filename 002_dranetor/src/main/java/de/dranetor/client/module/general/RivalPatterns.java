/*
 * Measures per-player habits from each recording and sums them per lower-cased name into a map
 * that the read methods use. `loadAsync` measures them on a daemon thread. It reuses measurements
 * from a GZIP cache keyed by file name and size, measures only recordings not found there, and
 * rewrites the cache. It then replaces the `players` and `display` maps as a whole and sets
 * `loaded`. `armorVsOthers` and `lines` start a load while nothing is loaded yet and return null
 * until it is done.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * "Spielermuster": Muster der Mitspieler, nur aus den eigenen Aufnahmen.
 * Pro Spieler und Aufnahme wird ein Muster gemessen — Rush, Kampf-Rhythmus,
 * Rüstung, Feuerbälle — und über alle Partien aufsummiert. Das Aggregat
 * liegt in einem GZIP-Cache, an den Aufnahmen "Dateiname:Größe" gebunden.
 */
public final class RivalPatterns {
    /**
     * `read` discards any cache whose first int differs from this value.
     */
    private static final int VERSION = 3;
    /** Spielername der eigenen Linie in den Aufnahmen (kein echter Gegner). */
    static final String SELF = "";
    /** Name des eigenen Klons; zählt als eigenes Profil. */
    static final String CLONE = "Dein_Klon";
    /**
     * The keys are lower-cased names. The background thread replaces the map as a whole, so a
     * reader sees either the old aggregate or the new one.
     */
    private static volatile Map<String, double[]> players = new HashMap<>();
    // lowercase-Schlüssel → Anzeigename aus den Aufnahmen
    private static volatile Map<String, String> display = new HashMap<>();
    /**
     * `loading` blocks a second load from starting while one runs; `loaded` stays true once any
     * load has finished.
     */
    private static volatile boolean loading, loaded;
    private RivalPatterns() { }

    /** true wenn das Aggregat in diesem Spiel-Start bereits berechnet wurde. */
    static boolean loaded() { return loaded; }

    /** [0 Aufnahmen, 1 gesehen s, 2 Rush-Zeit s, 3 Rush-Marker, 4 Schläge,
     *  5 Feuerbälle, 6 Kettenrüstung-Zeit s, 7 Kettenrüstung-Marker, 8 beste Rüststufe]. */
    private static double[] measure(Replay3D r, Replay3D.Track t, String name) {
        double[] a = new double[9];
        List<float[]> pts = t.pts;
        // A track with fewer than 20 points returns null, so that recording adds nothing to the
        // player's count or sums.
        if (pts.size() < 20) return null; // zu wenige Punkte für ein Muster
        a[0] = 1;
        // Field 0 of a point is its time, so seen time is the last time minus the first.
        a[1] = pts.get(pts.size() - 1)[0] - pts.get(0)[0];
        if (pts.get(0)[0] < 5) { // von Anfang an sichtbar: Rush = erste weite Entfernung vom Start
            float[] prev = null;
            for (float[] p : pts) {
                if (p[0] < 3) continue;
                // The first point at 3 s or later becomes a fixed anchor. The rush is the first
                // later point more than 30 from it, measured over fields 1 and 3.
                if (prev == null) { prev = p; continue; }
                if (Math.hypot(p[1] - prev[1], p[3] - prev[3]) > 30) {
                    a[2] = p[0]; a[3] = 1; break;
                }
            }
        }
        // Schläge zählen (steigende Flanke), beste Rüststufe merken und den
        // ersten Zeitpunkt mit Stufe >= 2, wenn der Spieler früh sichtbar war
        boolean sw = false;
        float chainAt = -1;
        for (float[] p : pts) {
            // Bit 2 of field 6 marks a hit, counted on rising edges only; flags 0, 2, 2, 0, 2 give
            // 2 hits.
            boolean now = ((int) p[6] & 2) != 0;
            if (now && !sw) a[4]++;
            sw = now;
            // The armour tier is the low three bits of field 8, or 0 on points that lack that
            // field.
            int ch = p.length > 8 ? (int) p[8] & 7 : 0;
            a[8] = Math.max(a[8], ch);
            // The time of reaching tier 2 is kept only for tracks that begin before 20 s.
            if (ch >= 2 && chainAt < 0 && pts.get(0)[0] < 20) chainAt = p[0];
        }
        if (chainAt >= 0) { a[6] = chainAt; a[7] = 1; }
        // Counts shots attributed to this name whose first value is 0.
        for (int i = 0; i < r.shotBy.size(); i++)
            if (r.shots.get(i)[0] == 0 && name.equals(r.shotBy.get(i))) a[5]++;
        return a;
    }

    private static File cache() {
        File d = ClientConfig.dataFile("sim-maps");
        d.mkdirs();
        return new File(d, "spieler.dat");
    }

    /** Berechnet das Aggregat im Hintergrund; bereits gemessene Aufnahmen kommen aus dem Cache. */
    public static void loadAsync() {
        if (loading) return;
        loading = true;
        Thread t = new Thread(() -> {
            try {
                File[] files = SimRealMaps.recordings();
                Map<String, Map<String, double[]>> cached = read();
                Map<String, Map<String, double[]>> next = new HashMap<>();
                for (File f : files) {
                    // A recording whose size changes gets a new key and is measured again.
                    String key = f.getName() + ":" + f.length();
                    Map<String, double[]> m = cached.get(key);
                    if (m == null) {
                        m = new HashMap<>();
                        Replay3D r = null;
                        try (DataInputStream in = new DataInputStream(
                                new BufferedInputStream(new GZIPInputStream(
                                        new FileInputStream(f)), 65536))) {
                            r = Replay3D.read(in);
                        } catch (IOException | RuntimeException ignored) { }
                        if (r != null) {
                            double[] me = measure(r, r.self, SELF);
                            if (me != null) m.put(SELF, me);
                            for (Replay3D.Track tr : r.others.values()) {
                                double[] a = measure(r, tr, tr.name);
                                if (a != null) m.put(tr.name, a);
                            }
                        }
                    }
                    // Only recordings present now are put into `next`, so cache entries for
                    // removed files are dropped when it is written.
                    next.put(key, m);
                }
                write(next);
                Map<String, double[]> sum = new HashMap<>();
                Map<String, String> disp = new HashMap<>();
                for (Map<String, double[]> m : next.values()) for (Map.Entry<String, double[]> e : m.entrySet()) {
                    // Names that differ only in case are merged; the display name is whichever
                    // spelling is visited last.
                    String k = e.getKey().toLowerCase(Locale.ROOT);
                    disp.put(k, e.getKey());
                    double[] s = sum.get(k);
                    if (s == null) sum.put(k, s = new double[9]);
                    // Indices 0 to 7 are counts and time totals, so they are summed across
                    // recordings.
                    for (int i = 0; i < 8; i++) s[i] += e.getValue()[i];
                    // Bestwert, keine Summe: die Stufe ist eine Decke, kein Zeitmaß
                    s[8] = Math.max(s[8], e.getValue()[8]);
                }
                players = sum;
                display = disp;
                loaded = true;
            } catch (Throwable e) {
                // Any failure leaves the previous aggregate and `loaded` unchanged.
                BwLog.LOG.warn("Rivalen-Muster: " + e);
            } finally {
                // Clearing `loading` here allows a later call to retry after a failure.
                loading = false;
            }
        }, "bw-rival-patterns");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static Map<String, Map<String, double[]>> read() {
        Map<String, Map<String, double[]>> out = new HashMap<>();
        File f = cache();
        if (!f.isFile()) return out;
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))))) {
            // A version mismatch yields an empty map, so every recording is measured again.
            if (in.readInt() != VERSION) return out;
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                int k = in.readInt();
                Map<String, double[]> m = new HashMap<>();
                for (int j = 0; j < k; j++) {
                    String name = in.readUTF();
                    double[] a = new double[9];
                    for (int x = 0; x < 9; x++) a[x] = in.readFloat();
                    m.put(name, a);
                }
                out.put(key, m);
            }
        } catch (IOException ignored) {
            // An I/O failure part way through drops everything read so far rather than return a
            // partial cache.
            out.clear();
        }
        return out;
    }

    private static void write(Map<String, Map<String, double[]>> all) {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(cache()))))) {
            out.writeInt(VERSION);
            out.writeInt(all.size());
            for (Map.Entry<String, Map<String, double[]>> e : all.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().size());
                for (Map.Entry<String, double[]> p : e.getValue().entrySet()) {
                    out.writeUTF(p.getKey());
                    // Values are stored as floats, so cached measurements lose double precision.
                    for (double v : p.getValue()) out.writeFloat((float) v);
                }
            }
        } catch (IOException ex) {
            BwLog.LOG.warn("Rivalen-Muster nicht gespeichert: " + ex);
        }
    }

    private static String mmss(double sec) {
        int s = (int) Math.round(sec);
        // Rounds to whole seconds: 125.4 gives "2:05".
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Eigene durchschnittliche Zeit bis zur Kettenrüstung gegen den Schnitt aller
     *  anderen Spieler, null solange noch geladen wird oder zu wenige Daten vorliegen. */
    static double[] armorVsOthers() {
        if (!loaded) { loadAsync(); return null; }
        double[] me = players.get(SELF);
        // Requires at least 3 of your own recordings with a chain-armour time.
        if (me == null || me[7] < 3) return null; // erst ab 3 eigenen Partien mit Kettenrüstung
        double sum = 0, n = 0;
        for (Map.Entry<String, double[]> e : players.entrySet()) {
            if (!e.getKey().equals(SELF)) { sum += e.getValue()[6]; n += e.getValue()[7]; }
        }
        // The other players together need at least 10 recordings with a chain-armour time.
        if (n < 10) return null;
        // Returns your average seconds, then the others' average; for example 360 s over 3 games
        // gives 120.
        return new double[]{me[6] / me[7], sum / n};
    }

    /** Namen, die das eigene Muster meinen (inklusive des eigenen Klons). */
    public static boolean isSelf(String name) {
        String s = name.trim().toLowerCase(Locale.ROOT);
        // The input is trimmed and lower-cased before it is compared, and the clone name is
        // compared ignoring case.
        return s.equals("ich") || s.equals("du") || s.equals("me") || s.equals("myself") || s.equals("selbst") || s.equalsIgnoreCase(CLONE);
    }

    static double[] profile(String name) {
        double[] a = players.get(isSelf(name) ? SELF : name.toLowerCase(Locale.ROOT));
        // Returns a copy, so callers cannot change the shared aggregate.
        return a == null ? null : a.clone();
    }

    /** Anzeigenamen der k am längsten gesehenen Gegner */
    static java.util.List<String> topNames(int k) {
        java.util.List<Map.Entry<String, double[]>> l = new java.util.ArrayList<>(players.entrySet());
        // Sorted by total seen time, longest first; your own entry is then removed before the top
        // k are taken.
        l.sort((x, y) -> Double.compare(y.getValue()[1], x.getValue()[1]));
        java.util.List<String> out = new java.util.ArrayList<>();
        l.removeIf(e -> e.getKey().equals(SELF));
        for (int i = 0; i < Math.min(k, l.size()); i++) out.add(display.getOrDefault(
                l.get(i).getKey(), l.get(i).getKey()));
        return out;
    }

    /** Zusammenfassung eines Spielers:
     *  null = noch am Laden, leere Liste = Spieler in keiner Aufnahme bekannt */
    public static java.util.List<String> lines(String name) {
        // Null means a load is still running; an empty list means the name is not in any
        // recording.
        if (!loaded) { loadAsync(); return null; }
        double[] a = players.get(isSelf(name) ? SELF : name.toLowerCase(Locale.ROOT));
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        boolean en = Lang.english();
        int n = (int) a[0];
        out.add("§7" + (en ? "In " : "In ") + "§f" + n + "§7" + (en ? " of your recordings, seen for " : " deiner Aufnahmen, gesehen ")
                + "§f" + mmss(a[1]) + (en ? "" : " Min."));
        List<String> pats = new ArrayList<>();
        if (a[3] > 0) pats.add((en ? "rushes after " : "rusht nach ") + "§f" + mmss(a[2] / a[3]) + "§7");
        if (a[1] > 60) {
            // Hits per minute are shown only after more than 60 s of seen time; 50 hits in 120 s
            // give 25, which has no label, while above 40 counts as aggressive and below 10 as
            // calm.
            double per = a[4] / (a[1] / 60);
            pats.add((en ? "hits " : "schlägt ") + "§f"
                    + String.format(Locale.ROOT, "%.0f", per) + "§7" + (en ? "×/min" : "×/Min.")
                    + (per > 40 ? (en ? " (very aggressive)" : " (sehr angriffslustig)") : per < 10 ? (en ? " (calm)" : " (ruhig)") : ""));
        }
        if (a[5] > 0) pats.add("§6" + (int) a[5] + "§7" + (en ? " fireballs" : " Feuerbälle"));
        if (a[7] > 0) pats.add((en ? "chain armour after " : "Kettenrüstung nach ") + "§f" + mmss(a[6] / a[7]) + "§7");
        // Tier 3 is shown as iron and tier 4 or higher as diamond; lower tiers add no line.
        if (a[8] >= 3) pats.add((en ? "up to " : "bis ") + (a[8] >= 4 ? (en ? "diamond" : "Diamant") : (en ? "iron" : "Eisen"))
                + (en ? " armour" : "-Rüstung"));
        if (!pats.isEmpty()) out.add("§7" + String.join("§8 · §7", pats));
        return out;
    }

}
