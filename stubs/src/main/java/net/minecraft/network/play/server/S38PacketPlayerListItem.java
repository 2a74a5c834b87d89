// Stand-in for Minecraft 1.8.9: net.minecraft.network.play.server.S38PacketPlayerListItem. Shell; its callers in this tree say what it holds.
package net.minecraft.network.play.server;

public class S38PacketPlayerListItem {
    public static class Action {
    }
}
