package de.dranetor.client.coach.util;

import de.dranetor.client.core.MainThread;
import de.dranetor.client.gui.SignalText;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Private Ausgaben im Spielchat. Nur für den Spieler sichtbar.
 */
public final class Chat {

    public static final String PREFIX = "§6[Coach] §r";
    public static final String DASH = "\u2013";

    private Chat() {
    }

    /**
     * Übersetzt den Text und zeigt ihn auf dem Client-Thread im Chat; `mc` wird erst im
     * Runnable gelesen.
     */
    public static void send(String text) {
        // Übersetzung schon auf dem aufrufenden Thread
        String msg = CoachLang.t(text);
        // Translation happens before queuing. The player is read inside the runnable, because it
        // can be gone by the time this runs.
        runOnMain(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            // Without a player the message is dropped silently.
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(SignalText.component(msg));
            }
        });
    }

    public static void sendAll(List<String> lines) {
        for (String l : lines) {
            send(l);
        }
    }

    /**
     * Führt r auf dem Client-Thread aus.
     */
    public static void runOnMain(Runnable r) {
        MainThread.run(r);
    }
}
