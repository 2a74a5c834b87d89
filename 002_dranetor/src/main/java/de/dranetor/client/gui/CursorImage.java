/*
 * Loads a cursor file into frames, per-frame delays in milliseconds and one hotspot. It recognises
 * Windows ANI (RIFF/ACON) and ICO/CUR directories, and otherwise passes the file to
 * ImageEdits.read. ani walks the RIFF chunks, parses each embedded icon with icon, and orders the
 * results by the optional seq chunk with the optional per-step rates. Every offset goes through
 * the bounds-checked readers four, u16 and u32, so malformed input fails with IOException.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public final class CursorImage {
    /**
     * frames and delays have equal length, and the hotspot applies to every frame.
     */
    public final List<BufferedImage> frames; public final int[] delays; public final int hotX, hotY;
    public CursorImage(List<BufferedImage> frames, int[] delays, int hotX, int hotY) { this.frames = frames; this.delays = delays; this.hotX = hotX; this.hotY = hotY; }
    /**
     * Files over 2 MiB are refused before reading. The leading bytes choose the format, and a
     * plain image gets one 100 ms frame with hotspot 0,0.
     */
    public static CursorImage read(File file) throws IOException { if (file.length() > 2 * 1024 * 1024L) throw new IOException("Cursor exceeds 2 MB"); byte[] data = Files.readAllBytes(file.toPath());
        if (data.length >= 12 && four(data, 0).equals("RIFF") && four(data, 8).equals("ACON")) return ani(data);
        // Reserved 0, type 1 (icon) or 2 (cursor), then 0.
        if (data.length >= 6 && data[0] == 0 && data[1] == 0 && (data[2] == 1 || data[2] == 2) && data[3] == 0) return icon(data);
        BufferedImage image = ImageEdits.read(file, 64, 64, 4096L); return new CursorImage(Collections.singletonList(image), new int[] {100}, 0, 0); }
    private static String four(byte[] d, int o) throws IOException { if (o < 0 || o + 4 > d.length) throw new IOException("Truncated cursor"); return new String(d, o, 4, StandardCharsets.US_ASCII); }
    /**
     * The read is little-endian and signed, so values of 2^31 or more come out negative, and
     * callers reject these with their lower-bound checks.
     */
    private static int u32(byte[] d, int o) throws IOException { if (o < 0 || o + 4 > d.length) throw new IOException("Truncated cursor"); return ByteBuffer.wrap(d, o, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }
    private static int u16(byte[] d, int o) throws IOException { if (o < 0 || o + 2 > d.length) throw new IOException("Truncated cursor"); return d[o] & 255 | (d[o + 1] & 255) << 8; }
    /**
     * At most 64 directory entries of 16 bytes each, after the 6-byte header, must fit in the
     * data.
     */
    private static CursorImage icon(byte[] d) throws IOException { int count = u16(d, 4); if (count < 1 || count > 64 || 6 + count * 16 > d.length) throw new IOException("Invalid cursor directory");
        // Takes the first entry whose sides are 1 to 64, but switches to and stops at a 32-wide
        // one; a stored 0 is skipped. Example: widths 48, 16 and 32 pick 48, skip 16, then take
        // 32.
        int best = -1; for (int i = 0; i < count; i++) { int e = 6 + i * 16, w = d[e] & 255, h = d[e + 1] & 255; if (w > 0 && h > 0 && w <= 64 && h <= 64 && (best < 0 || w == 32)) { best = e; if (w == 32) break; } }
        if (best < 0) throw new IOException("Choose a cursor up to 64 pixels");
        // Entry bytes 8 and 12 give the payload size and offset, and the payload must begin after
        // the directory and end inside the data.
        int w = d[best] & 255, h = d[best + 1] & 255, bytes = u32(d, best + 8), at = u32(d, best + 12);
        if (bytes < 8 || at < 6 + count * 16 || at > d.length - bytes) throw new IOException("Invalid cursor payload");
        // An embedded PNG must state the entry's width and height in its IHDR fields at bytes 16
        // and 20.
        BufferedImage image; if ((d[at] & 255) == 137 && d[at + 1] == 'P') { byte[] png = Arrays.copyOfRange(d, at, at + bytes); if (png.length < 24 || ByteBuffer.wrap(png, 16, 4).getInt() != w || ByteBuffer.wrap(png, 20, 4).getInt() != h) throw new IOException("Cursor PNG dimensions");
            image = ImageIO.read(new ByteArrayInputStream(png)); if (image == null) throw new IOException("Cursor PNG"); }
        else { int header = u32(d, at), depth = u16(d, at + 14);
            // A bitmap payload needs a header of at least 40 bytes, the same width and a doubled
            // height for the colour and mask halves. It must also have one plane, 24 or 32 bits
            // and no compression.
            if (header < 40 || header > bytes || u32(d, at + 4) != w || u32(d, at + 8) != h * 2 || u16(d, at + 12) != 1 || depth != 24 && depth != 32 || u32(d, at + 16) != 0) throw new IOException("Only uncompressed 24/32-bit CUR images are supported");
            // Rows are padded to 4 bytes. Width 32 at 32 bits gives a 128-byte row and a 4-byte
            // mask row, so the mask starts 128 * 32 bytes after the pixels.
            int row = (w * depth + 31) / 32 * 4, mask = (w + 31) / 32 * 4, pixels = at + header, maskStart = pixels + row * h;
            if ((long) header + row * h + mask * h > bytes) throw new IOException("Truncated cursor pixels");
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); boolean alpha = false;
            // If every alpha byte is zero the pixels are taken as opaque, so such images are
            // transparent only where the mask is set.
            if (depth == 32) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (d[pixels + y * row + x * 4 + 3] != 0) alpha = true;
            // Rows are stored bottom-up, hence sy. Pixel bytes are blue, green and red, and a set
            // mask bit (most significant bit first) makes the pixel transparent.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int sy = h - y - 1, p = pixels + sy * row + x * (depth / 8), a = alpha ? d[p + 3] & 255 : 255; if ((d[maskStart + sy * mask + x / 8] & 128 >> x % 8) != 0) a = 0; image.setRGB(x, y, a << 24 | (d[p + 2] & 255) << 16 | (d[p + 1] & 255) << 8 | d[p] & 255); }
        }
        // Only type 2 entries carry a hotspot, at entry bytes 4 and 6, while icons use 0,0.
        int hx = d[2] == 2 ? u16(d, best + 4) : 0, hy = d[2] == 2 ? u16(d, best + 6) : 0; if (hx >= w || hy >= h) throw new IOException("Cursor hotspot outside image");
        return new CursorImage(Collections.singletonList(ImageEdits.copy(image)), new int[] {100}, hx, hy); }
    /**
     * end is the RIFF size counted from byte 8, so the chunk walk runs up to end + 8.
     */
    private static CursorImage ani(byte[] d) throws IOException { int end = u32(d, 4); if (end < 4 || end > d.length - 8) throw new IOException("ANI size");
        List<CursorImage> icons = new ArrayList<>(); int[] rates = null, sequence = null; int defaultRate = 6;
        for (int at = 12; at + 8 <= end + 8; ) { String id = four(d, at); int size = u32(d, at + 4), body = at + 8; if (size < 0 || size > end + 8 - body) throw new IOException("ANI chunk");
            // The anih rate at body + 28 is clamped to 1..600 jiffies, and the default is 6.
            if (id.equals("anih") && size >= 36) defaultRate = Math.max(1, Math.min(600, u32(d, body + 28)));
            // rate and seq each hold at most 128 four-byte values.
            if (id.equals("rate") || id.equals("seq ")) { if (size % 4 != 0 || size > 512) throw new IOException("ANI steps"); int[] value = new int[size / 4]; for (int i = 0; i < value.length; i++) value[i] = u32(d, body + i * 4); if (id.equals("rate")) rates = value; else sequence = value; }
            // Only icon subchunks inside a LIST fram are parsed, each as a standalone ICO/CUR, up
            // to 32 of them, and subchunks are padded to even length.
            if (id.equals("LIST") && size >= 4 && four(d, body).equals("fram")) { int p = body + 4; while (p + 8 <= body + size) { int n = u32(d, p + 4), nb = p + 8; if (n < 0 || n > body + size - nb) throw new IOException("ANI frame"); if (four(d, p).equals("icon")) { if (icons.size() >= 32) throw new IOException("Too many ANI frames"); icons.add(icon(Arrays.copyOfRange(d, nb, nb + n))); } p = nb + n + (n & 1); } }
            at = body + size + (size & 1); }
        // Without seq the steps are the icons in file order.
        if (icons.isEmpty()) throw new IOException("ANI contains no cursors"); int total = sequence == null ? icons.size() : sequence.length; if (total < 1) throw new IOException("ANI has no steps");
        List<BufferedImage> frames = new ArrayList<>(); int[] delays = new int[total]; CursorImage first = icons.get(0);
        // Each step must match the first icon's size and hotspot. Delays turn jiffies (1/60 s)
        // into milliseconds clamped to 20..10000, and non-positive rates give 100. Example: 6
        // gives 100 ms, while 1 gives 16, which is raised to 20.
        for (int i = 0; i < total; i++) { int index = sequence == null ? i : sequence[i]; if (index < 0 || index >= icons.size()) throw new IOException("ANI frame index"); CursorImage current = icons.get(index); if (current.frames.get(0).getWidth() != first.frames.get(0).getWidth() || current.frames.get(0).getHeight() != first.frames.get(0).getHeight() || current.hotX != first.hotX || current.hotY != first.hotY) throw new IOException("ANI frame sizes/hotspots differ"); frames.add(current.frames.get(0)); int jiffies = rates != null && i < rates.length ? rates[i] : defaultRate; delays[i] = Math.max(20, Math.min(10000, jiffies <= 0 ? 100 : (int) Math.min(10000L, jiffies * 1000L / 60L))); }
        return new CursorImage(frames, delays, first.hotX, first.hotY); }
}
