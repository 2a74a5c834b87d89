// Stand-in for the current Minecraft's net.minecraft.class_2828 (intermediary name): the player's move, sent to the server each tick.
package net.minecraft;

public record class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround) implements class_2596<class_2547> {
}
