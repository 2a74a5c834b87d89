/*
 * Loads cape atlas frames from classpath PNGs named after a design index, caches them per design
 * and builds styled copies. frame picks one of eight frames for animated designs, or the single
 * frame otherwise. styled starts from frame 0. It then either greys the whole atlas and draws a
 * padlock, or recolours two reference colours to an accent and draws stars and a tag, at two
 * horizontal offsets.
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

/**
 * Loads the bundled 512x256 cape atlases and produces styled variants of them.
 */
final class CapeCollectionTextures {
    private CapeCollectionTextures() {
    }

    private static final String[] IDS = {"Navy","Feuer","Galaxie","Bedwars","Schwarz-Gold",
            "Regenbogen-animiert","Galaxie-animiert","Lava-animiert","Polarlicht-animiert","Drachenschuppen","Kirschbluete","Ozean-animiert","Gewitter-animiert","Ascend","Saison-Cape-Ranked", "Turnier-Champion", "Event-Cape", "Clan-Cape", "Wegbereiter", "Rollen-Cape", "Clutch-Meister", "Brueckenbauer", "Tagessieger", "Gruselwoche"};

    /**
     * Keyed by design index; an entry is stored only after every frame of that design has loaded
     * and passed the size check.
     */
    private static final Map<Integer, BufferedImage[]> CACHE = new HashMap<Integer, BufferedImage[]>();

    static boolean animated(int d) {
        // These seven designs load eight frames each; every other design loads one.
        return d == 5 || d == 6 || d == 7 || d == 8 || d == 11 || d == 12 || d == 23;
    }

    /** Returns the cached frame for {@code design} at {@code tick}, or null if unavailable. */
    static BufferedImage frame(int design, long tick) {
        if (design < 0 || design >= IDS.length) {
            return null;
        }
        BufferedImage[] frames = CACHE.get(Integer.valueOf(design));
        if (frames == null) {
            frames = new BufferedImage[animated(design) ? 8 : 1];
            for (int i = 0; i < frames.length; i++) {
                String path = "/assets/bwclient/cosmetics/capes/"
                        + IDS[design] + "_" + i + ".png";
                try (InputStream in = CapeCollectionTextures.class.getResourceAsStream(path)) {
                    if (in == null) {
                        // A missing resource returns null before anything is cached, so the load
                        // is tried again on the next call.
                        return null;
                    }
                    frames[i] = ImageIO.read(in);
                    if (frames[i] == null || frames[i].getWidth() != 512
                            || frames[i].getHeight() != 256) {
                        throw new IllegalArgumentException("Invalid cape atlas: " + path);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cape collection not readable", e);
                }
            }
            CACHE.put(Integer.valueOf(design), frames);
        }
        // Frames advance every 4 ticks and loop; tick 37 with 8 frames shows frame 9 % 8 = 1, and
        // negative ticks act as 0.
        return frames[(int) ((Math.max(0L, tick) / 4L) % frames.length)];
    }

    /**
     * Recolours the two badge colours to {@code accent}, greys out locked capes and draws a
     * padlock, otherwise draws the star count and tag on both cape faces.
     */
    static BufferedImage styled(int design, boolean unlocked, int accent, int stars, String tag) {
        BufferedImage original = frame(design, 0L);
        if (original == null) {
            return null;
        }
        if (unlocked && accent < 0 && stars <= 0 && (tag == null || tag.isEmpty())) {
            // With nothing to change, the cached frame object itself is returned rather than a
            // copy.
            return original;
        }
        BufferedImage out = new BufferedImage(512, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 512; x++) {
                int p = original.getRGB(x, y);
                int a = p >>> 24, red = (p >> 16) & 255,
                        green = (p >> 8) & 255, blue = p & 255;
                if (a != 0) {
                    if (!unlocked) {
                        // Weighted grey (0.3, 0.6, 0.1) darkened to two thirds; for example
                        // 200,100,50 gives 125 and then 83.
                        int l = ((red * 3 + green * 6 + blue) / 10) * 2 / 3;
                        red = green = blue = l;
                    } else if (accent >= 0 && (Math.abs(red - 180) < 12 && Math.abs(green - 227) < 12
                            && Math.abs(blue - 231) < 12 || Math.abs(red - 104) < 12
                            && Math.abs(green - 183) < 12 && Math.abs(blue - 202) < 12)) {
                        float strength = red > 150 ? 1F : 0.72F;
                        red = (int) (((accent >> 16) & 255) * strength);
                        green = (int) (((accent >> 8) & 255) * strength);
                        blue = (int) ((accent & 255) * strength);
                    }
                }
                // Alpha is kept, and fully transparent pixels are copied without change.
                out.setRGB(x, y, (a << 24) | (red << 16) | (green << 8) | blue);
            }
        }
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int ox : new int[] {8, 96}) {
            if (!unlocked) {
                g.setColor(new Color(0x152632));
                g.fillRoundRect(ox + 20, 52, 40, 42, 5, 5);
                g.setColor(new Color(0xb1bdc7));
                g.setStroke(new BasicStroke(3F));
                g.drawArc(ox + 30, 56, 20, 23, 0, 180);
                g.fillRoundRect(ox + 27, 69, 26, 19, 3, 3);
                g.setColor(new Color(0x263c4b));
                g.fillRect(ox + 39, 75, 3, 7);
            } else {
                g.setColor(new Color(accent < 0 ? 0xe6c578 : accent));
                // Up to eight 4-pixel diamonds sit 8 pixels apart, starting at ox+40-4n; for n=3
                // and ox=8 they start at x=36, 44 and 52.
                int n = Math.min(8, Math.max(0, stars));
                for (int i = 0; i < n; i++) {
                    int x = ox + 40 - n * 4 + i * 8;
                    g.fillPolygon(new int[] {x, x + 2, x + 4, x + 2},
                            new int[] {20, 18, 20, 22}, 4);
                }
                if (tag != null && !tag.isEmpty()) {
                    // Only letters, digits, underscore and hyphen survive, cut to eight characters
                    // and centred on ox+40.
                    String text = tag.replaceAll("[^\\p{L}\\p{N}_-]", "");
                    if (text.length() > 8) {
                        text = text.substring(0, 8);
                    }
                    g.setFont(new Font("Monospaced", Font.BOLD, 12));
                    int w = g.getFontMetrics().stringWidth(text);
                    g.drawString(text, ox + 40 - w / 2, 110);
                }
            }
        }
        g.dispose();
        return out;
    }
}
