/*
 * Holds the six 16×16 faces of a bed texture as 0xRRGGBB pixels and converts them between bundled
 * template images, in-place edits, a prefixed Base64 text code, a 96×16 PNG strip and per-player
 * slot files. Template and PNG import fill every face and switch on manual mode. Without manual
 * mode, get() derives the side and end faces from the two top faces, so png() exports that derived
 * view while code() stores the raw pixels plus the flag. The slot, import and active files share
 * one folder under the client config directory, keyed by an id read from the running Minecraft
 * client.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * A bed texture design made of six 16×16 faces, storable and shareable as a compact text code.
 */
public final class BedDesign {
    /**
     * Folder names of the bundled templates; template(index) needs an index inside this array.
     */
    public static final String[] TEMPLATES = { "galaxie", "ascy", "kariert", "lava", "frost", "gold" };

    /**
     * Face order matters: even indexes are head faces and odd indexes are feet faces, in top,
     * side, end pairs, and get() and template() depend on that through f % 2, f >= 2 and face < 4.
     */
    public static final String[] FACES = { "head_top", "feet_top", "head_side", "feet_side", "head_end", "feet_end" };

    /**
     * Number of storage slots; slot files are numbered from 1, so slot 0 is design-1.txt.
     */
    public static final int SLOTS = 10;

    private static final String PREFIX = "ASCEND-BED1-";

    /**
     * RGB_BYTES is the code payload after the mode byte: 6 faces × 256 pixels × 3 bytes = 4608.
     */
    private static final int SIZE = 16, PIXELS = SIZE * SIZE, RGB_BYTES = FACES.length * PIXELS * 3;

    /**
     * One row-major array per face, indexed y * 16 + x, with alpha always stripped.
     */
    private final int[][] pixels = new int[FACES.length][PIXELS];

    /**
     * When false, get() returns synthesized colours for faces 2 to 5 and ignores their stored
     * pixels.
     */
    public boolean manual;

    /**
     * Copies each face array, so later edits to the copy leave this design unchanged.
     */
    public BedDesign copy() {
        final var d = new BedDesign();
        d.manual = this.manual;
        for (var i = 0; i < this.pixels.length; i++)
            System.arraycopy(this.pixels[i], 0, d.pixels[i], 0, PIXELS);
        return d;
    }

    public static BedDesign template(int index) {
        final var d = new BedDesign();
        for (var f = 0; f < FACES.length; f++) {
            final var path = "/assets/bwclient/creative/bed/" + TEMPLATES[index] + "/bed_" + FACES[f] + ".png";
            try (final var in = BedDesign.class.getResourceAsStream(path)) {
                final var image = ImageIO.read(in);
                for (var y = 0; y < SIZE; y++)
                    for (var x = 0; x < SIZE; x++) {
                        // Side and end faces map rows 7..15 onto source rows 4..15.
                        final var srcY = f >= 2 && y >= 7 ? 4 + (y - 7) * 11 / 8 : y;
                        // Pixels below half alpha become a fixed fallback colour, with one colour
                        // for head faces and another for feet faces.
                        d.pixels[f][y * SIZE + x] = opaque(image.getRGB(x, srcY), f % 2 == 0 ? 0x633941 : 0x57303a);
                    }
            } catch (final Exception e) {
                // A missing resource or unreadable image is rethrown with its path.
                throw new IllegalStateException(path, e);
            }
        }
        // The templates supply real side and end images, and manual mode makes get() show them.
        d.manual = true;
        return d;
    }

    private static int opaque(int argb, int fallback) {
        // Example: 0x7fff0000 has alpha 127 and becomes the fallback, while 0x80ff0000 becomes
        // 0xff0000.
        return (argb >>> 24) < 128 ? fallback : argb & 0xffffff;
    }

    public int get(int face, int x, int y) {
        // Unless sides are edited manually, side and end faces are derived from the top faces.
        if (face >= 2 && !manual) {
            final var top = face % 2;
            if (y > 12)
                return 0x67492f;
            if (face < 4)
                return this.pixels[top][x * SIZE];
            return this.pixels[top][(top == 0 ? 0 : (SIZE - 1) * SIZE) + x];
        }
        return this.pixels[face][y * SIZE + x];
    }

    public void set(int face, int x, int y, int rgb) {
        // Writes the raw array even when manual is off, so side edits only show once
        // editSides(true) is set.
        this.pixels[face][y * SIZE + x] = rgb & 0xffffff;
    }

    public void editSides(boolean enabled) {
        this.manual = enabled;
    }

    /**
     * Flips the face horizontally by swapping x with 15 - x; only the left half is looped so each
     * pair swaps once.
     */
    public void mirror(int face) {
        final var p = this.pixels[face];
        for (var y = 0; y < SIZE; y++)
            for (var x = 0; x < SIZE / 2; x++) {
                final var a = y * SIZE + x;
                final var b = y * SIZE + SIZE - 1 - x;
                final var tmp = p[a];
                p[a] = p[b];
                p[b] = tmp;
            }
    }

    /**
     * Flood fill over 4-connected neighbours of the start pixel's colour, done as a breadth-first
     * walk over a fixed queue.
     */
    public void fill(int face, int x, int y, int color) {
        final var p = this.pixels[face];
        final var start = y * SIZE + x;
        final var target = p[start];
        color &= 0xffffff;
        // Without this early return, recolouring would match the target again and re-enqueue
        // pixels forever, overrunning the 256-entry queue.
        if (target == color)
            return;
        final int[] queue = new int[PIXELS];
        var tail = 1;
        queue[0] = start;
        // Pixels are recoloured as they are enqueued, so none is enqueued twice and the queue
        // never exceeds 256 entries.
        p[start] = color;
        for (var i = 0; i < tail; i++) {
            final var at = queue[i];
            if (at % SIZE > 0)
                tail = enqueue(p, queue, tail, at - 1, target, color);
            if (at % SIZE < SIZE - 1)
                tail = enqueue(p, queue, tail, at + 1, target, color);
            if (at >= SIZE)
                tail = enqueue(p, queue, tail, at - SIZE, target, color);
            if (at < PIXELS - SIZE)
                tail = enqueue(p, queue, tail, at + SIZE, target, color);
        }
    }

    private static int enqueue(int[] p, int[] queue, int tail, int at, int target, int color) {
        if (p[at] == target) {
            p[at] = color;
            queue[tail++] = at;
        }
        return tail;
    }

    /**
     * Deflates one mode byte plus 4608 RGB bytes, then adds the prefix to unpadded URL-safe
     * Base64; write(int) keeps only the low 8 bits of each shifted value.
     */
    public String code() {
        final var raw = new ByteArrayOutputStream();
        try (final var out = new DeflaterOutputStream(raw)) {
            out.write(this.manual ? 1 : 0);
            for (final var face : this.pixels)
                for (final var rgb : face) {
                    out.write(rgb >>> 16);
                    out.write(rgb >>> 8);
                    out.write(rgb);
                }
        } catch (final IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray());
    }

    public static BedDesign decode(String code) throws IOException {
        // Rejects the wrong prefix or an oversized string before any decoding or inflating work.
        if (!code.startsWith(PREFIX) || code.length() > 6300)
            throw new IOException("Invalid bed design code");
        try {
            // Malformed Base64 throws IllegalArgumentException, which the outer catch turns into
            // an IOException.
            final var zipped = Base64.getUrlDecoder().decode(code.substring(PREFIX.length()));
            try (final var in = new InflaterInputStream(new ByteArrayInputStream(zipped))) {
                final var mode = in.read();
                if (mode < 0 || mode > 1)
                    throw new IOException("Invalid bed design mode");
                final var raw = new byte[RGB_BYTES];
                // readFully throws EOFException if the inflated data holds fewer than 4608 pixel
                // bytes.
                new DataInputStream(in).readFully(raw);
                // A trailing byte means the payload is too long, and it is rejected as well.
                if (in.read() != -1)
                    throw new IOException("Invalid bed design size");
                final var d = new BedDesign();
                d.manual = mode == 1;
                var p = 0;
                for (final var face : d.pixels)
                    for (var i = 0; i < PIXELS; i++)
                        face[i] = (raw[p++] & 0xff) << 16 | (raw[p++] & 0xff) << 8 | (raw[p++] & 0xff);
                return d;
            }
        } catch (final IllegalArgumentException e) {
            throw new IOException("Invalid bed design code", e);
        }
    }

    /**
     * Lays the faces side by side in FACES order, giving a 96×16 image, through get() so derived
     * faces are exported as displayed.
     */
    public BufferedImage png() {
        final var image = new BufferedImage(FACES.length * SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (var f = 0; f < FACES.length; f++)
            for (var y = 0; y < SIZE; y++)
                for (var x = 0; x < SIZE; x++)
                    image.setRGB(f * SIZE + x, y, this.get(f, x, y));
        return image;
    }

    public static BedDesign importPng(File file) throws IOException {
        // Caps the input at 128 KiB before any image parsing.
        if (!file.isFile() || file.length() > 128 * 1024)
            throw new IOException("Bed PNG not found");
        try (final var in = ImageIO.createImageInputStream(file)) {
            if (in == null)
                throw new IOException("Invalid bed PNG");
            final var readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
                throw new IOException("Invalid bed PNG");
            final var reader = readers.next();
            try {
                // Forward-only reading with metadata ignored; width and height come from the
                // header, so wrong sizes fail before pixels are decoded.
                reader.setInput(in, true, true);
                if (!reader.getFormatName().equalsIgnoreCase("png") || reader.getWidth(0) != FACES.length * SIZE
                        || reader.getHeight(0) != SIZE)
                    throw new IOException("Expected a 96 × 16 PNG");
                final var image = reader.read(0);
                final var d = new BedDesign();
                d.manual = true;
                for (var f = 0; f < FACES.length; f++)
                    for (var y = 0; y < SIZE; y++)
                        for (var x = 0; x < SIZE; x++)
                            d.set(f, x, y, opaque(image.getRGB(f * SIZE + x, y), 0x553642));
                return d;
            } finally {
                // Releases the reader even when validation or reading throws.
                reader.dispose();
            }
        }
    }

    private static File directory(File config) {
        return new File(config,
                "bed-designer/" + Minecraft.func_71410_x().func_110432_I().func_148256_e().getId());
    }

    private static File slot(File config, int n) {
        return new File(directory(config), "design-" + (n + 1) + ".txt");
    }

    /**
     * Loads the design stored in slot n for the current player, or null if the slot is empty or
     * cannot be read.
     */
    public static BedDesign load(int n) {
        final var file = slot(ClientConfig.dir(), n);
        try {
            // Surrounding whitespace in the file is trimmed; any decode or read failure is logged
            // and treated like an empty slot.
            return file.isFile() ? decode(JsonFiles.read(file).trim()) : null;
        } catch (final IOException e) {
            BwLog.LOG.warn("Bed design could not be loaded", e);
            return null;
        }
    }

    public void save(int n) throws IOException {
        JsonFiles.writeAtomic(slot(ClientConfig.dir(), n), code());
    }

    public static File importFile() {
        return new File(directory(ClientConfig.dir()), "import.png");
    }

    static File activeFile(File config) {
        return new File(directory(config), "active.txt");
    }

    public static void select(BedDesign design) throws IOException {
        select(design, false);
    }

    public static void select(BedDesign design, boolean ownOnly) throws IOException {
        // Hands the design to BedDesignPack together with the active.txt path; ownOnly is passed
        // through unchanged.
        BedDesignPack.apply(design, ownOnly, activeFile(ClientConfig.dir()));
    }

    public void sharePng() {
        final var image = png();
        // The image is rendered once here, and the supplier returns that same snapshot.
        StatCards.exportCreative("bed-design", () -> image);
    }
}
