// Stand-in for the current Minecraft's net.minecraft.class_7782 (intermediary name): the registries that are sent to clients.
package net.minecraft;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

public final class class_7782 {
    private class_7782() { }

    /** Hands each synced registry with its entries to the consumer: the registries here have none. */
    public static void method_56598(class_6903<?> ops, class_5455.class_6890 registries, Set<?> knownPacks,
                                    BiConsumer<class_5321<? extends class_2378<?>>, List<Object>> consumer) {
        registries.method_40311().forEach(entry -> consumer.accept(entry.comp_350(), List.of()));
    }
}
