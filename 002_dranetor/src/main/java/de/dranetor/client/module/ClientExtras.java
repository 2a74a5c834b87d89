/*
 * Package-private helpers for the module classes: pick German or English text by the client
 * language setting, and send prefixed chat lines to the local player.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

public final class ClientExtras {

    private ClientExtras() {}

    static String tr(String german, String english) {
        return Lang.english() ? english : german;
    }

    /** Spieler-Feedback im Client-Stil. */
    static void chat(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        // When field_71439_g is null the message is dropped rather than queued.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(new ChatComponentText("§8» " + text));
    }

}
