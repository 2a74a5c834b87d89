// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.PositionedSoundRecord: a sound played once at a position, or without
// attenuation for interface sounds.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord extends PositionedSound {
    public PositionedSoundRecord(ResourceLocation location, float volume, float pitch, float x, float y, float z) {
        super(location);
        field_147662_b = volume;
        field_147663_c = pitch;
        xPosition = x;
        yPosition = y;
        zPosition = z;
    }

    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        // Volume is 1.0 here; Minecraft's factory uses 0.25.
        PositionedSoundRecord sound = new PositionedSoundRecord(location, 1.0F, pitch, 0, 0, 0);
        sound.field_147666_i = ISound.AttenuationType.NONE;
        return sound;
    }
}
