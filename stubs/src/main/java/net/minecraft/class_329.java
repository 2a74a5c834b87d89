// Stand-in for the current Minecraft's net.minecraft.class_329 (intermediary name): the in-game HUD with its chat, player list and action bar.
package net.minecraft;

public class class_329 {
    private final ChatHud chat = new ChatHud();
    private final class_355 playerList = new class_355();
    private class_2561 overlayMessage;
    private class_2561 title;

    public ChatHud method_1743() { return chat; }
    public class_355 method_1750() { return playerList; }

    /** The action-bar line above the hotbar. */
    public void method_1758(class_2561 message, boolean tinted) { overlayMessage = message; }
    /** The big title in the middle of the screen. */
    public void title(class_2561 title) { this.title = title; }
}
