// Stand-in for the current Minecraft's net.minecraft.class_2378 (intermediary name): a registry of values by id, with raw numbers in registration order.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final List<T> byRawId = new ArrayList<>();

    class_2378(String name) { key = class_5321.of("root", name); }

    public class_5321<? extends class_2378<T>> method_46765() { return key; }
    public Set<class_2960> method_10235() { return byId.keySet(); }
    public T method_63535(class_2960 id) { return byId.get(id); }
    public int method_10206(T value) { return byRawId.indexOf(value); }

    /** Registers the value under its id, with the next raw number. */
    public static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        registry.byId.put(id, value);
        registry.byRawId.add(value);
        return value;
    }

    /** The tags of the registry: none here. */
    public Stream<class_6885.class_6888<T>> method_42020() { return Stream.empty(); }
}
