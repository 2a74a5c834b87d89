// Stand-in for Minecraft 1.8.9: net.minecraft.client.particle.EntityFX. Shell; its callers in this tree say what it holds.
package net.minecraft.client.particle;

public class EntityFX {
}
