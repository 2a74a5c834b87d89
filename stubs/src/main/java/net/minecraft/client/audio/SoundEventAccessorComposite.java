// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundEventAccessorComposite: a registered sound event.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

/**
 * Only the location here; Minecraft's also holds variants and category.
 */
public class SoundEventAccessorComposite {
    private final ResourceLocation location;

    public SoundEventAccessorComposite(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getSoundEventLocation() { return location; }
}
