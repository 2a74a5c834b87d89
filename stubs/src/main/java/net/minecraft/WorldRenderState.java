// Stand-in for the current Minecraft's world render state (callers never name its class): what a frame draws of the world, plain.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

public class WorldRenderState extends FabricRenderState {
    public CameraRenderState field_63082 = new CameraRenderState();
}
