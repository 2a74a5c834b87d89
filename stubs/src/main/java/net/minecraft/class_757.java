// Stand-in for the current Minecraft's net.minecraft.class_757 (intermediary name): the game renderer; no rendering, it only has the camera.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() { return camera; }
}
