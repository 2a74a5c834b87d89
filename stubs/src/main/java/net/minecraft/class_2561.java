// Stand-in for the current Minecraft's net.minecraft.class_2561 (intermediary name): a chat text (literal or translation key, with style and siblings).
package net.minecraft;

public interface class_2561 {
    /** The plain text; a translatable text shows its key (no language files here). */
    String getString();

    class_5250 method_27661();

    static class_5250 method_43470(String text) { return new class_5250(text); }
    static class_5250 method_43471(String key) { return new class_5250(key); }
    static class_5250 method_43473() { return new class_5250(""); }
}
