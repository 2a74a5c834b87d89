package de.dranetor.client.core;

import de.dranetor.client.module.general.PovCapture;
import de.dranetor.client.module.general.VideoRender;

import net.minecraft.client.Minecraft;

/**
 * Die HUD-Lagen (Lobby, Match, Aufnahme) und welche gerade gilt.
 */
public final class HudState {

    public static final String LOBBY = "lobby";
    public static final String MATCH = "match";
    /** Lage während einer Aufnahme oder wenn manuell gewählt. */
    public static final String AUFNAHME = "aufnahme";
    public static final String[] ALL = {LOBBY, MATCH, AUFNAHME};

    private HudState() {}

    public static boolean valid(String s) {
        return LOBBY.equals(s) || MATCH.equals(s) || AUFNAHME.equals(s);
    }

    /** Aufnahme-Lage manuell erzwingen. */
    public static volatile boolean manual;
    /** Testzwang: pinnt die Lage auf einen Wert. */
    public static volatile String debugForce;

    public static String current(Minecraft mc) {
        // debugForce takes precedence over everything, including manual, and is returned without a
        // valid() check.
        String f = debugForce;
        if (f != null) return f;
        // Aufnahme geht vor Match und Lobby
        if (manual || recording()) return AUFNAHME;
        return mc != null && mc.field_71439_g != null && Bedwars.inGame(mc) ? MATCH : LOBBY;
    }

    /** Läuft gerade eine Aufnahme oder ein Film-Export? Fehler gelten als nein. */
    public static boolean recording() {
        try {
            // Catching Throwable makes any failure in either check, linkage errors included, count
            // as not recording.
            return PovCapture.recording() || VideoRender.filmExportActive();
        } catch (Throwable noAccess) {
            return false;
        }
    }

    /**
     * Any other value, including null, is named "Match".
     */
    public static String name(String s) {
        if (LOBBY.equals(s)) return "Lobby";
        if (AUFNAHME.equals(s)) return Lang.tr("Aufnahme", "Recording");
        return "Match";
    }
}
