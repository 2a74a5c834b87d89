// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.RenderGameOverlayEvent: before (Pre, cancelable) and after (Post) each part of the in-game HUD is drawn.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType {
        ALL, HELMET, PORTAL, CROSSHAIRS, BOSSHEALTH, HEALTH, ARMOR, FOOD, HOTBAR, EXPERIENCE, HEALTHMOUNT, TEXT, CHAT, PLAYER_LIST, DEBUG
    }

    public float partialTicks;
    public ScaledResolution resolution;
    public ElementType type;

    public RenderGameOverlayEvent() {
    }

    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution, ElementType type) {
        this.partialTicks = partialTicks;
        this.resolution = resolution;
        this.type = type;
    }

    @Cancelable
    public static class Pre extends RenderGameOverlayEvent {
        public Pre() {
        }

        public Pre(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post() {
        }

        public Post(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }

    /** The debug and other text lines. */
    public static class Text extends Pre {
        public Text() {
        }

        /**
         * Forge's Text also carries the left and right lists of lines to draw; this stub has
         * neither.
         */
        public Text(float partialTicks, ScaledResolution resolution) {
            super(partialTicks, resolution, ElementType.TEXT);
        }
    }

    /** The chat; posX/posY place it. */
    public static class Chat extends Pre {
        public int posX;
        public int posY;

        public Chat() {
        }

        public Chat(float partialTicks, ScaledResolution resolution, int posX, int posY) {
            super(partialTicks, resolution, ElementType.CHAT);
            this.posX = posX;
            this.posY = posY;
        }
    }
}
