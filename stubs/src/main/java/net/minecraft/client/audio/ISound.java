// Stand-in for Minecraft 1.8.9's net.minecraft.client.audio.ISound: a sound to play, its location, volume, pitch and position.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

/**
 * Unlike Minecraft's ISound, there are no repeat or attenuation getters.
 */
public interface ISound {
    ResourceLocation func_147650_b();

    float func_147653_e();

    float func_147655_f();

    float func_147649_g();

    float func_147654_h();

    float func_147651_i();

    enum AttenuationType { NONE, LINEAR }
}
