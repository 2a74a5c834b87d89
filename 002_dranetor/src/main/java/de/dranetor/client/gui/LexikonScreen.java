/*
 * Shows a two-pane screen: on the left a searchable, scrollable list of map rows, and on the right
 * a page for the selected map with a terrain image, markers, stats, tips and an editable note.
 * Typed characters build a query that filter() applies to all to produce shown. Arrow keys and
 * clicks change selected, and while noteDraft is non-null every key goes to the note instead. Map
 * details come from info(), which starts one daemon thread per map key and stores the result in a
 * concurrent map that the render thread polls each frame. The terrain texture is created lazily in
 * drawMap, replaced when the map changes, and released when the screen closes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.Heatmaps;
import de.dranetor.client.module.general.MapLexikon;
import de.dranetor.client.module.general.MapNotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * A lexicon of every map you played: the map image with islands, ore veins and hotspots,
 * win rate, fastest win and bed fall, the tips built from your own history, and your own note.
 * Map details are built off-thread.
 */
public final class LexikonScreen extends GuiScreen {

    /**
     * Screen that Back, or Esc with an empty query, switches to.
     */
    private final GuiScreen parent;
    /**
     * Taken once in the constructor from MapLexikon.list() and not reloaded while the screen is
     * open.
     */
    private final List<MapLexikon.Row> all;
    /**
     * Subset of all whose names contain the query, kept in the same order as all and rebuilt by
     * filter().
     */
    private final List<MapLexikon.Row> shown = new ArrayList<>();

    /**
     * Keyed by the lower-cased map name; background threads write it and the render thread reads
     * it, hence the concurrent map.
     */
    private final Map<String, MapLexikon.Info> infos = new ConcurrentHashMap<>();
    /**
     * Keys whose build thread has been started; the shown code never removes a key, so each map is
     * built at most once per screen instance.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();

    private String query = "";
    /**
     * May name a map that is absent from all, because the constructor falls back to the raw
     * preselect; the page then still asks info() for it.
     */
    private String selected;
    private String readMap;          // the map whose page is open (reading achievement)
    /**
     * Time the current readMap was opened; set to 0 once the achievement has been reported, which
     * stops repeat reports.
     */
    private long readSince;

    /**
     * Panel bounds are set during layout, and scroll is the index in shown of the first visible
     * row.
     */
    private int px, py, pw, ph, scroll;
    private net.minecraft.client.renderer.texture.DynamicTexture tex;
    private String texFor;
    /** Note drafting on the open map: null = idle, else the text being typed. */
    private String noteDraft;
    /**
     * Holds x, y, width and height of the note area from the last drawn page, or null if no page
     * body was drawn; the click handler tests against it.
     */
    private float[] noteBox;

    public LexikonScreen(GuiScreen parent, String preselect) {
        this.parent = parent;
        this.all = MapLexikon.list();
        // With the query still empty, shown equals all here, so the fallback below picks the first
        // row of the full list.
        filter();
        if (preselect != null) {
            // Takes the first row, in list order, that matches ignoring case or starts with
            // preselect; for example "air" picks the first name starting with "air".
            for (MapLexikon.Row r : all) if (r.map.equalsIgnoreCase(preselect)
                    || r.map.toLowerCase(Locale.ROOT).startsWith(preselect.toLowerCase(Locale.ROOT))) {
                selected = r.map;
                break;
            }
            if (selected == null) selected = preselect;
        } else if (!shown.isEmpty()) {
            selected = shown.get(0).map;
        }
    }

    private static String tr(String de, String en) { return Lang.tr(de, en); }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // Panel is capped at 600x340; on an 854x480 screen this gives pw=600, ph=340, px=127 and
        // py=70.
        pw = Math.min(field_146294_l - 16, 600);
        ph = Math.min(field_146295_m - 12, 340);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        field_146292_n.clear();
        // Id 0 is the only button, and the action handler below checks for that id.
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
    }

    @Override public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // Frees the GPU texture so that reopening the screen builds a fresh one in drawMap.
        if (tex != null) { tex.func_147631_c(); tex = null; }
    }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
    }

    /**
     * Case-insensitive substring match on the trimmed query; for example " Lig " becomes "lig".
     * scroll is reset so the window cannot point past the end of a shorter list, while selected is
     * left unchanged.
     */
    private void filter() {
        shown.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (MapLexikon.Row r : all) {
            if (!q.isEmpty() && !r.map.toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(r);
        }
        scroll = 0;
    }

    /** Note drafting swallows keys: type, Backspace edits, Enter saves, Esc cancels. */
    @Override protected void func_73869_a(char c, int key) throws java.io.IOException {
        // While a draft is open, every key is consumed and the method returns early, so the search
        // query cannot change during note editing.
        if (noteDraft != null) {
            if (key == 28) {                 // Enter saves
                // Saves under whatever map is selected at the moment Enter is pressed.
                MapNotes.setNote(selected, noteDraft);
                noteDraft = null;
                UiSound.play("ui_klick");
            } else if (key == 1) {           // Esc cancels
                noteDraft = null;
            } else if (key == 14) {          // Backspace
                noteDraft = noteDraft.isEmpty() ? "" : noteDraft.substring(0, noteDraft.length() - 1);
            } else if (net.minecraft.util.ChatAllowedCharacters.func_71566_a(c) && noteDraft.length() < 120) {
                noteDraft += c;
            }
            return;
        }
        if (key == 1) {
            // The first Esc clears a non-empty query; only an Esc with an empty query leaves the
            // screen.
            if (!query.isEmpty()) { query = ""; filter(); }
            else field_146297_k.func_147108_a(parent);
        } else if (key == 14) {
            if (!query.isEmpty()) { query = query.substring(0, query.length() - 1); filter(); }
        } else if (key == 28 && !shown.isEmpty()) {
            selected = shown.get(0).map;
        } else if (key == 208 || key == 200) {   // down / up arrows move the selection
            // indexOf gives -1 when selected is not in shown; down then selects index 0 and up
            // gives -2, which is ignored. scroll is not adjusted, so the selected row can end up
            // off-screen.
            int i = indexOf(selected) + (key == 208 ? 1 : -1);
            if (i >= 0 && i < shown.size()) selected = shown.get(i).map;
        } else if (net.minecraft.util.ChatAllowedCharacters.func_71566_a(c) && query.length() < 24) {
            query += c;
            filter();
        }
    }

    private int indexOf(String map) {
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).map.equalsIgnoreCase(map)) return i;
        return -1;
    }

    @Override public void func_146274_d() throws java.io.IOException {
        super.func_146274_d();
        int d = Mouse.getEventDWheel();
        // Each wheel event moves exactly one row whatever the delta size, clamped to
        // 0..shown.size()-rows(); with 20 rows shown and 12 visible, scroll stays within 0..8.
        if (d != 0) scroll = Math.max(0, Math.min(Math.max(0, shown.size() - rows()), scroll + (d > 0 ? -1 : 1)));
    }

    /**
     * Number of visible list rows at a 22-pixel pitch; with ph=340, (340-70)/22 = 12.
     */
    private int rows() { return (ph - 70) / 22; }

    @Override protected void func_73864_a(int mx, int my, int b) throws java.io.IOException {
        super.func_73864_a(mx, my, b);
        // Only button 0 selects rows or opens the note, after the superclass has handled button
        // clicks.
        if (b != 0) return;
        float lx = px + 12, ly = py + 58;
        for (int i = 0; i < rows() && scroll + i < shown.size(); i++) {
            // Uses the same geometry as the list drawing: 168 pixels wide, 20 tall, with a
            // 22-pixel step starting at py+58.
            if (mx >= lx && mx < lx + 168 && my >= ly + i * 22 && my < ly + i * 22 + 20) {
                selected = shown.get(scroll + i).map;
                // Switching maps by click throws away an unsaved draft without storing it.
                noteDraft = null;
                UiSound.play("ui_klick");
                return;
            }
        }
        // The note box on the open map: click to edit the note.
        if (noteBox != null && mx >= noteBox[0] && mx < noteBox[0] + noteBox[2]
                && my >= noteBox[1] && my < noteBox[1] + noteBox[3]) {
            // Starts a draft from the stored note; clicking during drafting keeps the current
            // text. noteBox comes from the previous frame.
            noteDraft = noteDraft == null ? MapNotes.note(selected) : noteDraft;
        }
    }

    private MapLexikon.Info info(String map) {
        String k = map.toLowerCase(Locale.ROOT);
        MapLexikon.Info in = infos.get(k);
        // Set.add returns true only for the first caller, so only one thread is started per key.
        // Until it finishes, this method returns null and the page shows the loading text.
        if (in == null && loading.add(k)) {
            Thread t = new Thread(() -> {
                try { infos.put(k, MapLexikon.build(map)); }
                catch (Throwable e) { BwLog.LOG.warn("Karten-Lexikon " + map + ": " + e); }
            }, "Ascend-Lexikon");
            t.setDaemon(true);
            t.start();
        }
        return in;
    }

    @Override public void func_73863_a(int mx, int my, float partialTicks) {
        // Reading a page for a while reports it to the achievements.
        if (selected != null && !selected.equals(readMap)) { readMap = selected; readSince = System.currentTimeMillis(); }
        else if (selected != null && readSince > 0 && System.currentTimeMillis() - readSince >= 5000L) {
            readSince = 0;
            Erfolge.lexikonRead(selected);
        }

        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12f, 248);
        Render.textScaledShadow("\u00a7l" + tr("Karten-Lexikon", "Map lexicon"), px + 14, py + 12, 1.3f, 0xFFFFFFFF);
        Render.text("\u00a78" + tr("Nur aus deinen eigenen Runden", "Only from your own games"), px + 14, py + 28, 0xFFFFFFFF, false);

        // search line
        String sq = query.isEmpty() ? "\u00a78" + tr("Lostippen zum Suchen …", "Start typing to search …") : "\u00a7f" + query + "\u00a77_";
        Theme.box(px + 12, py + 40, 168, 14, 5, Theme.card());
        Render.text(sq, px + 18, py + 43, 0xFFFFFFFF, false);

        float lx = px + 12, ly = py + 58;
        // Shows "no maps" when all is empty, and "nothing found" when only the filter removed
        // every row.
        if (shown.isEmpty()) {
            Render.text("\u00a77" + (all.isEmpty() ? tr("Noch keine Maps.", "No maps yet.") : tr("Nichts gefunden.", "Nothing found.")),
                    lx + 4, ly + 4, 0xFFFFFFFF, false);
        }
        for (int i = 0; i < rows() && scroll + i < shown.size(); i++) {
            MapLexikon.Row r = shown.get(scroll + i);
            float y = ly + i * 22;
            // Matches ignoring case, so a preselected name differing only in case still highlights
            // its row.
            boolean sel = r.map.equalsIgnoreCase(selected);
            boolean hov = mx >= lx && mx < lx + 168 && my >= y && my < y + 20;
            Theme.box(lx, y, 168, 20, 6, sel ? Render.withAlpha(Theme.accent(), 60) : hov ? Theme.cardHover() : Theme.card());
            Render.text("\u00a7f" + Render.trim(r.map, 100), lx + 6, y + 6, 0xFFFFFFFF, false);
            // Example row text: 12 games at 58 % win rate renders as "12 · 58 %", right-aligned to
            // lx+162.
            String s = r.rounds == 0 ? "\u00a78" + tr("keine Daten", "no data") : "\u00a77" + r.rounds + " · " + r.winPct() + " %";
            Render.text(s, lx + 162 - Render.width(s), y + 6, 0xFFFFFFFF, false);
        }
        if (shown.size() > rows()) {
            // Range footer, for example scroll 3, 12 visible rows and 20 shown gives "4–15 / 20".
            Render.text("\u00a78" + (scroll + 1) + "\u2013" + Math.min(shown.size(), scroll + rows()) + " / " + shown.size(), lx + 4, py + ph - 12, 0xFFFFFFFF, false);
        }

        // right page
        float dx = px + 192, dy = py + 40, dw = pw - 204, dh = ph - 52;
        Theme.box(dx, dy, dw, dh, 10, Theme.card());
        // Cleared each frame so a click only reaches the note when page() drew it; the loading
        // branch returns before setting it.
        noteBox = null;
        if (selected == null) {
            Render.text("\u00a77" + tr("Spiel ein paar Runden, dann füllt sich das Lexikon.", "Play a few games and the lexicon fills up."),
                    dx + 10, dy + 10, 0xFFFFFFFF, false);
        } else {
            page(selected, dx, dy, dw, dh, mx, my);
        }
        super.func_73863_a(mx, my, partialTicks);
    }

    private void page(String map, float x, float y, float w, float h, int mx, int my) {
        Render.textScaledShadow("\u00a7l" + map, x + 10, y + 8, 1.25f, 0xFFFFFFFF);
        MapLexikon.Info in = info(map);

        if (in == null) {
            // Still being built in the background.
            String dots = "...".substring(0, (int) ((System.currentTimeMillis() / 400L) % 4));
            Render.text("\u00a77" + tr("Deine Runden auf dieser Map werden gelesen", "Reading your games on this map") + dots,
                    x + 10, y + 28, 0xFFFFFFFF, false);
            return;
        }
        if (in.rounds == 0) {
            Render.text("\u00a77" + tr("Noch keine Daten – spiel eine Runde hier.", "No data yet – play a game here."),
                    x + 10, y + 28, 0xFFFFFFFF, false);
        }

        // map image (left), stats + tips (right)
        float size = Math.min(h - 40, w * 0.48f);
        float mxp = x + 10, myp = y + 28;
        Render.rounded(mxp - 2, myp - 2, size + 4, size + 4, 6, 0xFF0B121B);
        if (in.terrain != null) {
            drawMap(in, mxp, myp, size, mx, my);
        } else {
            Render.text("\u00a78" + tr("Noch kein Kartenbild", "No map image yet"),
                    mxp + 8, myp + size / 2 - 4, 0xFFFFFFFF, false);
        }

        float tx = mxp + size + 12, tw = x + w - 10 - tx, ty = myp;
        if (in.rounds > 0) {
            stat("\u00a77" + tr("Runden", "Games"), "\u00a7f" + in.rounds, tx, ty, tw);
            // Win rate is rounded to a whole percent; 3 wins in 7 games gives 42.86, shown as 43
            // %.
            stat("\u00a77" + tr("Siegquote", "Win rate"), "\u00a7f" + Math.round(100f * in.wins / in.rounds) + " %", tx, ty + 11, tw);
            // A negative value means no recorded time, and a dash is shown instead.
            stat("\u00a77" + tr("Schnellster Sieg", "Fastest win"), in.fastestWin < 0 ? "\u00a78\u2013" : "\u00a7f" + MapLexikon.mmss(in.fastestWin), tx, ty + 22, tw);
            stat("\u00a77" + tr("Dein Bett fällt nach", "Your bed falls after"), in.bedFall < 0 ? "\u00a78\u2013" : "\u00a7f\u2248 " + MapLexikon.mmss(in.bedFall), tx, ty + 33, tw);
            ty += 50;
        }
        if (!in.tips.isEmpty()) {
            Render.text("\u00a78" + tr("TIPPS", "TIPS"), tx, ty, 0xFFFFFFFF, false);
            ty += 11;
            for (String tip : in.tips) {
                for (String line : Render.wrap(tip, (int) tw)) {
                    // Stops drawing before the note box area; the break leaves only the inner
                    // loop, so later tips each break at once.
                    if (ty > y + h - 52) break;
                    Render.text("\u00a77" + line, tx, ty, 0xFFFFFFFF, false);
                    ty += 10;
                }
                ty += 2;
            }
        }

        // Your note on this map.
        float ny = y + h - 40;
        noteBox = new float[]{tx, ny, tw, 30};
        boolean hov = mx >= tx && mx < tx + tw && my >= ny && my < ny + 30;
        Theme.box(tx, ny, tw, 30, 6, noteDraft != null ? Render.withAlpha(Theme.accent(), 40) : hov ? Theme.cardHover() : 0x14FFFFFF);
        Render.text("\u00a78" + tr("DEINE NOTIZ", "YOUR NOTE")
                + (noteDraft != null ? " \u00a77\u00b7 " + tr("Enter speichert", "Enter saves")
                : hov ? " \u00a77\u00b7 " + tr("klicken zum Bearbeiten", "click to edit") : ""), tx + 6, ny + 4, 0xFFFFFFFF, false);
        // During drafting an underscore cursor blinks every 500 ms; otherwise the saved note is
        // shown.
        String note = noteDraft != null ? noteDraft + (((System.currentTimeMillis() / 500L) % 2 == 0) ? "_" : "") : MapNotes.note(map);
        Render.text(note.isEmpty() ? "\u00a78" + tr("z.B. Rush links, Gold oben", "e.g. rush left, gold on top")
                : "\u00a7f" + Render.trim(note, (int) tw - 12), tx + 6, ny + 16, 0xFFFFFFFF, false);
    }

    /**
     * Draws the label left-aligned and the value right-aligned within width w.
     */
    private static void stat(String l, String v, float x, float y, float w) {
        Render.text(l, x, y, 0xFFFFFFFF, false);
        Render.text(v, x + w - Render.width(v), y, 0xFFFFFFFF, false);
    }

    /** The terrain image (texture rebuilt when the map changes) with islands, veins and hotspots over world coords. */
    private void drawMap(MapLexikon.Info in, float x, float y, float size, int mx, int my) {
        // Rebuilds the texture only when a different map arrives, freeing the old one first so
        // that only one texture is held.
        if (tex == null || !in.map.equals(texFor)) {
            if (tex != null) tex.func_147631_c();
            tex = new net.minecraft.client.renderer.texture.DynamicTexture(in.terrain);
            texFor = in.map;
        }
        int iw = in.terrain.getWidth(), ih = in.terrain.getHeight();
        // Scales the longer image side to fit size and centres the result; a 256x128 image in 190
        // pixels gives s≈0.742, w=190, h=95 and oy=y+47.5.
        float s = size / Math.max(iw, ih);
        float w = iw * s, h = ih * s;
        float ox = x + (size - w) / 2, oy = y + (size - h) / 2;

        // Draw the map as one textured quad with nearest-neighbour filtering.
        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        GlStateManager.func_179144_i(tex.func_110552_b());
        // Nearest filtering is set on the bound texture each frame, so block pixels stay sharp
        // instead of blurring when scaled.
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_NEAREST);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_QUADS);
        // Texture coordinate 0,0 is the top-left of the image, matching rows of the image to
        // increasing world Z.
        org.lwjgl.opengl.GL11.glTexCoord2f(0, 0); org.lwjgl.opengl.GL11.glVertex2f(ox, oy);
        org.lwjgl.opengl.GL11.glTexCoord2f(0, 1); org.lwjgl.opengl.GL11.glVertex2f(ox, oy + h);
        org.lwjgl.opengl.GL11.glTexCoord2f(1, 1); org.lwjgl.opengl.GL11.glVertex2f(ox + w, oy + h);
        org.lwjgl.opengl.GL11.glTexCoord2f(1, 0); org.lwjgl.opengl.GL11.glVertex2f(ox + w, oy);
        org.lwjgl.opengl.GL11.glEnd();

        // Flat points over world coords: islands, ores, then hotspots.
        for (int[] p : in.islands) marker(in, p[0], p[1], ox, oy, s, 3.5f, 0xCCFFFFFF);
        for (int[] p : in.diamonds) marker(in, p[0], p[1], ox, oy, s, 2.5f, 0xFF6FE3F5);
        for (int[] p : in.emeralds) marker(in, p[0], p[1], ox, oy, s, 2.5f, 0xFF22C55E);

        String tip = null;
        for (Heatmaps.Hot hot : in.hot) {
            // One image pixel equals one block from minX/minZ, so world coordinates map to screen
            // by subtracting the minimum and multiplying by s.
            float hx = ox + (hot.x - in.minX) * s, hy = oy + (hot.z - in.minZ) * s;
            // Radius grows with count but is capped at 10; a count of 9 gives 4+6 = 10.
            float r = 4 + Math.min(6, hot.count);
            if (hx < ox || hy < oy || hx > ox + w || hy > oy + h) continue;
            Render.circle(hx, hy, r + 2, 0x55EF4444);
            Render.circle(hx, hy, r, 0xCCEF4444);
            // If hotspots overlap, the last one in list order under the cursor supplies the
            // tooltip.
            if (Math.hypot(mx - hx, my - hy) <= r + 2) tip = Heatmaps.line(hot);
        }
        float ly = y + size + 4;
        Render.text("\u00a7h● \u00a77" + tr("Brennpunkt", "Hotspot") + "  \u00a7b● \u00a77"
                + tr("Diamant", "Diamond") + "  \u00a7a● \u00a77" + tr("Smaragd", "Emerald"), x, ly, 0xFFFFFFFF, false);
        if (tip != null) {
            // Removes each section sign plus the following code character before trimming the
            // tooltip to 260 pixels.
            String t = Render.trim(tip.replaceAll("\u00a7.", ""), 260);
            float tw = Render.width(t) + 10;
            Render.rounded(mx + 8, my - 14, tw, 13, 4, Render.withAlpha(Theme.bg(), 245));
            Render.text("\u00a7f" + t, mx + 13, my - 11, 0xFFFFFFFF, false);
        }
    }

    private static void marker(MapLexikon.Info in, int wx, int wz, float ox, float oy, float s, float r, int col) {
        int iw = in.terrain.getWidth(), ih = in.terrain.getHeight();
        // Skips points outside the image extent, the half-open range minX to minX+width (and the
        // same for Z).
        if (wx < in.minX || wz < in.minZ || wx >= in.minX + iw || wz >= in.minZ + ih) return;
        Render.circle(ox + (wx - in.minX) * s, oy + (wz - in.minZ) * s, r, col);
    }

    // ---- helpers for the debug harness ----
    public void keyTypedPublic(char c) throws java.io.IOException { func_73869_a(c, 0); }
    public LexikonScreen debugSelect(String map) { selected = map; return this; }
    /**
     * True once the selected map's details are cached, or when nothing is selected.
     */
    public boolean debugReady() { return selected == null || infos.containsKey(selected.toLowerCase(Locale.ROOT)); }
    public String debugFirst() { return shown.isEmpty() ? null : shown.get(0).map; }
}
