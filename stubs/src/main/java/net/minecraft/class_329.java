// Stand-in for the current Minecraft's net.minecraft.class_329 (intermediary name): the in-game HUD with its chat, player list and action
// bar. Drawing it (each frame in a world) runs the overlays and the crosshair (mixin targets), the HUD elements, the title and action bar
// text and the player list while its key is held.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class class_329 {
    private static final class_2960 PUMPKIN_BLUR = class_2960.method_60655("minecraft", "textures/misc/pumpkinblur.png");
    private final ChatHud chat = new ChatHud();
    private final class_355 playerList = new class_355();
    /**
     * Kept until replaced, and the tint flag is ignored; the game clears the action bar after a
     * few seconds and cycles its colour when tinted.
     */
    private class_2561 overlayMessage;
    /**
     * Stays on screen until replaced here; the game's title fades in, stays and fades out over set
     * times.
     */
    private class_2561 title;

    public ChatHud method_1743() { return chat; }
    public class_355 method_1750() { return playerList; }
    /** The action-bar line above the hotbar. */
    public void method_1758(class_2561 message, boolean tinted) { overlayMessage = message; }
    /** The big title in the middle of the screen. */
    public void title(class_2561 title) { this.title = title; }

    /** Draws the HUD unless it is hidden (F1): the pumpkin blur with a carved pumpkin worn, the portal overlay, the crosshair, the
     * HUD elements, title and action bar, and the player list while its key is held. */
    public void method_1753(class_332 context, class_9779 tick) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.field_1842) return;
        if ("carved_pumpkin".equals(mc.field_1724.method_6118(class_1304.field_6169).method_7909().toString())) method_31977(context, PUMPKIN_BLUR, 1);
        if (mc.field_1724.portal > 0) method_1746(context, mc.field_1724.portal);
        method_1736(context, tick);
        HudElementRegistry.render(context, tick);
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486(), height = mc.method_22683().method_4502();
        if (title != null) context.method_27534(font, title, width / 2, height / 2 - 30, -1);
        if (overlayMessage != null) context.method_27534(font, overlayMessage, width / 2, height - 68, -1);
        if (mc.field_1690.field_1907.method_1434() && mc.method_1562() != null) playerList.method_1919(context, mc.method_1562().method_2880());
    }

    /** The crosshair (nothing to draw here). */
    public void method_1736(class_332 context, class_9779 tick) { }
    /** The portal overlay at this strength. */
    public void method_1746(class_332 context, float strength) { class_332.overlay("portal"); }
    /** A texture over the whole screen (the pumpkin blur). */
    public void method_31977(class_332 context, class_2960 texture, float opacity) { class_332.overlay(texture.method_12832()); }
}
