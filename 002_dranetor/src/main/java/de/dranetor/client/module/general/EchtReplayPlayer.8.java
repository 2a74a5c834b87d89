package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.QuizScreen;
import de.dranetor.client.gui.Render;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Replay playback, camera and video rendering. Only one player is active at a time, held in cur.
 */
public final class EchtReplayPlayer {
    /**
     * Every handler reads this once into a local and does nothing while it is null.
     */
    private static EchtReplayPlayer cur;
    private final EchtReplay.Info info;
    private long recStart;
    private boolean eof;
    private long diaryEndAt;
    private EntityOtherPlayerMP fake;
    private boolean shaderPovFrame;
    private GuiNewChat montageChat;
    private ReplayNameTags montageNameTags;
    private boolean montageHudFrame;
    long t;
    boolean paused;
    final CameraPath path = new CameraPath();
    boolean pathPlaying;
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
    boolean cinema;
    boolean bars = true;
    private float barsAmount;
    /**
     * -1 means no title is showing.
     */
    private long titleAtT = -1L;
    boolean director;
    final CineDirector cine = new CineDirector();
    private VideoRender video;
    private int renderMode;
    private int warm;
    private boolean holding;
    private long renderEnd;
    private Consumer<File> weeklyDone;
    private GuiScreen weeklyScreen;
    private QuizScreen quizScreen;
    private long quizLimit;
    private boolean quizNotified;
    private long weeklyDeadline;
    private int weeklyFrames;
    /**
     * -1 means no seek is pending.
     */
    private long pendingSeek = -1L;
    boolean reel;
    /**
     * -1 means no reel take is active.
     */
    private int reelIdx = -1;
    private final List<Object[]> reelMarks = new ArrayList<>();
    private String titleText;
    private String titleSub;
    private List<JarvisReview.Stop> tour;
    private boolean tourWaiting;
    private static List<EchtReplay.Info> montageList;
    private static int montageIdx;
    private static VideoRender montageVideo;
    private final List<String[]> cardQueue = new ArrayList<>();
    private String panelText;
    private boolean voicePending;
    /**
     * -1 means no web round. Any value of 0 or more enables the web-round paths.
     */
    private static long webRound = -1L;
    private boolean montagePovCut;
    private List<PovCapture.Source> povSources = Collections.emptyList();
    private double montageTitleAt;
    private int cardFrames;
    private boolean cardOutro;
    private String partyCode;
    boolean followHost;

    /**
     * Forge handlers that drive the active player from client ticks, render ticks and input.
     */
    public static final class Events {
        /** Blendet das HUD in Shader-POV- und Montage-HUD-Frames aus. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void hideReplayPovOverlay(RenderGameOverlayEvent.Pre e) {
            // Only the ALL element is canceled, which suppresses the whole overlay for that frame.
            if (cur != null && (cur.shaderPovFrame || cur.montageHudFrame) &&
                    e.type == RenderGameOverlayEvent.ElementType.ALL) e.setCanceled(true);
        }

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void actorBegin(RenderPlayerEvent.Pre e) { FilmActors.begin(e.entityPlayer); }

        /**
         * Runs last and also sees canceled events, so a Pre that another handler canceled still
         * closes the FilmActors.begin made at HIGH. The Post handler below would not pair it in
         * that case.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void actorCanceled(RenderPlayerEvent.Pre e) {
            if (e.isCanceled()) FilmActors.end(e.entityPlayer);
        }

        /**
         * Runs first on Post, also for canceled events, so every begin from actorBegin gets its
         * matching end.
         */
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
            // In the quiz, both the player's own replay figure and every entity that is not an
            // EntityOtherPlayerMP lose their name tags.
            if (quizCamera && (e.entity == p.fake || !(e.entity instanceof EntityOtherPlayerMP))) {
                e.setCanceled(true);
                return;
            }
            if (p != null && p.weeklyDone != null) { e.setCanceled(true); return; }
            if (PhotoMode.hideName(e.entity)) { e.setCanceled(true); return; }
            if (p != null && p.video != null && p.video.filmLook()) { e.setCanceled(true); return; }
            boolean party = p != null && p.partyCode != null;
            // Anonymity only applies to EntityPlayer, and only with a web round (webRound >= 0) or
            // a party code.
            if ((webRound >= 0 || party) && AscendWeb.ANON.on()
                    && e.entity instanceof EntityPlayer) e.setCanceled(true);
        }

        /**
         * Each START tick advances replay time by 50 ms times the fast-forward factor.
         */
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
                // weeklyDeadline is compared with System.nanoTime(), so it must be set in that
                // clock's units.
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
                    // Keeps feeding in 50 ms steps for at most 5000 ms of replay time (100 ticks)
                    // while a seek is pending and the file is not at its end.
                    if (p.pendingSeek >= 0 && !p.eof && p.t < 5000) {
                        p.t += 50;
                        p.feed(p.t);
                        return;
                    }
                    p.quizScreen.replayFailed();
                    return;
                }
                p.stop(false);
                return;
            }
            // Photo-Mode: bei Busy Zeit und Kamera einfrieren, sonst frei fliegen
            if (PhotoMode.active()) {
                p.diaryEndAt = 0;
                if (!PhotoMode.valid()) { PhotoMode.close(); return; }
                timer(1);
                if (!p.paused && !PhotoMode.busy()) {
                    // One client tick moves photo mode 50 ms, clamped to info.duration. Reaching
                    // the end pauses playback.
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
            // While the video warms up, holds a frame or shows cards, replay time stands still and
            // montage cuts wait.
            boolean settle = p.video != null && (p.warm > 0 || p.holding || p.cardFrames > 0);
            // Montagen schneiden an ihrer Take-Grenze direkt weiter
            if (!settle && p.montagePovCut) {
                p.montagePovCut = false;
                p.nextReel();
                return;
            }
            if (!p.paused && !settle) {
                long before = p.t;
                // Math.max keeps at least 50 ms per tick, because slow motion comes from
                // timer(sp). For example, sp = 4 gives 200 ms per tick, and sp = 0.5 stays at 50
                // ms with the timer halved.
                p.t += (long) (50 * Math.max(1, sp));
                // Without a pending seek, quiz playback never passes quizLimit.
                if (p.quizScreen != null && p.pendingSeek < 0) p.t = Math.min(p.quizLimit, p.t);
                // auch im Zeitraffer keine Marke übersehen: alle Treffer im Sprung auslösen
                if (p.video != null) for (Object[] m : p.info.marks) {
                    long mt = (Long) m[0];
                    // The window is (before, t], so a mark at exactly 'before' fires in the
                    // previous tick and not twice. "D" marks never trigger an impact.
                    if (mt > before && mt <= p.t && !"D".equals(m[1])) {
                        p.video.impact();
                        // Montagen setzen bei "B"-Marken einen Game-Audio-Cue an diesem Schnittpunkt
                        if (p.editedMontage() && "B".equals(m[1]))
                            p.video.gameAudioCue(p.povSources, mt);
                        if (p.editedMontage()) BwLog.LOG.info("[MontageEdit] hit=" + mt
                                + " output=" + p.video.seconds());
                    }
                }
                // Time is only clamped to the duration once the end of file is reached. Before
                // that, t may run past info.duration.
                if (p.t > p.info.duration && p.eof) p.t = p.info.duration;
            }
            // Taken before feed(p.t), so it reflects the state the tick started with, even if
            // feeding changes eof.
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
                    // quizNotified makes replayReached fire only once per attempt.
                    p.paused = p.quizNotified = true;
                    p.quizScreen.replayReached();
                }
                return;
            }
            p.tourTick();
            p.partySync();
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
            // Free flight only applies with no follow target, path, director or host following.
            // Otherwise the velocity is zeroed so it does not carry over.
            if (mc.field_71439_g != null && p.follow == null && !p.pathPlaying && !p.director && !p.followHost) p.freeFly(mc);
            else if (mc.field_71439_g != null) p.vx = p.vy = p.vz = 0;
        }

        /**
         * START sets up camera and timing before the world is drawn. END draws overlays, captures
         * video frames and shows progress.
         */
        @SubscribeEvent
        public void onRender(TickEvent.RenderTickEvent e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            // nach jedem Frame die Film-Terrain-Einstellungen zurücksetzen
            if (e.phase == TickEvent.Phase.END && p != null && p.video != null)
                p.video.restoreFilmTerrain();
            if (p == null || mc.field_71439_g == null || mc.field_71441_e == null) return;
            long now = System.nanoTime();
            // The first frame assumes 0.016 s. Later gaps are capped at 0.1 s so a stall cannot
            // throw the camera far. Video renders replace dt with the fixed frame length, so
            // motion depends on frame count and not wall time.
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
                if (p.pathPlaying) p.pathCamera(mc, p.t
                        + ((!p.paused && (p.video == null || (p.warm <= 0 && !p.holding))) ? 50f * Math.max(1f, p.speedNow()) * pt : 0f));
                else if (p.director && !p.shaderPovFrame) p.directorCamera(mc, pt, dt);
                else if (p.follow == null && mc.field_71462_r == null) { // Z/X neigen die Kamera
                    // Tilts at 45 degrees per second of frame time.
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
                    // Push and pop are paired in finally, so the matrix stack stays balanced if
                    // drawing the chat throws. The chat is moved to 48 units above the bottom
                    // edge.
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
                // Pre-decrement: the next card or the outro only starts when the current card has
                // shown its last frame. The outro clears the static montage state before
                // finishing.
                if (--p.cardFrames == 0 && !p.cardQueue.isEmpty()) p.nextCard();
                else if (p.cardFrames == 0 && p.cardOutro) {
                    montageList = null; montageVideo = null;
                    p.finishRender(true);
                    return;
                }
            } else if (p.video != null) {
                // Frame zurückhalten, solange die Welt lädt oder ein Menü offen ist
                boolean weekly = p.weeklyDone != null;
                // A weekly render holds until its own screen is the open one, the video accepts
                // frames, and fewer than weeklyFrames were captured. Other renders hold while any
                // screen is open.
                boolean hold = p.video.warming() || p.warm > 0
                        || (weekly
                        ? (mc.field_71462_r != p.weeklyScreen || !p.video.acceptsWeeklyFrame()
                        || p.video.frames() >= p.weeklyFrames)
                        : mc.field_71462_r != null);
                // warm counts down once per render frame, whether or not the frame was held.
                if (p.warm > 0) p.warm--;
                p.holding = hold;
                if (!hold) {
                    p.video.frame();
                    // nimmt Weekly keine Frames mehr an, weiter zurückhalten
                    if (weekly && !p.video.acceptsWeeklyFrame()) p.holding = true;
                    if (p.voicePending && p.panelText != null) { p.voicePending = false; p.video.voice(p.panelText); }
                }
            }
            // Render-Status und Fortschrittsleiste
            if (p.video != null) {
                mc.field_71460_t.func_78478_c();
                ScaledResolution res = new ScaledResolution(mc);
                // Math.max(1, …) keeps the progress division below from dividing by zero. Mode 0
                // measures from the path's start.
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
                    // Clamped to 0..1, so times before the start or past renderEnd do not overdraw
                    // the bar.
                    float f = Math.max(0, Math.min(1, 1f - (float) (p.renderEnd - p.t) / total));
                    Render.rect(res.func_78326_a() / 2f - sw / 2 + 8, 20, (sw - 16) * f, 1.5f, 0xFFEF4444);
                }
            }
        }

        @SubscribeEvent
        public void onKey(InputEvent.KeyInputEvent e) {
            EchtReplayPlayer p = cur;
            // Only key presses count. Key releases and all keys during a quiz are ignored.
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
                    // Each wheel event changes the FOV by exactly 4 degrees whatever the wheel
                    // delta, clamped to 15..120. A fov of 0 means unset, so the first step starts
                    // from the option value.
                    p.fov = Math.max(15, Math.min(120, base - Integer.signum(e.dwheel) * 4));
                } else {
                    // One notch scales speed by 1.25 or 0.8, clamped to 0.1..8. For example, 1.0
                    // becomes 1.25 and then 1.5625.
                    p.camSpeed = Math.max(0.1, Math.min(8, p.camSpeed * (e.dwheel > 0 ? 1.25 : 0.8)));
                }
                e.setCanceled(true); // nicht zugleich die Hotbar durchschalten
            }
        }

        @SubscribeEvent
        public void onFov(EntityViewRenderEvent.FOVModifier e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            // A fov of 0 or less leaves the event untouched. The override only applies while
            // func_175606_aa() is field_71439_g.
            if (p != null && p.fov > 0 && mc.func_175606_aa() == mc.field_71439_g) e.setFOV(p.fov);
        }

        @SubscribeEvent
        public void onCamera(EntityViewRenderEvent.CameraSetup e) {
            EchtReplayPlayer p = cur;
            Minecraft mc = Minecraft.func_71410_x();
            // A roll of 0 means no tilt, so the event is left as it is.
            if (p == null || p.roll == 0 || mc.func_175606_aa() != mc.field_71439_g) return;
            e.roll = p.roll; // Dutch-Angle
        }
    }
}
