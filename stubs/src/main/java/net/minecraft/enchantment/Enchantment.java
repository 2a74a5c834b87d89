// Stand-in for Minecraft 1.8.9's net.minecraft.enchantment.Enchantment: the enchantment kinds callers name, by their game ids.
package net.minecraft.enchantment;

public class Enchantment {
    public static final Enchantment field_180310_c = new Enchantment(0);
    public static final Enchantment field_180309_e = new Enchantment(2);
    public static final Enchantment field_180314_l = new Enchantment(16);
    public static final Enchantment field_180313_o = new Enchantment(19);
    public static final Enchantment field_77349_p = new Enchantment(32);
    public static final Enchantment field_77345_t = new Enchantment(48);
    public static final Enchantment field_77344_u = new Enchantment(49);
    public static final Enchantment field_77342_w = new Enchantment(51);

    public final int field_77352_x;

    /**
     * This constructor only keeps the id; the game's constructor also registers the enchantment
     * under its id and rejects a duplicate id.
     */
    protected Enchantment(int id) { this.field_77352_x = id; }
}
