// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.block.model.ItemTransformVec3f. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.block.model;

public class ItemTransformVec3f {
}
