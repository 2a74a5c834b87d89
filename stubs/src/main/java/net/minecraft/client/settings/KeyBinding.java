// Stand-in for Minecraft 1.8.9: net.minecraft.client.settings.KeyBinding. Shell; its callers in this tree say what it holds.
package net.minecraft.client.settings;

public class KeyBinding {
}
