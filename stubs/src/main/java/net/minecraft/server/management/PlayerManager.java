// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.PlayerManager: which chunks a player on the server sees (those within view distance).
package net.minecraft.server.management;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.MathHelper;
import net.minecraft.world.WorldServer;

public class PlayerManager {
    private final WorldServer world;
    private int playerViewRadius;

    public PlayerManager(WorldServer world) {
        this.world = world;
        this.playerViewRadius = world.func_152379_p();
    }

    /** The view distance in chunks the server grants (3 to 32). */
    public void func_152622_a(int radius) {
        playerViewRadius = MathHelper.func_76125_a(radius, 3, 32);
    }

    public boolean func_72694_a(EntityPlayerMP player, int chunkX, int chunkZ) {
        int view = playerViewRadius;
        return player.field_70170_p == world && Math.abs(((int) Math.floor(player.field_70165_t) >> 4) - chunkX) <= view
                && Math.abs(((int) Math.floor(player.field_70161_v) >> 4) - chunkZ) <= view;
    }
}
