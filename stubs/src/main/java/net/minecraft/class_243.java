// Stand-in for the current Minecraft's net.minecraft.class_243 (intermediary name): a 3D vector of doubles.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }

    /** The centre of the block. */
    public static class_243 method_24955(class_2338 pos) { return new class_243(pos.method_10263() + .5, pos.method_10264() + .5, pos.method_10260() + .5); }

    public class_243 method_1019(class_243 other) { return new class_243(field_1352 + other.field_1352, field_1351 + other.field_1351, field_1350 + other.field_1350); }
    public class_243 method_1020(class_243 other) { return new class_243(field_1352 - other.field_1352, field_1351 - other.field_1351, field_1350 - other.field_1350); }
    public double method_1033() { return Math.sqrt(field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350); }
    public double method_1025(class_243 other) { class_243 d = method_1020(other); return d.field_1352 * d.field_1352 + d.field_1351 * d.field_1351 + d.field_1350 * d.field_1350; }
}
