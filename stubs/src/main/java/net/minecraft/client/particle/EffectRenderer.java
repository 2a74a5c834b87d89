// Stand-in for Minecraft 1.8.9's net.minecraft.client.particle.EffectRenderer: the particles by layer; they age with the ticks and
// are passed to their renderParticle each frame, which draws nothing.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.util.EnumParticleTypes;

/**
 * Keeps particles in four layers of two lists and ticks them.
 */
public class EffectRenderer {
    @SuppressWarnings("unchecked")
    private final List<EntityFX>[][] fxLayers = new List[4][2];

    public EffectRenderer() {
        for (List<EntityFX>[] layer : fxLayers) for (int i = 0; i < layer.length; i++) layer[i] = new ArrayList<>();
    }

    /** Particles bursting from the entity (a hit's crits): the emitter's sixteen at once. */
    public void func_178926_a(Entity entity, EnumParticleTypes type) {
        for (int i = 0; i < 16; i++)
            func_78873_a(new EntityFX(entity.field_70170_p, entity.field_70165_t + (i % 4 - 1.5) * entity.field_70130_N / 2,
                    entity.field_70163_u + entity.field_70131_O * (i / 4) / 4.0, entity.field_70161_v));
    }

    public void func_78873_a(EntityFX particle) {
        // The particle always goes to the second list and is never capped, unlike the game, which
        // chooses the list by the particle's alpha and drops the oldest particle beyond 4000.
        fxLayers[particle.func_70537_b()][1].add(particle);
    }

    /** The tick: each particle ages, the dead ones go. */
    public void func_78868_a() {
        for (List<EntityFX>[] layer : fxLayers)
            for (List<EntityFX> list : layer) {
                for (EntityFX particle : new ArrayList<>(list)) particle.func_70071_h_();
                list.removeIf(particle -> particle.field_70128_L);
            }
    }

    /** The frame's particles, each placed relative to the camera. */
    public void func_78874_a(Entity view, float partialTicks) {
        EntityFX.field_70556_an = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partialTicks;
        EntityFX.field_70554_ao = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partialTicks;
        EntityFX.field_70555_ap = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partialTicks;
        float yaw = view.field_70177_z * (float) Math.PI / 180.0F, pitch = view.field_70125_A * (float) Math.PI / 180.0F;
        float x = (float) Math.cos(yaw), z = (float) Math.sin(yaw), xy = -z * (float) Math.sin(pitch), xz = x * (float) Math.sin(pitch);
        float yz = (float) Math.cos(pitch);
        for (List<EntityFX>[] layer : fxLayers)
            for (List<EntityFX> list : layer)
                for (EntityFX particle : list) particle.func_180434_a(null, view, partialTicks, x, yz, z, xy, xz);
    }

    public String func_78869_b() {
        int count = 0;
        for (List<EntityFX>[] layer : fxLayers) for (List<EntityFX> list : layer) count += list.size();
        return String.valueOf(count);
    }
}
