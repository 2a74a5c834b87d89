// Stand-in for Minecraft 1.8.9's net.minecraft.client.gui.ChatLine: one line of the chat with the tick it was added at and its id.
package net.minecraft.client.gui;

import net.minecraft.util.IChatComponent;

public class ChatLine {
    private final int updateCounterCreated;
    private final IChatComponent lineString;
    private final int chatLineID;

    public ChatLine(int updateCounterCreated, IChatComponent lineString, int chatLineID) {
        this.updateCounterCreated = updateCounterCreated;
        this.lineString = lineString;
        this.chatLineID = chatLineID;
    }

    public IChatComponent func_151461_a() { return lineString; }
    public int func_74540_b() { return updateCounterCreated; }
    public int func_74539_c() { return chatLineID; }
}
