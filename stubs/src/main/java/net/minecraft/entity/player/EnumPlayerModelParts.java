// Stand-in for Minecraft 1.8.9's net.minecraft.entity.player.EnumPlayerModelParts: the skin layers, each one bit of the model-parts byte.
package net.minecraft.entity.player;

public enum EnumPlayerModelParts {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT;

    public int func_179327_a() { return 1 << ordinal(); }
}
