// Stand-in for Minecraft 1.8.9's net.minecraft.server.management.PlayerManager: which chunks a player on the server sees (those within view
// distance), and the chunks that come into his view as he moves, sent to him.
package net.minecraft.server.management;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S21PacketChunkData;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.WorldServer;

public class PlayerManager {
    private final WorldServer world;
    private int playerViewRadius;
    /** The chunks each player was sent. */
    private final Map<EntityPlayerMP, Set<Long>> sent = new WeakHashMap<>();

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

    /** The player moved: the world's chunks in his view that he wasn't sent yet (at his join those in view of the spawn) are sent to him. */
    public void func_72685_d(EntityPlayerMP player) {
        Set<Long> had = sent.computeIfAbsent(player, p -> new HashSet<>());
        BlockPos spawn = world.func_175694_M();
        if (had.isEmpty())
            for (int x = (spawn.func_177958_n() >> 4) - world.func_152379_p(); x <= (spawn.func_177958_n() >> 4) + world.func_152379_p(); x++)
                for (int z = (spawn.func_177952_p() >> 4) - world.func_152379_p(); z <= (spawn.func_177952_p() >> 4) + world.func_152379_p(); z++) had.add(ChunkCoordIntPair.func_77272_a(x, z));
        int cx = (int) Math.floor(player.field_70165_t) >> 4, cz = (int) Math.floor(player.field_70161_v) >> 4;
        // Chunks are only ever added: one that leaves view stays marked as sent and the client
        // isn't told to drop it, and an unloaded chunk is skipped rather than loaded, unlike
        // 1.8.9.
        for (int x = cx - playerViewRadius; x <= cx + playerViewRadius; x++)
            for (int z = cz - playerViewRadius; z <= cz + playerViewRadius; z++)
                if (world.func_72863_F().func_73149_a(x, z) && had.add(ChunkCoordIntPair.func_77272_a(x, z)))
                    player.field_71135_a.func_147359_a(new S21PacketChunkData(world.func_72964_e(x, z), true, 65535));
    }
}
