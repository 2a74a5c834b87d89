// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.entity.layers.LayerCape. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.entity.layers;

public class LayerCape {
}
