// Stand-in for Minecraft 1.8.9: net.minecraft.client.audio.SoundManager. Shell; its callers in this tree say what it holds.
package net.minecraft.client.audio;

public class SoundManager {
}
