// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.culling.ClippingHelper: the six clipping planes of the view.
package net.minecraft.client.renderer.culling;

public class ClippingHelper {
    public float[][] field_78557_a = new float[6][4];
}
