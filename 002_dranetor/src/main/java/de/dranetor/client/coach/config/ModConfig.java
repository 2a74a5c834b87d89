package de.dranetor.client.coach.config;

import de.dranetor.client.core.ClientConfig;

/**
 * Einstellungen des Coach-Mods; gespeichert wird ueber die zentrale Config.
 */
public final class ModConfig {
    /**
     * Holds only static fields and is never instantiated.
     */
    private ModConfig() {
    }

    public static boolean enabled = true;
    public static boolean onlyInBedwars = true;
    public static int minHitsForReport = 3;
    public static int fightTimeoutSec = 4;

    public static boolean showHud = true;
    public static int reportMode = 2;
    public static boolean chatTidy = false;
    public static boolean showCard = true;
    public static int cardSeconds = 6;
    public static int tipsPerFight = 2;
    public static boolean roundSummary = true;

    /** Speichert die Felder ueber die zentrale ClientConfig. */
    public static void save() {
        // Writes nothing itself; storing these static fields is left entirely to
        // ClientConfig.save().
        ClientConfig.save();
    }
}
