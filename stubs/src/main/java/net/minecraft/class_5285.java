// Stand-in for the current Minecraft's net.minecraft.class_5285 (intermediary name): how a new world is generated (plain data).
package net.minecraft;

public record class_5285(long seed, boolean generateStructures, boolean bonusChest) { }
