// Stand-in for the current Minecraft's net.minecraft.class_5455 (intermediary name): the registries a world or connection uses; none are loaded here.
package net.minecraft;

import java.util.stream.Stream;

public interface class_5455 {
    /** Registries that no longer change. */
    class class_6890 implements class_5455 {
        public Stream<Entry<?>> method_40311() { return Stream.empty(); }
    }

    /** One registry with its key (callers never name the type). */
    record Entry<T>(class_5321<? extends class_2378<?>> comp_350, class_2378<T> comp_351) { }
}
