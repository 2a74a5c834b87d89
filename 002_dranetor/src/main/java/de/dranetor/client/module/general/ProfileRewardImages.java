/*
 * Produces AWT images of banner and frame rewards for code that paints with Graphics2D. Art is
 * read once per id from the profile reward textures and cached in IMAGES. The "inselbauer" banner
 * is instead rebuilt from the player's saved island whenever the chosen slot or the save file's
 * modification time changes. banner() and frame() paint that art into a w by h area, frame() also
 * adds the clan crest or ranked outline, and frameContext() renders only those overlays onto a
 * transparent image.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;

public final class ProfileRewardImages {
    private static final Map<String, BufferedImage> IMAGES = new LinkedHashMap<>();
    private static BufferedImage ownIsland;
    /**
     * Long.MIN_VALUE and slot -1 act as "nothing built yet", so the first call for the island
     * always rebuilds.
     */
    private static long islandStamp = Long.MIN_VALUE;
    private static int islandSlot = -1;

    private ProfileRewardImages() { }

    public static synchronized BufferedImage image(String id) {
        // Only banner and frame art have images; every other type returns null, which banner() and
        // frame() treat as "draw nothing".
        if (!"banner".equals(ProfileRewardCatalog.type(id)) && !"rahmen".equals(ProfileRewardCatalog.type(id))) return null;
        if ("inselbauer".equals(id)) {
            int slot = TrainingCamp.islandSlot(); File file = IslandEditor.file(slot); long stamp = file.lastModified();
            // The island is redrawn only when the slot or the file timestamp differs from the last
            // build; otherwise the cached picture is returned.
            if (slot != islandSlot || stamp != islandStamp) {
                // With an empty island, the picture from ProfileRewardArt is returned without any
                // changes.
                islandSlot = slot; islandStamp = stamp; ownIsland = ProfileRewardArt.image(id, 0); List<IslandEditor.Cell> blocks = IslandEditor.load(slot);
                if (!blocks.isEmpty()) {
                    // Clears the full 640x160 banner area to a dark background before painting
                    // blocks.
                    Graphics2D g = ownIsland.createGraphics(); g.setColor(new Color(13, 23, 42)); g.fillRect(0, 0, 640, 160);
                    // Sorting by s + f + 5y paints cells further back and lower first, so nearer
                    // or higher cells cover them; for example (s=2, f=2, y=0) has key 4 and is
                    // drawn before (0, 0, 1), which has key 5.
                    blocks.sort((a, b) -> Integer.compare(a.s + a.f + a.y * 5, b.s + b.f + b.y * 5));
                    for (IslandEditor.Cell c : blocks) {
                        // Cells outside this box would fall off the banner, so they are skipped.
                        if (c.f < -10 || c.f > 8 || c.s < -8 || c.s > 8 || c.y < -4 || c.y > 12) continue;
                        // Isometric projection: each step in s or f moves 10 px sideways and 3 px
                        // down, and each level of y moves 6 px up. For example s=2, f=-1, y=1
                        // lands at x=340, y=87. The grey-blue colour stays when the block lookup
                        // fails.
                        int x = 310 + (c.s - c.f) * 10, y = 90 + (c.s + c.f) * 3 - c.y * 6, color = 0x8DA4B4; Block block = Block.func_149729_e(c.id);
                        // A meta value that the block rejects with IllegalArgumentException leaves
                        // the default colour in place.
                        if (block != null) try { color = block.func_180659_g(block.func_176203_a(c.meta)).field_76291_p; } catch (IllegalArgumentException ignored) { }
                        // Each cell is a small cube: the top diamond uses the base colour, the
                        // left face is darker, and the right face is darker again.
                        g.setColor(new Color(color)); g.fillPolygon(new int[]{x, x + 10, x, x - 10}, new int[]{y - 3, y, y + 3, y}, 4); g.setColor(new Color(color).darker()); g.fillPolygon(new int[]{x - 10, x, x, x - 10}, new int[]{y, y + 3, y + 9, y + 6}, 4); g.setColor(new Color(color).darker().darker()); g.fillPolygon(new int[]{x, x + 10, x + 10, x}, new int[]{y + 3, y, y + 6, y + 9}, 4);
                    }
                    g.dispose();
                }
            }
            return ownIsland;
        }
        // The cached image is reused when present. An IOException while reading becomes an
        // IllegalStateException naming the id. The island picture never enters this cache.
        BufferedImage image = IMAGES.get(id); if (image == null) try (InputStream in = ProfileRewardImages.class.getResourceAsStream("/assets/bwclient/textures/rewards/profile/" + id + ".png")) { image = ImageIO.read(in); IMAGES.put(id, image); } catch (IOException e) { throw new IllegalStateException("Missing profile art: " + id, e); }
        return image;
    }

    public static void banner(Graphics2D g, int w, int h, String id) {
        BufferedImage im = image(id); if (im == null) return;
        // The strip is at most 180 px tall and otherwise one fifth of the height (h=600 gives
        // 120); the 640x160 source is stretched into it and then dimmed by a translucent black
        // layer.
        int bh = Math.min(180, h / 5); g.drawImage(im, 0, 0, w, bh, 0, 0, 640, 160, null); g.setColor(new Color(0, 0, 0, 125)); g.fillRect(0, 0, w, bh);
    }

    public static void frame(Graphics2D g, int w, int h, String id) {
        BufferedImage im = image(id); if (im == null) return;
        // Nine-slice layout: 32 px source corners of the 128x128 art become 48 px corners inset by
        // 8 px. For example w=400 gives columns at 8, 56, 344 and 392.
        int[] sx = {0, 32, 96, 128}, dx = {8, 56, w - 56, w - 8}, dy = {8, 56, h - 56, h - 8};
        // The centre cell (row 1, col 1) is skipped, so the area inside the frame stays unpainted.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) if (row != 1 || col != 1) g.drawImage(im, dx[col], dy[row], dx[col + 1], dy[row + 1], sx[col], sx[row], sx[col + 1], sx[row + 1], null);
        if ("clan_held".equals(id) && !FriendsOnline.clanCrest().isEmpty()) {
            BufferedImage crest = ClanCrest.render(new JsonParser().parse(FriendsOnline.clanCrest()).getAsJsonObject());
            g.drawImage(crest, w / 2 - 25, 12, 50, 60, null);
        }
        if ("platziert".equals(id)) {
            Ranked.State state = Ranked.get();
            // Placed players get their tier colour; otherwise a light grey is used. The alpha flag
            // keeps the alpha bits of the colour.
            g.setColor(new Color(state != null && state.placed() ? Ranked.COLOR[Ranked.tier(state.rating)] : 0xFFB8C4D2, true));
            g.setStroke(new BasicStroke(3)); g.drawRoundRect(8, 8, w - 16, h - 16, 12, 12);
        }
    }

    public static BufferedImage frameContext(String id) {
        // Only the overlays go onto this transparent 128x128 image, not the frame art itself, so
        // the caller has to combine the two.
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics();
        if ("clan_held".equals(id) && !FriendsOnline.clanCrest().isEmpty()) g.drawImage(ClanCrest.render(new JsonParser().parse(FriendsOnline.clanCrest()).getAsJsonObject()), 47, 0, 34, 41, null);
        if ("platziert".equals(id)) {
            Ranked.State state = Ranked.get();
            g.setColor(new Color(state != null && state.placed() ? Ranked.COLOR[Ranked.tier(state.rating)] : 0xFFB8C4D2, true));
            g.setStroke(new BasicStroke(3f)); g.drawRoundRect(5, 5, 118, 118, 12, 12);
        }
        g.dispose(); return image;
    }
}
