// Stand-in for Minecraft 1.8.9: net.minecraft.entity.SharedMonsterAttributes. Shell; its callers in this tree say what it holds.
package net.minecraft.entity;

public class SharedMonsterAttributes {
}
