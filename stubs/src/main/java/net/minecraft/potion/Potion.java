// Stand-in for Minecraft 1.8.9's net.minecraft.potion.Potion: the effect types by id, with name, icon and colour.
package net.minecraft.potion;

public class Potion {
    public static final Potion[] field_76425_a = new Potion[32];
    public static final Potion field_76424_c = new Potion(1, "moveSpeed", 8171462, 0);
    public static final Potion field_76421_d = new Potion(2, "moveSlowdown", 5926017, 1);
    public static final Potion field_76422_e = new Potion(3, "digSpeed", 14270531, 2);
    public static final Potion field_76419_f = new Potion(4, "digSlowDown", 4866583, 3);
    public static final Potion field_76420_g = new Potion(5, "damageBoost", 9643043, 4);
    public static final Potion field_76432_h = new Potion(6, "heal", 16262179, -1);
    public static final Potion field_76433_i = new Potion(7, "harm", 4393481, -1);
    public static final Potion field_76430_j = new Potion(8, "jump", 2293580, 10);
    public static final Potion field_76431_k = new Potion(9, "confusion", 5578058, 11);
    public static final Potion field_76428_l = new Potion(10, "regeneration", 13458603, 7);
    public static final Potion field_76429_m = new Potion(11, "resistance", 10044730, 14);
    public static final Potion field_76426_n = new Potion(12, "fireResistance", 14981690, 15);
    public static final Potion field_76427_o = new Potion(13, "waterBreathing", 3035801, 16);
    public static final Potion field_76441_p = new Potion(14, "invisibility", 8356754, 8);
    public static final Potion field_76440_q = new Potion(15, "blindness", 2039587, 13);
    public static final Potion field_76439_r = new Potion(16, "nightVision", 2039713, 12);
    public static final Potion field_76438_s = new Potion(17, "hunger", 5797459, 9);
    public static final Potion field_76437_t = new Potion(18, "weakness", 4738376, 5);
    public static final Potion field_76436_u = new Potion(19, "poison", 5149489, 6);
    public static final Potion field_82731_v = new Potion(20, "wither", 3484199, 17);
    public static final Potion field_180152_w = new Potion(21, "healthBoost", 16284963, -1);
    public static final Potion field_76444_x = new Potion(22, "absorption", 2445989, 18);
    public static final Potion field_76443_y = new Potion(23, "saturation", 16262179, -1);

    public final int field_76415_H;
    private final String name;
    private final int liquidColor, iconIndex;

    protected Potion(int id, String name, int liquidColor, int iconIndex) {
        this.field_76415_H = id;
        this.name = "potion." + name;
        this.liquidColor = liquidColor;
        this.iconIndex = iconIndex;
        field_76425_a[id] = this;
    }

    public String func_76393_a() { return name; }
    public boolean func_76400_d() { return iconIndex >= 0; }
    public int func_76392_e() { return iconIndex; }
    public int func_76401_j() { return liquidColor; }

    /** The remaining time as m:ss, or **:** for effects that last practically forever. */
    public static String func_76389_a(PotionEffect effect) {
        // Here an ambient effect or one over 32767 ticks shows **:**; 1.8.9 shows it only for an
        // effect that the client has flagged as lasting the maximum, whatever its ambient flag,
        // and otherwise formats the ticks the same way.
        if (effect.func_82720_e() || effect.func_76459_b() > 32767) return "**:**";
        int seconds = effect.func_76459_b() / 20;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }
}
