// Stand-in for the current Minecraft's net.minecraft.class_304 (intermediary name): a key binding; pressed state and queued presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();
    private final String translationKey;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    /**
     * The type and category are ignored here, while Minecraft keeps both for its controls screen.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        ALL.add(this);
    }

    public String method_1431() { return translationKey; }
    public boolean method_1434() { return pressed; }
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** True once per queued press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** The start's keyboard: a key (GLFW code) goes down or up; every binding on it follows, and a down queues a press. */
    public static void onKey(int code, boolean down) {
        for (class_304 binding : ALL) if (binding.code == code) {
            binding.pressed = down;
            if (down) binding.timesPressed++;
        }
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
