// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.tileentity.TileEntityChestRenderer. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.tileentity;

public class TileEntityChestRenderer {
}
