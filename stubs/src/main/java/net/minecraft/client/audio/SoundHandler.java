// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundHandler: plays and stops sounds through the sound manager and
// registers the sound events of every domain's sounds.json on each resource reload; no audio output.
package net.minecraft.client.audio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.util.ResourceLocation;

public class SoundHandler implements IResourceManagerReloadListener {
    private final SoundRegistry sndRegistry = new SoundRegistry();
    private final SoundManager sndManager = new SoundManager();

    public void func_147682_a(ISound sound) { sndManager.playSound(sound); }

    public void func_147690_c() { sndManager.stopAllSounds(); }

    public SoundEventAccessorComposite func_147680_a(ResourceLocation location) { return sndRegistry.get(location); }

    @Override
    public void func_110549_a(IResourceManager manager) {
        sndRegistry.clear();
        sndManager.func_148596_a();
        // Only this manager type gets sounds here; Minecraft reads the domains of any resource
        // manager.
        if (!(manager instanceof SimpleReloadableResourceManager)) return;
        SimpleReloadableResourceManager resources = (SimpleReloadableResourceManager) manager;
        for (String domain : resources.domains()) {
            try {
                for (IResource resource : resources.allResources(new ResourceLocation(domain, "sounds.json"))) {
                    try (Reader in = new InputStreamReader(resource.func_110527_b(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> event : new JsonParser().parse(in).getAsJsonObject().entrySet()) {
                            ResourceLocation location = new ResourceLocation(domain, event.getKey());
                            // Only the event name is kept; Minecraft also reads each event's sound
                            // files, category and replace flag.
                            sndRegistry.register(new SoundEventAccessorComposite(location));
                        }
                    } catch (RuntimeException malformed) {
                        // a broken sounds.json registers nothing, like a missing one
                    }
                }
            } catch (IOException noSounds) {
                // this domain has no sounds.json
            }
        }
    }
}
