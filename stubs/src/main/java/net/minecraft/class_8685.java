// Stand-in for the current Minecraft's net.minecraft.class_8685 (intermediary name): a player's skin textures (here: which default skin).
package net.minecraft;

public record class_8685(class_2960 texture) { }
