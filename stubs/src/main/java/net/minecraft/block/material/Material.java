// Stand-in for Minecraft 1.8.9's net.minecraft.block.material.Material: a block material's kind (solid, liquid, replaceable) and map colour.
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151577_b = solid(0x7FB238);
    public static final Material field_151578_c = solid(0x976D4D);
    public static final Material field_151575_d = solid(0x8F7748);
    public static final Material field_151576_e = solid(0x707070);
    public static final Material field_151573_f = solid(0xA7A7A7);
    public static final Material field_151574_g = solid(0xA7A7A7);
    public static final Material field_151586_h = new Material(new MapColor(0x4040FF), false, true, true);
    public static final Material field_151587_i = new Material(new MapColor(0xFF0000), false, true, true);
    public static final Material field_151584_j = solid(0x007C00);
    public static final Material field_151585_k = new Material(new MapColor(0x007C00), false, false, false);
    public static final Material field_151582_l = new Material(new MapColor(0x007C00), false, false, true);
    public static final Material field_151580_n = solid(0xC7C7C7);
    public static final Material field_151581_o = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151595_p = solid(0xF7E9A3);
    public static final Material field_151594_q = new Material(MapColor.field_151660_b, false, false, false);
    public static final Material field_151593_r = new Material(new MapColor(0xC7C7C7), false, false, false);
    public static final Material field_151592_s = solid(0);
    public static final Material field_151590_u = solid(0xFF0000);
    public static final Material field_151588_w = solid(0xA0A0FF);
    public static final Material field_151598_x = solid(0xA0A0FF);
    public static final Material field_151597_y = new Material(new MapColor(0xFFFFFF), false, false, true);
    public static final Material field_151596_z = solid(0xFFFFFF);
    public static final Material field_151570_A = solid(0x007C00);
    public static final Material field_151571_B = solid(0xA4A8B8);
    public static final Material field_151569_G = new Material(new MapColor(0xC7C7C7), false, false, false);

    private final MapColor color;
    private final boolean solid, liquid, replaceable;

    private Material(MapColor color, boolean solid, boolean liquid, boolean replaceable) {
        this.color = color;
        this.solid = solid;
        this.liquid = liquid;
        this.replaceable = replaceable;
    }

    /**
     * Each call makes a new MapColor, so equal colours are separate objects, where Minecraft's
     * materials share MapColor constants.
     */
    private static Material solid(int color) { return new Material(new MapColor(color), true, false, false); }

    public boolean func_76224_d() { return liquid; }
    public boolean func_76220_a() { return solid; }
    /**
     * Always the solid flag here; in Minecraft blocking movement is its own method, which
     * materials may override apart from solidity.
     */
    public boolean func_76230_c() { return solid; }
    public boolean func_76229_l() { return replaceable; }
    public MapColor func_151565_r() { return color; }
}
