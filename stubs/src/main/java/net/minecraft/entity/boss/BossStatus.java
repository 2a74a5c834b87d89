// Stand-in for Minecraft 1.8.9's net.minecraft.entity.boss.BossStatus: the boss bar's name, health share and remaining display time.
package net.minecraft.entity.boss;

public final class BossStatus {
    public static float field_82828_a;
    public static int field_82826_b;
    public static String field_82827_c;
}
