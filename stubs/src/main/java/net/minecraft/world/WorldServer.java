// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldServer: a server world, plain, with its server, entity tracker and player manager.
package net.minecraft.world;

import com.google.common.util.concurrent.ListenableFuture;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.util.BlockPos;

import net.minecraft.entity.EntityTracker;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerManager;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

public class WorldServer extends World {
    private final MinecraftServer server;
    private final EntityTracker entityTracker;
    private final PlayerManager playerManager = new PlayerManager(this);

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, WorldInfo info, int dimension, Profiler profiler) {
        // The dimension argument is ignored and every world gets the overworld provider, unlike
        // the game, which picks the provider by dimension.
        super(saveHandler, info, new WorldProviderSurface(), profiler, false);
        this.server = server;
        this.entityTracker = new EntityTracker(this);
    }

    public MinecraftServer func_73046_m() { return server; }
    public EntityTracker func_73039_n() { return entityTracker; }
    public PlayerManager func_73040_p() { return playerManager; }

    public ListenableFuture<Object> func_152344_a(Runnable task) { return server.func_152344_a(task); }

    /** Stores the state; with flag 2 the change goes to the players in this world, as the game's player manager sends it. */
    @Override
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        if (!super.func_180501_a(pos, state, flags)) return false;
        if ((flags & 2) != 0 && server != null && server.func_71203_ab() != null)
            for (EntityPlayerMP p : server.func_71203_ab().field_72404_b)
                if (p.field_70170_p == this && p.field_71135_a != null) p.field_71135_a.func_147359_a(new S23PacketBlockChange(this, pos));
        return true;
    }

    /** The entity's status goes to the clients that see it, and a player's to its own. */
    @Override
    public void func_72960_a(Entity entity, byte state) {
        entityTracker.func_151248_b(entity, new S19PacketEntityStatus(entity, state));
    }

    /** One tick of the world: its time advances. The server then updates its entities (func_72939_s). */
    public void func_72835_b() {
        // This does far less than the game's tick, which also runs weather, mob spawning, block
        // ticks and chunk unloading.
        field_72986_A.func_82572_b(field_72986_A.func_82573_f() + 1);
        if ("true".equals(func_82736_K().func_82767_a("doDaylightCycle"))) func_72877_b(func_72820_D() + 1);
    }

    /** A chunk is loaded where the world holds it or a player sees it. */
    @Override
    protected boolean func_175680_a(int x, int z, boolean allowEmpty) {
        if (func_72863_F().func_73149_a(x, z)) return true;
        for (EntityPlayer p : field_73010_i) if (p instanceof EntityPlayerMP && playerManager.func_72694_a((EntityPlayerMP) p, x, z)) return true;
        return false;
    }

    /**
     * This sends nothing in this stub, while the game sends the particles to nearby players.
     */
    public void func_175739_a(EnumParticleTypes type, double x, double y, double z, int count, double ox, double oy, double oz, double speed, int... params) { }
}
