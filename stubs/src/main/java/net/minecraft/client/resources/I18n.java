// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.I18n: translates keys; with no language files a key stands for its
// own text, formatted with the arguments when it holds format specifiers.
package net.minecraft.client.resources;

import java.util.IllegalFormatException;

public class I18n {
    public static String func_135052_a(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException badFormat) {
            // Minecraft returns "Format error: " followed by the text here, not the bare key.
            return key;
        }
    }
}
