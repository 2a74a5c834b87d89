// Stand-in for the current Minecraft's net.minecraft.class_1144 (intermediary name): the sound manager; no audio device, sounds are not heard.
package net.minecraft;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Unlike Minecraft's, the lookup by id finds nothing even for known sounds.
 */
public class class_1144 {
    /** Set by the start: gets "[sound] id" for every sound played; null = silent. */
    public static Consumer<String> printer;
    /** The delayed sounds, each with the tick it plays at. */
    private final Map<class_1113, Integer> delayed = new LinkedHashMap<>();
    private int ticks;

    /** Plays the sound (a mixin target): nothing is heard, the start can print it. */
    public class_1140.class_11518 method_4873(class_1113 sound) {
        play(sound);
        return class_1140.class_11518.PLAYED;
    }

    private void play(class_1113 sound) {
        if (printer != null) printer.accept("[sound] " + (sound instanceof class_1109 positioned ? positioned.sound().id() : sound));
    }

    /** Plays the sound so many client ticks later (a mixin target). */
    public void method_4872(class_1113 sound, int delay) { delayed.put(sound, ticks + delay); }

    /** A client tick: the delayed sounds whose tick has come play. */
    public void tick() {
        ticks++;
        for (Iterator<Map.Entry<class_1113, Integer>> due = delayed.entrySet().iterator(); due.hasNext(); ) {
            Map.Entry<class_1113, Integer> sound = due.next();
            if (sound.getValue() > ticks) continue;
            due.remove();
            play(sound.getKey());
        }
    }

    public void method_4881() { }

    /** The sounds known under the id: no sound definitions are loaded here. */
    public Object method_4869(class_2960 id) { return null; }
}
