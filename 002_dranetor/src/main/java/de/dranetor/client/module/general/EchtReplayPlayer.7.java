package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.ToastHud;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MovementInput;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class EchtReplayPlayer {

    /**
     * The event handlers read this and do nothing while it is null.
     */
    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;
    private String selfName = "";
    private NetHandlerPlayClient handler;
    private EntityOtherPlayerMP fake;
    private boolean shaderPovFrame;
    // current replay position in ms and playback speed step
    long t;
    int speed = 2;
    boolean paused;

    final CameraPath path = new CameraPath();
    // camera path is playing
    boolean pathPlaying;
    int highlight = 1; // 0=off, 1=recorded player only, otherwise all players
    float roll, fov; // view tilt and zoom
    double camSpeed = 1.0; // speed of the free camera
    private double vx, vy, vz; // smoothed free-camera velocity (inertia)
    // show the saved camera path in the world
    boolean preview = true;
    // cinematic mode
    boolean cinema;
    // replay time of the round title, -1 = none
    private long titleAtT = -1;
    // director camera
    boolean director;
    final CineDirector cine = new CineDirector();
    private EntityPlayer cineOpponent;
    private Entity combatOwner;
    private double combatUntil;
    private double combatTime = Double.NaN;
    private VideoRender video;
    private int renderMode; // 0 camera path, 1 director camera, 2 highlight reel, 3 full round
    private int warm;
    private boolean holding;
    private long renderEnd; // replay time at which the render stops
    private boolean renderWasCinema;
    private Consumer<File> weeklyDone; // callback of a weekly video render
    private int weeklyFrames;
    boolean reel;
    private List<JarvisReview.Stop> tour; // stops of a running tour
    private int tourIdx = -1;
    private boolean tourWaiting;
    private static List<EchtReplay.Info> montageList;
    private static VideoRender montageVideo;
    private static boolean clipMode;
    private static List<Object[]> clipItems;
    private static boolean coachMode;
    private static List<Object[]> coachItems;
    private static boolean monthMode;
    private String panelText;
    private static long webRound = -1; // -1 = off
    private MontageEdit.Clip montageClip;
    private int cardFrames;


    /**
     * Picks the opponent the director camera frames for subject and returns its interpolated x, y,
     * z, or null when the subject is no player or nobody qualifies.
     */
    private double[] combatOpponent(Minecraft mc, Entity subject, double time, float pt) {
        // Precedence groups this as a subject change OR (a previous time exists AND time went back
        // or jumped more than 1.0); on the first call combatTime is NaN, so only a subject change
        // resets.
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
            // Players whose id now maps to another entity are stale and skipped, as in the render
            // event below.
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
            // ahead is the offset projected onto the owner's facing, so within 5 blocks (25
            // squared) a player counts as approaching when inside roughly 53 degrees of straight
            // ahead (acos 0.6); at 4 blocks dead ahead, ahead is 4 against a limit of 2.4.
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
        // Assigned even when null, so a fight ends as soon as no candidate passes the filters this
        // call.
        cineOpponent = best;
        if (best == null) return null;
        // combatUntil is only pushed forward while someone is active, so a held opponent survives
        // 1.4 (filmed) or 1.1 after the last activity.
        if (owner.field_70737_aN > 0 || owner.field_82175_bq || best.field_70737_aN > 0 || best.field_82175_bq)
            combatUntil = time + (film ? 1.4 : 1.1);
        // Position interpolated by the partial tick pt between the previous and the current
        // position.
        return new double[]{
                best.field_70142_S + (best.field_70165_t - best.field_70142_S) * pt,
                best.field_70137_T + (best.field_70163_u - best.field_70137_T) * pt,
                best.field_70136_U + (best.field_70161_v - best.field_70136_U) * pt};
    }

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
        // Diagonal input gives length sqrt(2); scaling to 1 keeps forward plus strafe as fast as
        // one key.
        double len = Math.sqrt(tx * tx + tz * tz);
        if (len > 1) {
            tx /= len;
            tz /= len;
        }
        // With camSpeed 1 this is 0.42 per tick, or 1.05 while the sprint key is held.
        double sp = 0.42 * camSpeed * (!gui && gs.field_151444_V.func_151470_d() ? 2.5 : 1); // sprint = fast
        // Each call moves the velocity 20% toward the target, so from rest it reaches 1-0.8^n of
        // it: about 89% after 10 calls, and stopping fades the same way.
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
            // A highlight reel has no fixed end time; it ends through the reel itself.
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
            // seconds * 1000L is computed in long so large values don't overflow int; the end is
            // clamped to the recording length.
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
                // Undo the cinema switch made above before bailing out.
                setCinema(renderWasCinema);
                reel = false;
                return false;
            }
        }
        // The finally block closes the shader when start throws as well as when it returns null,
        // so it never leaks.
        try {
            video = VideoRender.start(info.map.isEmpty() ? "Bedwars" : info.map, fps, true);
        } finally {
            // the shader is only handed over when the video started
            if (montageShader != null && video == null) montageShader.close();
        }
        // Ownership of the shader passes to the video here.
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
            // Weekly renders are only kept when exactly the expected number of frames was written.
            finishWeekly(keep && video != null && video.frames() == weeklyFrames, true);
            return;
        }
        if (video == null) return;
        // Static montage, clip, coach and month state is reset so the next replay does not
        // continue it.
        montageList = null;
        montageVideo = null;
        clipMode = false;
        coachMode = false;
        monthMode = false;
        coachItems = null;
        panelText = null;
        clipItems = null;
        cardFrames = 0;
        // video is cleared before finishing, so a second call returns at the null check above.
        VideoRender v = video;
        video = null;
        pathPlaying = false;
        paused = true;
        setCinema(renderWasCinema);
        ToastHud.notice(tr("Video wird abgeschlossen \u2026", "Finishing video \u2026"), 0xFF22B8E6);
        if (webRound >= 0) {
            // web rounds go on with the next round, the file is not revealed
            v.finish(keep, null);
            // webNext is handed to the game as a task instead of running inside this call.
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
            // The fake player is looked up by selfName, all others through the entity's own id.
            NetworkPlayerInfo pi = p == fake
                    ? handler.func_175104_a(selfName)
                    : handler.func_175102_a(p.func_110124_au());
            if (pi == null || pi.func_178850_i() == null) return 0xFF22B8E6;
            String pre = pi.func_178850_i().func_96668_e();
            // The last colour code wins, e.g. a prefix "§l§c" yields 'c'.
            int i = pre.lastIndexOf('\u00A7');
            if (i < 0 || i + 1 >= pre.length()) return 0xFF22B8E6;
            int c = Minecraft.func_71410_x().field_71466_p.func_175064_b(pre.charAt(i + 1));
            // A zero result is treated as no colour and falls back to the default blue.
            if (c == 0) return 0xFF22B8E6;
            // Adds an opaque alpha byte to the 24-bit colour.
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
        // Depth test stays off until the matching re-enable below; every state change here is
        // undone in reverse order.
        GlStateManager.func_179097_i(); // visible through walls
        GlStateManager.func_179147_l();
        // Standard alpha blending: source alpha and one minus source alpha.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GL11.glLineWidth(2.5F);
        // Iterates a copy so changes to the player list during drawing don't break the loop.
        for (EntityPlayer p : new ArrayList<>(mc.field_71441_e.field_73010_i)) {
            boolean self = p == fake;
            // In mode 1 everyone except the recorded player is skipped.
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
            // Ring 0.45 above the box top, with tips 0.288 (0.18 * 1.6) above and below it.
            double top = y + h + 0.45, s = 0.18;
            // Angle of the marker; it turns once every 4000 ms.
            double a = System.currentTimeMillis() % 4000 / 4000.0 * Math.PI * 2;
            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            // GL mode 2 is a line loop, closing the square ring.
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
        // GL mode 3 is a line strip through all curve points.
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
            // The selected key is drawn white, the others yellow.
            int r = sel ? 255 : 250, g = sel ? 255 : 204, b = sel ? 255 : 21;
            // The local player's eye offset is added to each stored y, so keys are drawn at eye
            // height.
            double x = k[1] - rm.field_78730_l, y = k[2] + eye - rm.field_78731_m, z = k[3] - rm.field_78728_n;
            double yr = Math.toRadians(k[4]), pr = Math.toRadians(k[5]);
            // Unit view direction from the key's yaw and pitch.
            double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);
            double s = 0.22;
            RenderGlobal.func_181563_a(new AxisAlignedBB(
                    x - s, y - s, z - s, x + s, y + s, z + s), r, g, b, 255);
            // Horizontal right vector; the frustum tip is 0.9 ahead, 0.6 wide and 0.4 tall.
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
            // Looked up by either field name; any failure is swallowed and the speed stays
            // unchanged.
            net.minecraft.util.Timer tm = (net.minecraft.util.Timer) ReflectionHelper
                    .findField(Minecraft.class, "timer", "field_71428_T").get(Minecraft.func_71410_x());
            tm.field_74278_d = speed;
        } catch (Exception e) {
        }
    }

    static String time(long ms) {
        // Minutes are not padded and there are no hours: 125000 gives "2:05", 3600000 gives
        // "60:00".
        return (ms / 60000) + ":" + String.format("%02d", (ms / 1000) % 60);
    }

    /** Keys while the replay viewer is open. true = consumed. */
    boolean key(int key) {
        if (PhotoMode.active()) {
            PhotoMode.key(key);
            return true;
        }
        // Checked before the render guard, so photo mode can open while a render runs.
        if (key == Keyboard.KEY_P) return PhotoMode.open();
        boolean ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        if (video != null) return false; // no keys during a render
        if (tour != null) { // tour: continue / repeat / end
            // Enter only continues a waiting tour; otherwise it falls through and toggles pause.
            if (key == Keyboard.KEY_RETURN && tourWaiting) {
                gotoStop(tourIdx + 1);
                return true;
            }
            // During a tour R replays the stop instead of resetting roll and fov.
            if (key == Keyboard.KEY_R) {
                gotoStop(tourIdx);
                return true;
            }
            // During a tour these end it instead of removing a camera key.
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
                // Steps 5 s, or 30 s with ctrl held.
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
            // Does nothing when no replay is open.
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
            // A body whose id now maps to another entity has been replaced and must not be drawn
            // twice.
            if (mc.field_71441_e != null && player.field_70170_p == mc.field_71441_e
                    && player != mc.field_71439_g
                    && mc.field_71441_e.func_73045_a(player.func_145782_y()) != player) {
                e.setCanceled(true);
            }
        }
    }
}
