// Stand-in for Minecraft 1.8.9's net.minecraft.world.WorldServer: a server world, plain, with its server, entity tracker and player manager.
package net.minecraft.world;

import com.google.common.util.concurrent.ListenableFuture;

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
        super(saveHandler, info, new WorldProviderSurface(), profiler, false);
        this.server = server;
        this.entityTracker = new EntityTracker(server == null ? 64 : server.func_71203_ab().func_72372_a());
    }

    public MinecraftServer func_73046_m() { return server; }
    public EntityTracker func_73039_n() { return entityTracker; }
    public PlayerManager func_73040_p() { return playerManager; }

    public ListenableFuture<Object> func_152344_a(Runnable task) { return server.func_152344_a(task); }

    public void func_175739_a(EnumParticleTypes type, double x, double y, double z, int count, double ox, double oy, double oz, double speed, int... params) { }
}
