// Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatComponentTranslation: a chat text given by a translation key and its arguments; no language files, so the key is its own text.
package net.minecraft.util;

import java.util.IllegalFormatException;

public class ChatComponentTranslation extends ChatComponentStyle {
    private final String key;
    private final Object[] formatArgs;

    public ChatComponentTranslation(String key, Object... formatArgs) {
        this.key = key;
        this.formatArgs = formatArgs;
    }

    public String func_150268_i() { return key; }

    public String func_150261_e() {
        String pattern = StatCollector.func_74838_a(key);
        if (formatArgs.length == 0) return pattern;
        Object[] args = new Object[formatArgs.length];
        for (int i = 0; i < args.length; i++)
            args[i] = formatArgs[i] instanceof IChatComponent ? ((IChatComponent) formatArgs[i]).func_150260_c() : formatArgs[i];
        // A pattern that String.format rejects gives the raw pattern here; Minecraft retries with
        // the fallback language and then throws.
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    public IChatComponent func_150259_f() {
        ChatComponentTranslation copy = new ChatComponentTranslation(key, formatArgs.clone());
        copyStyleAndSiblings(copy);
        return copy;
    }
}
