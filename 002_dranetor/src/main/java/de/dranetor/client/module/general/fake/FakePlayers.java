package de.dranetor.client.module.general.fake;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * List bookkeeping and the single global server tick for fake players.
 */
public final class FakePlayers {

    private static final List<FakePlayer> ALL = new ArrayList<>();

    /**
     * DEV is true only when this system property is present at class load; it gates the periodic
     * bot statistics log.
     */
    private static final boolean DEV = System.getProperty("fabric.dli.env") != null;

    public static FakePlayer spawn(WorldServer world, String name, double x, double y, double z, float yaw) {
        return spawn(world, profile(name), x, y, z, yaw);
    }

    /**
     * Deterministic offline-mode profile; the name is cut to 16 characters.
     */
    public static GameProfile profile(String name) {
        // The 16-character cut happens before the UUID is derived, so two names sharing their
        // first 16 characters get the same name and UUID.
        String n = name.length() > 16 ? name.substring(0, 16) : name;
        // The UUID depends only on the prefixed name, so the same name always yields the same UUID
        // across spawns and restarts.
        return new GameProfile(
                UUID.nameUUIDFromBytes(("ascend-bot:" + n).getBytes(StandardCharsets.UTF_8)), n);
    }

    /** Spawns a plain bot with the given profile. */
    public static synchronized FakePlayer spawn(WorldServer world, GameProfile gp, double x, double y, double z, float yaw) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        FakePlayer player = new FakePlayer(server, world, gp);
        return register(player, world, x, y, z, yaw);
    }

    /**
     * Net handler, positioning, tab-list entry and world registration for an
     * already-constructed player. Generic so callers get their subclass back.
     */
    public static synchronized <T extends FakePlayer> T register(T p, WorldServer world,
                                                                 double x, double y, double z, float yaw) {
        MinecraftServer server = MinecraftServer.func_71276_C();

        // fake connection; the net handler attaches itself to the player
        FakeNet net = new FakeNet();
        // The connection must know its player before the handler is built on it.
        net.player = p;
        new NetHandlerPlayServer(server, net, p);
        p.field_71134_c.func_73076_a(WorldSettings.GameType.SURVIVAL);

        p.func_70012_b(x, y, z, yaw, 0F);
        p.field_70759_as = yaw;

        // Every ADD_PLAYER sent here is matched by the REMOVE_PLAYER in remove().
        server.func_71203_ab().func_148540_a(new S38PacketPlayerListItem(
                S38PacketPlayerListItem.Action.ADD_PLAYER, new EntityPlayerMP[]{p}));
        world.func_72838_d(p);
        // Only players registered here are ticked, counted by isFake and returned by all().
        ALL.add(p);
        return p;
    }

    public static synchronized void remove(FakePlayer p) {
        // Leaving the list first means the server tick no longer picks this bot up, even if a
        // later step throws.
        ALL.remove(p);
        p.actions.stopAll();
        p.removing = true;
        p.field_70170_p.func_72900_e(p);
        MinecraftServer server = MinecraftServer.func_71276_C();
        // The server or its player list can already be gone, for example during shutdown; then the
        // tab-list removal is skipped.
        if (server != null && server.func_71203_ab() != null) {
            server.func_71203_ab().func_148540_a(new S38PacketPlayerListItem(
                    S38PacketPlayerListItem.Action.REMOVE_PLAYER, new EntityPlayerMP[]{p}));
        }
    }

    public static synchronized void removeAll() {
        // Iterates over a copy because remove() edits ALL, which would break a live iterator.
        for (FakePlayer p : new ArrayList<>(ALL)) {
            remove(p);
        }
    }

    public static synchronized boolean isFake(UUID id) {
        for (FakePlayer p : ALL) {
            if (p.func_110124_au().equals(id)) return true;
        }
        return false;
    }

    public static synchronized List<FakePlayer> all() {
        // A copy, so callers can iterate or edit it without the lock and without touching the
        // registry.
        return new ArrayList<>(ALL);
    }

    /**
     * Ticks every live bot at the end of each server tick.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Locks the class, the same monitor the static synchronized methods use.
        synchronized (FakePlayers.class) {
            if (ALL.isEmpty()) return;
            MinecraftServer server = MinecraftServer.func_71276_C();
            // A copy, because bots are removed from ALL inside this loop.
            for (FakePlayer p : new ArrayList<>(ALL)) {
                // bots whose world is no longer the loaded one for their dimension,
                // or which left the world's entity list, must leave the list,
                // otherwise they accumulate
                if (server == null || p.field_70170_p != server.func_71218_a(p.field_71093_bK)
                    || !p.field_70170_p.field_72996_f.contains(p)) {
                    ALL.remove(p);
                    continue;
                }
                // per-bot crash fence: an exception in one bot's logic must not propagate
                // out of this loop and stop the tick for every other bot.
                try {
                    p.tickFake();
                } catch (RuntimeException ex) {
                    BwLog.LOG.warn("Fake-Spieler " + p.func_70005_c_() + ": " + ex);
                    // Only the failing bot is dropped; the loop goes on with the rest.
                    remove(p);
                    continue;
                }
                // Every 200 ticks, i.e. every 10 s at 20 ticks per second.
                if (DEV && p.field_70173_aa % 200 == 0) {
                    BwLog.LOG.info("[BotStat] " + p.func_70005_c_() + " ("
                            + p.getClass().getSimpleName() + "): " + p.field_70173_aa / 20
                            + " s, Sprünge " + p.statJumps + ", Blöcke " + p.statPlaced
                            + " | " + de.dranetor.client.module.general.fake.Tactics.stats());
                }
                // deadTicks only grows while health is at or below 0, so a dead bot is removed on
                // its 21st dead end-tick.
                if (p.func_110143_aJ() <= 0F && ++p.deadTicks > 20) remove(p);
            }
        }
    }
}
