// Stand-in for Minecraft 1.8.9: net.minecraft.client.renderer.texture.TextureMap. Shell; its callers in this tree say what it holds.
package net.minecraft.client.renderer.texture;

public class TextureMap {
}
