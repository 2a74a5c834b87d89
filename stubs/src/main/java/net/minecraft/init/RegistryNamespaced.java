// Stand-in for Minecraft 1.8.9's RegistryNamespaced: game objects by numeric id and by namespaced name, with a default for unknown keys.
package net.minecraft.init;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

/**
 * This merges Minecraft's RegistryNamespaced (net.minecraft.util), which answers null for unknown
 * keys, with its RegistryNamespacedDefaultedByKey subclass, which answers a default.
 */
public class RegistryNamespaced<V> {
    private final Map<String, V> byName = new HashMap<>();
    private final Map<Integer, V> byId = new HashMap<>();
    private final Map<V, ResourceLocation> names = new HashMap<>();
    private final String defaultName;

    /** defaultName names the object unknown keys answer with; null answers null. */
    public RegistryNamespaced(String defaultName) { this.defaultName = defaultName; }

    public static ResourceLocation key(String name) { return new ResourceLocation(name); }

    private static String text(ResourceLocation key) { return key.func_110624_b() + ":" + key.func_110623_a(); }

    public void register(int id, String name, V value) {
        ResourceLocation key = key(name);
        byName.put(text(key), value);
        byId.put(id, value);
        names.put(value, key);
    }

    private V fallback() { return defaultName == null ? null : byName.get(text(key(defaultName))); }

    public V func_82594_a(ResourceLocation key) {
        V v = byName.get(text(key));
        return v != null ? v : fallback();
    }

    public boolean func_148741_d(ResourceLocation key) { return byName.containsKey(text(key)); }

    public ResourceLocation func_177774_c(V value) { return names.get(value); }

    public V byId(int id) {
        V v = byId.get(id);
        return v != null ? v : fallback();
    }
}
