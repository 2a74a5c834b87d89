// Stand-in for Minecraft 1.8.9's net.minecraft.client.particle.EffectRenderer: the particle lists by layer; no particles are
// simulated or drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.util.EnumParticleTypes;

public class EffectRenderer {
    @SuppressWarnings("unchecked")
    private final List<EntityFX>[][] fxLayers = new List[4][2];

    public EffectRenderer() {
        for (List<EntityFX>[] layer : fxLayers) for (int i = 0; i < layer.length; i++) layer[i] = new ArrayList<>();
    }

    public void func_178926_a(Entity entity, EnumParticleTypes type) {}

    public String func_78869_b() {
        int count = 0;
        for (List<EntityFX>[] layer : fxLayers) for (List<EntityFX> list : layer) count += list.size();
        return String.valueOf(count);
    }
}
