// Stand-in for the current Minecraft's net.minecraft.class_2616 (intermediary name): the packet that says an entity swings or is hurt (plain data).
package net.minecraft;

/**
 * No apply override, so handlers never receive this packet here, unlike the game.
 */
public record class_2616(class_1297 entity, int animation) implements class_2596<class_2602> {
}
