/*
 * Shows a 2:1 360° PNG as a perspective view that can be dragged, and imports such PNGs from a
 * file dialog. importImage checks the chosen file on a worker thread, copies it under a random
 * name into Panorama.directory() and opens this screen on the copy. func_73866_w_ then decodes the
 * image once and registers a 480×270 dynamic texture. Each frame, a drag changes yaw and pitch,
 * and PanoramaImage.view re-renders into that texture only when the view changed. func_146281_b
 * releases the texture when the screen closes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Panorama;
import de.dranetor.client.module.general.PanoramaImage;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Mouse;

public final class PanoramaScreen extends GuiScreen {
    private final GuiScreen parent;
    private final File file;
    private BufferedImage image;
    private DynamicTexture texture;
    private ResourceLocation location;
    private double yaw, pitch;
    private int lastX, lastY;
    /**
     * dirty starts true so the first frame renders the view before any drag.
     */
    private boolean dragging, dirty = true;
    /**
     * A non-empty error both shows the message and stops func_73866_w_ from trying the load again.
     */
    private String error = "";

    public PanoramaScreen(GuiScreen parent, File file) {
        this.parent = parent; this.file = file;
    }

    public static void importImage(GuiScreen parent) {
        Minecraft client = Minecraft.func_71410_x();
        TitleFileDialog.open("", Lang.tr("360°-PNG auswählen", "Choose 360° PNG"),
                (directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"))
            .whenComplete((file, failure) -> {
                // Both null means the dialog closed without a choice; a failure still continues so
                // the user gets the notice.
                if (file == null && failure == null) return;
                Thread worker = new Thread(() -> {
                    try {
                        // Files over 64 MiB are rejected before any decoding.
                        if (failure != null || file == null || file.length() > 64 * 1024 * 1024) throw new IOException("PNG selection failed");
                        // Only the header is read here to check the format and size; the pixels
                        // are decoded later in func_73866_w_.
                        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
                            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                            if (!readers.hasNext()) throw new IOException("PNG");
                            ImageReader reader = readers.next();
                            try {
                                reader.setInput(input);
                                // Needs exactly 2:1, a width of at most 8192 and a height of at
                                // least 16; for example 4096×2048 passes and 4000×2048 fails.
                                if (!reader.getFormatName().equalsIgnoreCase("png")
                                        || reader.getWidth(0) != 2 * reader.getHeight(0)
                                        || reader.getWidth(0) > 8192 || reader.getHeight(0) < 16)
                                    throw new IOException("Panorama dimensions");
                            } finally {
                                // Disposed in finally so the reader is released even when the
                                // check throws.
                                reader.dispose();
                            }
                        }
                        Path folder = Panorama.directory().toPath();
                        Files.createDirectories(folder);
                        // A random UUID name keeps imports from colliding, since Files.copy
                        // without options fails if the target already exists.
                        File target = folder.resolve("Panorama-" + UUID.randomUUID() + ".png").toFile();
                        Files.copy(file.toPath(), target.toPath());
                        client.func_152344_a(() -> {
                            // Opens the viewer only if the screen that started the import is still
                            // showing; otherwise the copied file just stays in the folder.
                            if (client.field_71462_r == parent) client.func_147108_a(new PanoramaScreen(parent, target));
                        });
                    } catch (Exception error) {
                        // Every failure, from the selection to the copy, ends in this same toast.
                        client.func_152344_a(() -> ToastHud.notice(Lang.tr(
                                "Bitte ein 360°-PNG im Seitenverhältnis 2:1 wählen.",
                                "Choose a 360° PNG with a 2:1 aspect ratio."), 0xFFB3BFD1));
                    }
                }, "Ascend-Panorama-Import");
                worker.setDaemon(true); worker.start();
            });
    }

    @Override public void func_73866_w_() {
        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, this.field_146294_l / 2 - 106, this.field_146295_m - 30, 100, 20,
                Lang.tr("Zurück", "Back")));
        this.field_146292_n.add(new RoundButton(1, this.field_146294_l / 2 + 6, this.field_146295_m - 30, 100, 20,
                Lang.tr("Ordner öffnen", "Open folder")));
        // Buttons are rebuilt on every call, but the file is read only once: after a success or a
        // recorded error, later calls such as resizes skip the load.
        if (this.image != null || !this.error.isEmpty()) return;
        
        try (ImageInputStream input = ImageIO.createImageInputStream(this.file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("PNG");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The import limits are checked again because the constructor accepts any file.
                if (w != h * 2 || w > 8192 || h < 16) throw new IOException("2:1");
                this.image = reader.read(0);
            } finally {
                reader.dispose();
            }
            // The texture is always 480×270 (16:9), whatever the source size; the view is
            // resampled into it.
            this.texture = new DynamicTexture(480, 270);
            this.location = this.field_146297_k.func_110434_K().func_110578_a("ascend-panorama", this.texture);
        } catch (Exception failure) {
            this.error = Lang.tr("Kein gültiges 360°-PNG (2:1, höchstens 8192 Pixel).",
                    "Not a valid 360° PNG (2:1, at most 8192 pixels).");
        }
    }

    /**
     * Returning false keeps the game from pausing while the viewer is open.
     */
    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xAA05070D);
        if (this.texture != null) {
            // A drag continues only while the left button stays down; releasing it ends the drag.
            if (this.dragging && Mouse.isButtonDown(0)) {
                // 0.008 radians per pixel, so a 100 px drag to the right turns the view by 0.8.
                this.yaw += (mx - this.lastX) * 0.008;
                // Pitch is clamped to ±1.5 radians, just short of looking straight up or down.
                this.pitch = Math.max(-1.5, Math.min(1.5, this.pitch + (my - this.lastY) * 0.008));
                this.dirty = true;
            } else {
                this.dragging = false;
            }
            // The last position is updated every frame, so each delta is measured per frame rather
            // than from the drag start.
            this.lastX = mx; this.lastY = my;
            if (this.dirty) {
                // Re-projects the source into the texture's pixel array only after the view
                // changed, then uploads it.
                PanoramaImage.view(this.image, this.texture.func_110565_c(), 480, 270, this.yaw, this.pitch);
                this.texture.func_110564_a();
                this.dirty = false;
            }
            // Fits 16:9 into the width minus 24 and the height minus 78, leaving room for the text
            // and buttons; at 854×480 that is min(830, 714) = 714 wide and 401 high.
            int w = Math.min(this.field_146294_l - 24, (this.field_146295_m - 78) * 16 / 9), h = w * 9 / 16;
            this.field_146297_k.func_110434_K().func_110577_a(this.location);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // Draws the whole 480×270 texture scaled to w×h, with its top at y 30.
            Gui.func_152125_a((this.field_146294_l - w) / 2, 30, 0, 0, 480, 270, w, h, 480, 270);
        }
        Render.text(this.error.isEmpty() ? Lang.tr("360° · Ziehen zum Umschauen · PNG im Ordner teilen",
                "360° · Drag to look around · Share the PNG from its folder") : this.error,
                12, 12, 0xFFF4F6FB, false);
        super.func_73863_a(mx, my, pt);
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // A drag starts only in the band from the view's top at 30 down to 42 px above the bottom,
        // so clicks on the buttons do not start one.
        if (button == 0 && my >= 30 && my < this.field_146295_m - 42) {
            this.dragging = true; this.lastX = mx; this.lastY = my;
        }
    }

    @Override protected void func_146284_a(GuiButton button) {
        // Any button other than Back opens the image's folder in the desktop file browser; errors
        // there are ignored.
        if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(this.parent);
        else try { Desktop.getDesktop().open(this.file.getParentFile()); } catch (Exception ignored) {}
    }

    @Override protected void func_73869_a(char c, int key) throws IOException {
        if (key == 1) this.field_146297_k.func_147108_a(this.parent);
        else super.func_73869_a(c, key);
    }

    @Override public void func_146281_b() {
        // Deletes the registered texture and drops all three references when the screen closes.
        if (this.location != null) this.field_146297_k.func_110434_K().func_147645_c(this.location);
        this.texture = null; this.location = null; this.image = null;
    }
}
