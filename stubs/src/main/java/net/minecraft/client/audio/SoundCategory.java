// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.SoundCategory: the volume categories of the sound options.
package net.minecraft.client.audio;

public enum SoundCategory {
    /**
     * Only MASTER here; Minecraft also has music, weather, blocks and more.
     */
    MASTER
}
