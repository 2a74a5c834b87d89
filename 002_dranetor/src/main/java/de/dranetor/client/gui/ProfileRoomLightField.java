/*
 * Records solid and foliage voxels added through box, then turns them into a lighting field. bake
 * samples sunlight and ambient occlusion at the centre of each cell of a smaller 64x24x72 grid and
 * packs both into bytes. sunlight marches nine slightly spread rays toward the sun through the
 * voxels, and ambient checks short axis offsets around the point. Cells are only read by sunlight,
 * ambient and bake, so boxes added after a bake do not change its result.
 */
package de.dranetor.client.gui;

/** Voxel occlusion field baked at runtime for the profile cabin's sun and ambient light. */
public final class ProfileRoomLightField {
    public static final int WIDTH = 64, HEIGHT = 24, DEPTH = 72;
    public static final float SUN_X = -0.52f, SUN_Y = 0.22f, SUN_Z = -0.89f;
    /**
     * Nine x, y, z triples, three floats per lamp.
     */
    public static final float[] LAMPS = { -6.6f, 4.05f, -7.0f, -6.6f, 4.05f, 0.0f, -6.6f, 4.05f, 7.0f,
            6.6f, 4.05f, -7.0f, 6.6f, 4.05f, 0.0f, 6.6f, 4.05f, 7.0f,
            -1.85f, 1.02f, 0.8f, -3.8f, 4.45f, -6.6f, 3.8f, 4.45f, 4.7f };
    /**
     * The occupancy grid spans world x and z from -24 to 24 and y from -2 to 14; a world
     * coordinate is shifted by +24, +2, +24 and multiplied by 4 to get its cell.
     */
    private static final int SIZE = WIDTH * 3, TALL = 64; // 0.25m voxels
    private static final double[][] RAYS = rays();
    private final byte[] cells = new byte[SIZE * TALL * SIZE]; // 0 free, 1 occluder, 2 foliage

    public void box(double x0, double y0, double z0, double x1, double y1, double z1, boolean foliage) {
        // Lower bounds use floor and upper bounds use ceil, so every voxel the box touches is
        // filled; clamping keeps indices inside the grid, and an inverted or fully outside box
        // fills nothing. Example: x0 = -0.1 gives floor(95.6) = 95.
        int ax = clamp((int) Math.floor((x0 + 24) * 4), SIZE), bx = clamp((int) Math.ceil((x1 + 24) * 4), SIZE);
        int ay = clamp((int) Math.floor((y0 + 2) * 4), TALL), by = clamp((int) Math.ceil((y1 + 2) * 4), TALL);
        int az = clamp((int) Math.floor((z0 + 24) * 4), SIZE), bz = clamp((int) Math.ceil((z1 + 24) * 4), SIZE);
        for (int z = az; z < bz; z++) for (int y = ay; y < by; y++) for (int x = ax; x < bx; x++) {
            int index = (z * TALL + y) * SIZE + x;
            // An occluder is never turned back into foliage, but foliage can become an occluder,
            // so overlapping boxes keep the stronger value in either order.
            if (cells[index] != 1) cells[index] = (byte) (foliage ? 2 : 1);
        }
    }

    private static int clamp(int value, int limit) { return Math.max(0, Math.min(limit, value)); }

    /** 0–1 directional sunlight, averaged over the jittered sun rays. */
    public float sunlight(double x, double y, double z) {
        double sum = 0;
        for (double[] r : RAYS) sum += trace(x, y, z, r);
        return (float) (sum / RAYS.length);
    }

    private double trace(double x, double y, double z, double[] r) {
        x += 24; y += 2; z += 24;
        double transmission = 1; int previous = -1;
        // Each step is 0.2 m long, so 250 steps cover 50 m before the ray counts as reaching open
        // sky.
        for (int i = 0; i < 250; i++) {
            x += r[0]; y += r[1]; z += r[2];
            int cx = (int) Math.floor(x * 4), cy = (int) Math.floor(y * 4), cz = (int) Math.floor(z * 4);
            if (cx < 0 || cx >= SIZE || cy < 0 || cy >= TALL || cz < 0 || cz >= SIZE) return transmission;
            int index = (cz * TALL + cy) * SIZE + cx;
            // Steps are shorter than a 0.25 m voxel, so the same cell can be hit twice in a row;
            // skipping the repeat keeps one foliage cell from dimming the ray twice.
            if (index == previous) continue; previous = index;
            if (cells[index] == 1) return 0;
            // Each foliage cell passes 94% of the light; after 60 such cells 0.94^60 ≈ 0.024 falls
            // below 0.025 and the ray counts as fully blocked.
            if (cells[index] == 2 && (transmission *= 0.94) < 0.025) return 0;
        }
        return transmission;
    }

    /** Short enclosed-space probe along the six axis directions for ambient occlusion. */
    public float ambient(double x, double y, double z) {
        double blocked = 0;
        for (int axis = 0; axis < 3; axis++) for (int dir = -1; dir <= 1; dir += 2) for (int i = 1; i <= 3; i++) {
            // Samples sit 0.35, 0.7 and 1.05 m out along each of the six axis directions, weighted
            // 0.86, 0.72 and 0.58; samples outside the grid count as open.
            double distance = i * 0.35, sx = axis == 0 ? dir * distance : 0, sy = axis == 1 ? dir * distance : 0, sz = axis == 2 ? dir * distance : 0;
            int cx = (int) Math.floor((x + 24 + sx) * 4), cy = (int) Math.floor((y + 2 + sy) * 4), cz = (int) Math.floor((z + 24 + sz) * 4);
            if (cx < 0 || cx >= SIZE || cy < 0 || cy >= TALL || cz < 0 || cz >= SIZE) continue;
            byte cell = cells[(cz * TALL + cy) * SIZE + cx];
            blocked += (cell == 1 ? 1.0 : cell == 2 ? 0.3 : 0) * (1 - distance * 0.4);
        }
        // blocked can reach 6 × 2.16 = 12.96, so the result is floored at 0.4; a solid floor alone
        // gives 2.16 and 1 - 2.16/12 = 0.82.
        return (float) Math.max(0.4, 1 - blocked / 12);
    }

    public byte[] bake() throws InterruptedException {
        // Three bytes per cell in z, y, x order: sun, ambient and a zero third byte. The signed
        // byte cast stores 255 as -1, so readers must mask with 0xff.
        byte[] field = new byte[WIDTH * HEIGHT * DEPTH * 3]; int offset = 0;
        for (int z = 0; z < DEPTH; z++) {
            // Interruption is checked once per z slice, so a cancel waits for at most one 64x24
            // slice.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Room light bake cancelled");
            for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH; x++) {
                // Cell centres start at x -8, y 0, z -9 in 0.25 m steps, covering x -8 to 8, y 0
                // to 6 and z -9 to 9, all inside the occupancy grid.
                double wx = -8 + (x + .5) * .25, wy = (y + .5) * .25, wz = -9 + (z + .5) * .25;
                field[offset++] = (byte) Math.round(sunlight(wx, wy, wz) * 255);
                field[offset++] = (byte) Math.round(ambient(wx, wy, wz) * 255);
                field[offset++] = 0;
            }
        }
        return field;
    }

    private static double[][] rays() {
        double[][] result = new double[9][3]; int index = 0;
        // (ax, az) is the horizontal unit vector perpendicular to the sun's horizontal direction,
        // used to spread rays sideways.
        double horizontal = Math.hypot(SUN_X, SUN_Z), ax = -SUN_Z / horizontal, az = SUN_X / horizontal;
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            double x = SUN_X + ax * a * .035, y = SUN_Y + b * .035, z = SUN_Z + az * a * .035;
            double length = Math.sqrt(x * x + y * y + z * z);
            // Each ray is scaled to length 0.2, the step that trace adds per iteration; the 3x3
            // offsets give nine rays, the centre one pointing straight at the sun.
            result[index++] = new double[] { x / length * .2, y / length * .2, z / length * .2 };
        }
        return result;
    }
}
