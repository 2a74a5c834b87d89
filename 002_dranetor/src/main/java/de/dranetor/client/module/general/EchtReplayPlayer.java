/*
 * Plays back a recorded game by pushing timestamped records from a gzip file through a local
 * one-way connection, so the packet handlers rebuild the world while the local player acts as a
 * spectator camera. Only one instance lives at a time, in the static cur; start() stops the old
 * one, opens the file and parks any jump or mode in pending fields that applyPending() uses once
 * world and player exist. The nested Events handler advances t and calls feed() each tick, and
 * each frame picks the camera and draws overlays or video frames. Backward seeks reopen the file
 * and refeed from zero; multi-recording videos keep their queue and shared VideoRender in static
 * fields.
 */
package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.FightTimeline;
import de.dranetor.client.gui.Icons;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.PhotoScreen;
import de.dranetor.client.gui.QuizScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ReplayPracticeScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.WatchPartyInviteScreen;
import de.dranetor.client.stats.feature.TabHandler;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.DataWatcher;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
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
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovementInput;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Spielt eine {@link EchtReplay}-Aufnahme. Der Minecraft-Client wird
 * wiederverwendet; nur die Verbindung wird durch eine lokale
 * Einbahn-Verbindung ersetzt.
 * <p>
 * Replay playback, camera and video rendering. Only one player is active at a time, held in cur.
 */
public final class EchtReplayPlayer {

    /** Feste Entity-ID für den aufnehmenden Spieler. */
    private static final int SELF_ID = -7331;

    /**
     * Names for the render modes that startRender() takes. Inside this class the same values
     * appear as plain numbers: renderMode 0 drives the keyframe path, 1 the director, 2 the
     * highlight reel, and 3 a whole-round render, which beginWeekly() and the full web pass set.
     */
    public static final int RENDER_PATH = 0;
    public static final int RENDER_DIRECTOR = 1;
    public static final int RENDER_FILM = 2;
    public static final int RENDER_POV = 3;
    /**
     * Names for the start modes passed to start(). applyPending() reads the same values from
     * pendingMode: 1 turns on cinema and the director, 2 starts the highlight reel, and 0 leaves
     * plain playback.
     */
    public static final int START_PLAIN = 0;
    public static final int START_CINE = 1;
    public static final int START_FILM = 2;

    /**
     * The one live player. Every event handler reads it first and does nothing while it is null.
     * start() stops any previous instance before replacing it, and stop() clears it.
     */
    private static EchtReplayPlayer cur;
    /**
     * Set the first time start() runs, so the Events handler is registered only once. It is never
     * unregistered; its methods idle while cur is null.
     */
    private static boolean registered;

    private final EchtReplay.Info info;
    /**
     * Decompressing record stream. open() replaces it on every start and every backward seek, so
     * the reader never moves backwards inside one stream.
     */
    private DataInputStream in;
    private String selfName = "";
    private String selfUuid = "";
    /**
     * Recording start time from the file header. The default title card uses it for its date when
     * it is positive, and the file's modification time otherwise.
     */
    private long recStart;

    /**
     * One-record lookahead. readNext() fills nextT, nextKind and nextData; feed() applies that
     * record only once its time is at or before the target, then sets nextT back to -1. The check
     * eof && nextT < 0 therefore means nothing at all is left to play.
     */
    private int nextT = -1;       // -1 = keines geholt
    private byte nextKind;
    private byte[] nextData;
    /**
     * Set on a clean end of file and also on any read error, so a damaged file simply stops
     * playback instead of throwing again every tick.
     */
    private boolean eof;
    /**
     * nanoTime from when playback sat paused at the very end; checkDiaryEnd() counts five seconds
     * from here. Zero means no timer is running.
     */
    private long diaryEndAt;
    /**
     * Non-null only while feedSeek() runs. apply() adds the ids of other players that were spawned
     * or moved, so that feedSeek() can snap them to their final spot afterwards.
     */
    private Set<Integer> seekPlayers;

    /**
     * Client packet handler wired to the local NetworkManager that open() builds. apply() hands
     * every decoded packet to it, exactly as if a server had sent it.
     */
    private NetHandlerPlayClient handler;
    /**
     * Recorder's entity id, taken from the join packet. skip() uses it to send packets aimed at
     * the recorder to the fake body instead of to the camera player.
     */
    private int selfEntity;       // Entity-ID des Recorders in der Aufnahme
    /**
     * Lets through only the first position packet after a join or respawn. After that, skip()
     * drops position packets so the server can no longer move the free camera.
     */
    private boolean allowPos = true;
    /** Nachgestellter Spieler der Aufnahme. */
    private EntityOtherPlayerMP fake;
    /**
     * The five visible slots read from kind-2 records. practiceMenu() copies slots 1 to 4 into the
     * practice armor.
     */
    private final ItemStack[] gear = new ItemStack[5];      // [0] is the held item
    /**
     * The full 36-slot inventory. Only kind-2 records that carry extra bytes fill it, and then
     * they set practiceFullInventory.
     */
    private final ItemStack[] practiceInventory = new ItemStack[36];
    /**
     * Most recent decoded self record (position, look, health, motion, effects). It is replaced on
     * every kind-1 record and reset to null by open().
     */
    private ReplayPractice.Actor practiceSelf;
    /**
     * Local first-person track read from the recording file for montages. loadShaderPovTrack()
     * reads it at most once per player; the loaded flag stops it retrying after a failure.
     */
    private ReplayPovTrack shaderPovTrack;
    private boolean shaderPovTrackLoaded;
    private long selfTime;                      // time of the last applied self update
    private boolean shaderPovFrame;             // the current frame is drawn from the replayed POV
    private ReplayPovHud shaderPovHud;
    /**
     * Chat box used only while the local montage overlay renders, fed from chat packets in apply()
     * and drawn by onRender after the world.
     */
    private GuiNewChat montageChat;
    private ReplayNameTags montageNameTags;
    /**
     * Replay time before which chat packets are not added to the montage chat. feedSeek() sets it
     * to five seconds before the seek target, so a seek only shows recent chat.
     */
    private long montageChatSince;
    private boolean montageHudFrame;
    // Block-break overlay drawn on shader POV frames.
    private final ReplayBlockBreak blockBreak = new ReplayBlockBreak();

    /**
     * Replay time of the last self record with the swing flag (bit 4). Combat contact detection
     * and the block-break overlay use it; feedSeek() resets it to -1.
     */
    private long lastReplaySwing = -1;
    /**
     * selfTime for which prepareShaderPov() last filled the hotbar. The hotbar is rebuilt only
     * when a newer self record has arrived.
     */
    private long handTick = -1L;                // selfTime the hotbar was last filled for
    private boolean practiceFullInventory;
    /**
     * Counts skipped packets so that at most 20 warnings are logged per player.
     */
    private int errors;
    /**
     * Camera pose kept through a backward seek while a position packet is still to come. apply()
     * puts the camera back to it right after that packet lands, then clears it.
     */
    private double[] restoreCam;

    // ── Wiedergabe-Zustand ──────────────────────────────────────────
    long t;
    /** Index in {@link #SPEEDS}, Startwert = 1×. */
    int speed = 2;
    boolean paused = false;      // playback is stopped
    /** Die Kamerafahrt des Editors. */
    final CameraPath path = new CameraPath();
    /** {@code true}, waehrend die Kamerafahrt abgespielt wird. */
    boolean pathPlaying;
    /**
     * Read by drawHighlights(), which draws nothing at 0, only the fake body at 1 and every player
     * at 2; cycleHighlight() steps through the three.
     */
    int highlight = 1; // 0=off, 1=recorded player only, otherwise all players
    /**
     * True while seek() reopens and refeeds the file. onTick skips that tick, and apply() writes
     * recorded blocks even while the local montage overlay is on.
     */
    private boolean restarting;
    /** Whether the replay's world has been there since the start (the join packet fed). */
    private boolean worldSeen;
    /** Entity, der die Kamera folgt, oder {@code null} fuer die freie Kamera. */
    private Entity follow;
    float roll, fov;             // camera roll and field of view
    double camSpeed = 1.0; // speed of the free camera
    /**
     * Smoothed free-flight velocity. freeFly() eases it towards the key target; it is zeroed
     * whenever another camera mode takes over.
     */
    private double vx, vy, vz; // smoothed free-camera velocity (inertia)
    /**
     * nanoTime of the previous frame start, used for the frame delta that drives roll keys and the
     * bar fade.
     */
    private long lastRenderNanos;
    private double frameDt = 0.016;
    // show the saved camera path in the world
    boolean preview = true;
    /**
     * setCinema() turns this on and off. While it is on, the GUI is hidden, smooth camera is on
     * and the earlier settings are kept in savedHideGui and savedSmooth.
     */
    boolean cinema; // hide all overlay, replay runs clean (screen-record friendly)
    boolean bars = true;
    private boolean savedHideGui;
    private boolean savedSmooth;
    /**
     * Fade of the cinema bars from 0 to 1. It grows with the frame time and drops back to 0
     * whenever the cinema overlay is not drawn.
     */
    private float barsAmount;
    /**
     * Speed steps indexed by speed. Steps below 1 slow the game timer; steps above 1 make each
     * tick advance t further.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f, 8f};
    // ── Regie ─────────────────────────────────────────────────────
    private long titleAtT = -1;
    /** Regie-Modus (CineDirector) an/aus. */
    boolean director;
    // ── Kino-Regie ────────────────────────────────────────────────
    final CineDirector cine = new CineDirector();
    /**
     * Last director shot in film look, together with the world it was taken in. It is reused
     * during a death hold and when a new shot would land in unloaded terrain.
     */
    private double[] filmShot;
    private WorldClient filmShotWorld;
    /**
     * filmDeathHold freezes the film camera while the recorder is invisible after a big jump or
     * near a recorded death. filmHeldShot records that the last frame used the frozen shot, so the
     * next live frame resets the director.
     */
    private boolean filmDeathHold, filmHeldShot;
    private Entity cineTarget;                 // who the director camera follows
    private EntityPlayer cineOpponent;
    /**
     * combatOwner and combatTime decide when combatOpponent() drops its fight memory. combatUntil
     * keeps a chosen opponent "held" for a short while after the last hit.
     */
    private Entity combatOwner;
    private double combatUntil;
    private double combatTime = Double.NaN;
    // ── Video-Render ──────────────────────────────────────────────
    private VideoRender video;
    /**
     * warm counts frames that onRender still holds back from the video after a start or scene
     * change. holding is recalculated each frame from warm, loading and open screens.
     */
    private int renderMode, warm;
    private boolean holding;
    /**
     * Used by onTick: once t reaches it, any render other than the reel is finished. It is
     * Long.MAX_VALUE for reels and montages, which end through endReel() instead.
     */
    private long renderEnd;        // Aufnahme-Zeit, bei der der Render endet
    private boolean renderWasCinema;
    /**
     * Non-null only during a weekly scene render. Many branches test it to keep the player in the
     * locked 30 fps capture flow.
     */
    private Consumer<File> weeklyDone; // called with the finished video file
    private GuiScreen weeklyParent, weeklyScreen;
    /** Round quiz screen, if open. */
    private QuizScreen quizScreen;
    private ReplayQuiz.Scene quizScene;
    /**
     * Replay time at which a quiz playback stops: the decision time first, and after resumeQuiz()
     * the scene's end time.
     */
    private long quizLimit;
    private boolean quizNotified;
    private File weeklyFile;
    private String weeklyFfmpeg;
    private long weeklyDeadline;
    /**
     * Number of frames the weekly scene must deliver. The render is kept only when exactly this
     * many frames were written.
     */
    private int weeklyFrames;
    private boolean weeklyDebug;
    private boolean weeklyHitboxes;
    /**
     * Jump waiting to be done, or -1. onTick calls applyPending() once the world and camera player
     * exist and the fake body is there or 3 s have passed. applyPending() always sets it back to
     * -1.
     */
    private long pendingSeek = -1L;
    private int pendingMode;
    private String pendingFollow;
    /** Round reel recording active. */
    boolean reel;
    /**
     * Index of the reel take being played, or -1 when no reel is running.
     */
    private int reelIdx = -1;
    /**
     * Each entry holds [time ms, type, title], optionally followed by the lead-in in ms (index 3)
     * and the run-on after the mark (index 4).
     */
    private final List<Object[]> reelMarks = new ArrayList<>(); // the moments to show
    private String titleText, titleSub;          // title card over the moment
    /**
     * tour is the active list of review stops. pendingTour waits in pendingTourIdx until
     * applyPending() starts it after the first load.
     */
    private List<JarvisReview.Stop> tour, pendingTour;
    private int tourIdx = -1, pendingTourIdx;
    private boolean tourWaiting, tourMoments;
    /** Replayzeit eines Stopps = tourOffset + stop.sec*1000. */
    private long tourOffset;
    private String tourSpoken;                   // the stop text last spoken (each is said once)
    /**
     * Static so the sequence survives start() making a new player for each recording. A non-null
     * list also means a multi-recording video is running.
     */
    private static List<EchtReplay.Info> montageList; // games of a multi-game montage
    private static int montageIdx;               // position within it
    /** Bleibt beim Szenenwechsel erhalten, damit alle Szenen in ein Video laufen. */
    private static VideoRender montageVideo;
    /**
     * Only one of clip, coach and month mode is set at a time. Each gives its own item list, and
     * editedMontage() is false while any of them is set.
     */
    private static boolean clipMode;
    private static List<Object[]> clipItems;
    /**
     * Forces the reel to show exactly these marks. It is set per scene by clip, coach and month
     * mode, and it also makes editedMontage() false.
     */
    private List<Object[]> customMarks;              // force exactly these moments
    private static boolean coachMode;
    private static List<Object[]> coachItems;
    private final List<String[]> cardQueue = new ArrayList<>();
    private static boolean monthMode;
    private static List<Object[]> monthItems;
    private static List<String[]> monthCards;
    private static String monthTitle, monthSub, monthVoice;
    private String panelTitle, panelText;
    private boolean voicePending, montageBegin;
    /**
     * webRound is the round being rendered for the web, or -1. webOffset is that round's start
     * inside the recording. These fields stay static because the full-round pass starts a fresh
     * player.
     */
    private static long webRound = -1, webOffset;
    private static boolean webThenFull, webFull, webSavedFilter, webSavedHitbox;
    /**
     * Music setting saved before a full-round web pass; -1 means nothing is saved to restore.
     */
    private static int webSavedMusic = -1;
    private boolean webBegin;
    /**
     * When positive, startReel() keeps only this many marks, chosen by markRank().
     */
    private int reelLimit;                       // keep only the N most important moments (0 = all)

    private List<MontageEdit.Clip> montageClips = Collections.emptyList();
    private MontageEdit.Clip montageClip;
    /**
     * [start, end] replay times for first-person view in the current clip, or null when the
     * outside camera should be used for the whole clip.
     */
    private long[] montagePovWindow;   // game-time interval shown in POV
    /**
     * Replay time of the first detected fight contact inside the clip, or -1. It lets film look
     * start the first-person view at the real fight.
     */
    private long montageContact = -1;   // first fight contact inside the clip
    private boolean montageBedFirst;
    /**
     * Set when no usable replay pose exists. inMontagePov() then returns false for the rest of the
     * clip.
     */
    private boolean montagePovFailed;                   // no usable replay POV - keep the outside camera
    /**
     * Set when a missing pose was replaced by the last usable one. onTick then cuts straight to
     * the next reel take.
     */
    private boolean montagePovCut;                        // the last usable pose was reused
    private ReplayPovTrack.Pose lastMontagePose;        // the last usable replay POV pose
    private ReplayLocalActions.Hand recordedHand;
    /**
     * Replay time up to which recorded local block placements have been written. NaN after a seek,
     * so montageCamera() starts again 400 ms back.
     */
    private double placementThrough = Double.NaN;       // replay time up to which placements were applied
    private PovCapture.Source filmPovSource;            // real first-person footage used for a whole film-look clip
    private boolean montagePov;                 // the montage POV camera was applied last frame
    private List<PovCapture.Source> povSources = Collections.emptyList();
    private double montageTitleAt;              // the title's start time in the output video's clock
    // ── Schlusskarten ─────────────────────────────────────────────
    private int cardFrames;
    /**
     * cardTotal is the card's full length, used for fading in and out. cardOutro marks the final
     * card, which ends the render when it runs out.
     */
    private int cardTotal;
    private boolean cardOutro;
    private String cardTitle, cardSub;
    /** Watch party code; null when not in a party. */
    private String partyCode;
    private boolean partyHost;              // dieser Client leitet die Party
    /**
     * Last state received from the sync thread, and the wall time it arrived. They are volatile
     * because a background thread writes them and the render thread reads them.
     */
    private volatile WatchParty.State partyState;
    private volatile long partyStateAt;
    /**
     * True while a sync request is in flight, so partySync() never starts a second thread.
     */
    private volatile boolean partyBusy;
    private int partyTick;
    boolean followHost;
    // ── Zeitachse ─────────────────────────────────────────────────
    private final List<Object[]> ui = new ArrayList<>();
    /**
     * Timeline geometry saved by drawBar() so that click(), drag() and release() can map mouse x
     * back to replay time.
     */
    private float tlX, tlW = 1F, tlY, keyY;
    /** Zustand des laufenden Drags. */
    private int dragKey = -1, dragMode;
    private float dragStartX;

    /**
     * Only start() creates players, so each one is opened and installed in cur in a fixed order.
     */
    private EchtReplayPlayer(EchtReplay.Info info) {
        this.info = info;
    }

    // Fight timeline, loaded lazily from the round archive.
    private java.util.List<Object[]> turnMarks = new java.util.ArrayList<>();
    /**
     * Marks handed to the next player that start() creates; start() consumes them and then clears
     * this field.
     */
    private static List<Object[]> nextTurn;
    private FightTimeline fightTimeline;
    private float fightOffset;
    private boolean loadedFightTimeline;
    /** Untere Grenze für Sprünge aus der Kampf-Zeitleiste. */
    private long firstReadyAt = -1L;

    /** Wendepunkt-Marken für die nächste gestartete Aufnahme. */
    public static void setNextTurn(RoundTurn.Result r, long offsetMs) {
        List<Object[]> l = new ArrayList<>();
        if (r != null) for (RoundTurn.Mark m : r.marks)
            l.add(new Object[]{offsetMs + (long) (m.sec * 1000), m.kind, m.title, m.text});
        nextTurn = l;
    }

    /**
     * Seeks 3 s before the first 'W' mark, never below 0, and resumes playback. Without such a
     * mark it only shows a notice.
     */
    private void jumpTurn() {
        for (Object[] m : turnMarks) {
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
     * True only when the stream has ended and no record is waiting.
     */
    boolean studioEof() { return eof && nextT < 0; }
    EchtReplay.Info studioInfo() { return info; }
    NetHandlerPlayClient studioHandler() { return handler; }

    /**
     * Photos are allowed only while this player is live, the camera player's connection is this
     * replay's handler, no integrated server runs, and no render, restart or party is going on.
     */
    boolean photoAllowed() {
        Minecraft mc = Minecraft.func_71410_x();
        return cur == this && handler != null && mc.field_71441_e != null && mc.field_71439_g != null
            && mc.field_71439_g.field_71174_a == handler && !mc.func_71387_A() && video == null
            && !restarting && partyCode == null;
    }
    /**
     * Also needs the pending jump to be done and the fake body to exist.
     */
    boolean photoReady() { return photoAllowed() && pendingSeek < 0 && fake != null; }
    /**
     * The fake body counts as the user only when both the session name and the session UUID match
     * the recording header. The UUID is compared without hyphens and ignoring case.
     */
    boolean photoSelf(Entity entity) {
        net.minecraft.util.Session session = Minecraft.func_71410_x().func_110432_I();
        return entity == fake && selfName.equalsIgnoreCase(session.func_111285_a())
            && selfUuid.replace("-", "").equalsIgnoreCase(session.func_148255_b().replace("-", ""));
    }

    /** Nur die echte Benutzerfigur darf einen lokalen Namen erhalten. */
    void photoName(float pt) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!PhotoMode.names() || fake == null || !photoSelf(fake) || fake.func_82150_aj()
            || fake.func_70093_af() || fake.func_70068_e(mc.field_71439_g) > 64 * 64) return;
        RenderManager rm = mc.func_175598_ae();
        GlStateManager.func_179094_E();
        // Moves to the interpolated body position relative to the render origin, half a block
        // above the body height.
        GlStateManager.func_179137_b(fake.field_70142_S + (fake.field_70165_t - fake.field_70142_S) * pt - rm.field_78730_l,
            fake.field_70137_T + (fake.field_70163_u - fake.field_70137_T) * pt + fake.field_70131_O + .5 - rm.field_78731_m,
            fake.field_70136_U + (fake.field_70161_v - fake.field_70136_U) * pt - rm.field_78728_n);
        // Turns the text to face the view using the render manager's view angles; the negative
        // scale on the next line flips the font into world space.
        GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(rm.field_78732_j, 1, 0, 0);
        GlStateManager.func_179152_a(-.025F, -.025F, .025F);
        GlStateManager.func_179140_f(); GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(false); GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        mc.field_71466_p.func_78276_b(selfName, -mc.field_71466_p.func_78256_a(selfName) / 2, 0, 0xFFFFFFFF);
        GlStateManager.func_179132_a(true); GlStateManager.func_179084_k(); GlStateManager.func_179145_e();
        GlStateManager.func_179131_c(1, 1, 1, 1); GlStateManager.func_179121_F();
    }

    /**
     * Strips formatting codes and control characters from the map name and cuts it to 42
     * characters before adding the recording date.
     */
    String photoCaption() {
        String map = info.map == null ? "" : info.map.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", " ");
        if (map.length() > 42) map = map.substring(0, 42);
        return "Ascend · " + map + " · " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(info.start));
    }

    /** Friert die Wiedergabe ein und blendet die Oberfläche aus; das Ergebnis stellt alles wieder her. */
    Runnable beginPhoto() {
        Minecraft mc = Minecraft.func_71410_x();
        boolean oldPause = paused, oldDirector = director, oldPath = pathPlaying, oldReel = reel;
        boolean oldHost = followHost, oldPreview = preview, oldCinema = cinema, oldHide = mc.field_71474_y.field_74319_N;
        boolean oldSmooth = mc.field_71474_y.field_74326_T;
        int oldHighlight = highlight, oldThird = mc.field_71474_y.field_74320_O;
        float oldRoll = roll, oldFov = fov;
        Entity oldFollow = follow, oldView = mc.func_175606_aa();
        // Freezes playback and turns off every automatic camera, so only the photo free camera
        // moves.
        paused = true; cinema = preview = followHost = reel = pathPlaying = director = false; highlight = 0;
        // Keeps a custom field of view, or takes the game's setting, so the photo does not jump in
        // zoom.
        follow = null; vx = vy = vz = 0; fov = fov > 0 ? fov : mc.field_71474_y.field_74334_X;
        mc.field_71474_y.field_74319_N = true; mc.field_71474_y.field_74326_T = false;
        mc.field_71474_y.field_74320_O = 0; mc.func_175607_a(mc.field_71439_g);
        return () -> {
            paused = oldPause; director = oldDirector; pathPlaying = oldPath; reel = oldReel;
            followHost = oldHost; preview = oldPreview; cinema = oldCinema; highlight = oldHighlight;
            roll = oldRoll; fov = oldFov; follow = oldFollow; vx = vy = vz = 0;
            mc.field_71474_y.field_74319_N = oldHide; mc.field_71474_y.field_74326_T = oldSmooth;
            mc.field_71474_y.field_74320_O = oldThird;
            if (mc.field_71441_e != null && oldView != null && oldView.field_70170_p == mc.field_71441_e) mc.func_175607_a(oldView);
        };
    }

    public static void start(EchtReplay.Info info) { start(info, 0, 0, null); }

    /**
     * Starting with pendingSeek 0 makes onTick call applyPending() once the world is ready, and
     * that is where the pending tour is installed.
     */
    public static void startTour(EchtReplay.Info info, List<JarvisReview.Stop> stops, int idx, boolean moments,
            long offsetMs) {
        start(info, 0, 0, null);
        EchtReplayPlayer p = cur;
        if (p == null) return;
        p.pendingSeek = 0;
        p.pendingTour = stops;
        p.pendingTourIdx = idx;
        p.tourMoments = moments;
        p.tourOffset = offsetMs;
    }

    public static void start(EchtReplay.Info info, long ms, int mode, String follow) {
        start(info, ms, mode, follow, null, null);
    }

    /**
     * Refuses during a live round and for recordings that do not belong to the session's UUID.
     * Otherwise it starts at the scene's start with the quiz screen attached.
     */
    public static boolean startQuiz(ReplayQuiz.Scene scene, QuizScreen screen) {
        Minecraft mc = Minecraft.func_71410_x();
        return !ReplayQuiz.inLiveRound()
            && ReplayQuiz.owned(scene.replay, EchtReplay.dir(), mc.func_110432_I().func_148255_b())
            && start(scene.replay, scene.from, 0, null, scene, screen);
    }

    /**
     * Only the player that owns this quiz screen is changed. The time limit moves from the
     * decision point to the scene end, so playback continues to the resolution.
     */
    public static void resumeQuiz(QuizScreen screen) {
        EchtReplayPlayer p = cur;
        if (p == null || p.quizScreen != screen) return;
        p.quizLimit = p.quizScene.until;
        p.quizNotified = false;
        p.paused = false;
    }
    public static void stopQuiz(QuizScreen screen) { if (cur != null && cur.quizScreen == screen) cur.stop(false); }
    /**
     * The steps run in this order: register the handler once, stop the old player, leave the
     * current world, open the new file, and only then publish the player and its pending jump. An
     * open failure returns false with cur null.
     */
    private static boolean start(EchtReplay.Info info, long ms, int mode, String follow, ReplayQuiz.Scene scene, QuizScreen screen) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!registered) { registered = true; SafeEvents.register(new Events()); }
        if (cur != null) cur.stop(false);
        EchtReplay.close();
        // alte Welt + Verbindung verwerfen
        if (mc.field_71441_e != null) {
            // Leaves the current world. The extra call runs only when no integrated server is
            // running.
            if (!mc.func_71387_A()) mc.field_71441_e.func_72882_A();
            mc.func_71403_a(null);
            // noch geplante Aufgaben der alten Welt verwerfen
            dropOldTasks(mc);
        }
        EchtReplayPlayer p = new EchtReplayPlayer(info);
        p.quizScene = scene;
        p.quizScreen = screen;
        if (scene != null) p.quizLimit = scene.decision;
        if (nextTurn != null) { p.turnMarks = nextTurn; nextTurn = null; }
        // The old player is already stopped here, so a failed open leaves nothing playing.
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
            synchronized (q) {
                q.clear();
            }
        } catch (Exception e) {
            BwLog.LOG.debug("Echt-Replay: Warteschlange nicht geleert: " + e);
        }
    }

    /**
     * Header layout: a magic int, one unused int, the start time as a long, then the recorder's
     * name and UUID as UTF strings. All per-stream state is reset, and a fresh connection and
     * handler are built every time, including on backward seeks.
     */
    private void open() throws Exception {
        if (in != null) in.close();
        in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(info.file), 65536), 65536));
        // Dateikennung "ASCR"
        if (in.readInt() != 1095975762) throw new IllegalStateException("keine Ascend-Aufnahme");
        // Read only to move past it; its value is not used.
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

        // Both outgoing send methods are overridden to do nothing, so anything the client tries to
        // send to the server is dropped.
        NetworkManager nm = new NetworkManager(EnumPacketDirection.CLIENTBOUND) {
            @Override
            public void func_179290_a(Packet packetIn) {
            } // Client → Server: verworfen

            @SafeVarargs
            public final void func_179288_a(Packet packetIn, GenericFutureListener listener, GenericFutureListener... listeners) {
            }
        };
        // eingebetteter Kanal mit FML-Dispatcher statt echter Verbindung
        EmbeddedChannel ch = new EmbeddedChannel(nm);
        // Switches the connection to the play state, so clientbound play packets decode and are
        // handled as in a running game.
        nm.func_150723_a(EnumConnectionState.PLAY);
        // Forge expects a dispatcher on the channel; one is attached here for the embedded
        // channel.
        ch.attr(NetworkDispatcher.FML_DISPATCHER).set(new NetworkDispatcher(nm));
        UUID id = actorId(selfUuid, selfName);
        GameProfile profile = new GameProfile(id, selfName);
        // In a quiz, every player-list lookup returns an alias entry with a default skin and no
        // cape, so players cannot be recognised.
        handler = quizScene == null ? new NetHandlerPlayClient(Minecraft.func_71410_x(), null, nm, profile)
            : new NetHandlerPlayClient(Minecraft.func_71410_x(), null, nm, profile) {
                private final Map<UUID, NetworkPlayerInfo> aliases = new HashMap<>();

                @Override
                public NetworkPlayerInfo func_175102_a(UUID playerId) {
                    NetworkPlayerInfo original = super.func_175102_a(playerId);
                    if (original == null) return null;
                    // One alias entry per UUID is cached, so each player keeps the same alias and
                    // skin for the whole quiz.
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
        // Makes the handler receive everything this connection handles.
        nm.func_150719_a(handler);
        t = 0;
    }

    /**
     * Runs only when nothing plays, no world is loaded, no render runs and the caller's screen is
     * the one open. The render must finish within three minutes.
     */
    static boolean startWeeklyScene(WeeklyCut.Scene scene, File file, String ffmpeg, GuiScreen parent,
            Consumer<File> done) {
        Minecraft mc = Minecraft.func_71410_x();
        if (cur != null || mc.field_71441_e != null || VideoRender.active() || mc.field_71462_r != parent) return false;
        start(scene.replay, scene.from, 0, null);
        if (cur == null) return false;
        cur.weeklyDone = done;
        cur.weeklyParent = parent;
        cur.weeklyFile = file;
        cur.weeklyFfmpeg = ffmpeg;
        cur.weeklyFrames = scene.sourceFrames();
        cur.weeklyDeadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        return true;
    }

    // ── Wochen-Render (30 fps) ──

    private void beginWeekly(Minecraft mc) {
        followSelf(mc);
        if (follow == null) {
            finishWeekly(false, true);
            return;
        }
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
                if (key == org.lwjgl.input.Keyboard.KEY_ESCAPE) finishWeekly(false, true);
            }
        };
        mc.func_147108_a(weeklyScreen);
        video = VideoRender.startWeekly(weeklyFfmpeg, weeklyFile, 30);
        if (video == null) {
            finishWeekly(false, true);
            return;
        }
        // Example: 90 frames at 30 fps give renderEnd = t + 3000 ms.
        renderMode = 3;
        renderEnd = t + Math.round(weeklyFrames * 1000.0 / 30.0);
        holding = true;
        // Five warm-up frames are dropped so the world has settled before capture starts.
        warm = 5;
    }

    /**
     * Clearing weeklyDone first makes a second call return at once. The callback always runs:
     * through finish() when a video exists, and with null otherwise.
     */
    private void finishWeekly(boolean keep, boolean back) {
        if (weeklyDone == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        Consumer<File> done = weeklyDone;
        weeklyDone = null;
        // Debug and hitbox flags are restored only when beginWeekly() got far enough to save them.
        if (weeklyScreen != null) {
            mc.field_71474_y.field_74330_P = weeklyDebug;
            mc.func_175598_ae().func_178629_b(weeklyHitboxes);
        }
        VideoRender r = video;
        video = null;
        if (r != null) r.finish(keep, done);
        if (back) {
            stop(false);
            mc.func_147108_a(weeklyParent);
        }
        if (r == null) done.accept(null);
    }

    /**
     * Closes photo mode, finishes or cancels any running render, resets the game timer to normal
     * speed, closes the file and leaves the world. With menu true it opens the replay browser
     * afterwards.
     */
    void stop(boolean menu) {
        PhotoMode.close();
        Minecraft mc = Minecraft.func_71410_x();
        if (weeklyDone != null) finishWeekly(false, false);
        // A web pass is cut short, so its upload target and any planned full-round pass are
        // dropped before the video is finished.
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

    /**
     * Reads in chunks of at most 8192 bytes, so a huge length in a damaged file does not allocate
     * everything up front. A negative length throws.
     */
    private byte[] readBytes(int len) throws IOException {
        if (len < 0) throw new IOException("Ungültige Länge: " + len);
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

    /**
     * Any read error here simply ends the stream.
     */
    private boolean readNextSafe() {
        try {
            return readNext();
        } catch (Exception e) {
            eof = true;
            return false;
        }
    }

    /**
     * Applies every record whose time is at or before until, keeping the first later record as
     * lookahead. At end of file it pauses playback; a read error marks the end.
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
     * Record kinds: 4 is the recorded hand state, 3 a block change, 1 a self pose, 2 the
     * equipment, and anything else a clientbound packet id followed by its payload. Errors in one
     * record are caught, so only that record is skipped.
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
                // Recorded blocks are written unless the local montage overlay is drawing
                // placements from the first-person track; seeks and restarts always write them so
                // the world is complete.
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
                // Only newer recordings carry the full 36-slot inventory after the five visible
                // slots.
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
            // An id the play registry does not know skips this record without an error.
            if (p == null) return; // unbekannte Paket-ID
            p.func_148837_a(b);
            if (p instanceof S1CPacketEntityMetadata && mc.field_71441_e != null) {
                // Metadaten nur übernehmen, wo der Typ zum vorhandenen Eintrag passt.
                S1CPacketEntityMetadata meta = (S1CPacketEntityMetadata) p;
                // Metadata for the recorder is checked against the fake body, because the world
                // entry with that id is the camera player.
                Entity target = meta.func_149375_d() == selfEntity ? fake
                        : mc.field_71441_e.func_73045_a(meta.func_149375_d());
                if (target != null) filterMetadata(target.func_70096_w(), meta.func_149376_c());
            } else if (p instanceof S0CPacketSpawnPlayer && mc.field_71439_g != null) {
                // ebenso für Spawn-Metadaten
                filterMetadata(mc.field_71439_g.func_70096_w(), ((S0CPacketSpawnPlayer) p).func_148944_c());
            }
            // Im lokalen Montage-Overlay landet der Chat (ohne Action-Bar) im eigenen Montage-Chat.
            if (p instanceof S02PacketChat && localMontageOverlay()) {
                // Older chat is dropped while a seek runs, so only the last five seconds before
                // the target appear.
                if (nextT < montageChatSince) return;
                S02PacketChat chat = (S02PacketChat) p;
                if (chat.func_179841_c() != 2) {
                    if (montageChat == null) montageChat = new GuiNewChat(mc);
                    montageChat.func_146227_a(chat.func_148915_c());
                }
            }
            // The studio capture sees every decoded packet, including those that skip() drops
            // right after.
            StudioSceneCapture.packet(this, p, nextT);
            if (skip(mc, p)) return;
            // Fight contacts are only logged while a clean edited-montage reel frame is being
            // captured, not during warm-up, holds, restarts or cards.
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
                // A hurt player within 8 blocks (squared distance 64) is a contact. It only counts
                // as the recorder's hit when a swing was within 300 ms, the target is within 5
                // blocks, on another team and roughly in front (dot product above 0.65).
                if (hurt instanceof EntityPlayer && hurt != fake
                        && hurt != mc.field_71439_g
                        && fake.func_70068_e(hurt) < 64.0) {
                    video.combatContact();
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
            // An existing player entity with the same id is removed first, so the spawn replaces
            // it instead of failing.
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
                if (moved instanceof EntityOtherPlayerMP && moved != fake)
                    seekPlayers.add(moved.func_145782_y());
            }
            if (p instanceof S01PacketJoinGame) {
                selfEntity = ((S01PacketJoinGame) p).func_149197_c();
                // The world is rebuilt on join, so the camera player is put back into spectator
                // flight.
                spectate(mc);
            } else if (p instanceof S07PacketRespawn) {
                allowPos = true; // Respawn-Position darf gelten
                // A respawn builds a new world; the next self record makes a new fake body in it.
                fake = null;
                spectate(mc);
            } else if (p instanceof S08PacketPlayerPosLook) {
                // The first position packet marks the earliest time the fight timeline may jump
                // to.
                if (firstReadyAt < 0) firstReadyAt = nextT;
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
            // Logs at most 20 skipped records per player.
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
        // Lets through only the first position packet after a join or respawn (see allowPos).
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
        // The join packet gave the camera player the recorder's entity id, so status packets
        // resolve to it; they are sent to the fake body instead.
        if (p instanceof S19PacketEntityStatus && mc.field_71441_e != null
                && ((S19PacketEntityStatus) p).func_149161_a(mc.field_71441_e) == mc.field_71439_g) {
            if (fake != null)
                fake.func_70103_a(((S19PacketEntityStatus) p).func_149160_c());
            return true;
        }
        // Replaces the fake body's watched values with the recorded ones; the camera player never
        // receives them.
        if (p instanceof S1CPacketEntityMetadata && ((S1CPacketEntityMetadata) p).func_149375_d() == selfEntity) {
            if (fake != null && ((S1CPacketEntityMetadata) p).func_149376_c() != null)
                fake.func_70096_w().func_75687_a(((S1CPacketEntityMetadata) p).func_149376_c());
            return true;
        }
        // Velocity, attributes, effects, equipment and riding for the recorder are dropped,
        // because the fake body is driven by self records and kind-2 records instead.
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
        if (mc.field_71442_b != null)
            mc.field_71442_b.func_78746_a(WorldSettings.GameType.SPECTATOR);
        if (mc.field_71439_g != null) {
            mc.field_71439_g.field_70145_X = true;
            mc.field_71439_g.field_71075_bZ.field_75101_c = true;
            mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        }
    }

    /**
     * Reads position, look and a flag byte: 1 sneak, 2 sprint, 4 swing, 8 on ground, 32 invisible.
     * When at least 34 more bytes follow, it also reads health, food, slot, motion and fall
     * distance, then an optional effect list. Anything left is for the block-break reader.
     */
    private void self(Minecraft mc, PacketBuffer p) {
        double x = p.readDouble(), y = p.readDouble(), z = p.readDouble();
        float yaw = p.readFloat(), pitch = p.readFloat();
        int flags = p.readByte();
        ReplayPractice.Actor actor = new ReplayPractice.Actor();
        actor.x = x; actor.y = y; actor.z = z; actor.yaw = yaw; actor.pitch = pitch; actor.ground = (flags & 8) != 0;
        if (p.readableBytes() >= 34) { actor.health = p.readFloat(); actor.food = p.readUnsignedByte();
            actor.slot = p.readUnsignedByte(); actor.mx = p.readDouble(); actor.my = p.readDouble(); actor.mz = p.readDouble();
            actor.fall = p.readFloat();
            if (p.readableBytes() > 0) { int effects = p.readUnsignedByte(); for (int i = 0; i < effects; i++) {
                int id = p.readUnsignedByte(), amplifier = p.readUnsignedByte(), duration = p.readInt();
                actor.effects.add(new PotionEffect(id, duration, amplifier)); } }
        }
        blockBreak.read(p); if ((flags & 4) != 0) lastReplaySwing = nextT;
        boolean filmPose = video != null && video.filmLook();
        // In film look, a move of more than 24 blocks (squared distance above 576) counts as a
        // teleport.
        boolean jump = filmPose && practiceSelf != null
                && distanceSq(x - practiceSelf.x, y - practiceSelf.y, z - practiceSelf.z) > 576D;
        // In film look, the hold starts while invisible after a jump upwards of more than 40
        // blocks or a jump near a recorded death. It lasts while the invisible flag stays set.
        filmDeathHold = filmPose && (flags & 32) != 0 && (filmDeathHold
                || jump && (y - practiceSelf.y > 40D || recordedDeathNear(nextT)));
        practiceSelf = actor; selfTime = nextT;
        if (mc.field_71441_e == null) return;
        // The fake body is rebuilt whenever it is missing or belongs to an older world. Its
        // profile comes from the player list when possible, otherwise from the header.
        if (fake == null || fake.field_70170_p != mc.field_71441_e) {
            NetworkPlayerInfo pi = null; try { pi = handler.func_175104_a(selfName); } catch (Exception ignored) {}
            GameProfile gp = pi != null ? pi.func_178845_a()
                    : new GameProfile(actorId(selfUuid, selfName), selfName);
            fake = new EntityOtherPlayerMP(mc.field_71441_e, gp);
            fake.func_70080_a(x, y, z, yaw, pitch);
            fake.field_70759_as = yaw;
            mc.field_71441_e.func_73027_a(-7331, fake);
            for (int s = 0; s < 5; s++) fake.func_70062_b(s, gear[s]);
        }
        // Eases the fake body to the new pose in one step, like a normal remote player update.
        fake.func_180426_a(x, y, z, yaw, pitch, 1, false);
        // After a teleport, the previous positions are set too, so interpolation does not draw a
        // streak across the map.
        if (jump) { fake.func_70080_a(x, y, z, yaw, pitch); fake.field_70169_q = fake.field_70142_S = x;
            fake.field_70167_r = fake.field_70137_T = y; fake.field_70166_s = fake.field_70136_U = z; }
        fake.field_70759_as = yaw; fake.func_70095_a((flags & 1) != 0); fake.func_70031_b((flags & 2) != 0);
        fake.func_82142_c((flags & 32) != 0); if ((flags & 4) != 0) fake.func_71038_i();
    }

    /**
     * Adds hyphens to a 32-hex-digit UUID before parsing; a hyphenated UUID parses unchanged. If
     * parsing fails, it falls back to a name-based UUID, so the same name always maps to the same
     * id.
     */
    static UUID actorId(String raw, String name) {
        try { return UUID.fromString(raw.replaceFirst("([a-fA-F0-9]{8})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{12})", "$1-$2-$3-$4-$5")); }
        catch (IllegalArgumentException e) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * Pauses and offers the current moment plus a start 3 s before each recorded death,
     * preselecting the death closest to now. The chosen start is seeked, the recorder's pose,
     * inventory and nearby opponents are captured into a practice scene, and the replay stops.
     */
    public void practiceMenu() {
        if (video != null || montageRunning() || partyCode != null) { ToastHud.notice(tr(
                "Beende zuerst Video oder gemeinsames Replay.", "Finish the video or shared replay first."), 0xFFEF4444);
            return; }
        paused = true; Minecraft mc = Minecraft.func_71410_x(); long returnAt = t;
        List<ReplayPracticeScreen.Moment> moments = new ArrayList<>();
        moments.add(new ReplayPracticeScreen.Moment(t, tr("Aktuelle Stelle", "Current moment") + " · " + time(t)));
        int selected = 0; long currentDistance = Long.MAX_VALUE;
        for (Object[] m : info.marks) if ("D".equals(m[1])) { long at = (Long) m[0];
            moments.add(new ReplayPracticeScreen.Moment(at - 3000L,
                    tr("Tod", "Death") + " · " + time(at)));
            // Keeps the entry closest to the current time selected; the current moment stays
            // selected when no death is closer.
            long d = Math.abs(at - t); if (d < currentDistance) { currentDistance = d; selected = moments.size() - 1; } }
        mc.func_147108_a(new ReplayPracticeScreen(new EchtReplayScreen.Controls(), moments, selected,
                tr("Neue Aufnahmen: Inventar, Leben und Bewegung. Alte: sichtbare Ausrüstung; Standardvorrat.",
                        "New recordings: inventory, health and motion. Older: visible gear; standard supplies."),
                start -> { try {
            // The player may have been replaced while the menu was open.
            if (cur != this) throw new IllegalArgumentException(tr("Öffne das Replay erneut.", "Open the replay again."));
            seek(start);
            if (practiceSelf == null || mc.field_71441_e == null) throw new IllegalArgumentException(tr("Keine Spieleraufnahme an dieser Stelle.", "No player recording at this moment."));
            ReplayPractice.Actor me = practiceSelf; me.profile = fake == null ? null : fake.func_146103_bH();
            for (int i = 0; i < 4; i++) me.armor[i] = ReplayPractice.copy(gear[i + 1]);
            if (practiceFullInventory) for (int i = 0; i < 36; i++) me.items[i] = ReplayPractice.copy(practiceInventory[i]);
            else { me.items[0] = ReplayPractice.copy(gear[0]); me.items[1] = new ItemStack(Blocks.field_150325_L, 64); me.slot = 0; }
            List<ReplayPractice.Actor> opponents = new ArrayList<>();
            for (EntityPlayer other : mc.field_71441_e.field_73010_i) {
                // Skips the fake body, the camera, spectators, invisible, dead, NPC and same-team
                // players.
                if (other == fake || other == mc.field_71439_g || other.func_175149_v() || other.func_82150_aj()
                        || other.func_110143_aJ() <= 0F || TabHandler.isNpc(other.func_110124_au(), other.func_70005_c_())
                        || fake != null && fake.func_142014_c(other)) continue;
                ReplayPractice.Actor opponent = ReplayPractice.Actor.of(other);
                // Uses the server positions, stored in 1/32 block units, rather than the eased
                // client positions.
                opponent.x = other.field_70118_ct / 32D; opponent.y = other.field_70117_cu / 32D;
                opponent.z = other.field_70116_cv / 32D; opponents.add(opponent);
            }
            ReplayPractice.Scene practice = ReplayPractice.capture(mc.field_71441_e, me, opponents, info.map,
                    () -> start(info, returnAt, 0, null));
            List<Long> deaths = new ArrayList<>();
            for (Object[] mark : info.marks) if ("D".equals(mark[1])) deaths.add((Long) mark[0]);
            // The review window runs from the chosen start to an end computed from the recording
            // length and the death times; the packet review is told whether it ends on a death.
            long end = ReplayPracticeReview.end(start, info.duration, deaths);
            practice.original = ReplayPracticeReview.packet(info.file, start, end, deaths.contains(end));
            // Key from the session UUID and the file's path, size, modification time and start, so
            // a changed file gets a new history.
            practice.historyKey = ReplayPracticeHistory.key(mc.func_110432_I().func_148255_b(),
                    "packet-v1:" + info.file.getAbsolutePath() + ":" + info.file.length() + ":"
                            + info.file.lastModified() + ":" + info.start, start);
            stop(false); ReplayPractice.start(practice);
        } catch (IllegalArgumentException e) { ToastHud.notice(e.getMessage(), 0xFFEF4444); } }));
    }

    /**
     * Counts only when plain playback sits paused at the very end with nothing pending. The timer
     * starts on the tick that reached the end and finds the page after five more seconds.
     */
    private void checkDiaryEnd(boolean atEnd) {
        if (video != null || reel || weeklyDone != null || partyCode != null || quizScreen != null || pendingSeek >= 0 || !eof
                || !paused || nextT >= 0) { diaryEndAt = 0; return; }
        // Am Ende angehalten: nach fünf Sekunden gilt Seite 2 als gefunden.
        if (atEnd && !Geheim.pageFound(2)) diaryEndAt = System.nanoTime();
        else if (diaryEndAt != 0 && System.nanoTime() - diaryEndAt >= 5_000_000_000L) {
            diaryEndAt = 0; Geheim.findPage(2); }
    }

    /**
     * At the end of the file, the first unpause restarts from zero.
     */
    void togglePause() {
        if (eof && nextT < 0 && paused) seek(0);
        paused = !paused;
    }

    void faster(int dir) { speed = Math.max(0, Math.min(SPEEDS.length - 1, speed + dir)); }

    /**
     * Weekly renders always run at 1×. Edited montage reels use the clip's speed curve, except
     * during first-person footage. Director and video views slow to at most 0.4× within 1.1 s of a
     * mark.
     */
    float speedNow() {
        if (weeklyDone != null) return 1f;
        if (editedMontage() && montageClip != null && reel) {
            // Tempo des Clips, außer während einer POV-Aufnahme.
            if (!(filmPovSource != null || video != null && video.rendersShaderPov()) || !inMontagePov(t)) return montageClip.speed(t);
            return 1f;
        }
        float s = SPEEDS[speed];
        if ((director || video != null) && nearMark(1100)) s = Math.min(s, 0.4f);
        return s;
    }

    /**
     * True when any mark lies within win ms of the current time.
     */
    private boolean nearMark(long win) {
        for (Object[] m : info.marks) if (Math.abs((Long) m[0] - t) <= win) return true;
        return false;
    }

    /**
     * Clamps the target to [0, duration] and resets the director's shot memory. A forward seek
     * feeds records up to the target. A backward seek saves the camera, reopens the file, refeeds
     * from zero and puts the camera back.
     */
    void seek(long to) {
        diaryEndAt = 0;
        Minecraft mc = Minecraft.func_71410_x();
        to = Math.max(0, Math.min(info.duration, to));
        cine.reset(); filmShot = null; filmShotWorld = null; filmHeldShot = false; filmDeathHold = false;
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
            // Kept only when a position packet is still expected, so apply() can restore the
            // camera after that packet.
            restoreCam = allowPos ? cam : null;
            // The view returns to the free camera, because the followed entity belongs to the
            // discarded world.
            follow = null; cineTarget = null; mc.func_175607_a(mc.field_71439_g);
            return;
        }
        feedSeek(to);
        t = to;
    }

    /**
     * Feeds to the target while recording which players moved, then snaps them and the fake body
     * to their final poses, so nothing visibly slides in from where it was before the seek.
     */
    private void feedSeek(long to) {
        if (localMontageOverlay()) { montageChatSince = Math.max(0, to - 5000L); if (montageChat != null) montageChat.func_146231_a(); }
        Set<Integer> movedPlayers = new HashSet<>();
        seekPlayers = movedPlayers;
        try { feed(to); } finally { seekPlayers = null; }
        // These values describe the time before the seek and are stale now.
        lastReplaySwing = -1L; handTick = -1L; placementThrough = Double.NaN; blockBreak.resetLegacy();
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) return;
        if (fake != null && fake.field_70170_p == world && practiceSelf != null) { ReplayPractice.Actor me = practiceSelf;
            snapReplayPlayer(world, fake, me.x, me.y, me.z, me.yaw, me.pitch);
            fake.field_70759_as = fake.field_70758_at = me.yaw; }
        // Other players are placed at their server position (1/32 block units) with their current
        // look.
        for (int id : movedPlayers) { Entity entity = world.func_73045_a(id); if (entity instanceof EntityOtherPlayerMP
                && !entity.field_70128_L) snapReplayPlayer(world, (EntityOtherPlayerMP) entity,
                entity.field_70118_ct / 32D, entity.field_70117_cu / 32D, entity.field_70116_cv / 32D,
                entity.field_70177_z, entity.field_70125_A); }
    }

    /**
     * Sets the position with zero easing steps and sets all previous values too, so interpolation
     * has nothing to blend, then updates the entity once in the world.
     */
    private static void snapReplayPlayer(WorldClient world, EntityOtherPlayerMP player, double x,
            double y, double z, float yaw, float pitch) {
        player.func_180426_a(x, y, z, yaw, pitch, 0, false);
        player.func_70080_a(x, y, z, yaw, pitch);
        player.field_70142_S = player.field_70169_q = x; player.field_70137_T = player.field_70167_r = y;
        player.field_70136_U = player.field_70166_s = z; player.field_70126_B = player.field_70177_z;
        player.field_70127_C = player.field_70125_A; world.func_72866_a(player, false);
    }

    /**
     * Layout [unused, x, y, z, yaw, pitch], the same as path keys, so place() accepts both.
     */
    private static double[] camera(Minecraft mc) {
        return mc.field_71439_g == null ? null : new double[]{0, mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v,
                mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A};
    }

    /**
     * Sets position, look and all previous values and clears motion, so the camera appears there
     * at once with no easing or drift.
     */
    private static void place(Minecraft mc, double[] c) {
        mc.field_71439_g.func_70080_a(c[1], c[2], c[3], (float) c[4], (float) c[5]);
        mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = c[1];
        mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = c[2];
        mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = c[3];
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
        mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70159_w = 0;
    }

    /**
     * Sorts visible players with the fake body first and the rest by name, then steps to the next
     * one. Example: [fake, A, B] following B moves to index (2+1)%3 = 0, the fake body. In
     * director mode it changes the director's target instead.
     */
    void followNext() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        List<EntityPlayer> ps = new ArrayList<>();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i)
            if (p != mc.field_71439_g && !p.func_82150_aj() && !p.func_175149_v()) ps.add(p);
        if (ps.isEmpty()) return;
        ps.sort((a, b) -> a == fake ? -1 : b == fake ? 1
                : a.func_70005_c_().compareToIgnoreCase(b.func_70005_c_()));
        Entity cur = director ? cineTarget : follow;
        // A target that is not in the list gives indexOf -1, so the cycle starts again at index 0.
        int i = cur == null ? 0 : (ps.indexOf(cur) + 1) % ps.size();
        if (director) { cineTarget = ps.get(i); cine.reset(); return; }
        follow = ps.get(i);
        pathPlaying = false;
        mc.func_175607_a(follow);
    }

    /**
     * Places the free camera at the followed entity's eye height before releasing it, so the view
     * does not jump. It also stops director, path and reel.
     */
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

    /**
     * Each mark's jump point is 3 s before it. Forward takes the first jump point more than 500 ms
     * ahead; backward takes the last one more than 1.5 s behind. Example: t 20000 and a mark at
     * 22000 gives a jump point of 19000, which is too close for forward but works backward.
     */
    void jumpMark(int dir) {
        List<Object[]> m = info.marks;
        if (m.isEmpty()) return;
        Object[] target = null;
        for (Object[] x : m) {
            long mt = (Long) x[0];
            if (dir > 0) {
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

    /**
     * Only a real change saves or restores the GUI and smooth-camera settings, so repeated calls
     * cannot overwrite the saved values.
     */
    void setCinema(boolean on) {
        Minecraft mc = Minecraft.func_71410_x();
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
        long ps = pendingSeek; pendingSeek = -1;
        if (ps > t) seek(ps);
        if (pendingFollow != null) {
            // Matches by name, or the fake body by the recorder's name; the last match wins.
            for (EntityPlayer pl : mc.field_71441_e.field_73010_i)
                if (pl != mc.field_71439_g && (pl.func_70005_c_().equalsIgnoreCase(pendingFollow)
                        || pl == fake && selfName.equalsIgnoreCase(pendingFollow))) {
                    follow = pl; mc.func_175607_a(pl);
                }
        }
        if (pendingMode == 1) { setCinema(true); if (!director) toggleDirector(); }
        else if (pendingMode == 2) startReel();
        paused = false;
        if (quizScreen != null) {
            followSelf(mc); mc.func_147108_a(quizScreen);
            return;
        }
        if (weeklyDone != null) { beginWeekly(mc); return; }
        if (montageBegin) { montageBegin = false; montageGo(); }
        if (webBegin) { webBegin = false; webGo(mc); }
        if (pendingTour != null) { tour = pendingTour; pendingTour = null; setCinema(true); gotoStop(pendingTourIdx); }
    }

    /**
     * Example: offset 60000 and a stop at 12.5 s give 72500 ms.
     */
    private long stopMs(JarvisReview.Stop s) { return tourOffset + (long) (s.sec * 1000f); }

    /**
     * An index outside the tour ends it. Otherwise it seeks 6 s before the stop, lets the director
     * film the fake body at half speed and shows the stop title with its position in the tour.
     */
    void gotoStop(int i) {
        if (tour == null || i < 0 || i >= tour.size()) { endTour(); return; }
        tourIdx = i; tourWaiting = false; tourSpoken = null;
        reel = false; pathPlaying = false; follow = null;
        long ms = Math.max(0, stopMs(tour.get(i)) - 6000);
        seek(ms);
        if (!director) toggleDirector();
        cineTarget = fake;
        // Speed index 1, which is 0.5×.
        cine.reset(); speed = 1; paused = false;
        titleText = tour.get(i).title;
        titleSub = "§7" + (tourMoments ? tr("Moment ", "Moment ") : tr("Tod ", "Death "))
                + (i + 1) + "/" + tour.size() + " §8· §bJarvis";
        titleAtT = t;
    }

    void endTour() {
        if (tour == null) return;
        tour = null;
        tourIdx = -1;
        tourWaiting = false;
        titleText = null;
        speed = 2;
        paused = true;
    }

    /**
     * Pauses 300 ms before the stop time and says its text once; tourSpoken stops the same text
     * from repeating every tick.
     */
    private void tourTick() {
        if (tour == null || tourIdx < 0) return;
        JarvisReview.Stop s = tour.get(tourIdx);
        if (!tourWaiting && t >= stopMs(s) - 300) {
            tourWaiting = true;
            paused = true;
        }
        if (tourWaiting && s.text != null && !s.text.equals(tourSpoken)) {
            tourSpoken = s.text;
            Jarvis.say(s.text);
        }
    }

    /**
     * Draws the panel above the cinema bar. While waiting it shows the stop text wrapped to the
     * panel width; otherwise it shows a rewinding line.
     */
    private void drawTour(float w, float h) {
        if (tour == null || tourIdx < 0) return;
        JarvisReview.Stop s = tour.get(tourIdx);
        float pw = Math.min(w - 40, 460), px = (w - pw) / 2;
        List<String> lines = new ArrayList<>();
        if (tourWaiting) {
            StringBuilder line = new StringBuilder();
            for (String word : String.valueOf(s.text).split(" ")) {
                String t = line.length() == 0 ? word : line + " " + word;
                if (Render.width(t) > pw - 60) { lines.add(line.toString()); line = new StringBuilder(word); }
                else line = new StringBuilder(t);
            }
            lines.add(line.toString());
        } else {
            lines.add("§7" + (tourMoments ? tr("Spule zum Moment …", "Rewinding to the moment …")
                : tr("Spule zum Fehler …", "Rewinding to the mistake …")));
        }
        boolean last = tourIdx >= tour.size() - 1;
        String keys = "§8" + (tourWaiting ? tr("Enter = ", "Enter = ")
            + (last ? tr("fertig", "done") : tr("weiter", "next"))
            + tr(" · R = nochmal · Entf = beenden", " · R = again · Del = stop")
            : tr("Entf = beenden", "Del = stop"));
        // Height of 26 for header and keys, 10 per text line, plus 12 padding.
        float ph = 26 + lines.size() * 10 + 12;
        float py = h - Cinema.barHeight(w, h) - ph - 10f;
        Render.rounded(px, py, pw, ph, 8, 0xE006121C);
        Render.rounded(px, py, 3, ph, 1.5f, 0xFF38BDF8);
        JarvisScreen.reactor(px + 20, py + 18, 9, (System.currentTimeMillis() % 3_600_000L) / 1000f, tourWaiting ? 1.6f : 1f);
        Render.text("§b§l" + s.title + (s.ai ? " §8· KI" : ""), px + 38, py + 8, -1, false);
        for (int i = 0; i < lines.size(); i++) Render.text(lines.get(i), px + 38, py + 22 + i * 10, 0xFFE0F2FE, false);
        Render.text(keys, px + 38, py + ph - 12, -1, false);
    }

    /** Starts the highlight reel over the recording's moments. */
    void startReel() {
        reelMarks.clear();
        montageClip = null;
        povSources = PovCapture.sources(info.start);
        montagePov = false;
        if (editedMontage()) loadShaderPovTrack();
        List<Object[]> shaderPovMarks = shaderPovTrack == null ? info.marks
            : shaderPovTrack.montageMarks(info.marks, Lang.english());
        montageClips = editedMontage() ? MontageEdit.select(shaderPovMarks, info.duration, 3, Lang.english())
            : Collections.emptyList();
        for (MontageEdit.Clip clip : montageClips) reelMarks.add(clip.mark());
        if (customMarks != null) reelMarks.addAll(customMarks);
        for (Object[] m : customMarks == null && !editedMontage() ? info.marks : Collections.<Object[]>emptyList())
            if (!"D".equals(m[1]) && !"L".equals(m[1])) reelMarks.add(m);
        if (reelMarks.isEmpty() && !editedMontage()) reelMarks.addAll(info.marks);
        // Example with limit 3: F, K, B, F, K becomes F, F, B, which is then put back into time
        // order.
        if (reelLimit > 0 && reelMarks.size() > reelLimit) {
            reelMarks.sort((a, b) -> Integer.compare(markRank((String) b[1]), markRank((String) a[1])));
            reelMarks.subList(reelLimit, reelMarks.size()).clear();
            reelMarks.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        }
        if (reelMarks.isEmpty()) {
            // An edited montage with no usable clip moves straight to the next recording.
            if (editedMontage()) { montageNext(); return; }
            ToastHud.notice(tr("Keine Momente in dieser Aufnahme", "No moments in this recording"), 0xFFEF4444);
            return;
        }
        reel = true;
        reelIdx = -1;
        pathPlaying = false;
        setCinema(true);
        if (!director) toggleDirector();
        nextReel();
    }

    /**
     * Steps to the next take. It seeks forward to the take's lead-in, shows its title, and in
     * edited montages sends the director to the fake body and warms the video for two frames.
     */
    private void nextReel() {
        reelIdx++;
        if (reelIdx >= reelMarks.size()) { endReel(); return; }
        Object[] m = reelMarks.get(reelIdx);
        if (editedMontage()) {
            // In edited montages, reelIdx indexes montageClips and reelMarks in step; the mark is
            // read again because alignMontageClip() rewrites it.
            montageClip = montageClips.get(reelIdx);
            if (video != null) alignMontageClip();
            m = reelMarks.get(reelIdx);
        }
        long mt = (Long) m[0];
        // Starts m[3] ms before the mark when given, otherwise 5 s before, never before zero.
        long from = Math.max(0, mt - (m.length > 3 ? (Long) m[3] : 5000));
        if (from > t) seek(from);
        // the card carries the moment and the game it happened in
        titleText = (String) m[2];
        titleSub = "§7" + time(mt) + " §8· §7" + (info.map.isEmpty() ? "Bed Wars" : info.map) + " §8· §bAscend";
        titleAtT = t;
        montageTitleAt = video == null ? 0 : video.seconds();
        paused = false;
        if (editedMontage()) {
            follow = null;
            director = true;
            cineTarget = fake;
            cine.reset();
            Minecraft.func_71410_x().func_175607_a(Minecraft.func_71410_x().field_71439_g);
            if (video != null) { holding = true; warm = 2; video.rewarm(); }
        }
    }

    /**
     * True only for the plain multi-recording montage; clips, coaching, monthly reviews and custom
     * marks are excluded.
     */
    private boolean editedMontage() { return montageList != null && !clipMode && !coachMode && !monthMode && customMarks == null; }

    /**
     * A plain montage render that is not a web pass, watch party or weekly scene.
     */
    private boolean localMontageOverlay() {
        return video != null && editedMontage() && webRound < 0 && partyCode == null && weeklyDone == null;
    }

    private void loadShaderPovTrack() {
        if (shaderPovTrackLoaded) return;
        shaderPovTrackLoaded = true;
        try { shaderPovTrack = ReplayPovTrack.read(info.file); }
        catch (IOException | RuntimeException e) {
            BwLog.LOG.warn("Could not read the montage POV track", e);
        }
    }

    /** Fits the current clip to the beat and picks the POV footage for it. */
    private void alignMontageClip() {
        video.effectScene();
        montageContact = -1;
        montagePovCut = false;
        montagePovFailed = false;
        lastMontagePose = null;
        // True when the clip's first hit is a bed mark. inMontagePov() then does not delay the
        // first-person start to the fight.
        montageBedFirst = info.marks.stream().anyMatch(m -> "B".equals(m[1]) && m[0].equals(montageClip.hits.get(0)));
        montageClip = montageClip.onBeat(video.seconds() - video.beatOffsetSeconds(), video.beatSeconds(),
            info.duration, reelIdx == 0 ? 0 : t);
        boolean film = video.filmLook();
        boolean requireHudFree = EchtReplay.POV_FILM.on();
        if (video.rendersShaderPov() && shaderPovTrack != null) {
            montageClip = montageClip.aroundTeleports(shaderPovTrack);
        }
        // Milliseconds of native first-person view still needed for it to make up 70 % of the
        // output after this clip. Example: 10 s of output, a 5 s clip and 6 s already native give
        // 0.7 × 15 − 6 = 4.5 s, that is 4500 ms.
        double wanted = 1000.0 * (0.7 * (video.seconds()
            + montageClip.seconds(montageClip.from, montageClip.to)) - video.nativeSeconds());
        List<double[]> available = new ArrayList<>();
        List<PovCapture.Source> originals = new ArrayList<>();
        for (PovCapture.Source source : povSources) {
            // Film look trims 50 ms at the start of each source and every source 100 ms at the
            // end, so the view never reaches a source's edge.
            if (localMontageOverlay() || !source.montageImage(film, requireHudFree)) continue;
            originals.add(source);
            available.add(new double[]{source.from + (film ? 50 : 0), source.to - 100.0});
        }
        filmPovSource = null;
        montagePovWindow = null;
        if (film) {
            montagePovWindow = MontagePovWindow.planOriginal(montageClip.from, montageClip.to,
                montageClip.hits, available, wanted);
            if (montagePovWindow != null) {
                long first = montageClip.hits.get(0), last = montageClip.hits.get(montageClip.hits.size() - 1);
                for (PovCapture.Source source : originals) {
                    // The source must start before both the window and the first hit and must end
                    // after the window and after the last hit.
                    if (source.from + 50.0 <= Math.min(montagePovWindow[0], first)
                        && source.to - 100.0 >= montagePovWindow[1] && source.to - 100.0 > last) {
                        filmPovSource = source;
                        break;
                    }
                }
            }
            if (filmPovSource == null && video.rendersShaderPov() && shaderPovTrack != null
                && (!localMontageOverlay()
                    || shaderPovTrack.reliableBlockPov(montageClip.from, montageClip.to))) {
                List<double[]> replay = Collections.singletonList(
                    new double[]{montageClip.from, montageClip.to});
                long span = montageClip.to - montageClip.from;
                // The local overlay uses the whole clip when the wanted time covers at least half
                // of it, and no first-person view otherwise.
                montagePovWindow = localMontageOverlay()
                    ? (wanted >= span * 0.5 ? new long[]{montageClip.from, montageClip.to} : null)
                    : MontagePovWindow.planContinuous(montageClip.from, montageClip.to,
                        montageClip.hits, replay, wanted);
            }
        } else {
            montagePovWindow = MontagePovWindow.plan(montageClip.from, montageClip.to,
                montageClip.hits, available, wanted);
        }
        // Without original footage, the local overlay shows no first-person view when the track's
        // block view is not reliable for this clip.
        if (filmPovSource == null && localMontageOverlay() && shaderPovTrack != null
            && !shaderPovTrack.reliableBlockPov(montageClip.from, montageClip.to)) {
            montagePovWindow = null;
        }
        reelMarks.set(reelIdx, montageClip.mark());
        BwLog.LOG.info("[MontageEdit] round=" + (montageIdx + 1)
            + " scene=" + (reelIdx + 1)
            + " hits=" + montageClip.hits.size()
            + " type=" + montageClip.type
            + " from=" + montageClip.from
            + " peak=" + montageClip.at
            + " to=" + montageClip.to
            + " beat=" + video.beatSeconds()
            + " output=" + video.seconds()
            + (film ? " pov=" + (filmPovSource != null ? "original"
                : montagePovWindow != null ? "replay" : "exterior") : ""));
    }

    /**
     * Only contacts inside the current clip count; the first one is kept and each one gets a
     * game-audio cue.
     */
    private void montageFightContact(long time) {
        if (montageClip == null || time < montageClip.from || time > montageClip.to) return;
        if (montageContact < 0) montageContact = time;
        video.gameAudioCue(povSources, time);
    }

    /** Picks the montage camera for this frame: original POV footage, the replayed POV or the director. */
    private void montageCamera(Minecraft mc, float partial) {
        if (!editedMontage() || montageClip == null || !reel) return;
        PovCapture.Source source = null;
        // Interpolated replay time. Example: t 10000, speed 1 and partial 0.5 give 10025 ms.
        double mediaT = t + 50.0F * Math.max(1f, speedNow()) * partial;
        if (localMontageOverlay() && shaderPovTrack != null && mc.field_71441_e != null) {
            // Placements and the swing trail the frame by 50 ms; the first frame after a seek
            // looks back 400 ms.
            double compositedMediaT = mediaT - 50.0;
            double previous = Double.isNaN(placementThrough) ? compositedMediaT - 400.0 : placementThrough;
            List<BlockPos> changed = new ArrayList<>();
            for (ReplayPovTrack.Placement place : shaderPovTrack.placementsBetween(previous, compositedMediaT)) {
                // Placements in unloaded chunks are skipped and tried again once they load.
                if (!mc.field_71441_e.func_175667_e(place.pos)) continue;
                if (mc.field_71441_e.func_180495_p(place.pos) != place.state) {
                    mc.field_71441_e.func_180501_a(place.pos, place.state, 3);
                }
                changed.add(place.pos);
                BwLog.LOG.debug("[MontageEdit] recorded local placement at {} ms on {}", place.time, place.pos);
            }
            placementThrough = compositedMediaT;
            if (!changed.isEmpty()) ReplayLocalActions.rebuildPlacedBlocks(mc, changed);
            // Swing length starts at 300 ms; each level of the first effect takes 50 ms off and
            // each level of the second adds 100 ms, never below 50 ms. Example: amplifier 1 of the
            // first gives 200 ms.
            if (recordedHand == null && fake != null) {
                double duration = 300.0;
                if (practiceSelf != null) for (PotionEffect e : practiceSelf.effects) {
                    if (e.func_76456_a() == Potion.field_76422_e.field_76415_H)
                        duration -= 50.0 * (1 + e.func_76458_c());
                    if (e.func_76456_a() == Potion.field_76419_f.field_76415_H)
                        duration += 100.0 * (1 + e.func_76458_c());
                }
                fake.field_70732_aI = fake.field_70733_aJ = shaderPovTrack.handSwing(compositedMediaT,
                    Math.max(50.0, duration));
            }
        }
        boolean inPov = !paused && cardFrames == 0 && inMontagePov(mediaT);
        // Outside film look, the first usable source that covers mediaT and 100 ms more is used.
        if (inPov && (video == null || !video.filmLook())) {
            for (PovCapture.Source s : povSources) {
                if (!s.usableImage || mediaT < s.from || s.to <= mediaT + 100.0) continue;
                source = s;
                break;
            }
        } else if (inPov) {
            source = filmPovSource;
        }
        if (video != null) video.nativePov(source, mediaT);
        ReplayPovTrack.Pose pose = null;
        if (inPov && filmPovSource == null && video != null && video.rendersShaderPov()
            && shaderPovTrack != null && fake != null && !fake.field_70128_L && !fake.func_82150_aj()
            && practiceSelf != null) {
            // The pose also trails by 50 ms and is dropped when its eye block is unloaded or
            // blocked.
            pose = shaderPovTrack.sample(mediaT - 50.0);
            if (pose != null) {
                double eyeY = pose.y + fake.func_70047_e();
                if (!mc.field_71441_e.func_175668_a(new BlockPos(pose.x, eyeY, pose.z), false)
                    || cameraLine(pose.x, eyeY, pose.z, pose.x, eyeY, pose.z) == 0) pose = null;
            }
            // After warm-up, a missing pose reuses the last good one and marks a cut, so onTick
            // jumps to the next take. With no pose at all, first-person view is given up for this
            // clip.
            if (localMontageOverlay() && warm == 0 && !holding) {
                if (pose != null) lastMontagePose = pose;
                else if (lastMontagePose != null) { pose = lastMontagePose; montagePovCut = true; }
                else montagePovFailed = true;
            } else if (!localMontageOverlay() && pose == null && montagePov) {
                montagePovFailed = true;
            }
        }
        boolean replayPov = pose != null;
        if (video != null) video.replayPov(replayPov);
        // Leaving first-person view resets the director, so it does not blend from the
        // first-person position.
        if (montagePov && source == null && !replayPov && video != null && video.rendersShaderPov()) cine.reset();
        montagePov = source != null || replayPov;
        follow = null;
        director = true;
        cineTarget = fake;
        roll = fov = 0;
        mc.func_175607_a(mc.field_71439_g);
        if (replayPov) prepareShaderPov(mc, pose);
        else blockBreak.resetLegacy();
    }

    /**
     * The local overlay stays in first-person from the window start onwards. Otherwise mediaT must
     * be inside the window, and in film look the start can move to the first fight unless the clip
     * opens on a bed.
     */
    private boolean inMontagePov(double mediaT) {
        if (montagePovWindow == null || montagePovFailed) return false;
        if (localMontageOverlay()) return t >= montagePovWindow[0];
        if (mediaT >= montagePovWindow[1]) return false;
        long start = montagePovWindow[0];
        if (video != null && video.filmLook() && !localMontageOverlay()
                && !montageBedFirst) {
            start = MontagePovWindow.fightStart(montagePovWindow, montageClip.from,
                montageClip.hits.get(0), montageContact);
        }
        return mediaT >= start;
    }

    /**
     * Puts the camera on the recorded pose and copies sneak and swing from the fake body. It
     * switches the camera to survival so hand and HUD render, and refills the hotbar when a new
     * self record has arrived. finishShaderPov() undoes this after the frame.
     */
    private void prepareShaderPov(Minecraft mc, ReplayPovTrack.Pose pose) {
        place(mc, new double[]{0, pose.x, pose.y, pose.z, pose.yaw, pose.pitch});
        EntityPlayerSP player = mc.field_71439_g;
        player.func_70095_a(fake.func_70093_af());
        player.field_70733_aJ = fake.field_70733_aJ;
        player.field_70732_aI = fake.field_70732_aI;
        player.field_71154_f = player.field_71163_h = player.field_70177_z;
        player.field_71155_g = player.field_71164_i = player.field_70125_A;
        mc.field_71442_b.func_78746_a(WorldSettings.GameType.SURVIVAL);
        mc.field_71474_y.field_74319_N = false;
        shaderPovFrame = true;
        if (handTick != selfTime) {
            // Clamps the recorded slot to the nine hotbar slots.
            int slot = Math.max(0, Math.min(8, practiceSelf.slot));
            for (int i = 0; i < 9; i++) player.field_71071_by.field_70462_a[i] = practiceFullInventory ? practiceInventory[i] : null;
            if (!practiceFullInventory) player.field_71071_by.field_70462_a[slot] = gear[0];
            player.field_71071_by.field_70461_c = slot;
            mc.func_175597_ag().func_78441_a();
            handTick = selfTime;
        }
        if (recordedHand != null) {
            try { recordedHand.apply(mc); }
            catch (ReflectiveOperationException e) { BwLog.LOG.warn("Could not restore recorded hand state", e); }
        }
        blockBreak.show(mc, t, lastReplaySwing, practiceSelf.ground);
    }

    /**
     * Draws the first-person HUD, and in its finally block always restores the hidden GUI,
     * unsneaks and goes back to spectator, so one failed frame cannot leave the camera in
     * survival.
     */
    private void finishShaderPov(Minecraft mc, float partial) {
        if (!shaderPovFrame) return;
        try {
            if (shaderPovHud == null) shaderPovHud = new ReplayPovHud(mc);
            mc.field_71460_t.func_78478_c();
            ScaledResolution sr = new ScaledResolution(mc);
            shaderPovHud.draw(sr, partial, localMontageOverlay() || !EchtReplay.POV_FILM.on());
        } finally {
            blockBreak.hide();
            shaderPovFrame = false;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71439_g.func_70095_a(false);
            spectate(mc);
        }
    }

    /**
     * A running reel render moves on to the next montage recording, or finishes when no montage
     * runs; a live reel just pauses.
     */
    void endReel() {
        if (!reel) return;
        reel = false;
        reelIdx = -1;
        titleText = null;
        paused = true;
        if (video != null && renderMode == 2 && montageList != null) montageNext();
        else if (video != null && renderMode == 2) finishRender(true);
    }

    /**
     * F ranks 3, B 2, K 1, everything else 0; only ranks above 0 count as highlights.
     */
    private static int markRank(String type) {
        return "F".equals(type) ? 3 : "B".equals(type) ? 2 : "K".equals(type) ? 1 : 0;
    }

    /** Whether a web video encode is running. */
    public static boolean webRunning() { return webRound >= 0; }

    /** Starts the web video encode of a round: its highlights, or the whole round when it has none
     *  or when asked to follow up with it. */
    public static boolean startWebVideo(EchtReplay.Info observer, long startMs, boolean wholeRunToo) {
        if (VideoRender.ffmpeg() == null || VideoRender.active()) return false;
        if (webRound >= 0) return false;                             // one web pass at a time
        boolean highlights = false;
        for (Object[] m : observer.marks) highlights |= markRank((String) m[1]) > 0;
        webRound = startMs;
        // Where the round starts inside the recording, never negative.
        webOffset = Math.max(0, startMs - observer.start);
        webFull = !highlights;
        webThenFull = wholeRunToo && highlights;
        if (!highlights && !wholeRunToo) {
            webRound = -1;
            ToastHud.notice(tr("Keine Highlights in dieser Runde \u2013 nimm \u201emit ganzer Runde\u201c",
                "No highlights in this game \u2013 pick \"with full game\""), 0xFFEF4444);
            return false;
        }
        webStart(observer);
        BwLog.LOG.info("Web-Video: Runde " + startMs + (webFull ? " ganz" : " Highlights")
            + (webThenFull ? " + ganz" : ""));
        return true;
    }

    /**
     * Starts at zero and lets applyPending() call webGo() once the world is ready.
     */
    private static void webStart(EchtReplay.Info observer) {
        start(observer, 0L, 0, null);
        if (cur != null) {
            cur.pendingSeek = 0;
            cur.webBegin = true;
        }
    }

    /**
     * Turns off the director, then follows the fake body or a player with the recorder's name; the
     * last match wins.
     */
    private void followSelf(Minecraft mc) {
        if (director) toggleDirector();
        for (EntityPlayer pl : mc.field_71441_e.field_73010_i) {
            if (pl == mc.field_71439_g) continue;
            if (pl == fake || pl.func_70005_c_().equalsIgnoreCase(selfName)) {
                follow = pl;
                mc.func_175607_a(pl);
            }
        }
    }

    /**
     * Highlights run as a 60 fps reel render following the recorder. The full pass turns off
     * music, filter and bars, seeks to the round start and renders to the end. A failed start ends
     * the web pass.
     */
    private void webGo(Minecraft mc) {
        webSavedHitbox = mc.func_175598_ae().func_178634_b();
        mc.func_175598_ae().func_178629_b(false);
        boolean ok;
        if (!webFull) {
            customMarks = null;
            reelLimit = 0;
            ok = startRender(2, 0, 60);
            if (ok) {
                followSelf(mc);
                video.title(tr("Highlights", "Highlights"));
            }
        } else {
            // "full" heisst: die ganze Runde ohne Musik, Filter und Zeitachse.
            webSavedMusic = VideoRender.music;
            VideoRender.music = 0;
            webSavedFilter = Cinema.filter;
            Cinema.filter = false;
            bars = false;
            if (webOffset > t) seek(webOffset);
            followSelf(mc);
            ok = startRender(3, 0, 60);
            if (ok) video.title(tr("Ganze Runde", "Full game"));
        }
        if (!ok) {
            webEnd();
            return;
        }
        renderWasCinema = false;
        VideoRender.webTarget = webRound + "|" + (webFull ? "full" : "hl");
    }

    /** Headless-Web-Render beendet: erst die ganze Runde nachreichen, dann endgueltig. */
    private void webNext() {
        restoreWebLook();
        if (webThenFull && !webFull) {
            webFull = true;
            webThenFull = false;
            ToastHud.notice(tr("Highlights fertig – jetzt die ganze Runde",
                    "Highlights done – now the full game"), 0xFF22B8E6);
            webStart(info);
            return;
        }
        webEnd();
    }

    /**
     * Music and filter are restored only when a full pass saved them.
     */
    private static void restoreWebLook() {
        Minecraft.func_71410_x().func_175598_ae().func_178629_b(webSavedHitbox);
        if (webSavedMusic >= 0) {
            VideoRender.music = webSavedMusic;
            Cinema.filter = webSavedFilter;
            webSavedMusic = -1;
        }
    }

    /**
     * Always leaves the replay and opens the main menu once the pass is over.
     */
    private static void webEnd() {
        restoreWebLook();
        webRound = -1;
        webThenFull = false;
        webFull = false;
        Minecraft mc = Minecraft.func_71410_x();
        if (cur != null) cur.stop(false);
        mc.func_147108_a(new GuiMainMenu());
        ToastHud.notice(tr("Web-Video gerendert – wird hochgeladen, der Link kommt in den Chat",
                "Web video rendered – uploading, the link will show in chat"), 0xFF22C55E);
    }

    /**
     * Keeps recordings with at least one beat-fitted clip, first from their marks and then from
     * the first-person track's marks, up to the requested number. The picks are reversed and
     * played in order with one shared video.
     */
    public static boolean startMontage(int rounds) {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            List<EchtReplay.Info> pick = new ArrayList<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                boolean good = !MontageEdit.select(i.marks, i.duration, 3, Lang.english()).isEmpty();
                if (!good) {
                    // Zweiter Versuch mit den Markierungen aus der eigenen Sicht
                    try {
                        good = !MontageEdit.select(ReplayPovTrack.read(i.file).montageMarks(i.marks, Lang.english()),
                                i.duration, 3, Lang.english()).isEmpty();
                    } catch (IOException | RuntimeException e) {
                        BwLog.LOG.debug("Could not scan clutch candidates", e);
                    }
                }
                if (good) {
                    pick.add(i);
                }
                if (pick.size() >= rounds) {
                    break;
                }
            }
            if (pick.isEmpty()) {
                return false;
            }
            Collections.reverse(pick);
            montageList = pick;
            montageIdx = 0;
            montageVideo = null;
            start(pick.get(0), 0L, 0, null);
            if (cur != null) {
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Montage: " + pick.size() + " Runden");
            return true;
        }
        return false;
    }

    /**
     * Items are [info, time, title] with optional lead and run-on. Each clip becomes its own
     * video, one after the other.
     */
    public static boolean startClips(List<Object[]> items) {
        if (!items.isEmpty() && VideoRender.ffmpeg() != null && !VideoRender.active()) {
            clipItems = new ArrayList<>(items);
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            clipMode = true;
            start(infos.get(0), 0L, 0, null);
            if (cur != null) {
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Auto-Video: " + items.size() + " Clip(s)");
            return true;
        }
        return false;
    }

    /**
     * Groups recorded deaths by mistake category. Recordings older than 14 days are only used
     * while no category has been found yet. The three largest categories become scenes, each
     * showing its first example.
     */
    public static String startCoach() {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            // Zeitfenster: 14 Tage
            long since = System.currentTimeMillis() - 1209600000L;
            Map<String, List<Object[]>> byCat = new LinkedHashMap<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                if (i.start < since && !byCat.isEmpty()) {
                    continue;
                }
                for (Object[] m : i.marks) {
                    if (!"D".equals(m[1])) {
                        continue;
                    }
                    String text = String.valueOf(m[2]);
                    String cat = CoachWissen.category(text, text.toLowerCase(Locale.ROOT).contains("final"), -1.0F, 0,
                            false);
                    byCat.computeIfAbsent(cat, key -> new ArrayList<>()).add(new Object[]{i, m[0]});
                }
            }
            if (byCat.isEmpty()) {
                return "keine";
            }
            // Haeufigste Fehlerkategorien zuerst
            List<Map.Entry<String, List<Object[]>>> top = new ArrayList<>(byCat.entrySet());
            // Largest category first; each item is [info, time, category, count].
            top.sort((a, b) -> b.getValue().size() - a.getValue().size());
            List<Object[]> items = new ArrayList<>();
            for (int k = 0; k < Math.min(3, top.size()); k++) {
                Object[] ex = top.get(k).getValue().get(0);
                items.add(new Object[]{ex[0], ex[1], top.get(k).getKey(), Integer.valueOf(top.get(k).getValue().size())});
            }
            coachItems = items;
            coachMode = true;
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            start(infos.get(0), 0L, 0, null);
            if (cur != null) {
                cur.pendingSeek = 0L;
                cur.montageBegin = true;
            }
            BwLog.LOG.info("Coach-Video: " + items.size() + " Fehler");
            return "ok";
        }
        return "ffmpeg";
    }

    /**
     * Compares the last 30 days with the 30 before from the round archive. It picks up to three
     * highlights from recent recordings, each from a different one, and builds stat cards and a
     * closing remark.
     */
    public static String startMonthly() {
        if (VideoRender.ffmpeg() != null && !VideoRender.active()) {
            long now = System.currentTimeMillis();
            // Aktueller Monat: letzte 30 Tage, Vormonat: die 30 Tage davor
            long from = now - 2592000000L;
            long prevFrom = now - 5184000000L;
            List<RoundArchive.Entry> cur = new ArrayList<>();
            List<RoundArchive.Entry> prev = new ArrayList<>();
            for (RoundArchive.Entry e : RoundArchive.list()) {
                if (e.sim) {
                    continue;
                }
                // The archive id is compared as a timestamp here.
                if (e.id >= from) {
                    cur.add(e);
                    continue;
                }
                if (e.id >= prevFrom) {
                    prev.add(e);
                }
            }
            List<Object[]> cand = new ArrayList<>();
            for (EchtReplay.Info i : EchtReplay.list()) {
                if (i.start < from) {
                    continue;
                }
                for (Object[] m : i.marks) {
                    int rank = markRank((String) m[1]);
                    if (rank > 0) {
                        cand.add(new Object[]{Integer.valueOf(rank), i, m[0],
                                m[2] + (i.map.isEmpty() ? "" : " · " + i.map)});
                    }
                }
            }
            if (cand.isEmpty()) {
                return "keine";
            }
            // Highest rank first; equal ranks keep their list order.
            cand.sort((a, b) -> ((Integer) b[0]).intValue() - ((Integer) a[0]).intValue());
            // Hoechstens drei Momente, jeder aus einer anderen Runde
            List<Object[]> items = new ArrayList<>();
            Set<EchtReplay.Info> used = new HashSet<>();
            for (Object[] c : cand) {
                if (items.size() < 3 && used.add((EchtReplay.Info) c[1])) {
                    items.add(new Object[]{c[1], c[2], c[3]});
                }
            }
            List<String[]> cards = new ArrayList<>();
            String month = new SimpleDateFormat("MMMM yyyy", Lang.english() ? Locale.ENGLISH : Locale.GERMANY)
                    .format(new Date(now));
            cards.add(new String[]{tr("Dein Monat", "Your month"),
                    month + " · " + cur.size() + tr(" Runden", " games")});
            double[] c1 = monthStats(cur);
            double[] p1 = monthStats(prev);
            String[] names = {tr("Siegquote", "Win rate"), tr("Finals pro Runde", "Finals per game"),
                    tr("Tode pro Runde", "Deaths per game"), tr("Betten pro Runde", "Beds per game")};
            boolean[] higher = {true, true, false, true};
            int bestIdx = -1;
            int worstIdx = -1;
            double bestGain = 0.0;
            double worstGain = 0.0;
            // Cards show the earlier value and an arrow only when the previous month had rounds.
            for (int k = 0; k < 4 && !cur.isEmpty(); k++) {
                String now1 = k == 0 ? Math.round(c1[0] * 100.0) + " %" : CoachWeek.num(c1[k]);
                String before = prev.isEmpty() ? ""
                        : (k == 0 ? Math.round(p1[0] * 100.0) + " %" : CoachWeek.num(p1[k])) + "  →  ";
                cards.add(new String[]{names[k], before + now1});
                if (!prev.isEmpty()) {
                    // Relative Veraenderung, so gerichtet, dass positiv immer besser heisst
                    double gain = (c1[k] - p1[k]) / Math.max(0.05, Math.abs(p1[k])) * (higher[k] ? 1 : -1);
                    if (bestIdx < 0 || gain > bestGain) {
                        bestIdx = k;
                        bestGain = gain;
                    }
                    if (worstIdx < 0 || gain < worstGain) {
                        worstIdx = k;
                        worstGain = gain;
                    }
                }
            }
            // A negative result means no data, and the card is left out.
            double vNow = CoachWeek.avg(CoachWeek.Focus.VOID, CoachWeek.rounds(from, now));
            double vBefore = CoachWeek.avg(CoachWeek.Focus.VOID, CoachWeek.rounds(prevFrom, from));
            if (vNow >= 0.0) {
                cards.add(new String[]{tr("Void-Tode pro Runde", "Void deaths per game"),
                        (vBefore >= 0.0 ? CoachWeek.num(vBefore) + "  →  " : "") + CoachWeek.num(vNow)});
            }
            String comment;
            // Praise needs more than 5 % gain; the weakest stat is added only when it fell more
            // than 5 % and is a different one.
            if (bestIdx >= 0 && bestGain > 0.05) {
                comment = tr("Stark: " + names[bestIdx] + " ist besser geworden.",
                        "Strong: your " + names[bestIdx].toLowerCase(Locale.ROOT) + " improved.") + (worstIdx >= 0
                        && worstIdx != bestIdx && worstGain < -0.05
                        ? tr(" Als Nächstes: " + names[worstIdx] + ".",
                        " Next up: " + names[worstIdx].toLowerCase(Locale.ROOT) + ".") : "");
            } else if (!prev.isEmpty()) {
                comment = tr("Ein ruhiger Monat – bleib dran, der Wochenfokus zeigt dir, was du üben kannst.",
                        "A steady month – keep going, the weekly focus shows you what to practise.");
            } else {
                comment = tr("Dein erster Monat mit Ascend – nächsten Monat zeige ich dir, wie du dich verbessert hast.",
                        "Your first month with Ascend – next month I'll show you how you improved.");
            }
            monthMode = true;
            monthItems = items;
            monthCards = cards;
            monthTitle = "JARVIS";
            monthSub = comment;
            monthVoice = comment;
            List<EchtReplay.Info> infos = new ArrayList<>();
            for (Object[] it : items) {
                infos.add((EchtReplay.Info) it[0]);
            }
            montageList = infos;
            montageIdx = 0;
            montageVideo = null;
            start(infos.get(0), 0L, 0, null);
            if (EchtReplayPlayer.cur != null) {
                EchtReplayPlayer p = EchtReplayPlayer.cur;
                p.pendingSeek = 0L;
                p.montageBegin = true;
            }
            BwLog.LOG.info("Monats-Rückblick: " + cards.size() + " Karten, " + items.size() + " Momente");
            return "ok";
        }
        return "ffmpeg";
    }

    /** Durchschnitte je Runde: Siegquote, Finals, Tode, Betten. */
    private static double[] monthStats(List<RoundArchive.Entry> es) {
        double[] r = new double[4];
        if (es.isEmpty()) {
            return r;
        }
        for (RoundArchive.Entry e : es) {
            r[0] += e.won ? 1.0 : 0.0;
            r[1] += (double) e.finals;
            r[2] += (double) e.deaths;
            r[3] += (double) e.beds;
        }
        for (int k = 0; k < 4; k++) {
            r[k] /= (double) es.size();
        }
        return r;
    }

    /**
     * Sets one death mark for the current category, queues an opening card for the first scene
     * plus the category card, and prepares the tip panel.
     */
    private void coachItem(boolean first) {
        Object[] it = coachItems.get(montageIdx);
        String cat = (String) it[2];
        int count = (Integer) it[3];
        customMarks = new ArrayList<>();
        customMarks.add(new Object[]{it[1], "D", CoachWissen.categoryName(cat)});
        reelLimit = 0;
        cardQueue.clear();
        if (first) {
            cardQueue.add(new String[]{"JARVIS",
                    tr("Coaching · deine häufigsten Fehler", "Coaching · your most common mistakes")});
        }
        cardQueue.add(new String[]{tr("Fehler ", "Mistake ") + (montageIdx + 1) + ": " + CoachWissen.categoryName(cat),
                count + "× " + tr("in deinen letzten Runden", "in your recent games")});
        panelTitle = tr("Fehler ", "Mistake ") + (montageIdx + 1) + ": " + CoachWissen.categoryName(cat);
        panelText = CoachWissen.tipFor(cat);
        nextCard();
    }

    /**
     * Shows the next queued card for 150 frames; an empty queue changes nothing.
     */
    private void nextCard() {
        if (cardQueue.isEmpty()) {
            return;
        }
        String[] c = cardQueue.remove(0);
        cardTitle = c[0];
        cardSub = c[1];
        cardOutro = false;
        cardFrames = 150;
        cardTotal = 150;
    }

    public static boolean montageRunning() {
        return montageList != null;
    }

    /** Startet die Aufnahme der aktuellen Szene bzw. setzt das laufende Video fort. */
    private void montageGo() {
        if (monthMode) {
            Object[] it = monthItems.get(montageIdx);
            customMarks = new ArrayList<>();
            customMarks.add(new Object[] {it[1], "F", it[2]});
            reelLimit = 0;
            boolean first = montageVideo == null;
            if (first) {
                if (!startRender(2, 0, 60)) { monthMode = false; montageList = null; return; }
                montageVideo = video;
                video.title(tr("Monats-Rückblick", "Monthly review"));
                renderWasCinema = false;
                cardQueue.clear();
                cardQueue.addAll(monthCards);
                nextCard();
            } else {
                video = montageVideo;
                renderMode = 2;
                renderEnd = Long.MAX_VALUE;
                renderWasCinema = false;
                speed = 2;
                holding = true;
                warm = 40;
                video.rewarm();
                reel = false;
                startReel();
            }
            return;
        }
        if (coachMode) {
            boolean first = montageVideo == null;
            coachItem(first);
            if (first) {
                if (!startRender(2, 0, 60)) { coachMode = false; montageList = null; return; }
                montageVideo = video;
                video.title(tr("Coaching", "Coaching"));
                renderWasCinema = false;
            } else {
                video = montageVideo;
                renderMode = 2;
                renderEnd = Long.MAX_VALUE;
                renderWasCinema = false;
                speed = 2;
                holding = true;
                warm = 40;
                video.rewarm();
            }
            if (!first) {
                reel = false;
                startReel();
            }
            voicePending = true;
            return;
        }
        if (clipMode) {
            Object[] it = clipItems.get(montageIdx);
            customMarks = new ArrayList<>();
            customMarks.add(it.length > 4
                    ? new Object[] {it[1], "K", it[2], it[3], it[4]}
                    : new Object[] {it[1], "K", it[2]});
            reelLimit = 0;
            if (!startRender(2, 0, 60)) { clipMode = false; montageList = null; return; }
            video.title((String) it[2]);
            renderWasCinema = false;
            return;
        }
        // A plain montage keeps the three best moments of each recording.
        reelLimit = 3;
        if (montageVideo == null) {
            if (!startRender(2, 0, 60)) { montageList = null; return; }
            montageVideo = video;
            video.title(tr("Montage", "Montage"));
            renderWasCinema = false;
            card(false);
        } else {
            // Das Video der vorigen Szene laeuft weiter
            video = montageVideo;
            renderMode = 2;
            renderEnd = Long.MAX_VALUE;
            renderWasCinema = false;
            speed = 2;
            holding = true;
            warm = 40;
            video.rewarm();
            startReel();
        }
    }

    /**
     * Moves to the next recording, or closes the sequence with its outro card. The video is taken
     * out of this player before the next start() runs, because stop() would otherwise finish it.
     * Starts are scheduled so the current tick can complete first.
     */
    private void montageNext() {
        if (monthMode) {
            montageIdx++;
            if (montageIdx < monthItems.size()) {
                VideoRender v = video; video = null;
                montageVideo = v;
                EchtReplay.Info next = montageList.get(montageIdx);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                monthMode = false;
                cardOutro = true;
                cardTitle = monthTitle;
                cardSub = monthSub;
                // 420 frames for the closing card; onRender finishes the render once it runs out.
                cardFrames = 420;
                cardTotal = 420;
                if (video != null) video.voice(monthVoice);
            }
            return;
        }
        if (coachMode) {
            montageIdx++;
            panelText = null;
            if (montageIdx < coachItems.size()) {
                VideoRender v = video; video = null;
                montageVideo = v;
                EchtReplay.Info next = montageList.get(montageIdx);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                coachMode = false;
                CoachWeek.Focus f = CoachWeek.adopt((String) coachItems.get(0)[2]);
                String drills = CoachWeek.drillNames(f);
                cardOutro = true;
                cardTitle = tr("Dein Trainingsplan", "Your practice plan");
                cardSub = tr("Trainiere ", "Practise ") + drills
                        + tr(" – Wochenfokus: ", " – weekly focus: ") + f.label();
                cardFrames = 420;
                cardTotal = 420;
                if (video != null) video.voice(tr("Dein Plan für diese Woche: übe " + drills
                        + ". Ich messe in deinen nächsten Runden, ob es besser wird.",
                        "Your plan for this week: practise " + drills
                        + ". I'll measure in your next games whether it gets better."));
                CoachWeek.sendPractice(f);
                ToastHud.notice(tr("Wochenfokus gesetzt: ", "Weekly focus set: ")
                        + f.label() + tr(" – Übungen im Chat",
                        " – drills in chat"), 0xFF22C55E);
            }
            return;
        }
        // Each clip is finished and saved on its own; after the last one the replay closes to the
        // main menu.
        if (clipMode) {
            // Jeder Clip wird als eigenes Video gespeichert
            VideoRender v = video; video = null;
            setCinema(false);
            v.finish(true, file -> {
                if (file != null) ToastHud.notice(tr("Clip gespeichert: ", "Clip saved: ") + file.getName(), 0xFF22C55E);
            });
            montageIdx++;
            if (montageIdx < clipItems.size()) {
                EchtReplay.Info next = montageList.get(montageIdx);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    start(next, 0, 0, null);
                    if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
                });
            } else {
                clipMode = false;
                montageList = null;
                clipItems = null;
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (cur != null) cur.stop(false);
                    Minecraft.func_71410_x().func_147108_a(new GuiMainMenu());
                });
            }
            return;
        }
        montageIdx++;
        if (montageIdx < montageList.size()) {
            VideoRender v = video; video = null;
            montageVideo = v;
            EchtReplay.Info next = montageList.get(montageIdx);
            Minecraft.func_71410_x().func_152344_a(() -> {
                start(next, 0, 0, null);
                if (cur != null) { cur.pendingSeek = 0; cur.montageBegin = true; }
            });
        } else {
            card(true);
        }
    }

    /** Titel zu Beginn der Montage bzw. Schlusskarte am Ende. */
    private void card(boolean outro) {
        if (!outro) {
            cardFrames = 0;
            titleText = "Bed Wars · " + tr("Montage", "Montage");
            titleSub = info.map.isEmpty() ? "Ascend" : info.map;
            montageTitleAt = video == null ? 0 : video.seconds();
            return;
        }
        cardOutro = outro;
        cardFrames = 60;
        cardTotal = 60;
        cardTitle = "ASCEND";
        cardSub = tr("Der Client, der dir hilft, besser zu werden", "The client that helps you get better");
    }

    /**
     * Fades in and out over 30 frames. Example: total 60 gives alpha 0 at 60, 0.5 at 45 and 1 at
     * 30 frames left; alpha never drops below 4.
     */
    private void drawCard(float w, float h) {
        int rem = cardTotal - cardFrames;
        float a = Math.min(1f, Math.min(rem / 30f, cardFrames / 30f));
        Render.rect(0, 0, w, h, 0xFF000000);
        int ai = Math.max(4, (int) (255 * a));
        float s1 = 3.2f;
        float s2 = 1.15f;
        float tw = Render.width("\u00a7l" + cardTitle) * s1;
        Render.textScaled("\u00a7l" + cardTitle, w / 2f - tw / 2f, h / 2f - 22, s1, Render.withAlpha(0xFFFFFFFF, ai));
        Render.rect(w / 2f - 40 * a, h / 2f + 10, 80 * a, 1.5f, Render.withAlpha(0xFF22B8E6, ai));
        // 22 Zeichen passen auf einer Zeile; darueber wird der Druck kleiner
        if (cardSub.length() <= 22) s2 = 2.4f;
        float sw = Render.width(cardSub) * s2;
        Render.textScaled(cardSub, w / 2f - sw / 2f, h / 2f + 18, s2, Render.withAlpha(0xFFBFC9D6, ai));
    }

    /**
     * Wraps the tip to the panel width. In vertical video it stays inside the 9:16 centre area and
     * sits above a fixed 90 px margin.
     */
    private void drawCoachPanel(float w, float h) {
        float pw = Math.min(w - 40, 440);
        float px = (w - pw) / 2;
        // im Hochformat nur die 9:16-Innenflaeche nutzen
        if (Cinema.vertical()) {
            float inner = h * 9f / 16f;
            pw = inner - 24;
            px = (w - inner) / 2 + 12;
        }
        // word-wrap
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String wd : panelText.split(" ")) {
            String cand = line.length() == 0 ? wd : line + " " + wd;
            if (Render.width(cand) > pw - 50) {
                lines.add(line.toString());
                line = new StringBuilder(wd);
            } else line = new StringBuilder(cand);
        }
        lines.add(line.toString());
        float ph = 24 + lines.size() * 10;
        float py = h - (Cinema.vertical() ? 90 : Cinema.barHeight(w, h)) - ph - 10;
        Render.rounded(px, py, pw, ph, 8, 0xE006121C);
        Render.rounded(px, py, 3, ph, 1.5f, 0xFF38BDF8);
        JarvisScreen.reactor(px + 18, py + 16, 8, t / 1000f, 1.4f);
        Render.text("\u00a7b\u00a7l" + panelTitle, px + 34, py + 7, 0xFFFFFFFF, false);
        for (int i = 0; i < lines.size(); i++) {
            Render.text(lines.get(i), px + 34, py + 19 + i * 10, 0xFFE0F2FE, false);
        }
    }

    // ------------------------------------------------- watch together

    /** Teilt das Replay als Party \u2013 Code kommt in die Zwischenablage. */
    void hostParty() {
        if (partyCode != null) {
            GuiScreen.func_146275_d(partyCode);
            ToastHud.notice(tr("Code kopiert: ", "Code copied: ") + partyCode, 0xFF22B8E6);
            return;
        }
        ToastHud.notice(tr("Aufnahme wird geteilt \u2026", "Sharing recording \u2026"), 0xFF22B8E6);
        WatchParty.host(info, code -> {
            if (code == null) {
                ToastHud.notice(tr("Gemeinsam ansehen geht gerade nicht (Ascend-Server?)",
                        "Watching together isn't possible right now (Ascend server?)"), 0xFFEF4444);
                return;
            }
            partyCode = code;
            partyHost = true;
            GuiScreen.func_146275_d(code);
            ToastHud.notice(tr("Gemeinsam ansehen \u2013 Code ", "Watch together \u2013 code ") + code
                    + tr(" (kopiert). Freunde: Echt-Replays \u2192 Beitreten",
                    " (copied). Friends: real replays \u2192 Join"), 0xFF22C55E);
            BwLog.LOG.info("Gemeinsam: Code " + code);
        });
    }

    /** Tritt einer Party bei und startet die synchronisierte Wiedergabe. */
    public static void joinParty(String code, Consumer<Boolean> done) {
        WatchParty.join(code, info -> {
            if (info == null) {
                done.accept(false);
                return;
            }
            start(info);
            if (cur != null) {
                cur.partyCode = code.trim().toUpperCase(Locale.ROOT);
                cur.partyHost = false;
            }
            done.accept(true);
        });
    }

    /** Synchronisiert die Wiedergabe bei jedem zehnten Aufruf (Netzabfrage im eigenen Thread). */
    private void partySync() {
        if (partyCode == null || partyBusy) return;
        if (++partyTick % 10 != 0) return;
        partyBusy = true;
        long ct = t;
        boolean cp = paused;
        int cs = speed;
        String code = partyCode;
        boolean host = partyHost;
        double[] cam = host ? camera(Minecraft.func_71410_x()) : null;
        Thread th = new Thread(() -> {
            try {
                WatchParty.State s = WatchParty.sync(code, host, ct, cp, cs, cam);
                if (s != null) {
                    partyState = s;
                    partyStateAt = System.currentTimeMillis();
                }
            } finally {
                partyBusy = false;
            }
        }, "Ascend-Gemeinsam-Sync");
        th.setDaemon(true);
        th.start();
        // Gast folgt der Host-Uhr
        WatchParty.State s = partyState;
        if (!host && s != null && Minecraft.func_71410_x().field_71441_e != null && video == null) {
            // Estimates the host's time now. Example: host at 60000, 500 ms old, speed index 3
            // (2×) gives 61000.
            long age = s.age + (System.currentTimeMillis() - partyStateAt);
            long est = s.paused ? s.t
                    : s.t + (long) (age * SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1, s.speed))]);
            speed = s.speed;
            paused = s.paused;
            if (Math.abs(est - t) > 1500) seek(est);
            // gleichziehen heisst auch: gleiche Kameraposition
            Minecraft mcc = Minecraft.func_71410_x();
            if (followHost && mcc.field_71439_g != null) {
                place(mcc, new double[]{0, s.camX, s.camY, s.camZ, s.camYaw, s.camPitch});
            }
        }
    }

    /** Reaktionen, die der Reihe nach gesendet werden. */
    static final String[] REACTIONS = {"heart", "star", "fist", "bolt", "sun"};
    private int reactionIdx;

    /**
     * Sends the reactions in a fixed order and plays a local sound.
     */
    void partyReact() {
        if (partyCode == null) return;
        String id = REACTIONS[reactionIdx];
        reactionIdx = (reactionIdx + 1) % REACTIONS.length;
        WatchParty.react(partyCode, id);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_85030_a("random.pop", 0.6f, 1.3f);
        }
    }

    /** Setzt einen Ping auf den Block, den man anschaut. */
    void partyPing() {
        Minecraft mc = Minecraft.func_71410_x();
        if (partyCode == null || mc.field_71439_g == null) return;
        MovingObjectPosition hit = mc.field_71439_g.func_174822_a(200, 1f);
        if (hit == null || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return;
        BlockPos bp = hit.func_178782_a();
        WatchParty.ping(partyCode, bp.func_177958_n() + 0.5, bp.func_177956_o() + 1, bp.func_177952_p() + 0.5);
        mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.6f);
    }

    /** Zeichnet schwebende Reaktionen \u00fcber der Leiste \u2013 sie wandern nach
     *  oben und verblassen. */
    private void drawReactions(float w, float y0) {
        WatchParty.State s = partyState;
        if (s == null || s.reactions.isEmpty()) return;
        long extra = System.currentTimeMillis() - partyStateAt;
        float cx = w / 2f - (s.reactions.size() - 1) * 16;
        int i = 0;
        for (Object[] rg : s.reactions) {
            long age = (Long) rg[2] + extra;
            if (age > 2500) {
                i++;
                continue;
            }
            float f = age / 2500f;
            int alpha = (int) (255 * (1 - f));
            float y = y0 - 40 - f * 50;
            float x = cx + i * 32;
            Icons.draw((String) rg[1], x, y, 20, (alpha << 24) | 0xFFD54B);
            String nm = (String) rg[0];
            Render.text(nm, x + 10 - Render.width(nm) / 2f, y + 22,
                    (Math.min(255, alpha) << 24) | 0xFFFFFF, false);
            i++;
        }
    }

    /** Zeichnet die Welt-Pings als aufragenden Lichtstrahl. */
    void drawPings(float pt) {
        WatchParty.State s = partyState;
        Minecraft mc = Minecraft.func_71410_x();
        if (s == null || s.pings.isEmpty() || mc.field_71439_g == null) return;
        RenderManager rm = mc.func_175598_ae();
        long extra = System.currentTimeMillis() - partyStateAt;
        for (Object[] pg : s.pings) {
            long age = (Long) pg[3] + extra;
            if (age > 20000) continue;
            int alpha = (int) (230 * Math.min(1.0, (20000 - age) / 3000.0));
            double x = (Double) pg[0] - rm.field_78730_l;
            double y = (Double) pg[1] - rm.field_78731_m;
            double z = (Double) pg[2] - rm.field_78728_n;
            GlStateManager.func_179094_E();
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GL11.glLineWidth(4f);
            // Strahl nach oben
            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
            wr.func_181662_b(x, y, z).func_181669_b(250, 204, 21, alpha).func_181675_d();
            wr.func_181662_b(x, y + 24, z).func_181669_b(250, 204, 21, 0).func_181675_d();
            tes.func_78381_a();
            // Pin-Kasten am Fu\u00df
            RenderGlobal.func_181563_a(
                    new AxisAlignedBB(x - 0.5, y - 1, z - 0.5, x + 0.5, y, z + 0.5),
                    250, 204, 21, alpha);
            GL11.glLineWidth(1f);
            // Name \u00fcber dem Strahl, immer zugewandt
            GlStateManager.func_179098_w();
            GlStateManager.func_179137_b(x, y + 2.2, z);
            GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
            GlStateManager.func_179114_b(rm.field_78732_j, 1, 0, 0);
            double dist = Math.sqrt(x * x + y * y + z * z);
            // The label keeps its size up to 12 blocks and then grows with distance, so it stays
            // readable.
            float sc = 0.03f * (float) Math.max(1, dist / 12);
            GlStateManager.func_179152_a(-sc, -sc, sc);
            String nm = "\u00a7e\u25c6 \u00a7f" + pg[4];
            mc.field_71466_p.func_175063_a(nm, -mc.field_71466_p.func_78256_a(nm) / 2f, 0,
                    (Math.max(8, alpha) << 24) | 0xFFFFFF);
            GlStateManager.func_179126_j();
            GlStateManager.func_179084_k();
            GlStateManager.func_179121_F();
        }
    }

    // ------------------------------------------------------- director

    /** Schaltet die Autoregie ein oder aus. */
    void toggleDirector() {
        Minecraft mc = Minecraft.func_71410_x();
        director = !director;
        cine.reset();
        if (director) {
            cineTarget = follow != null ? follow : fake;
            follow = null;
            pathPlaying = false;
            mc.func_175607_a(mc.field_71439_g);
        }
    }

    /** Haelt den aktuellen Kamerablick als Schluessel zur aktuellen Zeit fest. */
    void addKey() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        if (follow != null) freeCamera();
        path.add(t, mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u,
                mc.field_71439_g.field_70161_v, mc.field_71439_g.field_70177_z,
                mc.field_71439_g.field_70125_A, roll, fov, 150.0);
    }

    void removeKey() {
        if (path.selected >= 0) path.remove(path.selected);
    }

    /** Springt zu einem Schluessel und uebernimmt dessen Blick als Ansicht. */
    void jumpToKey(int i) {
        Minecraft mc = Minecraft.func_71410_x();
        if (i < 0 || i >= path.size() || mc.field_71439_g == null) return;
        double[] k = path.keys.get(i);
        path.selected = i;
        freeCamera();
        seek((long) k[0]);
        place(mc, new double[]{0, k[1], k[2], k[3], k[4], k[5]});
        roll = (float) k[6];
        fov = (float) k[7];
        paused = true;
    }

    /** Spielt die Kamerafahrt ab (oder stoppt sie). */
    void playPath() {
        if (!path.playable()) return;
        if (pathPlaying) {
            pathPlaying = false;
        } else {
            jumpToKey(0);
            paused = false;
            pathPlaying = true;
        }
    }

    /** Setzt die Spielerkamera auf die Kamerafahrt-Position zur Zeit {@code time}. */
    private void pathCamera(Minecraft mc, double time) {
        if (time >= path.end()) {
            pathPlaying = false;
            return;
        }
        double[] k = path.sample(time);
        double eye = mc.field_71439_g.func_70047_e();
        double[] safe = CameraCollision.slide(this::cameraLine,
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u + eye, mc.field_71439_g.field_70161_v,
                k[0], k[1] + eye, k[2]);
        k[0] = safe[0]; k[1] = safe[1] - eye; k[2] = safe[2];
        mc.field_71439_g.func_70080_a(k[0], k[1], k[2], (float) k[3], (float) k[4]);
        mc.field_71439_g.field_70169_q = mc.field_71439_g.field_70142_S = k[0];
        mc.field_71439_g.field_70167_r = mc.field_71439_g.field_70137_T = k[1];
        mc.field_71439_g.field_70166_s = mc.field_71439_g.field_70136_U = k[2];
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
        mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0;
        roll = (float) k[5];
        fov = (float) k[6];
    }

    /** Autoregisseur: waehlt Kamera, Winkel und Entfernung von selbst. */
    private void directorCamera(Minecraft mc, float pt, double dt) {
        boolean film = video != null && video.filmLook();
        if (film && filmDeathHold && filmShot != null && filmShotWorld == mc.field_71441_e) {
            placeDirectorShot(mc, filmShot);
            filmHeldShot = true;
            return;
        }
        if (filmHeldShot) {
            cine.reset();
            cineOpponent = null;
            combatUntil = 0;
            filmHeldShot = false;
            if (film) video.effectScene();
        }
        Entity e = cineTarget;
        if (e == null || e.field_70128_L || e.field_70170_p != mc.field_71441_e) {
            e = cineTarget = fake;
        }
        if (e == null) return;
        double x = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * pt;
        double y = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * pt;
        double z = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * pt;
        float yaw = e instanceof EntityPlayer
                ? ((EntityPlayer) e).field_70758_at + MathHelper.func_76142_g(
                        ((EntityPlayer) e).field_70759_as - ((EntityPlayer) e).field_70758_at) * pt
                : e.field_70126_B + MathHelper.func_76142_g(
                        e.field_70177_z - e.field_70126_B) * pt;
        // Time freezes while paused, warming or holding, so shots do not move in frames that are
        // never recorded.
        double time = (t + (paused || video != null && (warm > 0 || holding) ? 0
                : 50f * Math.max(1f, speedNow()) * pt)) / 1000.0;
        double[] opponent = combatOpponent(mc, e, time, pt);
        double aspect = video != null && VideoRender.vertical
                ? 0.5625 : (double) mc.field_71443_c / (double) mc.field_71440_d;
        cine.filmStyle(film, video != null && VideoRender.vertical);
        // Clip progress from 0 to 1. Example: a clip from 10000 to 14000 at 12000 ms gives 0.5.
        cine.sceneMotion(editedMontage() && montageClip != null
                        && video != null && video.sceneMotion() ? reelIdx : -1,
                montageClip == null ? 0 : (time * 1000 - montageClip.from)
                        / Math.max(1L, montageClip.to - montageClip.from));
        // Im geschnittenen Film endet die Sichtlinie an ungeladenen Chunks.
        CineDirector.Occlusion terrain = film && editedMontage()
                ? this::loadedFilmLine : this::cameraLine;
        double[] shot = cine.update(time, x, y, z, yaw,
                !editedMontage() && nearMark(900), opponent, aspect, terrain,
                paused || video != null && (warm > 0 || holding) ? 0 : dt);
        if (film) {
            // Liegt die neue Einstellung in ungeladenem Gebiet, bleibt die
            // letzte gueltige Einstellung stehen.
            boolean editedGeometry = editedMontage();
            // A new shot in an unloaded chunk is replaced by the previous shot when that one was
            // in a loaded chunk.
            if (editedGeometry && filmShot != null && filmShotWorld == mc.field_71441_e
                    && !mc.field_71441_e.func_175668_a(new BlockPos(shot[0], shot[1], shot[2]), false)
                    && mc.field_71441_e.func_175668_a(new BlockPos(filmShot[0], filmShot[1], filmShot[2]), false)) {
                cine.reset();
                shot = filmShot;
            }
            filmShot = shot;
            filmShotWorld = mc.field_71441_e;
        }
        placeDirectorShot(mc, shot);
    }

    /**
     * Shot layout: x, eye y, z, yaw, pitch, field of view; the eye height is taken off so the view
     * ends up at the shot.
     */
    private void placeDirectorShot(Minecraft mc, double[] shot) {
        place(mc, new double[]{0, shot[0], shot[1] - mc.field_71439_g.func_70047_e(),
                shot[2], shot[3], shot[4]});
        roll = 0;
        fov = (float) shot[5];
    }

    private static double distanceSq(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    /**
     * A recorded death within 650 ms counts as near.
     */
    private boolean recordedDeathNear(long time) {
        for (Object[] m : info.marks) {
            if ("D".equals(m[1]) && Math.abs((Long) m[0] - time) <= 650) return true;
        }
        return false;
    }

    /**
     * Callers treat the result as the fraction of the line that is clear of blocks.
     */
    private double cameraLine(double ax, double ay, double az, double bx, double by, double bz) {
        return CameraBlockTrace.clear(Minecraft.func_71410_x().field_71441_e, ax, ay, az, bx, by, bz);
    }

    /** Sichtlinie, die am ersten ungeladenen Chunk endet; sonst die normale Blockpruefung. */
    private double loadedFilmLine(double ax, double ay, double az, double bx, double by, double bz) {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(bz - az)) / 4));
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            if (!world.func_175668_a(new BlockPos(
                    ax + (bx - ax) * f, ay + (by - ay) * f, az + (bz - az) * f), false)) {
                return i == 0 ? 0 : (double) (i - 1) / steps;
            }
        }
        return cameraLine(ax, ay, az, bx, by, bz);
    }


    /**
     * Forgets the opponent when the subject changes, time runs backwards or more than 1 s passes.
     * It then picks the closest same-level, visible enemy that is fighting, held or approaching,
     * and prefers the current one.
     */
    private double[] combatOpponent(Minecraft mc, Entity subject, double time, float pt) {
        if (subject != combatOwner || !Double.isNaN(combatTime)
                && (time < combatTime || time - combatTime > 1.0)) {
            cineOpponent = null;
            combatUntil = 0;
            cine.reset();
        }
        combatOwner = subject;
        combatTime = time;
        if (!(subject instanceof EntityPlayer)) return null;
        EntityPlayer owner = (EntityPlayer) subject;
        boolean film = video != null && video.filmLook();
        double yaw = Math.toRadians(owner.field_70759_as);
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        EntityPlayer best = null;
        double bestScore = Double.MAX_VALUE;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == owner || p == mc.field_71439_g || mc.field_71441_e.func_73045_a(p.func_145782_y()) != p
                    || p.field_70128_L || p.func_110143_aJ() <= 0 || p.func_175149_v()
                    || p.func_82150_aj() && (video == null || !video.fullActorBodies())
                    || owner.func_142014_c(p)
                    // same vertical floor - don't find enemies through whole floors
                    || Math.abs(p.field_70163_u - owner.field_70163_u) > 5) continue;
            // filmed edited montages only pick opponents in loaded chunks
            if (film && editedMontage()
                    && !mc.field_71441_e.func_175668_a(new BlockPos(p), false)) continue;
            double dist = p.func_70068_e(owner);
            boolean active = owner.field_70737_aN > 0 || owner.field_82175_bq
                    || p.field_70737_aN > 0 || p.field_82175_bq;
            boolean held = p == cineOpponent && time <= combatUntil;
            // keep existing fights up to 12 blocks, but don't pick new ones that far away
            if (dist > (held ? 144 : film ? 64 : 49)) continue;
            double ahead = (p.field_70161_v - owner.field_70161_v) * forwardZ
                    + (p.field_70165_t - owner.field_70165_t) * forwardX;
            // Film look also takes players within 5 blocks who are well in front (projection above
            // 0.6 of the distance).
            boolean approaching = film && dist <= 25 && ahead > 0.6 * Math.sqrt(dist);
            if (!active && !held && !approaching) continue;
            // skip opponents without a clear line to the owner, unless a filmed fight is held
            if ((!film || !held) && cameraLine(owner.field_70165_t, owner.field_70163_u + 1.4,
                    owner.field_70161_v, p.field_70165_t, p.field_70163_u + 1.4, p.field_70161_v) < 0.99) continue;
            // prefer an already running fight
            double score = dist * (p == cineOpponent ? 0.45 : 1);
            if (score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        cineOpponent = best;
        if (best == null) return null;
        // Any hurt or swing on either side keeps the fight for 1.1 s, or 1.4 s in film look.
        if (owner.field_70737_aN > 0 || owner.field_82175_bq || best.field_70737_aN > 0 || best.field_82175_bq)
            combatUntil = time + (film ? 1.4 : 1.1);
        return new double[]{
                best.field_70142_S + (best.field_70165_t - best.field_70142_S) * pt,
                best.field_70137_T + (best.field_70163_u - best.field_70137_T) * pt,
                best.field_70136_U + (best.field_70161_v - best.field_70136_U) * pt};
    }

    /**
     * Turns movement keys into camera motion relative to yaw, eased towards the target speed, with
     * sprint at 2.5×. An open screen stops input.
     */
    private void freeFly(Minecraft mc) {
        // plain MovementInput: the keys no longer drive the player directly but are read here
        if (mc.field_71439_g.field_71158_b.getClass() != MovementInput.class) mc.field_71439_g.field_71158_b = new MovementInput();
        GameSettings gs = mc.field_71474_y;
        // while a GUI is open, the free camera must not move
        boolean gui = mc.field_71462_r != null;
        double f = gui ? 0 : (gs.field_74351_w.func_151470_d() ? 1 : 0) - (gs.field_74368_y.func_151470_d() ? 1 : 0);
        double s = gui ? 0 : (gs.field_74370_x.func_151470_d() ? 1 : 0) - (gs.field_74366_z.func_151470_d() ? 1 : 0);
        double u = gui ? 0 : (gs.field_74314_A.func_151470_d() ? 1 : 0) - (gs.field_74311_E.func_151470_d() ? 1 : 0);
        double yr = Math.toRadians(mc.field_71439_g.field_70177_z);
        double tx = -Math.sin(yr) * f + Math.cos(yr) * s;
        double tz = Math.cos(yr) * f + Math.sin(yr) * s;
        double len = Math.sqrt(tx * tx + tz * tz);
        // Diagonal input is scaled down so it is not faster than straight input.
        if (len > 1) {
            tx /= len;
            tz /= len;
        }
        double sp = 0.42 * camSpeed * (!gui && gs.field_151444_V.func_151470_d() ? 2.5 : 1); // sprint = fast
        // Example: the target 0.42 from rest gives 0.084 after one tick and nears the target over
        // the next ticks.
        double k = 0.2; // smoothing against jerky starts and stops
        vx += (tx * sp - vx) * k;
        vy += (u * sp - vy) * k;
        vz += (tz * sp - vz) * k;
        mc.field_71439_g.field_70159_w = vx;
        mc.field_71439_g.field_70181_x = vy;
        mc.field_71439_g.field_70179_y = vz;
        // keep the camera player flying
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
    }

    /** Starts a render - 0 camera path, 1 director camera, 2 highlight reel, 3 complete round. */
    boolean startRender(int mode, int seconds, int fps) {
        Minecraft mc = Minecraft.func_71410_x();
        if (video != null || mc.field_71441_e == null) return false;
        if (mode == 0 && !path.playable()) {
            ToastHud.notice(tr("Erst mindestens 2 Kamerapunkte setzen (K)",
                    "Set at least 2 camera points first (K)"), 0xFFEF4444);
            return false;
        }
        mc.func_147108_a(null); // close any open screen
        speed = 2;
        renderMode = mode;
        renderWasCinema = cinema;
        if (mode == 2) {
            if (info.marks.isEmpty()) {
                ToastHud.notice(tr("Keine Momente in dieser Aufnahme", "No moments in this recording"), 0xFFEF4444);
                return false;
            }
            startReel();
            renderEnd = Long.MAX_VALUE;
        } else if (mode == 3) {
            reel = false;
            if (director) toggleDirector();
            renderEnd = info.duration;
        } else if (mode == 0) {
            reel = false;
            director = false;
            jumpToKey(0);
            pathPlaying = true;
            renderEnd = (long) path.end();
        } else {
            if (!director) toggleDirector();
            // A director render lasts the given seconds from now, never past the recording.
            renderEnd = Math.min(info.duration, t + seconds * 1000L);
        }
        paused = false;
        setCinema(true);
        titleAtT = t;
        MontageShader montageShader = null;
        // the Sildur shader is only opened for cinematic edited montages
        if (mode == 2 && editedMontage()
                && MontageEffects.cinematic(MontageEffects.choice)
                && MontageEffects.lighting == 6) {
            try {
                montageShader = MontageShader.open(mc);
            } catch (ReflectiveOperationException | RuntimeException e) {
                BwLog.LOG.warn("Sildur montage could not start", e);
                ToastHud.notice(tr("Sildur konnte nicht laden. Pr\u00fcfe OptiFine und den Shaderpack.",
                        "Sildur could not load. Check OptiFine and the shader pack."), 0xFFEF4444);
                setCinema(renderWasCinema);
                reel = false;
                return false;
            }
        }
        // The shader is closed unless the video started and took it over.
        try {
            video = VideoRender.start(info.map.isEmpty() ? "Bedwars" : info.map, fps, true);
        } finally {
            // the shader is only handed over when the video started
            if (montageShader != null && video == null) montageShader.close();
        }
        if (video != null) video.montageShader(montageShader);
        if (video == null) {
            ToastHud.notice(tr("Video konnte nicht starten (ffmpeg fehlt?)",
                    "Video could not start (ffmpeg missing?)"), 0xFFEF4444);
            setCinema(renderWasCinema);
            return false;
        }
        // edited montage clips start at their own start time
        if (editedMontage() && montageClip != null) {
            alignMontageClip();
            seek(montageClip.from);
        }
        holding = true;
        warm = 40;
        return true;
    }

    /** Ends a running render. */
    void finishRender(boolean keep) {
        if (weeklyDone != null) {
            finishWeekly(keep && video != null && video.frames() == weeklyFrames, true);
            return;
        }
        if (video == null) return;
        montageList = null;
        montageVideo = null;
        clipMode = false;
        coachMode = false;
        monthMode = false;
        coachItems = null;
        panelText = null;
        clipItems = null;
        cardFrames = 0;
        VideoRender v = video;
        video = null;
        pathPlaying = false;
        paused = true;
        setCinema(renderWasCinema);
        ToastHud.notice(tr("Video wird abgeschlossen \u2026", "Finishing video \u2026"), 0xFF22B8E6);
        if (webRound >= 0) {
            // web rounds go on with the next round, the file is not revealed
            v.finish(keep, null);
            Minecraft.func_71410_x().func_152344_a(this::webNext);
            return;
        }
        v.finish(keep, f -> {
            if (f != null) {
                ToastHud.notice(tr("Video gespeichert: ", "Video saved: ") + f.getName(), 0xFF22C55E);
                RoundArchive.reveal(f);
            } else ToastHud.notice(tr("Video konnte nicht gespeichert werden",
                    "Video could not be saved"), 0xFFEF4444);
        });
    }

    /** Marker color per mark type. */
    static int markColor(String type) {
        switch (type) {
            case "F": return 0xFFF97316;
            case "B": return 0xFFFACC15;
            case "D": return 0xFFEF4444;
            case "L": return 0xFF7F1D1D;
            default: return 0xFFFFFFFF;
        }
    }

    /** Bedwars team color via the player list prefix color - otherwise a default blue. */
    int teamColor(EntityPlayer p) {
        try {
            NetworkPlayerInfo pi = p == fake
                    ? handler.func_175104_a(selfName)
                    : handler.func_175102_a(p.func_110124_au());
            if (pi == null || pi.func_178850_i() == null) return 0xFF22B8E6;
            String pre = pi.func_178850_i().func_96668_e();
            int i = pre.lastIndexOf('\u00A7');
            if (i < 0 || i + 1 >= pre.length()) return 0xFF22B8E6;
            int c = Minecraft.func_71410_x().field_71466_p.func_175064_b(pre.charAt(i + 1));
            if (c == 0) return 0xFF22B8E6;
            return 0xFF00_0000 | c;
        } catch (Exception e) {
            return 0xFF22B8E6;
        }
    }

    /** Team-colored outline boxes around players, visible through walls. */
    void drawHighlights(float pt) {
        Minecraft mc = Minecraft.func_71410_x();
        if (highlight == 0 || mc.field_71441_e == null || cinema) return;
        RenderManager rm = mc.func_175598_ae();
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i(); // visible through walls
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GL11.glLineWidth(2.5F);
        for (EntityPlayer p : new ArrayList<>(mc.field_71441_e.field_73010_i)) {
            boolean self = p == fake;
            if (p == mc.field_71439_g || p.func_82150_aj() || p.func_175149_v()
                    || highlight == 1 && !self || p == mc.func_175606_aa()) continue;
            double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt - rm.field_78730_l;
            double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt - rm.field_78731_m;
            double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt - rm.field_78728_n;
            int c = teamColor(p);
            int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            double w = p.field_70130_N / 2 + 0.08, h = p.field_70131_O + 0.1;
            // outline box plus spinning diamond marker over the head
            RenderGlobal.func_181563_a(new AxisAlignedBB(
                    x - w, y, z - w, x + w, y + h, z + w), r, g, b, 0xE6);
            double top = y + h + 0.45, s = 0.18;
            // One full turn every 4 s.
            double a = System.currentTimeMillis() % 4000 / 4000.0 * Math.PI * 2;
            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            wr.func_181668_a(2, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < 4; i++) {
                double an = a + i * Math.PI / 2;
                wr.func_181662_b(x + Math.cos(an) * s, top, z + Math.sin(an) * s).func_181669_b(r, g, b, 255).func_181675_d();
            }
            tes.func_78381_a();
            // diamond edges from the ring to the bottom and top tips
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
            for (int i = 0; i < 4; i++) {
                double an = a + i * Math.PI / 2;
                wr.func_181662_b(x + Math.cos(an) * s, top, z + Math.sin(an) * s).func_181669_b(r, g, b, 255).func_181675_d();
                wr.func_181662_b(x, top - s * 1.6, z).func_181669_b(r, g, b, 255).func_181675_d();
                wr.func_181662_b(x + Math.cos(an) * s, top, z + Math.sin(an) * s).func_181669_b(r, g, b, 255).func_181675_d();
                wr.func_181662_b(x, top + s * 1.6, z).func_181669_b(r, g, b, 255).func_181675_d();
            }
            tes.func_78381_a();
        }
        GL11.glLineWidth(1);
        GlStateManager.func_179126_j();
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    /** Renders the camera path as a curve through all keypoints. */
    void drawPathPreview() {
        Minecraft mc = Minecraft.func_71410_x();
        if (!preview || path.size() == 0 || pathPlaying || cinema
                || video != null || mc.field_71439_g == null) return;
        RenderManager rm = mc.func_175598_ae();
        double eye = mc.field_71439_g.func_70047_e();
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        Tessellator tes = Tessellator.func_178181_a();
        WorldRenderer wr = tes.func_178180_c();
        GL11.glLineWidth(3);
        wr.func_181668_a(3, DefaultVertexFormats.field_181706_f);
        for (double[] p : path.curve(18)) {
            wr.func_181662_b(p[0] - rm.field_78730_l, p[1] + eye - rm.field_78731_m, p[2] - rm.field_78728_n)
                    .func_181669_b(250, 204, 21, 220).func_181675_d();
        }
        tes.func_78381_a();
        GL11.glLineWidth(2);
        for (int i = 0; i < path.size(); i++) {
            double[] k = path.keys.get(i);
            boolean sel = i == path.selected;
            int r = sel ? 255 : 250, g = sel ? 255 : 204, b = sel ? 255 : 21;
            double x = k[1] - rm.field_78730_l, y = k[2] + eye - rm.field_78731_m, z = k[3] - rm.field_78728_n;
            double yr = Math.toRadians(k[4]), pr = Math.toRadians(k[5]);
            // Forward vector from yaw and pitch, used to point the view cone.
            double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);
            double s = 0.22;
            RenderGlobal.func_181563_a(new AxisAlignedBB(
                    x - s, y - s, z - s, x + s, y + s, z + s), r, g, b, 255);
            double rx = Math.cos(yr), rz = Math.sin(yr);
            double tipX = x + fx * 0.9, tipY = y + fy * 0.9, tipZ = z + fz * 0.9;
            wr.func_181668_a(1, DefaultVertexFormats.field_181706_f);
            double[][] corners = {
                    {rx * 0.3, 0.2, rz * 0.3}, {-rx * 0.3, 0.2, -rz * 0.3},
                    {rx * 0.3, -0.2, rz * 0.3}, {-rx * 0.3, -0.2, -rz * 0.3}};
            for (double[] c : corners) {
                wr.func_181662_b(x, y, z).func_181669_b(r, g, b, 255).func_181675_d();
                wr.func_181662_b(tipX + c[0], tipY + c[1], tipZ + c[2]).func_181669_b(r, g, b, 255).func_181675_d();
            }
            tes.func_78381_a();
        }
        GL11.glLineWidth(1);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    // --- tools ---

    private static void timer(float speed) {
        try {
            net.minecraft.util.Timer tm = (net.minecraft.util.Timer) ReflectionHelper
                    .findField(Minecraft.class, "timer", "field_71428_T").get(Minecraft.func_71410_x());
            tm.field_74278_d = speed;
        } catch (Exception e) {
        }
    }

    /**
     * Example: 125000 ms gives "2:05".
     */
    static String time(long ms) {
        return (ms / 60000) + ":" + String.format("%02d", (ms / 1000) % 60);
    }

    /** Keys while the replay viewer is open. true = consumed. */
    boolean key(int key) {
        if (PhotoMode.active()) {
            PhotoMode.key(key);
            return true;
        }
        if (key == Keyboard.KEY_P) return PhotoMode.open();
        boolean ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        if (video != null) return false; // no keys during a render
        if (tour != null) { // tour: continue / repeat / end
            if (key == Keyboard.KEY_RETURN && tourWaiting) {
                gotoStop(tourIdx + 1);
                return true;
            }
            if (key == Keyboard.KEY_R) {
                gotoStop(tourIdx);
                return true;
            }
            if (key == Keyboard.KEY_DELETE || key == Keyboard.KEY_BACK) {
                endTour();
                return true;
            }
        }
        switch (key) {
            case Keyboard.KEY_RETURN:
                togglePause();
                return true;
            case Keyboard.KEY_RIGHT:
                // Ctrl makes the jump 30 s instead of 5 s.
                seek(t + (ctrl ? 30000 : 5000));
                return true;
            case Keyboard.KEY_LEFT:
                seek(t - (ctrl ? 30000 : 5000));
                return true;
            case Keyboard.KEY_UP:
                faster(1);
                return true;
            case Keyboard.KEY_DOWN:
                faster(-1);
                return true;
            case Keyboard.KEY_N:
                followNext();
                return true;
            case Keyboard.KEY_B:
                freeCamera();
                return true;
            case Keyboard.KEY_COMMA:
                jumpMark(-1);
                return true;
            case Keyboard.KEY_PERIOD:
                jumpMark(1);
                return true;
            case Keyboard.KEY_H:
                cycleHighlight();
                return true;
            case Keyboard.KEY_F:
                setCinema(!cinema);
                return true;
            case Keyboard.KEY_G:
                Cinema.filter = !Cinema.filter;
                return true;
            case Keyboard.KEY_R:
                roll = 0;
                fov = 0;
                return true;
            case Keyboard.KEY_T:
                jumpTurn();
                return true;
            case Keyboard.KEY_K:
                addKey();
                return true;
            case Keyboard.KEY_L:
                toggleDirector();
                return true;
            case Keyboard.KEY_J:
                playPath();
                return true;
            case Keyboard.KEY_O:
                preview = !preview;
                return true;
            case Keyboard.KEY_DELETE:
            case Keyboard.KEY_BACK:
                // Shift clears the whole path; without it only the selected key is removed.
                if (shift) {
                    path.clear();
                    pathPlaying = false;
                } else removeKey();
                return true;
            default:
                return false;
        }
    }

    public static final class Events {
        @SubscribeEvent
        public void tickRecordedPlayer(EntityEvent.CanUpdate e) {
            if (EchtReplayPlayer.cur == null || !(e.entity instanceof EntityOtherPlayerMP)) return;
            WorldClient world = Minecraft.func_71410_x().field_71441_e;
            Entity player = e.entity;
            // only tick recorded players that are still registered in a loaded part of the world
            if (world != null && player.field_70170_p == world
                    && world.func_73045_a(player.func_145782_y()) == player
                    && world.func_175667_e(new BlockPos(player))) e.canUpdate = true;
        }

        /** Hides the own recorded body in shader POV frames and players no longer registered in the world. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void skipReplacedPlayer(RenderPlayerEvent.Pre e) {
            if (EchtReplayPlayer.cur == null) return;
            Minecraft mc = Minecraft.func_71410_x();
            EntityPlayer player = e.entityPlayer;
            // skip the own recorded body in shader POV frames
            if (EchtReplayPlayer.cur.shaderPovFrame && player == EchtReplayPlayer.cur.fake) {
                e.setCanceled(true);
                return;
            }
            if (mc.field_71441_e != null && player.field_70170_p == mc.field_71441_e
                    && player != mc.field_71439_g
                    && mc.field_71441_e.func_73045_a(player.func_145782_y()) != player) {
                e.setCanceled(true);
            }
        }
        /** Blendet das HUD in Shader-POV- und Montage-HUD-Frames aus. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void hideReplayPovOverlay(RenderGameOverlayEvent.Pre e) {
            if (cur != null && (cur.shaderPovFrame || cur.montageHudFrame) &&
                    e.type == RenderGameOverlayEvent.ElementType.ALL) e.setCanceled(true);
        }

        /**
         * Every begin is matched by an end, including for renders that other handlers cancel.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void actorBegin(RenderPlayerEvent.Pre e) { FilmActors.begin(e.entityPlayer); }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void actorCanceled(RenderPlayerEvent.Pre e) {
            if (e.isCanceled()) FilmActors.end(e.entityPlayer);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public void actorEnd(RenderPlayerEvent.Post e) { FilmActors.end(e.entityPlayer); }

        /**
         * Blendet Namensschilder aus: im Quiz (eigene Figur und Nicht-Replay-Spieler),
         * beim Weekly-Render, im Foto-Modus, im Film-Look und anonym bei Web-Runde oder Party.
         */
        @SubscribeEvent
        public void onName(RenderLivingEvent.Specials.Pre<EntityLivingBase> e) {
            EchtReplayPlayer p = cur;
            boolean quizCamera = p != null && p.quizScreen != null;
            if (quizCamera && (e.entity == p.fake || !(e.entity instanceof EntityOtherPlayerMP))) {
                e.setCanceled(true);
                return;
            }
            if (p != null && p.weeklyDone != null) { e.setCanceled(true); return; }
            if (PhotoMode.hideName(e.entity)) { e.setCanceled(true); return; }
            if (p != null && p.video != null && p.video.filmLook()) { e.setCanceled(true); return; }
            boolean party = p != null && p.partyCode != null;
            if ((webRound >= 0 || party) && AscendWeb.ANON.on()
                    && e.entity instanceof EntityPlayer) e.setCanceled(true);
        }

        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            if (p == null || e.phase != TickEvent.Phase.START || p.restarting) return;
            // fehlgeschlagener Shader-POV-Render bricht ab, ohne zu speichern
            if (p.video != null && p.video.rendersShaderPov() && p.video.failed()) {
                p.finishRender(false);
                return;
            }
            if (p.weeklyDone != null) {
                if (System.nanoTime() > p.weeklyDeadline ||
                        (p.video != null && p.video.failed())) {
                    p.finishWeekly(false, true);
                    return;
                }
                // alle Frames erfasst -> Ergebnis behalten
                if (p.video != null && p.video.frames() == p.weeklyFrames) {
                    p.finishWeekly(true, true);
                    return;
                }
            }
            // Welt ist weg: im Quiz während eines ausstehenden Sprungs kurz weiterfüttern,
            // sonst gilt der Versuch als fehlgeschlagen; außerhalb des Quiz beenden.
            if (mc.field_71441_e == null && p.t > 0 && (p.weeklyDone == null || p.weeklyScreen != null)) {
                if (p.quizScreen != null) {
                    // In a quiz, the first 5 s keep feeding while the pending jump is still
                    // waiting for a world.
                    if (p.pendingSeek >= 0 && !p.eof && p.t < 5000) {
                        p.t += 50;
                        p.feed(p.t);
                        return;
                    }
                    p.quizScreen.replayFailed();
                    return;
                }
                // Before the recording's join packet (stamped a little after 0 ms) has built the
                // world, it isn't gone yet: keep feeding, unless the file ends without one.
                if (p.worldSeen || p.eof) {
                    p.stop(false);
                    return;
                }
            }
            if (mc.field_71441_e != null) p.worldSeen = true;
            // Photo-Mode: bei Busy Zeit und Kamera einfrieren, sonst frei fliegen
            if (PhotoMode.active()) {
                p.diaryEndAt = 0;
                if (!PhotoMode.valid()) { PhotoMode.close(); return; }
                timer(1);
                if (!p.paused && !PhotoMode.busy()) {
                    p.t = Math.min(p.info.duration, p.t + 50);
                    p.feed(p.t);
                    if (p.t >= p.info.duration) p.paused = true;
                }
                if (!PhotoMode.busy()) p.freeFly(mc); else p.vx = p.vy = p.vz = 0;
                return;
            }
            float sp = p.speedNow();
            // Zeitlupe über den Timer, Zeitraffer über größere Sprünge je Tick
            timer(sp < 1f && !p.paused ? sp : 1);
            boolean settle = p.video != null && (p.warm > 0 || p.holding || p.cardFrames > 0);
            // Montagen schneiden an ihrer Take-Grenze direkt weiter
            if (!settle && p.montagePovCut) {
                p.montagePovCut = false;
                p.nextReel();
                return;
            }
            if (!p.paused && !settle) {
                long before = p.t;
                // Example: speed 4 gives 200 ms per tick; slow speeds still step 50 ms.
                p.t += (long) (50 * Math.max(1, sp));
                if (p.quizScreen != null && p.pendingSeek < 0) p.t = Math.min(p.quizLimit, p.t);
                // auch im Zeitraffer keine Marke übersehen: alle Treffer im Sprung auslösen
                if (p.video != null) for (Object[] m : p.info.marks) {
                    long mt = (Long) m[0];
                    if (mt > before && mt <= p.t && !"D".equals(m[1])) {
                        p.video.impact();
                        // Montagen setzen bei "B"-Marken einen Game-Audio-Cue an diesem Schnittpunkt
                        if (p.editedMontage() && "B".equals(m[1]))
                            p.video.gameAudioCue(p.povSources, mt);
                        if (p.editedMontage()) BwLog.LOG.info("[MontageEdit] hit=" + mt
                                + " output=" + p.video.seconds());
                    }
                }
                // t never goes past the duration once the file has ended.
                if (p.t > p.info.duration && p.eof) p.t = p.info.duration;
            }
            boolean playingToEnd = !p.eof && !p.paused && !settle && p.pendingSeek < 0;
            p.feed(p.t);
            p.checkDiaryEnd(playingToEnd);
            // ausstehenden Sprung erst anwenden, wenn Welt und Spieler da sind
            // und die Replay-Figur existiert oder 3 s verstrichen sind
            if (p.pendingSeek >= 0 && mc.field_71441_e != null && mc.field_71439_g != null
                    && (p.fake != null || p.t > 3000)) p.applyPending(mc);
            if (p.quizScreen != null) {
                // Dateiende vor dem Ziel -> Quiz-Versuch fehlgeschlagen
                if (p.eof && (p.pendingSeek >= 0 || p.t < p.quizLimit)) {
                    p.quizScreen.replayFailed();
                    return;
                }
                if (p.fake != null && p.follow != p.fake) p.followSelf(mc);
                if (p.pendingSeek < 0 && p.t >= p.quizLimit && !p.quizNotified) {
                    p.paused = p.quizNotified = true;
                    p.quizScreen.replayReached();
                }
                return;
            }
            p.tourTick();
            p.partySync();
            // Web and weekly renders refollow the recorder whenever the target is lost.
            if ((webRound >= 0 || p.weeklyDone != null) && p.video != null && mc.field_71441_e != null
                    && (p.follow == null || p.follow.field_70128_L
                    || !mc.field_71441_e.field_73010_i.contains(p.follow))) p.followSelf(mc);
            // Reel-Take endet nach seiner Marke plus Nachlauf
            if (p.reel && p.reelIdx >= 0 && p.reelIdx < p.reelMarks.size() && p.t > (Long) p.reelMarks.get(p.reelIdx)[0]
                    + EchtReplayPlayer.afterMs(p.reelMarks.get(p.reelIdx))) p.nextReel();
            if (p.weeklyDone != null && p.video != null && p.eof && p.paused) {
                p.finishWeekly(false, true);
                return;
            }
            // Reel am Dateiende abschließen; andere Renders am Zeitende, Pfadende oder Dateiende
            if (p.weeklyDone == null && p.video != null && !settle && p.renderMode == 2
                    && p.reel && p.eof && p.paused) p.endReel();
            else if (p.weeklyDone == null && p.video != null && !settle && p.renderMode != 2
                    && (p.t >= p.renderEnd || (p.renderMode == 0 && !p.pathPlaying)
                    || (p.eof && p.paused))) p.finishRender(true);
            // Free flight only runs when no follow, path, director or host camera controls the
            // view.
            if (mc.field_71439_g != null && p.follow == null && !p.pathPlaying && !p.director && !p.followHost) p.freeFly(mc);
            else if (mc.field_71439_g != null) p.vx = p.vy = p.vz = 0;
        }

        @SubscribeEvent
        public void onRender(TickEvent.RenderTickEvent e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            // nach jedem Frame die Film-Terrain-Einstellungen zurücksetzen
            if (e.phase == TickEvent.Phase.END && p != null && p.video != null)
                p.video.restoreFilmTerrain();
            if (p == null || mc.field_71439_g == null || mc.field_71441_e == null) return;
            long now = System.nanoTime();
            // The frame delta is capped at 0.1 s; videos use their fixed frame length instead.
            double dt = p.lastRenderNanos == 0 ? 0.016 : Math.min(0.1, (now - p.lastRenderNanos) / 1e9);
            if (p.video != null) dt = p.video.frameSeconds();
            if (e.phase == TickEvent.Phase.START) {
                FilmActors.clear();
                p.lastRenderNanos = now;
                p.frameDt = dt;
                if (PhotoMode.active()) { PhotoMode.beforeFrame(); return; }
                float pt = e.renderTickTime;
                // vor der Kamera: Zuschauer-Ansicht und Film-Welt vorbereiten
                if (p.video != null) {
                    p.spectate(mc);
                    p.video.prepareFilmWorld(mc);
                }
                p.montageCamera(mc, pt);
                p.montageHudFrame = p.localMontageOverlay() && p.cardFrames == 0
                        && mc.field_71462_r == null;
                if (p.montageNameTags != null) p.montageNameTags.clear();
                // Game-Audio an die interpolierte Replay-Zeit koppeln
                if (p.video != null) p.video.gameAudio(p.povSources,
                        p.t + 50f * Math.max(1f, p.speedNow()) * pt, p.paused ? 0 : p.speedNow());
                // Path time moves between ticks except while paused, warming or holding.
                if (p.pathPlaying) p.pathCamera(mc, p.t
                        + ((!p.paused && (p.video == null || (p.warm <= 0 && !p.holding))) ? 50f * Math.max(1f, p.speedNow()) * pt : 0f));
                else if (p.director && !p.shaderPovFrame) p.directorCamera(mc, pt, dt);
                else if (p.follow == null && mc.field_71462_r == null) { // Z/X neigen die Kamera
                    // Roll changes at 45° per second.
                    if (Keyboard.isKeyDown(Keyboard.KEY_Z)) p.roll -= 45.0 * dt;
                    if (Keyboard.isKeyDown(Keyboard.KEY_X)) p.roll += 45.0 * dt;
                }
                return;
            }
            p.finishShaderPov(mc, e.renderTickTime);
            // Local POV montages draw the compact chat/nametags after the raw renderer.
            if (p.montageHudFrame) {
                p.montageHudFrame = false;
                mc.field_71474_y.field_74319_N = true;
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                if (p.montageNameTags != null) p.montageNameTags.draw(mc, res);
                if (p.montageChat != null) {
                    GlStateManager.func_179094_E();
                    try {
                        GlStateManager.func_179109_b(0f, res.func_78328_b() - 48, 0f);
                        p.montageChat.func_146230_a(mc.field_71456_v.func_73834_c());
                    } finally { GlStateManager.func_179121_F(); }
                }
            }
            // Photo-Mode zeichnet sein Overlay selbst
            if (PhotoMode.active()) { PhotoMode.afterFrame(e.renderTickTime); return; }
            // Kino-Look nur ohne offenes Menü
            boolean free = mc.field_71462_r == null;
            // im Film-Look keine Bars, Filter, Wasserzeichen oder Titel
            boolean film = p.video != null && p.video.filmLook();
            if (free && (p.cinema || p.video != null)) {
                if (Cinema.filter && !film) Cinema.applyFilter(e.renderTickTime);
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                float w = res.func_78326_a(), h = res.func_78328_b();
                // Balken einblenden
                p.barsAmount = (float) Math.min(1, p.barsAmount + p.frameDt * 1.6);
                if (p.bars && !film) {
                    Cinema.bars(w, h, p.barsAmount);
                    // Wasserzeichen nur im Video, nicht im Live-Kino
                    if (p.video != null) Cinema.watermark(w, h);
                }
                // Director-Schnitte blenden ab, bearbeitete Montagen nicht
                if (p.director && !p.editedMontage())
                    Cinema.fade(w, h, p.cine.cutFade(p.t / 1000.0) * 0.85f);
                // kein Titel im Film-Look, bei wartender Tour oder sichtbarem Coach-Panel
                boolean hidePanel = film || (p.tour != null && p.tourWaiting)
                        || (p.panelText != null && p.cardFrames == 0);
                if (!hidePanel) {
                if (p.titleAtT >= 0 && p.titleText != null) {
                    int col = p.tour != null ? 0xFF38BDF8
                            : (p.reelIdx >= 0
                            ? markColor((String) p.reelMarks.get(p.reelIdx)[1])
                            : 0xFF22B8E6);
                    // Montagetitel steht auf einer Video-Uhr, Live-Titel am Abspieltick
                    float age = p.editedMontage() && p.video != null
                            ? (float) (p.video.seconds() - p.montageTitleAt)
                            : (p.t - p.titleAtT) / 1000f;
                    Cinema.title(w, h, p.titleText, p.titleSub, age,
                            p.editedMontage() ? 2.4f : 7.5f, col);
                } else if (p.titleAtT >= 0) {
                    // ohne eigenen Titel: Map und Aufnahmedatum
                    String map = p.info.map.isEmpty() ? "Bed Wars" : p.info.map;
                    String date = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(
                            p.recStart > 0 ? p.recStart : p.info.file.lastModified()));
                    Cinema.title(w, h, map,
                            "\u00a77Bed Wars \u00a78\u00b7 \u00a77" + date + " \u00a78\u00b7 \u00a7bAscend",
                            (p.t - p.titleAtT) / 1000f, 5.5f, 0xFF22B8E6);
                }
                }
                // live die Tour, im Video das Coach-Panel
                if (p.video == null) p.drawTour(w, h);
                else if (p.panelText != null && p.cardFrames == 0) p.drawCoachPanel(w, h);
            } else p.barsAmount = 0f;
            // Intro-/Outro-Karte ersetzt den gesamten Frame, Game-Audio ist stumm
            if (p.video != null && p.cardFrames > 0 && mc.field_71462_r == null) {
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                p.drawCard(res.func_78326_a(), res.func_78328_b());
                p.video.endEffects();
                p.video.gameAudio(Collections.<PovCapture.Source>emptyList(), 0, 1);
                p.video.frame();
                // When a card ends, the next queued card starts; an outro that ends finishes the
                // render.
                if (--p.cardFrames == 0 && !p.cardQueue.isEmpty()) p.nextCard();
                else if (p.cardFrames == 0 && p.cardOutro) {
                    montageList = null; montageVideo = null;
                    p.finishRender(true);
                    return;
                }
            } else if (p.video != null) {
                // Frame zurückhalten, solange die Welt lädt oder ein Menü offen ist
                boolean weekly = p.weeklyDone != null;
                // Frames are held while the video or world warms up or a screen is open. Weekly
                // renders also need their own screen, an accepting encoder and frames still
                // missing.
                boolean hold = p.video.warming() || p.warm > 0
                        || (weekly
                        ? (mc.field_71462_r != p.weeklyScreen || !p.video.acceptsWeeklyFrame()
                        || p.video.frames() >= p.weeklyFrames)
                        : mc.field_71462_r != null);
                if (p.warm > 0) p.warm--;
                p.holding = hold;
                if (!hold) {
                    p.video.frame();
                    // nimmt Weekly keine Frames mehr an, weiter zurückhalten
                    if (weekly && !p.video.acceptsWeeklyFrame()) p.holding = true;
                    // A pending voice line is spoken on the first captured frame after the coach
                    // panel appears.
                    if (p.voicePending && p.panelText != null) { p.voicePending = false; p.video.voice(p.panelText); }
                }
            }
            // Render-Status und Fortschrittsleiste
            if (p.video != null) {
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                // Path renders measure from the path start; the total is at least 1 ms.
                long total = Math.max(1, p.renderEnd - (p.renderMode == 0 ? (long) p.path.start() : 0));
                String s = "\u00a7c\u25cf \u00a7f" + (montageList != null
                        ? tr("Montage ", "Montage ") + (montageIdx + 1) + "/"
                        + montageList.size() + " \u00a78\u00b7 \u00a7f" : "")
                        + tr("Video wird gerendert", "Rendering video")
                        + "  \u00a77" + String.format(java.util.Locale.ROOT, "%.1f s", p.video.seconds())
                        + (p.holding ? " \u00a78\u00b7 " + tr("Welt l\u00e4dt \u2026", "loading world \u2026") : "")
                        + "  \u00a78ESC = " + tr("fertig", "finish");
                float sw = Render.width(s) + 20;
                Render.rounded(res.func_78326_a() / 2f - sw / 2, 6, sw, 16, 8, 0xE00B1422);
                Render.text(s, res.func_78326_a() / 2f - sw / 2 + 10, 10.5f, -1, false);
                if (p.renderMode == 1) {
                    // Example: renderEnd 30000, total 30000, t 15000 gives 0.5.
                    float f = Math.max(0, Math.min(1, 1f - (float) (p.renderEnd - p.t) / total));
                    Render.rect(res.func_78326_a() / 2f - sw / 2 + 8, 20, (sw - 16) * f, 1.5f, 0xFFEF4444);
                }
            }
        }

        @SubscribeEvent
        public void onKey(InputEvent.KeyInputEvent e) {
            EchtReplayPlayer p = cur;
            if (p == null || p.quizScreen != null || !Keyboard.getEventKeyState()) return;
            // M: Replay-Steuerung öffnen (nur ohne Video-Render)
            if (Keyboard.getEventKey() == Keyboard.KEY_M && p.video == null) {
                Minecraft.func_71410_x().func_147108_a(new EchtReplayScreen.Controls());
                return;
            }
            p.key(Keyboard.getEventKey());
        }

        @SubscribeEvent
        public void onMouse(MouseEvent e) {
            EchtReplayPlayer p = cur;
            if (p != null && p.quizScreen != null) return;
            Minecraft mc = Minecraft.func_71410_x();
            // Mittelklick: Party-Ping
            if (p != null && e.button == 2 && e.buttonstate && mc.field_71462_r == null) {
                p.partyPing();
                e.setCanceled(true);
                return;
            }
            // Mausrad: mit Strg das Sichtfeld, sonst das Kamera-Tempo
            if (p != null && e.dwheel != 0 && mc.field_71462_r == null) {
                boolean ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
                if (ctrl) {
                    float base = p.fov > 0 ? p.fov : mc.field_71474_y.field_74334_X;
                    p.fov = Math.max(15, Math.min(120, base - Integer.signum(e.dwheel) * 4));
                } else {
                    p.camSpeed = Math.max(0.1, Math.min(8, p.camSpeed * (e.dwheel > 0 ? 1.25 : 0.8)));
                }
                e.setCanceled(true); // nicht zugleich die Hotbar durchschalten
            }
        }

        @SubscribeEvent
        public void onFov(EntityViewRenderEvent.FOVModifier e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            if (p != null && p.fov > 0 && mc.func_175606_aa() == mc.field_71439_g) e.setFOV(p.fov);
        }

        @SubscribeEvent
        public void onCamera(EntityViewRenderEvent.CameraSetup e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            if (p == null || p.roll == 0 || mc.func_175606_aa() != mc.field_71439_g) return;
            e.roll = p.roll; // Dutch-Angle
        }

        @SubscribeEvent
        public void onGui(GuiOpenEvent e) {
            EchtReplayPlayer p = cur;
            // While the quiz is open and no seek is pending, only the quiz screen may open.
            if (p != null && p.quizScreen != null && p.pendingSeek < 0 && e.gui != p.quizScreen) {
                e.setCanceled(true); return;
            }
            if (PhotoMode.active()) { // Esc opens the photo screen; any other screen ends photo mode
                if (e.gui instanceof GuiIngameMenu) { e.gui = new PhotoScreen(); return; }
                if (e.gui != null && !(e.gui instanceof PhotoScreen)) PhotoMode.close();
            }
            if (p != null && p.weeklyDone != null && p.weeklyScreen != null && e.gui != p.weeklyScreen) {
                e.setCanceled(true);  // only the weekly summary screen may open meanwhile
                return;
            }
            if (p != null && p.video != null && e.gui instanceof GuiIngameMenu) {
                e.setCanceled(true);       // ESC ends the render and keeps what's done
                p.finishRender(true);
            }
        }

        /** Draws world overlays: montage block breaks and name tags, photo name, highlights, path preview and pings. */
        @SubscribeEvent
        public void onWorld(RenderWorldLastEvent e) {
            EchtReplayPlayer p = cur;
            if (p != null && p.shaderPovFrame) p.blockBreak.draw(Minecraft.func_71410_x(), p.video.montageShader());
            if (p != null && p.montageHudFrame) {
                if (p.montageNameTags == null) p.montageNameTags = new ReplayNameTags();
                p.montageNameTags.collect(Minecraft.func_71410_x(), e.partialTicks, p.shaderPovFrame ? p.fake : null);
            }
            if (p != null && p.quizScreen != null) return;    // clean world while quizzing
            if (p != null && PhotoMode.active()) { p.photoName(e.partialTicks); return; }
            // Skipped while a weekly summary is being captured.
            if (p != null && p.weeklyDone == null && !PhotoMode.active()) {
                p.drawHighlights(e.partialTicks);
                p.drawPathPreview();      // camera path floating in the world
                p.drawPings(e.partialTicks); // watch-party pings
            }
        }

        /** While the quiz is open, the HUD is skipped. */
        @SubscribeEvent
        public void onQuizOverlay(RenderGameOverlayEvent.Pre e) {
            if (cur != null && cur.quizScreen != null && e.type == RenderGameOverlayEvent.ElementType.ALL) {
                Minecraft.func_71410_x().field_71460_t.func_78478_c();
                e.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onOverlay(RenderGameOverlayEvent.Post e) {
            EchtReplayPlayer p = cur; Minecraft mc = Minecraft.func_71410_x();
            // Photo mode owns the whole screen — the controls bar stays hidden.
            if (PhotoMode.active()) return;
            if (p == null || e.type != RenderGameOverlayEvent.ElementType.ALL
                    || mc.field_71462_r instanceof EchtReplayScreen.Controls || p.cinema
                    || p.video != null) return; // cinema + rendering: recording-clean
            p.drawBar(new ScaledResolution(mc), -1, -1);
        }
    }

    /**
     * Two triangles form a diamond of radius r around the centre.
     */
    private static void diamond(float cx, float cy, float r, int c) {
        Render.triangle(cx, cy - r, cx - r, cy, cx + r, cy, c);
        Render.triangle(cx - r, cy, cx, cy + r, cx + r, cy, c);
    }

    /**
     * Loads once, on first need. The offset is the round's start within the recording in seconds;
     * the turning point comes from the archive when it can be loaded.
     */
    private void loadFightTimeline() {
        if (loadedFightTimeline) return;
        loadedFightTimeline = true;
        Replay3D data = RoundArchive.loadReplay(info.round);
        if (data == null || data.combat == null || data.combat.fights().isEmpty()) return;
        fightOffset = (info.round - info.start) / 1000f;
        RoundArchive.Loaded loaded = RoundArchive.load(info.round);
        RoundTurn.Mark turn = loaded == null ? null
                : RoundTurn.analyse(loaded.round, data).turn;
        fightTimeline = new FightTimeline(data.combat, turn == null ? -1 : turn.sec);
    }

    /**
     * Hit zones are only registered in live mode (mx ≥ 0).
     */
    private void button(String s, float x, float y, float w, float h, boolean on, int mx, int my, Runnable act) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        Render.rounded(x, y, w, h, h / 2, on ? 0xFF2563EB : hov ? 0xD0334155 : 0xB0111827);
        Render.centered(s, x + w / 2, y + (h - 8) / 2f + 0.5f, -1);
        if (mx >= 0) ui.add(new Object[]{x, y, w, h, act});
    }

    private float bw(String s) {
        return Render.width(s) + 14;
    }

    /** Draws the whole player bar; mouse -1,-1 = overlay only (no hit zones). */
    public void drawBar(ScaledResolution res, int mx, int my) {
        ui.clear();
        float w = res.func_78326_a(), h = res.func_78328_b();
        boolean live = mx >= 0;
        // Buttons are laid out right to left and wrap into a new row below when a row
        // runs out of room, so none runs off the screen edge.
        if (live) {
            Render.gradientV(0, 0, w, 30, 0xC0000000, 0);
            Render.text("\u00a7c\u25CF \u00a7f\u00A7lEcht-Replay \u00a78\u00b7 \u00a77" + (info.map.isEmpty() ? "Bedwars" : info.map), 10, 9, -1, false);
            float x = w - 8;
            List<String> labelList = new ArrayList<>(Arrays.asList(
                    "\u00a7h" + tr("Verlassen", "Leave"), (partyCode != null ? "\u00a7g" + tr("Gemeinsam ", "Together ") + partyCode : "\u00a7b" + tr("Gemeinsam", "Together")), "\u00a7d\u25CF " + tr("Video", "Video"), "\u00a76\u2605 " + tr("Film", "Reel"), tr("Kino-Kamera", "Cine camera"), tr("Kino", "Cinema"),
                    tr("Filter", "Filter"), tr("Pfad", "Path"), tr("Fahrt \u25B6", "Path \u25B6"), "+ " + tr("Punkt", "Point")));
            List<Boolean> onList = new ArrayList<>(Arrays.asList(false, partyCode != null, false, reel, director, cinema, Cinema.filter, preview, pathPlaying, false));
            List<Runnable> actList = new ArrayList<>(Arrays.asList(
                    (Runnable) () -> stop(true), (Runnable) this::hostParty, (Runnable) () -> Minecraft.func_71410_x().func_147108_a(new EchtReplayScreen.RenderSetup()), (Runnable) () -> {
                Minecraft.func_71410_x().func_147108_a(null);
                if (reel) endReel(); else startReel();
            },
                    (Runnable) this::toggleDirector, (Runnable) () -> {
                setCinema(!cinema);
                Minecraft.func_71410_x().func_147108_a(null);
            }, (Runnable) () -> Cinema.filter = !Cinema.filter, (Runnable) () -> preview = !preview,
                    (Runnable) () -> {
                Minecraft.func_71410_x().func_147108_a(null);
                playPath();
            }, (Runnable) this::addKey));
            labelList.add(tr("Fehler trainieren", "Practice mistake")); onList.add(false); actList.add((Runnable) this::practiceMenu);
            if (partyCode != null) {
                if (partyHost) {
                    labelList.add("\u00a7b+ " + tr("Freunde", "Friends")); onList.add(false);
                    actList.add((Runnable) () -> Minecraft.func_71410_x().func_147108_a(new WatchPartyInviteScreen(Minecraft.func_71410_x().field_71462_r, partyCode)));
                } else {
                    labelList.add((followHost ? "\u00a7g\u25CF " : "\u00a77\u25CB ") + tr("Gastgeber folgen", "Follow host")); onList.add(followHost);
                    actList.add((Runnable) () -> followHost = !followHost);
                }
                labelList.add("\u00a7e\u263A " + tr("Reaktion", "React")); onList.add(false);
                actList.add((Runnable) this::partyReact);
            }
            String[] labels = labelList.toArray(new String[0]);
            boolean[] on = new boolean[onList.size()];
            for (int i = 0; i < on.length; i++) on[i] = onList.get(i);
            Runnable[] acts = actList.toArray(new Runnable[0]);
            float row = 6;
            for (int i = 0; i < labels.length; i++) {
                float bwid = bw(labels[i]);
                // A row that would reach the title moves down 20 px and starts at the right again.
                if (x - bwid < Render.width("Echt-Replay \u00b7 ") + 80) { x = w - 8; row += 20; } // row full → next row
                x -= bwid;
                button(labels[i], x, row, bwid, 16, on[i], mx, my, acts[i]);
                x -= 4;
            }
        }
        // Bottom: transport + speed + time + camera readout
        float y0 = h - 60;
        Render.gradientV(0, y0 - 14, w, 14, 0, 0x99000000);
        Render.rect(0, y0, w, 60, 0xCC05080F);
        float x = 8, by = y0 + 5;
        if (live) {
            button("\u25C0\u25C0", x, by, 22, 16, false, mx, my, () -> jumpMark(-1));
            x += 24;
            button(paused ? "\u25B6" : "\u275A\u275A", x, by, 26, 16, !paused, mx, my, this::togglePause);
            x += 28;
            button("\u25B6\u25B6", x, by, 22, 16, false, mx, my, () -> jumpMark(1));
            x += 28;
        } else {
            Render.text(paused ? "\u00a7e\u275A\u275A" : "\u00a7g\u25B6", x, by + 4, -1, false);
            x += 16;
        }
        Render.text("\u00a77" + tr("Tempo", "Speed"), x, by + 4, -1, false);
        x += Render.width(tr("Tempo", "Speed")) + 6;
        for (int i = 0; i < SPEEDS.length; i++) {
            final int si = i;
            float sx = x + i * 9;
            boolean act = i == speed;
            Render.rounded(sx, by + 4, 7, 8, 2, act ? 0xFF22B8E6 : (i < speed ? 0xFF2F6FE0 : 0x40FFFFFF));
            if (live) ui.add(new Object[]{sx - 1f, by, 9f, 16f, (Runnable) () -> speed = si});
        }
        x += SPEEDS.length * 9 + 4;
        // Whole speeds show without decimals, for example "1", otherwise "0.25".
        String sp = SPEEDS[speed] == (int) SPEEDS[speed] ? String.valueOf((int) SPEEDS[speed]) : String.valueOf(SPEEDS[speed]);
        Render.text("\u00a7b" + sp + "\u00d7" + (speedNow() < SPEEDS[speed] ? " \u00a7d" + tr("Zeitlupe", "slow-mo") : ""), x, by + 4, -1, false);
        x += Render.width(sp + "\u00d7 Zeitlupe") + 10;
        Render.text("\u00a7f" + time(t) + " \u00a78/ \u00a77" + time(info.duration), x, by + 4, -1, false);
        // Camera status (right side)
        String cam = director ? "\u00a7d" + tr("Kino-Kamera", "Cine camera") + " \u00a78\u00b7 \u00a7f" + cine.shotName(Lang.english()) + (followName().isEmpty() ? "" : " \u00a78\u00b7 \u00a77" + followName()) :
                (pathPlaying ? "\u00a7e" + tr("Kamerafahrt l\u00e4uft", "Camera path playing") : follow != null ? "\u00a77" + tr("folgt ", "following ") + "\u00a7f" + followName()
                : "\u00a77" + tr("freie Kamera", "free camera") + " \u00a78\u00b7 \u00a77" + tr("Tempo ", "speed ") + "\u00a7f" + String.format(Locale.ROOT, "%.1f", camSpeed)
                + (fov > 0 ? " \u00a78\u00b7 \u00a77FOV \u00a7f" + (int) fov : "") + (Math.abs(roll) > .5 ? " \u00a78\u00b7 \u00a77" + tr("Neigung ", "roll ") + "\u00a7f" + (int) roll + "\u00b0" : ""));
        if (partyCode != null) {
            WatchParty.State ps = partyState;
            cam = "\u00a7g\u25CF \u00a7f" + partyCode + " \u00a78\u00b7 \u00a77" + (partyHost ? tr("du leitest", "you lead") : tr("folgst ", "following ") + (ps == null ? "\u2026" : ps.host))
                    + (ps == null ? "" : " \u00a78\u00b7 \u00a77" + ps.members.size() + tr(" dabei", " watching"))
                    + " \u00a78\u00b7 \u00a77" + tr("Mausrad-Klick = Markierung", "middle click = marker");
        }
        Render.text(cam, w - 8 - Render.width(cam), by + 4, -1, false);
        if (partyCode != null) drawReactions(w, y0);
        // Timeline with coloured event markers
        tlX = 10;  tlW = w - 20; tlY = y0 + 27;
        Render.rounded(tlX, tlY, tlW, 5, 2.5f, 0x40FFFFFF);
        float frac = info.duration <= 0 ? 0 : Math.min(1f, t / (float) info.duration);
        Render.rounded(tlX, tlY, Math.max(5, tlW * frac), 5, 2.5f, 0xFF22B8E6, 0xFF2F6FE0);
        String hover = null;
        for (Object[] m : info.marks) {
            // Marks are placed by time share. Example: a mark at 30000 of 60000 on a 400 px
            // timeline sits 200 px in.
            float mx2 = tlX + tlW * (long) m[0] / Math.max(1, info.duration);
            boolean big = "F".equals(m[1]) || "B".equals(m[1]) || "L".equals(m[1]);
            Render.rect(mx2 - (big ? 1.5f : 1), tlY - (big ? 4 : 3), big ? 3 : 2, big ? 13 : 11, markColor((String) m[1])); // F, B and L marks drawn larger
            if (mx >= mx2 - 3 && mx <= mx2 + 3 && my >= tlY - 6 && my <= tlY + 11)
                hover = time((long) m[0]) + " \u00b7 " + m[2];
        }
        // Turn marks — a diamond for 'W', otherwise a triangle atop the timeline; near playback a panel pops up.
        Object[] active = null;
        for (Object[] m : turnMarks) {
            long ms = (long) m[0];
            float qx = tlX + tlW * ms / Math.max(1, info.duration);
            boolean turnMark = (char) m[1] == 'W';
            if (turnMark) diamond(qx, tlY - 7, 5, 0xFFFACC15); else Render.triangle(qx, tlY - 3, qx - 3.5f, tlY - 9, qx + 3.5f, tlY - 9, 0xFFEF4444);
            if (mx >= qx - 4 && mx <= qx + 4 && my >= tlY - 13 && my <= tlY) hover = m[2] + " \u00b7 " + m[3];
            // A mark is active from 1.5 s before to 7 s after its time; a 'W' mark wins over
            // others.
            if (t >= ms - 1500 && t <= ms + 7000 && (active == null || turnMark)) active = m;
        }
        if (active != null && video == null && (fightTimeline == null || !fightTimeline.showing())) {
            boolean turnMark = (char) active[1] == 'W';
            String head = (turnMark ? "\u00a7e\u00a7l" : "\u00a7h\u00a7l") + active[2], body = "\u00a7f" + active[3];
            float cw = Math.min(w - 40, Math.max(Render.width(head), Math.min(380, Render.width(body))) + 20);
            List<String> lines = Render.wrap(body, (int) cw - 20);
            float ch = 18 + lines.size() * 11, cy = tlY - 18 - ch;
            Render.rounded(w / 2 - cw / 2, cy, cw, ch, 6, 0xE60B1422);
            Render.rect(w / 2 - cw / 2, cy, 3, ch, turnMark ? 0xFFFACC15 : 0xFFEF4444);
            Render.text(head, w / 2 - cw / 2 + 10, cy + 5, -1, false);
            for (int i = 0; i < lines.size(); i++) Render.text(lines.get(i), w / 2 - cw / 2 + 10, cy + 17 + i * 11, -1, false);
        }
        // Camera keys — diamonds on their own row.
        keyY = y0 + 39;
        Render.rounded(tlX, keyY, tlW, 10, 3, 0x30FFFFFF);
        Render.text("\u00a78" + tr("Kamerapunkte", "Camera points"), tlX + 4, keyY + 1.5f, -1, false);
        if (path.size() >= 2) { // path span marker
            float a = tlX + (float) (tlW * path.start() / Math.max(1, info.duration));
            float b = tlX + (float) (tlW * path.end() / Math.max(1, info.duration));
            Render.rounded(a, keyY + 3, Math.max(2, b - a), 4, 2, 0x80FACC15);
        }
        for (int i = 0; i < path.size(); i++) {
            float kx = tlX + (float) (tlW * path.keys.get(i)[0] / Math.max(1, info.duration));
            boolean sel = i == path.selected;
            diamond(kx, keyY + 5, sel ? 5 : 4, sel ? 0xFFFFFFFF : 0xFFFACC15);
            if (mx >= kx - 4 && mx <= kx + 4 && my >= keyY && my <= keyY + 10)
                hover = tr("Kamerapunkt ", "Camera point ") + (i + 1) + " \u00b7 " + time((long) path.keys.get(i)[0]) + " \u00b7 "
                        + tr("Klick = hin, ziehen = verschieben, Rechtsklick = l\u00f6schen", "click = go, drag = move, right click = delete");
        }
        // Playhead + optional hover tooltip with the target time.
        float hx = tlX + tlW * frac;
        Render.rect(hx - 0.5f, tlY - 5, 1, keyY + 12 - (tlY - 5), 0xCCFFFFFF);
        Render.circle(hx, tlY + 2.5f, 4, -1);
        // When nothing else is under the mouse, the hover shows the time at the cursor.
        if (live && mx >= tlX && mx <= tlX + tlW && my >= tlY - 6 && my <= keyY + 11 && hover == null) {
            long at = (long) ((mx - tlX) / tlW * info.duration);
            hover = time(at);
        }
        if (hover != null) {
            Render.rounded(mx - Render.width(hover) / 2f - 4, tlY - 20, Render.width(hover) + 8, 12, 3, 0xEE101820);
            Render.text("\u00a7f" + hover, mx - Render.width(hover) / 2f, tlY - 18, -1, false);
        }
        // Hints
        if (live && video == null && info.round > 0) loadFightTimeline(); // lazy — needs the Replay3D
        String fightHint = live && fightTimeline != null ? tr("Kampfmarke anklicken \u00b7 ", "Click fight marker \u00b7 ") : "";
        String hint = "\u00a78" + fightHint + (live ? tr("P Foto \u00b7 Enter Pause \u00b7 \u2190/\u2192 Spulen \u00b7 K Punkt \u00b7 J Fahrt \u00b7 Entf Punkt l\u00f6schen \u00b7 F Kino \u00b7 L Kino-Kamera \u00b7 G Filter \u00b7 O Pfad \u00b7 Rad Tempo \u00b7 Strg+Rad FOV \u00b7 Z/X neigen \u00b7 R gerade",
                "P photo \u00b7 Enter pause \u00b7 \u2190/\u2192 seek \u00b7 K point \u00b7 J path \u00b7 Del delete point \u00b7 F cinema \u00b7 L cine camera \u00b7 G filter \u00b7 O path \u00b7 wheel speed \u00b7 Ctrl+wheel FOV \u00b7 Z/X roll \u00b7 R level")
                : tr("P Foto \u00b7 M Steuerung \u00b7 K Punkt \u00b7 J Fahrt \u00b7 F Kino \u00b7 L Kino-Kamera \u00b7 N Spieler \u00b7 B frei \u00b7 ,/. Moment", "P photo \u00b7 M controls \u00b7 K point \u00b7 J path \u00b7 F cinema \u00b7 L cine camera \u00b7 N player \u00b7 B free \u00b7 ,/. moment"));
        Render.text(Render.trim(hint, (int) (w - 16)), 8, y0 + 51, -1, false);
        if (live && video == null && fightTimeline != null)
            fightTimeline.draw(tlX, tlY + 8, tlW, info.duration / 1000f, fightOffset, t / 1000f, (int) w, y0 - 5);
    }

    /**
     * Pauses, seeks to the fight time but not before the first camera position, and reopens the
     * controls if they are not open.
     */
    private void seekFight(double seconds) {
        paused = true;
        seek(Math.max(firstReadyAt, Math.round(seconds * 1000.0)));
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != null && mc.field_71439_g != null
                && !(mc.field_71462_r instanceof EchtReplayScreen.Controls)) {
            mc.func_147108_a(new EchtReplayScreen.Controls());
        }
    }

    /** Klick im Player. Liefert true, wenn etwas getroffen wurde. */
    public boolean click(int mx, int my, int button) {
        // Kampf-Zeitleiste: Klick springt zur Stelle
        if (button == 0 && fightTimeline != null
                && fightTimeline.click(mx, my, this::seekFight)) return true;
        // Plan-Modus: Keyframe per Klick greifen + per Drag in der Zeit verschieben
        if (my >= keyY - 1 && my <= keyY + 11 && mx >= tlX - 4 && mx <= tlX + tlW + 4) {
            int hit = -1;
            for (int i = 0; i < path.size(); i++) {
                float kx = tlX + (float) (tlW * path.keys.get(i)[0] / Math.max(1L, info.duration));
                if (Math.abs(mx - kx) <= 5) hit = i;
            }
            // Right click deletes the key; left click selects it and starts a drag.
            if (hit >= 0 && button == 1) { path.remove(hit); return true; }
            if (hit >= 0) {
                path.selected = hit;
                dragKey = hit; dragMode = 2; dragStartX = mx;
                return true;
            }
            // A click on an empty spot of the key row seeks there.
            seek((long) (((mx - tlX) / tlW) * info.duration)); return true;
        }
        if (my >= tlY - 6 && my <= tlY + 11 && mx >= tlX - 4 && mx <= tlX + tlW + 4) {
            dragMode = 1; // Abspiel-Playhead
            seek((long) (Math.max(0, Math.min(1, (mx - tlX) / tlW)) * info.duration));
            return true;
        }
        for (int i = ui.size() - 1; i >= 0; i--) {   // oberstes zuerst
            Object[] u = ui.get(i);
            float x = (Float) u[0], y = (Float) u[1], w = (Float) u[2], h = (Float) u[3];
            if (mx >= x && mx < x + w && my >= y && my < y + h) {
                ((Runnable) u[4]).run();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the key in time only after 2 px of movement; the index is read again because moving
     * can reorder the keys.
     */
    public void drag(int mx, int my) {
        if (dragMode == 2 && dragKey >= 0 && Math.abs(mx - dragStartX) > 2) {
            path.moveTime(dragKey, Math.max(0, Math.min(1, (mx - tlX) / tlW)) * info.duration);
            dragKey = path.selected; // Sortierung kann Index ändern
        }
    }

    /**
     * A key press without dragging jumps to that key; a playhead drag seeks where it was released.
     */
    public void release(int mx, int my) {
        if (dragMode == 1) seek((long) (Math.max(0, Math.min(1, (mx - tlX) / tlW)) * info.duration));
        else if (dragMode == 2 && dragKey >= 0 && Math.abs(mx - dragStartX) <= 2) jumpToKey(dragKey);
        dragMode = 0; dragKey = -1;
    }

    // ── Debug-API ───────────────────────────────────────────────────

    public static void debugStart(File f) {
        // Starts every listed recording whose file matches; each start replaces the one before.
        for (EchtReplay.Info i : EchtReplay.list()) if (i.file.equals(f)) start(i);
    }

    /**
     * Places 5 keys 70° apart on a circle of radius 7 around the fake body, 2 s apart and 2 blocks
     * up, all looking at it; the middle key has a roll of 8°.
     */
    public static String debugPath() {
        EchtReplayPlayer p = cur;
        if (p == null || p.fake == null) return "kein Replay";
        p.path.clear();
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(i * 70);
            // Punkte auf einem Kreis (Radius 7) um den Spieler, Blick jeweils zum Spieler
            double x = p.fake.field_70165_t - Math.sin(a) * 7, z = p.fake.field_70161_v + Math.cos(a) * 7;
            double yaw = Math.toDegrees(Math.atan2(-(p.fake.field_70165_t - x), p.fake.field_70161_v - z));
            p.path.add(p.t + i * 2000, x, p.fake.field_70163_u + 2, z, yaw, 15, i == 2 ? 8 : 0, 0, 1);
        }
        return p.path.size() + " Punkte";
    }

    public static void debugCinema(boolean cinema, boolean director) {
        EchtReplayPlayer p = cur; if (p == null) return;
        p.setCinema(cinema);
        if (p.director != director) p.toggleDirector();
        p.paused = false;
    }

    public static String debugState() {
        EchtReplayPlayer p = cur; if (p == null) return "kein Replay";
        return "t=" + p.t + " tour=" + p.tourIdx + (p.tour == null ? "" : "/" + p.tour.size() + (p.tourWaiting ? " wartet" : ""))
            + " film=" + p.reelIdx + "/" + p.reelMarks.size() + " titel=" + p.titleText
            + " kino=" + p.cinema + " regie=" + p.director
            + " shot=" + p.cine.shotName(false) + " fahrt=" + p.pathPlaying + " punkte=" + p.path.size()
            + " video=" + (p.video != null ? p.video.frames() + " Bilder" : "-") + " fov=" + p.fov + " roll=" + p.roll;
    }

    public static void debugReel() { EchtReplayPlayer p = cur; if (p != null) p.startReel(); }

    /**
     * Builds a two-stop tour from the first recording's first two marks, with fixed review texts.
     */
    public static String debugTour() {
        List<EchtReplay.Info> all = EchtReplay.list();
        if (all.isEmpty() || all.get(0).marks.size() < 2) return "keine Aufnahme mit Momenten";
        EchtReplay.Info i = all.get(0);
        List<JarvisReview.Stop> st = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            long ms = (Long) i.marks.get(k)[0];
            st.add(new JarvisReview.Stop(ms / 1000f, "Tod " + (k + 1) + ": " + i.marks.get(k)[2],
                "Hier standest du zu offen auf der Brücke. Nächstes Mal vorher einen Block hinter dich setzen"
                    + " oder zurückweichen, bevor der Gegner da ist.", ""));
        }
        startTour(i, st, 0, false, 0L);
        return st.size() + " Halte";
    }

    /** Test-Clip aus der ersten Aufnahme abspielen. */
    public static boolean debugClips() {
        // Plays the first recording's first mark as a single clip.
        List<EchtReplay.Info> all = EchtReplay.list();
        if (all.isEmpty() || all.get(0).marks.isEmpty()) return false;
        EchtReplay.Info i = all.get(0);
        List<Object[]> items = new ArrayList<>();
        items.add(new Object[] { i, i.marks.get(0)[0], "Test-Clip " + i.marks.get(0)[2] });
        return startClips(items);
    }

    /** Watch-Party prüfen: aktuellen Stand (Server-Zeit der Party) als Text. */
    public static String debugParty() {
        EchtReplayPlayer p = cur; if (p == null) return "kein Replay";
        WatchParty.State s = p.partyState;
        return "code=" + p.partyCode + " host=" + p.partyHost + " t=" + p.t
            + (s == null ? " (kein Stand)" : " server-t=" + s.t + " pause=" + s.paused
                + " dabei=" + s.members + " markierungen=" + s.pings.size());
    }

    /** Für das laufende Replay eine Party eröffnen. */
    public static void debugHost() {
        if (cur != null) cur.hostParty();
    }

    /** Markierung in der laufenden Party setzen. */
    public static void debugPing(double x, double y, double z) {
        if (cur != null && cur.partyCode != null) cur.partyPing();
    }

    /** Reaktion in der laufenden Party senden. */
    public static String debugReact() {
        if (cur != null && cur.partyCode != null) {
            cur.partyReact();
            return "gesendet";
        }
        return "keine Party";
    }

    /** Dem Host folgen an/aus; liefert den neuen Zustand. */
    public static boolean debugFollowToggle() {
        if (cur == null) return false;
        cur.followHost = !cur.followHost;
        return cur.followHost;
    }

    /** Spieler in die laufende Party einladen. */
    public static void debugInvite(String name) {
        if (cur != null && cur.partyCode != null) WatchParty.invite(cur.partyCode, name, ok -> {});
    }

    /** Monatsrückblick als Replay: Startzeile. */
    public static String debugMonthly() { return startMonthly(); }

    /** Fehler-Coach als Replay: Startzeile. */
    public static String debugCoach() { return startCoach(); }

    /** Montage aus dem Recorder starten. */
    public static boolean debugMontage(int n) { return startMontage(n); }

    /** Film rendern (60 fps). */
    public static boolean debugRender(int mode, int seconds) {
        EchtReplayPlayer p = cur;
        // Only with a live player; renders at 60 fps.
        return p != null && p.startRender(mode, seconds, 60);
    }
}
