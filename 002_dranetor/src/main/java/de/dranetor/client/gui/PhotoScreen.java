/*
 * Builds and drives the photo-mode side panel. func_73866_w_ lays out button rows 24 px apart,
 * labelled from the current PhotoMode and ReplayFocus state. It runs again after almost every
 * click so the labels stay current. When the panel is shorter than 398 px, the 13 option rows are
 * split into pages with a previous/next/exit footer. func_73876_c closes the screen when PhotoMode
 * is no longer valid and otherwise sets which buttons are enabled. A focus index lets Tab move
 * between enabled buttons and Enter or Space press the focused one. Drawing renders the PhotoMode
 * preview first, then the panel, buttons, focus underline and status line.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.PhotoImage;
import de.dranetor.client.module.general.PhotoMode;
import de.dranetor.client.module.general.ReplayFocus;
import de.dranetor.client.module.general.RoundArchive;

import java.io.IOException;
import java.util.Iterator;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class PhotoScreen extends GuiScreen {
    private int x;
    private int y;
    private int w;
    private int focus;
    private int page;
    private int ph;
    private int pages = 1;

    @Override
    public void func_73866_w_(){
        field_146292_n.clear();
        // Width is capped at 300 and height at 398. The panel sits 12 px from the right edge,
        // vertically centred but never above y = 8.
        w = Math.min(300, field_146294_l - 24);
        ph = Math.min(398, field_146295_m - 30);
        x = field_146294_l - w - 12;
        y = Math.max(8, (field_146295_m - ph) / 2);
        // inner leaves 12 px padding each side, and half splits it into two columns with a 6 px
        // gap. With w = 300, inner is 276 and half 135, so the second column starts at x + 153.
        int inner = w - 24;
        int half = (inner - 6) / 2;
        // Rows start 43 px below the panel top, under the title and subtitle drawn at y + 12 and y
        // + 30.
        int cy = y + 43;
        // The label arrays here and below are indexed directly by look(), sticker() and corner(),
        // which must return indices within those arrays.
        add(1, x + 12, cy, inner, PhotoMode.tr("Filter: ", "Filter: ") + (Lang.english() ? PhotoMode.LOOK_EN : PhotoMode.LOOK_DE)[PhotoMode.look()]); cy += 24;
        add(2, x + 12, cy, half, PhotoMode.tr("Randfokus: ", "Edge focus: ") + PhotoMode.blur()); add(3, x + 18 + half, cy, half, PhotoMode.tr("Vignette: ", "Vignette: ") + on(PhotoMode.vignette())); cy += 24;
        String[] posesDe = {"Aus", "Freude", "Winken", "Sieg"}, posesEn = {"Off", "Joy", "Wave", "Victory"}, cornersDe = {"Oben links", "Oben rechts", "Unten links", "Unten rechts"}, cornersEn = {"Top left", "Top right", "Bottom left", "Bottom right"};
        add(4, x + 12, cy, half, "Ascy: " + (Lang.english() ? posesEn : posesDe)[PhotoMode.sticker()]); add(5, x + 18 + half, cy, half, (Lang.english() ? cornersEn : cornersDe)[PhotoMode.corner()]); cy += 24;
        add(6, x + 12, cy, half, PhotoMode.tr("Rahmen: ", "Frame: ") + on(PhotoMode.frame())); add(7, x + 18 + half, cy, half, PhotoMode.tr("Dein Name: ", "Your name: ") + on(PhotoMode.names())); cy += 24;
        add(9, x + 12, cy, half, "FOV −   " + Math.round(PhotoMode.fov())); add(10, x + 18 + half, cy, half, "FOV +"); cy += 24;
        add(11, x + 12, cy, half, PhotoMode.tr("Roll −   ", "Roll −   ") + Math.round(PhotoMode.roll()) + "°"); add(12, x + 18 + half, cy, half, "Roll +"); cy += 24;
        add(13, x + 12, cy, half, PhotoMode.tr("Kamera zurücksetzen", "Reset camera")); add(8, x + 18 + half, cy, half, "PNG: " + PhotoImage.height(PhotoMode.size()) + "p"); cy += 24;
        add(20, x + 12, cy, inner, PhotoMode.tr("Spielerfokus: ", "Player focus: ") + ReplayFocus.label()); cy += 24;
        add(21, x + 12, cy, half, PhotoMode.tr("Weltpunkt fokussieren", "Focus world point")); add(22, x + 18 + half, cy, half, PhotoMode.tr("Tiefenschärfe aus", "Depth of field off")); cy += 24;
        add(23, x + 12, cy, inner, PhotoMode.playing() ? PhotoMode.tr("Replay pausieren", "Pause replay") : PhotoMode.tr("Replay mit Fokus abspielen", "Play replay with focus")); cy += 24;
        add(14, x + 12, cy, inner, PhotoMode.tr("Bild gestalten (WASD/Maus · P zurück)", "Compose (WASD/mouse · P back)")); cy += 24;
        add(15, x + 12, cy, inner, PhotoMode.tr("§lPNG lokal speichern", "§lSave local PNG")); cy += 24;
        add(16, x + 12, cy, half, PhotoMode.tr("Fotoordner", "Photo folder")); add(17, x + 18 + half, cy, half, PhotoMode.tr("Discord öffnen", "Open Discord")); cy += 24;
        // This exit button is the 14th row; paging counts only the 13 rows above it and moves exit
        // into the footer.
        add(0, x + 12, cy, inner, PhotoMode.tr("Fotomodus beenden", "Exit photo mode"));
        // Panel too short for every row: split the rows into pages with a navigation footer
        if (ph < 398) {
            // Rows that fit between the first row at 43 px and the footer area are counted. With
            // ph = 250, (250 - 69) / 24 gives 7 rows, and pages = (13 + 6) / 7 = 2.
            int rows = Math.max(1, (ph - 69) / 24);
            pages = (13 + rows - 1) / rows;
            // Keeps the page in range after a resize reduces the page count.
            page = Math.min(page, pages - 1);
            for (Iterator<GuiButton> it = field_146292_n.iterator(); it.hasNext();) {
                GuiButton b = it.next();
                // The row index is recovered from each button's laid-out y. Row 9 with 7 rows per
                // page belongs to page 1 and is moved to slot 2 there; buttons on other pages and
                // the row exit are removed.
                int row = (b.field_146129_i - y - 43) / 24;
                if (b.field_146127_k == 0 || row / rows != page) it.remove();
                else b.field_146129_i = y + 43 + row % rows * 24;
            }
            int footer = y + ph - 23;
            add(18, x + 12, footer, 38, "‹");
            add(19, x + 56, footer, 38, "›");
            // Starting at x + 100 with width inner - 88, this exit button ends at x + w - 12,
            // flush with the other rows.
            add(0, x + 100, footer, inner - 88, PhotoMode.tr("Beenden", "Exit"));
        }
        // The button count changes between pages and layouts, so focus is clamped; the list always
        // holds at least one exit button.
        focus = Math.min(focus, Math.max(0, field_146292_n.size() - 1));
        // Sets enabled flags right away so freshly built buttons never show stale states.
        func_73876_c();
    }

    private static String on(boolean b) {
        return b ? PhotoMode.tr("an", "on") : PhotoMode.tr("aus", "off");
    }

    private void add(int id, int bx, int by, int bw, String text) {
        field_146292_n.add(new RoundButton(id, bx, by, bw, 20, text));
    }

    @Override
    public void func_73876_c(){
        // Photo mode became invalid: close it and dismiss the screen without touching the buttons.
        if (!PhotoMode.valid()) {
            PhotoMode.close();
            field_146297_k.func_147108_a(null);
            return;
        }
        // The passes run in order and later ones override earlier ones. Exit stays enabled while
        // busy; folder and Discord also need a saved photo; the page arrows also respect the page
        // bounds.
        for (GuiButton b : field_146292_n) b.field_146124_l = b.field_146127_k == 0 || !PhotoMode.busy();
        for (GuiButton b : field_146292_n) if (b.field_146127_k == 16 || b.field_146127_k == 17) b.field_146124_l = PhotoMode.last() != null && !PhotoMode.busy();
        for (GuiButton b : field_146292_n) {
            if (b.field_146127_k == 18) b.field_146124_l = page > 0 && !PhotoMode.busy();
            if (b.field_146127_k == 19) b.field_146124_l = page + 1 < pages && !PhotoMode.busy();
        }
    }

    @Override
    protected void func_146284_a(GuiButton b){
        // Keyboard presses call this directly, so the enabled check also covers a focused button
        // that was disabled after it gained focus.
        if (!b.field_146124_l) return;
        switch (b.field_146127_k) {
            case 0 -> { PhotoMode.close(); field_146297_k.func_147108_a(null); }
            // Dismisses only the screen and leaves photo mode open, like the P key.
            case 14 -> field_146297_k.func_147108_a(null);
            case 15 -> PhotoMode.save();
            case 16 -> RoundArchive.reveal(PhotoMode.last().getParentFile());
            case 17 -> AscendWeb.openDiscord();
            case 18 -> { page = Math.max(0, page - 1); func_73866_w_(); }
            // No upper bound here; button 19 is disabled on the last page, and the relayout clamps
            // page anyway.
            case 19 -> { page++; func_73866_w_(); }
            // Focus changes also release PhotoFilter's program, texture and uniform cache, so they
            // are rebuilt on later frames.
            case 20 -> { ReplayFocus.cyclePlayer(); PhotoFilter.release(); func_73866_w_(); }
            case 21 -> { ReplayFocus.pickPoint(); PhotoFilter.release(); func_73866_w_(); }
            case 22 -> { ReplayFocus.clear(); PhotoFilter.release(); func_73866_w_(); }
            case 23 -> { PhotoMode.playback(); func_73866_w_(); }
            // Remaining ids (1–13) change a PhotoMode setting, then the relayout refreshes the
            // labels.
            default -> { PhotoMode.adjust(b.field_146127_k); func_73866_w_(); }
        }
    }

    /**
     * Escape leaves photo mode, P returns to composing, Tab cycles the focused button
     * and Enter or Space presses it.
     */
    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) { PhotoMode.close(); field_146297_k.func_147108_a(null); return; }
        if (key == Keyboard.KEY_P) { field_146297_k.func_147108_a(null); return; }
        if (key == Keyboard.KEY_TAB) {
            // The loop takes at most size steps, so if every button is disabled, focus ends where
            // it started. Adding size before the modulo keeps backward steps non-negative: focus
            // 0, size 5, dir -1 gives 4.
            int dir = func_146272_n() ? -1 : 1;
            for (int i = 0; i < field_146292_n.size(); i++) {
                focus = (focus + dir + field_146292_n.size()) % field_146292_n.size();
                if (field_146292_n.get(focus).field_146124_l) break;
            }
            return;
        }
        if (key != Keyboard.KEY_RETURN && key != Keyboard.KEY_SPACE) { super.func_73869_a(c, key); return; }
        // Enter and Space go through the same handler as a click, including its enabled check.
        func_146284_a(field_146292_n.get(focus));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt){
        if (!PhotoMode.valid()) return;
        // The preview is drawn before the panel so the panel overlays it.
        PhotoMode.preview(pt);
        Theme.window(x, y, w, ph, 12f, 245);
        Theme.title(PhotoMode.tr("Fotomodus", "Photo mode"), x + 12, y + 12, 1.3f);
        Render.text(PhotoMode.playing() ? PhotoMode.tr("Replay läuft · Fremde Namen aus", "Replay playing · Other names hidden") : PhotoMode.tr("Replay pausiert · Fremde Namen aus", "Replay paused · Other names hidden"), x + 12, y + 30, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
        if (!field_146292_n.isEmpty()) {
            // focus is clamped again in case the list shrank; a 1 px accent line marks the focused
            // button's bottom edge.
            GuiButton b = field_146292_n.get(Math.min(focus, field_146292_n.size() - 1));
            Render.rect(b.field_146128_h, b.field_146129_i + b.field_146121_g - 1, b.field_146120_f, 1f, Theme.accent());
        }
        String status = PhotoMode.status();
        // The status text is trimmed to the screen width minus 24 px, but never below 1 px, and
        // drawn along the bottom edge.
        if (!status.isEmpty()) Render.text(field_146289_q.func_78269_a(status, Math.max(1, field_146294_l - 24)), 12f, field_146295_m - 12, 0xFFF4F6FB, true);
    }

    @Override public boolean func_73868_f(){ return false; }
}
