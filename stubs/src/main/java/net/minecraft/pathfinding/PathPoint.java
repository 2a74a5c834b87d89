// Stand-in for Minecraft 1.8.9's net.minecraft.pathfinding.PathPoint: one block position on a path.
package net.minecraft.pathfinding;

public class PathPoint {
    public final int field_75839_a, field_75837_b, field_75838_c;
    float costSoFar, estimate;
    PathPoint previous;
    public boolean field_75842_i;

    public PathPoint(int x, int y, int z) {
        this.field_75839_a = x;
        this.field_75837_b = y;
        this.field_75838_c = z;
    }

    public float func_75829_a(PathPoint other) {
        float dx = other.field_75839_a - field_75839_a, dy = other.field_75837_b - field_75837_b, dz = other.field_75838_c - field_75838_c;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override public boolean equals(Object o) {
        return o instanceof PathPoint && ((PathPoint) o).field_75839_a == field_75839_a && ((PathPoint) o).field_75837_b == field_75837_b
                && ((PathPoint) o).field_75838_c == field_75838_c;
    }

    /**
     * Lacks the sign bits Minecraft 1.8.9 adds for negative x and z, so hashes differ from it.
     */
    @Override public int hashCode() { return (field_75837_b & 255) | (field_75839_a & 32767) << 8 | (field_75838_c & 32767) << 24; }
}
