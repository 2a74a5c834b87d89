/*
 * Plays back a recorded studio scene in a private client world that is joined through a network
 * manager whose outgoing packet methods discard their packet. start() stops other playback and
 * leaves any open world, then openWorld() builds the world, writes the snapshot blocks, spawns one
 * body per actor and puts the own player into spectator mode as a free camera. Scene time t
 * advances in 50 ms steps from the client tick, or per render frame while a video is exported;
 * seek() rebuilds blocks from a baseline when it jumps back and then replays changes forward. The
 * static Events handler drives everything through cur, the single active instance, and routes keys
 * and the pause menu to the scene controls.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.StudioSceneControls;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;

import org.lwjgl.input.Keyboard;

/**
 * Spielt eine aufgenommene Studio-Szene ab: baut eine eigene Welt auf (wie
 * {@link EchtReplayPlayer}), legt Blöcke chunkweise an, führt Akteure mit
 * Swing, Hurt und Ausrüstung vor und steuert eine frei platzierbare Kamera. Beenden → Studio.
 */
public final class StudioScenePlayer {

    /**
     * Entity id given to the own player by the join packet; actor bodies get the negative ids
     * -8100 - i in spawnActors.
     */
    private static final int CAM_ID = 90001;

    /**
     * The single active player, read by every Events handler; null when no scene is open, and set
     * by start() only after the world was built.
     */
    private static StudioScenePlayer cur;
    /**
     * Makes sure the Events handler is registered only once, however often start() runs.
     */
    private static boolean registered;
    public static StudioScenePlayer current() { return cur; }
    public static boolean active() { return cur != null; }

    private final StudioScene scene;
    public  final CameraPath path;
    /**
     * Run through mc by stop(true) to return to the studio; may be null, in which case stop only
     * leaves the world.
     */
    private final Runnable back;

    /** Aktuelle Szenen-Zeit in ms. */
    public long t;
    /** Läuft die Wiedergabe? */
    boolean playing;
    /**
     * Camera-path playback: while true, tick() advances the scene up to the path end and camera()
     * samples the path every frame.
     */
    public boolean pathPlaying;
    /**
     * FOV taken from the last path sample; onFov applies it only while it is above 0, so 0 leaves
     * the game's own FOV.
     */
    float fov;

    private NetHandlerPlayClient handler;
    /**
     * Player info per actor UUID, filled in spawnActors and checked by the handler's lookups
     * before the default ones, so actors get their recorded profile and skin.
     */
    private final Map<UUID, NetworkPlayerInfo> infos = new HashMap<>();
    private final List<EntityOtherPlayerMP> bodies = new ArrayList<>();
    /**
     * Per actor (same index as scene.actors and bodies): how many swing, hurt and gear entries are
     * already applied up to t.
     */
    private final int[] swingIdx, hurtIdx, gearIdx;
    /**
     * Block state at recording start for each position that the scene changes: the snapshot state
     * if that position is in the snapshot, otherwise 0; seek() restores it on every backward jump.
     */
    private final Map<Long, Integer> baseline = new HashMap<>();
    /**
     * Number of entries of scene.changes already applied; the loops stop at the first later entry,
     * so changes must be in ascending ms order.
     */
    private int changeIdx;
    /**
     * Set only at the end of openWorld; tick() returns to the studio if the world vanishes
     * afterwards, and stop() only leaves the world when it is true.
     */
    private boolean worldReady;

    /* ---- Render-Modus (Video-Export der Szene) ---- */
    private VideoRender video;
    /**
     * Scene time of the first video frame; frame n shows the scene at renderStart + n * 1000 /
     * renderFps.
     */
    private long renderStart;
    private long renderFrames;
    private int renderFps;
    private Runnable renderDone;
    /**
     * The screen shown during export; any other open screen holds back frame capture in onRender.
     */
    private GuiScreen quietScreen;
    /**
     * Render frames still to wait before capture starts; counted down once per frame in onRender.
     */
    private int warm;
    /**
     * Value of the GUI-hide option before the export, restored by finishRenderPart() and by
     * stop().
     */
    private boolean savedHideGui;

    private StudioScenePlayer(StudioScene scene, CameraPath path, Runnable back) {
        this.scene = scene;
        this.path = path == null ? new CameraPath() : path;
        this.back = back;
        this.swingIdx = new int[scene.actors.size()];
        this.hurtIdx = new int[scene.actors.size()];
        this.gearIdx = new int[scene.actors.size()];
        // Welt auf Aufnahme-Anfang setzen: alle geänderten Positionen → Luft bzw. Snapshot-Zustand
        for (StudioScene.Change c : scene.changes) if (!baseline.containsKey(c.pos)) baseline.put(c.pos, 0);
        // Snapshot entries only replace positions that the scene also changes, e.g. a position
        // changed at 3 s that was stone in the snapshot starts as stone, one missing from the
        // snapshot starts as state 0.
        for (int i = 0; i < scene.snapPos.length; i++)
            if (baseline.containsKey(scene.snapPos[i])) baseline.put(scene.snapPos[i], scene.snapState[i]);
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    public StudioScene scene() { return scene; }
    public boolean rendering() { return video != null; }
    /** Läuft gerade ein Video-Export der Szene? */
    public static boolean exporting() { return cur != null && cur.rendering(); }
    /** Öffnet die Szene; true bei Erfolg. */
    public static boolean open(StudioScene scene, CameraPath path, Runnable back) {
        // False when the world could not be built; that player has already been stopped and cur
        // stays empty.
        return start(scene, path, back) != null;
    }

    /** Rendert die Szene von {@code from} bis {@code to} mit {@code fps} als Video: die Szene spielt
     *  durchgehend, die Kamera folgt dem Weg. GUI wird ausgeblendet; {@code done} läuft nach dem letzten Frame. */
    public void beginRender(VideoRender render, long from, long to, int fps, GuiScreen quiet, Runnable done) {
        this.video = render;
        this.renderStart = from;
        this.renderFps = fps;
        // Frame count rounded up, at least 1: from 0 to 2500 ms at 30 fps gives ceil(75.0) = 75
        // frames, and to <= from still gives 1.
        this.renderFrames = Math.max(1, (long) Math.ceil((to - from) * fps / 1000.0));
        this.renderDone = done;
        this.quietScreen = quiet;
        // erst nach 40 Render-Frames aufnehmen, damit die Welt fertig aufgebaut ist
        this.warm = 40;
        // seek() clamps to 0..duration; from here onRender steps the scene forward to the time of
        // each next frame.
        seek(Math.max(0, from));   // Akteure/Blöcke auf den Szenen-Start, Kamera-Folge übernimmt
        this.playing = true;
        Minecraft mc = Minecraft.func_71410_x();
        // Remember the GUI-hide option so it can be restored, then force it on for the export.
        this.savedHideGui = mc.field_71474_y.field_74319_N;
        mc.field_71474_y.field_74319_N = true;
        // Show the quiet screen; it is the only screen that does not hold back capture.
        mc.func_147108_a(quiet);
    }

    private static StudioScenePlayer start(StudioScene scene, CameraPath path, Runnable back) {
        Minecraft mc = Minecraft.func_71410_x();
        // Any earlier scene is stopped without returning to the studio, and other replays are
        // closed, so only one playback owns the world.
        if (!registered) { registered = true; SafeEvents.register(new StudioScenePlayer.Events()); }
        if (cur != null) cur.stop(false);
        // andere laufende Wiedergaben beenden
        if (EchtReplayPlayer.current() != null) EchtReplayPlayer.current().stop(false);
        EchtReplay.close();
        // eine evtl. offene Welt verlassen
        if (mc.field_71441_e != null) {
            // Leave an open world before building the new one; the extra world call is skipped
            // when mc.func_71387_A() is true.
            if (!mc.func_71387_A()) mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
        }
        StudioScenePlayer p = new StudioScenePlayer(scene, path, back);
        // On failure the new player is stopped without the studio callback and null tells open()
        // that it failed.
        try {
            p.openWorld(mc);
        } catch (Exception ex) {
            BwLog.LOG.warn("Studio-Szene: Wiedergabewelt fehlgeschlagen", ex);
            p.stop(false);
            return null;
        }
        // cur is set only now, so the event handlers never see a half-built player.
        cur = p;
        // Apply changes at time 0 and place the actors on their first poses, then stay paused
        // until the user presses play.
        p.seek(0);
        p.playing = false;
        return p;
    }

    /** Baut Netzwerk-Kanal, Handler, Welt, Blöcke, Akteure und Spectator-Kamera auf. */
    private void openWorld(Minecraft mc) throws Exception {
        // Both overridden packet methods have empty bodies, so whatever the client tries to send
        // is dropped.
        NetworkManager nm = new NetworkManager(EnumPacketDirection.CLIENTBOUND) {
            @Override public void func_179290_a(Packet packetIn) {}
            @SafeVarargs @Override public final void func_179288_a(Packet packetIn,
                                      GenericFutureListener listener, GenericFutureListener... listeners) {}
        };
        // Netty's EmbeddedChannel gives the manager a channel without a real socket.
        EmbeddedChannel ch = new EmbeddedChannel(nm);
        nm.func_150723_a(EnumConnectionState.PLAY);
        ch.attr(NetworkDispatcher.FML_DISPATCHER).set(new NetworkDispatcher(nm));
        // Profile lookups by UUID or by name check the actors in infos first and fall back to the
        // default lookup.
        handler = new NetHandlerPlayClient(mc, null, nm, mc.func_110432_I().func_148256_e()) {
            @Override public NetworkPlayerInfo func_175102_a(UUID id) {
                NetworkPlayerInfo own = infos.get(id);
                return own != null ? own : super.func_175102_a(id);
            }
            @Override public NetworkPlayerInfo func_175104_a(String name) {
                for (NetworkPlayerInfo i : infos.values())
                    if (i.func_178845_a().getName().equals(name)) return i;
                return super.func_175104_a(name);
            }
        };
        nm.func_150719_a(handler);
        // Handling the join packet directly on the handler (spectator, peaceful, entity CAM_ID) is
        // what creates mc's world and player, which the next lines check.
        new S01PacketJoinGame(CAM_ID, WorldSettings.GameType.SPECTATOR, false, 0, EnumDifficulty.PEACEFUL,
                8, WorldType.field_77138_c, false).func_148833_a(handler);

        WorldClient w = mc.field_71441_e;
        if (w == null || mc.field_71439_g == null) throw new IllegalStateException("Welt wurde nicht erstellt");
        w.func_72877_b(6000);           // Mittag: volle Helligkeit
        buildBlocks(mc, w);
        spawnActors(mc, w);
        spectate(mc);
        // Start the camera 3 blocks back on x and z and 4 above the self actor's pose: pose (10,
        // 64, 20) gives (7, 68, 17) with yaw 35 and pitch 25; without a self actor it starts at
        // (-3, 82, -3).
        StudioScene.Pose p0 = selfPose(0);
        double cx = p0 != null ? p0.x : 0.0, cy = p0 != null ? p0.y + 2.0 : 80.0, cz = p0 != null ? p0.z : 0.0;
        mc.field_71439_g.func_70080_a(cx - 3.0, cy + 2.0, cz - 3.0, 35.0F, 25.0F);
        // The two extra coordinate fields per axis get the same value, so the first frames start
        // at the new spot and do not blend from an older one.
        mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = cx - 3.0;
        mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = cy + 2.0;
        mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = cz - 3.0;
        // Close any screen so the world is shown right away.
        mc.func_147108_a(null);
        worldReady = true;
    }

    /** Pose des Ich-Akteurs zur Zeit {@code at}, sonst seine erste Pose. */
    private StudioScene.Pose selfPose(int at) {
        for (StudioScene.Actor a : scene.actors)
            if (a.self) { StudioScene.Pose p = a.at(at); return p != null ? p : (a.poses.isEmpty() ? null : a.poses.get(0)); }
        return null;
    }

    /** Schreibt alle Snapshot-Blöcke chunkweise in die Client-Welt. */
    private void buildBlocks(Minecraft mc, WorldClient w) {
        Map<Long, List<Integer>> byChunk = new HashMap<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < scene.snapPos.length; i++) {
            BlockPos pos = BlockPos.func_177969_a(scene.snapPos[i]);
            // Chunk X goes into the high 32 bits and chunk Z into the low 32; the mask stops a
            // negative Z from filling the high bits, e.g. x = -5, z = 40 gives chunk (-1, 2).
            long key = ((long) (pos.func_177958_n() >> 4)) << 32 | ((pos.func_177952_p() >> 4) & 0xFFFFFFFFL);
            List<Integer> list = byChunk.get(key);
            if (list == null) byChunk.put(key, list = new ArrayList<>());
            list.add(i);
            minX = Math.min(minX, pos.func_177958_n()); minY = Math.min(minY, pos.func_177956_o());
            minZ = Math.min(minZ, pos.func_177952_p()); maxX = Math.max(maxX, pos.func_177958_n());
            maxY = Math.max(maxY, pos.func_177956_o()); maxZ = Math.max(maxZ, pos.func_177952_p());
        }
        boolean sky = !w.field_73011_w.func_177495_o();
        for (Map.Entry<Long, List<Integer>> e : byChunk.entrySet()) {
            // Reverses the packing: the high half is chunk X and the low half, cast to int, is
            // chunk Z.
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            // Same call setBlock makes for a position that is not yet available, done before the
            // chunk is fetched.
            w.func_73025_a(cx, cz, true);
            Chunk chunk = w.func_72964_e(cx, cz);
            ExtendedBlockStorage[] storage = chunk.func_76587_i();
            for (int i : e.getValue()) {
                BlockPos pos = BlockPos.func_177969_a(scene.snapPos[i]);
                // Section index is y >> 4; blocks below 0 or above the last section are skipped.
                int sy = pos.func_177956_o() >> 4;
                if (sy < 0 || sy >= storage.length) continue;
                // Missing sections are created on demand at base height sy << 4, with sky light
                // only when the provider check above allows it.
                if (storage[sy] == null) storage[sy] = new ExtendedBlockStorage(sy << 4, sky);
                storage[sy].func_177484_a(pos.func_177958_n() & 15, pos.func_177956_o() & 15,
                        pos.func_177952_p() & 15, Block.func_176220_d(scene.snapState[i]));
            }
            chunk.func_76603_b();   // Skylight/height neu rechnen
        }
        // Skipped when the snapshot is empty, since min and max then still hold their start
        // values.
        if (minX <= maxX) w.func_147458_c(minX, minY, minZ, maxX, maxY, maxZ);
        BwLog.LOG.info("Studio-Szene: Welt mit " + scene.snapPos.length + " Blöcken in " + byChunk.size() + " Chunks aufgebaut");
    }

    /** Spawnt alle Akteure mit Profil, Skin, erster Pose und Ausrüstung. */
    private void spawnActors(Minecraft mc, WorldClient w) {
        for (int i = 0; i < scene.actors.size(); i++) {
            StudioScene.Actor a = scene.actors.get(i);
            UUID id = EchtReplayPlayer.actorId(a.uuid, a.name);
            GameProfile profile = new GameProfile(id, a.name);
            for (String[] s : a.skin)
                profile.getProperties().put(s[0], new Property(s[0], s[1], s[2].isEmpty() ? null : s[2]));
            infos.put(id, new NetworkPlayerInfo(profile));
            EntityOtherPlayerMP body = new EntityOtherPlayerMP(w, profile);
            StudioScene.Pose p = a.poses.isEmpty() ? null : a.poses.get(0);
            if (p != null) body.func_70080_a(p.x, p.y, p.z, p.yaw, p.pitch);
            else body.func_70080_a(0, -100, 0, 0, 0);
            // Body ids -8100, -8101, … follow the actor index, so each body has its own id.
            w.func_73027_a(-8100 - i, body);
            bodies.add(body);
            applyGear(a, body, 0, i);
        }
    }

    /**
     * Puts five item stacks read from the actor's gear bytes at time at onto the body; without
     * gear all five slots are cleared.
     */
    private void applyGear(StudioScene.Actor a, EntityOtherPlayerMP body, int at, int idx) {
        byte[] g = a.gearAt(at);
        // Record the gear count first, so step() does not apply the same entry again.
        gearIdx[idx] = gearCount(a, at);
        if (g == null) { for (int i = 0; i < 5; i++) body.func_70062_b(i, null); return; }
        PacketBuffer b = new PacketBuffer(Unpooled.wrappedBuffer(g));
        try {
            for (int i = 0; i < 5; i++) body.func_70062_b(i, b.func_150791_c());
        } catch (Exception e) {
            BwLog.LOG.warn("Studio-Szene: Ausrüstung nicht lesbar: " + e);
        } finally { b.release(); }
    }

    /**
     * Counts gear entries whose time g[0] is at most at, assuming ascending times: entries at 0,
     * 2000 and 5000 give 2 for at = 3000.
     */
    private static int gearCount(StudioScene.Actor a, int at) {
        int n = 0; for (Object[] g : a.gear) { if ((int) g[0] > at) break; n++; } return n;
    }

    /**
     * Puts the own player into spectator mode and sets the three flags on the player; during
     * export this runs again every frame.
     */
    private void spectate(Minecraft mc) {
        if (mc.field_71442_b != null) mc.field_71442_b.func_78746_a(WorldSettings.GameType.SPECTATOR);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.field_70145_X = true;
            mc.field_71439_g.field_71075_bZ.field_75101_c = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        }
    }

    /**
     * Clears cur first so the handlers stop driving this player, then closes an unfinished export
     * (GUI option back, video finished with false, done run), leaves the world if it was built,
     * and passes back to mc only when toStudio is set.
     */
    public void stop(boolean toStudio) {
        Minecraft mc = Minecraft.func_71410_x();
        if (cur == this) cur = null;
        if (video != null) {   // Export mittendrin abgebrochen → Video schließen, GUI zurück
            VideoRender renderer = video;
            video = null;
            mc.field_71474_y.field_74319_N = savedHideGui;
            Runnable done = renderDone;
            renderDone = null;
            renderer.finish(false, null);
            if (done != null) done.run();
        }
        if (worldReady && mc.field_71441_e != null) mc.func_71403_a(null);
        if (toStudio && back != null) mc.func_152344_a(back);
    }

    /** Spult die Szene auf toMs: bei Rücksprung Welt auf die Baseline, dann alle Blockwechsel bis dahin nachspielen. */
    public void seek(long toMs) {
        Minecraft mc = Minecraft.func_71410_x();
        // Clamped to the scene: with duration 10000, seek(12000) goes to 10000 and seek(-1000) to
        // 0.
        long target = Math.max(0, Math.min(scene.duration, toMs));
        WorldClient w = mc.field_71441_e;
        if (w == null) return;
        // Backward jumps start from the baseline: with changes at 1000, 4000 and 6000 and t =
        // 5000, seek(2000) restores the baseline, resets the index to 0 and then reapplies only
        // the change at 1000.
        if (target < t || changeIdx > countChanges(target)) {   // zurück/raus → Baseline neu
            for (Map.Entry<Long, Integer> e : baseline.entrySet())
                setBlock(w, e.getKey(), e.getValue());
            changeIdx = 0;
        }
        while (changeIdx < scene.changes.size() && scene.changes.get(changeIdx).ms <= target) {
            StudioScene.Change c = scene.changes.get(changeIdx++);
            setBlock(w, c.pos, c.state);
        }
        t = target;
        // Counters are set to the events up to target, so events skipped by the jump never animate
        // afterwards.
        for (int i = 0; i < scene.actors.size(); i++) {
            StudioScene.Actor a = scene.actors.get(i);
            swingIdx[i] = count(a.swings, target);
            hurtIdx[i] = count(a.hurts, target);
            EntityOtherPlayerMP body = bodies.get(i);
            // Animation fields are zeroed so a running swing or hurt does not go on after the
            // jump.
            body.field_82175_bq = false; body.field_110158_av = 0; body.field_70732_aI = 0;
            body.field_70733_aJ = 0; body.field_70737_aN = 0;   // sauberer Animationszustand
            applyGear(a, body, (int) target, i);
            place(body, a.at((int) target), true);
        }
    }

    private int countChanges(long at) {
        int n = 0; for (StudioScene.Change c : scene.changes) { if (c.ms > at) break; n++; } return n;
    }

    /**
     * Makes sure the position is available, sets the state, and calls the follow-up only when
     * setting reported true.
     */
    private static void setBlock(WorldClient world, long packed, int state) {
        BlockPos pos = BlockPos.func_177969_a(packed);
        if (!world.func_175667_e(pos)) world.func_73025_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4, true);
        if (world.func_180501_a(pos, Block.func_176220_d(state), 0)) world.func_175689_h(pos);
    }

    /**
     * Counts leading values up to at; the list must be in ascending order.
     */
    private static int count(List<Integer> list, long at) {
        int n = 0; for (int v : list) { if (v > at) break; n++; } return n;
    }

    /** Fingerabdruck des Szenen-Zustands: Blockzustände aller geänderten Positionen + Position des Ich-Akteurs. */
    public String debugStateHash() {
        Minecraft mc = Minecraft.func_71410_x();
        WorldClient w = mc.field_71441_e;
        if (w == null) return "keine Welt";
        long h = 1469598103934665603L;
        List<Long> keys = new ArrayList<>(baseline.keySet());
        Collections.sort(keys);
        for (long key : keys) {
            h = (h ^ key) * 1099511628211L;
            h = (h ^ Block.func_176210_f(w.func_180495_p(BlockPos.func_177969_a(key)))) * 1099511628211L;
        }
        String pose = "-";
        for (int i = 0; i < scene.actors.size(); i++)
            if (scene.actors.get(i).self) {
                EntityOtherPlayerMP body = bodies.get(i);
                // Locale.ROOT keeps the decimal point the same on every system.
                pose = String.format(Locale.ROOT, "%.3f/%.3f/%.3f", body.field_70165_t, body.field_70163_u, body.field_70161_v);
                break;
            }
        return Long.toHexString(h) + " self=" + pose;
    }

    /**
     * Runs once per client tick; 20 ticks per second is why each step is 50 ms of scene time.
     */
    private void tick(Minecraft mc) {
        // Once the world was built, losing it returns to the studio; before that the tick does
        // nothing.
        if (!worldReady || mc.field_71441_e == null) { if (worldReady) stop(true); return; }
        if (video != null) {
            // Export: die Szene wird im Render-Takt weitergespielt und aufgenommen
            if (video.failed()) { stop(true); return; }
            // During export the scene is stepped in onRender; the tick only watches for failure
            // and for the last frame.
            if (video.frames() >= renderFrames) finishRenderPart();
            return;
        }
        if (playing && !pathPlaying) {
            step(50);
            if (t >= scene.duration) playing = false;
        } else if (pathPlaying) {
            step(50);
            // Path playback stops at the path end or the scene end, whichever comes first.
            if (t >= Math.min(scene.duration, (long) path.end())) { pathPlaying = false; playing = false; }
        }
    }

    /** Ein Export-Teil fertig: GUI-Zustand zurück, dann übernimmt der done-Handler;
     *  der Player (mit Welt) lebt weiter. */
    private void finishRenderPart() {
        VideoRender renderer = video;
        video = null;
        Minecraft.func_71410_x().field_71474_y.field_74319_N = savedHideGui;
        playing = false;
        Runnable done = renderDone;
        renderDone = null;
        if (done != null) done.run();
        else if (renderer != null) renderer.finish(false, null);   // ohne done-Handler selbst schließen
    }

    /** Offener Render-Zustand für den UI-Overlay (null außerhalb des Exports). */
    public VideoRender renderVideo() { return video; }

    /** Spielt die Szene {@code ms} vorwärts (Blöcke + Akteur-Ticks inkl. Swing/Hurt). */
    private void step(long ms) {
        long target = Math.min(scene.duration, t + ms);
        WorldClient w = Minecraft.func_71410_x().field_71441_e;
        while (changeIdx < scene.changes.size() && scene.changes.get(changeIdx).ms <= target) {
            StudioScene.Change c = scene.changes.get(changeIdx++);
            if (w != null) setBlock(w, c.pos, c.state);
        }
        for (int i = 0; i < scene.actors.size(); i++) {
            StudioScene.Actor a = scene.actors.get(i);
            while (swingIdx[i] < a.swings.size() && a.swings.get(swingIdx[i]) <= target) { swingIdx[i]++; bodies.get(i).func_71038_i(); }
            while (hurtIdx[i] < a.hurts.size() && a.hurts.get(hurtIdx[i]) <= target) { hurtIdx[i]++; bodies.get(i).func_70057_ab(); }
            // Gear is read again only when the number of gear entries up to target has changed.
            if (gearIdx[i] != gearCount(a, (int) target)) applyGear(a, bodies.get(i), (int) target, i);
        }
        t = target;
    }

    /** Setzt den Akteur auf Pose p (Schleichen/Sprinten/Unsichtbar/Boden); ohne Pose unsichtbar unter die Welt. */
    private void place(EntityOtherPlayerMP body, StudioScene.Pose p, boolean snap) {
        // Without a pose the body becomes invisible and drops to y -100, keeping its x and z.
        if (p == null) { body.func_82142_c(true); body.func_70107_b(body.field_70165_t, -100, body.field_70161_v); return; }
        body.func_70080_a(p.x, p.y, p.z, p.yaw, p.pitch);
        body.field_70759_as = p.yaw;
        // With snap the previous position and rotation fields match the new ones, so rendering
        // does not blend from the old spot.
        if (snap) {
            body.field_70169_q = body.field_70142_S = p.x;
            body.field_70167_r = body.field_70137_T = p.y;
            body.field_70166_s = body.field_70136_U = p.z;
            body.field_70126_B = p.yaw; body.field_70127_C = p.pitch;
            body.field_70758_at = p.yaw;
        }
        body.func_70095_a((p.flags & 1) != 0);
        body.func_70031_b((p.flags & 2) != 0);
        body.func_82142_c((p.flags & 4) != 0);
        body.field_70122_E = (p.flags & 8) != 0;
    }

    /* ============ Kamera ============ */

    /** Setzt einen Kamerapunkt: Position+Blick der aktuellen Kamera. */
    public void addKey() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        path.add(t, mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A,
                0, fov, 150);
        // The toast shows how many camera points the path now has.
        ToastHud.notice(tr("Kamerapunkt gesetzt (", "Camera point set (") + path.size() + ")", 0xFF22C55E);
    }

    /**
     * Nothing happens unless a point is selected.
     */
    public void removeKey() { if (path.selected >= 0) path.remove(path.selected); }

    /** Kamerafahrt vom ersten bis zum letzten Punkt abspielen bzw. stoppen. */
    public void playPath() {
        if (!path.playable()) { ToastHud.notice(tr("Erst mindestens 2 Kamerapunkte setzen (K)", "Set at least 2 camera points first (K)"), 0xFFEF4444); return; }
        if (pathPlaying) { pathPlaying = false; playing = false; return; }
        seek((long) path.start());
        pathPlaying = true;
        playing = true;
    }

    /** Positioniert die Kamera auf dem Weg bzw. am Ich-Akteur und die Akteure zur aktuellen Zeit (je Render-Frame). */
    private void camera(Minecraft mc, float partial) {
        if (mc.field_71439_g == null) return;
        // Only in normal playback the time moves within the tick: t = 1000 with partial 0.4 gives
        // now = 1020; export time is already exact per frame.
        double now = t + (video == null && playing ? 50f * partial : 0);   // zwischen Ticks weich interpolieren
        if (video != null || pathPlaying) {
            double[] s = path.playable() ? path.sample(now) : null;
            // Without a playable path the camera follows the self actor; that array carries fov 0,
            // so onFov leaves the FOV alone.
            if (s == null) { StudioScene.Pose ip = selfPose((int) now); if (ip != null) s = new double[] { ip.x, ip.y, ip.z, ip.yaw, ip.pitch, 0, 0 }; }
            if (s != null) {
                mc.field_71439_g.func_70080_a(s[0], s[1], s[2], (float) s[3], (float) s[4]);
                mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = s[0];
                mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = s[1];
                mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = s[2];
                mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
                mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
                // Motion is set to zero so the player does not drift away from the sampled spot
                // between frames.
                mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0;
                fov = (float) s[6];
            }
        }
        // Akteure auf ihre Pose zur aktuellen Zeit setzen
        for (int i = 0; i < bodies.size(); i++) place(bodies.get(i), scene.actors.get(i).at((int) now), true);
    }

    /* ============ Events: eigener Tick je Frame ============ */

    static final class Events {

        /**
         * Only the START phase steps the scene; any exception is logged and returns to the studio.
         */
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            StudioScenePlayer p = cur;
            if (p == null || e.phase != TickEvent.Phase.START) return;
            try { p.tick(Minecraft.func_71410_x()); }
            catch (Exception ex) { BwLog.LOG.warn("Studio-Szene: Wiedergabe", ex); p.stop(true); }
        }

        /**
         * START: during export keep spectator mode and step the scene to the next frame's time,
         * then set camera and actors; END: capture the frame and draw the export label, or draw
         * the control bar when no screen is open.
         */
        @SubscribeEvent
        public void onRender(TickEvent.RenderTickEvent e) {
            StudioScenePlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            if (p == null || mc.field_71439_g == null || mc.field_71441_e == null) return;
            if (e.phase == TickEvent.Phase.START) {
                if (p.video != null) {
                    p.spectate(mc);   // Spectator-Zustand jeden Frame sichern
                    // Szenenzeit auf die Zeit des nächsten Video-Frames stellen
                    if (p.video.frames() < p.renderFrames) {
                        // With renderStart 2000, 30 fps and 45 frames done, the next frame shows
                        // 2000 + 45000 / 30 = 3500 ms.
                        long target = p.renderStart + p.video.frames() * 1000L / p.renderFps;
                        p.step(target - p.t);
                    }
                }
                p.camera(mc, e.renderTickTime);
                return;
            }
            if (p.video != null) {
                // Frame nur aufnehmen, wenn die Welt warm ist und kein fremder Screen offen ist
                boolean hold = p.video.warming() || p.warm > 0 || !p.video.acceptsWeeklyFrame()
                        || (mc.field_71462_r != null && mc.field_71462_r != p.quietScreen);
                if (p.warm > 0) p.warm--;
                if (!hold && p.video.frames() < p.renderFrames) p.video.frame();
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                String s = "\u00a7c\u25cf \u00a7f" + tr("Studio rendert Szene", "Studio rendering scene")
                        + "  \u00a77" + String.format(Locale.ROOT, "%.1f s", p.video.seconds())
                        + (hold ? " \u00a78\u00b7 " + tr("Welt lädt …", "loading world …") : "");
                float sw = Render.width(s) + 20;
                Render.rounded(res.func_78326_a() / 2f - sw / 2f, 6, sw, 16, 8, 0xE00B1422);
                Render.text(s, res.func_78326_a() / 2f - sw / 2f + 10, 10.5f, 0xFFFFFFFF, false);
                return;
            }
            if (mc.field_71462_r == null) p.drawBar(mc);
        }

        /** Setzt das FOV der Kamerafahrt, solange aus Sicht des eigenen Spielers gerendert wird. */
        @SubscribeEvent
        public void onFov(EntityViewRenderEvent.FOVModifier e) {
            StudioScenePlayer p = cur;
            // An FOV of 0 or less means no path FOV and keeps the game's value.
            if (p == null || p.fov <= 0) return;
            if (Minecraft.func_71410_x().func_175606_aa() == Minecraft.func_71410_x().field_71439_g)
                e.setFOV(p.fov);
        }

        @SubscribeEvent
        public void onKey(InputEvent.KeyInputEvent e) {
            StudioScenePlayer p = cur;
            // Only key presses count; releases and all keys during an export are ignored.
            if (p == null || p.video != null || !Keyboard.getEventKeyState()) return;   // Export: keine Eingaben
            int k = Keyboard.getEventKey();
            if (k == Keyboard.KEY_K) p.addKey();                           // K: Kamerapunkt
            else if (k == Keyboard.KEY_P) p.playPath();                    // P: Kamerafahrt
            else if (k == Keyboard.KEY_SPACE) {                            // Leertaste: Play/Pause
                // Pressing play at the end starts from 0 again.
                if (p.t >= p.scene.duration) p.seek(0);
                p.playing = !p.playing;
                p.pathPlaying = false;
            }
            else if (k == Keyboard.KEY_LEFT) p.seek(p.t - (shiftDown() ? 5000 : 1000)); // ← ±1 s (⇧ 5 s)
            else if (k == Keyboard.KEY_RIGHT) p.seek(p.t + (shiftDown() ? 5000 : 1000));
            else if (k == Keyboard.KEY_M) Minecraft.func_71410_x().func_147108_a(new StudioSceneControls());   // M: Menü
        }

        private static boolean shiftDown() { return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT); }

        @SubscribeEvent
        public void onMenu(GuiOpenEvent e) {
            StudioScenePlayer p = cur;
            if (p == null || p.video != null) return;   // Export: keine neuen Szenen-Menüs
            if (e.gui instanceof GuiIngameMenu)
                e.gui = new StudioSceneControls();   // ESC öffnet die Szenen-Steuerung
        }
    }

    /** Leiste unten: Zeitbalken + Kamerapunkte + Zeit + Tastenleiste. */
    private void drawBar(Minecraft mc) {
        mc.field_71460_t.func_78478_c();
        ScaledResolution res = new ScaledResolution(mc);
        float w = res.func_78326_a(), h = res.func_78328_b();
        float bx = w / 2f - 160, bw = 320, by = h - 34;
        Render.rounded(bx - 10, by - 6, bw + 20, 32, 8, 0xD00B1422);
        Render.rect(bx, by + 8, bw, 2, 0x33FFFFFF);
        float f = scene.duration <= 0 ? 0 : Math.max(0, Math.min(1, t / (float) scene.duration));
        Render.rect(bx, by + 8, bw * f, 2, Theme.accent());
        for (double[] key : path.keys) {   // Kamerapunkte auf der Leiste
            // Marker position by key time; Math.max(1, duration) avoids dividing by zero for an
            // empty scene.
            float kx = bx + bw * (float) Math.max(0, Math.min(1, key[0] / Math.max(1, scene.duration)));
            Render.rect(kx - 1.5f, by + 5, 3, 8, 0xFFF2C14E);
        }
        // The symbol shows what Space will do next: pause while playing, play while paused.
        String line = clock(t) + " / " + clock(scene.duration) + "  \u00a77" + (playing ? "⏸ " : "▶ ")
                + tr("Leertaste", "Space") + " \u00a78· \u00a77K " + tr("Punkt", "point") + " \u00a78· \u00a77P "
                + tr("Fahrt", "path") + " \u00a78· \u00a77M " + tr("Menü", "menu") + " \u00a78· \u00a77ESC "
                + tr("Studio", "studio");
        Render.text(line, bx, by + 14, 0xFFFFFFFF, false);
    }

    /**
     * Minutes and two-digit seconds: 75000 ms gives "1:15".
     */
    public static String clock(long ms) {
        return (ms / 60000) + ":" + String.format("%02d", (ms / 1000) % 60);
    }

    /** Aus dem Szenen-Player zurück: Welt weg, Studio offen. */
    public void leave() { stop(true); }

}
