/*
 * Shows a painting that MatchArt renders in the background and offers buttons to switch between
 * light and night style, save it as a frame, share it, and set or clear a background image. Two
 * futures carry the slow work: preview while a painting is being rendered, and saving while a
 * frame or background is being written. Each draw call first runs poll, which takes any finished
 * result, updates painting, texture, frame and status, and rebuilds the buttons. While saving is
 * pending, the style, frame, share and background buttons stay disabled.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.MatchArt;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** Shows the player's match art painting and lets them frame, share or use it as background. */
public final class MatchArtScreen extends GuiScreen {
    private final GuiScreen parent;
    private CompletableFuture<MatchArt.Painting> preview;
    /**
     * A null File from this future means only the background changed; a non-null one is the new
     * frame.
     */
    private CompletableFuture<File> saving;
    private MatchArt.Painting painting;
    private DynamicTexture texture;
    /**
     * Target for the background button; it falls back to the newest saved frame.
     */
    private File frame;
    private boolean light;
    private String status = "";
    private int x, y, w, h;

    public MatchArtScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override
    public void func_73866_w_() {
        // The window is at most 520 by 350 with a 16-pixel margin overall; for example, with
        // field_146294_l at 400, w is min(520, 384) = 384 and x is (400 - 384) / 2 = 8.
        w = Math.min(520, field_146294_l - 16);
        h = Math.min(350, field_146295_m - 16);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        if (frame == null) frame = MatchArt.latestFrame();
        // Runs again on resize, so a painting that is already loaded or still pending is kept
        // rather than rendered twice.
        if (preview == null && painting == null) request();
        buttons();
    }

    private void request() {
        // Frees the old texture before its reference is dropped, so switching styles does not leak
        // it.
        if (texture != null) texture.func_147631_c();
        texture = null;
        painting = null;
        status = "";
        preview = MatchArt.preview(light);
    }

    private void buttons() {
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + w - 76, y + 8, 68, 20, tr("Zurück", "Back")));
        int by = y + h - 28;
        // Four equal cells with 4-pixel gaps from x + 8; for w = 520, cell is 491 / 4 = 122 and
        // the last button ends at x + 508.
        int cell = (w - 29) / 4;
        // Frame and share need a painting with at least one game and no write already running.
        boolean ready = painting != null && painting.games > 0 && saving == null;
        GuiButton style = new RoundButton(1, x + 8, by, cell, 20, light ? tr("Hell", "Light") : tr("Nacht", "Night"));
        style.field_146124_l = saving == null;
        field_146292_n.add(style);
        GuiButton save = new RoundButton(2, x + 12 + cell, by, cell, 20, tr("Einrahmen", "Frame"));
        save.field_146124_l = ready;
        field_146292_n.add(save);
        GuiButton share = new RoundButton(3, x + 16 + 2 * cell, by, cell, 20, tr("Teilen", "Share"));
        share.field_146124_l = ready;
        field_146292_n.add(share);
        boolean wallpaper = MatchArt.wallpaper().isFile();
        GuiButton bg = new RoundButton(4, x + 20 + 3 * cell, by, cell, 20,
                wallpaper ? tr("Bild aus", "Image off") : tr("Hintergrund", "Background"));
        // Enabled when there is a background to clear or a frame to set it from.
        bg.field_146124_l = saving == null && (wallpaper || frame != null);
        field_146292_n.add(bg);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 1) {
            light = !light;
            request();
        } else if (button.field_146127_k == 2) {
            // Only reachable while ready is true, so painting is non-null here.
            saving = MatchArt.frame(painting, light);
            status = tr("Wird gespeichert …", "Saving …");
        } else if (button.field_146127_k == 3) {
            MatchArt.share(painting);
        } else if (button.field_146127_k == 4) {
            // Clears the background if one is set, otherwise uses the latest frame.
            saving = MatchArt.setWallpaper(MatchArt.wallpaper().isFile() ? null : frame);
        }
        // Rebuilt so the enabled states reflect the new saving future.
        buttons();
    }

    @Override
    protected void func_73869_a(char character, int key) {
        // Key code 1 is Escape in LWJGL; it returns to the parent screen.
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        // Releases the texture and drops a pending preview, so the next initialisation requests a
        // new painting.
        if (texture != null) texture.func_147631_c();
        texture = null;
        preview = null;
        painting = null;
    }

    private void poll() {
        // If rendering fails, painting and texture stay null and the status shows the error
        // instead of the progress text.
        if (preview != null && preview.isDone()) {
            try {
                painting = preview.join();
                texture = new DynamicTexture(painting.image);
            } catch (CompletionException e) {
                status = tr("Bild konnte nicht erstellt werden.", "Couldn't render the painting.");
            }
            preview = null;
            buttons();
        }
        if (saving != null && saving.isDone()) {
            try {
                File done = saving.join();
                // A background-only result keeps the current frame.
                if (done != null) frame = done;
                status = done == null
                        ? tr("Hintergrund aktualisiert", "Background updated")
                        : tr("Gespeichert unter match-art / frames", "Saved in match-art / frames");
            } catch (CompletionException e) {
                status = tr("Speichern fehlgeschlagen.", "Couldn't save.");
            }
            saving = null;
            buttons();
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Polling first lets a result that just finished appear in this same frame.
        poll();
        Theme.backdrop(field_146294_l, field_146295_m, 0xaa05070d);
        Theme.window(x, y, w, h, 12, 0xf8);
        Theme.title(tr("Spielkunst", "Match Art"), x + 12, y + 12, 1.2F);
        // The image keeps an 8:5 ratio and is limited by both width and height; for 520 by 350,
        // (350 - 90) * 8 / 5 = 416 beats 496, so the image is 416 by 260.
        int iw = Math.min(w - 24, (h - 90) * 8 / 5);
        int ih = iw * 5 / 8;
        int ix = x + (w - iw) / 2;
        int iy = y + 38;
        Theme.box(ix - 3, iy - 3, iw + 6, ih + 6, 5, Theme.line());
        if (texture != null) {
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179144_i(texture.func_110552_b());
            Gui.func_146110_a(ix, iy, 0, 0, iw, ih, iw, ih);
        }
        // Any status message takes precedence over the game count.
        String detail = status;
        if (detail.isEmpty()) {
            if (painting == null) detail = tr("Bild wird gezeichnet …", "Painting in progress …");
            else if (painting.games == 0) detail = tr("Deine erste Runde setzt den ersten Strich.",
                    "Your first game adds the first brushstroke.");
            else detail = painting.games + (painting.games == 1 ? tr(" Runde", " game") : tr(" Runden", " games"));
        }
        Render.text(detail, x + 12, y + h - 43, 0xffb3bfd1, false);
        super.func_73863_a(mx, my, pt);
    }
}
