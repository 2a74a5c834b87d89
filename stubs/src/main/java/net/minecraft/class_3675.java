// Stand-in for the current Minecraft's net.minecraft.class_3675 (intermediary name): input device codes; the keyboard's keys (GLFW codes)
// with the names the game gives them (translation key key.keyboard.<name>).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3675 {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) NAMES.put((int) c, String.valueOf(c));
        for (int f = 1; f <= 25; f++) NAMES.put(289 + f, "f" + f);
        for (int k = 0; k <= 9; k++) NAMES.put(320 + k, "keypad." + k);
        for (String key : ("32 space,39 apostrophe,44 comma,45 minus,46 period,47 slash,59 semicolon,61 equal,91 left.bracket,92 backslash,"
                + "93 right.bracket,96 grave.accent,256 escape,257 enter,258 tab,259 backspace,260 insert,261 delete,262 right,263 left,264 down,"
                + "265 up,266 page.up,267 page.down,268 home,269 end,280 caps.lock,281 scroll.lock,282 num.lock,283 print.screen,284 pause,"
                + "330 keypad.decimal,331 keypad.divide,332 keypad.multiply,333 keypad.subtract,334 keypad.add,335 keypad.enter,336 keypad.equal,"
                + "340 left.shift,341 left.control,342 left.alt,343 left.win,344 right.shift,345 right.control,346 right.alt,347 right.win,348 menu")
                .split(",")) NAMES.put(Integer.valueOf(key.split(" ")[0]), key.split(" ")[1]);
    }

    /** The GLFW code of the keyboard key with this name (as in key.keyboard.<name>), or -1. */
    public static int code(String name) {
        for (Map.Entry<Integer, String> key : NAMES.entrySet()) if (key.getValue().equals(name)) return key.getKey();
        return -1;
    }

    /**
     * Only the keyboard type exists here; the game's input types also include scancodes and mouse
     * buttons.
     */
    public enum class_307 {
        field_1668;

        public Key method_1447(int code) { return new Key(code); }
    }

    /** One key (callers never name the class); its name is its translation key. */
    public record Key(int code) {
        public class_2561 method_27445() { return class_2561.method_43471("key.keyboard." + NAMES.getOrDefault(code, "unknown")); }
    }
}
