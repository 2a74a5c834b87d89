// Stand-in for Forge 1.8.9: net.minecraftforge.client.event.RenderGameOverlayEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.event;

public class RenderGameOverlayEvent {
    public static class Chat {
    }
    public static class ElementType {
    }
    public static class Post {
    }
    public static class Pre {
    }
    public static class Text {
    }
}
