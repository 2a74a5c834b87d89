// Stand-in for the current Minecraft's net.minecraft.class_9173 (intermediary name): collects received registries and tags into registries.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_9173 {
    private final Map<class_5321<? extends class_2378<?>>, List<Object>> entries = new LinkedHashMap<>();
    private final Map<class_5321<? extends class_2378<?>>, class_6864.class_5748> tags = new LinkedHashMap<>();

    public void method_56583(class_5321<? extends class_2378<?>> key, List<Object> registryEntries) { entries.put(key, registryEntries); }
    public void method_56586(Map<class_5321<? extends class_2378<?>>, class_6864.class_5748> received) { tags.putAll(received); }

    /**
     * Empty registries, whatever was collected; the game builds them from the received entries.
     */
    public class_5455.class_6890 method_56585(class_5912 resources, Object packs, boolean local) { return new class_5455.class_6890(); }
}
