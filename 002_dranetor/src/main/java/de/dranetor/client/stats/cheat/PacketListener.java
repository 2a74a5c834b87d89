/*
 * Observes every inbound message on a client connection without altering it. A handler is inserted
 * into the Netty pipeline ahead of the game's packet handler. It records the arrival time,
 * forwards custom payloads to ServerAcBridge, and dispatches selected packet types to the modules
 * and to CheckManager. Packet fields are read on the calling thread and captured as finals, while
 * most callbacks are wrapped in lambdas handed to mc.func_152344_a. Every failure inside the
 * listener is swallowed, so the message is always passed on to the next handler.
 */
package de.dranetor.client.stats.cheat;

import de.dranetor.client.module.general.CommandSuggest;
import de.dranetor.client.module.general.LagNotice;
import de.dranetor.client.module.general.ProModules;
import de.dranetor.client.module.general.ServerTps;
import de.dranetor.client.module.general.SoundPacks;
import de.dranetor.client.serverac.ServerAcBridge;
import de.dranetor.client.stats.BwStatsMod;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.Entity;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S03PacketTimeUpdate;
import net.minecraft.network.play.server.S0BPacketAnimation;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S14PacketEntity;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.network.play.server.S19PacketEntityHeadLook;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S1CPacketEntityMetadata;
import net.minecraft.network.play.server.S22PacketMultiBlockChange;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.network.play.server.S25PacketBlockBreakAnim;
import net.minecraft.network.play.server.S27PacketExplosion;
import net.minecraft.network.play.server.S2BPacketChangeGameState;
import net.minecraft.network.play.server.S3APacketTabComplete;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.network.play.server.S45PacketTitle;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;

/**
 * Injiziert einen Netty-Handler in die Verbindungs-Pipeline und beobachtet
 * eingehende Pakete. Liest nur - manipuliert nichts. Greift: Tab-Vervollständigungen,
 * Kritsignal, Rückstoß, Schwingen sowie die Blickdaten jedes Spielers.
 */
public final class PacketListener extends ChannelInboundHandlerAdapter {
    /**
     * Handler name in the pipeline; inject checks for it so a connection never gets a second
     * listener.
     */
    private static final String NAME = "bwstats_packets";

    /** Hängt sich an eine Verbindung; null oder ein fehlender Kanal werden ignoriert. */
    public static void inject(NetworkManager manager) {
        try {
            if (manager == null || manager.channel() == null) return;
            ChannelPipeline pipeline = manager.channel().pipeline();
            if (pipeline.get(NAME) != null) return; // war schon
            // Inserting before packet_handler lets the listener see each decoded packet before the
            // game handles it. Without that handler, the listener goes to the end of the pipeline
            // instead.
            if (pipeline.get("packet_handler") != null)
                pipeline.addBefore("packet_handler", NAME, new PacketListener());
            else pipeline.addLast(NAME, new PacketListener());
            BwStatsMod.LOG.info("Paket-Listener aktiv");
        } catch (Throwable t) { // nie dürfen wir die Verbindung kaputtmachen
            BwStatsMod.LOG.warn("Paket-Listener konnte nicht eingehängt werden", t);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        LagNotice.lastPacketNanos = System.nanoTime(); // for server-stall detection
        // Custom payloads go to ServerAcBridge inside their own guard, so a RuntimeException there
        // still lets the packet reach handle.
        if (msg instanceof S3FPacketCustomPayload) {
            try {
                ServerAcBridge.get().receive(ctx.channel(), (S3FPacketCustomPayload) msg);
            } catch (RuntimeException ignored) {
                // A misbehaving channel listener must never disturb packet handling.
            }
        }

        // Any Throwable from the dispatch is dropped so that the forwarding call below is always
        // reached.
        try {
            handle(msg);
        } catch (Throwable ignored) {
            // niemals durchbrechen
        }
        super.channelRead(ctx, msg); // muss - sonst bleibt der Spieler verbunden, steht aber still
    }

    /**
     * Converts a packed rotation byte to degrees. The byte is signed, so 64 gives 90 and -64 gives
     * -90, covering -180 up to just under 180.
     */
    private static float angle(byte b) {
        return b * 360f / 256f;
    }

    private static void handle(Object msg) {
        // Counts every packet that reaches the dispatch, including ones that no branch below
        // handles.
        CheckManager cm = CheckManager.get();
        cm.packets++;

        final Minecraft mc = Minecraft.func_71410_x();

        // Server tab completions are handed straight to CommandSuggest on this thread and end the
        // dispatch.
        if (msg instanceof S3APacketTabComplete) {
            CommandSuggest.onServerMatches(((S3APacketTabComplete) msg).func_149630_c());
            return;
        }
        if (msg instanceof S0BPacketAnimation) {
            S0BPacketAnimation p = (S0BPacketAnimation) msg;
            // Animation type 0 is reported as a swing and type 4 as a crit; any other type is
            // ignored. Only the entity id is passed on, without resolving it to an entity.
            if (p.func_148977_d() == 0) {
                final int id = p.func_148978_c();
                mc.func_152344_a(() -> cm.onSwing(id));
            } else if (p.func_148977_d() == 4) {
                final int id = p.func_148978_c();
                mc.func_152344_a(() -> cm.onCrit(id)); // Kritsignal
            }

        } else if (msg instanceof S19PacketEntityStatus) {
            S19PacketEntityStatus p = (S19PacketEntityStatus) msg;
            if (p.func_149160_c() == 2) { // Treffmarkierung
                // The entity is looked up inside the lambda against the world as it is when the
                // lambda runs. The hurt callback is skipped when no world or entity is found.
                mc.func_152344_a(() -> {
                    World w = mc.field_71441_e;
                    Entity e = w == null ? null : p.func_149161_a(w);
                    if (e != null) cm.onHurt(e);
                });
            }

        } else if (msg instanceof S12PacketEntityVelocity) {
            S12PacketEntityVelocity p = (S12PacketEntityVelocity) msg;
            final int id = p.func_149412_c();
            // Velocity components are scaled by 1/8000, so a raw value of 4000 becomes 0.5.
            final double vx = p.func_149411_d() / 8000.0, vy = p.func_149410_e() / 8000.0, vz = p.func_149409_f() / 8000.0;
            mc.func_152344_a(() -> cm.onVelocity(id, vx, vy, vz)); // Rückstoß

        } else if (msg instanceof S14PacketEntity) {
            S14PacketEntity p = (S14PacketEntity) msg;
            // Rotation is read only when func_149060_h reports it. The same yaw feeds the body-yaw
            // log, and the id used comes from the resolved entity.
            if (p.func_149060_h()) {
                final float pitch = angle(p.func_149063_g());
                final float yaw = angle(p.func_149066_f());
                mc.func_152344_a(() -> {
                    World w = mc.field_71441_e;
                    Entity e = w == null ? null : p.func_149065_a(w);
                    if (e != null) {
                        cm.onPitch(e.func_145782_y(), pitch); // Blick-Spiegel
                        cm.onBodyYaw(e.func_145782_y(), yaw); // Körper-Spiegel
                    }
                });
            }

        } else if (msg instanceof S18PacketEntityTeleport) {
            // Teleport-Pakete tragen ebenfalls Blickdaten.
            S18PacketEntityTeleport p = (S18PacketEntityTeleport) msg;
            // Unlike the relative-move branch, the id is used directly, so pitch and body yaw are
            // recorded even if the entity is not in the world.
            final int id = p.func_149451_c();
            final float pitch = angle(p.func_149447_h());
            final float yaw = angle(p.func_149450_g());
            mc.func_152344_a(() -> {
                cm.onPitch(id, pitch);
                cm.onBodyYaw(id, yaw);
            });

        } else if (msg instanceof S19PacketEntityHeadLook) {
            S19PacketEntityHeadLook p = (S19PacketEntityHeadLook) msg;
            // Head-look packets carry only a yaw, which is recorded as head yaw rather than body
            // yaw.
            final float yaw = angle(p.func_149380_c());
            mc.func_152344_a(() -> {
                World w = mc.field_71441_e;
                Entity e = w == null ? null : p.func_149381_a(w);
                if (e != null) cm.onHeadYaw(e.func_145782_y(), yaw); // Kopf-Spiegel
            });

        } else if (msg instanceof S1CPacketEntityMetadata) {
            S1CPacketEntityMetadata p = (S1CPacketEntityMetadata) msg;
            List<DataWatcher.WatchableObject> list = p.func_149376_c();
            // Each metadata entry at index 0 that holds a Byte schedules its own flags callback;
            // other entries and a null list are ignored.
            if (list != null)
                for (DataWatcher.WatchableObject o : list)
                    if (o.func_75672_a() == 0 && o.func_75669_b() instanceof Byte) { // Status-Byte
                        final int id = p.func_149375_d();
                        final byte flags = (Byte) o.func_75669_b();
                        mc.func_152344_a(() -> cm.onFlags(id, flags));
                    }

        } else if (msg instanceof S27PacketExplosion) {
            // The explosion packet reveals the source of the push.
            S27PacketExplosion p = (S27PacketExplosion) msg;
            // Only the explosion centre is captured; CheckManager gets no strength or affected
            // blocks from this packet.
            final double x = p.func_149148_f(), y = p.func_149143_g(), z = p.func_149145_h();
            mc.func_152344_a(() -> cm.onExplosion(x, y, z));

        } else if (msg instanceof S2BPacketChangeGameState) {
            // Spielzustand 6: Bestätigung eines Pfeiltreffers.
            S2BPacketChangeGameState state = (S2BPacketChangeGameState) msg;
            // Any other game-state value is ignored.
            if (state.func_149138_c() == 6) mc.func_152344_a(SoundPacks::onArrowConfirmation);

        } else if (msg instanceof S45PacketTitle) {
            S45PacketTitle t = (S45PacketTitle) msg;
            // Titles without a message component are skipped. The text is converted to a string on
            // this thread before being scheduled.
            if (t.func_179805_b() != null) {
                String text = EnumChatFormatting.func_110646_a(t.func_179805_b().func_150260_c());
                mc.func_152344_a(() -> {
                    // Only TITLE packets reach SoundPacks; ProModules sees every title text.
                    if (t.func_179807_a() == S45PacketTitle.Type.TITLE) SoundPacks.onTitle(text);
                    ProModules.onTitle(text);
                });
            }

        } else if (msg instanceof S03PacketTimeUpdate) {
            // ServerTps derives the server's TPS from the world time updates.
            long now = System.nanoTime();
            // The same receive timestamp goes to ServerTps immediately and to CheckManager later,
            // so both see when the packet arrived rather than when the task runs.
            ServerTps.onTime(((S03PacketTimeUpdate) msg).func_149366_c(), now);
            mc.func_152344_a(() -> cm.onTimeUpdate(now));

        } else if (msg instanceof S25PacketBlockBreakAnim) {
            S25PacketBlockBreakAnim p = (S25PacketBlockBreakAnim) msg;
            final int id = p.func_148845_c();
            final net.minecraft.util.BlockPos pos = p.func_179821_b();
            final int progress = p.func_148846_g();
            // 0..9 = crack stages; other values remove the overlay.
            mc.func_152344_a(() -> cm.onBreakAnim(id, pos, progress));

        } else if (msg instanceof S23PacketBlockChange) {
            S23PacketBlockChange p = (S23PacketBlockChange) msg;
            final net.minecraft.util.BlockPos pos = p.func_179827_b();
            final IBlockState state = p.func_180728_a();
            mc.func_152344_a(() -> cm.onBlockChange(pos, state));

        } else if (msg instanceof S22PacketMultiBlockChange) {
            // Each entry of a multi-block change schedules its own callback with its own position
            // and state, just like separate single block changes.
            for (S22PacketMultiBlockChange.BlockUpdateData u : ((S22PacketMultiBlockChange) msg).func_179844_a()) {
                final net.minecraft.util.BlockPos pos = u.func_180090_a();
                final IBlockState state = u.func_180088_c();
                mc.func_152344_a(() -> cm.onBlockChange(pos, state));
            }
        }
    }
}
