// Stand-in for Minecraft 1.8.9's net.minecraft.util.Vec3: an immutable 3D vector of doubles with the vector arithmetic.
package net.minecraft.util;

public class Vec3 {
    public final double field_72450_a;
    public final double field_72448_b;
    public final double field_72449_c;

    public Vec3(double x, double y, double z) {
        this.field_72450_a = x == -0.0 ? 0.0 : x;
        this.field_72448_b = y == -0.0 ? 0.0 : y;
        this.field_72449_c = z == -0.0 ? 0.0 : z;
    }

    /** The vector from this point to the other. */
    public Vec3 func_72444_a(Vec3 other) {
        return new Vec3(other.field_72450_a - field_72450_a, other.field_72448_b - field_72448_b, other.field_72449_c - field_72449_c);
    }

    public Vec3 func_178788_d(Vec3 other) {
        return func_72441_c(-other.field_72450_a, -other.field_72448_b, -other.field_72449_c);
    }

    public Vec3 func_178787_e(Vec3 other) {
        return func_72441_c(other.field_72450_a, other.field_72448_b, other.field_72449_c);
    }

    public Vec3 func_72441_c(double x, double y, double z) {
        return new Vec3(field_72450_a + x, field_72448_b + y, field_72449_c + z);
    }

    public Vec3 func_72432_b() {
        double length = func_72433_c();
        return length < 1.0E-4 ? new Vec3(0.0, 0.0, 0.0) : new Vec3(field_72450_a / length, field_72448_b / length, field_72449_c / length);
    }

    public double func_72430_b(Vec3 other) {
        return field_72450_a * other.field_72450_a + field_72448_b * other.field_72448_b + field_72449_c * other.field_72449_c;
    }

    public Vec3 func_72431_c(Vec3 other) {
        return new Vec3(field_72448_b * other.field_72449_c - field_72449_c * other.field_72448_b,
                field_72449_c * other.field_72450_a - field_72450_a * other.field_72449_c,
                field_72450_a * other.field_72448_b - field_72448_b * other.field_72450_a);
    }

    /**
     * Gives a full double-precision root, where Minecraft's Vec3 returns a distance rounded
     * through a float square root.
     */
    public double func_72438_d(Vec3 other) {
        return Math.sqrt(func_72436_e(other));
    }

    public double func_72436_e(Vec3 other) {
        double dx = other.field_72450_a - field_72450_a, dy = other.field_72448_b - field_72448_b, dz = other.field_72449_c - field_72449_c;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Gives a full double-precision root, also used by normalize, where Minecraft's Vec3 rounds
     * both through a float square root.
     */
    public double func_72433_c() {
        return Math.sqrt(field_72450_a * field_72450_a + field_72448_b * field_72448_b + field_72449_c * field_72449_c);
    }

    @Override
    public String toString() {
        return "(" + field_72450_a + ", " + field_72448_b + ", " + field_72449_c + ")";
    }
}
