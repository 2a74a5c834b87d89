package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.BlockPos;
import net.minecraft.world.WorldSettings;

public final class EchtReplayPlayer {
    private static EchtReplayPlayer cur;
    private final EchtReplay.Info info;
    private EntityOtherPlayerMP fake;   // the recorded player

    private final ItemStack[] gear = new ItemStack[5];      // [0] is the held item
    private final ItemStack[] practiceInventory = new ItemStack[36];
    private long selfTime;                      // time of the last applied self update
    private ReplayPractice.Actor practiceSelf;
    private ReplayPovTrack shaderPovTrack;
    private boolean shaderPovTrackLoaded;
    private boolean shaderPovFrame;             // the current frame is drawn from the replayed POV
    private ReplayPovHud shaderPovHud;
    private final ReplayBlockBreak blockBreak = new ReplayBlockBreak();
    private long lastReplaySwing = -1L;
    private long handTick = -1L;                // selfTime the hotbar was last filled for
    private boolean practiceFullInventory;
    long t;                                     // current replay time
    int speed = 2;              // playback speed step
    boolean paused = false;      // playback is stopped
    boolean pathPlaying = false; // a keyframe path is playing
    private Entity follow;       // entity to follow (null = free camera)
    float roll, fov;             // camera roll and field of view
    private long titleAtT = -1; // replay time the title card was shown
    boolean director = false;    // director camera active
    final CineDirector cine = new CineDirector();
    private Entity cineTarget;                 // who the director camera follows
    private VideoRender video;
    private int renderMode;
    private int warm;
    private boolean holding;
    private Consumer<File> weeklyDone; // called with the finished video file
    boolean reel;                                // montage playback active
    private int reelIdx = -1;                    // current moment within it
    private final List<Object[]> reelMarks = new ArrayList<>(); // the moments to show
    private String titleText, titleSub;          // title card over the moment
    private List<JarvisReview.Stop> tour;   // guided review stops
    private int tourIdx = -1;
    private boolean tourWaiting;                 // wait at a stop until Enter
    private boolean tourMoments;                 // tour follows the game's moments, not the mistakes
    private String tourSpoken;                   // the stop text last spoken (each is said once)
    private static List<EchtReplay.Info> montageList; // games of a multi-game montage
    private static int montageIdx;               // position within it
    private static boolean clipMode, coachMode, monthMode;
    private List<Object[]> customMarks;              // force exactly these moments
    private static long webRound = -1;           // round being encoded for the web (-1 = not running)
    private static long webOffset;               // ms into the recording where that round begins
    private static boolean webThenFull;          // then encode the whole round as the second web clip
    private static boolean webFull;              // this pass is the whole round (else just the highlights)
    private int reelLimit;                       // keep only the N most important moments (0 = all)
    private List<MontageEdit.Clip> montageClips = Collections.emptyList();
    private MontageEdit.Clip montageClip;
    private long[] montagePovWindow;   // game-time interval shown in POV
    private long montageContact = -1;   // first fight contact inside the clip
    private boolean montageBedFirst;
    private boolean montagePovFailed;                   // no usable replay POV - keep the outside camera
    private boolean montagePovCut;                        // the last usable pose was reused
    private ReplayPovTrack.Pose lastMontagePose;        // the last usable replay POV pose
    private ReplayLocalActions.Hand recordedHand;
    private double placementThrough = Double.NaN;       // replay time up to which placements were applied
    private PovCapture.Source filmPovSource;            // real first-person footage used for a whole film-look clip
    private boolean montagePov;                 // the montage POV camera was applied last frame
    private List<PovCapture.Source> povSources = Collections.emptyList();
    private double montageTitleAt;              // the title's start time in the output video's clock
    private int cardFrames;                     // render frames left on the title card
    private String partyCode;   // watch party code (null = none)

    void endTour() {
        if (tour == null) return;
        tour = null;
        tourIdx = -1;
        tourWaiting = false;
        titleText = null;
        speed = 2;
        paused = true;
    }

    private void tourTick() {
        if (tour == null || tourIdx < 0) return;
        JarvisReview.Stop s = tour.get(tourIdx);
        // Playback pauses 300 ms before the stop so the moment stays on screen.
        if (!tourWaiting && t >= stopMs(s) - 300) {
            tourWaiting = true;
            paused = true;
        }
        // Each stop text is spoken once. A stop without text is never spoken.
        if (tourWaiting && s.text != null && !s.text.equals(tourSpoken)) {
            tourSpoken = s.text;
            Jarvis.say(s.text);
        }
    }

    private void drawTour(float w, float h) {
        if (tour == null || tourIdx < 0) return;
        JarvisReview.Stop s = tour.get(tourIdx);
        // Capped at 460 px with at least 20 px on each side, centred.
        float pw = Math.min(w - 40, 460), px = (w - pw) / 2;
        List<String> lines = new ArrayList<>();
        if (tourWaiting) {
            StringBuilder line = new StringBuilder();
            for (String word : String.valueOf(s.text).split(" ")) {
                String t = line.length() == 0 ? word : line + " " + word;
                // A word wider than the panel still gets a line to itself.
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
        // 26 px header plus 10 px per text line plus 12 px for the key row. Two lines give 58 px.
        float ph = 26 + lines.size() * 10 + 12;
        // Sits 10 px above the cinema bar.
        float py = h - Cinema.barHeight(w, h) - ph - 10f;
        Render.rounded(px, py, pw, ph, 8, 0xE006121C);
        Render.rounded(px, py, 3, ph, 1.5f, 0xFF38BDF8);
        JarvisScreen.reactor(px + 20, py + 18, 9, System.currentTimeMillis() / 1000f, tourWaiting ? 1.6f : 1f);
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
        // The default reel skips "D" and "L" marks. It is only used without custom marks and
        // outside edited montages.
        for (Object[] m : customMarks == null && !editedMontage() ? info.marks : Collections.<Object[]>emptyList())
            if (!"D".equals(m[1]) && !"L".equals(m[1])) reelMarks.add(m);
        // If filtering left nothing, every mark is shown.
        if (reelMarks.isEmpty() && !editedMontage()) reelMarks.addAll(info.marks);
        if (reelLimit > 0 && reelMarks.size() > reelLimit) {
            // Keeps the N highest-ranked moments. List.sort is stable, so equal ranks keep their
            // earlier order. The second sort puts the survivors back in time order.
            reelMarks.sort((a, b) -> Integer.compare(markRank((String) b[1]), markRank((String) a[1])));
            reelMarks.subList(reelLimit, reelMarks.size()).clear();
            reelMarks.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        }
        if (reelMarks.isEmpty()) {
            // An edited montage with no usable clip moves on to the next game.
            if (editedMontage()) { montageNext(); return; }
            ToastHud.notice(tr("Keine Momente in dieser Aufnahme", "No moments in this recording"), 0xFFEF4444);
            return;
        }
        reel = true;
        reelIdx = -1;
        pathPlaying = false;
        setCinema(true);
        if (!director) toggleDirector();
        // reelIdx is -1, so this opens the first moment.
        nextReel();
    }

    private void nextReel() {
        reelIdx++;
        if (reelIdx >= reelMarks.size()) { endReel(); return; }
        Object[] m = reelMarks.get(reelIdx);
        if (editedMontage()) {
            // In an edited montage reelMarks is filled only from montageClips, so both lists share
            // the same index.
            montageClip = montageClips.get(reelIdx);
            if (video != null) alignMontageClip();
            // Re-read because alignMontageClip replaces the mark at this index with the
            // beat-aligned clip.
            m = reelMarks.get(reelIdx);
        }
        long mt = (Long) m[0];
        // The moment starts 5 s early unless the mark carries its own lead at index 3, clamped to
        // 0. A mark at 3000 ms starts at 0.
        long from = Math.max(0, mt - (m.length > 3 ? (Long) m[3] : 5000));
        // Only seeks forward. If playback is already past the lead-in it simply continues.
        if (from > t) seek(from);
        // the card carries the moment and the game it happened in
        titleText = (String) m[2];
        titleSub = "§7" + time(mt) + " §8· §7" + (info.map.isEmpty() ? "Bed Wars" : info.map) + " §8· §bAscend";
        titleAtT = t;
        // The title time is kept both in replay time and in output video seconds.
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
     * Only a multi-game montage outside clip, coach and month modes and without forced moments is
     * edited.
     */
    private boolean editedMontage() { return montageList != null && !clipMode && !coachMode && !monthMode && customMarks == null; }

    private boolean localMontageOverlay() {
        // Only a local render; web, watch party and weekly renders are excluded.
        return video != null && editedMontage() && webRound < 0 && partyCode == null && weeklyDone == null;
    }

    private void loadShaderPovTrack() {
        // Set before reading, so a failed read is not retried and the track stays null.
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
        // True when the clip's first hit falls exactly on a "B" mark.
        montageBedFirst = info.marks.stream().anyMatch(m -> "B".equals(m[1]) && m[0].equals(montageClip.hits.get(0)));
        // Passes the output time minus the beat offset. The first scene may start anywhere, and
        // later scenes only from the current replay time on.
        montageClip = montageClip.onBeat(video.seconds() - video.beatOffsetSeconds(), video.beatSeconds(),
            info.duration, reelIdx == 0 ? 0 : t);
        boolean film = video.filmLook();
        boolean requireHudFree = EchtReplay.POV_FILM.on();
        if (video.rendersShaderPov() && shaderPovTrack != null) {
            montageClip = montageClip.aroundTeleports(shaderPovTrack);
        }
        // Target POV share in milliseconds: 70% of the output length after this clip, minus the
        // native footage already used. At 20 s output, a 10 s clip and 15 s native, this is 1000 *
        // (0.7 * 30 - 15) = 6000 ms.
        double wanted = 1000.0 * (0.7 * (video.seconds()
            + montageClip.seconds(montageClip.from, montageClip.to)) - video.nativeSeconds());
        List<double[]> available = new ArrayList<>();
        List<PovCapture.Source> originals = new ArrayList<>();
        for (PovCapture.Source source : povSources) {
            if (localMontageOverlay() || !source.montageImage(film, requireHudFree)) continue;
            originals.add(source);
            // Usable footage is trimmed by 100 ms at the end and, in film look, by 50 ms at the
            // start.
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
                    // Whole-clip footage must cover from the earlier of the window start and the
                    // first hit to the window end, and must outlast the last hit, with the same
                    // margins.
                    if (source.from + 50.0 <= Math.min(montagePovWindow[0], first)
                        && source.to - 100.0 >= montagePovWindow[1] && source.to - 100.0 > last) {
                        filmPovSource = source;
                        break;
                    }
                }
            }
            // Without original footage, falls back to the replayed POV. In the local overlay this
            // only happens where the track reports reliable block POV.
            if (filmPovSource == null && video.rendersShaderPov() && shaderPovTrack != null
                && (!localMontageOverlay()
                    || shaderPovTrack.reliableBlockPov(montageClip.from, montageClip.to))) {
                List<double[]> replay = Collections.singletonList(
                    new double[]{montageClip.from, montageClip.to});
                long span = montageClip.to - montageClip.from;
                // In the local overlay the whole clip goes POV when at least half its span is
                // wanted, otherwise none of it.
                montagePovWindow = localMontageOverlay()
                    ? (wanted >= span * 0.5 ? new long[]{montageClip.from, montageClip.to} : null)
                    : MontagePovWindow.planContinuous(montageClip.from, montageClip.to,
                        montageClip.hits, replay, wanted);
            }
        } else {
            montagePovWindow = MontagePovWindow.plan(montageClip.from, montageClip.to,
                montageClip.hits, available, wanted);
        }
        // Unreliable block POV in the local overlay forces the outside camera in every look.
        if (filmPovSource == null && localMontageOverlay() && shaderPovTrack != null
            && !shaderPovTrack.reliableBlockPov(montageClip.from, montageClip.to)) {
            montagePovWindow = null;
        }
        // Title, seek and later scenes use the aligned clip.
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

    private void montageFightContact(long time) {
        // Contacts outside the clip are ignored. Only the first one inside is kept.
        if (montageClip == null || time < montageClip.from || time > montageClip.to) return;
        if (montageContact < 0) montageContact = time;
        video.gameAudioCue(povSources, time);
    }

    /** Picks the montage camera for this frame: original POV footage, the replayed POV or the director. */
    private void montageCamera(Minecraft mc, float partial) {
        if (!editedMontage() || montageClip == null || !reel) return;
        PovCapture.Source source = null;
        // Interpolates between 50 ms ticks at the current speed, never slower than 1x. With t =
        // 1000, speed factor 2 and partial 0.5 this gives 1050.
        double mediaT = t + 50.0F * Math.max(1f, speedNow()) * partial;
        if (localMontageOverlay() && shaderPovTrack != null && mc.field_71441_e != null) {
            // Placements and poses are read one tick (50 ms) behind the media time.
            double compositedMediaT = mediaT - 50.0;
            // The first frame of a clip looks back 400 ms. After that, each frame applies only the
            // placements since the previous one.
            double previous = Double.isNaN(placementThrough) ? compositedMediaT - 400.0 : placementThrough;
            List<BlockPos> changed = new ArrayList<>();
            for (ReplayPovTrack.Placement place : shaderPovTrack.placementsBetween(previous, compositedMediaT)) {
                if (!mc.field_71441_e.func_175667_e(place.pos)) continue;
                // The block is only written when its state differs, but the position is still
                // queued for the rebuild.
                if (mc.field_71441_e.func_180495_p(place.pos) != place.state) {
                    mc.field_71441_e.func_180501_a(place.pos, place.state, 3);
                }
                changed.add(place.pos);
                BwLog.LOG.debug("[MontageEdit] recorded local placement at {} ms on {}", place.time, place.pos);
            }
            placementThrough = compositedMediaT;
            if (!changed.isEmpty()) ReplayLocalActions.rebuildPlacedBlocks(mc, changed);
            if (recordedHand == null && fake != null) {
                // The swing lasts 300 ms. The first checked effect shortens it by 50 ms per level
                // and the second lengthens it by 100 ms per level, never below 50 ms. With
                // amplifier 1 on the first effect it lasts 300 - 100 = 200 ms.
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
        // No POV while paused or while title card frames remain.
        boolean inPov = !paused && cardFrames == 0 && inMontagePov(mediaT);
        if (inPov && (video == null || !video.filmLook())) {
            for (PovCapture.Source s : povSources) {
                // A source must cover the media time with at least 100 ms to spare.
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
            // Sampled with the same 50 ms lag as the placements.
            pose = shaderPovTrack.sample(mediaT - 50.0);
            if (pose != null) {
                double eyeY = pose.y + fake.func_70047_e();
                if (!mc.field_71441_e.func_175668_a(new BlockPos(pose.x, eyeY, pose.z), false)
                    || cameraLine(pose.x, eyeY, pose.z, pose.x, eyeY, pose.z) == 0) pose = null;
            }
            // Once warmed up and not holding, a missing pose reuses the last good one and marks
            // the cut. With no earlier pose, POV is given up until the next clip resets the flag.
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
        // Leaving POV restarts the director camera.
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

    private boolean inMontagePov(double mediaT) {
        if (montagePovWindow == null || montagePovFailed) return false;
        // In the local overlay, POV runs from the window start to the end of the clip, judged by
        // replay time.
        if (localMontageOverlay()) return t >= montagePovWindow[0];
        if (mediaT >= montagePovWindow[1]) return false;
        long start = montagePovWindow[0];
        // In film look, unless the clip opens on a bed mark, POV waits for the fight to start.
        if (video != null && video.filmLook() && !localMontageOverlay()
                && !montageBedFirst) {
            start = MontagePovWindow.fightStart(montagePovWindow, montageClip.from,
                montageClip.hits.get(0), montageContact);
        }
        return mediaT >= start;
    }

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
        // The hotbar is refilled only once per applied self update.
        if (handTick != selfTime) {
            int slot = Math.max(0, Math.min(8, practiceSelf.slot));
            for (int i = 0; i < 9; i++) player.field_71071_by.field_70462_a[i] = practiceFullInventory ? practiceInventory[i] : null;
            // Without a full inventory, only the held item is shown in the selected slot.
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

    private void finishShaderPov(Minecraft mc, float partial) {
        if (!shaderPovFrame) return;
        // The finally block restores the spectator state even if drawing the HUD throws.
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

    void endReel() {
        if (!reel) return;
        reel = false;
        reelIdx = -1;
        titleText = null;
        paused = true;
        // Rendering in mode 2 continues with the next game of a montage, otherwise finishes the
        // file.
        if (video != null && renderMode == 2 && montageList != null) montageNext();
        else if (video != null && renderMode == 2) finishRender(true);
    }

    private static int markRank(String type) {
        // F outranks B, which outranks K. Every other type ranks 0 and does not count as a
        // highlight.
        return "F".equals(type) ? 3 : "B".equals(type) ? 2 : "K".equals(type) ? 1 : 0;
    }

    /** Whether a web video encode is running. */
    public static boolean webRunning() { return webRound >= 0; }

    /** Starts the web video encode of a round: its highlights, or the whole round when it has none
     *  or when asked to follow up with it. */
    public static boolean startWebVideo(EchtReplay.Info observer, long startMs, boolean wholeRunToo) {
        // Refuses without ffmpeg or while another render is active.
        if (VideoRender.ffmpeg() == null || VideoRender.active()) return false;
        if (webRound >= 0) return false;                             // one web pass at a time
        boolean highlights = false;
        for (Object[] m : observer.marks) highlights |= markRank((String) m[1]) > 0;
        webRound = startMs;
        // Clamped so a round starting before the recording begins at 0.
        webOffset = Math.max(0, startMs - observer.start);
        // A round without highlights is encoded whole. The follow-up full pass is only queued
        // after a highlight pass.
        webFull = !highlights;
        webThenFull = wholeRunToo && highlights;
        // Neither highlights nor a full pass was asked for, so the round is released and nothing
        // is encoded.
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

    private static void webStart(EchtReplay.Info observer) {
        start(observer, 0L, 0, null);
        if (cur != null) {
            // The player just started rewinds to the recording start for the web pass.
            cur.pendingSeek = 0;
            cur.webBegin = true;
        }
    }
}
