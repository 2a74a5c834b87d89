// Stand-in for the current Minecraft's net.minecraft.class_155 (intermediary name): constants of the game version.
package net.minecraft;

public final class class_155 {
    private static final GameVersion VERSION = new GameVersion(new SaveVersion(4671));

    private class_155() { }

    public static GameVersion method_16673() { return VERSION; }

    /** The game version (callers never name the type). */
    public record GameVersion(SaveVersion comp_4026) { }

    /** The data version of saves (callers never name the type). */
    public record SaveVersion(int comp_4038) { }
}
