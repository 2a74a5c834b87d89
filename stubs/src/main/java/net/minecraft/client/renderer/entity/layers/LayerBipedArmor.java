// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.entity.layers.LayerBipedArmor. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.entity.layers;

public class LayerBipedArmor {
}
