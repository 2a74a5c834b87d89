/*
 * Holds a working ARGB copy of an image and a bounded stack of earlier copies for undo. Callers
 * call `checkpoint` before a stroke, then `line` any number of times; `crop` checkpoints by
 * itself. `undo` swaps the current image for the newest saved copy, and `close` flushes all of
 * them. Static helpers copy images, read files only after checking the size in the header, and
 * save PNGs under names that are not yet taken.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Ein bearbeitbares Bild mit Rückgängig: Linien malen (auch durchsichtig, als Radierer) und
 * zuschneiden. Dazu Hilfen zum sicheren Lesen, Kopieren und Speichern von Bildern.
 */
public final class ImageEdits implements AutoCloseable {
    /** So viele Zwischenstände hält Rückgängig. */
    private static final int UNDO = 20;

    /**
     * `undo` and `crop` replace this field instead of changing the image, so an image obtained
     * earlier from `image()` can become stale.
     */
    private BufferedImage image;
    /**
     * Newest first; entries beyond `UNDO` are dropped from the oldest end.
     */
    private final Deque<BufferedImage> undo = new ArrayDeque<>();

    /** Bearbeitet eine Kopie, das übergebene Bild bleibt unverändert. */
    public ImageEdits(BufferedImage source) {
        this.image = copy(source);
    }

    public BufferedImage image() {
        return image;
    }

    /** Merkt den jetzigen Stand als Rückgängig-Schritt, etwa zu Beginn eines Strichs. */
    public void checkpoint() {
        // Each step is a full copy, so 20 steps of a large image cost 20 image copies; the 21st
        // checkpoint flushes the oldest.
        undo.push(copy(image));
        while (undo.size() > UNDO) undo.removeLast().flush();
    }

    /** Geht einen Schritt zurück; ohne Schritt passiert nichts. */
    public void undo() {
        if (undo.isEmpty()) return;
        // The current state is discarded; there is no redo.
        image.flush();
        image = undo.pop();
    }

    /**
     * Linie mit runder Spitze der Dicke {@code thickness}; die Farbe ersetzt die Pixel samt Alpha,
     * sodass durchsichtige Farbe radiert.
     */
    public void line(int x0, int y0, int x1, int y1, int argb, int thickness) {
        // Bresenham setup with `dy` kept negative. Example: from (0,0) to (3,1) it stamps (0,0),
        // (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        // Bresenham: every point of the line gets a round brush stamp.
        while (true) {
            stamp(x0, y0, argb, thickness);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    private void stamp(int cx, int cy, int argb, int thickness) {
        // Thickness 0 or 1 stamps one pixel. Thickness 5 gives r 2 and a disc of 13 pixels. Pixels
        // outside the image are skipped, and `setRGB` replaces alpha too.
        int r = Math.max(0, thickness / 2);
        for (int y = cy - r; y <= cy + r; y++)
            for (int x = cx - r; x <= cx + r; x++)
                if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
                        && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) image.setRGB(x, y, argb);
    }

    /**
     * Schneidet auf das Rechteck zwischen zwei Ecken zu, beide eingeschlossen und aufs Bild
     * begrenzt. Der alte Stand wird ein Rückgängig-Schritt.
     */
    public void crop(int x0, int y0, int x1, int y1) {
        // Corners may come in any order and are clamped into the image. Example: x0 −5 and x1 3 on
        // a width of 10 give left 0 and right 3, so the crop is 4 wide; a rectangle entirely off
        // the image still yields a 1-pixel-wide edge.
        int left = clamp(Math.min(x0, x1), image.getWidth()), right = clamp(Math.max(x0, x1), image.getWidth());
        int top = clamp(Math.min(y0, y1), image.getHeight()), bottom = clamp(Math.max(y0, y1), image.getHeight());
        // The pre-crop state is saved first, so `undo` restores the uncut image.
        checkpoint();
        // `getSubimage` shares pixel data with the old image, so it is copied before the old one
        // is flushed.
        BufferedImage cut = copy(image.getSubimage(left, top, right - left + 1, bottom - top + 1));
        image.flush();
        image = cut;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    /** Gibt die Bilder frei. */
    @Override
    public void close() {
        image.flush();
        for (BufferedImage old : undo) old.flush();
        undo.clear();
    }

    /** Eigenständige ARGB-Kopie eines Bildes. */
    public static BufferedImage copy(BufferedImage source) {
        // Always `TYPE_INT_ARGB`, whatever the source type; `getRGB` converts pixels to default
        // ARGB.
        BufferedImage out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, source.getWidth(), source.getHeight(),
                source.getRGB(0, 0, source.getWidth(), source.getHeight(), null, 0, source.getWidth()), 0, source.getWidth());
        return out;
    }

    /**
     * Liest ein Bild, nachdem seine Größe aus dem Kopf geprüft wurde: breiter, höher oder mit
     * mehr Pixeln als erlaubt wird es gar nicht erst dekodiert.
     */
    public static BufferedImage read(File file, int maxWidth, int maxHeight, long maxPixels) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // `ImageIO` returns null when no stream can be made for the file.
            if (in == null) throw new IOException("Bild nicht lesbar");
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) throw new IOException("Unbekanntes Bildformat");
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignoring metadata keep the reader from buffering or
                // parsing more than needed.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The check runs before any decoding. The long product avoids int overflow, for
                // example 50,000 × 50,000 = 2.5 billion.
                if (w <= 0 || h <= 0 || w > maxWidth || h > maxHeight || (long) w * h > maxPixels)
                    throw new IOException("Bild zu groß: " + w + "×" + h);
                // The decoded image is converted to an independent ARGB copy like every other
                // image in this class.
                return copy(reader.read(0));
            } finally {
                // The reader is disposed even when the size check throws.
                reader.dispose();
            }
        }
    }

    /**
     * Speichert als PNG unter einem neuen Namen "präfix-Datum_Zeit.png" im Ordner (angelegt,
     * falls nötig); eine vorhandene Datei wird nie überschrieben.
     */
    public static File saveNew(BufferedImage image, File folder, String prefix) throws IOException {
        Files.createDirectories(folder.toPath());
        // Timestamp to the second in the root locale, e.g. "shot-2000-01-01_12.00.00" for the
        // prefix "shot".
        String base = prefix + "-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ROOT).format(new Date());
        File file = new File(folder, base + ".png");
        // Several saves in the same second get _2, _3 ... appended.
        for (int n = 2; !file.createNewFile(); n++) file = new File(folder, base + "_" + n + ".png");
        try {
            if (!ImageIO.write(image, "png", file)) throw new IOException("PNG nicht schreibbar");
        } catch (IOException | RuntimeException e) {
            // The reserved but unwritten file is removed before the error is passed on.
            Files.deleteIfExists(file.toPath());
            throw e;
        }
        return file;
    }
}
