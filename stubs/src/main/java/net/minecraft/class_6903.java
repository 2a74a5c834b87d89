// Stand-in for the current Minecraft's net.minecraft.class_6903 (intermediary name): data operations that know the registries.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public record class_6903<T>(DynamicOps<T> delegate, class_5455 registries) {
    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_5455 registries) { return new class_6903<>(delegate, registries); }
}
