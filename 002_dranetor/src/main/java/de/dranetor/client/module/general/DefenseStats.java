/*
 * Measures how long each kind of bed defense held in archived real rounds and sums the results per
 * map, so that lines() can name the defense that held longest and the one that fell fastest. of()
 * starts build() on a daemon thread whenever the archive revision differs from builtFor. build()
 * reuses per-round results from a JSON cache file and runs measure() only for rounds not yet in
 * the cache. measure() uses label() and teamAt() on a round's replay and matches the round's bed
 * events to find when each bed fell. The volatile fields maps, builtFor and building are shared
 * between the caller and the worker thread, and maps is replaced as a whole.
 */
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

/** Merkt sich für jede echte Runde nur „Blockmaterial + Schichten + wie lange
 *  das Bett gehalten hat", nicht das komplette Replay. Bereits gemessene
 *  Runden kommen aus der Cache-Datei und werden nicht neu ausgewertet.
 *  Gemessen wird lazy in einem Hintergrund-Thread. */
public final class DefenseStats {
    private DefenseStats() {}

    /**
     * The cache file is only reused when its "v" equals this value; otherwise every round is
     * measured again.
     */
    private static final int VERSION = 2;
    /**
     * Keys are the 4-bit color value that teamAt() reads from dyed blocks. Several keys share a
     * name, but teamAt() counts each key separately, so two keys with the same name compete
     * instead of adding up.
     */
    private static final Map<Integer, String> TEAM = new HashMap<>();
    static {
        TEAM.put(14, "red"); TEAM.put(11, "blue"); TEAM.put(5, "green"); TEAM.put(13, "green");
        TEAM.put(4, "yellow"); TEAM.put(9, "aqua"); TEAM.put(3, "aqua"); TEAM.put(0, "white");
        TEAM.put(6, "pink"); TEAM.put(2, "pink"); TEAM.put(7, "gray"); TEAM.put(8, "gray");
    }

    /** map → "obsidian|3" → [anzahl, Σ Sek, Σ überlebt] */
    private static volatile Map<String, Map<String, double[]>> maps = new HashMap<>();
    /**
     * Archive revision that maps was built from; it stays -1 until the first build finishes.
     */
    private static volatile int builtFor = -1;
    /**
     * Set before the worker starts and cleared in its finally block, so a failed build does not
     * block later attempts.
     */
    private static volatile boolean building;

    /** Materialien von hart nach weich: das erste, das mindestens ein Fünftel
     *  der Blöcke ausmacht, gibt der Verteidigung ihren Namen. */
    private static final BedDefenses.Mat[] HARDEST = {
            BedDefenses.Mat.OBSIDIAN, BedDefenses.Mat.END_STONE, BedDefenses.Mat.WOOD,
            BedDefenses.Mat.CLAY, BedDefenses.Mat.GLASS, BedDefenses.Mat.WOOL};

    /** Beschriftung für eine gemessene Verteidigung, z. B. „obsidian|2";
     *  leer, wenn keine erkennbar ist. */
    static String label(SimDefenses.Bed b) {
        // d ends as the highest of layers 1–4 that counts as filled. For example, with slots[2] =
        // 12, a count of c = 4 gives 4*3 >= 12, so layer 2 counts.
        int n, d = 0;
        int[] byMat = new int[BedDefenses.Mat.values().length];
        int hits = 0;
        for (n = 1; n <= 4; n++) {
            int c = 0;
            for (int m = 0; m < byMat.length; m++) { c += b.count[n][m]; byMat[m] += b.count[n][m]; }
            // Ebene nur dann als Schicht zählen, wenn mindestens ein Drittel davon belegt ist
            if (b.slots[n] > 0 && c * 3 >= b.slots[n]) d = n;
        }
        // hits is the total of all blocks over layers 1–4, and the one-fifth test below compares
        // against it.
        for (int x : byMat) hits += x;
        if (d == 0 || hits == 0) return "";
        // With 10 blocks of which 2 are obsidian, 2*5 >= 10 passes, so the result is "obsidian|d"
        // with d capped at 3. Softer materials are only checked if harder ones miss the threshold.
        for (BedDefenses.Mat m : HARDEST)
            if (byMat[m.ordinal()] * 5 >= hits) return m.name + "|" + Math.min(3, d);
        return "";
    }

    /** Eine Runde ausmessen → [ [label,secsAlive,survived], … ]. Die Haltezeit
     *  kommt aus dem Zerstörungs-Event des Betts; ohne Event hielt das Bett bis
     *  zum Rundenende und survived ist 1. */
    static List<Object[]> measure(AiCoach.RoundLog round, Replay3D d) {
        List<Object[]> out = new ArrayList<>();
        // Without a replay, or with an empty first snapshot, the round yields no entries.
        if (d == null || d.first.isEmpty()) return out;
        // The block map from the first snapshot is used only to read team colors around each bed.
        Map<Long, Integer> start = SimDefenses.blocks(d.first);
        for (SimDefenses.Bed bed : SimDefenses.measure(d)) {
            String label = label(bed);
            if (label.isEmpty()) continue; // keine erkennbare Bettburg
            int[] p = {bed.x, bed.y, bed.z};
            // Team aus den gefärbten Blöcken rund ums Bett
            String team = teamAt(start, p[0], p[1], p[2]);
            // eigenes Bett: nah an der gemerkten Bettposition der Runde
            boolean own = round.bed != null
                    && Math.hypot(round.bed[0] - p[0], round.bed[1] - p[2]) < 4;
            // lost stays -1 when no event matches, which later means the bed lasted the whole
            // round.
            int lost = -1;
            for (AiCoach.Event e : round.events) {
                // The text is lowercased so the prefix tests ignore case, and the first matching
                // event wins because of the break. Because && binds tighter than ||, either the
                // own-bed prefixes or the team prefixes can match.
                String t = e.text.toLowerCase(java.util.Locale.ROOT);
                if (own && (t.startsWith("your bed") || t.startsWith("dein bett"))
                        || team != null && (t.startsWith("bed " + team + " ") || t.startsWith("bett " + team + " "))) {
                    lost = e.sec;
                    break;
                }
            }
            // Beds with neither a team color nor the own position are dropped. Each entry is
            // [label, seconds, survived], where survived is 0 if an event was found and 1
            // otherwise.
            if (team != null || own)
                out.add(new Object[]{label, lost >= 0 ? lost : round.durationSec, lost >= 0 ? 0 : 1});
        }
        return out;
    }

    /** Welches Team stand bei (x,y,z)? Häufigste Teamfarbe im Umkreis,
     *  mindestens 3 Blöcke, sonst null. */
    static String teamAt(Map<Long, Integer> start, int x, int y, int z) {
        Map<Integer, Integer> c = new HashMap<>();
        // The search box spans 15 × 15 blocks horizontally and 7 blocks vertically around the bed.
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++)
            for (int dy = -3; dy <= 3; dy++) {
                Integer s = start.get(SimDefenses.key(x + dx, y + dy, z + dz));
                if (s == null) continue;
                // The low 12 bits hold the block id and the next 4 bits the color. For example,
                // (14 << 12) | 35 gives id 35 and color 14, which TEAM names red.
                int id = s & 0xFFF, meta = (s >> 12) & 0xF;
                // nur gefärbte Blöcke zählen (Wolle, Ton, Glas, Glasscheiben, Teppich)
                if (id == 35 || id == 159 || id == 95 || id == 160 || id == 171)
                    c.merge(meta, 1, Integer::sum);
            }
        // Colors missing from TEAM are skipped. On equal counts the entry seen first in HashMap
        // order stays, because only a strictly larger count replaces it.
        int best = -1, n = 0;
        for (Map.Entry<Integer, Integer> e : c.entrySet())
            if (TEAM.containsKey(e.getKey()) && e.getValue() > n) { n = e.getValue(); best = e.getKey(); }
        return n >= 3 ? TEAM.get(best) : null;
    }

    private static File cacheFile() { return ClientConfig.dataFile("verteidigung.json"); }

    /** Summen für diese Map (null, solange dafür nichts ausgewertet ist); stößt
     *  bei neuem Archivstand die Auswertung im Hintergrund an. */
    static Map<String, double[]> of(String map) {
        // The archive list is copied and its revision read before the thread starts, so the worker
        // only sees that snapshot.
        if (builtFor != RoundArchive.revision() && !building) {
            building = true;
            List<RoundArchive.Entry> copy = new ArrayList<>(RoundArchive.list());
            int rev = RoundArchive.revision();
            Thread t = new Thread(() -> {
                // maps is swapped in whole, so readers get either the old or the new sums, never a
                // half-built map.
                try { maps = build(copy); builtFor = rev; }
                catch (Throwable e) { BwLog.LOG.warn("Verteidigungen: " + e); }
                finally { building = false; }
            }, "bw-defense-stats");
            // As a daemon, the worker does not keep the JVM alive.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        // Returns null for a null map name or for a map with no sums yet. The name is lowercased
        // to match the keys that build() writes.
        return map == null ? null : maps.get(map.toLowerCase(java.util.Locale.ROOT));
    }

    /** Zum Debuggen: was steht in den Summen? label=n/Ø-Sekunden/Σ-überlebt. */
    public static String debugRaw(String map) {
        // Each entry is written as label=count/average/survived. For example, 4 beds with 600
        // seconds in total and 1 survivor give "obsidian|2=4/150s/1 ".
        Map<String, double[]> m = maps.get(map.toLowerCase(java.util.Locale.ROOT));
        if (m == null) return "-";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, double[]> e : m.entrySet())
            sb.append(e.getKey()).append('=').append((int) e.getValue()[0])
              .append('/').append((int) (e.getValue()[1] / Math.max(1, e.getValue()[0]))).append("s/")
              .append((int) e.getValue()[2]).append(' ');
        return sb.toString();
    }

    public static boolean busy() { return building; }

    private static Map<String, Map<String, double[]>> build(List<RoundArchive.Entry> list) {
        Map<String, JsonArray> cached = new HashMap<>();
        File f = cacheFile();
        // A wrong version leaves cached empty. A read or parse error clears it, so every round is
        // measured again.
        if (f.isFile()) try {
            JsonObject o = new com.google.gson.JsonParser()
                    .parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.get("v").getAsInt() == VERSION)
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rounds").entrySet())
                    cached.put(e.getKey(), e.getValue().getAsJsonArray());
        } catch (Exception e) { cached.clear(); }

        JsonObject next = new JsonObject();
        Map<String, Map<String, double[]>> out = new HashMap<>();
        boolean changed = false;
        for (RoundArchive.Entry e : list) {
            // Simulated rounds, shared rounds and rounds without a map are skipped. They are also
            // left out of next, so a rewrite drops them from the cache.
            if (e.sim || !e.sharedBy.isEmpty() || e.map == null || e.map.isEmpty()) continue;
            String key = String.valueOf(e.id);
            // A round found in the cache is reused without loading its replay. A round that fails
            // to load is stored as an empty array, so it is not retried on later builds.
            JsonArray a = cached.get(key);
            if (a == null) {
                changed = true;
                a = new JsonArray();
                try {
                    RoundArchive.Loaded l = RoundArchive.load(e.id);
                    if (l != null && l.round != null) {
                        // The replay stored in the loaded round is preferred; otherwise it is
                        // loaded separately.
                        Replay3D d = l.round.replay != null && !l.round.replay.isEmpty()
                                ? l.round.replay : RoundArchive.loadReplay(e.id);
                        for (Object[] b : measure(l.round, d)) {
                            JsonArray x = new JsonArray();
                            x.add(new JsonPrimitive((String) b[0]));
                            x.add(new JsonPrimitive((Integer) b[1]));
                            x.add(new JsonPrimitive((Integer) b[2]));
                            a.add(x);
                        }
                    }
                } catch (Throwable ex) { BwLog.LOG.info("Verteidigungen: Runde " + e.id + " nicht lesbar: " + ex); }
            }
            next.add(key, a);
            Map<String, double[]> m = out.computeIfAbsent(e.map.toLowerCase(java.util.Locale.ROOT), k -> new HashMap<>());
            for (JsonElement el : a) {
                JsonArray x = el.getAsJsonArray();
                // Per label, s[0] counts beds, s[1] sums seconds held and s[2] sums survivors.
                double[] s = m.computeIfAbsent(x.get(0).getAsString(), k -> new double[3]);
                s[0]++; s[1] += x.get(1).getAsDouble(); s[2] += x.get(2).getAsDouble();
            }
        }
        // The file is rewritten when new rounds were measured or the number of rounds changed, for
        // example after rounds were removed from the archive.
        if (changed || cached.size() != next.entrySet().size()) {
            JsonObject o = new JsonObject();
            o.addProperty("v", VERSION);
            o.add("rounds", next);
            try {
                // The data is written to a .tmp file and then moved over the cache file, so a
                // crash mid-write leaves the old file in place.
                File tmp = new File(f.getPath() + ".tmp");
                Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) { BwLog.LOG.warn("Verteidigungen nicht gespeichert: " + ex); }
        }
        return out;
    }

    private static String mmss(double s) {
        // 125.4 seconds rounds to 125, which prints as "2:05".
        int x = (int) Math.round(s);
        return x / 60 + ":" + String.format(Locale.ROOT, "%02d", x % 60);
    }

    /** „obsidian|3" → „mit obsidian, 3+ Schichten" */
    private static String nice(String label, boolean en) {
        // "wood|1" becomes "with wood, 1 layer". label() caps layers at 3, and any count of 3 or
        // more is shown as "3+".
        String[] p = label.split("\\|");
        int layers = p.length > 1 ? Integer.parseInt(p[1]) : 1;
        String l = layers >= 3 ? "3+" : String.valueOf(layers);
        return (en ? "with " : "mit ") + p[0] + ", " + l
                + (en ? (layers == 1 ? " layer" : " layers") : (layers == 1 ? " Schicht" : " Schichten"));
    }

    /** Hinweise: am längsten haltende und am schnellsten fallende Verteidigung in dieser Map. */
    public static List<String> lines(String map, boolean en) {
        List<String> out = new ArrayList<>();
        // This call may start a background build; while no sums exist the list stays empty.
        Map<String, double[]> m = of(map);
        if (m == null) return out;
        String best = null, worst = null;
        for (Map.Entry<String, double[]> e : m.entrySet()) {
            double[] s = e.getValue();
            if (s[0] < 2) continue; // ein Einzelfall ist keine Aussage
            double avg = s[1] / s[0];
            // Best and worst are chosen by average seconds held. On a tie the label found first
            // stays.
            if (best == null || avg > m.get(best)[1] / m.get(best)[0]) best = e.getKey();
            if (worst == null || avg < m.get(worst)[1] / m.get(worst)[0]) worst = e.getKey();
        }
        if (best != null) {
            double[] s = m.get(best);
            out.add((en ? "Best defense here: " : "Am längsten hielt hier: ") + nice(best, en)
                    + (en ? " – " : " – Ø ") + mmss(s[1] / s[0]) + (en ? " on average" : " min")
                    + (s[2] > 0 ? (en ? ", " + (int)s[2] + " of " + (int)s[0] + " beds survived"
                                     : ", " + (int)s[2] + " von " + (int)s[0] + " Betten überlebten")
                                : (en ? " (" + (int)s[0] + " beds)" : " (" + (int)s[0] + " Betten)")));
        }
        // When only one label has two or more beds, best and worst are the same label and only one
        // line is produced.
        if (worst != null && !worst.equals(best)) {
            double[] s = m.get(worst);
            out.add((en ? "Fell fastest: " : "Am schnellsten fiel: ") + nice(worst, en)
                    + " – Ø " + mmss(s[1] / s[0]) + (en ? "" : " min")
                    + (en ? " (" + (int)s[0] + " beds)" : " (" + (int)s[0] + " Betten)"));
        }
        return out;
    }
}
