// Stand-in for Minecraft 1.8.9: net.minecraft.client.audio.ISound. Shell; its callers in this tree say what it holds.
package net.minecraft.client.audio;

public interface ISound {
    public static class AttenuationType {
    }
}
