// Stand-in for the current Minecraft's net.minecraft.class_3414 (intermediary name): a sound event, by id.
package net.minecraft;

public record class_3414(class_2960 id) {
    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }
}
