// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundRegistry: the sound events by location, as the packs' sounds.json
// files name them.
package net.minecraft.client.audio;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public class SoundRegistry {
    /**
     * Keeps registration order; Minecraft's registry map is a plain hash map.
     */
    private final Map<ResourceLocation, SoundEventAccessorComposite> sounds = new LinkedHashMap<>();

    public Set<ResourceLocation> func_148742_b() { return sounds.keySet(); }

    SoundEventAccessorComposite get(ResourceLocation location) { return sounds.get(location); }

    void register(SoundEventAccessorComposite sound) { sounds.put(sound.getSoundEventLocation(), sound); }

    void clear() { sounds.clear(); }
}
