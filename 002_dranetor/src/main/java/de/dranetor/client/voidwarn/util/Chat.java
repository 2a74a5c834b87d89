/*
 * Sends chat text to the local player, wrapped as a component by SignalText, with delivery handed
 * to MainThread.run.
 */
package de.dranetor.client.voidwarn.util;

import de.dranetor.client.core.MainThread;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;

public final class Chat {
    public static final String PREFIX = "§6[Void] §r";
    public static final String WARN = "⚠";
    public static final String DASH = "–";

    private Chat() {}

    public static void send(String msg) {
        runOnMain(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            // When the player field is null, the message is dropped without error.
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(SignalText.component(msg));
            }
        });
    }

    public static void runOnMain(Runnable r) {
        MainThread.run(r);
    }
}
