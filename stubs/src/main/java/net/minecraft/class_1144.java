// Stand-in for the current Minecraft's net.minecraft.class_1144 (intermediary name): the sound manager; no audio device, sounds are not heard.
package net.minecraft;

import java.util.function.Consumer;

public class class_1144 {
    /** Set by the start: gets "[sound] id" for every sound played; null = silent. */
    public static Consumer<String> printer;

    /** Plays the sound (a mixin target): nothing is heard, the start can print it. */
    public class_1140.class_11518 method_4873(class_1113 sound) {
        if (printer != null) printer.accept("[sound] " + (sound instanceof class_1109 positioned ? positioned.sound().id() : sound));
        return class_1140.class_11518.PLAYED;
    }

    public void method_4872(class_1113 sound, int delay) { }
    public void method_4881() { }

    /** The sounds known under the id: no sound definitions are loaded here. */
    public Object method_4869(class_2960 id) { return null; }
}
