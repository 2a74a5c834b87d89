// Stand-in for Minecraft 1.8.9's net.minecraft.util.EnumParticleTypes: the particle kinds the client spawns.
package net.minecraft.util;

public enum EnumParticleTypes {
    CRIT, CRIT_MAGIC, FLAME, REDSTONE
}
