// Stand-in for net.minecraft.server.MinecraftServer, a name both games use (1.8.9 by SRG names, the current game by intermediary
// names): a plain holder of the server's worlds, player list, commands and settings.
// No server loop runs: a task handed to it runs at once, as a task does when given on the server thread; the game that runs it
// calls its tick.
package net.minecraft.server;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import net.minecraft.command.ICommandManager;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public abstract class MinecraftServer implements java.util.concurrent.Executor {
    private static MinecraftServer mcServer;
    public WorldServer[] field_71305_c = new WorldServer[0];
    private final ServerCommandManager commandManager = new ServerCommandManager();
    private net.minecraft.network.NetworkSystem networkSystem;
    private final PlayerProfileCache profileCache = new PlayerProfileCache();
    /** The server thread: none runs. */
    private Thread field_175590_aa;
    private ServerConfigurationManager serverConfigManager;
    private final String folderName;
    private boolean allowFlight;

    protected MinecraftServer(String folderName) {
        this.folderName = folderName;
        mcServer = this;
    }

    public static MinecraftServer func_71276_C() { return mcServer; }

    public ServerConfigurationManager func_71203_ab() { return serverConfigManager; }
    protected void func_152361_a(ServerConfigurationManager manager) { serverConfigManager = manager; }

    public WorldServer func_71218_a(int dimension) {
        // An unknown dimension gives the first world here, or null when there is none; Forge's
        // 1.8.9 server loads that dimension's own world instead.
        for (WorldServer w : field_71305_c) if (w.field_73011_w.func_177502_q() == dimension) return w;
        return field_71305_c.length > 0 ? field_71305_c[0] : null;
    }

    public ICommandManager func_71187_D() { return commandManager; }
    public net.minecraft.network.NetworkSystem func_147137_ag() { if (networkSystem == null) networkSystem = new net.minecraft.network.NetworkSystem(this); return networkSystem; }
    public PlayerProfileCache func_152358_ax() { return profileCache; }
    public String func_71270_I() { return folderName; }
    public boolean func_71231_X() { return allowFlight; }
    public void func_71245_h(boolean allow) { allowFlight = allow; }

    /** One server tick between Forge's server tick events: each world's tick, its entities' update, then what its clients see of them. */
    public void func_71217_p() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // Only the worlds tick here; 1.8.9 also ticks the network and the player list and saves
        // the worlds every 900 ticks.
        for (WorldServer w : field_71305_c) {
            w.func_72835_b();
            w.func_72939_s();
            w.func_73039_n().func_72788_a();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Stops the server: its players are logged out, then its worlds unload. */
    public void func_71263_m() {
        // Nothing is saved here; 1.8.9 saves the players and the worlds before they unload.
        if (serverConfigManager != null) serverConfigManager.func_72392_r();
        for (WorldServer w : field_71305_c) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(w));
    }

    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return func_175586_a(Executors.callable(task));
    }

    public <V> ListenableFuture<V> func_175586_a(Callable<V> task) {
        try {
            return Futures.immediateFuture(task.call());
        } catch (Exception e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    // The current game's names.
    private net.minecraft.class_3218 overworld;
    private final net.minecraft.PlayerManager players = new net.minecraft.PlayerManager();

    @Override public void execute(Runnable task) { task.run(); }
    public net.minecraft.class_3218 method_30002() { return overworld == null ? overworld = new net.minecraft.class_3218(this) : overworld; }
    public net.minecraft.PlayerManager method_3760() { return players; }
    public net.minecraft.SaveProperties method_27728() { return new net.minecraft.SaveProperties(folderName); }
    public boolean method_3860() { return false; }
}
