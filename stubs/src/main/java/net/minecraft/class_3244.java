// Stand-in for the current Minecraft's net.minecraft.class_3244 (intermediary name): the server's handler of one player's connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final class_2535 connection;

    /**
     * Keeps only the connection; the game's handler also stores the server and the player, and
     * sets itself as that player's network handler.
     */
    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 data) { this.connection = connection; }

    public void method_14364(class_2596<?> packet) { connection.method_10743(packet); }

    /** Whether the connection is a local one. */
    public boolean method_76685() { return connection.method_10756(); }
}
