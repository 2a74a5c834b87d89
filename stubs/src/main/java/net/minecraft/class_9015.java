// Stand-in for the current Minecraft's net.minecraft.class_9015 (intermediary name): who holds a score (by name).
package net.minecraft;

public record class_9015(String name) {
    public static class_9015 method_55422(String name) { return new class_9015(name); }
}
