/*
 * Turns cosmetic images into hash-addressed PNG payloads and back, and keeps uploaded textures in
 * a bounded cache. Outgoing images go through Bundle.prepare, which rescales each with canonical
 * and wraps the bytes in Encoded, whose id is the SHA-256 hex that decode later demands of
 * incoming Base64 before ImageIO reads it. Decoded images go to install, which registers a
 * DynamicTexture and records it in the static TEXTURES map and memory counter. texture and cape
 * look entries up by hash, and clear drops them all.
 */
package de.dranetor.client.module.general;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/** Validated transport encoding and bounded texture cache for shared images. */
final class SharedImages {

    /**
     * Upper bound on PNG bytes, checked both when encoding in prepare and when decoding.
     */
    static final int MAX_BYTES = 600_000;
    static final int MAX_TEXTURES = 96;
    /**
     * 32 << 20 is 33,554,432 bytes of estimated RGBA pixel data, for example 32 textures of 512 x
     * 512 at 4 bytes per pixel.
     */
    static final int MAX_MEMORY = 32 << 20;

    /**
     * id is the SHA-256 hex of the PNG bytes, so decode(e.id, e.png) passes its hash check for the
     * same bytes.
     */
    static final class Encoded {
        final String id, png;
        boolean uploaded;
        Encoded(byte[] bytes) {
            id = hex(bytes);
            png = Base64.getEncoder().encodeToString(bytes);
        }
    }

    static final class Bundle {
        final BufferedImage original;
        private final BufferedImage[] originals;
        /**
         * Stays null until prepare succeeds, so a prepare that throws leaves it null and a later
         * call starts over.
         */
        volatile List<Encoded> encoded;
        Bundle(BufferedImage[] images) {
            originals = images;
            original = images.length == 0 ? null : images[0];
        }
        /** Encodes up to eight non-null images once. */
        void prepare() throws IOException {
            if (encoded != null) return;
            List<Encoded> list = new ArrayList<>();
            // Only the first eight array slots are looked at; null slots are skipped, so the list
            // can be shorter than the array.
            for (int i = 0; i < Math.min(8, originals.length); i++)
                if (originals[i] != null) {
                    byte[] bytes = canonical(originals[i]);
                    if (bytes.length > MAX_BYTES) throw new IOException("Cosmetic image exceeds size limit");
                    list.add(new Encoded(bytes));
                }
            encoded = Collections.unmodifiableList(list);
        }
        /**
         * True only after prepare has run and every Encoded is marked uploaded; an empty list
         * counts as ready.
         */
        boolean ready() {
            if (encoded == null) return false;
            for (Encoded e : encoded) if (!e.uploaded) return false;
            return true;
        }
    }

    static final class Texture {
        final ResourceLocation id; final int bytes;
        Texture(ResourceLocation id, int bytes) { this.id = id; this.bytes = bytes; }
    }

    /**
     * The third argument selects access order, so iteration starts with the least recently used
     * entry and each get in texture() moves that entry to the end.
     */
    private static final LinkedHashMap<String, Texture> TEXTURES = new LinkedHashMap<String, Texture>(32, 0.75f, true);
    /**
     * Sum of the bytes values of all entries in TEXTURES, kept in step by install and clear.
     */
    private static int memory;

    private SharedImages() {}

    /** Scales down to at most 512 px and re-encodes as PNG. */
    static byte[] canonical(BufferedImage original) throws IOException {
        // The longer side is brought to 512 and smaller images are never enlarged: 1024 x 256
        // gives scale 0.5 and 512 x 128, while 300 x 200 keeps scale 1.
        double scale = Math.min(1.0, 512.0 / Math.max(original.getWidth(), original.getHeight()));
        int w = Math.max(1, (int) Math.round(original.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(original.getHeight() * scale));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Src replaces destination pixels, so source alpha is copied as-is instead of being
        // blended.
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(original, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Validates framing and pixel budget before ImageIO allocates a bitmap. */
    static BufferedImage decode(String expected, String encoded) throws IOException {
        // Base64 of MAX_BYTES takes 800,000 characters, so anything over 820,000 is rejected
        // before decoding.
        if (!expected.matches("[a-f0-9]{64}") || encoded.length() > 820_000)
            throw new IOException("Invalid image reference");
        byte[] bytes;
        try { bytes = Base64.getDecoder().decode(encoded); }
        catch (IllegalArgumentException ex) { throw new IOException("Invalid PNG encoding"); }
        // At least 24 bytes are needed for the signature and the IHDR width and height read below;
        // the hash comparison ties the payload to the expected reference.
        if (bytes.length < 24 || bytes.length > MAX_BYTES || !hex(bytes).equals(expected))
            throw new IOException("Image hash mismatch");
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        for (int i = 0; i < 8; i++) if (bytes[i] != sig[i]) throw new IOException("Not a PNG");
        if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R')
            throw new IOException("Invalid PNG header");
        // Bytes 16 to 19 and 20 to 23 are the IHDR width and height, read big-endian as ByteBuffer
        // does by default.
        int w = ByteBuffer.wrap(bytes, 16, 4).getInt(), h = ByteBuffer.wrap(bytes, 20, 4).getInt();
        // Dimensions are checked here so an oversized header is refused before ImageIO allocates
        // the bitmap.
        if (w < 1 || h < 1 || w > 512 || h > 512 || (long) w * h > 262_144)
            throw new IOException("Image dimensions exceed limit");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Unreadable PNG");
        return image;
    }

    static String hex(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder s = new StringBuilder(64);
            // Masking with 255 prints each signed byte as two lowercase hex digits, giving the
            // 64-character form decode matches.
            for (byte b : hash) s.append(String.format(Locale.ROOT, "%02x", b & 255));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static ResourceLocation texture(String hash) {
        Texture t = TEXTURES.get(hash);
        return t == null ? null : t.id;
    }

    /**
     * Returns a copy, so callers can iterate it while install or clear change the map.
     */
    static Set<String> loaded() { return new HashSet<String>(TEXTURES.keySet()); }

    /** Uploads the image, evicting least recently used textures beyond the count and memory limits. */
    static void install(String hash, BufferedImage image) {
        // containsKey does not count as an access, so an already installed hash keeps its place in
        // the eviction order.
        if (TEXTURES.containsKey(hash)) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Estimated as 4 bytes per pixel; a 512 x 512 image counts 1,048,576 bytes.
        int bytes = image.getWidth() * image.getHeight() * 4;
        for (Iterator<Texture> it = TEXTURES.values().iterator();
             (TEXTURES.size() >= MAX_TEXTURES || memory + bytes > MAX_MEMORY) && it.hasNext();) {
            Texture old = it.next();
            // The evicted id is passed to the texture call before its entry is removed from the
            // map.
            mc.func_110434_K().func_147645_c(old.id);
            memory -= old.bytes;
            it.remove();
        }
        ResourceLocation id = mc.func_110434_K().func_110578_a("ascend_shared_" + hash, new DynamicTexture(image));
        TEXTURES.put(hash, new Texture(id, bytes));
        memory += bytes;
    }

    static void clear() {
        Minecraft mc = Minecraft.func_71410_x();
        for (Texture t : TEXTURES.values()) mc.func_110434_K().func_147645_c(t.id);
        TEXTURES.clear();
        memory = 0;
    }

    static ResourceLocation cape(SharedLook look, long now) {
        // A reward cape takes precedence over uploaded frames; its colour is the "capes" entry or
        // -1 when none was sent.
        if (!look.capeReward.isEmpty())
            return RewardCapes.texture(look.capeReward, now, RewardEffects.motion(),
                    look.colors.containsKey("capes") ? look.colors.get("capes") : -1);
        if (look.capeFrames.isEmpty()) return null;
        // Frames advance every 200 ms: at now = 1000 with three frames, 1000 / 200 = 5 and 5 % 3
        // gives frame 2; without motion frame 0 is shown.
        int frame = RewardEffects.motion() ? (int) ((now / 200L) % look.capeFrames.size()) : 0;
        ResourceLocation tex = texture(look.capeFrames.get(frame));
        // Falls back to the first frame when the chosen one is not installed yet, and returns null
        // if that is missing too.
        return tex != null ? tex : texture(look.capeFrames.get(0));
    }
}
