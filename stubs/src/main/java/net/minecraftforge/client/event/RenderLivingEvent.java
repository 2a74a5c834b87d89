// Stand-in for Forge 1.8.9: net.minecraftforge.client.event.RenderLivingEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
    public static class Post {
    }
    public static class Pre {
    }
    public static class Specials {
        public static class Pre {
        }
    }
}
