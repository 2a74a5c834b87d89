// Stand-in for Forge 1.8.9: net.minecraftforge.client.event.GuiScreenEvent. Shell; its callers in this tree say what it holds.
package net.minecraftforge.client.event;

public class GuiScreenEvent {
    public static class ActionPerformedEvent {
        public static class Pre {
        }
    }
    public static class BackgroundDrawnEvent {
    }
    public static class DrawScreenEvent {
        public static class Post {
        }
        public static class Pre {
        }
    }
    public static class InitGuiEvent {
        public static class Post {
        }
    }
    public static class KeyboardInputEvent {
        public static class Post {
        }
        public static class Pre {
        }
    }
    public static class MouseInputEvent {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
