// Stand-in for Minecraft 1.8.9's net.minecraft.world.EnumSkyBlock: sky light or block light, with its default level.
package net.minecraft.world;

public enum EnumSkyBlock {
    SKY(15), BLOCK(0);

    public final int field_77198_c;

    EnumSkyBlock(int defaultLight) { this.field_77198_c = defaultLight; }
}
