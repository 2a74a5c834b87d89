/*
 * Delivers messages to the local player's chat, routing each delivery through MainThread.run; send
 * does not add PREFIX itself.
 */
package de.dranetor.client.rivalen.util;

import de.dranetor.client.core.MainThread;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;

/** Schreibt Nachrichten ins Chatfenster. */
public final class Chat {

    /** Präfix vor jeder von uns geschriebenen Zeile. */
    public static final String PREFIX = "§c[Rivalen] §r";

    /** Halbgeviertstrich. */
    public static final String DASH = "–";

    private Chat() {}

    public static void send(String msg) {
        runOnMain(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            // The player is checked when the runnable executes, not when send is called; without a
            // player the message is dropped.
            if (mc.field_71439_g != null) { mc.field_71439_g.func_145747_a(SignalText.component(msg)); }
        });
    }

    public static void runOnMain(Runnable r) {
        MainThread.run(r);
    }
}
