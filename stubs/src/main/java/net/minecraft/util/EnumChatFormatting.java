// Stand-in for Minecraft 1.8.9's net.minecraft.util.EnumChatFormatting: the chat formatting codes (section sign and a letter).
package net.minecraft.util;

import java.util.regex.Pattern;

public enum EnumChatFormatting {
    GRAY('7');

    private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final String code;

    EnumChatFormatting(char code) {
        this.code = "\u00a7" + code;
    }

    public static String func_110646_a(String text) {
        return text == null ? null : FORMATTING_CODE.matcher(text).replaceAll("");
    }

    @Override
    public String toString() { return code; }
}
