// Stand-in for Forge 1.8.9: net.minecraftforge.client.event.RenderPlayerEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
