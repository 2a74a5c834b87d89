// Stand-in for the current Minecraft's net.minecraft.class_3218 (intermediary name): the server's world of the integrated server, plain.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;

    public class_3218(MinecraftServer server) {
        super(new class_269());
        this.server = server;
    }

    @Override public boolean method_8608() { return false; }
    @Override public MinecraftServer method_8503() { return server; }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : entities()) if (entity instanceof class_3222 player) players.add(player);
        return players;
    }

    public boolean method_8649(class_1297 entity) { entities().add(entity); return true; }
    public void method_18213(class_3222 player) { entities().add(player); }
    public void method_18770(class_3222 player, class_1297.class_5529 reason) { entities().remove(player); player.method_31472(); }

    public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
        method_8519(raining ? 1 : 0);
        method_8496(thundering ? 1 : 0);
    }

    public void method_29199(long timeOfDay) { method_29089(method_75260(), timeOfDay, true); }
}
