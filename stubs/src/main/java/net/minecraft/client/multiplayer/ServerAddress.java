// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.ServerAddress: a server address split into host and port (default 25565).
package net.minecraft.client.multiplayer;

public class ServerAddress {
    private final String ipAddress;
    private final int serverPort;

    private ServerAddress(String host, int port) {
        this.ipAddress = host;
        this.serverPort = port;
    }

    public String func_78861_a() { return ipAddress; }

    public int func_78864_b() { return serverPort; }

    public static ServerAddress func_78860_a(String address) {
        if (address == null) return null;
        String host = address.trim(), port = null;
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            if (close > 0) {
                String rest = host.substring(close + 1);
                host = host.substring(1, close);
                if (rest.startsWith(":")) port = rest.substring(1);
            }
        } else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = host.substring(host.indexOf(':') + 1);
            host = host.substring(0, host.indexOf(':'));
        }
        // The game looks up a DNS SRV record for the host when the port stays 25565; no lookup is
        // done here.
        int p = 25565;
        try {
            if (port != null) p = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            p = 25565;
        }
        return new ServerAddress(host, p);
    }
}
