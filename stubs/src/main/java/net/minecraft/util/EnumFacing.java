// Stand-in for Minecraft 1.8.9's net.minecraft.util.EnumFacing: the six block faces with their offsets, opposites and axes.
package net.minecraft.util;

public enum EnumFacing {
    DOWN(1, -1, Axis.Y, 0, -1, 0),
    UP(0, -1, Axis.Y, 0, 1, 0),
    NORTH(3, 2, Axis.Z, 0, 0, -1),
    SOUTH(2, 0, Axis.Z, 0, 0, 1),
    WEST(5, 1, Axis.X, -1, 0, 0),
    EAST(4, 3, Axis.X, 1, 0, 0);

    public enum Axis {
        X, Y, Z;

        public boolean func_176722_c() { return this != Y; }
    }

    public static final EnumFacing[] field_82609_l = values();
    public static final EnumFacing[] field_176754_o = { SOUTH, WEST, NORTH, EAST };

    private final int opposite;
    private final int horizontalIndex;
    private final Axis axis;
    private final int offsetX, offsetY, offsetZ;

    EnumFacing(int opposite, int horizontalIndex, Axis axis, int offsetX, int offsetY, int offsetZ) {
        this.opposite = opposite;
        this.horizontalIndex = horizontalIndex;
        this.axis = axis;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public int func_176736_b() { return horizontalIndex; }

    public EnumFacing func_176734_d() { return values()[opposite]; }

    /** The next horizontal face clockwise seen from above (north, east, south, west). */
    public EnumFacing func_176746_e() {
        if (axis == Axis.Y) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return field_176754_o[(horizontalIndex + 1) % 4];
    }

    public int func_82601_c() { return offsetX; }
    public int func_96559_d() { return offsetY; }
    public int func_82599_e() { return offsetZ; }

    public Axis func_176740_k() { return axis; }

    /** The face whose direction is closest to the vector. */
    public static EnumFacing func_176737_a(float x, float y, float z) {
        EnumFacing best = NORTH;
        float max = Float.MIN_VALUE;
        for (EnumFacing facing : values()) {
            float dot = x * facing.offsetX + y * facing.offsetY + z * facing.offsetZ;
            if (dot > max) {
                max = dot;
                best = facing;
            }
        }
        return best;
    }
}
