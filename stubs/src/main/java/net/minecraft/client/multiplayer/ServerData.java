// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.ServerData: a server list entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String field_78847_a;
    public String field_78845_b;

    /**
     * isLan is ignored here, unlike the game.
     */
    public ServerData(String name, String ip, boolean isLan) {
        this.field_78847_a = name;
        this.field_78845_b = ip;
    }
}
