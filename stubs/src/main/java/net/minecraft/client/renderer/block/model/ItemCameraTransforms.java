// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.block.model.ItemCameraTransforms. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.block.model;

public class ItemCameraTransforms {
    public static class TransformType {
    }
}
