// Stand-in for the current Minecraft's net.minecraft.class_1113 (intermediary name): a sound to play.
package net.minecraft;

public interface class_1113 {
    class_3419 method_4774();
}
