// Stand-in for Minecraft 1.8.9: net.minecraft.entity.EntityLivingBase. Shell; its callers in this tree say what it holds.
package net.minecraft.entity;

public interface EntityLivingBase {
}
