/*
 * Builds 64×64 skin images from a base plus up to eight overlay layers and renders small front or
 * back preview figures. A SkinLayers instance holds the base and an ordered layer list. compose()
 * returns a new image with the visible layers painted in list order, and close() flushes every
 * image and empties the list. The static helpers garment() and mannequin() work alone: one paints
 * a solid overlay for use as a layer, and the other samples a skin into a 48×64 preview.
 */
package de.dranetor.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Layered avatar preview. The composite is never written to the live skin by
 *  this class. */
public final class SkinLayers {
    public static final class Layer {
        public final String name;
        public final BufferedImage image;
        /**
         * Hidden layers stay in the list but are skipped by compose().
         */
        public boolean visible = true;

        public Layer(String name, BufferedImage image) {
            this.name = name;
            this.image = ImageEdits.copy(image);
        }
    }

    private BufferedImage base;
    public final List<Layer> layers = new ArrayList<>();

    public SkinLayers(BufferedImage live) { setBase(live); }

    public void setBase(BufferedImage live) {
        // Checked before the old base is flushed, so a rejected image leaves the current base in
        // place.
        if (live.getWidth() != 64 || live.getHeight() != 64)
            throw new IllegalArgumentException("A 64×64 skin is required");
        if (base != null) base.flush();
        base = ImageEdits.copy(live);
    }

    public void add(String name, BufferedImage layer) {
        // The eight-layer cap is checked before adding, so the ninth add throws and the list is
        // unchanged.
        if (layer.getWidth() != 64 || layer.getHeight() != 64 || layers.size() >= 8)
            throw new IllegalArgumentException("Up to eight 64×64 layers");
        layers.add(new Layer(name, layer));
    }

    public BufferedImage compose() {
        BufferedImage out = ImageEdits.copy(base);
        Graphics2D g = out.createGraphics();
        try {
            g.setComposite(AlphaComposite.SrcOver);
            // SrcOver with list order means later layers cover earlier ones wherever their alpha
            // allows.
            for (Layer layer : layers) if (layer.visible) g.drawImage(layer.image, 0, 0, null);
        } finally { g.dispose(); }
        return out;
    }

    public void close() {
        base.flush();
        for (Layer layer : layers) layer.image.flush();
        layers.clear();
    }

    /**
     * Paints a flat colour into overlay regions of the 64×64 skin layout. Kind 0 fills the body
     * and arm overlay areas, kind 1 the two leg overlay areas, and any other kind the head overlay
     * area. Slim narrows each arm strip from 16 to 14 pixels. A fixed light colour then adds small
     * detail marks.
     */
    public static BufferedImage garment(int kind, int rgba, boolean slim) {
        BufferedImage out = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setColor(new Color(rgba, true));
            if (kind == 0) {
                g.fillRect(16, 32, 24, 16); g.fillRect(40, 32, slim ? 14 : 16, 16);
                g.fillRect(48, 48, slim ? 14 : 16, 16);
                g.setColor(new Color(0xFFDCE5EC, true));
                g.fillRect(23, 36, 2, 12); g.fillRect(21, 37, 1, 2); g.fillRect(26, 37, 1, 2);
            } else if (kind == 1) {
                g.fillRect(0, 32, 16, 16); g.fillRect(0, 48, 16, 16);
                g.setColor(new Color(0xFFDCE5EC, true));
                g.fillRect(4, 43, 4, 1); g.fillRect(4, 59, 4, 1);
            } else { g.fillRect(32, 0, 32, 8); g.fillRect(32, 8, 32, 2); g.fillRect(48, 8, 8, 3); }
        } finally { g.dispose(); }
        return out;
    }

    /** Small composited mannequin; the live skin is sampled only. */
    public static BufferedImage mannequin(BufferedImage skin, boolean back, boolean slim) {
        BufferedImage out = new BufferedImage(48, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            // Scales each source region of the skin by two; an 8×8 head face becomes 16×16 at
            // (16,1). The head overlay is drawn second, so it covers the base head.
            part(g, skin, 16, 1, 16, 16, back ? 24 : 8, 8, 8, 8);
            part(g, skin, 16, 1, 16, 16, back ? 56 : 40, 8, 8, 8);
            part(g, skin, 16, 17, 16, 24, back ? 32 : 20, 20, 8, 12);
            part(g, skin, 16, 17, 16, 24, back ? 32 : 20, 36, 8, 12);
            // Arms are 3 pixels wide for slim skins and 4 otherwise. On the front view the arm
            // starts at 16-2·aw so it meets the body's left edge at x=16.
            int aw = slim ? 3 : 4;
            part(g, skin, back ? 32 : 16 - aw * 2, 17, aw * 2, 24, back ? (slim ? 51 : 52) : 44, 20, aw, 12);
            part(g, skin, back ? 32 : 16 - aw * 2, 17, aw * 2, 24, back ? (slim ? 51 : 52) : 44, 36, aw, 12);
            part(g, skin, back ? 16 - aw * 2 : 32, 17, aw * 2, 24, back ? (slim ? 43 : 44) : 36, 52, aw, 12);
            part(g, skin, back ? 16 - aw * 2 : 32, 17, aw * 2, 24, back ? (slim ? 59 : 60) : 52, 52, aw, 12);
            part(g, skin, back ? 24 : 16, 41, 8, 24, back ? 12 : 4, 20, 4, 12);
            part(g, skin, back ? 24 : 16, 41, 8, 24, back ? 12 : 4, 36, 4, 12);
            part(g, skin, back ? 16 : 24, 41, 8, 24, back ? 28 : 20, 52, 4, 12);
            part(g, skin, back ? 16 : 24, 41, 8, 24, back ? 12 : 4, 52, 4, 12);
        } finally { g.dispose(); }
        return out;
    }

    /**
     * The first four numbers are the destination rectangle in the preview and the last four the
     * source rectangle in the skin, matching drawImage's dest-then-source corner order.
     */
    private static void part(Graphics2D g, BufferedImage s, int bx, int by, int bw, int bh,
            int sx, int sy, int sw, int sh) {
        g.drawImage(s, bx, by, bx + bw, by + bh, sx, sy, sx + sw, sy + sh, null);
    }
}
