// Stand-in for Minecraft 1.8.9's net.minecraft.util.EnumWorldBlockLayer: the render layer a block is drawn in.
package net.minecraft.util;

public enum EnumWorldBlockLayer {
    /**
     * Minecraft also has CUTOUT_MIPPED and CUTOUT between these two, so the ordinals differ.
     */
    SOLID, TRANSLUCENT
}
