package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.FightTimeline;
import de.dranetor.client.gui.QuizScreen;
import de.dranetor.client.gui.ToastHud;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Spielt eine {@link EchtReplay}-Aufnahme. Der Minecraft-Client wird
 * wiederverwendet; nur die Verbindung wird durch eine lokale
 * Einbahn-Verbindung ersetzt.
 */
public final class EchtReplayPlayer {

    /** Feste Entity-ID für den aufnehmenden Spieler. */
    private static final int SELF_ID = -7331;

    public static final int RENDER_PATH = 0;
    public static final int RENDER_DIRECTOR = 1;
    public static final int RENDER_FILM = 2;
    public static final int RENDER_POV = 3;
    public static final int START_PLAIN = 0;
    public static final int START_CINE = 1;
    public static final int START_FILM = 2;

    private static EchtReplayPlayer cur;
    private static boolean registered;

    private final EchtReplay.Info info;
    private DataInputStream in;
    private String selfName = "";
    private String selfUuid = "";
    private long recStart;

    // ── Wiedergabe-Stream ───────────────────────────────────────────
    private int nextT = -1;
    private byte nextKind;
    private byte[] nextData;
    private boolean eof;
    private long diaryEndAt;
    private Set<Integer> seekPlayers;

    private NetHandlerPlayClient handler;
    private int selfEntity;
    private boolean allowPos = true;
    private EntityOtherPlayerMP fake;
    private final ItemStack[] gear = new ItemStack[5];
    private final ItemStack[] practiceInventory = new ItemStack[36];
    private ReplayPractice.Actor practiceSelf;
    private ReplayPovTrack shaderPovTrack;
    private boolean shaderPovTrackLoaded;
    private long selfTime;
    private boolean shaderPovFrame;
    private ReplayPovHud shaderPovHud;
    private GuiNewChat montageChat;
    private ReplayNameTags montageNameTags;
    private long montageChatSince;
    private boolean montageHudFrame;
    private final ReplayBlockBreak blockBreak = new ReplayBlockBreak();

    private long lastReplaySwing = -1;
    private long handTick = -1;
    private boolean practiceFullInventory;
    private int errors;
    private double[] restoreCam;

    // ── Wiedergabe-Zustand ──────────────────────────────────────────
    long t;
    /** Index in {@link #SPEEDS}, Startwert = 1×. */
    int speed = 2;
    boolean paused;
    final CameraPath path = new CameraPath();
    boolean pathPlaying;
    int highlight = 1;
    private boolean restarting;
    private Entity follow;
    float roll;
    float fov;
    double camSpeed = 1.0;
    private double vx;
    private double vy;
    private double vz;
    private long lastRenderNanos;
    private double frameDt = 0.016;
    boolean preview = true;
    boolean cinema;
    boolean bars = true;
    private boolean savedHideGui;
    private boolean savedSmooth;
    private float barsAmount;
    /** Wiedergabe-Geschwindigkeiten. */
    static final float[] SPEEDS = {0.25F, 0.5F, 1f, 2f, 4f, 8f};
    // ── Regie ─────────────────────────────────────────────────────
    private long titleAtT = -1;
    boolean director;
    // ── Kino-Regie ────────────────────────────────────────────────
    final CineDirector cine = new CineDirector();
    private double[] filmShot;
    private WorldClient filmShotWorld;
    private boolean filmDeathHold, filmHeldShot;
    private Entity cineTarget;
    private EntityPlayer cineOpponent;
    private Entity combatOwner;
    private double combatUntil;
    private double combatTime = Double.NaN;
    // ── Video-Render ──────────────────────────────────────────────
    private VideoRender video;
    private int renderMode, warm;
    private boolean holding;
    private long renderEnd;
    private boolean renderWasCinema;
    private Consumer<File> weeklyDone;
    private GuiScreen weeklyParent, weeklyScreen;
    private QuizScreen quizScreen;
    private ReplayQuiz.Scene quizScene;
    private long quizLimit;
    private boolean quizNotified;
    private File weeklyFile;
    private String weeklyFfmpeg;
    private long weeklyDeadline;
    private int weeklyFrames;
    private boolean weeklyDebug;
    private boolean weeklyHitboxes;
    private long pendingSeek = -1;
    private int pendingMode;
    private String pendingFollow;
    boolean reel;
    private int reelIdx = -1;
    private final List<Object[]> reelMarks = new ArrayList<>();
    private String titleText, titleSub;
    private List<JarvisReview.Stop> tour, pendingTour;
    private int tourIdx = -1, pendingTourIdx;
    private boolean tourWaiting, tourMoments;
    private long tourOffset;
    private String tourSpoken;
    private static List<EchtReplay.Info> montageList;
    private static int montageIdx;
    private static VideoRender montageVideo;
    private static boolean clipMode;
    private static List<Object[]> clipItems;
    private List<Object[]> customMarks;
    private static boolean coachMode;
    private static List<Object[]> coachItems;
    private final List<String[]> cardQueue = new ArrayList<>();
    private static boolean monthMode;
    private static List<Object[]> monthItems;
    private static List<String[]> monthCards;
    private static String monthTitle, monthSub, monthVoice;
    private String panelTitle, panelText;
    private boolean voicePending, montageBegin;
    private static long webRound = -1, webOffset;
    private static boolean webThenFull, webFull, webSavedFilter, webSavedHitbox;
    private static int webSavedMusic = -1;
    private boolean webBegin;
    private int reelLimit;

    private List<MontageEdit.Clip> montageClips = Collections.emptyList();
    private MontageEdit.Clip montageClip;
    private long[] montagePovWindow;
    private long montageContact = -1;
    private boolean montageBedFirst;
    private boolean montagePovFailed;
    private boolean montagePovCut;
    private ReplayPovTrack.Pose lastMontagePose;
    private ReplayLocalActions.Hand recordedHand;
    private double placementThrough = Double.NaN;
    private PovCapture.Source filmPovSource;
    private boolean montagePov;
    private List<PovCapture.Source> povSources = Collections.emptyList();
    private double montageTitleAt;
    // ── Schlusskarten ─────────────────────────────────────────────
    private int cardFrames;
    private int cardTotal;
    private boolean cardOutro;
    private String cardTitle, cardSub;
    private String partyCode;
    private boolean partyHost;
    private volatile WatchParty.State partyState;
    private volatile long partyStateAt;
    private volatile boolean partyBusy;
    private int partyTick;
    boolean followHost;
    // ── Zeitachse ─────────────────────────────────────────────────
    private final List<Object[]> ui = new ArrayList<>();
    private float tlX, tlW = 1F, tlY, keyY;
    private int dragKey = -1, dragMode;
    private float dragStartX;

    private EchtReplayPlayer(EchtReplay.Info info) {
        this.info = info;
    }

    private List<Object[]> turnMarks = new ArrayList<>();
    private static List<Object[]> nextTurn;
    private FightTimeline fightTimeline;
    private float fightOffset;
    private boolean loadedFightTimeline;
    private long firstReadyAt = -1;

    /** Wendepunkt-Marken für die nächste gestartete Aufnahme. */
    public static void setNextTurn(RoundTurn.Result r, long offsetMs) {
        // Marks are stored as {time ms as Long, kind, title, text}. A null result still installs
        // an empty list, which replaces the marks of the next start. Example: offset 2000 ms and
        // 1.5 s give 3500.
        List<Object[]> l = new ArrayList<>();
        if (r != null) for (RoundTurn.Mark m : r.marks)
            l.add(new Object[]{offsetMs + (long) (m.sec * 1000), m.kind, m.title, m.text});
        nextTurn = l;
    }

    private void jumpTurn() {
        for (Object[] m : turnMarks) {
            // Only the first 'W' mark counts. Playback jumps 3 s before it, clamped at 0, so a
            // mark at 2000 ms jumps to 0, and it is unpaused.
            if (((Character) m[1]) == 'W') { seek(Math.max(0, ((Long) m[0]) - 3000)); paused = false; return; }
        }
        ToastHud.notice(tr("Kein Wendepunkt für diese Aufnahme", "No turning point for this recording"), 0xFFEF4444);
    }

    private static String tr(String german, String english) { return Lang.english() ? english : german; }

    /** Sprunglänge an der Markendauer; Marken ohne Dauer bleiben bei 3 Sekunden. */
    static long afterMs(Object[] m) { return m.length > 4 ? (long) m[4] : 3000; }
    // ── Abspielen ───────────────────────────────────────────────────

    public static boolean playing() { return cur != null; }
    static EchtReplayPlayer current() { return cur; }
    public long duration() { return info.duration; }
    /** Setzt die Zeit direkt und speist die Pakete bis dorthin ein. */
    void studioStep(long ms) { t = ms; feed(ms); }
    ReplayPractice.Actor studioSelfPose() { return practiceSelf; }
    EntityOtherPlayerMP studioFake() { return fake; }
    String studioSelfName() { return selfName; }
    String studioSelfUuid() { return selfUuid; }
    long studioLastSwing() { return lastReplaySwing; }
    /**
     * eof alone is not the end: a packet already read waits while nextT is 0 or more.
     */
    boolean studioEof() { return eof && nextT < 0; }
    EchtReplay.Info studioInfo() { return info; }
    NetHandlerPlayClient studioHandler() { return handler; }

    boolean photoAllowed() {
        Minecraft mc = Minecraft.func_71410_x();
        // Photos are allowed only while this replay is current, its handler drives the local
        // player, and no video, restart or watch party is running.
        return cur == this && handler != null && mc.field_71441_e != null && mc.field_71439_g != null
            && mc.field_71439_g.field_71174_a == handler && !mc.func_71387_A() && video == null
            && !restarting && partyCode == null;
    }
    boolean photoReady() { return photoAllowed() && pendingSeek < 0 && fake != null; }
    boolean photoSelf(Entity entity) {
        net.minecraft.util.Session session = Minecraft.func_71410_x().func_110432_I();
        // Name and UUID are compared ignoring case, and hyphens are removed from the UUIDs, so the
        // recording matches the logged-in session.
        return entity == fake && selfName.equalsIgnoreCase(session.func_111285_a())
            && selfUuid.replace("-", "").equalsIgnoreCase(session.func_148255_b().replace("-", ""));
    }

    /** Nur die echte Benutzerfigur darf einen lokalen Namen erhalten. */
    void photoName(float pt) {
        Minecraft mc = Minecraft.func_71410_x();
        // The squared distance is compared with 64*64, which limits the tag to 64 blocks.
        if (!PhotoMode.names() || fake == null || !photoSelf(fake) || fake.func_82150_aj()
            || fake.func_70093_af() || fake.func_70068_e(mc.field_71439_g) > 64 * 64) return;
        RenderManager rm = mc.func_175598_ae();
        GlStateManager.func_179094_E();
        // The position is interpolated with the partial tick pt and made relative to the render
        // manager. The tag sits half a block above the entity's height.
        GlStateManager.func_179137_b(fake.field_70142_S + (fake.field_70165_t - fake.field_70142_S) * pt - rm.field_78730_l,
            fake.field_70137_T + (fake.field_70163_u - fake.field_70137_T) * pt + fake.field_70131_O + .5 - rm.field_78731_m,
            fake.field_70136_U + (fake.field_70161_v - fake.field_70136_U) * pt - rm.field_78728_n);
        GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(rm.field_78732_j, 1, 0, 0);
        // The negative scale turns the text to face the camera at the usual name-tag size.
        GlStateManager.func_179152_a(-.025F, -.025F, .025F);
        GlStateManager.func_179140_f(); GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(false); GlStateManager.func_179147_l();
        // This is standard alpha blending: SRC_ALPHA with ONE_MINUS_SRC_ALPHA.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        mc.field_71466_p.func_78276_b(selfName, -mc.field_71466_p.func_78256_a(selfName) / 2, 0, 0xFFFFFFFF);
        // The depth mask, blending, lighting and colour are put back before the matrix is popped,
        // so the following rendering is unaffected.
        GlStateManager.func_179132_a(true); GlStateManager.func_179084_k(); GlStateManager.func_179145_e();
        GlStateManager.func_179131_c(1, 1, 1, 1); GlStateManager.func_179121_F();
    }

    String photoCaption() {
        // Colour codes and control characters are removed, and the map name is capped at 42
        // characters.
        String map = info.map == null ? "" : info.map.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", " ");
        if (map.length() > 42) map = map.substring(0, 42);
        return "Ascend · " + map + " · " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(info.start));
    }

    /** Friert die Wiedergabe ein und blendet die Oberfläche aus; das Ergebnis stellt alles wieder her. */
    Runnable beginPhoto() {
        // Every value is captured before anything is changed, so the returned restorer can put
        // them back exactly.
        Minecraft mc = Minecraft.func_71410_x();
        boolean oldPause = paused, oldDirector = director, oldPath = pathPlaying, oldReel = reel;
        boolean oldHost = followHost, oldPreview = preview, oldCinema = cinema, oldHide = mc.field_71474_y.field_74319_N;
        boolean oldSmooth = mc.field_71474_y.field_74326_T;
        int oldHighlight = highlight, oldThird = mc.field_71474_y.field_74320_O;
        float oldRoll = roll, oldFov = fov;
        Entity oldFollow = follow, oldView = mc.func_175606_aa();
        paused = true; cinema = preview = followHost = reel = pathPlaying = director = false; highlight = 0;
        // A set fov is kept; otherwise the game's fov setting is used.
        follow = null; vx = vy = vz = 0; fov = fov > 0 ? fov : mc.field_71474_y.field_74334_X;
        mc.field_71474_y.field_74319_N = true; mc.field_71474_y.field_74326_T = false;
        mc.field_71474_y.field_74320_O = 0; mc.func_175607_a(mc.field_71439_g);
        return () -> {
            paused = oldPause; director = oldDirector; pathPlaying = oldPath; reel = oldReel;
            followHost = oldHost; preview = oldPreview; cinema = oldCinema; highlight = oldHighlight;
            // Camera velocity is zeroed instead of restored, so the camera does not drift after
            // the photo.
            roll = oldRoll; fov = oldFov; follow = oldFollow; vx = vy = vz = 0;
            mc.field_71474_y.field_74319_N = oldHide; mc.field_71474_y.field_74326_T = oldSmooth;
            mc.field_71474_y.field_74320_O = oldThird;
            // The old view entity is restored only if it still belongs to the current world.
            if (mc.field_71441_e != null && oldView != null && oldView.field_70170_p == mc.field_71441_e) mc.func_175607_a(oldView);
        };
    }

    public static void start(EchtReplay.Info info) { start(info, 0, 0, null); }

    public static void startTour(EchtReplay.Info info, List<JarvisReview.Stop> stops, int idx, boolean moments,
            long offsetMs) {
        start(info, 0, 0, null);
        EchtReplayPlayer p = cur;
        if (p == null) return;
        // Forcing pendingSeek to 0 routes even a start at 0 ms through the post-load path, where
        // the pending tour is picked up.
        p.pendingSeek = 0;
        p.pendingTour = stops;
        p.pendingTourIdx = idx;
        p.tourMoments = moments;
        p.tourOffset = offsetMs;
    }

    public static void start(EchtReplay.Info info, long ms, int mode, String follow) {
        start(info, ms, mode, follow, null, null);
    }

    public static boolean startQuiz(ReplayQuiz.Scene scene, QuizScreen screen) {
        Minecraft mc = Minecraft.func_71410_x();
        // start is reached only outside a live round and for a replay owned by the logged-in
        // account.
        return !ReplayQuiz.inLiveRound()
            && ReplayQuiz.owned(scene.replay, EchtReplay.dir(), mc.func_110432_I().func_148255_b())
            && start(scene.replay, scene.from, 0, null, scene, screen);
    }

    public static void resumeQuiz(QuizScreen screen) {
        EchtReplayPlayer p = cur;
        if (p == null || p.quizScreen != screen) return;
        // After the decision point the limit moves on to the scene's end, and the limit notice may
        // fire again.
        p.quizLimit = p.quizScene.until;
        p.quizNotified = false;
        p.paused = false;
    }
    public static void stopQuiz(QuizScreen screen) { if (cur != null && cur.quizScreen == screen) cur.stop(false); }
    /**
     * Order matters here. The running replay is stopped before the old world is dropped, and cur
     * is set only after open succeeded.
     */
    private static boolean start(EchtReplay.Info info, long ms, int mode, String follow, ReplayQuiz.Scene scene, QuizScreen screen) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!registered) { registered = true; SafeEvents.register(new Events()); }
        if (cur != null) cur.stop(false);
        EchtReplay.close();
        // alte Welt + Verbindung verwerfen
        if (mc.field_71441_e != null) {
            // The world's own disconnect call is skipped while func_71387_A is true; the world
            // reference is cleared in both cases.
            if (!mc.func_71387_A()) mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            // noch geplante Aufgaben der alten Welt verwerfen
            dropOldTasks(mc);
        }
        EchtReplayPlayer p = new EchtReplayPlayer(info);
        p.quizScene = scene;
        p.quizScreen = screen;
        // A quiz first halts at the decision time.
        if (scene != null) p.quizLimit = scene.decision;
        if (nextTurn != null) { p.turnMarks = nextTurn; nextTurn = null; }
        // On a failed open the old replay and world are already gone and cur stays null, so
        // nothing is playing afterwards.
        try { p.open(); } catch (Exception e) { BwLog.LOG.warn("Echt-Replay: Datei nicht lesbar", e); return false; }
        cur = p;
        // Sprung erst nach dem Laden ausführen
        if (ms > 0 || mode != 0 || follow != null || scene != null) {
            p.pendingSeek = Math.max(0, ms); p.pendingMode = mode; p.pendingFollow = follow;
        }
        // Ladebildschirm zeigen
        mc.func_147108_a(new GuiScreen() {
            @Override
            public void func_73863_a(int a, int b, float c) {
                func_146278_c(0);
                func_73732_a(field_146289_q, de.dranetor.client.module.general.EchtReplayPlayer.tr("Echt-Replay wird geladen …", "Loading real replay …"), field_146294_l / 2, field_146295_m / 2 - 10, 0xFFFFFF);
            }
            @Override
            public boolean func_73868_f() { return false; }
        });
        BwLog.LOG.info("Echt-Replay: spiele " + info.file.getName());
        return true;
    }

    /** Leert Minecrafts Warteschlange geplanter Aufgaben. */
    private static void dropOldTasks(Minecraft mc) {
        try {
            Queue<?> q = (Queue<?>) ReflectionHelper.findField(Minecraft.class,
                new String[]{"scheduledTasks", "field_152351_aB"}).get(mc);
            // Minecraft takes the same lock when it adds tasks, so clearing cannot race with a new
            // entry.
            synchronized (q) {
                q.clear();
            }
        } catch (Exception e) {
            BwLog.LOG.debug("Echt-Replay: Warteschlange nicht geleert: " + e);
        }
    }

    private void open() throws Exception {
        // open may run again on a player that already has a stream. The old stream is closed
        // first, and every per-stream field below is reset so nothing carries over from the
        // previous pass.
        if (in != null) in.close();
        in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(info.file), 65536), 65536));
        // Dateikennung "ASCR"
        if (in.readInt() != 1095975762) throw new IllegalStateException("keine Ascend-Aufnahme");
        // This header int is read only to advance the stream; its value is not used.
        in.readInt();
        recStart = in.readLong();
        selfName = in.readUTF();
        selfUuid = in.readUTF();
        eof = false;
        nextT = -1;
        allowPos = true;
        fake = null;
        practiceSelf = null;
        lastReplaySwing = -1;
        selfTime = -1;
        recordedHand = null;
        placementThrough = Double.NaN;
        blockBreak.reset();
        practiceFullInventory = false;
        Arrays.fill(practiceInventory, null);
        for (int i = 0; i < gear.length; i++) gear[i] = null;

        NetworkManager nm = new NetworkManager(EnumPacketDirection.CLIENTBOUND) {
            @Override
            public void func_179290_a(Packet packetIn) {
            } // Client → Server: verworfen

            // The overload with listeners is emptied too, so no packet sent through either path
            // ever leaves the client.
            @SafeVarargs
            public final void func_179288_a(Packet packetIn, GenericFutureListener listener, GenericFutureListener... listeners) {
            }
        };
        // eingebetteter Kanal mit FML-Dispatcher statt echter Verbindung
        EmbeddedChannel ch = new EmbeddedChannel(nm);
        nm.func_150723_a(EnumConnectionState.PLAY);
        // Forge looks up the dispatcher under this channel attribute. The embedded channel has
        // none of its own, so one is attached here.
        ch.attr(NetworkDispatcher.FML_DISPATCHER).set(new NetworkDispatcher(nm));
        UUID id = actorId(selfUuid, selfName);
        GameProfile profile = new GameProfile(id, selfName);
        // With a quiz scene, every known player's list entry is replaced by an alias. It has a
        // default skin chosen from the UUID and no cape, and it is cached per UUID so repeated
        // lookups return the same object.
        handler = quizScene == null ? new NetHandlerPlayClient(Minecraft.func_71410_x(), null, nm, profile)
            : new NetHandlerPlayClient(Minecraft.func_71410_x(), null, nm, profile) {
                private final Map<UUID, NetworkPlayerInfo> aliases = new HashMap<>();

                @Override
                public NetworkPlayerInfo func_175102_a(UUID playerId) {
                    NetworkPlayerInfo original = super.func_175102_a(playerId);
                    // Unknown players stay unknown rather than receiving an alias.
                    if (original == null) return null;
                    return aliases.computeIfAbsent(playerId, key -> new NetworkPlayerInfo(
                        new GameProfile(key, quizScene.alias(original.func_178845_a().getName(), '?'))) {
                        @Override
                        public ResourceLocation func_178837_g() {
                            return DefaultPlayerSkin.func_177334_a(key);
                        }

                        @Override
                        public ResourceLocation func_178861_h() { return null; }
                    });
                }
            };
        // The handler is attached only once it exists, and t is reset so playback restarts at
        // zero.
        nm.func_150719_a(handler);
        t = 0;
    }

    static boolean startWeeklyScene(WeeklyCut.Scene scene, File file, String ffmpeg, GuiScreen parent,
            Consumer<File> done) {
        Minecraft mc = Minecraft.func_71410_x();
        // A weekly scene starts only from a clean state: no replay, no world, no running video
        // render, and the given parent on screen.
        if (cur != null || mc.field_71441_e != null || VideoRender.active() || mc.field_71462_r != parent) return false;
        start(scene.replay, scene.from, 0, null);
        // cur is still null here only when the file could not be opened.
        if (cur == null) return false;
        cur.weeklyDone = done;
        cur.weeklyParent = parent;
        cur.weeklyFile = file;
        cur.weeklyFfmpeg = ffmpeg;
        cur.weeklyFrames = scene.sourceFrames();
        // The deadline lies three minutes after now, measured on the monotonic nanoTime clock.
        cur.weeklyDeadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        return true;
    }
}
