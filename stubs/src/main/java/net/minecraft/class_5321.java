// Stand-in for the current Minecraft's net.minecraft.class_5321 (intermediary name): a registry key (registry id and entry id).
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 method_29177) {
    static <T> class_5321<T> of(String registry, String path) {
        return new class_5321<>(class_2960.method_60655("minecraft", registry), class_2960.method_60655("minecraft", path));
    }
}
