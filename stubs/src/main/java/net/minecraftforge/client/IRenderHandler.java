// Stand-in for Forge 1.8.9's net.minecraftforge.client.IRenderHandler: a replacement sky, cloud or weather renderer set on a world.
package net.minecraftforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;

public abstract class IRenderHandler {
    public abstract void render(float partialTicks, WorldClient world, Minecraft mc);
}
