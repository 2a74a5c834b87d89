// Stand-in for the current Minecraft's net.minecraft.class_1657 (intermediary name): a player (profile, inventory, abilities, attack cooldown), plain;
// its main hand holds the selected hotbar slot's stack, as the game's player does.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_11890 {
    private final GameProfile profile;
    private final PlayerInventory inventory = new PlayerInventory();
    private final PlayerAbilities abilities = new PlayerAbilities();
    private final HungerManager hunger = new HungerManager();
    private int lastAttackedTicks = 100;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        method_5826(profile.id());
    }

    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }
    @Override protected String scoreboardName() { return profile.name(); }

    public GameProfile method_7334() { return profile; }
    public PlayerInventory method_31548() { return inventory; }
    public PlayerAbilities method_31549() { return abilities; }
    public HungerManager method_7344() { return hunger; }
    /**
     * Never a spectator here, whereas the game reads the player's game mode.
     */
    public boolean method_7325() { return false; }
    @Override public class_1799 method_6118(class_1304 slot) { return slot == class_1304.field_6173 ? inventory.method_5438(inventory.selected) : super.method_6118(slot); }

    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.method_5447(inventory.selected, stack);
        else super.method_5673(slot, stack);
    }

    /** In water: put there by the start, or the block at its feet is water. */
    @Override public boolean method_5799() { return inWater || method_73183().method_8320(method_24515()).method_27852(class_2246.field_10382); }

    /** How far the attack cooldown has recovered, 0..1 (full after 10 ticks). */
    public float method_7261(float tickDelta) { return Math.min(1f, (lastAttackedTicks + tickDelta) / 10f); }
    public void method_7350() { lastAttackedTicks = 0; }
    /**
     * Only resets the cooldown, where the game also deals damage and knockback to the target.
     */
    public void method_7324(class_1297 target) { method_7350(); }

    @Override public void method_5773() { super.method_5773(); lastAttackedTicks++; }
}
