package de.dranetor.client.voidwarn.config;

import de.dranetor.client.core.ClientConfig;

/** Void-Warnung settings; saved through the central client config. */
public final class ModConfig {

    /**
     * These are public mutable fields; /voidwarn flips some of them and calls save() right after
     * each change.
     */
    public static boolean enabled = true;
    public static boolean onlyInBedwars = true;
    public static boolean sound = true;
    public static boolean warnWithoutEnemies = true;
    /** Max blocks between you and a visible enemy for the void threat to count. */
    public static int enemyRange = 6;

    public static boolean showText = true;
    public static int style = 1;
    /**
     * Expected values are 0, 1 or 2. DangerTracker scales the hit impulse by 1.15, 1.0 or 0.9.
     * Other values scale like 1 but leave threatened edges as EDGE.
     */
    public static int level = 1;
    public static int opacity = 70;
    public static int sensitivity = 100;
    public static double redRange = 5.0;
    public static int edgePercent = 16;

    private ModConfig() {}

    public static void save() { ClientConfig.save(); }
}
