/*
 * Lets the player draw coloured strokes over the round map, keeps those strokes in one JSON file
 * per map, and overlays enemy approach paths and a death or kill heatmap. The constructor loads
 * the saved strokes and derives enemy paths from the round's replay. It then starts a background
 * thread that gathers event positions from archived rounds of the same map. Mouse press, drag and
 * release build a stroke in world coordinates through RoundMapView. Undo, clear and Ctrl+Z change
 * the stroke list and set dirty, and leaving the screen saves. Each frame calls RoundMapView.draw
 * before any toScreen conversion.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.Heatmaps;
import de.dranetor.client.module.general.RecordingDatabase;
import de.dranetor.client.module.general.Replay3D;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Taktik-Tafel: per Ziehen gemalte Striche auf der Karte der Runde, je Map gespeichert.
 *  Dazu Gegner-Wege aus dem {@link Replay3D}, die nahe am eigenen Bett enden, und eine
 *  Heatmap der Tode und Kills aus archivierten Runden derselben Map. Gegner-Wege sind ausblendbar. */
public final class TacticsScreen extends GuiScreen {

    /**
     * Pen palette as ARGB values with full alpha; element 0 of every stroke holds an index into
     * it.
     */
    private static final int[] COLORS = {0xFFFFFFFF, 0xFFEF4444, 0xFFFACC15, 0xFF22C55E, 0xFF3B82F6};

    private final GuiScreen parent;
    private final AiCoach.RoundLog round;
    private final String map;
    /** Gespeicherte Striche als Weltkoordinaten: {farbe, x1, z1, x2, z2, ...}. */
    private final List<float[]> strokes = new ArrayList<float[]>();
    /** Gegner-Wege als Weltkoordinaten: {x1, z1, x2, z2, ...}. */
    private final List<float[]> enemyPaths = new ArrayList<float[]>();
    /**
     * The stroke being drawn, as boxed floats: the colour index first, then x,z pairs. It is null
     * while no drag is in progress.
     */
    private List<Float> current;
    /**
     * Index into COLORS for new strokes. It starts at 1 and changes when a colour dot is clicked.
     */
    private int color = 1;
    /**
     * Map rectangle in screen pixels, set during layout and used for press hit-testing and
     * clipping.
     */
    private int mapX, mapY, mapW, mapH;
    private boolean showEnemies = true;
    /**
     * Set by every change to strokes; save writes only while it is set.
     */
    private boolean dirty;
    /** Set when the file exists but cannot be read; save() then leaves it as it is. */
    private boolean unreadable;

    /** Todesorte vieler Runden für die Heatmap: {x, z, ursache, sekunde}. Im Hintergrund
     *  befüllt und deshalb thread-sicher. */
    private final java.util.List<float[]> heatDeaths =
            new java.util.concurrent.CopyOnWriteArrayList<float[]>();
    /**
     * Kill positions as {x, z}, filled by the loader thread.
     */
    private final java.util.List<float[]> heatKills =
            new java.util.concurrent.CopyOnWriteArrayList<float[]>();
    /**
     * Written by the loader thread and read while rendering; heatLoaded is written last, so once
     * it is true the count and hotspots are complete.
     */
    private volatile int heatRounds;
    private volatile boolean heatLoaded;
    /** Brennpunkte der Todesorte, im Hintergrund fertig berechnet. */
    private volatile java.util.List<Heatmaps.Hot> heatHot = new java.util.ArrayList<Heatmaps.Hot>();
    /** 0 aus, 1 Tode, 2 Kills. */
    private int heat;
    /** Ersetzt für Tests den eigenen Spielernamen. */
    public static String debugName;

    /**
     * The map name must be set before load(), because file() builds the file name from it.
     */
    public TacticsScreen(GuiScreen parent, AiCoach.RoundLog round) {
        this.parent = parent;
        this.round = round;
        // A missing map becomes the empty string, which file() turns into a per-round file name
        // and which makes the heat loader skip every archive entry.
        this.map = round.map == null ? "" : Bedwars.cleanMapName(round.map);
        load();
        findEnemyPaths();
        loadHeat();
    }

    /** Lädt das Archiv einmal im Hintergrund; das Zeichnen fragt nur den Stand ab. */
    private void loadHeat() {
        final String me = debugName != null ? debugName
                : net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a();
        // Loading runs on its own thread, so opening the screen does not wait for the archive.
        Thread t = new Thread(new Runnable() { public void run() {
            int n = 0;
            for (de.dranetor.client.module.general.RoundArchive.Entry e : de.dranetor.client.module.general.RoundArchive.list()) {
                // Skips simulated rounds, rounds shared by someone else, and every round whose map
                // differs, ignoring case.
                if (e.sim || !e.sharedBy.isEmpty() || map.isEmpty() || !map.equalsIgnoreCase(e.map)) {
                    continue;
                }
                // The entry whose id equals this round's start time is not read from disk, because
                // the live round object stands in for it.
                de.dranetor.client.module.general.RoundArchive.Loaded l = e.id == round.startMillis()
                        ? null : de.dranetor.client.module.general.RoundArchive.load(e.id);
                // Ohne geladenen Archiveintrag (etwa bei der eigenen Runde) zählt die offene Runde.
                AiCoach.RoundLog r = l == null ? round : l.round;
                if (r == null) {
                    continue;
                }
                // Counts only rounds that actually supplied events; this count is shown as
                // heatRounds.
                n++;
                for (AiCoach.Event ev : r.events) {
                    // Ereignisse ohne Position (0,0) auslassen.
                    if (ev.x == 0f && ev.z == 0f) continue;
                    // Kind 2 events go to heatDeaths, with a cause code and second for hotspot
                    // grouping, and kind 1 events go to heatKills.
                    if (ev.kind == 2) {
                        heatDeaths.add(new float[]{ev.x, ev.z, Heatmaps.cause(ev.text), ev.sec});
                    } else if (ev.kind == 1) {
                        heatKills.add(new float[]{ev.x, ev.z});
                    }
                }
            }
            // The count and hotspots are published before the flag, so a reader that sees
            // heatLoaded also sees final values.
            heatRounds = n;
            heatHot = Heatmaps.hotspots(heatDeaths);
            heatLoaded = true;
        }}, "bw-heatmap");
        // As a daemon, the thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The radius is the on-screen length of 4 world blocks, with a floor of 5. For example, if x=0
     * maps to 100 and x=4 maps to 112, then r=12 and the three rings are 19.2, 12 and 5.4 pixels.
     * If the map cannot convert coordinates, r falls back to 8.
     */
    private void drawHeat(java.util.List<float[]> pts, int rgb) {
        float[] c0 = RoundMapView.toScreen(0, 0), e = RoundMapView.toScreen(4, 0);
        // Mindestradius, damit ein einzelner Tod lesbar ist; Häufungen entstehen durch
        // Überlagerung der halbtransparenten Kreise.
        float r = c0 != null && e != null ? Math.max(5f, Math.abs(e[0] - c0[0])) : 8f;
        for (float[] p : pts) {
            float[] s = RoundMapView.toScreen(p[0], p[1]);
            // Points with no screen position are skipped, not drawn at the origin.
            if (s == null) continue;
            // rgb must have a zero alpha byte, because the ring alpha is OR'ed into it; the inner
            // rings are more opaque.
            Render.circle(s[0], s[1], r * 1.6f, 0x14000000 | rgb);
            Render.circle(s[0], s[1], r, 0x26000000 | rgb);
            Render.circle(s[0], s[1], r * 0.45f, 0x55000000 | rgb);
        }
    }

    /**
     * Chooses the English text when Lang.english() is true, otherwise the German text.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * The directory is created on each call. A map named "Winter Lodge" becomes winter_lodge.json,
     * since every run of characters other than a-z and 0-9 collapses to one underscore. Without a
     * map, the file is runde-<start millis>.json.
     */
    private File file() {
        File dir = ClientConfig.dataFile("taktik");
        dir.mkdirs();
        String name = map.isEmpty() ? "runde-" + round.startMillis()
                : map.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return new File(dir, name + ".json");
    }

    private void load() {
        File f = file();
        // A missing file just means an empty board.
        if (!f.isFile()) return;
        try {
            // On a parse error the strokes read so far stay loaded, a warning is logged and the
            // file is never written over.
            JsonArray a = new JsonParser()
                    .parse(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonArray();
            for (JsonElement e : a) {
                // Each stroke is a flat number array copied as is: colour index, then x,z pairs. A
                // non-array element throws and marks the file unreadable.
                JsonArray s = e.getAsJsonArray();
                float[] st = new float[s.size()];
                for (int i = 0; i < st.length; i++) st[i] = s.get(i).getAsFloat();
                strokes.add(st);
            }
        } catch (Exception e) { unreadable = true; BwLog.LOG.warn("Taktik-Tafel nicht lesbar: " + e); }
    }

    private void save() {
        // Nothing is written when nothing changed, or when the existing file could not be parsed,
        // so that file keeps its content.
        if (!dirty || unreadable) return;
        JsonArray a = new JsonArray();
        for (float[] st : strokes) {
            JsonArray s = new JsonArray();
            // Rounds to one decimal: 12.345 becomes 123.45, rounds to 123 and is stored as 12.3.
            // The colour index stays a whole number.
            for (float v : st) s.add(new JsonPrimitive(Math.round(v * 10) / 10f));
            a.add(s);
        }
        try {
            // The file is replaced as a whole; a write failure is only logged.
            Files.write(file().toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { BwLog.LOG.warn("Taktik-Tafel nicht gespeichert: " + e); }
    }

    /** Gegner-Wege aus Replay3D: Spuren anderer Spieler, die von weiter weg kommen und nahe
     *  am eigenen Bett ankommen, samt dem Anlauf dorthin. */
    private void findEnemyPaths() {
        // Without a bed position there is nothing to approach, so no paths are found.
        if (round.bed == null) return;
        // Uses the replay held in memory when it has data; otherwise it loads the archived replay
        // by the round's start time.
        Replay3D rp = round.replay != null && !round.replay.isEmpty()
                ? round.replay : de.dranetor.client.module.general.RoundArchive.loadReplay(round.startMillis());
        if (rp == null || rp.isEmpty()) return;
        // Runs before the team checks below, which read t.team and rp.self.team.
        RecordingDatabase.guessTeams(rp);
        // bed[0] and bed[1] are used as the bed's x and z.
        float bx = round.bed[0], bz = round.bed[1];
        for (Replay3D.Track t : rp.others.values()) {
            if (t.pts.isEmpty()) continue;
            // Sicher erkannte eigene Teamfarbe raus; unbekanntes Team bleibt drin.
            if (t.team != '?' && t.team == rp.self.team) continue;
            // Spuren, die schon nahe am Bett beginnen, gehören zur eigenen Insel.
            float[] s0 = t.pts.get(0);
            // Track points are read as index 0 = time, 1 = x, 3 = z. Tracks that start within 25
            // blocks of the bed, measured horizontally, are dropped.
            if (Math.hypot(s0[1] - bx, s0[3] - bz) < 25) continue;
            // Erste Ankunft in Bettnähe suchen, dann rückwärts den Anlauf dazunehmen.
            for (int i = 0; i < t.pts.size(); i++) {
                float[] p = t.pts.get(i);
                // Points with a time of 30 or less are ignored, so presence near the bed early in
                // the round is not counted as an arrival.
                if (p[0] <= 30) continue;
                // The first point within 12 blocks of the bed counts as the arrival.
                if (Math.hypot(p[1] - bx, p[3] - bz) < 12) {
                    // Anlauf: Punkte im Umkreis von 45 Blöcken mit Zeitabstand unter 40.
                    int j = i;
                    // Walks back while the previous point is within 45 blocks and less than 40
                    // time units before the arrival. Example: arrival at 200, earlier points at
                    // 190, 170 and 150. The walk keeps 190 and 170 and stops at 150, which is 50
                    // before the arrival.
                    while (j > 0 && Math.hypot(t.pts.get(j - 1)[1] - bx, t.pts.get(j - 1)[3] - bz) < 45
                            && p[0] - t.pts.get(j - 1)[0] < 40) j--;
                    // The segment holds x,z pairs for points j..i inclusive.
                    float[] seg = new float[(i - j + 1) * 2];
                    for (int k = j; k <= i; k++) {
                        seg[(k - j) * 2] = t.pts.get(k)[1];
                        seg[(k - j) * 2 + 1] = t.pts.get(k)[3];
                    }
                    // At least two points are needed for a line; a lone arrival point is dropped.
                    if (seg.length >= 4) enemyPaths.add(seg);
                    // Only the first arrival per track is used.
                    break;
                }
            }
        }
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        // Die Karte rechnet sich aus der Fenstergröße, damit sie mitwächst.
        mapW = Math.min(field_146294_l - 150, field_146295_m - 40) + 60;
        mapH = field_146295_m - 40;
        mapX = 12;
        mapY = 28;
        int bx = mapX + mapW + 12, bw = field_146294_l - bx - 12;
        // Buttons are rebuilt on each layout; their list positions match their ids, which
        // rendering relies on when it reads get(3) to get(5).
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, bx, field_146295_m - 30, bw, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(1, bx, mapY + 70, bw, 20, tr("Rückgängig", "Undo")));
        field_146292_n.add(new RoundButton(2, bx, mapY + 94, bw, 20, "\u00A7c" + tr("Alles löschen", "Clear all")));
        // The label is left blank here and set every frame from showEnemies.
        field_146292_n.add(new RoundButton(3, bx, mapY + 118, bw, 20, ""));  // Gegner-Wege an/aus
        // Heatmap-Knöpfe halb breit nebeneinander in einer Zeile.
        field_146292_n.add(new RoundButton(4, bx, mapY + 150, (bw - 4) / 2, 20, ""));   // Tode
        // The right half takes the remainder, so both halves plus the 4-pixel gap fill bw exactly;
        // with bw = 154 each half is 75.
        field_146292_n.add(new RoundButton(5, bx + (bw - 4) / 2 + 4, mapY + 150, bw - (bw - 4) / 2 - 4, 20, ""));  // Kills
    }

    /**
     * Heat buttons are exclusive toggles: pressing the active mode turns the heatmap off, and
     * pressing the other mode switches to it. Undo on an empty list does nothing.
     */
    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) { save(); field_146297_k.func_147108_a(parent); }
        else if (button.field_146127_k == 1 && !strokes.isEmpty()) { strokes.remove(strokes.size() - 1); dirty = true; }
        else if (button.field_146127_k == 2) { strokes.clear(); dirty = true; }
        else if (button.field_146127_k == 3) { showEnemies = !showEnemies; }
        else if (button.field_146127_k == 4) { heat = heat == 1 ? 0 : 1; }
        else if (button.field_146127_k == 5) { heat = heat == 2 ? 0 : 2; }
    }

    /**
     * Saving here as well as on Back and Escape costs nothing extra when nothing changed, because
     * save() checks dirty.
     */
    @Override public void func_146281_b() { save(); }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape. Ctrl+Z removes the newest stroke, like the Undo button.
        if (key == 1) { save(); field_146297_k.func_147108_a(parent); }
        else if (key == Keyboard.KEY_Z && func_146271_m() && !strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            dirty = true;
        }
    }

    /**
     * super runs first to handle button clicks. Colour dots are checked before the map, so picking
     * a pen never starts a stroke. The hit rectangles come from the last rendered frame.
     */
    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        for (float[] h : colorHits) {
            if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
                color = (int) h[4];
                return;
            }
        }
        // Only a left press inside the map starts a stroke, seeded with the current colour index.
        if (button == 0 && mx >= mapX && mx < mapX + mapW && my >= mapY && my < mapY + mapH) {
            current = new ArrayList<Float>();
            current.add((float) color);
            addPoint(mx, my);
        }
    }

    @Override protected void func_146273_a(int mx, int my, int button, long held) {
        // Drag events extend only a stroke that a valid press started.
        if (current != null) addPoint(mx, my);
    }

    @Override protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        // A plain click leaves just one pair and is discarded.
        if (current != null && current.size() >= 5) {   // Farbe + mindestens 2 Punkte
            float[] st = new float[current.size()];
            for (int i = 0; i < st.length; i++) st[i] = current.get(i);
            strokes.add(st);
            dirty = true;
        }
        // Cleared in every case, so the next drag needs a new press.
        current = null;
    }

    /**
     * Converts the mouse position to world x,z. Positions the map cannot convert are dropped. n >=
     * 3 means at least one pair exists to compare with. Example: last point (10, 20) and new point
     * (10.3, 20.4) are 0.5 apart, so the new point is skipped.
     */
    private void addPoint(int mx, int my) {
        float[] w = RoundMapView.toWorld(mx, my);
        if (w == null) return;
        int n = current.size();
        // Punkte näher als 0,6 Blöcke am letzten Punkt weglassen.
        if (n >= 3 && Math.hypot(current.get(n - 2) - w[0], current.get(n - 1) - w[1]) < 0.6) return;
        current.add(w[0]);
        current.add(w[1]);
    }

    /**
     * from is where the pairs begin: 1 for saved strokes after their colour, 0 for enemy paths.
     * Drawing stops at the first point the map cannot convert.
     */
    private static void polyline(float[] st, int from, int col, float width) {
        float lx = 0, ly = 0;
        boolean has = false;
        for (int i = from; i + 1 < st.length; i += 2) {
            float[] s = RoundMapView.toScreen(st[i], st[i + 1]);
            if (s == null) return;
            if (has) Render.line(lx, ly, s[0], s[1], width, col);
            lx = s[0];
            ly = s[1];
            has = true;
        }
    }

    @Override public void func_73863_a(int mx, int my, float partialTicks) {
        func_146276_q_();
        Render.text("\u00A7l" + tr("Taktik-Tafel", "Tactics board") + " \u00A77"
                + (map.isEmpty() ? tr("Runde", "Round") : map), mapX, 10, 0xFFFFFFFF, true);
        Render.text("\u00A78" + tr("Zeichnen: linke Maustaste ziehen \u00B7 Strg+Z = rückgängig \u00B7 wird je Map gespeichert",
                "Draw: drag with left mouse \u00B7 Ctrl+Z = undo \u00B7 saved per map"), mapX + 160, 11, 0xFFFFFFFF, false);

        // Draws the base map of the round; the overlays below are drawn inside its rectangle.
        RoundMapView.draw(round, mapX, mapY, mapW, mapH, round.durationSec, -1, -1);
        // Clips overlays to the map rectangle until the matching popScissor.
        Render.pushScissor(mapX, mapY, mapW, mapH);
        // Heatmap zuerst, unter allem Gezeichneten.
        if (heat == 1) drawHeat(heatDeaths, 0xEF4444);
        else if (heat == 2) drawHeat(heatKills, 0x22C55E);
        if (showEnemies) {
            for (float[] p : enemyPaths) {
                polyline(p, 0, 0xC0EF4444, 2.5f);
                // A dot marks where each path ends near the bed.
                float[] e = RoundMapView.toScreen(p[p.length - 2], p[p.length - 1]);
                if (e != null) Render.circle(e[0], e[1], 3f, 0xFFEF4444);
            }
        }
        // The stored colour index is taken modulo the palette size.
        for (float[] st : strokes) polyline(st, 1, COLORS[((int) st[0]) % COLORS.length], 3f);
        if (current != null) {
            float[] st = new float[current.size()];
            for (int i = 0; i < st.length; i++) st[i] = current.get(i);
            polyline(st, 1, COLORS[color], 3f);
        }
        Render.popScissor();

        int bx = mapX + mapW + 12;
        Render.text("\u00A77" + tr("Stift", "Pen"), bx, mapY, 0xFFFFFFFF, false);
        // Farbpunkte: rund, heller Ring um den aktiven.
        colorHits.clear();
        for (int i = 0; i < COLORS.length; i++) {
            // Dots are 18 pixels square and 22 pixels apart in one row under the Pen label.
            float cx = bx + i * 22, cy = mapY + 14;
            Render.rounded(cx, cy, 18, 18, 9, i == color ? 0xFFFFFFFF : 0x40FFFFFF);
            Render.circle(cx + 9, cy + 9, 7f, COLORS[i]);
            colorHits.add(new float[]{cx, cy, 18, 18, i});
        }
        // Labels are refreshed every frame from the current state, through the list positions set
        // during layout.
        field_146292_n.get(3).field_146126_j = showEnemies
                ? "\u00A7c" + tr("Gegner-Wege an", "Enemy paths on")
                : "\u00A77" + tr("Gegner-Wege aus", "Enemy paths off");
        field_146292_n.get(4).field_146126_j = (heat == 1 ? "\u00A7c\u25CF " : "\u00A77")
                + tr("Tode", "Deaths");
        field_146292_n.get(5).field_146126_j = (heat == 2 ? "\u00A7a\u25CF " : "\u00A77")
                + tr("Kills", "Kills");

        int ly = mapY + 182;
        Render.text("\u00A77" + tr("Heatmap aus allen Runden hier:", "Heatmap from all rounds here:"), bx, mapY + 140, 0xFFFFFFFF, false);
        Render.text("\u00A7c\u2501 \u00A77" + tr("so kamen Gegner an dein Bett", "how enemies reached your bed"), bx, ly, 0xFFFFFFFF, false);
        Render.text("\u00A78" + enemyPaths.size() + tr(" Wege aus dieser Runde", " paths from this round"), bx, ly + 12, 0xFFFFFFFF, false);
        Render.text("\u00A78" + strokes.size() + tr(" eigene Striche", " own strokes"), bx, ly + 24, 0xFFFFFFFF, false);
        if (heat != 0) {
            // Shows a loading note until the thread finishes; after that, the count for the active
            // mode and the round count with singular or plural.
            String h = !heatLoaded ? "\u00A77" + tr("Heatmap wird geladen \u2026", "Loading heatmap \u2026")
                    : (heat == 1 ? "\u00A7c" + heatDeaths.size() + tr(" Tode", " deaths")
                    : "\u00A7a" + heatKills.size() + " Kills")
                    + " \u00A78" + tr("aus ", "from ") + heatRounds
                    + (heatRounds == 1 ? tr(" Runde", " round") : tr(" Runden", " rounds"));
            Render.text(h, bx, ly + 42, 0xFFFFFFFF, false);
            Render.text("\u00A78" + tr("kräftig = oft", "strong = often"), bx, ly + 54, 0xFFFFFFFF, false);
            // Die Nummer steht im Kreis auf der Karte und vorn in der Zeile.
            if (heat == 1 && heatLoaded && !heatHot.isEmpty()) {
                Render.text("\u00A7f" + tr("Hier stirbst du am häufigsten:", "Where you die most:"),
                        bx, ly + 72, 0xFFFFFFFF, false);
                // The text width never drops below 60 pixels, even in a very narrow window.
                int maxW = Math.max(60, field_146294_l - bx - 12);
                float hy = ly + 86;
                int i = 1;
                for (Heatmaps.Hot hs : heatHot) {
                    // Stops listing once the next two-line entry would pass 40 pixels above the
                    // bottom.
                    if (hy + 22 > field_146295_m - 40) break;
                    float[] spot = RoundMapView.toScreen(hs.x, hs.z);
                    if (spot != null) {
                        Render.circle(spot[0], spot[1], 7f, 0xE0FFFFFF);
                        Render.circle(spot[0], spot[1], 6f, 0xFFB91C1C);
                        // The same number i appears in the map circle and at the start of the list
                        // line.
                        Render.textCentered("\u00A7f" + i, spot[0], spot[1] - 4, 0xFFFFFFFF);
                    }
                    Render.text(Render.trim("\u00A7c" + i + " \u00A7f" + Heatmaps.where(hs.x, hs.z)
                                    + " \u00A78\u00B7 \u00A7c" + hs.count + tr(" Tode", " deaths"), maxW),
                            bx, hy, 0xFFFFFFFF, false);
                    Render.text(Render.trim("\u00A77" + Heatmaps.causeName(hs.cause)
                            + " \u00A78\u00B7 " + tr("um ", "around ") + Heatmaps.time(hs.sec)
                            + " \u00A78\u2013 " + Heatmaps.tip(hs.cause), maxW),
                            bx, hy + 11, 0xFFFFFFFF, false);
                    // Each entry uses 26 pixels: two text lines plus spacing.
                    hy += 26;
                    i++;
                }
            }
        }

        // super draws the buttons last, on top of everything else.
        super.func_73863_a(mx, my, partialTicks);
    }

    /** Für Tests: ein Strich auf Weltkoordinaten. */
    public void debugStroke() {
        // Both points come from fixed fractions of the map rectangle, converted to world
        // coordinates.
        float[] a = RoundMapView.toWorld(mapX + mapW * 0.3f, mapY + mapH * 0.3f);
        float[] b = RoundMapView.toWorld(mapX + mapW * 0.7f, mapY + mapH * 0.6f);
        if (a != null && b != null) {
            // A colour-2 stroke through three points, with the middle point 6 blocks lower in z.
            // dirty is not set here, so this stroke alone is not saved.
            strokes.add(new float[]{2, a[0], a[1], (a[0] + b[0]) / 2, a[1] - 6, b[0], b[1]});
        }
    }

    /** Setzt den Heatmap-Modus und liefert den Ladestand ohne Zeichnen. */
    public String debugHeat(int mode) {
        // The values may still be mid-load, since the loader thread may still be running.
        heat = mode;
        return heatLoaded + " Runden " + heatRounds + " Tode " + heatDeaths.size()
                + " Kills " + heatKills.size() + " Brennpunkte " + heatHot.size();
    }

    /**
     * Number of enemy approach paths found for this round.
     */
    public int debugEnemyPaths() { return enemyPaths.size(); }

    /** Treffertests der Farbpunkte als Bildschirmrechteck: {x, y, w, h, farbindex}. */
    private final List<float[]> colorHits = new ArrayList<float[]>();
}
