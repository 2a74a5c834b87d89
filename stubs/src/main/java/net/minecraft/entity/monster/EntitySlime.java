// Stand-in for Minecraft 1.8.9: net.minecraft.entity.monster.EntitySlime. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.monster;

public class EntitySlime {
}
