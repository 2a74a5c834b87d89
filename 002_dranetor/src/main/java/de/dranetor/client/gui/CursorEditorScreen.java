/*
 * Lets the player paint the menu cursor pixel by pixel on a zoomed grid, move its hotspot, undo,
 * import a PNG/CUR/ANI file, apply the result through MenuCursor.saveImage or export it as a new
 * PNG. Edits live in an ImageEdits document made once from the first frame of
 * MenuCursor.currentImage and released in func_146281_b. Mouse presses and drags become line
 * strokes between grid cells. Buttons and keys share one switch, after which the buttons are
 * rebuilt so their labels show the current colour and hotspot. The preview texture is rebuilt only
 * while dirty is set.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.MenuKit;
import de.dranetor.client.module.general.MenuCursor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

public final class CursorEditorScreen extends GuiScreen {
    /**
     * color indexes palette, and x, y and cell place the grid on screen. prevX and prevY keep the
     * last painted cell so strokes can be joined, and focus picks the button that keys activate.
     */
    private final GuiScreen parent; private ImageEdits document; private int color, hotX, hotY, x, y, cell, focus, prevX, prevY;
    /**
     * dirty forces a new preview texture on the next draw. While hotspot is set, the next grid
     * click moves the hotspot instead of painting.
     */
    private boolean drag, hotspot, dirty = true; private DynamicTexture texture; private ResourceLocation location; private String status = "";
    /**
     * Index 7, the last entry, is fully transparent; the colour button labels it Transparent and
     * painting with it erases pixels.
     */
    private final int[] palette = {0xFFFFFFFF, 0xFF141923, 0xFF39C7E8, 0xFFEF6565, 0xFFF2CE68, 0xFF84D791, 0xFFC594ED, 0x00000000};
    public CursorEditorScreen(GuiScreen parent) { this.parent = parent; }
    @Override public boolean func_73868_f() { return false; }
    @Override public void func_73866_w_() {
        // The document is created only on the first call, so later calls from resizes and button
        // presses keep the edits.
        dirty = true; if (document == null) { CursorImage current = MenuCursor.currentImage(); document = new ImageEdits(current.frames.get(0)); hotX = current.hotX; hotY = current.hotY; }
        field_146292_n.clear(); int bx = field_146294_l - 196, by = 48; String[] names = {Lang.tr("Farbe: ", "Colour: ") + (color == 7 ? Lang.tr("Transparent", "Transparent") : color + 1), Lang.tr("Klickpunkt: ", "Hotspot: ") + (hotspot ? Lang.tr("setzen", "set") : hotX + "," + hotY),
            Lang.tr("Rückgängig", "Undo"), Lang.tr("PNG / CUR / ANI importieren", "Import PNG / CUR / ANI"), Lang.tr("Statisches PNG übernehmen", "Apply static PNG"), Lang.tr("PNG exportieren", "Export PNG"), Lang.tr("Zurück", "Back")};
        for (int i = 0; i < names.length; i++) field_146292_n.add(new RoundButton(i + 1, bx, by + i * 25, 184, 20, names[i]));
        // cell is the largest whole zoom that fits both the space left of the button column and
        // the height, and never below 2; x centres the grid in that space but no closer than 12.
        // Example: field_146294_l 480, field_146295_m 320 and a 32 by 32 image give min(8, 7) = 7
        // and x = (480 - 212 - 224) / 2 = 22.
        cell = Math.max(2, Math.min((field_146294_l - 224) / document.image().getWidth(), (field_146295_m - 96) / document.image().getHeight())); x = Math.max(12, (field_146294_l - 212 - cell * document.image().getWidth()) / 2); y = 48;
    }
    private boolean inside(int mx, int my) { return mx >= x && mx < x + cell * document.image().getWidth() && my >= y && my < y + cell * document.image().getHeight(); }
    /**
     * In hotspot mode the click sets the hotspot, leaves the mode and rebuilds the buttons so the
     * label shows the new coordinates. Otherwise a one-wide line from the previous cell fills the
     * gaps left by fast mouse moves.
     */
    private void paint(int mx, int my) { if (!inside(mx, my)) return; int px = (mx - x) / cell, py = (my - y) / cell; if (hotspot) { hotX = px; hotY = py; hotspot = false; func_73866_w_(); } else { document.line(prevX, prevY, px, py, palette[color], 1); dirty = true; } prevX = px; prevY = py; }
    /**
     * A checkpoint is taken before each stroke so one undo reverts the whole stroke. prevX and
     * prevY start at the pressed cell, so the first segment is a single point, and dragging stays
     * off in hotspot mode.
     */
    @Override protected void func_73864_a(int mx, int my, int b) throws IOException { super.func_73864_a(mx, my, b); if (b == 0 && inside(mx, my)) { document.checkpoint(); prevX = (mx - x) / cell; prevY = (my - y) / cell; drag = !hotspot; paint(mx, my); } }
    @Override protected void func_146273_a(int mx, int my, int b, long t) { if (drag) paint(mx, my); }
    @Override protected void func_146286_b(int mx, int my, int b) { drag = false; super.func_146286_b(mx, my, b); }
    @Override protected void func_146284_a(GuiButton button) {
        try {
            switch (button.field_146127_k) {
                case 1: color = (color + 1) % palette.length; break;
                case 2: hotspot = !hotspot; break;
                case 3: document.undo(); break;
                case 4:
                    // The dialog completes later. A null file does nothing, and the import is
                    // handed to field_146297_k.func_152344_a rather than run in the completion
                    // callback.
                    TitleFileDialog.open("", Lang.tr("Cursor auswählen", "Choose cursor"), (dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(png|cur|ani)")).whenComplete((file, error) -> {
                        if (file == null) return;
                        field_146297_k.func_152344_a(() -> {
                            // func_146281_b closes and drops the document, so the import is
                            // skipped once another screen has replaced this one.
                            if (field_146297_k.field_71462_r != this) return;
                            try {
                                MenuCursor.importFile(file);
                                CursorImage imported = MenuCursor.currentImage();
                                document.close();
                                document = new ImageEdits(imported.frames.get(0));
                                hotX = imported.hotX;
                                hotY = imported.hotY;
                                status = Lang.tr("Import übernommen. Zeichnen + PNG-Speichern macht ihn statisch.", "Import applied. Drawing + saving PNG makes it static.");
                                func_73866_w_();
                            } catch (IOException ex) {
                                status = Lang.tr("Import fehlgeschlagen (PNG/CUR/ANI bis 64 px).", "Import failed (PNG/CUR/ANI up to 64 px).");
                            }
                        });
                    });
                    // Returns early because the callback rebuilds the buttons itself after
                    // importing.
                    return;
                case 5: MenuCursor.saveImage(document.image(), hotX, hotY); status = Lang.tr("Cursor übernommen. Modul einschalten, um ihn zu verwenden.", "Cursor applied. Enable the module to use it."); break;
                case 6: File exported = ImageEdits.saveNew(document.image(), new File(field_146297_k.field_71412_D, "screenshots/cursor"), "Cursor"); status = Lang.tr("Exportiert: ", "Exported: ") + exported.getName(); break;
                case 7: field_146297_k.func_147108_a(parent); return;
            }
        } catch (IOException e) { status = Lang.tr("Speichern fehlgeschlagen.", "Save failed."); }
        dirty = true; func_73866_w_();
    }
    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D); Theme.title(Lang.tr("Menücursor zeichnen", "Draw menu cursor"), 12, 14, 1.3f); BufferedImage image = document.image();
        // The previous texture location is released before a new one is registered. Each image
        // pixel becomes an 8 by 8 block: a checkerboard square from Theme.card and Theme.bg with a
        // 7 by 7 colour square on top, which leaves a one-texel grid line and shows transparency.
        if (dirty || texture == null) { if (location != null) field_146297_k.func_110434_K().func_147645_c(location); BufferedImage preview = new BufferedImage(image.getWidth() * 8, image.getHeight() * 8, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = preview.createGraphics(); try { for (int py = 0; py < image.getHeight(); py++) for (int px = 0; px < image.getWidth(); px++) { g.setColor(new Color((py + px) % 2 == 0 ? Theme.card() : Theme.bg(), true)); g.fillRect(px * 8, py * 8, 8, 8); g.setColor(new Color(image.getRGB(px, py), true)); g.fillRect(px * 8, py * 8, 7, 7); } } finally { g.dispose(); }
            texture = new DynamicTexture(preview); location = field_146297_k.func_110434_K().func_110578_a("ascend-cursor-editor", texture); preview.flush(); dirty = false; }
        // The preview, at 8 texels per pixel, is drawn scaled to cell screen pixels per image
        // pixel, and a border marks the hotspot cell.
        field_146297_k.func_110434_K().func_110577_a(location); GlStateManager.func_179131_c(1, 1, 1, 1); Gui.func_152125_a(x, y, 0, 0, image.getWidth() * 8, image.getHeight() * 8, image.getWidth() * cell, image.getHeight() * cell, image.getWidth() * 8, image.getHeight() * 8);
        MenuKit.border(x + hotX * cell, y + hotY * cell, cell, cell, 0, 1, Theme.accent()); Render.text(field_146289_q.func_78269_a(status, field_146294_l - 24), 12, field_146295_m - 22, 0xFFB3BFD1, false); super.func_73863_a(mx, my, pt);
        // focus is reduced modulo the button count before indexing, and an accent line under that
        // button marks keyboard focus.
        GuiButton selected = field_146292_n.get(focus % field_146292_n.size()); Render.rect(selected.field_146128_h, selected.field_146129_i + 19, selected.field_146120_f, 1, Theme.accent());
    }
    /**
     * Key 1 returns to the parent, and key 44 undoes when func_146271_m is true. Key 15 moves
     * focus forward, or back by adding size minus one when func_146272_n is true, so focus 0 of 7
     * becomes 6. Keys 28 and 57 press the focused button.
     */
    @Override protected void func_73869_a(char c, int k) throws IOException { if (k == 1) field_146297_k.func_147108_a(parent); else if (func_146271_m() && k == 44) { document.undo(); dirty = true; } else if (k == 15) focus = (focus + (func_146272_n() ? field_146292_n.size() - 1 : 1)) % field_146292_n.size(); else if (k == 28 || k == 57) func_146284_a(field_146292_n.get(focus)); else super.func_73869_a(c, k); }
    @Override public void func_146281_b() { if (location != null) field_146297_k.func_110434_K().func_147645_c(location); location = null; texture = null; if (document != null) document.close(); document = null; }
}
