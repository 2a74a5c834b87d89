// Stand-in for the current Minecraft's net.minecraft.class_6880 (intermediary name): a registry entry holding a value.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    /**
     * Always false here; the game compares the entry's key.
     */
    default boolean method_40225(class_5321<T> key) { return false; }

    static <T> class_6880<T> of(T value) { return () -> value; }
}
