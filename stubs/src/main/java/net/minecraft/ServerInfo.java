// Stand-in for the current Minecraft's server list entry (callers never name the class): a server's address.
package net.minecraft;

public class ServerInfo {
    public String field_3761;

    public ServerInfo(String address) { this.field_3761 = address; }
}
