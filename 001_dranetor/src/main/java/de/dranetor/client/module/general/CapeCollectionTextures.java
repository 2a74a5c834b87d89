/*
 * Loads 512x256 cape atlases from classpath resources, with one PNG per frame, caches them per
 * design index and picks the frame for a game tick. styled builds a recoloured copy of a design's
 * first frame: grey with a padlock when locked, otherwise with accent-colour swaps, up to eight
 * stars and a short tag. The padlock and decorations are drawn at two horizontal offsets. Both
 * methods return null for an unknown design or a missing resource.
 */
package de.dranetor.client.module.general;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Lädt Cape-Texturen aus den Ressourcen und erzeugt gestaltete Varianten; gesperrte Capes werden grau mit Schloss gezeichnet. */
final class CapeCollectionTextures {
    private CapeCollectionTextures() {
    }

    /**
     * The array index is the design number, and each name forms resource paths of the form
     * "<id>_<frame>.png".
     */
    private static final String[] IDS = {"Navy", "Feuer", "Galaxie", "Bedwars", "Schwarz-Gold", "Regenbogen-animiert",
            "Galaxie-animiert", "Lava-animiert", "Polarlicht-animiert", "Drachenschuppen", "Kirschbluete", "Ozean-animiert",
            "Gewitter-animiert", "Ascend", "Saison-Cape-Ranked", "Turnier-Champion", "Event-Cape", "Clan-Cape", "Wegbereiter",
            "Rollen-Cape", "Clutch-Meister", "Brueckenbauer", "Tagessieger", "Gruselwoche"};
    /**
     * The cache is keyed by design index and filled only after every frame of a design has loaded.
     */
    private static final Map<Integer, BufferedImage[]> CACHE = new HashMap<>();

    /** Animierte Designs bestehen aus 8 Frames, alle anderen aus einem. */
    static boolean animated(int design) {
        return design == 5 || design == 6 || design == 7 || design == 8 || design == 11 || design == 12 || design == 23;
    }

    /** Liefert das Frame zum Tick (4 Ticks pro Frame) oder {@code null}, wenn das Design unbekannt oder nicht vorhanden ist. */
    static BufferedImage frame(int design, long tick) {
        // An out-of-range design returns null before the cache is touched.
        if (design < 0 || design >= IDS.length) {
            return null;
        }
        BufferedImage[] frames = CACHE.get(design);
        if (frames == null) {
            frames = new BufferedImage[animated(design) ? 8 : 1];
            for (int i = 0; i < frames.length; i++) {
                String path = "/assets/bwclient/cosmetics/capes/" + IDS[design] + "_" + i + ".png";
                try (InputStream in = CapeCollectionTextures.class.getResourceAsStream(path)) {
                    if (in == null) {
                        // A missing frame abandons the load without caching, so the lookup is
                        // tried again on the next call.
                        return null;
                    }
                    frames[i] = ImageIO.read(in);
                    // An image that does not decode or has other dimensions throws instead of
                    // returning null. The pixel loops in styled rely on exactly 512x256.
                    if (frames[i] == null || frames[i].getWidth() != 512 || frames[i].getHeight() != 256) {
                        throw new IllegalArgumentException("Invalid cape atlas: " + path);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cape collection not readable", e);
                }
            }
            CACHE.put(design, frames);
        }
        // Example: tick 37 on an eight-frame design gives 37/4=9, and 9%8=1, so frame 1 is used.
        // Negative ticks count as 0, and single-frame designs always use index 0.
        return frames[(int) (Math.max(0, tick) / 4L % frames.length)];
    }

    /** Färbt ein Cape je nach Freischaltung, Akzentfarbe, Sternen und Tag um; ohne Änderungen wird das Original geliefert. */
    static BufferedImage styled(int design, boolean unlocked, int accent, int stars, String tag) {
        // Animated designs are styled from frame 0 only, so the result is a still image.
        BufferedImage source = frame(design, 0L);
        if (source == null) {
            return null;
        }
        // A negative accent means no accent. With nothing to change, the cached image itself is
        // returned and shared with callers.
        if (unlocked && accent < 0 && stars <= 0 && (tag == null || tag.isEmpty())) {
            return source;
        }
        BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 512; x++) {
                int rgb = source.getRGB(x, y);
                int a = rgb >>> 24;
                int r = rgb >> 16 & 255;
                int g = rgb >> 8 & 255;
                int b = rgb & 255;
                // Fully transparent pixels are copied with their colour unchanged.
                if (a != 0) {
                    if (!unlocked) {
                        // Weighted grey 3:6:1 over 10, then darkened to two thirds. For example,
                        // white 255,255,255 gives 255 and then 170.
                        int gray = (r * 3 + g * 6 + b) / 10 * 2 / 3;
                        r = gray;
                        g = gray;
                        b = gray;
                    } else if (accent >= 0 && (Math.abs(r - 180) < 12 && Math.abs(g - 227) < 12 && Math.abs(b - 231) < 12
                            || Math.abs(r - 104) < 12 && Math.abs(g - 183) < 12 && Math.abs(b - 202) < 12)) {
                        // Pixels near the brighter reference colour get the full accent and the
                        // others get 72%. For example, accent red 255 becomes 183.
                        float brightness = r > 150 ? 1.0F : 0.72F;
                        r = (int) ((accent >> 16 & 255) * brightness);
                        g = (int) ((accent >> 8 & 255) * brightness);
                        b = (int) ((accent & 255) * brightness);
                    }
                }
                image.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int ox : new int[]{8, 96}) {
            if (!unlocked) {
                // Schloss-Symbol
                graphics.setColor(new Color(0x152632));
                graphics.fillRoundRect(ox + 20, 52, 40, 42, 5, 5);
                graphics.setColor(new Color(0xB1BDC7));
                graphics.setStroke(new BasicStroke(3));
                graphics.drawArc(ox + 30, 56, 20, 23, 0, 180);
                graphics.fillRoundRect(ox + 27, 69, 26, 19, 3, 3);
                graphics.setColor(new Color(0x263C4B));
                graphics.fillRect(ox + 39, 75, 3, 7);
            } else {
                graphics.setColor(new Color(accent < 0 ? 0xE6C578 : accent));
                // The star count is clamped to 0–8. Example: count 3 puts 4-pixel diamonds at x =
                // ox+28, ox+36 and ox+44, spanning y 18–22.
                int count = Math.min(8, Math.max(0, stars));
                for (int i = 0; i < count; i++) {
                    int x = ox + 40 - count * 4 + i * 8;
                    graphics.fillPolygon(new int[]{x, x + 2, x + 4, x + 2}, new int[]{20, 18, 20, 22}, 4);
                }
                if (tag != null && !tag.isEmpty()) {
                    // Everything except letters, digits, underscore and hyphen is removed, then
                    // the text is cut to 8 characters. A tag that is stripped to nothing draws an
                    // empty string.
                    String text = tag.replaceAll("[^\\p{L}\\p{N}_-]", "");
                    if (text.length() > 8) {
                        text = text.substring(0, 8);
                    }
                    graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
                    int width = graphics.getFontMetrics().stringWidth(text);
                    // The text is centred on ox+40 by its measured width, with its baseline at y
                    // 110.
                    graphics.drawString(text, ox + 40 - width / 2, 110);
                }
            }
        }
        graphics.dispose();
        return image;
    }
}
