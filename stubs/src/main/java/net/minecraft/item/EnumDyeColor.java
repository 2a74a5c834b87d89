// Stand-in for Minecraft 1.8.9's net.minecraft.item.EnumDyeColor: the sixteen colours by block metadata, with their map colours.
package net.minecraft.item;

public enum EnumDyeColor {
    WHITE(0xFFFFFF), ORANGE(0xD87F33), MAGENTA(0xB24CD8), LIGHT_BLUE(0x6699D8), YELLOW(0xE5E533), LIME(0x7FCC19), PINK(0xF27FA5),
    GRAY(0x4C4C4C), SILVER(0x999999), CYAN(0x4C7F99), PURPLE(0x7F3FB2), BLUE(0x334CB2), BROWN(0x664C33), GREEN(0x667F33),
    RED(0x993333), BLACK(0x191919);

    private final int mapColor;

    EnumDyeColor(int mapColor) { this.mapColor = mapColor; }

    public int func_176765_a() { return ordinal(); }
    public int mapColor() { return mapColor; }

    /**
     * Masks meta to four bits (17 gives ORANGE); Minecraft answers WHITE outside 0 to 15.
     */
    public static EnumDyeColor func_176764_b(int meta) { return values()[meta & 15]; }
}
