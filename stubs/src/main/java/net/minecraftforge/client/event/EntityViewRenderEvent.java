// Stand-in for Forge 1.8.9: net.minecraftforge.client.event.EntityViewRenderEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.event;

public class EntityViewRenderEvent {
    public static class CameraSetup {
    }
    public static class FOVModifier {
    }
    public static class FogColors {
    }
    public static class FogDensity {
    }
}
