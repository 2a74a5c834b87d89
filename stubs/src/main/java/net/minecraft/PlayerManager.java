// Stand-in for the current Minecraft's player manager of a server (callers never name the class): the players on it, by id.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerManager {
    private final List<class_3222> players = new ArrayList<>();

    /** A player joined the server. */
    public void add(class_3222 player) { players.add(player); }

    public class_3222 method_14602(UUID id) {
        for (class_3222 player : players) if (player.method_5667().equals(id)) return player;
        return null;
    }
}
