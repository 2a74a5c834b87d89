// Stand-in for the current Minecraft's net.minecraft.class_2703 (intermediary name): the packet that adds players to the player list.
package net.minecraft;

import java.util.List;

public record class_2703(List<class_3222> players) implements class_2596<class_2602> {
    public static class_2703 method_43886(List<? extends class_3222> players) { return new class_2703(List.copyOf(players)); }
}
