// Stand-in for the current Minecraft's net.minecraft.class_5455 (intermediary name): the registries a world or connection uses: the dimension types, without entries.
package net.minecraft;

import java.util.stream.Stream;

public interface class_5455 {
    /** Registries that no longer change. */
    class class_6890 implements class_5455 {
        /** The registry of dimension types, the one a world's connection syncs here (its entries are not kept). */
        private static final class_2378<DimensionType> DIMENSION_TYPES = new class_2378<>("dimension_type");

        public Stream<Entry<?>> method_40311() { return Stream.of(new Entry<>(DIMENSION_TYPES.method_46765(), DIMENSION_TYPES)); }
    }

    /** One registry with its key (callers never name the type). */
    record Entry<T>(class_5321<? extends class_2378<?>> comp_350, class_2378<T> comp_351) { }
}
