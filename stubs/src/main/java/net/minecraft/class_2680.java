// Stand-in for the current Minecraft's net.minecraft.class_2680 (intermediary name): a block state (block and property values).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_2680 {
    private final class_2248 block;
    private final Map<Property<?>, Object> values;

    class_2680(class_2248 block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public class_2248 method_26204() { return block; }
    /** The property values of this state. */
    Map<Property<?>, Object> values() { return values; }
    public boolean method_27852(class_2248 block) { return this.block == block; }
    public boolean method_26215() { return block == class_2246.field_10124; }
    /** Solid: a block that stops the player (not air, water or a ladder). */
    public boolean method_51366() { return !method_26215() && block != class_2246.field_10382 && block != class_2246.field_9983; }
    public boolean method_26164(TagKey<class_2248> tag) { return class_3481.BLOCKS.getOrDefault(tag, Set.of()).contains(block); }
    /** How much of the block one tick of breaking removes: no hardness data here, every solid block takes 20 ticks. */
    public float method_26165(class_1657 player, class_1937 world, class_2338 pos) { return method_26215() ? 0f : .05f; }

    public VoxelShape method_26220(class_1937 world, class_2338 pos) { return new VoxelShape(method_26215()); }

    /**
     * Any property is accepted and a new object is built on each call, whereas the game throws for
     * a property the block lacks and returns its shared state instances, so compare states with
     * equals here.
     */
    public <T> class_2680 method_11657(Property<T> property, T value) {
        Map<Property<?>, Object> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new class_2680(block, next);
    }

    @Override public boolean equals(Object o) { return o instanceof class_2680 s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((p, v) -> out.append(p.name()).append('=').append(v).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }
}
