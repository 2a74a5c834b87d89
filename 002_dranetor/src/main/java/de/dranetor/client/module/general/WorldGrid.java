/*
 * Maps world coordinates onto a square grid centred on a block and sorts light levels into three
 * colour bands; every method is static and keeps no state, so callers can use them in any order.
 */
package de.dranetor.client.module.general;

/**
 * Grid arithmetic shared by the live map and the light map: where a world coordinate lands on a
 * square grid centred on a block, and which colour band a light level falls into.
 */
public final class WorldGrid {
    private WorldGrid() {}

    /**
     * Grid index of a world coordinate on a grid of {@code size} cells whose middle cell is
     * {@code center}. It is the inverse of the map scan, where index i covers block
     * {@code i + center - size / 2}: centre 100 on a 64 grid puts x 70.4 at index 2.
     */
    public static int pixel(double coord, int center, int size) {
        // Math.floor comes before the cast so negative coordinates land on the lower block: -0.5
        // becomes -1, where a plain cast would give 0.
        return (int) Math.floor(coord) - center + size / 2;
    }

    /** Whether both indices lie on a grid of {@code size} cells. */
    public static boolean inside(int x, int z, int size) {
        return x >= 0 && z >= 0 && x < size && z < size;
    }

    /** Light band of the legend: 0 for 0–7 (red), 1 for 8–11 (yellow), 2 for 12–15 (green). */
    public static int lightBand(int light) {
        return light < 8 ? 0 : light < 12 ? 1 : 2;
    }
}
