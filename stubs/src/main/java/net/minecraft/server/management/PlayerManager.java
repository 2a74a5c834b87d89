// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.PlayerManager: which chunks a player on the server sees (those within view distance).
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class PlayerManager {
    private final WorldServer world;

    public PlayerManager(WorldServer world) { this.world = world; }

    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        int view = world.func_152379_p();
        return player.field_70170_p == world && Math.abs(((int) Math.floor(player.field_70165_t) >> 4) - chunkX) <= view
                && Math.abs(((int) Math.floor(player.field_70161_v) >> 4) - chunkZ) <= view;
    }
}
