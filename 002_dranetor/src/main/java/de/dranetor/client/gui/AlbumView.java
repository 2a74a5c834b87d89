/*
 * Backs an album pane inside a larger screen. It lists saved round cards from MemoryAlbum, shows
 * the selected card's stats and picture, and lets the user preview recent screenshots and attach
 * one as the card's picture. The host screen calls refresh to load data, buttons to add the four
 * actions with ids 23 to 26, action with a pressed id, click and scroll for the card list, draw
 * each frame, and release when leaving. Selection, the preview index and one loaded texture are
 * shared state, and every change of what is shown goes through loadPicture, which first releases
 * the old texture.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.MemoryAlbum;
import de.dranetor.client.module.general.StatCards;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

final class AlbumView {
    private final MemoryAlbum album = MemoryAlbum.current();
    private List<MemoryAlbum.Card> cards = new ArrayList<MemoryAlbum.Card>();
    private File[] screenshots = new File[0];
    private int selected;
    private int scroll;
    /**
     * Index into screenshots of the image being previewed but not yet attached, or -1 to show the
     * card's stored picture instead.
     */
    private int chosen = -1;
    private int imageWidth;
    private int imageHeight;
    private ResourceLocation texture;
    private String status = "";

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    void refresh() {
        this.cards = this.album.list();
        // Clamps the selection into the new list: with 3 cards and selected 5 it becomes 2. With
        // no cards, min gives -1 and max raises it to 0, which card() never reads because it
        // checks for an empty list first.
        this.selected = Math.max(0, Math.min(this.selected, this.cards.size() - 1));
        // Lists PNGs in the screenshots folder under field_71412_D, sorts them newest first by
        // modification time and keeps at most 30; if listing returns null, the previous array
        // stays.
        File[] files = new File(Minecraft.func_71410_x().field_71412_D, "screenshots").listFiles((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            this.screenshots = Arrays.copyOf(files, Math.min(30, files.length));
        }
        // The screenshot order may have changed, so any preview index is dropped before the
        // picture is reloaded.
        this.chosen = -1;
        this.loadPicture();
    }

    MemoryAlbum.Card card() {
        return this.cards.isEmpty() ? null : this.cards.get(this.selected);
    }

    void remember(AiCoach.RoundLog round) {
        try {
            this.album.remember(round);
            this.refresh();
            // Card ids equal the round's start time, so this finds the card just stored; if none
            // matches, the clamped selection from refresh stays.
            for (int i = 0; i < this.cards.size(); ++i) {
                if (this.cards.get(i).id != round.startMillis()) continue;
                this.selected = i;
                break;
            }
            this.loadPicture();
            this.status = AlbumView.tr("Runde im Album gespeichert.", "Game saved in the album.");
        }
        catch (Exception e) {
            this.status = AlbumView.tr("Speichern fehlgeschlagen.", "Could not save the game.");
        }
    }

    void buttons(List<GuiButton> buttons, int px, int py, int pw, int ph, int lw, boolean canSave) {
        GuiButton save = new RoundButton(23, px + 172, py + 29, 100, 20, AlbumView.tr("Runde merken", "Remember game"));
        save.field_146124_l = canSave;
        buttons.add(save);
        // Right pane layout: w=200 gives third=64 and buttons at x, x+68 and x+136, with the PNG
        // button taking the remaining 64; with w=202 the rounding leftover widens it to 66.
        int x = px + lw + 12;
        int w = pw - lw - 20;
        int third = (w - 8) / 3;
        GuiButton choose = new RoundButton(24, x, py + ph - 28, third, 20, AlbumView.tr("Bild wählen", "Choose image"));
        // Each action button's flag mirrors the guard that action() applies for its id: choose
        // needs a card and at least one screenshot, and use needs a card and a preview.
        choose.field_146124_l = this.card() != null && this.screenshots.length > 0;
        buttons.add(choose);
        GuiButton attach = new RoundButton(25, x + third + 4, py + ph - 28, third, 20, AlbumView.tr("Übernehmen", "Use image"));
        attach.field_146124_l = this.card() != null && this.chosen >= 0;
        buttons.add(attach);
        GuiButton export = new RoundButton(26, x + 2 * (third + 4), py + ph - 28, w - 2 * (third + 4), 20, "PNG");
        export.field_146124_l = this.card() != null;
        buttons.add(export);
    }

    void action(int id) {
        if (this.card() == null) {
            return;
        }
        if (id == 24 && this.screenshots.length > 0) {
            // Cycles the preview from -1 to 0, 1, ... and wraps to 0 after the last screenshot; it
            // never returns to -1 this way, only attaching, clicking a card or refresh clear it.
            this.chosen = (this.chosen + 1) % this.screenshots.length;
            this.status = this.screenshots[this.chosen].getName();
            this.loadPicture();
        } else if (id == 25 && this.chosen >= 0) {
            try {
                this.album.attach(this.card().id, this.screenshots[this.chosen]);
                this.status = AlbumView.tr("Bildkopie gespeichert. Original bleibt erhalten.", "Image copy saved. Original preserved.");
                // After the copy is stored the preview is dropped, so loadPicture now shows the
                // card's own picture.
                this.chosen = -1;
                this.loadPicture();
            }
            catch (Exception failure) {
                this.status = AlbumView.tr("PNG bis 16 Megapixel und 32 MB wählen.", "Choose a PNG up to 16 megapixels and 32 MB.");
            }
        } else if (id == 26) {
            StatCards.memory(this.card(), this.album.picture(this.card().id));
        }
    }

    void click(int mx, int my, int px, int py, int lw, int ph) {
        if (mx < px + 8 || mx >= px + lw || my < py + 58 || my >= py + ph - 12) {
            return;
        }
        // Rows are 30 pixels tall starting at py+58: a click at my=py+125 gives 67/30=2, the third
        // visible row, so index scroll+2.
        int index = this.scroll + (my - py - 58) / 30;
        if (index < this.cards.size()) {
            this.selected = index;
            this.chosen = -1;
            this.status = "";
            this.loadPicture();
        }
    }

    void scroll(int delta, int ph) {
        // Delta is subtracted, so a positive delta scrolls up; the result is clamped to
        // 0..cards-rows, e.g. ph=250 gives 6 rows, and with 10 cards the maximum is 4.
        this.scroll = Math.max(0, Math.min(Math.max(0, this.cards.size() - this.rows(ph)), this.scroll - delta));
    }

    private int rows(int ph) {
        return Math.max(1, (ph - 70) / 30);
    }

    void release() {
        if (this.texture != null) {
            Minecraft.func_71410_x().func_110434_K().func_147645_c(this.texture);
        }
        this.texture = null;
    }

    private void loadPicture() {
        this.release();
        // A pending preview wins over the card's stored picture; with neither, no texture is
        // loaded and draw shows the placeholder text.
        File file = this.chosen >= 0 ? this.screenshots[this.chosen] : (this.card() == null ? null : this.album.picture(this.card().id));
        // Files over 32 MB are skipped without reading and without a status message.
        if (file == null || !file.isFile() || file.length() > 33554432L) {
            return;
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(file);){
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                // Reject images above 16 megapixels before decoding them
                if ((long)reader.getWidth(0) * reader.getHeight(0) > 16777216L) {
                    return;
                }
                BufferedImage image = reader.read(0);
                this.imageWidth = image.getWidth();
                this.imageHeight = image.getHeight();
                // Width and height are kept for draw's aspect-ratio scaling; the texture is
                // registered under the "album" prefix.
                this.texture = Minecraft.func_71410_x().func_110434_K().func_110578_a("album", new DynamicTexture(image));
            }
            finally {
                reader.dispose();
            }
        }
        catch (Exception failure) {
            this.status = AlbumView.tr("Bild nicht lesbar.", "Could not read image.");
        }
    }

    void draw(int mx, int my, int px, int py, int pw, int ph, int lw) {
        int i;
        int y;
        int tw;
        int th;
        int pictureY;
        int pictureH;
        int x = px + lw + 12;
        int w = pw - lw - 20;
        // Re-clamps scroll every frame because the card count or panel height can change between
        // calls.
        this.scroll = Math.min(this.scroll, Math.max(0, this.cards.size() - this.rows(ph)));
        for (i = this.scroll; i < Math.min(this.cards.size(), this.scroll + this.rows(ph)); ++i) {
            MemoryAlbum.Card card = this.cards.get(i);
            y = py + 58 + (i - this.scroll) * 30;
            Style.card(px + 8, y, lw - 8, 27.0f, i == this.selected ? 1.0f : 0.0f);
            Render.text(Render.trim(card.map.isEmpty() ? AlbumView.tr("Runde", "Game") : card.map, lw - 24), px + 16, y + 4, -723205, false);
            Render.text(new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(card.id)), px + 16, y + 16, -4997167, false);
        }
        MemoryAlbum.Card card = this.card();
        if (card == null) {
            Render.text(AlbumView.tr("Wähle eine Runde und klicke auf \u201eRunde merken\u201c.", "Select a game and click \u2018Remember game\u2019."), px + 16, py + 66, -4997167, false);
            return;
        }
        Render.text(Render.trim(card.map, w), x, py + 61, -723205, false);
        String result = (card.sim ? AlbumView.tr("Simulator · ", "Simulator · ") : "") + (card.abrupt ? AlbumView.tr("Abgebrochen", "Interrupted") : (card.won ? AlbumView.tr("Sieg", "Win") : AlbumView.tr("Niederlage", "Loss")));
        Render.text(result + " · " + card.kills + " K · " + card.finals + " F · " + card.beds + " B", x, py + 78, -4997167, false);
        Render.text(Render.trim("Team · " + (card.team.isEmpty() ? "Solo" : card.team), w), x, py + 94, -4997167, false);
        // The picture box spans from py+114 down to 68 pixels above the panel bottom, and is at
        // least 1 pixel tall.
        int area = ph - 182;
        Theme.box(x, pictureY = py + 114, w, pictureH = Math.max(1, area), 6.0f, Theme.card());
        if (this.texture != null) {
            // Fits the image inside the box, keeping its aspect ratio, and centres it: a 1920x1080
            // shot in a 200x120 box scales by about 0.104 to 200x112, placed 4 pixels down.
            float scale = Math.min((float)w / (float)this.imageWidth, (float)pictureH / (float)this.imageHeight);
            tw = (int)((float)this.imageWidth * scale);
            th = (int)((float)this.imageHeight * scale);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(this.texture);
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            Gui.func_146110_a(x + (w - tw) / 2, pictureY + (pictureH - th) / 2, 0.0f, 0.0f, tw, th, tw, th);
        } else {
            Render.text(Render.trim(AlbumView.tr("Eigenen Screenshot auswählen", "Choose your own screenshot"), w - 16), x + 8, pictureY + 12, -4997167, false);
        }
        Render.text(Render.trim(this.status.isEmpty() ? AlbumView.tr("Nur lokal gespeichert", "Saved locally") : this.status, w), x, py + ph - 53, -4997167, false);
    }
}
