// Stand-in for Minecraft 1.8.9's net.minecraft.client.particle.EntityFX: a particle, an entity with the shared render offset.
package net.minecraft.client.particle;

import net.minecraft.entity.Entity;

public abstract class EntityFX extends Entity {
    public static double field_70556_an;
    public static double field_70554_ao;
    public static double field_70555_ap;
}
