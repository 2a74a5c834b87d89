// Stand-in for Minecraft 1.8.9: net.minecraft.entity.boss.BossStatus. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.boss;

public class BossStatus {
}
