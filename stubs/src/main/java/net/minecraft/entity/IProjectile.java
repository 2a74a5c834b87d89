// Stand-in for Minecraft 1.8.9's net.minecraft.entity.IProjectile: marks entities that fly as projectiles.
package net.minecraft.entity;

/**
 * Declares no methods here; the game's declares setThrowableHeading.
 */
public interface IProjectile {
}
