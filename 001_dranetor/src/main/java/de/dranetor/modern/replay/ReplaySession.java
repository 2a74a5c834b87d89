/*
 * Plays back a recorded replay archive inside the client, with at most one session at a time held
 * in the static current field. The constructor refuses to start while a world, server or
 * connection is present, saves four client options, then calls reset(). reset() builds a fresh
 * packet handler over a SilentConnection, registers the recorded profiles and spawns the recorded
 * player entity. Each tick() moves the ReplayClock forward, then applies archive entries in time
 * order, interleaved with world steps every 50 ms of replay time. Seeking backwards calls reset()
 * and replays from the start, and close() puts the saved options back.
 */
package de.dranetor.modern.replay;

import com.mojang.authlib.GameProfile;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.gui.ReplayPlayerScreen;
import de.dranetor.modern.gui.ReplayShareScreen;
import de.dranetor.modern.gui.ReplayStudioScreen;
import de.dranetor.modern.gui.VideoToolScreen;
import de.dranetor.modern.mixin.ReplayListenerAccess;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1068;
import net.minecraft.class_11653;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1934;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_5498;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_745;
import net.minecraft.class_7701;
import net.minecraft.class_7965;
import net.minecraft.class_7975;
import net.minecraft.class_8675;
import net.minecraft.class_8685;
import net.minecraft.class_9782;
import net.minecraft.class_9812;

public final class ReplaySession implements AutoCloseable {
    /**
     * Used as the value of restoreFollow meaning that no entity was being followed, so the free
     * camera stays in use after a rebuild.
     */
    public static final int CAMERA_ID = -2147483533;
    private static ReplaySession current;

    public static boolean active() {
        return current != null;
    }

    /**
     * Returns true when no session exists; during a session, returns true only while tick() is
     * running its own world step, which sets worldTick around that step.
     */
    public static boolean tickAllowed() {
        return current == null || current.worldTick;
    }

    public static ReplaySession current() {
        return current;
    }

    public final ReplayArchive.Info info;
    public final ReplayClock clock;
    public final ReplayStudio studio;
    private final class_310 mc;
    private final ReplayCodec.Bootstrap bootstrap;
    private ReplayArchive.Reader reader;
    private ReplayArchive.Entry next;
    private class_634 handler;
    private SilentConnection connection;
    private class_745 self;
    private boolean worldTick;
    /**
     * Stays true while tick() still has entries or world steps at or before the clock position;
     * while it is true the clock does not advance and sound packets are not applied.
     */
    private boolean seeking = true;
    private boolean initialCamera = true;
    private boolean hasFrame;
    private boolean closed;
    /**
     * Replay time in ms up to which state has been applied; -1 after reset(), so a seek to any
     * position at or after 0 counts as forward.
     */
    private long applied = -1;
    /**
     * nextTick is the replay time in ms of the next world step, and it advances in steps of 50.
     */
    private long lastClock = System.nanoTime(), nextTick;
    private class_1297 following;
    private final class_5498 oldCamera;
    private final float oldFov;
    private final boolean oldHud;
    private final int oldBlur;
    private final List<ReplayArchive.Marker> markers;
    private double[] restoreCamera;
    private int restoreFollow = CAMERA_ID;
    private final Set<Integer> held = new HashSet<>();
    private boolean sound;
    private boolean controlsHidden;
    private int sentBefore;
    private long endAt;
    private boolean reachedEnd;

    public boolean controlsHidden() {
        return controlsHidden;
    }

    public void toggleControls() {
        controlsHidden = !controlsHidden;
        held.clear();
    }

    /**
     * True only when playback ran to the end on its own, at least 5 seconds (5_000_000_000 ns)
     * have passed since then, journal page 2 has not been found yet and no export is running; any
     * seek clears reachedEnd and endAt.
     */
    public boolean endNote() {
        return reachedEnd
                && endAt > 0
                && System.nanoTime() - endAt >= 5_000_000_000L
                && !AscendClient.get().ascy().journal.pageFound(2)
                && !studio.exporting();
    }

    public void collectEndNote() {
        try {
            if (endNote()) AscendClient.get().ascy().journal.page(2);
        } catch (IOException exception) {
            status = "Notiz konnte nicht gespeichert werden";
        }
    }

    private String status = "Replay wird aufgebaut";
    private final UUID cameraId = UUID.randomUUID();

    public UUID cameraId() {
        return cameraId;
    }

    /**
     * Four client options are saved before they are changed, so close() can put them back. current
     * is assigned before reset(), so active() and tickAllowed() already see this session while it
     * is being built. On any failure the session closes itself and rethrows, which leaves current
     * null again.
     */
    public ReplaySession(class_310 client, ReplayArchive.Opened opened) throws IOException {
        if (active() || client.field_1687 != null || client.method_1576() != null || client.method_1562() != null)
            throw new IOException("Zum Abspielen zuerst die Spielwelt verlassen");
        mc = client;
        info = opened.info();
        markers = opened.markers();
        bootstrap = ReplayCodec.readBootstrap(opened.bootstrap());
        clock = new ReplayClock(info.duration());
        oldCamera = client.field_1690.method_31044();
        oldFov = client.field_1690.method_41808().method_41753().intValue();
        oldHud = client.field_1690.field_1842;
        oldBlur = client.field_1690.method_57702().method_41753();
        studio = new ReplayStudio(this, client);
        current = this;
        client.field_1690.field_1842 = true;
        client.field_1690.method_57702().method_41748(0);
        try {
            reset();
            client.method_1507(new ReplayPlayerScreen(this));
        } catch (IOException | RuntimeException exception) {
            close();
            throw exception;
        }
    }

    public String status() {
        return status;
    }

    public boolean seeking() {
        return seeking;
    }

    /**
     * Each reset() replaces the connection and first adds its discarded count into sentBefore, so
     * this total covers every connection this session has used.
     */
    public int outgoingDiscarded() {
        return sentBefore + (connection == null ? 0 : connection.discarded);
    }

    public void sound(boolean value) {
        sound = value;
        mc.method_1483().method_4881();
    }

    public boolean sound() {
        return sound;
    }

    public void key(int key, boolean down) {
        if (down) held.add(key);
        else held.remove(key);
    }

    public void clearKeys() {
        held.clear();
    }

    /**
     * Mouse deltas are scaled by 0.3: dx = 10 turns yaw by 3 degrees. Pitch is clamped to ±89
     * degrees, and nothing happens while an entity is being followed.
     */
    public void rotate(double dx, double dy) {
        if (following != null || mc.field_1724 == null) return;
        mc.field_1724.method_36456(mc.field_1724.method_36454() + (float) dx * 0.3F);
        mc.field_1724.method_36457(Math.clamp(mc.field_1724.method_36455() + (float) dy * 0.3F, -89.0F, 89.0F));
    }

    public void free() {
        following = null;
        mc.method_1504(mc.field_1724);
        mc.field_1690.method_31043(class_5498.field_26664);
        held.clear();
    }

    /**
     * Candidates are the world's player entities other than the camera entity, sorted by the same
     * integer that seek() saves and tick() looks up again. indexOf gives -1 when nothing is
     * followed or the followed entity is gone, so (−1 + 1) % n picks the first one. With 3 players
     * and index 2, the choice wraps back to index 0.
     */
    public void followNext() {
        List<class_1297> players = new ArrayList<>();
        if (mc.field_1687 != null) for (class_1297 entity : mc.field_1687.method_18112())
            if (entity instanceof class_1657 && entity != mc.field_1724) players.add(entity);
        players.sort(Comparator.comparingInt(class_1297::method_5628));
        if (players.isEmpty()) {
            status = "Keine aufgezeichneten Spieler in diesem Moment";
            return;
        }
        int index = players.indexOf(following);
        following = players.get((index + 1) % players.size());
        mc.method_1504(following);
        mc.field_1690.method_31043(class_5498.field_26665);
        held.clear();
    }

    public String camera() {
        return following == null ? "Freie Kamera" : "Folge: " + following.method_5477().getString();
    }

    public boolean hasMarkers() {
        return !markers.isEmpty();
    }

    public void nextMarker() {
        if (markers.isEmpty()) return;
        // Takes the first marker in list order that is later than position + 1 ms, so a marker at
        // the current position is skipped; when none is later, it wraps to the first marker.
        seek(markers.stream().filter(m -> m.time() > clock.position() + 1).findFirst().orElse(markers.getFirst()).time());
    }

    /**
     * Entries can only be applied forward in time. A target below the applied time or the old
     * position therefore rebuilds the world with reset(), and tick() replays up to it. Before
     * that, the camera position, its rotation and the followed entity are saved, and tick()
     * restores them once seeking ends. A forward seek only sets seeking and lets tick() catch up.
     */
    public void seek(long time) {
        endAt = 0;
        reachedEnd = false;
        long before = clock.position();
        clock.seek(time);
        if (clock.position() < applied || clock.position() < before) try {
            if (mc.field_1724 != null) {
                restoreCamera = new double[]{
                        mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                        mc.field_1724.method_36454(), mc.field_1724.method_36455()
                };
                restoreFollow = following == null ? CAMERA_ID : following.method_5628();
            }
            reset();
        } catch (IOException exception) {
            fail(exception);
        }
        seeking = true;
        mc.method_1483().method_4881();
    }

    /**
     * At or past the end, the clock is moved back to 0 and the world is rebuilt before the play
     * state is switched. lastClock is refreshed so that the next tick() does not count the time
     * spent paused as elapsed playback.
     */
    public void toggle() {
        if (clock.position() >= clock.duration()) {
            clock.seek(0);
            try {
                reset();
            } catch (IOException exception) {
                fail(exception);
            }
        }
        clock.toggle();
        lastClock = System.nanoTime();
    }

    private void reset() throws IOException {
        // The open screen is saved first because the steps below can replace it; one of the four
        // replay screens is opened again at the end.
        var controls = mc.field_1755;
        if (reader != null) reader.close();
        // Marking the old connection as not connected and counting its discards before it is
        // replaced keeps outgoingDiscarded() cumulative.
        if (connection != null) {
            sentBefore += connection.discarded;
            connection.connected = false;
        }
        if (handler != null) handler.method_47658();
        mc.method_1483().method_4881();
        mc.method_1504(null);
        mc.field_1724 = null;
        mc.method_1481(null);
        connection = new SilentConnection();
        class_8675 data = new class_8675(new class_11653(0L), new GameProfile(cameraId, "ReplayCamera"),
                new class_7975(class_7965.field_41434, false, Duration.ZERO, "AscendReplay"),
                bootstrap.codec().registries(), class_7701.field_40183, "Ascend Replay", null, new class_442(),
                Map.of(), null, Map.of(), class_9782.field_51977, Map.of(), true);
        handler = new class_634(mc, connection, data);
        // The lines after the login call dereference mc.field_1687 and mc.field_1724, so they rely
        // on this call having set both.
        handler.method_11120(bootstrap.login());
        ReplayListenerAccess access = (ReplayListenerAccess) handler;
        // Each recorded profile gets a player-list entry carrying its recorded mode and latency,
        // written through the mixin accessor into the handler's player map and listed set.
        for (ReplayArchive.Profile source : info.header().profiles()) {
            GameProfile profile = new GameProfile(UUID.fromString(source.id()), source.name());
            OfflinePlayerInfo entry = new OfflinePlayerInfo(profile, source.mode(), source.latency());
            access.ascend$players().put(profile.id(), entry);
            access.ascend$listed().add(entry);
        }
        // The regex adds dashes to a 32-character owner id: "0123456789abcdef0123456789abcdef"
        // becomes "01234567-89ab-cdef-0123-456789abcdef".
        GameProfile profile = new GameProfile(UUID.fromString(info.header().owner()
                .replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")), info.header().player());
        access.ascend$players().put(profile.id(), new OfflinePlayerInfo(profile));
        self = new class_745(mc.field_1687, profile);
        // The spawned entity gets the recorded selfId, so recorded packets and frames that refer
        // to that id reach it.
        self.method_5838(info.header().selfId());
        mc.field_1687.method_53875(self);
        mc.field_1724.field_5960 = true;
        mc.field_1724.method_31549().field_7479 = true;
        mc.field_1724.method_5875(true);
        mc.method_1504(mc.field_1724);
        mc.field_1690.method_31043(class_5498.field_26664);
        reader = new ReplayArchive.Reader(info);
        next = reader.next();
        // Playback state goes back to the start of the archive: no entries applied, the first
        // world step at 0 ms and no frame seen yet.
        applied = -1;
        nextTick = 0;
        following = null;
        initialCamera = true;
        hasFrame = false;
        seeking = true;
        held.clear();
        if (controls instanceof ReplayPlayerScreen || controls instanceof ReplayStudioScreen
                || controls instanceof ReplayShareScreen || controls instanceof VideoToolScreen)
            mc.method_1507(controls);
    }

    public void tick() {
        if (closed) return;
        long now = System.nanoTime();
        // Wall-clock time elapsed since the previous call, in ms; the clock only advances by it
        // once catching up has finished.
        long elapsed = (now - lastClock) / 1_000_000L;
        lastClock = now;
        if (!seeking) {
            boolean playing = !clock.paused();
            clock.advance(elapsed);
            // The end only counts when playback was running and reached the duration with no
            // export active; a paused clock or an export never sets the end note timer.
            if (playing && clock.position() >= clock.duration() && !studio.exporting()) {
                reachedEnd = true;
                endAt = System.nanoTime();
            }
        }
        long target = clock.position();
        // Each call does at most 256 steps or 8 ms of work, whichever comes first; a long seek is
        // spread over several ticks and seeking stays true meanwhile.
        long deadline = System.nanoTime() + 8_000_000L;
        int processed = 0;
        try {
            while (processed++ < 256 && System.nanoTime() < deadline) {
                // An entry is applied only when its time is at or before both the target and the
                // next world step, so steps and entries stay in time order. Example with target
                // 120: an entry at 120 waits until the step at 100 has run and nextTick has become
                // 150.
                if (next != null && next.time() <= target && next.time() <= nextTick) {
                    apply(next);
                    applied = next.time();
                    next = reader.next();
                } else if (nextTick <= target) {
                    worldTick = true;
                    try {
                        if (mc.field_1687 != null) {
                            mc.field_1687.method_18116();
                            mc.field_1687.method_8441(() -> true);
                        }
                    } finally {
                        worldTick = false;
                    }
                    applied = nextTick;
                    nextTick += 50;
                } else break;
            }
            // Seeking stays true while any entry or world step at or before the target is still
            // pending.
            seeking = (next != null && next.time() <= target) || nextTick <= target;
            if (!seeking) {
                applied = target;
                status = clock.paused() ? "Pause" : "Wiedergabe";
            } else status = "Spule zu " + format(target) + " …";
            // Once, after the first frame has been applied, the camera is placed 5 units opposite
            // the forward direction used by moveCamera and 3 units above the recorded player. It
            // gets the same yaw and a pitch of 20.
            if (initialCamera && hasFrame) {
                double yaw = Math.toRadians(self.method_36454());
                mc.field_1724.method_5808(self.method_23317() + Math.sin(yaw) * 5, self.method_23318() + 3,
                        self.method_23321() - Math.cos(yaw) * 5, self.method_36454(), 20);
                mc.field_1724.method_22862();
                initialCamera = false;
            }
            if (!seeking && restoreCamera != null) {
                mc.field_1724.method_5808(restoreCamera[0], restoreCamera[1], restoreCamera[2],
                        (float) restoreCamera[3], (float) restoreCamera[4]);
                mc.field_1724.method_22862();
                if (restoreFollow != CAMERA_ID) {
                    following = mc.field_1687.method_8469(restoreFollow);
                    if (following != null) {
                        mc.method_1504(following);
                        mc.field_1690.method_31043(class_5498.field_26665);
                    }
                }
                restoreCamera = null;
            }
            if (mc.field_1687 != null) mc.field_1687.method_38534();
            studio.tick();
            // dt is the elapsed time in seconds, clamped to 0–0.1, so a 500 ms stall moves the
            // camera as far as a 100 ms one does.
            if (!studio.pathPlaying() && !studio.exporting()) moveCamera(Math.min(.1, Math.max(0, elapsed / 1000D)));
            // If any other screen has taken over, the player screen is opened again so the replay
            // controls stay on top.
            if (!(mc.field_1755 instanceof ReplayPlayerScreen
                    || mc.field_1755 instanceof ReplayStudioScreen
                    || mc.field_1755 instanceof ReplayShareScreen
                    || mc.field_1755 instanceof VideoToolScreen))
                mc.method_1507(new ReplayPlayerScreen(this));
        } catch (IOException | RuntimeException exception) {
            fail(exception);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void apply(ReplayArchive.Entry entry) throws IOException {
        if (entry.kind() == 1) {
            ReplayFrame.apply(entry.data(), bootstrap.codec(), self, mc);
            hasFrame = true;
        } else if (entry.kind() == 2) {
            // Einträge dieser Art werden bei der Wiedergabe übersprungen.
        } else {
            class_2596 packet = bootstrap.codec().decode(entry.data());
            String name = ReplayPolicy.name(packet);
            if (!ReplayPolicy.visual(name))
                throw new IOException("Nicht unterstütztes Replay-Paket: " + name);
            // A packet is applied when ReplayPolicy does not mark it as sound. A sound packet is
            // applied only when both hold: sound is switched on and seeking has finished. This
            // keeps sound packets from piling up while the session catches up.
            if (!seeking && sound || !ReplayPolicy.sound(name))
                packet.method_65081(handler);
        }
    }

    /**
     * Each axis is +1, 0 or −1, taken from a pair of held key codes. Speed is 10 units per second,
     * or 30 while code 341 is held: at dt 0.05 that is 0.5 or 1.5 units. Height is clamped to
     * ±10000, and the velocity is zeroed after the move.
     */
    private void moveCamera(double dt) {
        if (mc.field_1724 == null || following != null || held.isEmpty()) return;
        double forward = (held.contains(87) ? 1 : 0) - (held.contains(83) ? 1 : 0);
        double side = (held.contains(65) ? 1 : 0) - (held.contains(68) ? 1 : 0);
        double up = (held.contains(32) ? 1 : 0) - (held.contains(340) ? 1 : 0);
        double yaw = Math.toRadians(mc.field_1724.method_36454());
        double speed = dt * (held.contains(341) ? 30 : 10);
        mc.field_1724.method_22862();
        mc.field_1724.method_5814(mc.field_1724.method_23317() + (-Math.sin(yaw) * forward + Math.cos(yaw) * side) * speed,
                Math.clamp(mc.field_1724.method_23318() + up * speed, -10000.0, 10000.0),
                mc.field_1724.method_23321() + (Math.cos(yaw) * forward + Math.sin(yaw) * side) * speed);
        mc.field_1724.method_18800(0, 0, 0);
    }

    /**
     * The status is set before close() so the message passed to error() contains the exception
     * text.
     */
    private void fail(Exception exception) {
        status = "Replay beendet: " + exception.getMessage();
        close();
        AscendClient.get().replay().error(status);
    }

    /**
     * Formats ms as m:ss, with minutes not capped at 60 and negatives shown as 0:00: 125000 gives
     * "2:05".
     */
    public static String format(long ms) {
        return String.format(Locale.ROOT, "%d:%02d", Math.max(0, ms) / 60_000L, Math.max(0, ms) / 1_000L % 60L);
    }

    @Override
    public void close() {
        // The closed flag makes repeated calls do nothing and stops tick(). The finally block
        // restores the saved options and clears current even when the method_18096 call throws.
        if (closed) return;
        closed = true;
        studio.close();
        held.clear();
        if (reader != null) try {
            reader.close();
        } catch (IOException ignored) {
        }
        mc.method_1483().method_4881();
        if (connection != null) connection.connected = false;
        try {
            mc.method_18096(new class_442(), false, false);
        } finally {
            mc.field_1690.method_31043(oldCamera);
            mc.field_1690.method_41808().method_41748((int) oldFov);
            mc.field_1690.field_1842 = oldHud;
            mc.field_1690.method_57702().method_41748(oldBlur);
            current = null;
        }
    }

    /**
     * Player-list entry built from recorded header data instead of a server. Its method_52810
     * result comes only from the profile id.
     */
    private static final class OfflinePlayerInfo extends class_640 {
        OfflinePlayerInfo(GameProfile profile) {
            super(profile, false);
        }

        OfflinePlayerInfo(GameProfile profile, int mode, int ping) {
            super(profile, false);
            method_2963(class_1934.method_8384(mode));
            method_2970(ping);
        }

        @Override
        public class_8685 method_52810() {
            return class_1068.method_4648(this.method_2966().id());
        }
    }

    /**
     * Connection for the replay handler. Every send overload drops the packet and only counts it
     * in discarded. connected turns false on either disconnect call, and reset() and close() also
     * set it to false.
     */
    public static final class SilentConnection extends class_2535 {
        private boolean connected = true;
        private int discarded;

        public SilentConnection() {
            super(class_2598.field_11942);
        }

        @Override
        public void method_10743(class_2596<?> packet) {
            discarded++;
        }

        @Override
        public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
            discarded++;
        }

        @Override
        public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) {
            discarded++;
        }

        @Override
        public boolean method_10758() {
            return connected;
        }

        @Override
        public boolean method_10756() {
            return true;
        }

        @Override
        public void method_10754() {
        }

        @Override
        public void method_10747(class_2561 disconnectReason) {
            connected = false;
        }

        @Override
        public void method_60924(class_9812 disconnectionInfo) {
            connected = false;
        }

        @Override
        public void method_10768() {
        }

        /**
         * Reports the loopback address with port 0.
         */
        @Override
        public SocketAddress method_10755() {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        }

        @Override
        protected void method_10770(ChannelHandlerContext context, class_2596<?> packet) {
            super.method_10770(context, packet);
        }
    }
}
