/*
 * Static rules for modules by id. RED ids are blocked only while connected to a server whose
 * address contains "hypixel", and YELLOW ids only trigger a chat notice there. isHypixel is
 * evaluated on every call, so the result follows the current connection, and debugForce overrides
 * it when non-null. Messages go to the local player's chat and are dropped when there is no
 * player.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.SignalText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Server-Regeln für Module: rote Module verbietet Hypixel, sie bleiben dort gesperrt; gelbe sind
 * Grauzone und auf Hypixel nur auf eigene Verantwortung nutzbar.
 */
public final class ServerGuard {
    private ServerGuard() {
    }

    /** Auf Hypixel verboten: nur in Training, Simulator, Einzelspieler und Replay. */
    public static final List<String> RED = Collections.unmodifiableList(Arrays.asList(
            "enemygear", "teammarkers", "ironhud", "freelook"));
    /** Grauzone der Hypixel-Regeln. */
    public static final List<String> YELLOW = Collections.unmodifiableList(Arrays.asList(
            "bridge", "voidwarn"));

    /** Nur für Tests: true/false erzwingt Hypixel bzw. keinen Server, null prüft die Verbindung. */
    public static Boolean debugForce;

    /** Verbunden mit Hypixel? */
    public static boolean isHypixel() {
        // A non-null debugForce wins over the real connection, so it changes blocked() and
        // tellYellow() everywhere.
        if (debugForce != null) return debugForce;
        ServerData server = Minecraft.func_71410_x().func_147104_D();
        // The lower-cased address gets a substring test, so e.g. mc.Hypixel.net matches; no
        // current server data gives false.
        return server != null && server.field_78845_b != null
                && server.field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
    }

    public static boolean red(String id) {
        // The id must match a list entry exactly, case included.
        return RED.contains(id);
    }

    /** Rote Module sind nur auf Hypixel gesperrt. */
    public static boolean blocked(String id) {
        // A red id away from Hypixel stays usable, and a yellow id is never blocked.
        return red(id) && isHypixel();
    }

    /** Meldung, wenn ein gesperrtes Modul eingeschaltet werden sollte. */
    public static void tellBlocked(String name) {
        chat("\u00a78\u00bb \u00a7h\u26a0 \u00a7f" + Lang.t(name) + " \u00a77"
                + Lang.tr("ist auf Hypixel nicht erlaubt und bleibt aus.", "is not allowed on Hypixel and stays off."));
    }

    /** Hinweis beim Einschalten eines gelben Moduls auf Hypixel. */
    public static void tellYellow(String id, String name) {
        // Stays silent for ids outside YELLOW or when not on Hypixel, so callers may invoke it on
        // every switch-on.
        if (!YELLOW.contains(id) || !isHypixel()) return;
        chat("\u00a78\u00bb \u00a7e\u26a0 \u00a7f" + Lang.t(name) + " \u00a77"
                + Lang.tr("ist eine Grauzone der Hypixel-Regeln \u2013 auf eigene Verantwortung.",
                "is a grey area of Hypixel's rules \u2013 at your own risk."));
    }

    private static void chat(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player, the message is dropped.
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(text));
    }
}
