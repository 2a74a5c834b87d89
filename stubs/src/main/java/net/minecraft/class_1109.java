// Stand-in for the current Minecraft's net.minecraft.class_1109 (intermediary name): a sound played at a place or for the interface.
package net.minecraft;

public record class_1109(class_3414 sound, class_3419 method_4774, float volume, float pitch) implements class_1113 {
    public static class_1109 method_4758(class_3414 sound, float pitch) { return new class_1109(sound, class_3419.MASTER, .25f, pitch); }
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound, class_3419.MASTER, volume, pitch); }
}
