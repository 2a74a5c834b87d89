package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.Icons;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraft.util.MovingObjectPosition;
import org.lwjgl.opengl.GL11;

public final class EchtReplayPlayer {

    /** Geschwindigkeitsstufen. */
    static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f, 8f};

    /** Das aktuelle Replay (null = Wiedergabe aus). */
    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;

    /** Nachgestellter Spieler der Aufnahme. */
    private EntityOtherPlayerMP fake;

    /** Wiedergabeposition in Ereignis-Millisekunden. */
    long t;

    /** Index von {@link #SPEEDS}. */
    int speed = 2;

    boolean paused;

    /** Die Kamerafahrt des Editors. */
    final CameraPath path = new CameraPath();

    /** {@code true}, waehrend die Kamerafahrt abgespielt wird. */
    boolean pathPlaying;

    /** Entity, der die Kamera folgt, oder {@code null} fuer die freie Kamera. */
    private Entity follow;

    /** Kamera-Rollwinkel (Grad). */
    float roll;

    /** Kamera-Oeffnungswinkel (Grad). */
    float fov;

    boolean director;
    final CineDirector cine = new CineDirector();
    private double[] filmShot;
    private WorldClient filmShotWorld;
    private boolean filmDeathHold;
    private boolean filmHeldShot;
    private Entity cineTarget;
    private EntityPlayer cineOpponent;
    private double combatUntil;
    private VideoRender video;
    private int warm;
    private boolean holding;
    private int reelIdx = -1;
    private String panelTitle;
    private String panelText;
    private MontageEdit.Clip montageClip;

    private int cardFrames, cardTotal;
    private String cardTitle, cardSub;

    private String partyCode;
    private boolean partyHost;
    private volatile WatchParty.State partyState;
    private volatile long partyStateAt;
    private volatile boolean partyBusy;
    private int partyTick;
    boolean followHost;

    private void drawCard(float w, float h) {
        int rem = cardTotal - cardFrames;
        // Fades in over the first 30 frames and out over the last 30. Example: total 120, frame 10
        // gives a = 10/30 ≈ 0.33.
        float a = Math.min(1f, Math.min(rem / 30f, cardFrames / 30f));
        Render.rect(0, 0, w, h, 0xFF000000);
        // Alpha never drops below 4, even at the very start and end of the card.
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

    private void drawCoachPanel(float w, float h) {
        float pw = Math.min(w - 40, 440);
        float px = (w - pw) / 2;
        // im Hochformat nur die 9:16-Innenflaeche nutzen
        if (Cinema.vertical()) {
            // Example: h=720 gives an inner width of 405, so the panel is 381 wide with a 12 px
            // margin on each side.
            float inner = h * 9f / 16f;
            pw = inner - 24;
            px = (w - inner) / 2 + 12;
        }
        // word-wrap
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String wd : panelText.split(" ")) {
            String cand = line.length() == 0 ? wd : line + " " + wd;
            // A word that would push the line past pw - 50 starts a new line. A single over-long
            // word still gets its own line.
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
        // Once a party exists, calling this again only recopies the code and does not host a
        // second time.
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
                // The code is trimmed and uppercased with Locale.ROOT, so the stored code does not
                // depend on the system locale. The null check covers the case where start did not
                // set a current replay.
                cur.partyCode = code.trim().toUpperCase(Locale.ROOT);
                cur.partyHost = false;
            }
            done.accept(true);
        });
    }

    /** Synchronisiert die Wiedergabe bei jedem zehnten Aufruf (Netzabfrage im eigenen Thread). */
    private void partySync() {
        // partyBusy allows at most one sync thread at a time. Together with the modulo-10 check,
        // this limits network calls to one per ten invocations.
        if (partyCode == null || partyBusy) return;
        if (++partyTick % 10 != 0) return;
        partyBusy = true;
        // Time, pause, speed, code and host flag are copied before the thread starts, so the
        // request sends one consistent snapshot even if the fields change meanwhile.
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
        // A guest adopts the host's speed and pause state, but seeks only when drift exceeds 1500
        // ms, so small network jitter causes no jumps. Nothing is adjusted while a video is
        // rendering. Example: s.t=10000, s.age=300, local elapsed 100, speed index 3 (2x) gives
        // est = 10000 + 400*2 = 10800.
        if (!host && s != null && Minecraft.func_71410_x().field_71441_e != null && video == null) {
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

    void partyReact() {
        if (partyCode == null) return;
        String id = REACTIONS[reactionIdx];
        // Reactions are sent in rotation and wrap back to the first after the last.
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
        if (hit == null || hit.func_178782_a() == null) return;
        BlockPos bp = hit.func_178782_a();
        // The ping sits at the block's horizontal center, one block above it.
        WatchParty.ping(partyCode, bp.func_177958_n() + 0.5, bp.func_177956_o() + 1, bp.func_177952_p() + 0.5);
        mc.field_71439_g.func_85030_a("random.orb", 0.6f, 1.6f);
    }

    /** Zeichnet schwebende Reaktionen \u00fcber der Leiste \u2013 sie wandern nach
     *  oben und verblassen. */
    private void drawReactions(float w, float y0) {
        WatchParty.State s = partyState;
        if (s == null || s.reactions.isEmpty()) return;
        long extra = System.currentTimeMillis() - partyStateAt;
        // Icons are centered as a row with 32 px spacing. Expired entries still keep their slot,
        // so the remaining ones do not shift.
        float cx = w / 2f - (s.reactions.size() - 1) * 16;
        int i = 0;
        for (Object[] rg : s.reactions) {
            long age = (Long) rg[2] + extra;
            // A reaction is shown for 2500 ms, rising 50 px and fading out linearly.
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
            // A ping lives 20 s at up to alpha 230, fading only over its last 3 s. Example: age
            // 18500 gives 230 * 1500/3000 = 115.
            int alpha = (int) (230 * Math.min(1.0, (20000 - age) / 3000.0));
            // Positions are made relative to the render manager's view origin, as required for
            // world-space drawing.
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
            // The label grows beyond 12 blocks of distance so it stays readable from far away. The
            // negative x/y scale flips the text upright.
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
            // The director takes over the entity previously followed, or the recorded player. The
            // view entity is reset to the local player because the camera moves that player.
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
        // Following is ended first, so the key stores the free-camera view.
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
        // Jumping to a key always pauses playback.
        paused = true;
    }

    /** Spielt die Kamerafahrt ab (oder stoppt sie). */
    void playPath() {
        if (!path.playable()) return;
        if (pathPlaying) {
            pathPlaying = false;
        } else {
            // Playback always starts from the first key at that key's time.
            jumpToKey(0);
            paused = false;
            pathPlaying = true;
        }
    }

    /** Setzt die Spielerkamera auf die Kamerafahrt-Position zur Zeit {@code time}. */
    private void pathCamera(Minecraft mc, double time) {
        // Reaching the end of the path stops path playback.
        if (time >= path.end()) {
            pathPlaying = false;
            return;
        }
        double[] k = path.sample(time);
        double eye = mc.field_71439_g.func_70047_e();
        // Slides from the current eye position toward the sample, so the camera does not pass
        // through blocks.
        double[] safe = CameraCollision.slide(this::cameraLine,
                mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u + eye, mc.field_71439_g.field_70161_v,
                k[0], k[1] + eye, k[2]);
        k[0] = safe[0]; k[1] = safe[1] - eye; k[2] = safe[2];
        mc.field_71439_g.func_70080_a(k[0], k[1], k[2], (float) k[3], (float) k[4]);
        // Previous and last-tick positions are set to the new value, so rendering does not
        // interpolate from the old spot. Motion is zeroed as well.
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
        // While a death is held in film mode, the last shot is repeated. The world check keeps a
        // shot from a previous world from being reused.
        if (film && filmDeathHold && filmShot != null && filmShotWorld == mc.field_71441_e) {
            placeDirectorShot(mc, filmShot);
            filmHeldShot = true;
            return;
        }
        // After the hold ends, the director and combat state restart, so the next shot is not
        // blended from the frozen one.
        if (filmHeldShot) {
            cine.reset();
            cineOpponent = null;
            combatUntil = 0;
            filmHeldShot = false;
            if (film) video.effectScene();
        }
        Entity e = cineTarget;
        // A dead target, or one in another world, falls back to the recorded player. If that is
        // null too, the camera is left untouched.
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
        // This is the time interpolated within the 50 ms tick, scaled by playback speed, with at
        // least 1x. Example: t=2000, 2x, pt=0.5 gives 2.05 s. It is frozen while paused, warming
        // up or holding.
        double time = (t + (paused || video != null && (warm > 0 || holding) ? 0
                : 50f * Math.max(1f, speedNow()) * pt)) / 1000.0;
        double[] opponent = combatOpponent(mc, e, time, pt);
        // In vertical video the aspect ratio is fixed at 9:16, i.e. 0.5625.
        double aspect = video != null && VideoRender.vertical
                ? 0.5625 : (double) mc.field_71443_c / (double) mc.field_71440_d;
        cine.filmStyle(film, video != null && VideoRender.vertical);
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
            // The previous shot is kept only if the new one lies in unloaded terrain and the old
            // one is still loaded. Otherwise the new shot is stored.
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

    private void placeDirectorShot(Minecraft mc, double[] shot) {
        // Shots carry eye height, so the eye offset is subtracted to get the player's feet
        // position.
        place(mc, new double[]{0, shot[0], shot[1] - mc.field_71439_g.func_70047_e(),
                shot[2], shot[3], shot[4]});
        roll = 0;
        fov = (float) shot[5];
    }

    private static double distanceSq(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    private boolean recordedDeathNear(long time) {
        for (Object[] m : info.marks) {
            // A recorded "D" mark within 650 ms on either side counts.
            if ("D".equals(m[1]) && Math.abs((Long) m[0] - time) <= 650) return true;
        }
        return false;
    }

    private double cameraLine(double ax, double ay, double az, double bx, double by, double bz) {
        return CameraBlockTrace.clear(Minecraft.func_71410_x().field_71441_e, ax, ay, az, bx, by, bz);
    }

    /** Sichtlinie, die am ersten ungeladenen Chunk endet; sonst die normale Blockpruefung. */
    private double loadedFilmLine(double ax, double ay, double az, double bx, double by, double bz) {
        WorldClient world = Minecraft.func_71410_x().field_71441_e;
        // Sampling runs every 4 blocks of the larger horizontal distance, with at least one step.
        // Example: 10 blocks gives ceil(2.5)=3 steps, at fractions 0, 1/3, 2/3 and 1.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(bz - az)) / 4));
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            if (!world.func_175668_a(new BlockPos(
                    ax + (bx - ax) * f, ay + (by - ay) * f, az + (bz - az) * f), false)) {
                // This returns the fraction of the last loaded sample. It is 0 when the start
                // point itself is unloaded.
                return i == 0 ? 0 : (double) (i - 1) / steps;
            }
        }
        // Only a line that is loaded throughout falls through to the normal block check.
        return cameraLine(ax, ay, az, bx, by, bz);
    }

}
