// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.SimpleReloadableResourceManager: finds a resource in the installed
// packs, the last pack first; keeps the reload listeners and calls them on every reload.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    private final List<IResourcePack> packs = new ArrayList<>();
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

    @Override
    public synchronized IResource func_110536_a(ResourceLocation location) throws IOException {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IResourcePack pack = packs.get(i);
            // Minecraft also opens the resource's .mcmeta file from the packs to give the resource
            // its metadata; this stub passes only the resource's own stream.
            if (pack.func_110589_b(location)) return new SimpleResource(pack.func_130077_b(), pack.func_110590_a(location));
        }
        throw new FileNotFoundException(location.toString());
    }

    /** Every pack's copy of the resource, the first pack first. */
    public synchronized List<IResource> allResources(ResourceLocation location) throws IOException {
        List<IResource> found = new ArrayList<>();
        for (IResourcePack pack : packs) {
            if (pack.func_110589_b(location)) found.add(new SimpleResource(pack.func_130077_b(), pack.func_110590_a(location)));
        }
        if (found.isEmpty()) throw new FileNotFoundException(location.toString());
        return found;
    }

    /** The domains the installed packs claim. */
    public synchronized Set<String> domains() {
        Set<String> domains = new LinkedHashSet<>();
        for (IResourcePack pack : packs) domains.addAll(pack.func_110587_b());
        return domains;
    }

    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        listener.func_110549_a(this);
    }

    /** Installs these packs (the last one wins) and calls every reload listener. */
    public void reloadResources(List<IResourcePack> packs) {
        List<IResourceManagerReloadListener> current;
        synchronized (this) {
            this.packs.clear();
            this.packs.addAll(packs);
            current = new ArrayList<>(listeners);
        }
        for (IResourceManagerReloadListener listener : current) listener.func_110549_a(this);
    }
}
