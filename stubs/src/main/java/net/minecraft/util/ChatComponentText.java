// Stand-in for Minecraft 1.8.9's net.minecraft.util.ChatComponentText: a literal chat text.
package net.minecraft.util;

public class ChatComponentText extends ChatComponentStyle {
    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    public String func_150261_e() { return text; }

    public IChatComponent func_150259_f() {
        ChatComponentText copy = new ChatComponentText(text);
        copyStyleAndSiblings(copy);
        return copy;
    }
}
