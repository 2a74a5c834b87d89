/*
 * Draws the pixel art for reward capes into a 64×32 ARGB image. image() looks up the id's position
 * in RewardCosmetics.CAPES and fills the background with the BASE colour at that position. It then
 * draws the same motif() into two 10×16 panels, offset to (1,1) and (12,1). Capes with more than
 * one frame also get three star pixels whose positions depend on the frame number. An unknown id
 * throws IllegalArgumentException before anything is drawn.
 */
package de.dranetor.client.module.general;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Deterministische, zweimal identische Mini-Motive. */
public final class RewardCapeArt {
    /**
     * Background colours in the same order as RewardCosmetics.CAPES; both arrays hold twelve
     * entries, so every cape index has exactly one colour.
     */
    private static final int[] BASE = {0x142A64, 0x101C42, 0x430D21, 0x142C38, 0x153146,
            0x526268, 0x242844, 0x1C2440, 0x0E1119, 0x352642, 0x152F57, 0x103C2F};
    private static final int GOLD = 0xFFD166, WHITE = 0xEAF6FF;

    private RewardCapeArt() {}

    private static void color(Graphics2D g, int rgb) { g.setColor(new Color(rgb)); }

    private static void rect(Graphics2D g, int x, int y, int w, int h, int rgb) {
        color(g, rgb); g.fillRect(x, y, w, h);
    }

    private static void line(Graphics2D g, int x, int y, int x2, int y2, int rgb) {
        color(g, rgb); g.drawLine(x, y, x2, y2);
    }

    public static BufferedImage image(String id, int frame) {
        int index = RewardCosmetics.index(RewardCosmetics.CAPES, id);
        if (index < 0) throw new IllegalArgumentException("Unknown cape");
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // The 22×17 fill covers both panels plus their one-pixel borders: panel 0 spans x 1–10,
        // panel 1 spans x 12–21, and both span rows 1–16.
        rect(g, 0, 0, 22, 17, BASE[index]);
        for (int face = 0; face < 2; face++) {
            // A separate child context per panel keeps the first panel's translation from adding
            // onto the second; each one is disposed after its pass.
            Graphics2D f = (Graphics2D) g.create();
            f.translate(face == 0 ? 1 : 12, 1);
            motif(f, index);
            if (RewardCosmetics.capeFrames(id) > 1) {
                // floorMod keeps t in 0–7 even for negative frames; frame -1 gives t 7.
                int t = Math.floorMod(frame, 8);
                for (int star = 0; star < 3; star++) {
                    // For t=3 the stars land at (3,6), (6,11) and (9,0). Only star 0 passes
                    // (3+0)%3==0, so gold pixels go to (2,6) and (3,5).
                    int x = (t + star * 3) % 10, y = (t * 2 + star * 5) % 16;
                    rect(f, x, y, 1, 1, WHITE);
                    if ((t + star) % 3 == 0) {
                        // The x>0 and y>0 guards keep the gold sparks from leaving the panel on
                        // its left or top edge.
                        if (x > 0) rect(f, x - 1, y, 1, 1, GOLD);
                        if (y > 0) rect(f, x, y - 1, 1, 1, GOLD);
                    }
                }
            }
            f.dispose();
        }
        g.dispose();
        return img;
    }

    /**
     * Draws one motif in panel coordinates 0–9 by 0–15. The index comes from image(), which has
     * already rejected unknown ids, so the default branch only throws for an index outside 0–11.
     */
    private static void motif(Graphics2D g, int index) {
        switch (index) {
            case 0: rect(g,3,3,4,4,GOLD); rect(g,4,7,2,3,GOLD); rect(g,2,10,6,2,GOLD);
                line(g,1,3,1,6,WHITE); line(g,8,3,8,6,WHITE); line(g,1,6,3,7,GOLD); line(g,8,6,6,7,GOLD);
                line(g,1,13,4,15,0x63B8EF); line(g,8,13,5,15,0x63B8EF); break;
            case 1: rect(g,1,2,8,7,GOLD); rect(g,2,3,6,6,0x3378B6); line(g,1,9,5,13,GOLD);
                line(g,8,9,5,13,GOLD); rect(g,4,3,2,7,WHITE); rect(g,2,5,6,2,WHITE); break;
            case 2: line(g,1,2,8,11,WHITE); line(g,2,2,8,10,0xAFC8E4); line(g,8,2,1,11,WHITE);
                line(g,7,2,1,10,0xAFC8E4); line(g,0,10,3,12,GOLD); line(g,6,12,9,10,GOLD);
                line(g,1,13,2,12,0xB37E4B); line(g,8,13,7,12,0xB37E4B); break;
            case 3: rect(g,3,1,3,5,0xE6B18E); rect(g,5,5,4,3,0xA66C52); rect(g,4,8,3,6,0xFFD3AF);
                rect(g,0,7,4,3,0xCB8D72); rect(g,3,6,3,3,GOLD); break;
            case 4: for (int i = 0; i < 4; i++) {
                    rect(g,i*2,11-i*2,4,3,i%2==0?0x62D5F2:WHITE); line(g,0,14-i*2,i+1,14-i*2,GOLD);
                } break;
            case 5: for (int y = 1; y < 16; y += 4) line(g,0,y,9,y,0x7F9294);
                rect(g,1,3,8,9,0xB5C1B2); rect(g,2,5,2,2,0xA52D38); rect(g,6,5,2,2,0xA52D38);
                rect(g,4,7,2,3,0x6E7972); line(g,2,11,7,11,0x33413D); break;
            case 6: rect(g,0,0,5,8,0xAE374F); rect(g,5,0,5,8,0x356CB0);
                rect(g,0,8,5,8,0x368E65); rect(g,5,8,5,8,0xD6AB3D); line(g,5,3,5,12,WHITE);
                line(g,1,8,8,8,WHITE); rect(g,4,7,3,3,GOLD); break;
            case 7: line(g,2,2,2,6,WHITE); line(g,0,4,4,4,WHITE); line(g,6,6,8,2,0x78D492);
                // One pixel in the background colour cuts a hole into the orange square.
                rect(g,7,3,2,2,0x78D492); rect(g,0,10,4,4,0xEE9340); rect(g,1,11,1,1,BASE[index]);
                rect(g,6,10,3,3,GOLD); line(g,7,8,7,14,GOLD); break;
            case 8: rect(g,1,3,8,8,0xC9DAE9); rect(g,2,6,6,4,0x28313D);
                for (int x = 1; x < 9; x += 3) line(g,x,3,x+1,5,0x171B27);
                for (int x = 1; x < 9; x += 2) rect(g,x,13,1,1,WHITE); break;
            // Six 5×5 tiles in two columns and three rows: i%2 picks the column and i/2 picks the
            // row, so i=3 sits at (5,5). Even tiles also get a gold diagonal, which crosses the
            // white one to form an X.
            case 9: { int[] colors = {0x3378B6,0xAE374F,0x368E65,0xD6AB3D,0x7162A3,0xCE8E65};
                for (int i = 0; i < colors.length; i++) { int x=(i%2)*5, y=(i/2)*5;
                    rect(g,x,y,5,5,colors[i]); line(g,x+1,y+1,x+3,y+3,WHITE);
                    if (i % 2 == 0) line(g,x+3,y+1,x+1,y+3,GOLD); } break; }
            case 10: rect(g,1,7,8,6,WHITE); line(g,1,7,5,10,0x5373A6); line(g,8,7,5,10,0x5373A6);
                for (int y = 2; y < 6; y += 2) { line(g,2,y+1,5,y-1,GOLD); line(g,5,y-1,8,y+1,GOLD); } break;
            case 11: rect(g,0,3,5,9,WHITE); rect(g,5,4,5,9,0xC8E4D4);
                line(g,5,4,5,13,GOLD); line(g,1,5,3,5,0x386F5B); line(g,1,7,3,7,0x386F5B);
                line(g,7,6,8,6,0x386F5B); rect(g,7,9,1,4,GOLD); break;
            default: throw new IllegalArgumentException("cape");
        }
    }
}
