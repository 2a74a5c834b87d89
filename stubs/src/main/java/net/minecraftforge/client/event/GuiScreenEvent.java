// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.GuiScreenEvent: events around an open screen (init, draw, input, button press); a cancelled Pre skips the screen's own handling.
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    public GuiScreen gui;

    public GuiScreenEvent() {
    }

    public GuiScreenEvent(GuiScreen gui) {
        this.gui = gui;
    }

    /**
     * Forge also posts a cancelable InitGuiEvent.Pre before the buttons are set up; this stub has
     * only Post.
     */
    public static class InitGuiEvent extends GuiScreenEvent {
        public List<GuiButton> buttonList;

        public InitGuiEvent() {
        }

        public InitGuiEvent(GuiScreen gui, List<GuiButton> buttonList) {
            super(gui);
            this.buttonList = buttonList;
        }

        public static class Post extends InitGuiEvent {
            public Post() {
            }

            public Post(GuiScreen gui, List<GuiButton> buttonList) {
                super(gui, buttonList);
            }
        }
    }

    public static class DrawScreenEvent extends GuiScreenEvent {
        public int mouseX;
        public int mouseY;

        public DrawScreenEvent() {
        }

        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY) {
            super(gui);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        @Cancelable
        public static class Pre extends DrawScreenEvent {
            public Pre() {
            }

            public Pre(GuiScreen gui, int mouseX, int mouseY) {
                super(gui, mouseX, mouseY);
            }
        }

        public static class Post extends DrawScreenEvent {
            public Post() {
            }

            public Post(GuiScreen gui, int mouseX, int mouseY) {
                super(gui, mouseX, mouseY);
            }
        }
    }

    /** Posted after the screen drew its background. */
    public static class BackgroundDrawnEvent extends GuiScreenEvent {
        public BackgroundDrawnEvent() {
        }

        public BackgroundDrawnEvent(GuiScreen gui) {
            super(gui);
        }
    }

    /**
     * Forge also has ActionPerformedEvent.Post, sent after the screen handled the button; this
     * stub has only Pre.
     */
    public static class ActionPerformedEvent extends GuiScreenEvent {
        public GuiButton button;

        public ActionPerformedEvent() {
        }

        public ActionPerformedEvent(GuiScreen gui, GuiButton button) {
            super(gui);
            this.button = button;
        }

        @Cancelable
        public static class Pre extends ActionPerformedEvent {
            public Pre() {
            }

            public Pre(GuiScreen gui, GuiButton button) {
                super(gui, button);
            }
        }
    }

    public static class MouseInputEvent extends GuiScreenEvent {
        public MouseInputEvent() {
        }

        public MouseInputEvent(GuiScreen gui) {
            super(gui);
        }

        @Cancelable
        public static class Pre extends MouseInputEvent {
            public Pre() {
            }

            public Pre(GuiScreen gui) {
                super(gui);
            }
        }

        public static class Post extends MouseInputEvent {
            public Post() {
            }

            public Post(GuiScreen gui) {
                super(gui);
            }
        }
    }

    public static class KeyboardInputEvent extends GuiScreenEvent {
        public KeyboardInputEvent() {
        }

        public KeyboardInputEvent(GuiScreen gui) {
            super(gui);
        }

        @Cancelable
        public static class Pre extends KeyboardInputEvent {
            public Pre() {
            }

            public Pre(GuiScreen gui) {
                super(gui);
            }
        }

        public static class Post extends KeyboardInputEvent {
            public Post() {
            }

            public Post(GuiScreen gui) {
                super(gui);
            }
        }
    }
}
