// Stand-in for the current Minecraft's net.minecraft.class_2818 (intermediary name): a 16x16 column of blocks.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_2818 {
    private final class_1937 world;
    private final class_1923 pos;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_2680 method_8320(class_2338 at) { return blocks.getOrDefault(at, class_2246.field_10124.method_9564()); }

    public class_2680 method_12010(class_2338 at, class_2680 state, int flags) {
        class_2680 old = method_8320(at);
        if (state.method_26215()) blocks.remove(at);
        else blocks.put(at, state);
        // Always returns the previous state, even when nothing changed; Minecraft's chunk returns
        // null in that case.
        return old;
    }

    /** The column's position. */
    public class_1923 pos() { return pos; }

    /** The blocks set in this column. */
    public Map<class_2338, class_2680> blocks() { return blocks; }

    /** Where in this column blocks with block entities (beds) stand. */
    public Set<class_2338> method_12021() {
        Set<class_2338> found = new HashSet<>();
        blocks.forEach((at, state) -> { if (state.method_26204() instanceof class_2244) found.add(at); });
        return found;
    }
}
