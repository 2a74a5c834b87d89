// Stand-in for Minecraft 1.8.9's net.minecraft.world.EnumDifficulty: the four difficulties.
package net.minecraft.world;

public enum EnumDifficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
