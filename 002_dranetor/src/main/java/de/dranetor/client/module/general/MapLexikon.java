/*
 * Gathers per-map statistics from the round archive for a map list and a per-map detail view.
 * list() groups non-simulated, non-shared archive rounds by cleaned map name, ignoring case, and
 * counts rounds and wins. It then appends known real maps that have no rounds yet. build() adds a
 * fastest win, the average own bed-fall time from MapTips, tips from StatsBook and MapTips, and
 * death hotspots and a merged terrain image from Heatmaps. It also adds generator and island
 * positions from SimRealMaps. lobbyButton() uses list() to post one clickable chat line per map,
 * and debugSummary() flattens build() into one German string.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/** Map lexicon: all knowledge about one map from the archive. */
public final class MapLexikon {

    private MapLexikon() { }

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    /** One row of the map list. */
    public static final class Row {
        public String map;
        public int rounds, wins;
        /**
         * Rounds to the nearest percent, so 2 wins in 3 rounds gives 66.67 → 67; zero rounds
         * yields 0 instead of a division by zero.
         */
        public int winPct() { return rounds == 0 ? 0 : Math.round(100f * wins / rounds); }
    }

    public static final class Info {
        public String map;
        public int rounds, wins;
        /**
         * -1 marks "no value"; debugSummary prints "-" for it, and bedFall uses the same
         * convention.
         */
        public int fastestWin = -1;
        public int bedFall = -1;
        public int bedFallN;
        public final List<String> tips = new ArrayList<>();
        public final List<Heatmaps.Hot> hot = new ArrayList<>();
        public BufferedImage terrain;
        /**
         * minX/minZ are the world coordinates of the terrain image's top-left pixel, and
         * terrainRounds counts the rounds merged into it.
         */
        public int minX, minZ, terrainRounds;
        public final List<int[]> diamonds = new ArrayList<>();   // [x, z]
        public final List<int[]> emeralds = new ArrayList<>();
        public final List<int[]> islands = new ArrayList<>();    // spawn islands [x, z]
    }

    /** All maps from the archive, most played first. */
    public static List<Row> list() {
        // Keyed by the lower-case name so differently cased spellings share one row; the row keeps
        // the spelling seen first, and insertion order is only a starting point for the sort.
        Map<String, Row> rows = new LinkedHashMap<>();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Simulated and shared rounds are skipped; build() applies the same filter so its
            // counts match the list.
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            String m = Bedwars.cleanMapName(e.map == null ? "" : e.map);
            if (m.isEmpty()) continue;
            Row r = rows.get(m.toLowerCase(Locale.ROOT));
            if (r == null) { r = new Row(); r.map = m; rows.put(m.toLowerCase(Locale.ROOT), r); }
            r.rounds++;
            r.wins += e.won ? 1 : 0;
        }
        List<Row> out = new ArrayList<>(rows.values());
        // More rounds first, ties alphabetical ignoring case: A=5, B=5, C=7 sorts to C, A, B.
        out.sort((a, b) -> b.rounds != a.rounds ? b.rounds - a.rounds
                : a.map.compareToIgnoreCase(b.map));
        // known real maps that were never played yet
        for (SimRealMaps.RealMap rm : SimRealMaps.maps()) {
            String m = Bedwars.cleanMapName(rm.title);
            if (!rm.title.isEmpty() && !rows.containsKey(m.toLowerCase(Locale.ROOT))) {
                Row r = new Row();
                r.map = m;
                rows.put(m.toLowerCase(Locale.ROOT), r);
                out.add(r);
            }
        }
        return out;
    }

    /** Everything we know about one map. */
    public static Info build(String map) {
        Info in = new Info();
        in.map = Bedwars.cleanMapName(map);
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            if (!in.map.equalsIgnoreCase(Bedwars.cleanMapName(e.map == null ? "" : e.map)))
                continue;
            in.rounds++;
            if (e.won) {
                in.wins++;
                // Wins of 60 s or less never count as fastest: wins at 45 s, 300 s and 240 s give
                // 240.
                if (e.durationSec > 60
                        && (in.fastestWin < 0 || e.durationSec < in.fastestWin))
                    in.fastestWin = e.durationSec;
            }
        }
        StatsBook.now();
        // average time your own bed fell; waits up to 5 s for a running tip scan
        double[] t = MapTips.of(in.map);
        // MapTips.of only starts a background rebuild and returns the sums it already has,
        // possibly null. Re-reading after each 100 ms sleep (50 × 100 ms) picks up the finished
        // scan. This blocks the calling thread, and an interrupt just stops waiting.
        for (int i = 0; i < 50 && MapTips.busy(); i++) {
            try { Thread.sleep(100); } catch (InterruptedException ex) { break; }
            t = MapTips.of(in.map);
        }
        // Indices 5 and 6 are MapTips' own-bed-lost sum and count: a sum of 1800 s over 3 rounds
        // gives bedFall 600 and bedFallN 3.
        if (t != null && t[6] >= 1) {
            in.bedFall = (int) Math.round(t[5] / t[6]);
            in.bedFallN = (int) t[6];
        }

        // tips: knowledge book and map tips
        boolean en = Lang.english();
        List<String> know = StatsBook.mapKnowledge(in.map, en);
        // Starts at index 1, so the first entry of the knowledge list is never used; lines about
        // who killed you are dropped.
        for (int i = 1; i < know.size(); i++) {
            String k = know.get(i);
            if (k.startsWith("Hat dich hier") || k.startsWith("Killed you")) continue;
            in.tips.add(k);
        }
        // MapTips lines are added only if the same text is not already present, so no tip appears
        // twice.
        for (String k : MapTips.lines(in.map, en)) if (!in.tips.contains(k)) in.tips.add(k);
        // bed fall time is already shown separately
        in.tips.removeIf(tip -> tip.startsWith("Dein Bett fiel") || tip.startsWith("Your bed fell"));

        // death hotspots and merged terrain
        Heatmaps.MapHeat heat = Heatmaps.collect(in.map)
                .get(in.map.toLowerCase(Locale.ROOT));
        // The collected heat is keyed by lower-case map name; without an entry, hot stays empty
        // and terrain stays null.
        if (heat != null) {
            in.hot.addAll(Heatmaps.hotspots(heat.deaths));
            terrain(in, heat.terrains);
        }

        // generators and islands from the simulator's real maps
        String key = SimRealMaps.keyFor(in.map);
        for (SimRealMaps.RealMap rm : SimRealMaps.maps()) {
            // Matched by key, not title, so every real map sharing the key contributes its
            // generators and spawns.
            if (!rm.key.equals(key)) continue;
            add(in.diamonds, rm.diamonds);
            add(in.emeralds, rm.emeralds);
            if (rm.spawns != null) for (int[] s : rm.spawns)
                in.islands.add(new int[]{s[0], s[1]});
        }
        return in;
    }

    /**
     * Keeps elements 0 and 2 of each generator entry as the [x, z] pair; a null array adds
     * nothing.
     */
    private static void add(List<int[]> to, int[][] gens) {
        if (gens == null) return;
        for (int[] g : gens) to.add(new int[]{g[0], g[2]});
    }

    /** Merges the sampled terrain of all rounds into one top-down image. */
    private static void terrain(Info in, List<AiCoach.RoundLog> rounds) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE,
            maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Builds the union of all rounds' bounds, read as [minX, minZ, maxX, maxZ]; rounds with
        // null bounds are left out of the box but still merged below.
        for (AiCoach.RoundLog r : rounds) {
            int[] b = r.terrain.bounds();
            if (b == null) continue;
            minX = Math.min(minX, b[0]); minZ = Math.min(minZ, b[1]);
            maxX = Math.max(maxX, b[2]); maxZ = Math.max(maxZ, b[3]);
        }
        // No round had bounds, so terrain stays null.
        if (minX == Integer.MAX_VALUE) return;
        // cap the image at 400x400
        int w = Math.min(400, maxX - minX + 1), h = Math.min(400, maxZ - minZ + 1);
        // When a side exceeds 400 blocks, the window starts at -200 unless the box starts further
        // in: x from -300 to 250 (551 wide) gives w=400 and minX=-200, covering -200..199.
        if (maxX - minX + 1 > 400) minX = Math.max(minX, -200);
        if (maxZ - minZ + 1 > 400) minZ = Math.max(minZ, -200);
        // Starts fully transparent (alpha 0) everywhere.
        int[] out = new int[w * h];
        for (AiCoach.RoundLog r : rounds) {
            int[] px = r.terrain.pixels(minX, minZ, w, h);
            for (int i = 0; i < out.length; i++)
                if (out[i] >>> 24 == 0 && px[i] >>> 24 != 0) out[i] = px[i];
            // Counts every round in the list, including those whose bounds were null.
            in.terrainRounds++;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, out, 0, w);
        in.terrain = img;
        in.minX = minX;
        in.minZ = minZ;
    }

    /**
     * Minutes and zero-padded seconds, so 125 becomes "2:05".
     */
    public static String mmss(int sec) {
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    /** Once per map: a chat line with a button that opens the lexicon for it. */
    private static String lastButton = "";
    static void lobbyButton(String map) {
        String m = Bedwars.cleanMapName(map);
        if (m.equalsIgnoreCase(lastButton)) return;
        // Set before the round and player checks, so a map that gets no button is not retried
        // until another map has been seen.
        lastButton = m;
        int rounds = 0;
        // Scans the whole archive on every new map; unplayed maps end with 0 rounds and get no
        // button.
        for (MapLexikon.Row r : MapLexikon.list())
            if (r.map.equalsIgnoreCase(m)) rounds = r.rounds;
        Minecraft mc = Minecraft.func_71410_x();
        if (rounds == 0 || mc.field_71439_g == null) return;
        ChatComponentText c = new ChatComponentText(
                "§8» §b[" + tr("Karten-Lexikon", "Map lexicon") + "] §f" + m + " §7· " + rounds
                        + tr(rounds == 1 ? " Runde · " : " Runden · ",
                                rounds == 1 ? " game · " : " games · "));
        ChatComponentText open = new ChatComponentText(
                "§b[" + tr("Lexikon öffnen", "Open lexicon") + "]");
        // Clicking runs "/client karte <map>" with the cleaned name.
        open.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(
                        ClickEvent.Action.RUN_COMMAND,
                        "/client karte " + m)));
        mc.field_71439_g.func_145747_a(c.func_150257_a(open));
    }

    /** Short debug summary of everything known about a map. */
    public static String debugSummary(String map) {
        // Goes through build(), so it can wait up to 5 s for the tip scan; labels are always
        // German.
        Info in = build(map);
        return in.map + ": " + in.rounds + " Runden, " + in.wins + " Siege, schnellster Sieg "
                + (in.fastestWin < 0 ? "-" : mmss(in.fastestWin))
                + ", Bett fällt " + (in.bedFall < 0 ? "-" : mmss(in.bedFall))
                + ", " + in.tips.size() + " Tipps, " + in.hot.size() + " Brennpunkte"
                + ", Karte " + (in.terrain == null ? "keine"
                        : in.terrain.getWidth() + "x" + in.terrain.getHeight()
                                + " aus " + in.terrainRounds + " Runden")
                + ", Generatoren " + in.diamonds.size() + "/" + in.emeralds.size();
    }
}
