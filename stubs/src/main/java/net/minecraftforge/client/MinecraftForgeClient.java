// Stand-in for Forge 1.8.9's net.minecraftforge.client.MinecraftForgeClient: the current world render pass (0 solid, 1 translucent); with no renderer it stays 0.
package net.minecraftforge.client;

public class MinecraftForgeClient {
    public static int getRenderPass() {
        return 0;
    }
}
