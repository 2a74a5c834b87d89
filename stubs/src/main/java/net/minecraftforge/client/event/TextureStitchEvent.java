// Stand-in for Forge 1.8.9's net.minecraftforge.client.event.TextureStitchEvent: before and after a texture atlas is stitched.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraftforge.fml.common.eventhandler.Event;

public class TextureStitchEvent extends Event {
    /**
     * Forge declares map final, but here it is a plain field that can be reassigned.
     */
    public TextureMap map;

    public TextureStitchEvent() {
    }

    public TextureStitchEvent(TextureMap map) {
        this.map = map;
    }

    public static class Pre extends TextureStitchEvent {
        public Pre() {
        }

        public Pre(TextureMap map) {
            super(map);
        }
    }

    public static class Post extends TextureStitchEvent {
        public Post() {
        }

        public Post(TextureMap map) {
            super(map);
        }
    }
}
