/*
 * Turns one skin part into small boxes, one for each pixel whose alpha reaches MIN_ALPHA, placed
 * just outside the part's six faces. For each face, build finds its pixel block in the unfolded
 * texture layout, maps each pixel to a box of thickness t lying along that face, and records which
 * sides of the box to draw. visible uses the STEP table to find the neighbouring pixel on the same
 * face, so inner sides between opaque pixels are skipped.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Converts opaque skin pixels into voxel prisms. */
public final class SkinReliefMesh {
    /**
     * Indexed by face and side number: 0 and 1 point along -z and +z, 2 and 3 along -x and +x, 4
     * and 5 along -y and +y.
     */
    public static final float[][] NORMALS = {{0,0,-1},{0,0,1},{-1,0,0},{1,0,0},{0,-1,0},{0,1,0}};
    public static final float HEAD_DEPTH = 0.90f;
    public static final float BODY_DEPTH = 0.60f;
    /**
     * Pixels with alpha below this produce no box and count as empty neighbours.
     */
    static final int MIN_ALPHA = 26;

    /**
     * A box given by its corner and size, plus the pixel colour, a texture coordinate at the pixel
     * centre, and a bit mask of sides to draw.
     */
    public static final class Voxel {
        public final float x, y, z, dx, dy, dz, u, v; public final int color, faces;
        Voxel(float x,float y,float z,float dx,float dy,float dz,int color,float u,float v,int faces){this.x=x;this.y=y;this.z=z;this.dx=dx;this.dy=dy;this.dz=dz;this.color=color;this.u=u;this.v=v;this.faces=faces;}
        public boolean draws(int face){return (faces>>face&1)!=0;}
    }

    private SkinReliefMesh() {}

    public static List<Voxel> build(BufferedImage image, int part, boolean slim) {
        if (!LoadedSkinPixels.valid(image) || part < 0 || part > 5) throw new IllegalArgumentException("Skin geometry");
        // A 32-pixel-tall image only has layout for part 0, so every other part yields an empty
        // list.
        if (image.getHeight() == 32 && part != 0) return Collections.emptyList();
        // Part 0 is 8×8×8, part 1 is 8×12×4, parts 2 and 3 are 4 wide or 3 when slim, and the rest
        // are 4×12×4.
        int w = part == 0 || part == 1 ? 8 : slim && (part == 2 || part == 3) ? 3 : 4, h = part == 0 ? 8 : 12, d = part == 0 ? 8 : 4;
        int[][] uv = {{32,0},{16,32},{40,32},{48,48},{0,32},{0,48}};
        float bx = part == 0 || part == 1 ? -4 : part == 2 ? slim ? -2 : -3 : part == 3 ? -1 : -2, by = part == 0 ? -8 : part==2||part==3 ? -2 : 0, bz = part==0 ? -4 : -2;
        float t = part == 0 ? HEAD_DEPTH : BODY_DEPTH, th = image.getHeight();
        List<Voxel> result = new ArrayList<Voxel>();
        for (int face = 0; face < 6; face++) {
            int fw = face < 2 ? w : face < 4 ? d : w, fh = face < 4 ? h : d;
            // Offsets follow the unfolded box layout; for part 0, face 1 starts at u=32+8+8+8=56
            // and v=0+8=8.
            int u = uv[part][0] + (face==0?d:face==1?d+w+d:face==2?0:face==3?d+w:face==4?d:d+w);
            int v = uv[part][1] + (face < 4 ? d : 0);
            for (int py = 0; py < fh; py++) for (int px = 0; px < fw; px++) {
                int color = image.getRGB(u+px, v+py); if ((color >>> 24) < MIN_ALPHA) continue;
                int cx, cz; float x0,x1,y0,y1,z0,z1;
                switch (face) {
                    case 0: cx=px; cz=-1; x0=bx+cx; x1=x0+1; y0=by+py; y1=y0+1; z0=bz-t; z1=bz; break;
                    // Faces 1 and 2 run the pixel column backwards so the texture is not mirrored
                    // on the far side.
                    case 1: cx=w-px-1; cz=-1; x0=bx+cx; x1=x0+1; y0=by+py; y1=y0+1; z0=bz+d; z1=z0+t; break;
                    case 2: cx=-1; cz=d-px-1; x0=bx-t; x1=bx; y0=by+py; y1=y0+1; z0=bz+cz; z1=z0+1; break;
                    case 3: cx=-1; cz=px; x0=bx+w; x1=x0+t; y0=by+py; y1=y0+1; z0=bz+cz; z1=z0+1; break;
                    case 4: cx=px; cz=d-py-1; x0=bx+cx; x1=x0+1; y0=by-t; y1=by; z0=bz+cz; z1=z0+1; break;
                    default: cx=px; cz=py; x0=bx+cx; x1=x0+1; y0=by+h; y1=y0+t; z0=bz+cz; z1=z0+1; break;
                }
                // Edge columns stretch by t so the shells of neighbouring faces meet at the
                // corners; for part 0, face 0 at px=0 gives x0=-4-0.9=-4.9.
                if (cx == 0) x0 -= t; if (cx == w - 1) x1 += t;
                // Only top and bottom boxes also stretch along z, because front and back already
                // cover the corners in z.
                if (face >= 4) { if (cz == 0) z0 -= t; if (cz == d - 1) z1 += t; }
                int faces = 0; for (int side=0; side<6; side++) if (visible(image, face, side, u, v, px, py, fw, fh)) faces |= 1<<side;
                // Samples at the pixel centre, normalised by 64 across and by the real image
                // height down, so 32- and 64-tall skins both map correctly.
                result.add(new Voxel(x0,y0,z0,x1-x0,y1-y0,z1-z0,color,(u+px+.5f)/64f,(v+py+.5f)/th,faces));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * For each face and each side on another axis, the pixel step within that face that reaches
     * the neighbour in that direction.
     */
    private static final int[][][] STEP = new int[6][6][];
    static {
        STEP[0][2]=new int[]{-1,0};STEP[0][3]=new int[]{1,0};STEP[0][4]=new int[]{0,-1};STEP[0][5]=new int[]{0,1};
        STEP[1][2]=new int[]{1,0};STEP[1][3]=new int[]{-1,0};STEP[1][4]=new int[]{0,-1};STEP[1][5]=new int[]{0,1};
        STEP[2][0]=new int[]{1,0};STEP[2][1]=new int[]{-1,0};STEP[2][4]=new int[]{0,-1};STEP[2][5]=new int[]{0,1};
        STEP[3][0]=new int[]{-1,0};STEP[3][1]=new int[]{1,0};STEP[3][4]=new int[]{0,-1};STEP[3][5]=new int[]{0,1};
        STEP[4][0]=new int[]{0,1};STEP[4][1]=new int[]{0,-1};STEP[4][2]=new int[]{-1,0};STEP[4][3]=new int[]{1,0};
        STEP[5][0]=new int[]{0,-1};STEP[5][1]=new int[]{0,1};STEP[5][2]=new int[]{-1,0};STEP[5][3]=new int[]{1,0};
    }
    static boolean visible(BufferedImage image, int face, int side, int u, int v, int px, int py, int fw, int fh) {
        // Of the two sides on the face's own axis, only the outward one is drawn, so face 0 draws
        // side 0 and never side 1.
        if (side / 2 == face / 2) return side == face;
        int[] step = STEP[face][side]; int nx = px + step[0], ny = py + step[1];
        // A side is drawn when its neighbour lies off the face or is too transparent; pixels on
        // the adjoining faces are never checked.
        return nx < 0 || ny < 0 || nx >= fw || ny >= fh || (image.getRGB(u+nx, v+ny) >>> 24) < MIN_ALPHA;
    }
}
