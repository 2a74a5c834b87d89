/*
 * Watches a live Bedwars round through Forge chat, interact and client-tick events. It feeds what
 * it sees into a ClipMoments collector and a ClipRescue fall detector. When finish is called for
 * the tracked round, the best clip becomes a Submission that is written into a per-account
 * ClipDayStore index. capture ties the collector to the current AiCoach round, the recording
 * segment and the login session, and drops all of it when the feature is switched off or the
 * session changes. Outside a game, the tick handler maintains the index at most once a minute,
 * while the public methods let the UI look up, save and preview stored choices.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.ascy.AscyModule;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.rivalen.util.Tab;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.BlockPos;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Sammelt die besten Momente einer Runde und erstellt daraus den Clip des Tages. */
public final class ClipOfDay {
    /**
     * Master toggle: when it is off, capture drops all round state, lookups return null and finish
     * does nothing.
     */
    static final BoolSetting ON = new BoolSetting("clipOfDay", "Clip des Tages", true);
    /**
     * Disk budget for the clip library in megabytes; cap() turns it into bytes, e.g. 500 becomes
     * 524,288,000.
     */
    static final SliderSetting DISK = new SliderSetting("clipMaxDisk", "Clip-Speicher (MB)", 50.0, 2000.0, 50.0, 500.0);

    /**
     * moments, round and recording describe the round being captured; capture sets them together
     * and finish clears them together.
     */
    private static ClipMoments moments;
    private static AiCoach.RoundLog round;
    private static EchtReplay.Segment recording;
    /**
     * actor is the account id captured with the round; libraryActor is the id whose index is open
     * in library.
     */
    private static String actor = "", libraryActor = "";
    private static ClipDayStore library;
    /**
     * Both sessions are compared by identity: actorSession is the session a capture started in,
     * librarySession the one store() last resolved for.
     */
    private static Object actorSession, librarySession;
    /**
     * Incremented on every account switch in store(); it forms the upper half of revision().
     */
    private static long libraryEpoch;
    /**
     * Set when the index for the current account could not be loaded; keeps() then keeps every
     * recording.
     */
    private static boolean storageFailed;
    /**
     * Wall-clock time before which the tick handler skips index maintenance.
     */
    private static long nextMaintenance;
    private static ClipRescue rescue;
    private static BlockPos expectedBlock;
    /**
     * Replay player started by play and the replay time at which the tick handler pauses it.
     */
    private static EchtReplayPlayer preview;
    private static long previewEnd;

    private ClipOfDay() {
    }

    /** Hängt den langlebigen Beobachter in Forges Eventbus. */
    public static void init() {
        SafeEvents.register(new ClipOfDay());
    }

    private static String uuid() {
        return FriendsOnline.myUuid(Minecraft.func_71410_x());
    }

    /**
     * Example: a slider value of 50 gives 52,428,800 bytes.
     */
    private static long cap() {
        return (long) DISK.value() * 1048576L;
    }

    /**
     * Returns null when there is no config directory or the id is not 32 lowercase hex digits. A
     * bad id leaves librarySession untouched, so it is checked again on the next call. A new
     * session with the same id keeps the open library. A different id discards it, clears
     * storageFailed and bumps libraryEpoch before opening clip-of-day/<id>/index.json. Because
     * librarySession and libraryActor are set before the open, a failed load is not retried while
     * the id stays the same.
     */
    private static synchronized ClipDayStore store() {
        if (ClientConfig.dir() == null) return null;
        Object session = Minecraft.func_71410_x().func_110432_I();
        if (librarySession == session) return library;
        String id = uuid();
        if (!id.matches("[a-f0-9]{32}")) return null;
        librarySession = session;
        if (!id.equals(libraryActor)) {
            libraryActor = id;
            library = null;
            storageFailed = false;
            libraryEpoch++;
            try {
                library = new ClipDayStore(ClientConfig.dataFile("clip-of-day/" + id + "/index.json"),
                    EchtReplay.dir(), new File(VideoRender.videoDir(), "POV"));
            } catch (IOException e) {
                storageFailed = true;
                BwLog.LOG.warn("Clip des Tages: Index nicht geladen: " + e);
            }
        }
        return library;
    }

    /**
     * Pairs a stored entry with the account id it was read for, so save and play can refuse it
     * after an account switch.
     */
    public static final class Choice {
        private final ClipDayStore.Entry entry;
        private final String actor;
        private Choice(ClipDayStore.Entry entry, String actor) { this.entry = entry; this.actor = actor; }
        public int score() { return entry.score; }
        public boolean saved() { return entry.saved; }
        public String map() { return entry.map; }
        public long from() { return entry.from; }
        public long to() { return entry.to; }
        public String day() { return entry.day; }
        /**
         * Builds the label from the low six bits of entry.kinds, where bit i selects label i; e.g.
         * kinds 5 (bits 0 and 2) gives "Bed · Clutch" in English.
         */
        public String reason() {
            String[] de = {"Bett", "Final-Kills", "Clutch", "Void-Rettung", "Letzter Kill", "Comeback"};
            String[] en = {"Bed", "Final kills", "Clutch", "Void save", "Last kill", "Comeback"};
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if ((entry.kinds & (1 << i)) == 0) continue;
                if (b.length() > 0) b.append(" \u00b7 ");
                b.append(Lang.english() ? en[i] : de[i]);
            }
            return b.toString();
        }
    }

    /**
     * Null when the feature is off, no index is available, or the store has no entry for this
     * round.
     */
    public static synchronized Choice forRound(long id) {
        ClipDayStore s = store();
        ClipDayStore.Entry e = ON.on() && s != null ? s.round(id) : null;
        return e == null ? null : new Choice(e, libraryActor);
    }

    public static synchronized Choice day() {
        ClipDayStore s = store();
        ClipDayStore.Entry e = ON.on() && s != null ? s.latestDay(System.currentTimeMillis()) : null;
        return e == null ? null : new Choice(e, libraryActor);
    }

    /**
     * Puts libraryEpoch in the upper 32 bits and XORs in the store revision; e.g. epoch 2 with
     * revision 7 gives 8589934599, so an account switch changes the value even if the new index
     * shares the old revision.
     */
    public static synchronized long revision() {
        ClipDayStore s = store();
        return (libraryEpoch << 32) ^ (s == null ? 0 : s.revision);
    }

    /**
     * Refuses a choice read for another account, then asks the store to highlight the entry within
     * the byte cap; any exception is logged and reported as false.
     */
    public static synchronized boolean save(Choice c) {
        if (c == null || !c.actor.equals(uuid())) return false;
        ClipDayStore s = store();
        if (s == null) return false;
        try {
            return s.highlight(c.entry, cap());
        } catch (Exception e) {
            BwLog.LOG.warn("Clip des Tages nicht gespeichert: " + e);
            return false;
        }
    }

    /**
     * Finds the recording whose file name matches the entry; null for another account or when no
     * file matches.
     */
    private static EchtReplay.Info info(Choice c) {
        if (c == null || !c.actor.equals(uuid())) return null;
        for (EchtReplay.Info in : EchtReplay.list()) if (in.file.getName().equals(c.entry.file)) return in;
        return null;
    }

    /**
     * Refuses during a live game unless a replay is already playing, and refuses when the
     * recording is missing or the window is empty (to <= from). It otherwise starts the replay at
     * from and keeps the player and end time so the tick handler pauses at to.
     */
    public static boolean play(Choice c) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null && Bedwars.inGame(mc) && !EchtReplayPlayer.playing()) {
            ToastHud.notice(Lang.tr("Vorschau nach der laufenden Runde öffnen", "Open the preview after the current game"), Theme.accent());
            return false;
        }
        EchtReplay.Info in = info(c);
        if (in == null || c.to() <= c.from()) {
            ToastHud.notice(Lang.tr("Aufnahme nicht verfügbar", "Recording unavailable"), Theme.accent());
            return false;
        }
        EchtReplayControl.start(in, c.from(), 0, null);
        preview = EchtReplayPlayer.current();
        previewEnd = c.to();
        return preview != null;
    }

    /**
     * A clip found in a round, held with its account id and round start time until the recording's
     * file info exists.
     */
    static final class Submission {
        final String uuid;
        final long round;
        final ClipMoments.Clip clip;
        Submission(String uuid, long round, ClipMoments.Clip clip) {
            this.uuid = uuid; this.round = round; this.clip = clip;
        }
    }

    /**
     * Accepts only the non-simulated round that capture is tracking. The clip window ends at the
     * segment's clipStopAt when that is 0 or more, otherwise at its current length, e.g.
     * clipStopAt -1 falls back to milliseconds(). Round state is cleared before storing, so the
     * next round starts fresh even if storing fails.
     */
    static void finish(AiCoach.RoundLog result) {
        if (!ON.on() || result == null || result.sim || result != round || recording == null || moments == null) return;
        EchtReplay.Segment s = recording;
        long end = s.clipStopAt >= 0 ? s.clipStopAt : s.milliseconds();
        ClipMoments.Clip clip = moments.finish(result.won, end);
        Submission out = clip == null ? null : new Submission(actor, result.startMillis(), clip);
        moments = null; round = null; recording = null;
        if (out == null) return;
        // Ist die Aufnahme bereits geschrieben, wird der Eintrag sofort vorgemerkt;
        // sonst wartet er am Segment, solange dieses noch nicht abgeschlossen ist.
        synchronized (s) {
            if (s.clipInfo != null) recorded(out, s.clipInfo);
            else if (!s.clipFinished) s.dayClips.add(out);
        }
    }

    /**
     * Writes into the index of the submission's own account. It reuses the open library when the
     * id matches and otherwise opens a separate store for that id. Errors are logged and the entry
     * is lost.
     */
    static synchronized void recorded(Submission result, EchtReplay.Info info) {
        if (result == null || !result.uuid.matches("[a-f0-9]{32}")) return;
        try {
            ClipDayStore s = result.uuid.equals(libraryActor) && library != null
                ? library : new ClipDayStore(ClientConfig.dataFile("clip-of-day/" + result.uuid + "/index.json"),
                EchtReplay.dir(), new File(VideoRender.videoDir(), "POV"));
            // Clamps the clip to the recording's real duration.
            ClipMoments.Clip bounded = result.clip.bounded(info.duration);
            // Strips section-sign formatting pairs and control characters, e.g. "§aLighthouse"
            // becomes "Lighthouse"; the result is then cut to 80 characters.
            String map = info.map.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", "");
            if (map.length() > 80) map = map.substring(0, 80);
            s.offer(new ClipDayStore.Entry(info.file.getName(), map, result.round, info.start, bounded),
                System.currentTimeMillis(), cap());
        } catch (Exception e) {
            BwLog.LOG.warn("Clip des Tages nicht vorgemerkt: " + e);
        }
    }

    static synchronized boolean keeps(EchtReplay.Info info) {
        // store() must run before the flag check because it is what sets storageFailed for the
        // current account.
        ClipDayStore s = store();
        if (storageFailed) return true;   // kein stiller Datenverlust bei ungelesenem Index
        // Without an index this module claims no recording.
        if (s == null) return false;
        try { s.maintain(System.currentTimeMillis(), cap()); return s.keeps(info.file.getName()); }
        catch (IOException e) {
            BwLog.LOG.warn("Clip-Aufbewahrung nicht aktualisiert: " + e);
            // Im Zweifel bleibt die Aufnahme erhalten.
            return true;
        }
    }

    /**
     * Tells the index that a recording file is gone; a failure is only logged.
     */
    static synchronized void removed(EchtReplay.Info info, long end) {
        ClipDayStore s = store();
        if (s == null) return;
        try { s.forget(info.file.getName(), end); } catch (IOException e) { BwLog.LOG.warn("Clip-Index nicht aktualisiert: " + e); }
    }

    /** Exportiert die Abspielstellen gespeicherter Clips aus dem Clip-Index. */
    static synchronized Map<String, List<WeeklyCut.Mark>> weeklyMarks() {
        // Holds one list per replay file name, filled only from saved entries; the map is empty
        // when no index is available.
        Map<String, List<WeeklyCut.Mark>> marks = new HashMap<String, List<WeeklyCut.Mark>>();
        ClipDayStore library = store();
        if (library != null) for (ClipDayStore.Entry clip : library.entries) if (clip.saved)
            marks.computeIfAbsent(clip.file, key -> new ArrayList<>()).add(new WeeklyCut.Mark(clip.at, clip.score));
        return marks;
    }

    /**
     * Returns a positional array: the info, the start offset, the label "Best moment · score", 0,
     * and the length (e.g. from 12000 to 42000 gives 30000). Null when the file has no saved
     * entry.
     */
    public static synchronized Object[] videoItem(EchtReplay.Info in, long end) {
        ClipDayStore s = store();
        ClipDayStore.Entry e = s == null ? null : s.saved(in.file.getName(), end);
        return e == null ? null : new Object[]{in, e.from,
            Lang.tr("Bester Moment", "Best moment") + " · " + e.score, 0L, e.to - e.from};
    }

    public static synchronized boolean playSaved(EchtReplay.Info in, long end) {
        ClipDayStore s = store();
        ClipDayStore.Entry e = s == null ? null : s.saved(in.file.getName(), end);
        // Tagging the entry with libraryActor lets play's account check pass for the index that is
        // open now.
        return e != null && play(new Choice(e, libraryActor));
    }

    /**
     * Returns true only while a non-simulated round is being recorded in the same session. Turning
     * off either toggle, or a session change, wipes all round state. Missing player or world,
     * replay playback, not being in a game, or the other client state tested below only skip
     * without wiping.
     */
    private boolean capture(Minecraft mc) {
        if (!ON.on() || !AscendClips.ON.on() || (actorSession != null && actorSession != mc.func_110432_I())) {
            moments = null; round = null; recording = null; actor = ""; actorSession = null;
            return false;
        }
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71387_A()
            || EchtReplayPlayer.playing() || !Bedwars.inGame(mc)) return false;
        AiCoach.RoundLog r = AiCoach.currentRound();
        EchtReplay.Segment s = EchtReplay.clipRecording();
        if (r == null || r.sim || s == null) return false;
        // Identity checks: a new RoundLog or segment object starts a fresh collector, records the
        // account and session, seeds the fall tracker at the player's position and forgets any
        // pending block.
        if (round != r || recording != s) {
            round = r; recording = s; moments = new ClipMoments(); actor = uuid();
            actorSession = mc.func_110432_I();
            rescue = new ClipRescue(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v);
            expectedBlock = null;
        }
        return moments != null;
    }

    @SubscribeEvent
    public void chat(ClientChatReceivedEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Type-2 messages are ignored.
        if (e.type == 2 || e.message == null || !capture(mc)) return;
        String nick = Tab.selfName(mc);
        // Passes plain text, own name, tab-list self name, recording time and health. The resolver
        // maps a name to the round's known spelling case-insensitively, then to a tab-list profile
        // name, otherwise to null.
        moments.chat(e.message.func_150260_c(), mc.field_71439_g.func_70005_c_(),
            nick, recording.milliseconds(), mc.field_71439_g.func_110143_aJ(), name -> {
                for (String seen : round.players.keySet()) if (seen.equalsIgnoreCase(name)) return seen;
                GameProfile p = Tab.find(mc, name);
                return p == null ? null : p.getName();
            });
    }

    /** Registriert Perlenwürfe und Blöcke, die direkt unter dem eigenen Spieler gesetzt werden. */
    @SubscribeEvent
    public void interact(PlayerInteractEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.entityPlayer != mc.field_71439_g || !capture(mc) || mc.field_71439_g.func_70694_bm() == null) return;
        // Times use the recording's clock, so moments line up with replay positions.
        long now = recording.milliseconds();
        if ((e.action == PlayerInteractEvent.Action.RIGHT_CLICK_AIR
            || e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK)
            && mc.field_71439_g.func_70694_bm().func_77973_b() == Items.field_151079_bi) {
            rescue.pearl(now);
        }
        if (e.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK && e.face != null && e.pos != null
            && mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemBlock) {
            // The cell next to the clicked face, where the held block would go.
            BlockPos target = e.pos.func_177972_a(e.face);
            // Nur ein Aufbau in der direkten Nähe ist plausibel, keine horizontale Brücke.
            if (mc.field_71441_e.func_175623_d(target)
                && Math.abs(target.func_177958_n() + 0.5D - mc.field_71439_g.field_70165_t) < 1.2D
                && Math.abs(target.func_177952_p() + 0.5D - mc.field_71439_g.field_70161_v) < 1.2D
                && target.func_177956_o() < mc.field_71439_g.field_70163_u
                && mc.field_71439_g.field_70163_u - target.func_177956_o() < 3D) {
                rescue.block(now);
                expectedBlock = target;
            }
        }
    }

    /** Ermittelt echte Stürze sowie ihre Rettung ohne separaten Mod-Systemtakt. */
    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The preview check runs on every end tick, before the five-tick throttle.
        if (preview != null) {
            if (EchtReplayPlayer.current() != preview) preview = null;
            else if (preview.t >= previewEnd) { preview.paused = true; preview = null; }
        }
        // With a player present, only every fifth tick of the player's counter continues; with no
        // player it always continues.
        if (mc.field_71439_g != null && mc.field_71439_g.field_70173_aa % 5 != 0) return;
        if (capture(mc)) {
            long now = recording.milliseconds();
            // Dead means either no health or a collector still marked dead.
            boolean alive = mc.field_71439_g.func_110143_aJ() > 0 && !moments.dead();
            // Nur der eben selbst gesetzte Block wird geprüft; vorhandene Welt-Bauten zählen nicht.
            boolean placed = expectedBlock != null && !mc.field_71441_e.func_175623_d(expectedBlock)
                && mc.field_71439_g.func_174813_aQ().field_72338_b - expectedBlock.func_177956_o() >= 0.9D
                && mc.field_71439_g.func_174813_aQ().field_72338_b - expectedBlock.func_177956_o() <= 1.1D;
            if (rescue.sample(now, mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70122_E, placed, alive)) {
                moments.rescue(now); expectedBlock = null;
            }
            // With health back above zero while the collector is still dead, the respawn is
            // reported.
            if (!alive) { expectedBlock = null; if (mc.field_71439_g.func_110143_aJ() > 0) moments.alive(); }
            // Returning here keeps maintenance from running while a round is captured.
            return;
        }
        // In a game without capture, maintenance is skipped as well.
        if (mc.field_71441_e != null && Bedwars.inGame(mc)) return;
        long now = System.currentTimeMillis();
        if (now < nextMaintenance || !ON.on() || !AscendClips.ON.on()) return;
        // The next run comes at least 60 seconds later.
        nextMaintenance = now + 60_000L;
        ClipDayStore s = store();
        if (s == null) return;
        try {
            s.maintain(now, cap());
            // When yesterday's clip is announced and both Ascy settings are on, Ascy reacts and
            // its bubble is shown as a 7-second toast.
            if (s.announceYesterday(now) && AscyModule.ON.on() && AscyModule.LINES.on()) {
                AscyIngame.BRAIN.react("clip_des_tages");
                ToastHud.notice("Ascy: " + AscyIngame.BRAIN.bubble(), Theme.accent(), 7000L);
            }
        } catch (IOException e2) { BwLog.LOG.warn("Clip des Tages: " + e2); }
    }
}
