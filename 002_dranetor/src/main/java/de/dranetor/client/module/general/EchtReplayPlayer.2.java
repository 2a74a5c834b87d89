package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.EchtReplayScreen;

import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.network.play.server.S00PacketKeepAlive;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S04PacketEntityEquipment;
import net.minecraft.network.play.server.S06PacketUpdateHealth;
import net.minecraft.network.play.server.S07PacketRespawn;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S09PacketHeldItemChange;
import net.minecraft.network.play.server.S0APacketUseBed;
import net.minecraft.network.play.server.S0BPacketAnimation;
import net.minecraft.network.play.server.S0CPacketSpawnPlayer;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S14PacketEntity;
import net.minecraft.network.play.server.S18PacketEntityTeleport;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S1BPacketEntityAttach;
import net.minecraft.network.play.server.S1CPacketEntityMetadata;
import net.minecraft.network.play.server.S1DPacketEntityEffect;
import net.minecraft.network.play.server.S1EPacketRemoveEntityEffect;
import net.minecraft.network.play.server.S1FPacketSetExperience;
import net.minecraft.network.play.server.S20PacketEntityProperties;
import net.minecraft.network.play.server.S27PacketExplosion;
import net.minecraft.network.play.server.S2BPacketChangeGameState;
import net.minecraft.network.play.server.S2DPacketOpenWindow;
import net.minecraft.network.play.server.S2EPacketCloseWindow;
import net.minecraft.network.play.server.S2FPacketSetSlot;
import net.minecraft.network.play.server.S30PacketWindowItems;
import net.minecraft.network.play.server.S31PacketWindowProperty;
import net.minecraft.network.play.server.S32PacketConfirmTransaction;
import net.minecraft.network.play.server.S36PacketSignEditorOpen;
import net.minecraft.network.play.server.S39PacketPlayerAbilities;
import net.minecraft.network.play.server.S3APacketTabComplete;
import net.minecraft.network.play.server.S3DPacketDisplayScoreboard;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.network.play.server.S40PacketDisconnect;
import net.minecraft.network.play.server.S43PacketCamera;
import net.minecraft.network.play.server.S45PacketTitle;
import net.minecraft.network.play.server.S46PacketSetCompressionLevel;
import net.minecraft.network.play.server.S47PacketPlayerListHeaderFooter;
import net.minecraft.network.play.server.S48PacketResourcePackSend;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldSettings;

public final class EchtReplayPlayer {

    private static EchtReplayPlayer cur;

    private DataInputStream in;
    /**
     * -1 means no record is buffered. This holds because recorded times are never negative.
     */
    private int nextT = -1;       // -1 = keines geholt
    private byte nextKind;
    private byte[] nextData;
    private boolean eof;
    private Set<Integer> seekPlayers;

    private NetHandlerPlayClient handler;
    private int selfEntity;       // Entity-ID des Recorders in der Aufnahme
    private boolean allowPos = true;
    private EntityOtherPlayerMP fake;   // Darstellung des aufnehmenden Spielers
    private final ItemStack[] gear = new ItemStack[5]; // Hand + Rüstung
    private final ItemStack[] practiceInventory = new ItemStack[36];
    private GuiNewChat montageChat;
    private long montageChatSince;
    private long lastReplaySwing = -1L;
    private boolean practiceFullInventory;
    private int errors;
    private double[] restoreCam;
    long t;                       // aktuelle Aufnahme-Zeit (ms)
    boolean paused;
    private boolean restarting;

    private Entity follow; // Entity, der die Kamera folgt
    private VideoRender video;     // laufender Video-Render
    private int renderMode;        // 3 = Wochen-Render
    private int warm;              // Render-Warmlauf
    private boolean holding;
    private long renderEnd;        // Aufnahme-Zeit, bei der der Render endet
    private Consumer<File> weeklyDone;
    private GuiScreen weeklyParent;
    private GuiScreen weeklyScreen;
    private ReplayQuiz.Scene quizScene;
    private File weeklyFile;
    private String weeklyFfmpeg;
    private int weeklyFrames;
    private boolean weeklyDebug;
    private boolean weeklyHitboxes;

    private long pendingSeek = -1L;
    boolean reel;
    private static long webRound = -1L;
    private static boolean webThenFull;
    private ReplayLocalActions.Hand recordedHand;
    private int cardFrames;
    private long firstReadyAt = -1L;

    // ── Wochen-Render (30 fps) ──

    private void beginWeekly(Minecraft mc) {
        followSelf(mc);
        // With no entity to follow there is nothing to render, so the render aborts and returns to
        // the parent screen.
        if (follow == null) {
            finishWeekly(false, true);
            return;
        }
        // The debug and hitbox settings are saved before being turned off, so finishWeekly can
        // restore them.
        weeklyDebug = mc.field_71474_y.field_74330_P;
        weeklyHitboxes = mc.func_175598_ae().func_178634_b();
        mc.field_71474_y.field_74330_P = false;
        mc.func_175598_ae().func_178629_b(false);
        setCinema(true);
        weeklyScreen = new GuiScreen() {
            public void func_73863_a(int x, int y, float p) {
            }

            public boolean func_73868_f() {
                return false;
            }

            protected void func_73869_a(char c, int key) {
                // Escape aborts the render and discards the output.
                if (key == org.lwjgl.input.Keyboard.KEY_ESCAPE) finishWeekly(false, true);
            }
        };
        mc.func_147108_a(weeklyScreen);
        video = VideoRender.startWeekly(weeklyFfmpeg, weeklyFile, 30);
        if (video == null) {
            finishWeekly(false, true);
            return;
        }
        renderMode = 3;
        // The stop time is the current recording time plus the frame count at 30 fps, so 45 frames
        // add 1500 ms and 900 frames add 30000 ms.
        renderEnd = t + Math.round(weeklyFrames * 1000.0 / 30.0);
        holding = true;
        // Holding stays on and a warm-up of 5 is set before the first captured frame.
        warm = 5;
    }

    /**
     * This is reentrant. The callback is cleared first, so the nested call from stop(false)
     * returns at once. The callback fires exactly once, through the renderer if one exists and
     * directly with null otherwise.
     */
    private void finishWeekly(boolean keep, boolean back) {
        if (weeklyDone == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        Consumer<File> done = weeklyDone;
        weeklyDone = null;
        // The debug and hitbox settings are only put back when beginWeekly got far enough to store
        // them, which it does before it creates the screen.
        if (weeklyScreen != null) {
            mc.field_71474_y.field_74330_P = weeklyDebug;
            mc.func_175598_ae().func_178629_b(weeklyHitboxes);
        }
        VideoRender r = video;
        // The field is cleared before stop runs, so stop does not finish the same renderer a
        // second time through finishRender.
        video = null;
        if (r != null) r.finish(keep, done);
        if (back) {
            stop(false);
            mc.func_147108_a(weeklyParent);
        }
        if (r == null) done.accept(null);
    }

    void stop(boolean menu) {
        PhotoMode.close();
        Minecraft mc = Minecraft.func_71410_x();
        if (weeklyDone != null) finishWeekly(false, false);
        // A running web render clears its target and the follow-up full render flag.
        if (webRound >= 0 && video != null) {
            VideoRender.webTarget = null;
            webThenFull = false;
        }
        if (video != null) finishRender(true);
        setCinema(false);
        cur = null;
        timer(1f);
        Cinema.release();
        try {
            // Close errors are ignored, because playback is ending anyway.
            if (in != null) in.close();
        } catch (Exception ignored) {
        }
        if (mc.field_71441_e != null) mc.func_71403_a(null);
        if (menu) mc.func_147108_a(new EchtReplayScreen(new GuiMainMenu()));
    }

    // ── Wiedergabe-Logik ──

    private boolean readNext() throws Exception {
        if (eof) return false;
        try {
            // Each record is a time in ms, a kind byte, a length and that many payload bytes. A
            // record cut off anywhere ends playback quietly as end of file.
            nextT = in.readInt();
            nextKind = in.readByte();
            int len = in.readInt();
            nextData = readBytes(len);
            return true;
        } catch (EOFException e) {
            eof = true;
            return false;
        }
    }

    private byte[] readBytes(int len) throws IOException {
        if (len < 0) throw new IOException("Ungültige Länge: " + len);
        // The buffer is capped at 8192 bytes and the record is read in chunks, so a corrupt huge
        // length does not allocate its full size up front. A short stream throws EOFException
        // partway through.
        byte[] buf = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int left = len;
        while (left > 0) {
            int n = in.read(buf, 0, Math.min(left, buf.length));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    private boolean readNextSafe() {
        try {
            return readNext();
        } catch (Exception e) {
            eof = true;
            return false;
        }
    }

    /**
     * A record later than the requested time stays buffered in nextT, nextKind and nextData for
     * the next call. At end of file playback pauses. Any read error also marks end of file, so
     * nothing further is read.
     */
    private void feed(long until) {
        try {
            for (; ; ) {
                if (nextT < 0) {
                    if (!readNext()) {
                        if (eof && !paused) paused = true;
                        return;
                    }
                }
                if (nextT > until) return;
                apply(nextKind, nextData);
                nextT = -1;
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Echt-Replay: Lesefehler", e);
            eof = true;
        }
    }

    /**
     * Kinds 1 to 4 are the recorder's own records. Any other kind holds a packet ID followed by
     * the packet body.
     */
    private void apply(byte kind, byte[] data) {
        Minecraft mc = Minecraft.func_71410_x();
        try {
            PacketBuffer b = new PacketBuffer(Unpooled.wrappedBuffer(data));
            if (kind == 4) {
                recordedHand = new ReplayLocalActions.Hand(b);
                return;
            }
            if (kind == 3) {
                BlockPos p = b.func_179259_c();
                IBlockState state = Block.func_176220_d(b.readInt());
                // Block changes are skipped while the local montage overlay is active, except
                // during seeking or restarting.
                if (mc.field_71441_e != null && (!localMontageOverlay() || seekPlayers != null || restarting))
                    mc.field_71441_e.func_180501_a(p, state, 3);
                return;
            }
            if (kind == 1) {
                self(mc, b);
                return;
            }
            if (kind == 2) {
                for (int i = 0; i < 5; i++) gear[i] = b.func_150791_c();
                // Trailing bytes mean the record also carries the 36 inventory slots. Older short
                // records set only the 5 gear slots.
                if (b.readableBytes() > 0) {
                    for (int i = 0; i < 36; i++) practiceInventory[i] = b.func_150791_c();
                    practiceFullInventory = true;
                }
                if (fake != null) for (int i = 0; i < 5; i++) fake.func_70062_b(i, gear[i]);
                return;
            }
            // Paket: ID + Inhalt
            int id = b.readInt();
            Packet<INetHandlerPlayClient> p = (Packet<INetHandlerPlayClient>)
                    EnumConnectionState.PLAY.func_179244_a(EnumPacketDirection.CLIENTBOUND, id);
            // The packet is read only after the ID resolves. Unknown IDs are dropped without
            // counting as errors.
            if (p == null) return; // unbekannte Paket-ID
            p.func_148837_a(b);
            if (p instanceof S1CPacketEntityMetadata && mc.field_71441_e != null) {
                // Metadaten nur übernehmen, wo der Typ zum vorhandenen Eintrag passt.
                S1CPacketEntityMetadata meta = (S1CPacketEntityMetadata) p;
                Entity target = meta.func_149375_d() == selfEntity ? fake
                        : mc.field_71441_e.func_73045_a(meta.func_149375_d());
                if (target != null) filterMetadata(target.func_70096_w(), meta.func_149376_c());
            } else if (p instanceof S0CPacketSpawnPlayer && mc.field_71439_g != null) {
                // ebenso für Spawn-Metadaten
                filterMetadata(mc.field_71439_g.func_70096_w(), ((S0CPacketSpawnPlayer) p).func_148944_c());
            }
            // Im lokalen Montage-Overlay landet der Chat (ohne Action-Bar) im eigenen Montage-Chat.
            if (p instanceof S02PacketChat && localMontageOverlay()) {
                // Chat recorded before montageChatSince returns here, so it is neither added to
                // the montage chat nor applied to the world.
                if (nextT < montageChatSince) return;
                S02PacketChat chat = (S02PacketChat) p;
                if (chat.func_179841_c() != 2) {
                    if (montageChat == null) montageChat = new GuiNewChat(mc);
                    montageChat.func_146227_a(chat.func_148915_c());
                }
            }
            StudioSceneCapture.packet(this, p, nextT);
            if (skip(mc, p)) return;
            // Contacts are only counted while a montage reel renders steadily: no pending seek,
            // warm-up finished, not holding and no card frames showing.
            if (video != null && editedMontage() && reel && fake != null && mc.field_71441_e != null
                    && pendingSeek < 0 && warm == 0 && !holding && !restarting
                    && cardFrames == 0) {
                Entity hurt = null;
                if (p instanceof S19PacketEntityStatus
                        && ((S19PacketEntityStatus) p).func_149160_c() == 2)
                    hurt = ((S19PacketEntityStatus) p).func_149161_a(mc.field_71441_e);
                else if (p instanceof S0BPacketAnimation
                        && ((S0BPacketAnimation) p).func_148977_d() == 1)
                    hurt = mc.field_71441_e.func_73045_a(((S0BPacketAnimation) p).func_148978_c());
                // Squared distances are compared: under 64 means within 8 blocks, and 25 means 5
                // blocks.
                if (hurt instanceof EntityPlayer && hurt != fake
                        && hurt != mc.field_71439_g
                        && fake.func_70068_e(hurt) < 64.0) {
                    video.combatContact();
                    // A nearby hit counts as a fight contact only within 300 ms of the last replay
                    // swing, and only when the target is visible and lies roughly in front of the
                    // player's view (dot product above 0.65).
                    if (lastReplaySwing >= 0 && Math.abs(nextT - lastReplaySwing) <= 300
                            && fake.func_70068_e(hurt) <= 25.0
                            && !fake.func_142014_c((EntityPlayer) hurt)
                            && fake.func_70040_Z().func_72430_b(hurt
                            .func_174824_e(1f)
                            .func_178788_d(fake.func_174824_e(1f))
                            .func_72432_b()) > 0.65) {
                        montageFightContact(nextT);
                    }
                } else if (hurt != null && (hurt == mc.field_71439_g || hurt == fake))
                    montageFightContact(nextT);
            }
            // Kameraposition vor dem Anwenden merken (für Explosionen)
            boolean camera = mc.field_71439_g != null;
            double cx = camera ? mc.field_71439_g.field_70165_t : 0;
            double cy = camera ? mc.field_71439_g.field_70163_u : 0;
            double cz = camera ? mc.field_71439_g.field_70161_v : 0;
            // Any existing other-player entity with the spawned ID is removed first, so the spawn
            // does not clash with a leftover entity.
            if (p instanceof S0CPacketSpawnPlayer && mc.field_71441_e != null) {
                int spawned = ((S0CPacketSpawnPlayer) p).func_148943_d();
                if (mc.field_71441_e.func_73045_a(spawned) instanceof EntityOtherPlayerMP)
                    mc.field_71441_e.func_73028_b(spawned);
                mc.field_71441_e.func_73022_a();
            }
            p.func_148833_a(handler); // Anwenden auf der Welt des Spielers
            // Beim Spulen Spieler merken, die gespawnt oder bewegt wurden.
            if (seekPlayers != null && mc.field_71441_e != null) {
                Entity moved = null;
                if (p instanceof S0CPacketSpawnPlayer)
                    moved = mc.field_71441_e.func_73045_a(((S0CPacketSpawnPlayer) p).func_148943_d());
                else if (p instanceof S14PacketEntity)
                    moved = ((S14PacketEntity) p).func_149065_a(mc.field_71441_e);
                else if (p instanceof S18PacketEntityTeleport)
                    moved = mc.field_71441_e.func_73045_a(((S18PacketEntityTeleport) p).func_149451_c());
                // The player's own representation is never collected, only other players touched
                // while seeking.
                if (moved instanceof EntityOtherPlayerMP && moved != fake)
                    seekPlayers.add(moved.func_145782_y());
            }
            if (p instanceof S01PacketJoinGame) {
                selfEntity = ((S01PacketJoinGame) p).func_149197_c();
                spectate(mc);
            } else if (p instanceof S07PacketRespawn) {
                allowPos = true; // Respawn-Position darf gelten
                fake = null;
                spectate(mc);
            } else if (p instanceof S08PacketPlayerPosLook) {
                if (firstReadyAt < 0) firstReadyAt = nextT;
                // Once this is set, skip drops every further position packet until the next
                // respawn.
                allowPos = false; // nur der erste Positionsstand nach Respawn zählt
                if (restoreCam != null && mc.field_71439_g != null) { // gemerkte Kamera wiederherstellen
                    place(mc, restoreCam);
                    restoreCam = null;
                }
            } else if (p instanceof S27PacketExplosion && mc.field_71439_g != null && camera) {
                // Explosions-Rückstoß nicht auf die Kamera anwenden
                mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = 0;
                mc.field_71439_g.func_70107_b(cx, cy, cz);
            }
        } catch (Exception e) {
            // Warnings are capped at 20 per player instance, but bad packets keep being skipped
            // after that.
            if (errors++ < 20) BwLog.LOG.warn("Echt-Replay: Paket übersprungen (Art " + kind + ")", e);
        }
    }

    /**
     * Entfernt eingehende Metadaten, deren Typ nicht zum vorhandenen Eintrag passt.
     */
    static void filterMetadata(DataWatcher watcher, List<DataWatcher.WatchableObject> incoming) {
        if (incoming == null || incoming.isEmpty()) return;
        List<DataWatcher.WatchableObject> current = watcher.func_75685_c();
        if (current == null) return;
        for (DataWatcher.WatchableObject cur : current)
            incoming.removeIf(in -> in.func_75672_a() == cur.func_75672_a()
                    && in.func_75674_c() != cur.func_75674_c());
    }

    /**
     * Pakete, die in der Wiedergabe nicht angewendet werden.
     */
    private boolean skip(Minecraft mc, Packet<?> p) {
        // During a quiz scene, chat, titles, scoreboard display and tab header packets stay
        // hidden.
        if (quizScene != null && (p instanceof S02PacketChat
                || p instanceof S45PacketTitle
                || p instanceof S3DPacketDisplayScoreboard
                || p instanceof S47PacketPlayerListHeaderFooter)) return true;
        if (p instanceof S00PacketKeepAlive // Server-Ping
                || p instanceof S06PacketUpdateHealth
                || p instanceof S1FPacketSetExperience
                || p instanceof S2FPacketSetSlot || p instanceof S30PacketWindowItems
                || p instanceof S2DPacketOpenWindow || p instanceof S2EPacketCloseWindow // keine
                // Inventare in der Wiedergabe
                || p instanceof S31PacketWindowProperty || p instanceof S32PacketConfirmTransaction
                || p instanceof S36PacketSignEditorOpen // sperrt sonst hinter einem Schild-Editor
                || p instanceof S39PacketPlayerAbilities
                || p instanceof S3FPacketCustomPayload
                || p instanceof S40PacketDisconnect
                || p instanceof S43PacketCamera
                || p instanceof S46PacketSetCompressionLevel
                || p instanceof S48PacketResourcePackSend
                || p instanceof S09PacketHeldItemChange
                || p instanceof S3APacketTabComplete
                || p instanceof S0APacketUseBed // sperrt sonst hinter einem Betten-GUI
        ) return true;
        if (p instanceof S08PacketPlayerPosLook) return !allowPos;
        if (p instanceof S2BPacketChangeGameState) {
            int s = ((S2BPacketChangeGameState) p).func_149138_c();
            return s == 3 || s == 4; // 3 = Spielmodus, 4 = Abspann
        }
        // Pakete für den aufnehmenden Spieler gehen an seine Darstellung statt an den lokalen Spieler.
        if (p instanceof S0BPacketAnimation && ((S0BPacketAnimation) p).func_148978_c() == selfEntity) {
            if (fake != null) {
                int a = ((S0BPacketAnimation) p).func_148977_d();
                if (a == 0) fake.func_71038_i();
                else if (a == 1) fake.func_70057_ab();
            }
            return true;
        }
        // Status packets resolved to the local player are redirected to the representation as
        // well.
        if (p instanceof S19PacketEntityStatus && mc.field_71441_e != null
                && ((S19PacketEntityStatus) p).func_149161_a(mc.field_71441_e) == mc.field_71439_g) {
            if (fake != null)
                fake.func_70103_a(((S19PacketEntityStatus) p).func_149160_c());
            return true;
        }
        if (p instanceof S1CPacketEntityMetadata && ((S1CPacketEntityMetadata) p).func_149375_d() == selfEntity) {
            if (fake != null && ((S1CPacketEntityMetadata) p).func_149376_c() != null)
                fake.func_70096_w().func_75687_a(((S1CPacketEntityMetadata) p).func_149376_c());
            return true;
        }
        return (p instanceof S12PacketEntityVelocity
                && ((S12PacketEntityVelocity) p).func_149412_c() == selfEntity)
               || (p instanceof S20PacketEntityProperties
                && ((S20PacketEntityProperties) p).func_149442_c() == selfEntity)
               || (p instanceof S1DPacketEntityEffect
                && ((S1DPacketEntityEffect) p).func_149426_d() == selfEntity)
               || (p instanceof S1EPacketRemoveEntityEffect
                && ((S1EPacketRemoveEntityEffect) p).func_149076_c() == selfEntity)
               || (p instanceof S04PacketEntityEquipment
                && ((S04PacketEntityEquipment) p).func_149389_d() == selfEntity)
               || (p instanceof S1BPacketEntityAttach
                && ((S1BPacketEntityAttach) p).func_149403_d() == selfEntity);
    }

    /**
     * Lokalen Spieler in den Zuschauermodus setzen.
     */
    private void spectate(Minecraft mc) {
        // Spectator mode, noclip and flying are needed so the camera can move freely through the
        // replayed world.
        if (mc.field_71442_b != null)
            mc.field_71442_b.func_78746_a(WorldSettings.GameType.SPECTATOR);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.field_70145_X = true;
            mc.field_71439_g.field_71075_bZ.field_75101_c = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        }
    }

}
