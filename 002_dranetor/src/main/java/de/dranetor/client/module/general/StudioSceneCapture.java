/*
 * Records a time range of a running replay into a StudioScene file while the replay stays paused.
 * begin trims the range, registers the tick handler once, stores the capture in the static cur and
 * starts the replay; each client tick then calls tick. In phase 0, tick waits for a world and
 * player, pauses, seeks to from, snapshots non-air blocks within RADIUS and attaches an Access
 * listener that logs later block changes. Phase 1 moves the replay forward four 50 ms steps per
 * tick, sampling poses, gear and own swings, while packet() adds swings and hits of others; save
 * then writes the scene. finish removes the listener, clears cur, closes the replay and passes the
 * file, or null, to done.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.properties.Property;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.stats.feature.TabHandler;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S0BPacketAnimation;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IWorldAccess;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/** Weltausschnitt aus einem Replay für das Studio aufnehmen.
 * Ablauf: Replay auf den Startpunkt springen, Zustandsaufnahme der Blöcke rund um den Spieler, danach
 * den Ausschnitt schrittweise durchlaufen und dabei Blockänderungen, Spielerposen, Schläge, Treffer
 * und Ausrüstung mitschreiben. Der Replay bleibt dabei pausiert und wird nur von der Aufnahme weitergestellt. */
public final class StudioSceneCapture {

    /** Halbe Seitenlänge des aufgenommenen Bereichs in Blöcken. */
    private static final int RADIUS = 96;
    /** 4 \u00d7 50 = 200 ms Replaydauer pro Tick. */
    private static final int STEPS = 4;

    /**
     * The single running capture, or null. finish resets it, which makes the listener, packet()
     * and the step loop all ignore stale work.
     */
    private static StudioSceneCapture cur;
    /**
     * Set once so the Events handler is registered only once; it stays registered and does nothing
     * while cur is null.
     */
    private static boolean registered;

    private final EchtReplay.Info info;
    private final long from, to;
    private final Consumer<File> done;
    private final StudioScene scene = new StudioScene();

    /**
     * Keys are packed BlockPos longs. snapshot seeds this map, so the listener records only states
     * that differ from the last one seen.
     */
    private final Map<Long, Integer> known = new HashMap<>(); // letzter bekannter Blockzustand
    /**
     * Holds other players only; the own actor is found through self(). Two players with the same
     * name would share one actor.
     */
    private final Map<String, StudioScene.Actor> actors = new HashMap<>(); // Name -> Akteur
    private final Map<String, byte[]> lastGear = new HashMap<>(); // eigener Akteur ohne Namen unter "\u00a7self"

    /** 0 = Start spulen, 1 = läuft, 2 = speichert */
    private int phase;
    /**
     * Limit for phase 0 (start and seek); phase 1 replaces it with a limit scaled to the range
     * length.
     */
    private long deadline = System.currentTimeMillis() + 120_000L;
    /** Zuletzt übernommener eigener Schlag-Zeitpunkt. */
    private long lastSelfSwing = -1;
    /**
     * The world the listener was added to, kept so finish removes it from that same world even if
     * the client has switched worlds.
     */
    private WorldClient watched;
    private IWorldAccess access;

    /**
     * Duration is to minus from in ms; for example, 5000..65000 gives 60000.
     */
    private StudioSceneCapture(EchtReplay.Info info, long from, long to, String name, Consumer<File> done) {
        this.info = info;
        this.from = from;
        this.to = to;
        this.done = done;
        scene.name = name == null ? "" : name;
        scene.map = info.map;
        scene.source = info.file.getName();
        scene.created = System.currentTimeMillis();
        scene.duration = (int) (to - from);
    }

    /** Englisch oder Deutsch je nach Spracheinstellung. */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    public static boolean active() { return cur != null; }

    /** Startet das Replay und die Aufnahme. Liefert {@code false}, wenn schon eine Aufnahme läuft,
     * der Ausschnitt kürzer als eine Sekunde ist oder das Replay nicht startet. */
    public static boolean begin(EchtReplay.Info info, long from, long to, String name, Consumer<File> done) {
        // The length is checked again after clamping: -500..800 passes here (1300 ms) but becomes
        // 0..800, which fails the second check.
        if (cur != null || info == null || to - from < 1000) return false;
        from = Math.max(0, from);
        to = Math.min(info.duration, to);
        if (to - from < 1000) return false;
        if (!registered) {
            registered = true;
            SafeEvents.register(new Events());
        }
        // If no replay player exists after start, cur is cleared again so active() reports false
        // and the tick handler stays idle.
        cur = new StudioSceneCapture(info, from, to, name, done);
        EchtReplayControl.start(info);
        if (EchtReplayPlayer.current() == null) {
            cur = null;
            return false;
        }
        return true;
    }

    /** Bricht ab (Esc im Fortschrittsfenster). */
    static void cancel() {
        StudioSceneCapture c = cur;
        // Passes a null file, so done receives null, as it does for every other abort.
        if (c != null) c.finish(null, tr("Szene abgebrochen", "Scene cancelled"));
    }

    /** Merkt Schläge (Animation 0) und Treffer (Animation 1 bzw. Status 2) der Spieler im Ausschnitt. */
    static void packet(EchtReplayPlayer p, Packet<?> packet, int t) {
        StudioSceneCapture c = cur;
        // Only phase 1 counts, and only packets from the replay player the capture drives; t is
        // replay time in ms.
        if (c == null || c.phase != 1 || EchtReplayPlayer.current() != p) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || t < c.from || t > c.to) return;
        Entity target;
        boolean hurt;
        if (packet instanceof S0BPacketAnimation) {
            S0BPacketAnimation a = (S0BPacketAnimation) packet;
            int type = a.func_148977_d();
            // Type 0 is kept as a swing and type 1 as a hurt; every other animation type is
            // ignored.
            if (type != 0 && type != 1) return;
            hurt = type == 1;
            target = mc.field_71441_e.func_73045_a(a.func_148978_c());
        } else if (packet instanceof S19PacketEntityStatus) {
            S19PacketEntityStatus s = (S19PacketEntityStatus) packet;
            if (s.func_149160_c() != 2) return; // Byte 2 = gerade getroffen
            hurt = true;
            target = s.func_149161_a(mc.field_71441_e);
        } else return;
        if (!(target instanceof EntityPlayer)) return;
        boolean self = target == mc.field_71439_g || target == p.studioFake();
        // Own swings are taken in tick from studioLastSwing, so taking them here too would count
        // them twice.
        if (self && !hurt) return; // eigene Schläge kommen über studioLastSwing
        // Players not sampled yet, or dropped by the actor cap, have no entry; their events are
        // lost.
        StudioScene.Actor a = self ? c.self() : c.actors.get(target.func_70005_c_());
        if (a == null) return;
        List<Integer> hits = hurt ? a.hurts : a.swings;
        int rel = (int) (t - c.from);
        // Only the last entry is compared, so an animation 1 and a status 2 for the same hit at
        // the same rel yield one entry.
        if (!hits.isEmpty() && hits.get(hits.size() - 1) == rel) return;
        hits.add(rel);
    }

    private void finish(File saved, String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (watched != null && access != null) {
            try {
                // Errors while removing the listener are swallowed so that the remaining cleanup
                // still runs.
                watched.func_72848_b(access);
            } catch (Exception ignored) { }
        }
        watched = null;
        cur = null;
        EchtReplayPlayer p = EchtReplayPlayer.current();
        // The replay is stopped only if it is still the one started for this capture.
        if (p != null && p.studioInfo() == info) p.stop(false); // Aufnahme ist fertig – Replay schließen
        if (msg != null) ToastHud.notice(msg, saved != null ? -14498466 : -1096636);
        // done runs as a task scheduled on the Minecraft client, not directly inside this call.
        if (done != null) mc.func_152344_a(() -> done.accept(saved)); // im Hauptthread melden
    }

    private void tick(Minecraft mc) {
        EchtReplayPlayer p = EchtReplayPlayer.current();
        // A closed replay, or one replaced by a different replay, aborts the capture before any
        // other check.
        if (p == null || p.studioInfo() != info) {
            finish(null, tr("Replay wurde geschlossen", "Replay was closed"));
            return;
        }
        if (System.currentTimeMillis() > deadline) {
            finish(null, tr("Szene: Zeitüberschreitung", "Scene: timed out"));
            return;
        }

        if (phase == 0) {
            // Erst auf Welt und Spieler warten
            if (mc.field_71441_e == null || mc.field_71439_g == null) return;
            // Waits until the fake self entity exists or the replay has passed 3000 ms.
            if (p.studioFake() == null && p.t < 3000) return; // noch im Vorlauf
            p.paused = true;
            p.seek(from);
            // If the seek leaves no world or player, phase stays 0 and the next tick repeats the
            // seek.
            if (mc.field_71441_e == null || mc.field_71439_g == null) return;
            snapshot(mc);
            if (scene.snapPos.length == 0) {
                finish(null, tr("Am Startpunkt sind keine Blöcke geladen. Wähle eine spätere Startzeit.",
                        "No blocks are loaded at the start. Choose a later start time."));
                return;
            }
            phase = 1;
            // At 20 client ticks per second and 200 ms of replay per tick, one second of wall time
            // covers about 4 s of replay, so the range needs about a quarter of its length, plus 180 s.
            deadline = System.currentTimeMillis() + 180_000L + (to - from) / 4;
            // Taken as a baseline so that a swing from before the start is not recorded as a new
            // one.
            lastSelfSwing = p.studioLastSwing();
            // Records the first pose at rel 0, before any step.
            sample(p, mc, 0);
            if (!(mc.field_71462_r instanceof Screen)) mc.func_147108_a(new Screen());
            return;
        }
        if (phase != 1) return;
        if (!(mc.field_71462_r instanceof Screen)) mc.func_147108_a(new Screen()); // Fortschrittsfenster offen halten
        // cur == this ends the loop as soon as the capture has been finished.
        for (int i = 0; i < STEPS && cur == this; i++) {
            // Each step moves the replay by 50 ms, capped at to; with p.t 59980 and to 60000, next
            // is 60000 and the scene is saved.
            long next = Math.min(to, p.t + 50);
            p.studioStep(next);
            if (mc.field_71441_e == null) {
                finish(null, tr("Replay-Welt ging verloren", "Replay world was lost"));
                return;
            }
            long sw = p.studioLastSwing();
            // A value counts as a new own swing only when it changed and lies within the range.
            if (sw != lastSelfSwing && sw >= from && sw <= to) {
                lastSelfSwing = sw;
                self().swings.add((int) (sw - from));
            }
            sample(p, mc, (int) (next - from));
            // At EOF the scene is saved early, with whatever was recorded up to then.
            if (next >= to || p.studioEof()) {
                save();
                return;
            }
        }
    }

    /**
     * Linear search. The own actor is created on first use at the end of the list, with an empty
     * name that sample fills in later.
     */
    private StudioScene.Actor self() {
        for (StudioScene.Actor a : scene.actors) if (a.self) return a;
        StudioScene.Actor a = new StudioScene.Actor();
        a.self = true;
        scene.actors.add(a);
        return a;
    }

    // ---------- Blöcke ----------

    private void snapshot(Minecraft mc) {
        EchtReplayPlayer p = EchtReplayPlayer.current();
        ReplayPractice.Actor sp = p == null ? null : p.studioSelfPose();
        // The centre comes from the self pose if one exists, else from the local player's
        // coordinates.
        int cx = (int) Math.floor(sp != null ? sp.x : mc.field_71439_g.field_70165_t);
        int cz = (int) Math.floor(sp != null ? sp.z : mc.field_71439_g.field_70161_v);
        List<long[]> tmp = new ArrayList<>();
        WorldClient w = mc.field_71441_e;
        // Chunk bounds are block bounds shifted right by 4; for cx 100 that is 4>>4 = 0 through
        // 196>>4 = 12, so 13 chunks per axis.
        for (int ccx = (cx - RADIUS) >> 4; ccx <= (cx + RADIUS) >> 4; ccx++) {
            for (int ccz = (cz - RADIUS) >> 4; ccz <= (cz + RADIUS) >> 4; ccz++) {
                Chunk ch = w.func_72964_e(ccx, ccz);
                // Chunks that are null or that fail the func_76621_g check are skipped.
                if (ch == null || ch.func_76621_g()) continue;
                ExtendedBlockStorage[] storages = ch.func_76587_i();
                for (int s = 0; s < storages.length; s++) {
                    ExtendedBlockStorage st = storages[s];
                    if (st == null) continue;
                    // Each non-null section covers 16×16×16 blocks; the world y is s*16 + y.
                    for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                        int state = Block.func_176210_f(st.func_177485_a(x, y, z));
                        if (state == 0) continue; // Luft
                        int bx = (ccx << 4) + x, bz = (ccz << 4) + z;
                        // Whole chunks reach past the square, so blocks more than RADIUS from the
                        // centre on either axis are dropped.
                        if (Math.abs(bx - cx) > RADIUS || Math.abs(bz - cz) > RADIUS) continue;
                        tmp.add(new long[]{new BlockPos(bx, (s << 4) + y, bz).func_177986_g(), state});
                    }
                }
            }
        }
        scene.snapPos = new long[tmp.size()];
        scene.snapState = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            scene.snapPos[i] = tmp.get(i)[0];
            scene.snapState[i] = (int) tmp.get(i)[1];
            // Seeds known so the listener ignores updates that set the same state again.
            known.put(scene.snapPos[i], scene.snapState[i]);
        }
        // The listener is attached only after the snapshot, so it sees only changes made after the
        // seek.
        watched = w;
        access = new Access();
        w.func_72954_a(access);
        BwLog.LOG.info("Studio-Szene: Zustandsaufnahme " + tmp.size() + " Blöcke um " + cx + "/" + cz);
    }

    /** Listener auf der Replay-Welt: jede echte Blockänderung wird mit Zeitpunkt gemerkt. */
    private final class Access implements IWorldAccess {
        @Override
        public void func_174960_a(BlockPos pos) {
            StudioSceneCapture c = cur;
            Minecraft mc = Minecraft.func_71410_x();
            // Events are ignored once this capture is no longer cur, outside phase 1, or when the
            // client has another world.
            if (c != StudioSceneCapture.this || phase != 1 || mc.field_71441_e != watched) return;
            EchtReplayPlayer p = EchtReplayPlayer.current();
            if (p == null) return;
            int state = Block.func_176210_f(watched.func_180495_p(pos));
            long code = pos.func_177986_g();
            Integer prev = known.get(code);
            // Positions missing from the snapshot, such as air or blocks outside the radius, have
            // no entry, so their first update is recorded.
            if (prev != null && prev == state) return; // kein echter Wechsel
            known.put(code, state);
            scene.changes.add(new StudioScene.Change(
                    (int) Math.max(0, Math.min(to - from, p.t - from)), code, state));
        }
        /**
         * The other callbacks are left empty, so only the one above records anything.
         */
        @Override public void func_174959_b(BlockPos pos) { }
        @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) { }
        @Override public void func_72704_a(String n, double x, double y, double z, float v, float p) { }
        @Override public void func_85102_a(EntityPlayer pl, String n, double x, double y, double z, float v, float p) { }
        @Override public void func_180442_a(int id, boolean big, double x, double y, double z, double dx, double dy, double dz, int... p) { }
        @Override public void func_72703_a(Entity e) { }
        @Override public void func_72709_b(Entity e) { }
        @Override public void func_174961_a(String n, BlockPos p) { }
        @Override public void func_180440_a(int a, BlockPos b, int c) { }
        @Override public void func_180439_a(EntityPlayer p, int type, BlockPos b, int d) { }
        @Override public void func_180441_b(int a, BlockPos b, int c) { }
    }

    // ---------- Posen & Ausrüstung ----------

    private void sample(EchtReplayPlayer p, Minecraft mc, int rel) {
        WorldClient w = mc.field_71441_e;
        if (w == null) return;
        EntityOtherPlayerMP fake = p.studioFake();
        ReplayPractice.Actor sp = p.studioSelfPose();
        if (fake != null && sp != null) {
            StudioScene.Actor a = self();
            // The own identity and skin are taken once, on the first sample where the fake entity
            // and self pose both exist.
            if (a.name.isEmpty()) { // Identität beim ersten Schritt festhalten
                a.name = p.studioSelfName();
                a.uuid = p.studioSelfUuid();
                skin(a, fake);
            }
            byte fl = flags(fake, sp.ground);
            a.poses.add(new StudioScene.Pose(rel, sp.x, sp.y, sp.z, sp.yaw, sp.pitch, fl));
            gear(a, fake, rel);
        }
        // Iterates a copy of the player list, not the live list.
        for (EntityPlayer o : new ArrayList<>(w.field_73010_i)) {
            // The local player and the fake self are covered by the block above; only other
            // players are handled here.
            if (o == mc.field_71439_g || o == fake || !(o instanceof EntityOtherPlayerMP)) continue;
            if (TabHandler.isNpc(o.func_110124_au(), o.func_70005_c_())) continue;
            EntityOtherPlayerMP e = (EntityOtherPlayerMP) o;
            StudioScene.Actor a = actors.get(e.func_70005_c_());
            if (a == null) {
                a = new StudioScene.Actor();
                a.name = e.func_70005_c_();
                a.uuid = e.func_110124_au().toString();
                skin(a, e);
                actors.put(a.name, a);
                scene.actors.add(a);
            }
            // The stored coordinates are divided by 32.0, so 3200 becomes 100.0.
            a.poses.add(new StudioScene.Pose(rel, e.field_70118_ct / 32.0, e.field_70117_cu / 32.0,
                    e.field_70116_cv / 32.0, e.field_70177_z, e.field_70125_A, flags(e, e.field_70122_E)));
            gear(a, e, rel);
        }
        // Sehr volle Lobbys: höchstens 25 Akteure behalten
        if (actors.size() > 24) while (scene.actors.size() > 25) {
            StudioScene.Actor drop = scene.actors.remove(scene.actors.size() - 1);
            actors.remove(drop.name);
        }
    }

    /**
     * Packs three entity checks into bits 1, 2 and 4 and ground into bit 8; the first check true
     * while on the ground gives 9.
     */
    private static byte flags(EntityPlayer e, boolean ground) {
        int f = 0;
        if (e.func_70093_af()) f |= 1;
        if (e.func_70051_ag()) f |= 2;
        if (e.func_82150_aj()) f |= 4;
        if (ground) f |= 8;
        return (byte) f;
    }

    /**
     * Copies each profile property as key, value and signature, using "" for a null signature. An
     * exception leaves the skin list partly filled.
     */
    private void skin(StudioScene.Actor a, EntityPlayer e) {
        try {
            for (Map.Entry<String, Property> ent : e.func_146103_bH().getProperties().entries()) {
                Property pr = ent.getValue();
                a.skin.add(new String[]{ent.getKey(), pr.getValue(), pr.getSignature() == null ? "" : pr.getSignature()});
            }
        } catch (Exception ignored) { }
    }

    /** Fünf Hand-/Rüstungsslots als Mini-Paket; nur echte Wechsel landen in der Szene. */
    private void gear(StudioScene.Actor a, EntityPlayer e, int rel) {
        // Writes slots 0 to 4 into a buffer and compares the raw bytes with the last entry; the
        // buffer is released in finally on every path.
        PacketBuffer b = new PacketBuffer(Unpooled.buffer());
        try {
            for (int i = 0; i < 5; i++) b.func_150788_a(e.func_71124_b(i));
            byte[] now = new byte[b.readableBytes()];
            b.readBytes(now);
            // Before the own actor has a name, its gear is stored under the fixed key instead of
            // "".
            byte[] prev = lastGear.get(a.name.isEmpty() ? "\u00A7self" : a.name);
            if (prev != null && Arrays.equals(prev, now)) return;
            lastGear.put(a.name.isEmpty() ? "\u00A7self" : a.name, now);
            a.gear.add(new Object[]{rel, now});
        } finally {
            b.release();
        }
    }

    // ---------- Speichern ----------

    private void save() {
        // Phase 2 makes tick, packet() and the listener skip all further phase 1 work.
        phase = 2;
        try {
            scene.save();
            BwLog.LOG.info("Studio-Szene gespeichert: " + scene.file.getName() + " (" + scene.snapPos.length
                    + " Blöcke, " + scene.changes.size() + " Änderungen, " + scene.actors.size() + " Spieler)");
            finish(scene.file, tr("Szene gespeichert", "Scene saved"));
        } catch (Exception ex) {
            BwLog.LOG.warn("Studio-Szene nicht gespeichert", ex);
            finish(null, tr("Szene konnte nicht gespeichert werden", "Scene could not be saved"));
        }
    }

    /** Fortschrittsfenster; Esc bricht ab. */
    public static final class Screen extends GuiScreen {
        @Override
        public void func_73863_a(int mx, int my, float pt) {
            func_146278_c(0);
            StudioSceneCapture c = cur;
            String line = tr("Szene wird ausgestanzt …", "Cutting the scene …");
            if (c != null && c.phase == 1) {
                EchtReplayPlayer p = EchtReplayPlayer.current();
                // Shows whole seconds, clamped at 0; for example, 12500 ms into a 60000 ms range
                // reads "12 / 60 s".
                long rel = p == null ? 0 : Math.max(0, p.t - c.from);
                line += " " + rel / 1000 + " / " + (c.to - c.from) / 1000 + " s";
            }
            func_73732_a(field_146289_q, line, field_146294_l / 2, field_146295_m / 2 - 10, 0xFFFFFF);
            func_73732_a(field_146289_q, "§7ESC = " + tr("abbrechen", "cancel"), field_146294_l / 2, field_146295_m / 2 + 6, 0xFFFFFF);
        }

        @Override
        protected void func_73869_a(char c, int code) {
            // Escape aborts the capture; all other keys are ignored.
            if (code == Keyboard.KEY_ESCAPE) StudioSceneCapture.cancel();
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }
    }

    /**
     * Runs only at the END phase of each client tick. Any exception ends the capture through
     * finish, so a failing tick is not retried.
     */
    static final class Events {
        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            StudioSceneCapture c = cur;
            if (c == null || e.phase != TickEvent.Phase.END) return;
            try {
                c.tick(Minecraft.func_71410_x());
            } catch (Exception ex) {
                BwLog.LOG.warn("Studio-Szene: Aufnahme fehlgeschlagen", ex);
                c.finish(null, tr("Szene fehlgeschlagen", "Scene failed"));
            }
        }
    }
}
