// Stand-in for Minecraft 1.8.9: net.minecraft.client.settings.GameSettings. Shell; its callers in this tree say what it holds.
package net.minecraft.client.settings;

public class GameSettings {
    public static class Options {
    }
}
