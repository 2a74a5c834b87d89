// Stand-in for Minecraft 1.8.9: net.minecraft.entity.player.EntityPlayerMP. Shell; its callers in this tree say what it holds.
package net.minecraft.entity.player;

public class EntityPlayerMP {
}
