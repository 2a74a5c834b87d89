/*
 * Shows a screenshot scaled into the window and lets the player draw pen strokes or drag out a
 * crop, then writes the result as a new file on a background thread. The image is loaded once into
 * an ImageEdits document. The mouse handlers map screen points to image pixels and edit that
 * document. Each edit sets dirty, and the next frame copies the pixels into a DynamicTexture. The
 * texture is recreated when the pixel count changes after a crop. Button and key handlers change
 * the tool state and rebuild the buttons through func_73866_w_. Closing the screen releases the
 * texture and the document.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.MenuKit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

/** Small image editor for screenshots (pen and crop); edits are saved as a new copy. */
public final class ScreenshotEditorScreen extends GuiScreen {
    private final GuiScreen parent;
    private final File source;
    /**
     * Null until loading succeeds, and set back to null on close, so every handler checks it
     * first.
     */
    private ImageEdits document;
    private DynamicTexture texture;
    private ResourceLocation location;
    private int x;
    private int y;
    private int iw;
    private int ih;
    /**
     * Image-pixel start of the current drag (sx, sy) and the last pointer position (px, py). The
     * crop uses both pairs, the pen only the last one.
     */
    private int sx;
    private int sy;
    private int px;
    private int py;
    private int color;
    private int thickness = 3;
    /**
     * 0 is pen and 1 is crop; button 1 toggles it with 1 - tool.
     */
    private int tool;
    /**
     * Index of the keyboard-focused button. It is taken modulo the button count when drawn and
     * tabbed.
     */
    private int focus;
    private boolean dragging;
    private boolean dirty = true;
    private boolean saving;
    private String status = "";
    /**
     * Opaque ARGB palette; color is the index into it, shown one-based on the button.
     */
    private final int[] colors = {0xFFEF5555, 0xFF51CFF5, 0xFFF4CE55, 0xFFFFFFFF, 0xFF151923};

    public ScreenshotEditorScreen(GuiScreen parent, File source) {
        this.parent = parent;
        this.source = source;
    }

    @Override
    public void func_73866_w_() {
        // The load runs only on the first call, because button actions call this method again just
        // to refresh the labels. If the read fails, document stays null and only the status text
        // and the Back button stay active.
        if (document == null) {
            try {
                document = new ImageEdits(ImageEdits.read(source, 8_192, 8_192, 16_000_000L));
            } catch (IOException failure) {
                status = Lang.tr("Bild konnte nicht geöffnet werden (max. 16 Mio. Pixel).",
                        "Could not open image (max. 16 million pixels).");
            }
        }
        field_146292_n.clear();
        // The toolbar is at most 720 wide and holds five equal buttons with 6-pixel gaps, so 5 *
        // bw + 24 fits in w. A 400-wide screen gives w = 376, left = 12 and bw = 70.
        int w = Math.min(field_146294_l - 24, 720);
        int left = (field_146294_l - w) / 2;
        int bw = (w - 24) / 5;
        field_146292_n.add(new RoundButton(1, left, 36, bw, 20,
                tool == 0 ? Lang.tr("Stift", "Pen") : Lang.tr("Zuschnitt", "Crop")));
        field_146292_n.add(new RoundButton(2, left + bw + 6, 36, bw, 20,
                Lang.tr("Farbe", "Colour") + " " + (color + 1)));
        field_146292_n.add(new RoundButton(3, left + 2 * (bw + 6), 36, bw, 20,
                Lang.tr("Stärke: ", "Width: ") + thickness));
        field_146292_n.add(new RoundButton(4, left + 3 * (bw + 6), 36, bw, 20,
                Lang.tr("Rückgängig", "Undo")));
        field_146292_n.add(new RoundButton(5, left + 4 * (bw + 6), 36, bw, 20,
                Lang.tr("Kopie speichern", "Save copy")));
        field_146292_n.add(new RoundButton(0, field_146294_l - 100, field_146295_m - 28, 88, 20,
                Lang.tr("Zurück", "Back")));
        layout();
    }

    /**
     * Fits the image into the space below the toolbar with a 16-pixel side margin and 126 pixels
     * of vertical chrome, keeping the aspect ratio. A 1920x1080 image on an 854x480 screen gets
     * scale min(822/1920, 354/1080) ≈ 0.328, so iw = 629, ih = 354, x = 112 and y = 68.
     */
    private void layout() {
        if (document == null) return;
        BufferedImage image = document.image();
        double scale = Math.min((field_146294_l - 32.0) / image.getWidth(),
                (field_146295_m - 126.0) / image.getHeight());
        iw = Math.max(1, (int) (image.getWidth() * scale));
        ih = Math.max(1, (int) (image.getHeight() * scale));
        x = (field_146294_l - iw) / 2;
        y = 68 + (field_146295_m - 126 - ih) / 2;
    }

    private boolean inside(int mx, int my) {
        return document != null && mx >= x && mx < x + iw && my >= y && my < y + ih;
    }

    /**
     * Maps a screen column to an image column by integer scaling and clamps it to the image, so
     * drags past the edge stick to the border pixel.
     */
    private int imageX(int mx) {
        return Math.max(0, Math.min(document.image().getWidth() - 1,
                (mx - x) * document.image().getWidth() / iw));
    }

    private int imageY(int my) {
        return Math.max(0, Math.min(document.image().getHeight() - 1,
                (my - y) * document.image().getHeight() / ih));
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only a left click that starts inside the shown image and comes while no save is running
        // begins a drag.
        if (button != 0 || !inside(mx, my) || saving) return;
        dragging = true;
        sx = px = imageX(mx);
        sy = py = imageY(my);
        if (tool == 0) {
            // The checkpoint comes once per press, before the first dot, not once per drag
            // segment.
            document.checkpoint();
            // A zero-length line stamps a single dot, so a click without movement still marks the
            // image.
            document.line(px, py, px, py, colors[color], thickness);
            dirty = true;
        }
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long elapsed) {
        if (!dragging) return;
        int nx = imageX(mx), ny = imageY(my);
        if (tool == 0) {
            // Each drag event joins the previous point to the new one, so fast moves leave no
            // gaps. In crop mode only the end point moves.
            document.line(px, py, nx, ny, colors[color], thickness);
            dirty = true;
        }
        px = nx;
        py = ny;
    }

    @Override
    protected void func_146286_b(int mx, int my, int button) {
        // A crop needs the corners to be more than one pixel apart on some axis, so a plain click
        // does not crop. layout() then rescales for the smaller image.
        if (dragging && tool == 1 && (Math.abs(px - sx) > 1 || Math.abs(py - sy) > 1)) {
            document.crop(sx, sy, px, py);
            dirty = true;
            layout();
        }
        dragging = false;
        super.func_146286_b(mx, my, button);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Back works even with no document and during a save. Every other action is blocked in
        // those states.
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        if (document == null || saving) return;
        switch (button.field_146127_k) {
            case 1: tool = 1 - tool; break;
            case 2: color = (color + 1) % colors.length; break;
            // The width cycles through the odd values 3, 5, … 15 and then wraps to 1.
            case 3: thickness = thickness >= 15 ? 1 : thickness + 2; break;
            case 4: document.undo(); dirty = true; break;
            case 5: save(); break;
            default: break;
        }
        // Rebuilds the buttons so their labels show the new tool, colour and width.
        func_73866_w_();
    }

    private void save() {
        // The worker thread gets only the image returned by ImageEdits.copy, not document's image,
        // and flushes that image when it is done.
        BufferedImage copy = ImageEdits.copy(document.image());
        File folder = new File(field_146297_k.field_71412_D, "screenshots/bearbeitet");
        // saving blocks edits, undo and further saves until the worker's result is posted back.
        saving = true;
        status = Lang.tr("Speichere …", "Saving …");
        Thread worker = new Thread(() -> {
            String result;
            try {
                File output = ImageEdits.saveNew(copy, folder, "Ascend-Edit");
                result = Lang.tr("Gespeichert: ", "Saved: ") + output.getName();
            } catch (IOException failure) {
                result = Lang.tr("Speichern fehlgeschlagen.", "Save failed.");
            } finally {
                copy.flush();
            }
            String message = result;
            // The result is handed to the client thread, so saving and status are only changed
            // there.
            Minecraft.func_71410_x().func_152344_a(() -> {
                saving = false;
                status = message;
            });
        }, "Ascend-Screenshot-Edit");
        // A daemon thread does not keep the JVM running if the game exits mid-save.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.title(Lang.tr("Screenshot bearbeiten", "Edit screenshot"), 12, 12, 1.3F);
        if (document != null) {
            BufferedImage image = document.image();
            // A crop changes the pixel count. The old texture is then released and a new one
            // registered at the new size.
            if (texture == null || texture.func_110565_c().length != image.getWidth() * image.getHeight()) {
                releaseTexture();
                texture = new DynamicTexture(image.getWidth(), image.getHeight());
                location = field_146297_k.func_110434_K().func_110578_a("ascend-image-editor", texture);
                dirty = true;
            }
            if (dirty) {
                // Copies the ARGB pixels row by row into the texture's int array and uploads them,
                // only when an edit made them dirty.
                image.getRGB(0, 0, image.getWidth(), image.getHeight(), texture.func_110565_c(),
                        0, image.getWidth());
                texture.func_110564_a();
                dirty = false;
            }
            field_146297_k.func_110434_K().func_110577_a(location);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            Gui.func_152125_a(x, y, 0, 0, image.getWidth(), image.getHeight(), iw, ih,
                    image.getWidth(), image.getHeight());
            // While cropping, the image-pixel rectangle is scaled back to screen space to draw the
            // outline. The +1 keeps a one-pixel drag visible.
            if (dragging && tool == 1) {
                float ax = x + (float) (Math.min(sx, px) * iw) / image.getWidth();
                float ay = y + (float) (Math.min(sy, py) * ih) / image.getHeight();
                MenuKit.border(ax, ay,
                        (float) (Math.abs(px - sx) * iw) / image.getWidth() + 1,
                        (float) (Math.abs(py - sy) * ih) / image.getHeight() + 1,
                        0, 1, Theme.accent());
            }
        }
        Render.rect(12, field_146295_m - 22, 8, 8, colors[color]);
        // The status replaces the hint text once set, trimmed to fit to the left of the Back
        // button.
        Render.text(field_146289_q.func_78269_a(status.isEmpty()
                        ? Lang.tr("Ziehen: zeichnen/zuschneiden · Strg+Z: zurück · Strg+S: Kopie",
                        "Drag: draw/crop · Ctrl+Z: undo · Ctrl+S: save copy") : status, field_146294_l - 138),
                24, field_146295_m - 22, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, pt);
        if (!field_146292_n.isEmpty()) {
            // An underline marks the focused button so Tab navigation can be seen.
            GuiButton selected = field_146292_n.get(focus % field_146292_n.size());
            Render.rect(selected.field_146128_h, selected.field_146129_i + selected.field_146121_g - 1,
                    selected.field_146120_f, 1, Theme.accent());
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else if (func_146271_m() && key == Keyboard.KEY_Z && document != null && !saving) {
            document.undo();
            dirty = true;
            layout();
        } else if (func_146271_m() && key == Keyboard.KEY_S && document != null && !saving) {
            save();
        } else if (key == Keyboard.KEY_TAB) {
            // Shift+Tab adds size - 1, which steps back one place modulo the button count.
            focus = (focus + (func_146272_n() ? field_146292_n.size() - 1 : 1)) % field_146292_n.size();
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_SPACE) {
            // Enter or Space runs the focused button through the same handler as a click.
            func_146284_a(field_146292_n.get(focus));
        } else {
            super.func_73869_a(c, key);
        }
    }

    private void releaseTexture() {
        if (location != null) field_146297_k.func_110434_K().func_147645_c(location);
        location = null;
        texture = null;
    }

    /**
     * Releasing the document here means a later reopen of this screen instance reads the file
     * again.
     */
    @Override
    public void func_146281_b() {
        releaseTexture();
        if (document != null) {
            document.close();
            document = null;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
