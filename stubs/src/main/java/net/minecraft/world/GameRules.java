// Stand-in for Minecraft 1.8.9: net.minecraft.world.GameRules. Shell; its callers in this tree say what it holds.
package net.minecraft.world;

public class GameRules {
}
