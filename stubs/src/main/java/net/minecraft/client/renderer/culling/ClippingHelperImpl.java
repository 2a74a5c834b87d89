// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.culling.ClippingHelperImpl: the clipping planes of the current view;
// with no GL matrices they stay zero.
package net.minecraft.client.renderer.culling;

public class ClippingHelperImpl extends ClippingHelper {
    private static final ClippingHelperImpl INSTANCE = new ClippingHelperImpl();

    /**
     * The game recomputes the planes on this call.
     */
    public static ClippingHelper func_78558_a() { return INSTANCE; }
}
