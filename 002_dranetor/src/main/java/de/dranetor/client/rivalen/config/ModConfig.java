package de.dranetor.client.rivalen.config;

import de.dranetor.client.core.ClientConfig;

/**
 * Einstellungen von Rivalen.
 */
public final class ModConfig {

    /** Master-Schalter. */
    public static boolean enabled = true;

    /** Rivalen nur im Bedwars-Spiel erfassen und anzeigen. */
    public static boolean onlyInBedwars = true;

    /** Rivalen-HUD anzeigen, wenn du einen bekannten Gegner anschaust. */
    public static boolean showHud = true;

    /** Im Chat begrüßen, wenn ein bekannter Rivale in die Runde kommt. */
    public static boolean announceRivals = true;

    /**
     * Mitschreiben, womit Gegner spielen (Feuerkugel, TNT, …). Erfasst wird nur der gehaltene
     * Gegenstand sichtbarer Gegner in der Runde.
     */
    public static boolean trackItems = true;

    /** Richtig hinschauen nötig: Abweichung zur Zielrichtung in Grad. */
    public static double aimAngle = 4.0;

    /** Reichweite des Hinschauens in Blöcken. */
    public static int aimRange = 40;

    /** Wie lange eine Sichtung nach dem Wegschauen stehen bleibt, in Zehntel-Sekunden. */
    public static int holdTenths = 10;

    /**
     * Holder of static settings only, never instantiated. The features read these fields when they
     * use them, so a changed value applies without a restart.
     */
    private ModConfig() {}

    /** Speichert die gemeinsame Konfiguration. */
    public static void save() {
        // Persistence is handed to ClientConfig; this class writes no file of its own.
        ClientConfig.save();
    }
}
