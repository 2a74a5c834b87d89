// Stand-in for the current Minecraft's net.minecraft.class_8111 (intermediary name): damage type keys the callers name.
package net.minecraft;

public final class class_8111 {
    /** A player's melee hit. */
    public static final class_5321<Object> field_42320 = class_5321.of("damage_type", "player_attack");
    /** A mob's melee hit. */
    public static final class_5321<Object> field_52431 = class_5321.of("damage_type", "mob_attack_no_aggro");

    private class_8111() { }
}
