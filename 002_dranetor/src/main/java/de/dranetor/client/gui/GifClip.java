/*
 * Captures scaled-down frames of the game window into memory and writes them as an animated GIF.
 * capture reads the framebuffer at most once per 80 ms, averages it down to at most WIDTH pixels
 * wide and appends the image to frames, while lastNs, startNs and endNs record timing. save takes
 * a snapshot of the frames, empties the list at once so capture can keep filling it, and passes
 * the snapshot to a daemon thread. That thread builds the file name, calls write and reports the
 * result through the callback. write sets per-frame GIF metadata through ImageIO, and child finds
 * or adds the metadata nodes it needs.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Nimmt Einzelbilder des Spielfensters auf (verkleinert auf hoechstens
 * WIDTH px Breite) und speichert sie als GIF-Clip.
 */
final class GifClip {

    static final int WIDTH = 400;
    /** Zielbildrate (12,5 fps ≈ 80 ms) **/
    private static final long FRAME_NS = 80_000_000L;

    private final List<BufferedImage> frames = new ArrayList<>();
    /**
     * lastNs drives the rate limit, startNs is set by the first accepted capture, and endNs by the
     * latest; save derives the frame delay from their span.
     */
    private long lastNs, startNs, endNs;

    void capture() {
        long now = System.nanoTime();
        // The first call always passes because lastNs starts at zero; calls within 80 ms of the
        // last accepted frame return without reading pixels.
        if (lastNs != 0 && now - lastNs < FRAME_NS) return; // Ratenbegrenzung
        if (startNs == 0) startNs = now;
        lastNs = now;
        endNs = now;

        Minecraft mc = Minecraft.func_71410_x();
        int w = mc.field_71443_c, h = mc.field_71440_d;
        ByteBuffer buf = BufferUtils.createByteBuffer(w * h * 4); // RGBA
        // Alignment 1 keeps rows tightly packed at w * 4 bytes, which the index arithmetic below
        // relies on.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);

        // Verkleinert auf WIDTH px und spiegelt vertikal (OpenGL liest von unten);
        // jeder Zielpixel mittelt vier Quellpixel.
        int ow = Math.min(WIDTH, w);
        // Keeps the aspect ratio with a height of at least 1; e.g. 1920x1080 gives ow = 400 and oh
        // = 1080 * 400 / 1920 = 225.
        int oh = Math.max(1, h * ow / w);
        BufferedImage img = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < oh; y++) {
            // Rows are counted from the bottom, so output row 0 reads source row h - 1; in the
            // 1920x1080 example h / oh = 4, so sy = 1079 and sy2 = 1077, clamped at 0.
            int sy = h - 1 - y * h / oh,
                sy2 = Math.max(0, sy - Math.max(1, (h / oh) / 2));
            for (int x = 0; x < ow; x++) {
                // The second sample column lies half a step to the right, clamped to the last
                // column; at 1920 wide, sx = 0 pairs with sx2 = 2.
                int sx = x * w / ow,
                    sx2 = Math.min(w - 1, sx + Math.max(1, (w / ow) / 2)),
                    r = 0, g = 0, b = 0;
                for (int[] p : new int[][] {{sx, sy}, {sx2, sy}, {sx, sy2}, {sx2, sy2}}) {
                    // Each sample is one RGBA quadruple; alpha is ignored, and & 0xFF turns the
                    // signed bytes into 0..255.
                    int i = (p[1] * w + p[0]) * 4;
                    r += buf.get(i) & 0xFF;
                    g += buf.get(i + 1) & 0xFF;
                    b += buf.get(i + 2) & 0xFF;
                }
                img.setRGB(x, y, (r / 4) << 16 | (g / 4) << 8 | b / 4);
            }
        }
        frames.add(img);
    }

    int size() {
        return frames.size();
    }

    void save(String title, Consumer<File> done) {
        List<BufferedImage> fs = new ArrayList<>(frames);
        frames.clear();
        // The delay is in hundredths of a second and equals the mean gap between frames; e.g. 10
        // frames over 720 ms give 72 / 9 = 8. Fewer than two frames use 7, and the result is never
        // below 2.
        int delayCs = fs.size() < 2 ? 7 : Math.max(2, Math.round((endNs - startNs) / 1e7f / (fs.size() - 1)));
        Thread t = new Thread(() -> {
            File dir = new File(Minecraft.func_71410_x().field_71412_D, "screenshots/ascend-clips");
            dir.mkdirs();
            // Removes each § with the character after it, drops everything except letters, digits,
            // space, underscore and hyphen, then trims and turns spaces into underscores; "§aMy
            // Game!" becomes "My_Game".
            String safe = title.replaceAll("§.", "").replaceAll("[^\\p{L}\\p{N} _-]", "").trim().replace(' ', '_');
            File out = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
                    + (safe.isEmpty() ? "" : "_" + safe) + ".gif");
            try {
                write(fs, delayCs, out);
                // done runs on the writer thread and receives the file on success or null after
                // any exception.
                done.accept(out);
            } catch (Exception e) {
                BwLog.LOG.warn("Clip nicht gespeichert: " + e);
                done.accept(null);
            }
        }, "bw-gif");
        t.setDaemon(true);
        t.start();
    }

    /** Schreibt die Bilder als GIF ueber ImageIO. **/
    static void write(List<BufferedImage> frames, int delayCs, File out) throws Exception {
        write(frames, delayCs, out, () -> false);
    }

    /** Wie oben, bricht aber mit InterruptedIOException ab, sobald cancelled true liefert. */
    static void write(List<BufferedImage> frames, int delayCs, File out, BooleanSupplier cancelled)
            throws Exception {
        // Uses the first GIF writer that ImageIO offers; next() throws if none is registered.
        ImageWriter w = ImageIO.getImageWritersBySuffix("gif").next();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(out)) {
            w.setOutput(os);
            w.prepareWriteSequence(null);
            for (BufferedImage img : frames) {
                // Checked before each frame and once more before the sequence ends; the exception
                // reaches the caller, and finally still disposes the writer.
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("cancelled");
                IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                String fmt = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                // Each frame replaces the previous one, has no transparency and shows for delayCs.
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", String.valueOf(delayCs));
                gce.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode apps = child(root, "ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] {1, 0, 0}); // NETSCAPE2.0: unendlicher Loop
                apps.appendChild(app);
                // Edits to the tree only take effect once written back into the metadata.
                meta.setFromTree(fmt, root);
                w.writeToSequence(new IIOImage(img, null, meta), null);
            }
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("cancelled");
            w.endWriteSequence();
        } finally {
            w.dispose();
        }
    }

    /**
     * Returns the first direct child whose name matches ignoring case, or else appends a new empty
     * node, so callers can set attributes without a presence check.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++)
            if (root.item(i).getNodeName().equalsIgnoreCase(name))
                return (IIOMetadataNode) root.item(i);
        IIOMetadataNode n = new IIOMetadataNode(name);
        root.appendChild(n);
        return n;
    }
}
