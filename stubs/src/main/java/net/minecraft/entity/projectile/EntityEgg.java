// Stand-in for Minecraft 1.8.9: net.minecraft.entity.projectile.EntityEgg. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.projectile;

public class EntityEgg {
}
