// Stand-in for Minecraft 1.8.9: net.minecraft.client.entity.EntityOtherPlayerMP. Shell; its callers in this tree say what it holds.
package net.minecraft.client.entity;

public class EntityOtherPlayerMP {
}
