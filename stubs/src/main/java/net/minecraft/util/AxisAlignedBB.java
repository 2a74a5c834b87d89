// Stand-in for Minecraft 1.8.9's net.minecraft.util.AxisAlignedBB: an immutable axis-aligned box with growth, offsets, containment, collision offsets and ray intercepts.
package net.minecraft.util;

public class AxisAlignedBB {
    public final double field_72340_a;
    public final double field_72338_b;
    public final double field_72339_c;
    public final double field_72336_d;
    public final double field_72337_e;
    public final double field_72334_f;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_72340_a = Math.min(x1, x2);
        this.field_72338_b = Math.min(y1, y2);
        this.field_72339_c = Math.min(z1, z2);
        this.field_72336_d = Math.max(x1, x2);
        this.field_72337_e = Math.max(y1, y2);
        this.field_72334_f = Math.max(z1, z2);
    }

    public AxisAlignedBB(BlockPos a, BlockPos b) {
        this(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(), b.func_177958_n(), b.func_177956_o(), b.func_177952_p());
    }

    /** The smallest box that holds both boxes. */
    public AxisAlignedBB func_111270_a(AxisAlignedBB other) {
        return new AxisAlignedBB(Math.min(field_72340_a, other.field_72340_a), Math.min(field_72338_b, other.field_72338_b), Math.min(field_72339_c, other.field_72339_c),
                Math.max(field_72336_d, other.field_72336_d), Math.max(field_72337_e, other.field_72337_e), Math.max(field_72334_f, other.field_72334_f));
    }

    /** Stretched in the direction of the given movement. */
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        double minX = field_72340_a, minY = field_72338_b, minZ = field_72339_c, maxX = field_72336_d, maxY = field_72337_e, maxZ = field_72334_f;
        if (x < 0.0) minX += x; else if (x > 0.0) maxX += x;
        if (y < 0.0) minY += y; else if (y > 0.0) maxY += y;
        if (z < 0.0) minZ += z; else if (z > 0.0) maxZ += z;
        return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Grown by the amounts on both sides of each axis. */
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a - x, field_72338_b - y, field_72339_c - z, field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }

    public AxisAlignedBB func_72317_d(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a + x, field_72338_b + y, field_72339_c + z, field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }

    /** How far the other box may move along X by offset before it hits this one. */
    public double func_72316_a(AxisAlignedBB other, double offset) {
        if (other.field_72337_e <= field_72338_b || other.field_72338_b >= field_72337_e || other.field_72334_f <= field_72339_c || other.field_72339_c >= field_72334_f)
            return offset;
        if (offset > 0.0 && other.field_72336_d <= field_72340_a) return Math.min(offset, field_72340_a - other.field_72336_d);
        if (offset < 0.0 && other.field_72340_a >= field_72336_d) return Math.max(offset, field_72336_d - other.field_72340_a);
        return offset;
    }

    /** How far the other box may move along Y by offset before it hits this one. */
    public double func_72323_b(AxisAlignedBB other, double offset) {
        if (other.field_72336_d <= field_72340_a || other.field_72340_a >= field_72336_d || other.field_72334_f <= field_72339_c || other.field_72339_c >= field_72334_f)
            return offset;
        if (offset > 0.0 && other.field_72337_e <= field_72338_b) return Math.min(offset, field_72338_b - other.field_72337_e);
        if (offset < 0.0 && other.field_72338_b >= field_72337_e) return Math.max(offset, field_72337_e - other.field_72338_b);
        return offset;
    }

    /** How far the other box may move along Z by offset before it hits this one. */
    public double func_72322_c(AxisAlignedBB other, double offset) {
        if (other.field_72336_d <= field_72340_a || other.field_72340_a >= field_72336_d || other.field_72337_e <= field_72338_b || other.field_72338_b >= field_72337_e)
            return offset;
        if (offset > 0.0 && other.field_72334_f <= field_72339_c) return Math.min(offset, field_72339_c - other.field_72334_f);
        if (offset < 0.0 && other.field_72339_c >= field_72334_f) return Math.max(offset, field_72334_f - other.field_72339_c);
        return offset;
    }

    public boolean func_72318_a(Vec3 vec) {
        return vec.field_72450_a > field_72340_a && vec.field_72450_a < field_72336_d
                && vec.field_72448_b > field_72338_b && vec.field_72448_b < field_72337_e
                && vec.field_72449_c > field_72339_c && vec.field_72449_c < field_72334_f;
    }

    public double func_72320_b() {
        return (field_72336_d - field_72340_a + field_72337_e - field_72338_b + field_72334_f - field_72339_c) / 3.0;
    }

    /** Where the segment from start to end first meets the box, with the face it meets; null if it misses. */
    public MovingObjectPosition func_72327_a(Vec3 start, Vec3 end) {
        Vec3 best = null;
        EnumFacing side = null;
        double[][] planes = {
            { 0, field_72340_a }, { 0, field_72336_d }, { 1, field_72338_b }, { 1, field_72337_e }, { 2, field_72339_c }, { 2, field_72334_f } };
        EnumFacing[] faces = { EnumFacing.WEST, EnumFacing.EAST, EnumFacing.DOWN, EnumFacing.UP, EnumFacing.NORTH, EnumFacing.SOUTH };
        for (int i = 0; i < planes.length; i++) {
            Vec3 hit = intermediate(start, end, (int) planes[i][0], planes[i][1]);
            if (hit == null || !onFace(hit, (int) planes[i][0])) continue;
            if (best == null || start.func_72436_e(hit) < start.func_72436_e(best)) {
                best = hit;
                side = faces[i];
            }
        }
        return best == null ? null : new MovingObjectPosition(best, side);
    }

    private static Vec3 intermediate(Vec3 start, Vec3 end, int axis, double value) {
        double[] a = { start.field_72450_a, start.field_72448_b, start.field_72449_c };
        double[] d = { end.field_72450_a - a[0], end.field_72448_b - a[1], end.field_72449_c - a[2] };
        if (d[axis] * d[axis] < 1.0E-7) return null;
        double t = (value - a[axis]) / d[axis];
        return t < 0.0 || t > 1.0 ? null : new Vec3(a[0] + d[0] * t, a[1] + d[1] * t, a[2] + d[2] * t);
    }

    private boolean onFace(Vec3 v, int axis) {
        boolean x = v.field_72450_a >= field_72340_a && v.field_72450_a <= field_72336_d;
        boolean y = v.field_72448_b >= field_72338_b && v.field_72448_b <= field_72337_e;
        boolean z = v.field_72449_c >= field_72339_c && v.field_72449_c <= field_72334_f;
        return axis == 0 ? y && z : axis == 1 ? x && z : x && y;
    }

    @Override
    public String toString() {
        return "box[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + " -> " + field_72336_d + ", " + field_72337_e + ", " + field_72334_f + "]";
    }
}
