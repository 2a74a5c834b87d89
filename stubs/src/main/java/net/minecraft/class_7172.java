// Stand-in for the current Minecraft's net.minecraft.class_7172 (intermediary name): one game option holding a value.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }
    /**
     * No validation or change callback runs here, unlike the game's option.
     */
    public void method_41748(T value) { this.value = value; }
}
