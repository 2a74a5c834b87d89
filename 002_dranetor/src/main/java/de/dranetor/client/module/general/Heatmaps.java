/*
 * Gathers death and kill positions from the player's own archived rounds per map, groups deaths
 * into up to three hotspots with their most common cause, and either prints them to chat or
 * uploads them as JSON. collect() reads the archive and feeds both command() and push().
 * hotspots(), line() and tip() turn a map's death list into chat text, while export() and
 * terrainPng() build the upload body. The static busy flag is set by command() and push() and
 * cleared by their worker threads; command() and onTick() check it so they don't start work while
 * another run is active. onTick() paces uploads through pending, lastCount and lastPush.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Heatmap aus den eigenen archivierten Runden. Tode und Kills werden mit Koordinaten,
 * Todesursache ({@link #cause}) und Spielsekunde je Map gesammelt; daraus entstehen die
 * gefaehrlichsten Orte ({@link #hotspots}) samt haeufigster Ursache und einer konkreten
 * Spieler-Empfehlung ({@link #tip}). In der Lobby werden die Daten im Hintergrund an den
 * Server hochgeladen ({@link #push}). Die Karten-Mitte liegt am Nullpunkt.
 */
public final class Heatmaps {

    /** Kategorien der Todesursache – gespeichert als Index. */
    static final String[] CAUSES = { "void", "melee", "bow", "boom", "fall", "other" };
    /**
     * Grid size in blocks for hotspot cells. floorDiv keeps negative coordinates in their own
     * cells: x=-1 falls in cell -1 and x=7 in cell 0.
     */
    private static final int CELL = 8;
    /**
     * export() sends only the maps with the most rounds, up to this many.
     */
    private static final int MAX_MAPS = 8;
    /**
     * Per map, export() sends only the last this-many deaths and the last this-many kills, in list
     * order.
     */
    private static final int MAX_POINTS = 400;
    /**
     * Volatile because the worker threads clear it while the client thread reads it.
     */
    private static volatile boolean busy;
    private static volatile boolean pending;
    /**
     * Starts at 0, so the first upload is not held back by the ten-minute gap in onTick().
     */
    private static long lastPush;
    /**
     * Starts at -1, which no archive size can equal, so the first check always marks an upload as
     * pending.
     */
    private static int lastCount = -1;
    /**
     * Per-instance tick counter; onTick() acts only on every 600th END tick.
     */
    private int tick;
    /**
     * The newest this-many rounds with terrain data are kept in MapHeat.terrains.
     */
    static final int TERRAINS = 6;

    /** Eine Karte, aggregiert ueber alle Runden. */
    public static final class MapHeat {
        public final String map;
        /**
         * Counts every loaded round for the map, including rounds without positioned events.
         */
        public int rounds;
        /** Je Tod: x, z, Ursache, Spielsekunde. */
        public final List<float[]> deaths = new ArrayList<>();
        /** Je Kill: x, z. */
        public final List<float[]> kills = new ArrayList<>();
        /**
         * Newest round, by archive id, whose terrain is non-empty; export() renders its image.
         */
        AiCoach.RoundLog terrainRound;
        /**
         * Id of terrainRound; it starts at 0, so the first round with terrain and a positive id
         * replaces it.
         */
        long newest;
        /**
         * Parallel to terrainIds, and both are kept sorted by id in descending order.
         */
        final List<AiCoach.RoundLog> terrains = new ArrayList<>();
        final List<Long> terrainIds = new ArrayList<>();

        MapHeat(final String map) { this.map = map; }
    }

    /** Ein Brennpunkt: Schwerpunkt des Tode-Clusters plus dessen haeufigste Ursache. */
    public static final class Hot {
        public final float x;
        public final float z;
        public final int count;
        public final int cause;
        /** Anteil der haeufigsten Ursache in Prozent. */
        public final int share;
        /** Durchschnittliche Spielsekunde. */
        public final int sec;

        Hot(final float x, final float z, final int count, final int cause, final int share, final int sec) {
            this.x = x;
            this.z = z;
            this.count = count;
            this.cause = cause;
            this.share = share;
            this.sec = sec;
        }
    }

    private Heatmaps() {}

    public static void register() { SafeEvents.register(new Heatmaps()); }

    // ---------- Archiv aggregieren ----------

    /** Heuristik-Kategorie aus der Todeszeile ("Tod (Nahkampf, X)"). */
    public static int cause(final String text) {
        // Takes the text between the first '(' and the next ',' or ')', whichever comes first,
        // trimmed and lower-cased. In "Tod (Nahkampf, X)" the comma comes before ')', which gives
        // "nahkampf" and returns 1. "Tod (Bogen)" has no comma, so the text is cut at ')', giving
        // "bogen" and 2. Text with no '(' yields "" and returns 5.
        final int a = text.indexOf('('), b = text.indexOf(',', a + 1), c = text.indexOf(')', a + 1);
        final String s = a < 0 ? "" : text.substring(a + 1, b > 0 && (c < 0 || b < c) ? b : c > 0 ? c : text.length()).trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("void")) return 0;
        if (s.startsWith("nahkampf") || s.startsWith("melee")) return 1;
        if (s.startsWith("bogen") || s.startsWith("bow")) return 2;
        if (s.startsWith("explosion")) return 3;
        if (s.startsWith("fall")) return 4;
        return 5;
    }

    /**
     * Indexes follow CAUSES; any value outside 0..4 is named as "other".
     */
    public static String causeName(final int cause) {
        switch (cause) {
            case 0: return "Void";
            case 1: return tr("Nahkampf", "Melee");
            case 2: return tr("Bogen", "Bow");
            case 3: return tr("Feuerball/TNT", "Fireball/TNT");
            case 4: return tr("Fallschaden", "Fall damage");
            default: return tr("Sonstiges", "Other");
        }
    }

    /** Konkrete Spieler-Empfehlung zur haeufigsten Ursache. */
    public static String tip(final int cause) {
        // Same index scheme as causeName(); unknown indexes get the replay hint.
        switch (cause) {
            case 0: return tr("R\u00fccksto\u00df beim Bridgen \u2013 breiter bauen, beim Treffer sofort Block unter dich", "Knockback while bridging \u2013 build wider, place a block under you when hit");
            case 1: return tr("Du verlierst hier K\u00e4mpfe \u2013 erst R\u00fcstung, nicht allein reinlaufen", "You lose fights here \u2013 get armour first, don't run in alone");
            case 2: return tr("Offene Br\u00fccke unter Beschuss \u2013 Zickzack laufen oder Deckung bauen", "Open bridge under fire \u2013 zigzag or build cover");
            case 3: return tr("Feuerb\u00e4lle/TNT werfen dich runter \u2013 Abstand zum Rand halten", "Fireballs/TNT knock you off \u2013 keep away from the edge");
            case 4: return tr("Zu tief gesprungen \u2013 Wasser-MLG \u00fcben", "Jumped too far down \u2013 practise the water MLG");
            default: return tr("Schau dir die Momente im Replay an", "Check the moments in the replay");
        }
    }

    /** Grobe Himmelsrichtung vom Kartennullpunkt (Kartenmitte, x=z=0). */
    public static String where(final float x, final float z) {
        // Within 22 blocks of 0,0 counts as the middle. Otherwise the angle atan2(z,x) is rounded
        // to one of 8 steps of 45°. Example: x=-60, z=0 gives angle π, step 4 ("west"), and since
        // the distance of 60 exceeds 52 the result is "Island in the west". For x=30, z=-30 the
        // step is -1, which floorMod turns into 7 ("north-east"), and the distance of about 42
        // gives the "Way to the" form.
        final double d = Math.hypot(x, z);
        if (d < 22) return tr("Mitte", "Middle");
        final String[] de = { "Osten", "S\u00fcdosten", "S\u00fcden", "S\u00fcdwesten", "Westen", "Nordwesten", "Norden", "Nordosten" };
        final String[] en = { "east", "south-east", "south", "south-west", "west", "north-west", "north", "north-east" };
        final int i = Math.floorMod(Math.round(Math.atan2(z, x) / (Math.PI / 4)), 8);
        return (d > 52 ? tr("Insel im ", "Island in the ") : tr("Weg nach ", "Way to the ")) + (Lang.english() ? en[i] : de[i]);
    }

    /** Sekunde -> "m:ss". */
    public static String time(final int sec) {
        // 125 seconds gives "2:05".
        return sec / 60 + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    /** Sammelt Tode und Kills aller eigenen archivierten Runden je Map (optional nur eine Map). */
    public static Map<String, MapHeat> collect(final String onlyMap) {
        // LinkedHashMap keeps the archive's order. Keys are lower-cased map names, so spelling
        // variants merge, and the display name comes from the first entry seen.
        final Map<String, MapHeat> out = new LinkedHashMap<>();
        for (final RoundArchive.Entry e : RoundArchive.list()) {
            final String map = Bedwars.cleanMapName(e.map == null ? "" : e.map);
            // Skips simulated rounds, rounds shared by others, rounds without a map name, and,
            // when a filter is given, other maps (compared case-insensitively).
            if (e.sim || !e.sharedBy.isEmpty() || map.isEmpty() || (onlyMap != null && !onlyMap.equalsIgnoreCase(map))) continue;
            final RoundArchive.Loaded l = RoundArchive.load(e.id);
            // Rounds that fail to load are not counted in rounds.
            if (l == null || l.round == null) continue;
            final String key = map.toLowerCase(Locale.ROOT);
            MapHeat h = out.get(key);
            if (h == null) { h = new MapHeat(map); out.put(key, h); }
            h.rounds++;
            if (e.id > h.newest && !l.round.terrain.isEmpty()) { h.newest = e.id; h.terrainRound = l.round; }
            if (!l.round.terrain.isEmpty()) {
                // Nach id absteigend einsortieren, nur die neuesten TERRAINS Runden behalten.
                int at = 0;
                while (at < h.terrainIds.size() && h.terrainIds.get(at) > e.id) at++;
                // Example: stored ids [9,5,3] and new id 7 give at=1, so the list becomes
                // [9,7,5,3]. When the list grows past TERRAINS, the entry at index TERRAINS, the
                // oldest, is dropped. An id older than all TERRAINS kept ids gives at >= TERRAINS
                // and is not added.
                if (at < TERRAINS) {
                    h.terrains.add(at, l.round);
                    h.terrainIds.add(at, e.id);
                    if (h.terrains.size() > TERRAINS) { h.terrains.remove(TERRAINS); h.terrainIds.remove(TERRAINS); }
                }
            }
            for (final AiCoach.Event ev : l.round.events) {
                // Events exactly at 0,0 are treated as having no position and are left out of both
                // lists.
                if (ev.x == 0 && ev.z == 0) continue;
                // Kind 2 is stored as a death with its parsed cause and second, kind 1 as a kill
                // with x and z only.
                if (ev.kind == 2) h.deaths.add(new float[] { ev.x, ev.z, cause(ev.text), ev.sec });
                else if (ev.kind == 1) h.kills.add(new float[] { ev.x, ev.z });
            }
        }
        return out;
    }

    /** Bis zu drei Brennpunkte: dichteste Rasterzelle, dann alle Tode im Umkreis von 10 Bloecken. */
    public static List<Hot> hotspots(final List<float[]> deaths) {
        // Works on a copy, so the caller's list is unchanged. Each pass removes the deaths it
        // assigns, and the loop stops at three hotspots or when fewer than two deaths remain.
        final List<float[]> left = new ArrayList<>(deaths);
        final List<Hot> out = new ArrayList<>();
        while (out.size() < 3 && left.size() >= 2) {
            final Map<Long, List<float[]>> cells = new LinkedHashMap<>();
            for (final float[] d : left) {
                // Cell x goes in the upper 32 bits and cell z, masked, in the lower 32 bits, so a
                // negative z does not sign-extend over the x half.
                final long k = ((long) Math.floorDiv((int) Math.floor(d[0]), CELL) << 32)
                        ^ (Math.floorDiv((int) Math.floor(d[1]), CELL) & 0xffffffffL);
                cells.computeIfAbsent(k, x -> new ArrayList<>()).add(d);
            }
            // Collections.max keeps the first largest list, so on ties the cell reached first in
            // iteration order wins.
            final List<float[]> top = Collections.max(cells.values(), (a, b) -> a.size() - b.size());
            if (top.size() < 2) break;
            float cx = 0, cz = 0;
            for (final float[] d : top) {
                cx += d[0] / top.size();
                cz += d[1] / top.size();
            }
            // Collects every remaining death within 10 blocks of the densest cell's centre, which
            // can include deaths from neighbouring cells.
            final List<float[]> c = new ArrayList<>();
            for (final float[] d : left)
                if (Math.hypot(d[0] - cx, d[1] - cz) <= 10) c.add(d);
            left.removeAll(c);
            float sx = 0, sz = 0;
            int sec = 0;
            final int[] causes = new int[CAUSES.length];
            for (final float[] d : c) {
                sx += d[0];
                sz += d[1];
                sec += (int) d[3];
                causes[(int) d[2]]++;
            }
            // Strict '>' means ties go to the lower cause index. share is a truncated percentage:
            // 3 of 4 gives 75.
            int best = 0;
            for (int i = 1; i < causes.length; i++)
                if (causes[i] > causes[best]) best = i;
            // Example from debugRun(): five void deaths near x 60..62 form cell 7,0 and become the
            // first hotspot (count 5, void, 100 %). The two melee deaths in cell 0,0 become the
            // second. The single bow death left over ends the loop.
            out.add(new Hot(sx / c.size(), sz / c.size(), c.size(), best, causes[best] * 100 / c.size(), sec / c.size()));
        }
        return out;
    }

    public static String line(final Hot h) {
        // § codes set the chat colours, and the coordinates are rounded to whole blocks.
        return "\u00a7f" + where(h.x, h.z) + " \u00a78(" + Math.round(h.x) + " | " + Math.round(h.z)
                + ") \u00b7 \u00a7h" + h.count + tr(" Tode", " deaths") + " \u00a78\u00b7 \u00a77"
                + tr("meist ", "mostly ") + "\u00a7f" + causeName(h.cause) + " \u00a78(" + h.share
                + " %) \u00a78\u00b7 \u00a77" + tr("um ", "around ") + time(h.sec);
    }

    // ---------- Befehl ----------

    /** Wertet im Hintergrund aus und schreibt die Brennpunkte in den Chat. */
    public static void command(final String arg) {
        // Refuses a second run while an analysis or upload is active. Otherwise busy is set here
        // and cleared in the worker's finally block, even on exceptions.
        if (busy) {
            say("\u00a77" + tr("Wird schon ausgewertet \u2026", "Already analysing \u2026"));
            return;
        }
        busy = true;
        say("\u00a77" + tr("Werte deine Runden aus \u2026", "Analysing your games \u2026"));
        // A blank or null argument means all maps, and then up to three maps are shown instead of
        // one.
        final String only = arg != null && !arg.trim().isEmpty() ? arg.trim() : null;
        final Thread t = new Thread(() -> {
            try {
                final Map<String, MapHeat> all = collect(only);
                final List<String> lines = new ArrayList<>();
                if (all.isEmpty()) {
                    lines.add("\u00a77" + tr("Keine Runden" + (only == null ? "" : " auf \u201e" + only + "\u201c")
                            + " mit Todesorten gefunden.",
                            "No games" + (only == null ? "" : " on \u201c" + only + "\u201d")
                            + " with death locations found."));
                } else {
                    final List<MapHeat> maps = new ArrayList<>(all.values());
                    // Maps with the most deaths come first.
                    Collections.sort(maps, (a, b) -> b.deaths.size() - a.deaths.size());
                    for (final MapHeat h : maps.subList(0, Math.min(only == null ? 3 : 1, maps.size()))) {
                        lines.add("\u00a7f\u00a7l" + h.map + " \u00a78\u00b7 \u00a77" + h.rounds
                                + tr(" Runden", " games") + " \u00a78\u00b7 \u00a7h" + h.deaths.size()
                                + tr(" Tode", " deaths") + " \u00a78\u00b7 \u00a7g" + h.kills.size() + " Kills");
                        final List<Hot> hs = hotspots(h.deaths);
                        if (hs.isEmpty())
                            lines.add("\u00a78  " + tr("Noch kein Ort, an dem du \u00f6fter stirbst.",
                                    "No spot where you die repeatedly yet."));
                        for (final Hot hot : hs) {
                            lines.add("\u00a77  \u25b8 " + line(hot));
                            lines.add("\u00a78    " + tip(hot.cause));
                        }
                    }
                    lines.add("\u00a78" + tr("Karte: Taktik-Tafel im Rundenbericht \u00b7 Browser: ",
                            "Map: tactics board in the game report \u00b7 browser: ")
                            + (AscendWeb.base().isEmpty() ? "/training" : AscendWeb.base() + "/training"));
                }
                // Chat lines are built on the worker and then handed back to the game through the
                // scheduled-task call, so say() runs on the client thread.
                Minecraft.func_71410_x().func_152344_a(() -> lines.forEach(Heatmaps::say));
            } catch (final Exception e) {
                BwLog.LOG.warn("Heatmap fehlgeschlagen: " + e);
            } finally {
                busy = false;
            }
        }, "bw-heatmap");
        t.setDaemon(true);
        t.start();
    }

    private static void say(final String m) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Messages are dropped when no player entity exists.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7h[Heatmap] \u00a7r" + m));
    }

    // ---------- Export ----------

    /** Gelaendebild der Runde als Base64-PNG plus Bereich "x,z,w,h", oder null. */
    static String[] terrainPng(final AiCoach.RoundLog r) {
        // b[0..3] are used as inclusive min x, min z, max x and max z, so bounds 10..19 give a
        // width of 10. Null bounds, sizes outside 1..400 or any exception during encoding all
        // return null, and export() then leaves out img and area.
        final int[] b = r == null ? null : r.terrain.bounds();
        if (b == null) return null;
        final int w = b[2] - b[0] + 1, h = b[3] - b[1] + 1;
        if (w <= 0 || h <= 0 || w > 400 || h > 400) return null;
        try {
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, r.terrain.pixels(b[0], b[1], w, h), 0, w);
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return new String[] { Base64.getEncoder().encodeToString(bo.toByteArray()),
                    b[0] + "," + b[1] + "," + w + "," + h };
        } catch (final Exception e) {
            return null;
        }
    }

    /** JSON fuer den Upload: die meistgespielten Maps mit den neuesten Toden und Kills. */
    static JsonObject export(final Map<String, MapHeat> all) {
        final List<MapHeat> maps = new ArrayList<>(all.values());
        // Sorts by rounds played in descending order before trimming to MAX_MAPS.
        Collections.sort(maps, (a, b) -> b.rounds - a.rounds);
        final JsonArray arr = new JsonArray();
        for (final MapHeat h : maps.subList(0, Math.min(MAX_MAPS, maps.size()))) {
            final JsonObject o = new JsonObject();
            o.addProperty("map", h.map);
            o.addProperty("rounds", h.rounds);
            final JsonArray d = new JsonArray(), k = new JsonArray();
            // Death entries become [x, z, cause, second] with rounded coordinates, and kill
            // entries become [x, z].
            for (final float[] p : h.deaths.subList(Math.max(0, h.deaths.size() - MAX_POINTS), h.deaths.size())) {
                final JsonArray a = new JsonArray();
                a.add(new JsonPrimitive(Math.round(p[0])));
                a.add(new JsonPrimitive(Math.round(p[1])));
                a.add(new JsonPrimitive((int) p[2]));
                a.add(new JsonPrimitive((int) p[3]));
                d.add(a);
            }
            for (final float[] p : h.kills.subList(Math.max(0, h.kills.size() - MAX_POINTS), h.kills.size())) {
                final JsonArray a = new JsonArray();
                a.add(new JsonPrimitive(Math.round(p[0])));
                a.add(new JsonPrimitive(Math.round(p[1])));
                k.add(a);
            }
            o.add("d", d);
            o.add("k", k);
            final String[] png = terrainPng(h.terrainRound);
            if (png != null) {
                o.addProperty("img", png[0]);
                o.addProperty("area", png[1]);
            }
            arr.add(o);
        }
        final JsonObject body = new JsonObject();
        // Version tag of the upload format.
        body.addProperty("v", 1);
        body.add("maps", arr);
        return body;
    }

    // ---------- Tick ----------

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent e) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Acts only on END ticks with a player present, and only every 600 ticks (30 s at the
        // usual 20 ticks per second).
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null || ++tick % 600 != 0) return;
        final int n = RoundArchive.list().size();
        // A change in the archive size marks new data for upload.
        if (n != lastCount) { lastCount = n; pending = true; }
        // Nur senden, wenn gerade keine Runde laeuft.
        if (pending && !busy && System.currentTimeMillis() - lastPush > 600_000
                && DrillBoard.ready() && Bedwars.teams(mc).isEmpty()) {
            // pending is cleared before the upload starts, so a failed or skipped push is not
            // retried until the archive size changes again.
            pending = false;
            lastPush = System.currentTimeMillis();
            push();
        }
    }

    // ---------- Upload ----------

    private static void push() {
        // Returns without effect when no server base or token is set. debugPush() calls this
        // directly, skipping onTick()'s checks on busy and timing.
        final String server = AscendWeb.base();
        final String token = FriendsOnline.TOKEN.get();
        if (server.isEmpty() || token.isEmpty()) return;
        final String uuid = FriendsOnline.myUuid(Minecraft.func_71410_x());
        busy = true;
        final Thread t = new Thread(() -> {
            try {
                final Map<String, MapHeat> all = collect(null);
                if (all.isEmpty()) return;
                final byte[] bytes = export(all).toString().getBytes(StandardCharsets.UTF_8);
                final HttpURLConnection c = (HttpURLConnection) new URL(server + "/api/heat/push?uuid="
                        + URLEncoder.encode(uuid, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"))
                        .openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(20000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the body with a known Content-Length instead of
                // buffering it.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bytes);
                }
                // Reading the status code completes the request; the response body is not read.
                final int code = c.getResponseCode();
                BwLog.LOG.info("Heatmap hochgeladen: HTTP " + code + ", " + all.size() + " Maps, "
                        + bytes.length / 1024 + " KB");
            } catch (final Exception ex) {
                BwLog.LOG.info("Heatmap nicht hochgeladen: " + ex);
            } finally {
                busy = false;
            }
        }, "Ascend-Heatmap");
        t.setDaemon(true);
        t.start();
    }

    /** Loest den Upload sofort aus (Debug). */
    public static void debugPush() { push(); }

    /** Selbsttest: Ursachen-Heuristik, Clustering, Aggregation, Exportgroesse. */
    public static String debugRun() {
        // Checks the parser on sample lines in both languages, including "Fall damage" (matched by
        // its "fall" prefix) and a line with text after ')'.
        final boolean causes = cause("Tod (Void, Technoblade)") == 0
                && cause("Death (Melee, X)") == 1 && cause("Tod (Bogen)") == 2
                && cause("Tod (Explosion) \u2013 FINAL") == 3 && cause("Death (Fall damage)") == 4
                && cause("Tod (Sonstiges)") == 5;
        final java.util.List<float[]> pts = new java.util.ArrayList<>();
        // Fuenf Void-Tode als Cluster bei x~60, zwei Nahkampf-Tode nahe der Mitte, ein einzelner Bogen-Tod.
        for (int i = 0; i < 5; i++)
            pts.add(new float[] { 60 + i % 3, 2 + i % 2, 0, 300 + i * 20 });
        pts.add(new float[] { 1, 1, 1, 600 });
        pts.add(new float[] { 2, 3, 1, 640 });
        pts.add(new float[] { -70, 40, 2, 100 });
        final java.util.List<Hot> hs = hotspots(pts);
        // Only the parser and the synthetic clustering decide OK. The archive figures that follow
        // are informational; kb counts JSON characters divided by 1024.
        final boolean hot = hs.size() == 2 && hs.get(0).count == 5 && hs.get(0).cause == 0
                && hs.get(1).cause == 1;
        final java.util.Map<String, MapHeat> all = collect(null);
        int deaths = 0, imgs = 0, kb = 0;
        for (final MapHeat h : all.values()) deaths += h.deaths.size();
        if (!all.isEmpty()) {
            final JsonObject ex = export(all);
            kb = ex.toString().length() / 1024;
            for (final JsonElement m : ex.getAsJsonArray("maps"))
                imgs += m.getAsJsonObject().has("img") ? 1 : 0;
        }
        return (causes && hot ? "OK" : "FEHLER") + " \u2013 Ursachen " + causes
                + ", Brennpunkte " + hs.size() + " (" + (hs.isEmpty() ? "" : line(hs.get(0))) + "), Archiv: "
                + all.size() + " Maps, " + deaths + " Tode, " + imgs + " Kartenbilder, Export "
                + kb + " KB";
    }

    // ---------- Lang-Helfer ----------

    private static String tr(final String de, final String en) { return Lang.english() ? en : de; }

}
