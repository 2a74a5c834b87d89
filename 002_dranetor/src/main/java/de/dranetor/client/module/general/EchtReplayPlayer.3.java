package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.QuizScreen;
import de.dranetor.client.gui.ReplayPracticeScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.stats.feature.TabHandler;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.potion.PotionEffect;

public final class EchtReplayPlayer {
    static final float[] SPEEDS = {.25f, .5f, 1f, 2f, 4f, 8f};

    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;

    private String selfName = "", selfUuid = "";
    private int nextT = -1;
    private byte nextKind;
    private byte[] nextData;
    private boolean eof;
    private long diaryEndAt;
    private Set<Integer> seekPlayers;
    private NetHandlerPlayClient handler;
    private boolean allowPos = true;

    long t;
    int speed = 2;
    boolean paused;
    boolean pathPlaying;
    int highlight = 1; // 0 aus, 1 nur du, 2 alle

    // Figur des aufgezeichneten Spielers
    private EntityOtherPlayerMP fake;
    private final ItemStack[] gear = new ItemStack[5];
    private final ItemStack[] practiceInventory = new ItemStack[36];
    private ReplayPractice.Actor practiceSelf;
    private long selfTime;
    private boolean practiceFullInventory;
    private double[] restoreCam;
    private boolean restarting;
    private Entity follow;
    private long titleAtT = -1L;
    boolean director;
    final CineDirector cine = new CineDirector();
    private double[] filmShot;
    private WorldClient filmShotWorld;
    private boolean filmDeathHold;
    private boolean filmHeldShot;
    private Entity cineTarget;
    private VideoRender video;
    private Consumer<File> weeklyDone;
    private QuizScreen quizScreen;
    private long pendingSeek = -1L;
    private int pendingMode;
    private String pendingFollow;
    boolean reel;
    private int reelIdx = -1;
    private String titleText;
    private String titleSub;
    private List<JarvisReview.Stop> pendingTour;
    private int pendingTourIdx;
    private boolean montageBegin;
    private boolean webBegin;
    private MontageEdit.Clip montageClip;
    private double placementThrough = Double.NaN;
    private PovCapture.Source filmPovSource;
    private String partyCode;

    private void self(Minecraft mc, PacketBuffer p) {
        double x = p.readDouble(), y = p.readDouble(), z = p.readDouble();
        float yaw = p.readFloat(), pitch = p.readFloat();
        int flags = p.readByte();
        ReplayPractice.Actor actor = new ReplayPractice.Actor();
        actor.x = x; actor.y = y; actor.z = z; actor.yaw = yaw; actor.pitch = pitch; actor.ground = (flags & 8) != 0;
        // Newer recordings append 34 bytes here: health (4), food (1), slot (1), motion x/y/z (24)
        // and fall (4). Older records lack them, so the actor keeps its defaults.
        if (p.readableBytes() >= 34) { actor.health = p.readFloat(); actor.food = p.readUnsignedByte();
            actor.slot = p.readUnsignedByte(); actor.mx = p.readDouble(); actor.my = p.readDouble(); actor.mz = p.readDouble();
            actor.fall = p.readFloat();
            // An optional effect list follows, each entry 6 bytes: id, amplifier, then a 4-byte
            // duration. The constructor takes duration before amplifier, which is why the order
            // differs here.
            if (p.readableBytes() > 0) { int effects = p.readUnsignedByte(); for (int i = 0; i < effects; i++) {
                int id = p.readUnsignedByte(), amplifier = p.readUnsignedByte(), duration = p.readInt();
                actor.effects.add(new PotionEffect(id, duration, amplifier)); } }
        }
        // The block-break data is read before any early return so the buffer is always fully
        // consumed. Flag bit 4 stamps the swing with this record's time.
        blockBreak.read(p); if ((flags & 4) != 0) lastReplaySwing = nextT;
        boolean filmPose = video != null && video.filmLook();
        // A move of more than 24 blocks (24² = 576) between records counts as a jump while
        // filming.
        boolean jump = filmPose && practiceSelf != null
                && distanceSq(x - practiceSelf.x, y - practiceSelf.y, z - practiceSelf.z) > 576D;
        // Once set, the death hold lasts as long as flag bit 32 stays on. It only starts on a jump
        // that either rises more than 40 blocks or lands near a recorded death.
        filmDeathHold = filmPose && (flags & 32) != 0 && (filmDeathHold
                || jump && (y - practiceSelf.y > 40D || recordedDeathNear(nextT)));
        // This must come after the jump test, which compares against the previous actor. It must
        // also come before the world check, so practice still sees the latest state without a
        // world.
        practiceSelf = actor; selfTime = nextT;
        if (mc.field_71441_e == null) return;
        // The figure is rebuilt when none exists or the world was replaced, as happens when
        // rewinding reopens the file.
        if (fake == null || fake.field_70170_p != mc.field_71441_e) {
            // The tab-list profile is preferred, and a profile built from the recorded id and name
            // is the fallback.
            NetworkPlayerInfo pi = null; try { pi = handler.func_175104_a(selfName); } catch (Exception ignored) {}
            GameProfile gp = pi != null ? pi.func_178845_a()
                    : new GameProfile(actorId(selfUuid, selfName), selfName);
            fake = new EntityOtherPlayerMP(mc.field_71441_e, gp);
            fake.func_70080_a(x, y, z, yaw, pitch);
            fake.field_70759_as = yaw;
            mc.field_71441_e.func_73027_a(-7331, fake);
            // A freshly built figure gets the current gear again.
            for (int s = 0; s < 5; s++) fake.func_70062_b(s, gear[s]);
        }
        fake.func_180426_a(x, y, z, yaw, pitch, 1, false);
        // On a jump the previous-position fields are set to the new spot, so the figure does not
        // glide across the gap.
        if (jump) { fake.func_70080_a(x, y, z, yaw, pitch); fake.field_70169_q = fake.field_70142_S = x;
            fake.field_70167_r = fake.field_70137_T = y; fake.field_70166_s = fake.field_70136_U = z; }
        fake.field_70759_as = yaw; fake.func_70095_a((flags & 1) != 0); fake.func_70031_b((flags & 2) != 0);
        fake.func_82142_c((flags & 32) != 0); if ((flags & 4) != 0) fake.func_71038_i();
    }

    /**
     * A 32-digit hex id gets its dashes inserted, e.g. "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Anything unparsable, including an empty string,
     * falls back to the offline-name UUID.
     */
    static UUID actorId(String raw, String name) {
        try { return UUID.fromString(raw.replaceFirst("([a-fA-F0-9]{8})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{12})", "$1-$2-$3-$4-$5")); }
        catch (IllegalArgumentException e) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    }

    public void practiceMenu() {
        // Practice is refused while a video, montage or shared replay runs.
        if (video != null || montageRunning() || partyCode != null) { ToastHud.notice(tr(
                "Beende zuerst Video oder gemeinsames Replay.", "Finish the video or shared replay first."), 0xFFEF4444);
            return; }
        paused = true; Minecraft mc = Minecraft.func_71410_x(); long returnAt = t;
        List<ReplayPracticeScreen.Moment> moments = new ArrayList<>();
        moments.add(new ReplayPracticeScreen.Moment(t, tr("Aktuelle Stelle", "Current moment") + " · " + time(t)));
        int selected = 0; long currentDistance = Long.MAX_VALUE;
        // Each death becomes a moment starting 3 s earlier. The death nearest the current time is
        // preselected, and on a tie the first one is kept.
        for (Object[] m : info.marks) if ("D".equals(m[1])) { long at = (Long) m[0];
            moments.add(new ReplayPracticeScreen.Moment(at - 3000L,
                    tr("Tod", "Death") + " · " + time(at)));
            long d = Math.abs(at - t); if (d < currentDistance) { currentDistance = d; selected = moments.size() - 1; } }
        mc.func_147108_a(new ReplayPracticeScreen(new EchtReplayScreen.Controls(), moments, selected,
                tr("Neue Aufnahmen: Inventar, Leben und Bewegung. Alte: sichtbare Ausrüstung; Standardvorrat.",
                        "New recordings: inventory, health and motion. Older: visible gear; standard supplies."),
                start -> { try {
            // The screen can outlive this replay, so the callback checks that it is still the
            // active one.
            if (cur != this) throw new IllegalArgumentException(tr("Öffne das Replay erneut.", "Open the replay again."));
            seek(start);
            if (practiceSelf == null || mc.field_71441_e == null) throw new IllegalArgumentException(tr("Keine Spieleraufnahme an dieser Stelle.", "No player recording at this moment."));
            ReplayPractice.Actor me = practiceSelf; me.profile = fake == null ? null : fake.func_146103_bH();
            for (int i = 0; i < 4; i++) me.armor[i] = ReplayPractice.copy(gear[i + 1]);
            // Without a full recorded inventory, slot 0 gets the held item and slot 1 gets 64 of a
            // block.
            if (practiceFullInventory) for (int i = 0; i < 36; i++) me.items[i] = ReplayPractice.copy(practiceInventory[i]);
            else { me.items[0] = ReplayPractice.copy(gear[0]); me.items[1] = new ItemStack(Blocks.field_150325_L, 64); me.slot = 0; }
            List<ReplayPractice.Actor> opponents = new ArrayList<>();
            for (EntityPlayer other : mc.field_71441_e.field_73010_i) {
                // Opponents exclude the recorded figure, the local player, spectators, invisible
                // or dead players, NPCs and the figure's teammates.
                if (other == fake || other == mc.field_71439_g || other.func_175149_v() || other.func_82150_aj()
                        || other.func_110143_aJ() <= 0F || TabHandler.isNpc(other.func_110124_au(), other.func_70005_c_())
                        || fake != null && fake.func_142014_c(other)) continue;
                ReplayPractice.Actor opponent = ReplayPractice.Actor.of(other);
                // Server positions are stored as 1/32-block fixed point.
                opponent.x = other.field_70118_ct / 32D; opponent.y = other.field_70117_cu / 32D;
                opponent.z = other.field_70116_cv / 32D; opponents.add(opponent);
            }
            ReplayPractice.Scene practice = ReplayPractice.capture(mc.field_71441_e, me, opponents, info.map,
                    () -> start(info, returnAt, 0, null));
            List<Long> deaths = new ArrayList<>();
            for (Object[] mark : info.marks) if ("D".equals(mark[1])) deaths.add((Long) mark[0]);
            long end = ReplayPracticeReview.end(start, info.duration, deaths);
            practice.original = ReplayPracticeReview.packet(info.file, start, end, deaths.contains(end));
            // The key includes path, size, modification time and start, so a changed file gets
            // separate history.
            practice.historyKey = ReplayPracticeHistory.key(mc.func_110432_I().func_148255_b(),
                    "packet-v1:" + info.file.getAbsolutePath() + ":" + info.file.length() + ":"
                            + info.file.lastModified() + ":" + info.start, start);
            // The replay is stopped before practice begins. Practice returns through the start
            // callback at returnAt.
            stop(false); ReplayPractice.start(practice);
        } catch (IllegalArgumentException e) { ToastHud.notice(e.getMessage(), 0xFFEF4444); } }));
    }

    private GuiNewChat montageChat;
    private long montageChatSince;
    private final ReplayBlockBreak blockBreak = new ReplayBlockBreak();
    private long lastReplaySwing = -1L, handTick = -1L;

    private void checkDiaryEnd(boolean atEnd) {
        // Any other mode, a pending seek or a buffered record cancels the timer.
        if (video != null || reel || weeklyDone != null || partyCode != null || quizScreen != null || pendingSeek >= 0 || !eof
                || !paused || nextT >= 0) { diaryEndAt = 0; return; }
        // Am Ende angehalten: nach fünf Sekunden gilt Seite 2 als gefunden.
        if (atEnd && !Geheim.pageFound(2)) diaryEndAt = System.nanoTime();
        else if (diaryEndAt != 0 && System.nanoTime() - diaryEndAt >= 5_000_000_000L) {
            // Five seconds is 5_000_000_000 ns. A call with atEnd set restarts the timer.
            diaryEndAt = 0; Geheim.findPage(2); }
    }

    void togglePause() {
        // Unpausing at the end of the file restarts from the beginning.
        if (eof && nextT < 0 && paused) seek(0);
        paused = !paused;
    }

    /**
     * The speed index stays within 0..5; the default of 2 is 1x.
     */
    void faster(int dir) { speed = Math.max(0, Math.min(SPEEDS.length - 1, speed + dir)); }

    float speedNow() {
        if (weeklyDone != null) return 1f;
        if (editedMontage() && montageClip != null && reel) {
            // Tempo des Clips, außer während einer POV-Aufnahme.
            if (!(filmPovSource != null || video != null && video.rendersShaderPov()) || !inMontagePov(t)) return montageClip.speed(t);
            return 1f;
        }
        float s = SPEEDS[speed];
        // Within 1.1 s of a mark in director or video mode, speed is capped at 0.4x.
        if ((director || video != null) && nearMark(1100)) s = Math.min(s, 0.4f);
        return s;
    }

    private boolean nearMark(long win) {
        for (Object[] m : info.marks) if (Math.abs((Long) m[0] - t) <= win) return true;
        return false;
    }

    void seek(long to) {
        diaryEndAt = 0;
        Minecraft mc = Minecraft.func_71410_x();
        // The target is clamped to 0..duration.
        to = Math.max(0, Math.min(info.duration, to));
        cine.reset(); filmShot = null; filmShotWorld = null; filmHeldShot = false; filmDeathHold = false;
        // The stream only reads forward, so rewinding reopens the file and feeds again from the
        // start. The camera is saved first and restored afterwards.
        if (to < t) {
            double[] cam = camera(mc);
            restarting = true;
            try { if (mc.field_71441_e != null) mc.func_71403_a(null); open(); }
            catch (Exception e) { BwLog.LOG.warn("Echt-Replay: Zurückspulen fehlgeschlagen", e); restarting = false; return; }
            feedSeek(to);
            // Noch keine Welt geladen: weiterlesen, bis sie da ist.
            for (int i = 0; mc.field_71441_e == null && i < 20000 && !eof && (nextT >= 0 || readNextSafe()); i++) { to = Math.max(to, nextT); apply(nextKind, nextData); nextT = -1; }
            restarting = false;
            t = to;
            if (cam != null && mc.field_71439_g != null) place(mc, cam);
            restoreCam = allowPos ? cam : null;
            follow = null; cineTarget = null; mc.func_175607_a(mc.field_71439_g);
            return;
        }
        feedSeek(to);
        t = to;
    }

    private void feedSeek(long to) {
        // The montage chat is cleared and keeps only the last 5 s before the target.
        if (localMontageOverlay()) { montageChatSince = Math.max(0, to - 5000L); if (montageChat != null) montageChat.func_146231_a(); }
        Set<Integer> movedPlayers = new HashSet<>();
        // IDs of players moved while feeding are collected so they can be snapped afterwards.
        seekPlayers = movedPlayers;
        try { feed(to); } finally { seekPlayers = null; }
        // Swing, hand and placement state from before the jump no longer applies.
        lastReplaySwing = -1L; handTick = -1L; placementThrough = Double.NaN; blockBreak.resetLegacy();
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return;
        if (fake != null && fake.field_70170_p == world && practiceSelf != null) { ReplayPractice.Actor me = practiceSelf;
            snapReplayPlayer(world, fake, me.x, me.y, me.z, me.yaw, me.pitch);
            fake.field_70759_as = fake.field_70758_at = me.yaw; }
        for (int id : movedPlayers) { Entity entity = world.func_73045_a(id); if (entity instanceof EntityOtherPlayerMP
                && !entity.field_70128_L) snapReplayPlayer(world, (EntityOtherPlayerMP) entity,
                entity.field_70118_ct / 32D, entity.field_70117_cu / 32D, entity.field_70116_cv / 32D,
                entity.field_70177_z, entity.field_70125_A); }
    }

    /**
     * Current, previous and last-tick position and rotation are all set equal, so no interpolation
     * runs from the old spot.
     */
    private static void snapReplayPlayer(WorldClient world, EntityOtherPlayerMP player, double x,
            double y, double z, float yaw, float pitch) {
        player.func_180426_a(x, y, z, yaw, pitch, 0, false);
        player.func_70080_a(x, y, z, yaw, pitch);
        player.field_70142_S = player.field_70169_q = x; player.field_70137_T = player.field_70167_r = y;
        player.field_70136_U = player.field_70166_s = z; player.field_70126_B = player.field_70177_z;
        player.field_70127_C = player.field_70125_A; world.func_72866_a(player, false);
    }

    private static double[] camera(Minecraft mc) {
        // The layout is [unused, x, y, z, yaw, pitch]; the result is null without a player.
        return mc.field_71439_g == null ? null : new double[]{0, mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A};
    }

    private static void place(Minecraft mc, double[] c) {
        mc.field_71439_g.func_70080_a(c[1], c[2], c[3], (float) c[4], (float) c[5]);
        mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = c[1];
        mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = c[2];
        mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = c[3];
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
        // Motion is zeroed so the restored camera does not drift.
        mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70159_w = 0;
    }

    void followNext() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        List<EntityPlayer> ps = new ArrayList<>();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i)
            if (p != mc.field_71439_g && !p.func_82150_aj() && !p.func_175149_v()) ps.add(p);
        if (ps.isEmpty()) return;
        // The recorded figure sorts first, the rest by name ignoring case.
        ps.sort((a, b) -> a == fake ? -1 : b == fake ? 1
                : a.func_70005_c_().compareToIgnoreCase(b.func_70005_c_()));
        Entity cur = director ? cineTarget : follow;
        // A current target that has vanished gives index -1 + 1 = 0. Otherwise the choice wraps
        // around.
        int i = cur == null ? 0 : (ps.indexOf(cur) + 1) % ps.size();
        if (director) { cineTarget = ps.get(i); cine.reset(); return; }
        follow = ps.get(i);
        pathPlaying = false;
        mc.func_175607_a(follow);
    }

    void freeCamera() {
        Minecraft mc = Minecraft.func_71410_x();
        if (follow != null && mc.field_71439_g != null)
            place(mc, new double[]{0, follow.field_70165_t, follow.field_70163_u + follow.func_70047_e() - mc.field_71439_g.func_70047_e(),
                    follow.field_70161_v, follow.field_70177_z, follow.field_70125_A});
        follow = null; director = false; pathPlaying = false; reel = false;
        if (video != null) video.nativePov(null, 0);
        reelIdx = -1;
        titleText = null;
        mc.func_175607_a(mc.field_71439_g);
    }

    String followName() {
        Entity e = director ? cineTarget : follow;
        return e == null ? "" : e == fake ? selfName : e.func_70005_c_();
    }

    void jumpMark(int dir) {
        List<Object[]> m = info.marks;
        if (m.isEmpty()) return;
        Object[] target = null;
        for (Object[] x : m) {
            long mt = (Long) x[0];
            if (dir > 0) {
                // With marks in ascending time, forward takes the first mark whose 3 s lead-in
                // starts more than 0.5 s ahead. Backward takes the last one starting more than 1.5
                // s behind, so repeated presses move past the current mark.
                if (mt - 3000 > t + 500) { target = x; break; }
            } else if (dir < 0 && mt - 3000 < t - 1500) target = x;
        }
        if (target != null) {
            seek(Math.max(0, (Long) target[0] - 3000));
            paused = false;
        }
    }

    void cycleHighlight() { highlight = (highlight + 1) % 3; }

    String highlightName() {
        return highlight == 0 ? tr("aus", "off") : highlight == 1
                ? tr("nur du", "only you") : tr("alle", "everyone");
    }

    boolean cinema;
    private boolean savedHideGui, savedSmooth;

    void setCinema(boolean on) {
        Minecraft mc = Minecraft.func_71410_x();
        // Without this check, a repeated call would overwrite the saved settings with the cinema
        // values.
        if (on == cinema) return;
        cinema = on;
        if (on) {
            savedHideGui = mc.field_71474_y.field_74319_N;
            savedSmooth = mc.field_71474_y.field_74326_T;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74326_T = true;
            titleAtT = t;
        } else {
            mc.field_71474_y.field_74319_N = savedHideGui;
            mc.field_71474_y.field_74326_T = savedSmooth;
        }
    }

    /** Wendet die beim Start vorgemerkten Optionen einmal an. */
    private void applyPending(Minecraft mc) {
        // The pending seek is used once and only moves forward.
        long ps = pendingSeek; pendingSeek = -1;
        if (ps > t) seek(ps);
        if (pendingFollow != null) {
            // If several players match, the last match wins. The recorded figure matches through
            // the recorded name.
            for (EntityPlayer pl : mc.field_71441_e.field_73010_i)
                if (pl != mc.field_71439_g && (pl.func_70005_c_().equalsIgnoreCase(pendingFollow)
                        || pl == fake && selfName.equalsIgnoreCase(pendingFollow))) {
                    follow = pl; mc.func_175607_a(pl);
                }
        }
        if (pendingMode == 1) { setCinema(true); if (!director) toggleDirector(); }
        else if (pendingMode == 2) startReel();
        paused = false;
        // The quiz returns early and skips the weekly, montage and tour starts.
        if (quizScreen != null) {
            followSelf(mc); mc.func_147108_a(quizScreen);
            return;
        }
        if (weeklyDone != null) { beginWeekly(mc); return; }
        if (montageBegin) { montageBegin = false; montageGo(); }
        if (webBegin) { webBegin = false; webGo(mc); }
        if (pendingTour != null) { tour = pendingTour; pendingTour = null; setCinema(true); gotoStop(pendingTourIdx); }
    }

    // === Jarvis-Tour ===

    private List<JarvisReview.Stop> tour;
    private int tourIdx = -1;
    private boolean tourWaiting;
    private boolean tourMoments;
    /** Replayzeit eines Stopps = tourOffset + stop.sec*1000. */
    private long tourOffset;
    private String tourSpoken;

    /**
     * For example, an offset of 10000 and sec 2.5 give 12500 ms.
     */
    private long stopMs(JarvisReview.Stop s) { return tourOffset + (long) (s.sec * 1000f); }

    void gotoStop(int i) {
        if (tour == null || i < 0 || i >= tour.size()) { endTour(); return; }
        tourIdx = i; tourWaiting = false; tourSpoken = null;
        reel = false; pathPlaying = false; follow = null;
        // Playback starts 6 s before the stop, clamped at 0.
        long ms = Math.max(0, stopMs(tour.get(i)) - 6000);
        seek(ms);
        if (!director) toggleDirector();
        cineTarget = fake;
        cine.reset(); speed = 1; paused = false;
        titleText = tour.get(i).title;
        titleSub = "§7" + (tourMoments ? tr("Moment ", "Moment ") : tr("Tod ", "Death "))
                + (i + 1) + "/" + tour.size() + " §8· §bJarvis";
        titleAtT = t;
    }

}
