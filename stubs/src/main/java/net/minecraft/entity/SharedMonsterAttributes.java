// Stand-in for Minecraft 1.8.9's net.minecraft.entity.SharedMonsterAttributes: the attribute kinds callers read (max health, movement speed).
package net.minecraft.entity;

import net.minecraft.entity.ai.attributes.IAttribute;

/**
 * Only two of the game's attributes exist here.
 */
public class SharedMonsterAttributes {
    public static final IAttribute field_111267_a = () -> 20.0D;
    public static final IAttribute field_111263_d = () -> 0.7D;
}
