// Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatAllowedCharacters: which characters may be typed into chat and text fields.
package net.minecraft.util;

public class ChatAllowedCharacters {
    public static boolean func_71566_a(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static String func_71565_a(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (func_71566_a(c)) sb.append(c);
        return sb.toString();
    }
}
