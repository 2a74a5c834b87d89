// Stand-in for Minecraft 1.8.9's net.minecraft.block.material.MapColor: the colour a block shows on maps.
package net.minecraft.block.material;

public class MapColor {
    public static final MapColor field_151660_b = new MapColor(0);
    public final int field_76291_p;

    /**
     * No colour index, unlike Minecraft's.
     */
    public MapColor(int color) { this.field_76291_p = color; }
}
