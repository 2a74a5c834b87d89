// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.PositionedSound: a sound with its settings held in fields.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public abstract class PositionedSound implements ISound {
    protected final ResourceLocation soundLocation;
    protected float field_147662_b = 1.0F;
    protected float field_147663_c = 1.0F;
    protected float xPosition;
    protected float yPosition;
    protected float zPosition;
    protected ISound.AttenuationType field_147666_i = ISound.AttenuationType.LINEAR;

    protected PositionedSound(ResourceLocation location) {
        this.soundLocation = location;
    }

    @Override public ResourceLocation func_147650_b() { return soundLocation; }
    @Override public float func_147653_e() { return field_147662_b; }
    @Override public float func_147655_f() { return field_147663_c; }
    @Override public float func_147649_g() { return xPosition; }
    @Override public float func_147654_h() { return yPosition; }
    @Override public float func_147651_i() { return zPosition; }
}
