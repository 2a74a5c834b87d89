// Stand-in for the current Minecraft's net.minecraft.class_238 (intermediary name): an axis-aligned box.
package net.minecraft;

public class class_238 {
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    /**
     * Values are kept as given, not sorted into min and max as the game's box does.
     */
    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        field_1323 = minX; field_1322 = minY; field_1321 = minZ; field_1320 = maxX; field_1325 = maxY; field_1324 = maxZ;
    }
}
