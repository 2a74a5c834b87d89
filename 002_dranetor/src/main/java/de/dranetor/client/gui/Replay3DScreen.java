/*
 * Replays a recorded round in 3D around a playback clock t, in seconds, that seek and advance
 * always keep within 0..duration. The static factories set up a mode (plain, clip, GIF clip,
 * killcam, review or moments tour, alarm tour) by filling clipFrom/clipTo, stops or alarms and
 * then seeking. Each frame runs advance, then scene, which draws into its own pushed projection
 * and modelview and restores them, then the GIF capture, then hud. Terrain is cached as one GL
 * display list per chunk and bake kind, rebuilt when the recording's version changes and freed
 * when the screen closes. After every state change the buttons are rebuilt, so their labels follow
 * playing and camMode.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.JarvisReview;
import de.dranetor.client.module.general.Replay3D;
import de.dranetor.client.module.general.ReplayPractice;
import de.dranetor.client.module.general.RoundArchive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.Project;

/**
 * The 3D blueprint replay of a round, built from its Replay3D recording: the sampled terrain
 * surfaces, every recorded player, resource drops and fireballs on a timeline. The camera follows
 * a player from behind, looks through a player's eyes or orbits freely. Besides plain playback it
 * runs the killcam, the review tour through the deaths or the round's key moments, the alarm
 * tour through the anticheat's suspects and short clips that are saved as a GIF.
 */
public final class Replay3DScreen extends GuiScreen {
    /**
     * Playback rates indexed by speed; index 2 is 1×, and voiceSpeed keeps the index within 0..4.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f};
    /** Camera modes. */
    static final int FOLLOW = 0, EYES = 1, FREE = 2;
    /** Terrain is drawn this many chunks around the camera's focus. */
    static final int RANGE = 7;
    /** A stop of a tour starts this many seconds before its moment. */
    static final float LEAD = 5f;

    private final GuiScreen parent;
    private final AiCoach.RoundLog round;
    /**
     * Null when the round has no recording or only an empty one; most input and all drawing is
     * skipped then.
     */
    private final Replay3D data;
    /**
     * The larger of the round's logged length and the time of the last sample of any track.
     */
    private final float duration;

    private float t;
    private boolean playing = true;
    private int speed = 2;
    /**
     * Nanosecond time of the previous frame; 0 until the first frame, so that frame adds no time.
     */
    private long lastFrame;

    private int camMode = FOLLOW;
    /** Name of the followed track; "" is the own player. */
    private String target = "";
    /**
     * Camera angles in degrees, changed by dragging, and the distance from the focus, changed by
     * the wheel and kept within 2..60.
     */
    private float orbitYaw, orbitPitch = 25f, dist = 8f;
    /**
     * Focus point; camera copies it from the followed track in every mode but FREE, where it stays
     * where it was left.
     */
    private double fx, fy = 80, fz;
    private boolean dragging;
    private int dragX, dragY;

    /** A clip plays from clipFrom to clipTo, then pauses; with a GIF it is recorded and saved. */
    private float clipFrom = -1, clipTo = -1;
    /**
     * Present only while a GIF clip records; finishClip takes it and sets it back to null.
     */
    private GifClip gif;
    /**
     * Screen opened by itself once the clip has ended; null for a clip the user leaves on their
     * own.
     */
    private GuiScreen after;
    private String clipTitle = "";
    /**
     * Volatile because the GIF save callback writes it while the render loop reads it.
     */
    private volatile String note = "";

    /** Tour stops (review, moments) and the one shown; the tour pauses at each stop. */
    private List<JarvisReview.Stop> stops = Collections.emptyList();
    /**
     * Index of the current stop, -1 when no tour runs; atStop turns true once playback has paused
     * at it and its text is shown.
     */
    private int stop = -1;
    private boolean atStop;
    /** Alarm tour: {Float sec, String suspect, String text}. */
    private final List<Object[]> alarms = new ArrayList<>();
    /**
     * Index of the current alarm, -1 before the alarm tour; behind makes it use the follow camera
     * instead of the suspect's eyes.
     */
    private int alarm = -1;
    private boolean behind;

    /** Display lists per chunk key: index 0 for the last bakes, 1 for the first ones. */
    @SuppressWarnings("unchecked")
    private final Map<Long, Integer>[] lists = new Map[] {new HashMap<Long, Integer>(), new HashMap<Long, Integer>()};
    /**
     * Recording version the cached lists belong to; -1 differs from any real version, so the first
     * terrain call clears first.
     */
    private int listVersion = -1;
    /**
     * Map colour per block state id, including -1 for states that are not drawn.
     */
    private final Map<Integer, Integer> colors = new HashMap<>();

    /**
     * Timeline position and width, written by hud each frame and read by mouseClicked to turn a
     * click into a time.
     */
    private float tlX, tlY, tlW;

    /**
     * A replay stored in the round log wins; otherwise it is loaded from the archive by the
     * round's start time. Example: durationSec 300 and a last own sample at 302.5 give a duration
     * of 302.5.
     */
    public Replay3DScreen(GuiScreen parent, AiCoach.RoundLog round) {
        this.parent = parent;
        this.round = round;
        Replay3D d = round == null ? null
                : round.replay != null && !round.replay.isEmpty() ? round.replay : RoundArchive.loadReplay(round.startMillis());
        this.data = d == null || d.isEmpty() ? null : d;
        float end = round == null ? 0 : round.durationSec;
        if (data != null) {
            end = Math.max(end, last(data.self.pts));
            for (Replay3D.Track tr : data.others.values()) end = Math.max(end, last(tr.pts));
        }
        this.duration = end;
    }

    private static float last(List<float[]> pts) {
        // Index 0 of every sample is its time in seconds.
        return pts.isEmpty() ? 0 : pts.get(pts.size() - 1)[0];
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** The recording shown, or null when the round has none. */
    public Replay3D data() { return data; }

    /** Opens the replay at {@code sec} seconds into the round. */
    public static Replay3DScreen at(GuiScreen parent, AiCoach.RoundLog r, float sec) {
        // seek clamps, so a sec past the end opens at the last moment.
        Replay3DScreen s = new Replay3DScreen(parent, r);
        s.seek(sec);
        return s;
    }

    /** The moment around {@code at} as a clip that is saved as a GIF. */
    public static Replay3DScreen clip(GuiScreen parent, AiCoach.RoundLog r, float at) {
        Replay3DScreen s = new Replay3DScreen(parent, r);
        s.startClip(at, null);
        return s;
    }

    /** Like {@link #clip}, but afterwards {@code next} opens on its own. */
    public static Replay3DScreen clipAuto(GuiScreen next, AiCoach.RoundLog r, float at) {
        // next serves both as parent and as after, so Back also leads to it.
        Replay3DScreen s = new Replay3DScreen(next, r);
        s.startClip(at, next);
        return s;
    }

    private void startClip(float at, GuiScreen next) {
        // The clip runs from 6 s before to 3 s after the moment, cut to the round; at = 4 gives
        // 0..7. Without a recording no GIF is made, so the window just plays and pauses.
        clipFrom = Math.max(0, at - 6f);
        clipTo = Math.min(duration, at + 3f);
        after = next;
        clipTitle = (round != null && round.map != null ? round.map + " " : "") + mmss(at);
        gif = data == null ? null : new GifClip();
        seek(clipFrom);
    }

    /** The tour through the round's deaths with the coach's explanation at each. */
    public static Replay3DScreen withReview(GuiScreen parent, AiCoach.RoundLog r) {
        Replay3DScreen s = new Replay3DScreen(parent, r);
        // Stops are built from the round log and the recording, then given the coach's texts, and
        // the tour starts at the first one.
        List<JarvisReview.Stop> st = JarvisReview.build(r, s.data);
        JarvisReview.enrich(st);
        s.tour(st, 0);
        return s;
    }

    /** The tour through the given key moments, starting at {@code idx}. */
    public static Replay3DScreen moments(GuiScreen parent, AiCoach.RoundLog r, List<JarvisReview.Stop> stops, int idx) {
        Replay3DScreen s = new Replay3DScreen(parent, r);
        s.tour(stops, idx);
        return s;
    }

    private void tour(List<JarvisReview.Stop> st, int idx) {
        // An empty or null list starts no tour and stop stays -1; the index is clamped, so idx 9
        // with three stops opens the third.
        stops = st == null ? Collections.<JarvisReview.Stop>emptyList() : st;
        if (stops.isEmpty()) return;
        goStop(Math.max(0, Math.min(stops.size() - 1, idx)));
    }

    private void goStop(int i) {
        // Every stop begins from behind the own player, LEAD seconds early; a stop at 42 s starts
        // at 37 s, one at 3 s at 0.
        stop = i;
        atStop = false;
        target = "";
        camMode = FOLLOW;
        seek(stops.get(i).sec - LEAD);
        playing = true;
    }

    /**
     * The last seconds before a death: through the killer's eyes when {@code killerView} and the
     * killer was recorded, otherwise from behind the own player. Pauses just after the death.
     */
    public static Replay3DScreen killcam(GuiScreen parent, AiCoach.RoundLog r, float sec, String killer, boolean killerView) {
        Replay3DScreen s = new Replay3DScreen(parent, r);
        // A window from 5 s before to 1 s after the death, without a GIF, so finishClip only
        // pauses. The killer's eyes are used only when the killer has a track.
        s.clipFrom = Math.max(0, sec - 5f);
        s.clipTo = Math.min(s.duration, sec + 1f);
        s.clipTitle = "Killcam";
        if (killerView && killer != null && s.data != null && s.data.others.containsKey(killer)) {
            s.target = killer;
            s.camMode = EYES;
        }
        s.seek(s.clipFrom);
        return s;
    }

    /**
     * The alarm tour: each anticheat alarm of the round in turn, seen through the suspect's eyes
     * (or from behind). Starts at the first alarm.
     */
    public Replay3DScreen showSuspects(boolean behind) {
        this.behind = behind;
        alarms.clear();
        // Only events for which alarmName gives a suspect count; the time is stored boxed as a
        // Float and cast back when read.
        if (round != null)
            for (AiCoach.Event e : round.events) {
                String name = AiCoach.alarmName(e);
                if (name != null) alarms.add(new Object[] {(float) e.sec, name, e.text});
            }
        if (!alarms.isEmpty()) goAlarm(0);
        else note = tr("Keine Alarme in dieser Runde.", "No alarms in this round.");
        return this;
    }

    private void goAlarm(int i) {
        alarm = i;
        String name = (String) alarms.get(i)[1];
        // The suspect's eyes are used only when they were recorded and behind is off; otherwise
        // the follow view of the own player. Playback starts 4 s early.
        target = data != null && data.others.containsKey(name) ? name : "";
        camMode = behind || target.isEmpty() ? FOLLOW : EYES;
        seek((Float) alarms.get(i)[0] - 4f);
        playing = true;
    }

    // ---- voice commands (Jarvis) ----

    /** Next stop, alarm, or ten seconds ahead. */
    public void voiceNext() {
        // Stops take priority and stay on the last stop at the end; alarms wrap round; otherwise
        // seek clamps the jump to the end.
        if (!stops.isEmpty()) { if (stop + 1 < stops.size()) goStop(stop + 1); return; }
        if (!alarms.isEmpty()) { goAlarm((alarm + 1) % alarms.size()); return; }
        seek(t + 10f);
    }

    /** The current stop, alarm or clip again, or ten seconds back. */
    public void voiceAgain() {
        // Same priority as voiceNext, then the clip window, then a plain ten-second step back
        // clamped at 0.
        if (stop >= 0) { goStop(stop); return; }
        if (alarm >= 0) { goAlarm(alarm); return; }
        if (clipTo >= 0) { seek(clipFrom); playing = true; return; }
        seek(t - 10f);
    }

    public void voicePause() { playing = !playing; }

    /** One speed step slower (-1) or faster (+1). */
    public void voiceSpeed(int step) {
        speed = Math.max(0, Math.min(SPEEDS.length - 1, speed + step));
    }

    private void seek(float sec) {
        // Clearing atStop lets the tour pause at the current stop again after a seek back.
        t = Math.max(0, Math.min(duration, sec));
        atStop = false;
    }

    // ---- screen ----

    @Override
    public boolean func_73868_f() { return false; }

    @Override
    public void func_73866_w_() {
        // Button ids match the cases in actionPerformed; without a recording only Back is offered.
        // Play shows II while playing and ▶ while paused.
        field_146292_n.clear();
        int y = field_146295_m - 26;
        field_146292_n.add(new RoundButton(0, 8, 8, 60, 20, tr("Zurück", "Back")));
        if (data == null) return;
        field_146292_n.add(new RoundButton(1, 8, y, 24, 20, playing ? "II" : "▶"));
        field_146292_n.add(new RoundButton(2, 36, y, 24, 20, "«"));
        field_146292_n.add(new RoundButton(3, 64, y, 24, 20, "»"));
        field_146292_n.add(new RoundButton(4, 92, y, 96, 20, camLabel()));
        field_146292_n.add(new RoundButton(5, 192, y, 96, 20, tr("Spieler ▸", "Player ▸")));
        if (data.textured && round != null)
            field_146292_n.add(new RoundButton(6, field_146294_l - 128, 8, 120, 20, tr("Hier üben", "Practice here")));
        if (!stops.isEmpty() || !alarms.isEmpty()) {
            field_146292_n.add(new RoundButton(7, field_146294_l - 112, y, 50, 20, "◀"));
            field_146292_n.add(new RoundButton(8, field_146294_l - 58, y, 50, 20, "▶"));
        }
    }

    private String camLabel() {
        return camMode == FOLLOW ? tr("Folgen", "Follow") : camMode == EYES ? tr("Augen", "Eyes") : tr("Frei", "Free");
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Cases that change the screen return at once; the others fall through to the rebuild of
        // the buttons so labels match the new state.
        switch (b.field_146127_k) {
            case 0: field_146297_k.func_147108_a(parent); return;
            case 1: voicePause(); break;
            case 2: voiceSpeed(-1); break;
            case 3: voiceSpeed(1); break;
            case 4:
                // Cycles FOLLOW, EYES, FREE; on entering FREE the focus is pinned to the current
                // position so the camera does not jump.
                camMode = (camMode + 1) % 3;
                if (camMode == FREE) { float[] p = focus(); if (p != null) { fx = p[1]; fy = p[2]; fz = p[3]; } }
                break;
            case 5: nextTarget(); break;
            case 6: ReplayPractice.legacy(this, round, data, t); return;
            case 7:
                // Back through stops stops at the first; back through alarms wraps, so from alarm
                // 0 of 3 it goes to alarm 2.
                if (!stops.isEmpty()) goStop(Math.max(0, stop - 1));
                else if (!alarms.isEmpty()) goAlarm((alarm + alarms.size() - 1) % alarms.size());
                break;
            case 8: voiceNext(); break;
            default: return;
        }
        func_73866_w_();
    }

    /** Follows the next recorded player that is in view at this moment. */
    private void nextTarget() {
        List<String> names = new ArrayList<>();
        // "" stands for the own player and is always the first choice; others count only when they
        // have a sample at t. A target no longer in the list gives index -1 and so the own player.
        names.add("");
        for (Replay3D.Track tr : data.others.values()) if (Replay3D.at(tr.pts, t) != null) names.add(tr.name);
        int i = names.indexOf(target);
        target = names.get((i + 1) % names.size());
        if (camMode == FREE) camMode = FOLLOW;
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape works even without a recording; arrows step 5 s or change speed, and other keys
        // return without a rebuild.
        if (key == Keyboard.KEY_ESCAPE) { field_146297_k.func_147108_a(parent); return; }
        if (data == null) return;
        if (key == Keyboard.KEY_SPACE) voicePause();
        else if (key == Keyboard.KEY_LEFT) seek(t - 5f);
        else if (key == Keyboard.KEY_RIGHT) seek(t + 5f);
        else if (key == Keyboard.KEY_UP) voiceSpeed(1);
        else if (key == Keyboard.KEY_DOWN) voiceSpeed(-1);
        else return;
        func_73866_w_();
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The super call handles button clicks first. The timeline hit zone reaches 4 px above and
        // 8 px below the bar; a click halfway along seeks to duration / 2.
        super.func_73864_a(mx, my, button);
        if (data == null || button != 0) return;
        // A click on the timeline seeks; anywhere else on the scene starts turning the camera.
        if (mx >= tlX && mx <= tlX + tlW && my >= tlY - 4 && my <= tlY + 8) {
            seek((mx - tlX) / tlW * duration);
            return;
        }
        // Clicks on any button must not also start a drag.
        for (GuiButton b : field_146292_n)
            if (mx >= b.field_146128_h && mx < b.field_146128_h + b.field_146120_f && my >= b.field_146129_i
                    && my < b.field_146129_i + b.field_146121_g) return;
        dragging = true;
        dragX = mx;
        dragY = my;
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        if (!dragging) return;
        // 0.6 degrees of yaw and 0.5 of pitch per pixel moved; pitch stays within -80..85.
        orbitYaw += (mx - dragX) * 0.6f;
        orbitPitch = Math.max(-80f, Math.min(85f, orbitPitch + (my - dragY) * 0.5f));
        dragX = mx;
        dragY = my;
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        super.func_146286_b(mx, my, state);
        dragging = false;
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int w = Mouse.getEventDWheel();
        // Each wheel notch scales the distance by 0.88 in or 1.14 out; from 8 one notch in gives
        // 7.04.
        if (w != 0) dist = Math.max(2f, Math.min(60f, dist * (w > 0 ? 0.88f : 1.14f)));
    }

    @Override
    public void func_146281_b() {
        // Also called by terrain to drop lists built from an older recording version.
        for (Map<Long, Integer> m : lists) {
            for (int list : m.values()) GL11.glDeleteLists(list, 1);
            m.clear();
        }
    }

    // ---- time ----

    /** Advances the clock by the real time since the last frame and handles clip, killcam and tour ends. */
    private void advance() {
        long now = System.nanoTime();
        // Real time is capped at 0.25 s so a stall jumps at most 0.25 × speed; at 2× a 16 ms frame
        // adds 0.032 s. lastFrame is updated even while paused, so resuming adds no time.
        float real = lastFrame == 0 ? 0 : Math.min(0.25f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        if (!playing) return;
        t = Math.min(duration, t + real * SPEEDS[speed]);
        // The clip end is checked first, then the pause 1 s after the current stop, then the end
        // of the round.
        if (clipTo >= 0 && t >= clipTo) {
            t = clipTo;
            playing = false;
            finishClip();
        } else if (stop >= 0 && !atStop && t >= stops.get(stop).sec + 1f) {
            atStop = true;
            playing = false;
        } else if (t >= duration) {
            playing = false;
        }
        // Rebuilds the buttons so the play button shows ▶ once paused.
        if (!playing) func_73866_w_();
    }

    /** Saves the recorded GIF; an automatic clip then opens the screen that was due. */
    private void finishClip() {
        // The GIF is taken before saving, so a second call finds null and saves nothing twice.
        GifClip g = gif;
        gif = null;
        if (g == null || g.size() == 0) {
            if (after != null) field_146297_k.func_147108_a(after);
            return;
        }
        note = tr("GIF wird gespeichert …", "Saving GIF …");
        GuiScreen next = after;
        // The callback only sets the note; the next screen is switched on the client thread and
        // only if this screen is still shown, so a screen the user has opened meanwhile stays.
        g.save(clipTitle, file -> {
            note = file == null ? tr("GIF nicht gespeichert", "GIF not saved")
                    : tr("GIF gespeichert: ", "GIF saved: ") + file.getName();
            if (next != null) field_146297_k.func_152344_a(() -> {
                if (field_146297_k.field_71462_r == this) field_146297_k.func_147108_a(next);
            });
        });
    }

    // ---- drawing ----

    /** State of the followed track now: t, x, y, z, yaw, pitch, flags, health, gear; or null. */
    private float[] focus() {
        if (data == null) return null;
        // An unknown target name gives null, as does a track without a sample at t.
        Replay3D.Track tr = target.isEmpty() ? data.self : data.others.get(target);
        return tr == null ? null : Replay3D.at(tr.pts, t);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Sky gradient as background, drawn before the scene, which clears only depth.
        func_73733_a(0, 0, field_146294_l, field_146295_m, 0xFF7FA7D8, 0xFFC9DCEF);
        if (data == null) {
            Render.centered("§7" + tr("Für diese Runde gibt es keine 3D-Aufnahme.", "There is no 3D recording for this round."),
                    field_146294_l / 2f, field_146295_m / 2f - 4, -1);
            super.func_73863_a(mx, my, pt);
            return;
        }
        advance();
        scene();
        // The GIF takes the scene alone, before any panel is drawn over it.
        if (gif != null && t >= clipFrom) gif.capture();
        hud(mx, my);
        super.func_73863_a(mx, my, pt);
    }

    /** Camera: eye position and view angles {x, y, z, yaw, pitch}. */
    private double[] camera() {
        float[] p = focus();
        // In FOLLOW the track's yaw is added to orbitYaw, so dragging turns around the player;
        // FREE uses orbitYaw alone. EYES puts the eye 1.62 above the feet.
        if (p != null && camMode != FREE) { fx = p[1]; fy = p[2]; fz = p[3]; }
        if (camMode == EYES && p != null) return new double[] {p[1], p[2] + 1.62, p[3], p[4], p[5]};
        double yaw = (camMode == FOLLOW && p != null ? p[4] : 0) + orbitYaw, pitch = orbitPitch;
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        // The look direction of Minecraft's angles; the eye sits that far behind the focus.
        double lx = -Math.sin(ry) * Math.cos(rp), ly = -Math.sin(rp), lz = Math.cos(ry) * Math.cos(rp);
        double cy = fy + 1.2;
        // With yaw 0, pitch 25 and dist 8 the look vector is (0, -0.42, 0.91), so the eye sits
        // 7.25 behind the focus on z and 3.38 above the point 1.2 over it.
        return new double[] {fx - lx * dist, cy - ly * dist, fz - lz * dist, yaw, pitch};
    }

    private void scene() {
        double[] cam = camera();
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // Field of view 70°, near 0.05, far 400; the height is at least 1 to avoid dividing by
        // zero.
        Project.gluPerspective(70f, (float) field_146297_k.field_71443_c / Math.max(1, field_146297_k.field_71440_d), 0.05f, 400f);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            // Pitch, then yaw plus 180, then the eye's offset make the view matrix. Only depth is
            // cleared so the gradient stays; lighting, fog, texture and alpha test go off and
            // blending goes on for translucent faces.
            GlStateManager.func_179114_b((float) cam[4], 1, 0, 0);
            GlStateManager.func_179114_b((float) cam[3] + 180f, 0, 1, 0);
            GlStateManager.func_179137_b(-cam[0], -cam[1], -cam[2]);
            GlStateManager.func_179086_m(GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179140_f();
            GlStateManager.func_179106_n();
            GlStateManager.func_179090_x();
            GlStateManager.func_179118_c();
            GlStateManager.func_179147_l();
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            terrain();
            drops();
            shots();
            players(cam);
        } finally {
            // Both matrices are popped and the state is put back even if drawing throws, so the
            // HUD and other screens are unaffected.
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GlStateManager.func_179121_F();
            GlStateManager.func_179097_i();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    /**
     * The terrain surfaces around the focus, one display list per chunk. In the first two
     * minutes the chunk's first bake (the map as it started) is shown, later its last one.
     */
    private void terrain() {
        // A changed recording makes every cached list stale, so all are deleted first.
        if (listVersion != data.version) {
            func_146281_b();
            listVersion = data.version;
        }
        // Floor, then shift by 4 gives the chunk; fx -1.5 lands in chunk -1. RANGE 7 covers 15 ×
        // 15 chunks.
        int ccx = (int) Math.floor(fx) >> 4, ccz = (int) Math.floor(fz) >> 4;
        for (int cx = ccx - RANGE; cx <= ccx + RANGE; cx++)
            for (int cz = ccz - RANGE; cz <= ccz + RANGE; cz++) {
                // cx fills the high 32 bits and cz the low ones; masking cz keeps a negative cz
                // from overwriting cx.
                long k = ((long) cx << 32) ^ (cz & 0xffffffffL);
                boolean early = t < 120f && data.first.containsKey(k);
                int[] bake = early ? data.first.get(k) : data.chunks.get(k);
                if (bake == null) continue;
                // First and last bakes are cached apart, so crossing the 120 s mark switches lists
                // without rebuilding.
                Map<Long, Integer> cache = lists[early ? 1 : 0];
                Integer list = cache.get(k);
                if (list == null) {
                    list = GL11.glGenLists(1);
                    GL11.glNewList(list, GL11.GL_COMPILE);
                    chunk(cx, cz, bake);
                    GL11.glEndList();
                    cache.put(k, list);
                }
                GL11.glCallList(list);
            }
    }

    /** Emits the free faces of one chunk bake, each face shaded by its direction. */
    private void chunk(int cx, int cz, int[] bake) {
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer b = tess.func_178180_c();
        // Mode 7 is GL_QUADS; each face adds four vertices with position and colour.
        b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // Entries come in pairs; a trailing odd value is ignored. lp holds x in bits 0-3, z in 4-7
        // and y in 8-15, so 0x4A3 is x 3, z 10, y 4. v holds the block state id in its low 16 bits
        // and the free-face mask above.
        for (int i = 0; i + 1 < bake.length; i += 2) {
            int lp = bake[i], v = bake[i + 1];
            int color = color(v & 0xffff);
            if (color == -1) continue;
            // Bit 24 of the colour marks a translucent block, drawn with alpha 110.
            int alpha = (color & 0x1000000) != 0 ? 110 : 255;
            int x = cx * 16 + (lp & 15), y = lp >> 8 & 255, z = cz * 16 + (lp >> 4 & 15);
            int free = v >>> 16 & 63;
            // Bit d of the mask draws the face in direction d, in SHADE's order.
            for (int d = 0; d < 6; d++) if ((free & 1 << d) != 0) face(b, x, y, z, d, color, alpha);
        }
        tess.func_78381_a();
    }

    /** Map colour of a block state, cached; -1 for blocks that are not drawn. */
    private int color(int state) {
        Integer c = colors.get(state);
        if (c == null) {
            try {
                // A state id that cannot be turned into a block state gets a neutral grey instead
                // of failing the bake.
                IBlockState s = Block.func_176220_d(state);
                c = Replay3D.color(s.func_177230_c(), s);
            } catch (RuntimeException unknown) {
                c = 0x9aa0a6;
            }
            colors.put(state, c);
        }
        return c;
    }

    /** Shade per direction +x -x +y -y +z -z, as daylight from above. */
    private static final float[] SHADE = {0.8f, 0.8f, 1f, 0.5f, 0.65f, 0.65f};

    private static void face(WorldRenderer b, double x, double y, double z, int d, int color, int alpha) {
        float s = SHADE[d];
        // Each channel is scaled by the direction's shade; grey 0x808080 keeps 128 on top and
        // drops to 64 below.
        int r = (int) ((color >> 16 & 255) * s), g = (int) ((color >> 8 & 255) * s), bl = (int) ((color & 255) * s);
        double[][] q;
        switch (d) {
            // Corners of each face as offsets within the unit cube at x, y, z, wound the same way
            // as in box.
            case 0: q = new double[][] {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}}; break;
            case 1: q = new double[][] {{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 0}}; break;
            case 2: q = new double[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}}; break;
            case 3: q = new double[][] {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}}; break;
            case 4: q = new double[][] {{1, 0, 1}, {1, 1, 1}, {0, 1, 1}, {0, 0, 1}}; break;
            default: q = new double[][] {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}}; break;
        }
        for (double[] c : q) b.func_181662_b(x + c[0], y + c[1], z + c[2]).func_181669_b(r, g, bl, alpha).func_181675_d();
    }

    /** Box between two corners in one colour, lit like the terrain. */
    private static void box(WorldRenderer b, double x0, double y0, double z0, double x1, double y1, double z1, int color) {
        // A zero top byte means opaque; 0xFFEF4444 gives 255, 0x60FFFFFF would give 96.
        int alpha = color >>> 24 == 0 ? 255 : color >>> 24;
        for (int d = 0; d < 6; d++) {
            float s = SHADE[d];
            int r = (int) ((color >> 16 & 255) * s), g = (int) ((color >> 8 & 255) * s), bl = (int) ((color & 255) * s);
            double[][] q;
            switch (d) {
                case 0: q = new double[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}}; break;
                case 1: q = new double[][] {{x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}}; break;
                case 2: q = new double[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}; break;
                case 3: q = new double[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}}; break;
                case 4: q = new double[][] {{x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}}; break;
                default: q = new double[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}}; break;
            }
            for (double[] c : q) b.func_181662_b(c[0], c[1], c[2]).func_181669_b(r, g, bl, alpha).func_181675_d();
        }
    }

    /** Resource drops shown for three seconds after they landed. */
    private void drops() {
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer b = tess.func_178180_c();
        b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        int[] kinds = {0xFFE5E7EB, 0xFFFACC15, 0xFF22D3EE, 0xFF34D399};
        for (float[] d : data.drops) {
            // A drop is d[0] landing time, d[1] kind 0..3 choosing a colour from kinds, d[2..4]
            // position; it shows while 0 ≤ t - d[0] ≤ 3.
            if (d[0] > t || t - d[0] > 3f || d[1] < 0 || d[1] > 3) continue;
            double x = d[2], y = d[3], z = d[4];
            box(b, x - 0.15, y, z - 0.15, x + 0.15, y + 0.3, z + 0.15, kinds[(int) d[1]]);
        }
        tess.func_78381_a();
    }

    /** Fireballs and TNT in flight: a small box on the line from start to impact. */
    private void shots() {
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer b = tess.func_178180_c();
        b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        for (float[] s : data.shots) {
            // s[0] is the type, s[1] the start time, s[2..4] the start, s[8] the impact time and
            // s[9..11] the impact point; only shots in flight at t are drawn.
            if (t < s[1] || t > s[8]) continue;
            // Fraction of the flight passed; start 10, impact 12, t 11 gives 0.5, the midpoint. A
            // flight of zero length is drawn at the impact.
            float f = s[8] > s[1] ? (t - s[1]) / (s[8] - s[1]) : 1f;
            double x = s[2] + (s[9] - s[2]) * f, y = s[3] + (s[10] - s[3]) * f, z = s[4] + (s[11] - s[4]) * f;
            int c = (int) s[0] == Replay3D.FIREBALL ? 0xFFF97316 : 0xFFEF4444;
            box(b, x - 0.25, y - 0.25, z - 0.25, x + 0.25, y + 0.25, z + 0.25, c);
        }
        tess.func_78381_a();
    }

    /** Every recorded player as a figure in its team colour with a name above; hurt players flash red. */
    private void players(double[] cam) {
        // Entries are {label, sample, team, track name}; the own entry's track name is "",
        // matching target "" in EYES.
        List<Object[]> shown = new ArrayList<>();
        float[] me = Replay3D.at(data.self.pts, t);
        if (me != null) shown.add(new Object[] {tr("Du", "You"), me, data.self.team, ""});
        for (Replay3D.Track tr : data.others.values()) {
            float[] p = Replay3D.at(tr.pts, t);
            if (p != null) shown.add(new Object[] {tr.name, p, tr.team, tr.name});
        }
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer b = tess.func_178180_c();
        b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        for (Object[] s : shown) {
            float[] p = (float[]) s[1];
            // The player whose eyes the camera uses is not drawn.
            if (camMode == EYES && s[3].equals(target) || p[7] <= 0) continue;
            int flags = (int) p[6];
            int color = (flags & Replay3D.HURT) != 0 ? 0xFFEF4444 : RoundMapView.teamColor((Character) s[2]);
            double x = p[1], y = p[2], z = p[3];
            // Body 0.6 wide with a 0.5 head on top; sneaking lowers the figure from 1.8 to 1.5.
            double h = (flags & Replay3D.SNEAK) != 0 ? 1.5 : 1.8;
            box(b, x - 0.3, y, z - 0.15, x + 0.3, y + h - 0.5, z + 0.15, color);
            box(b, x - 0.25, y + h - 0.5, z - 0.25, x + 0.25, y + h, z + 0.25, 0xFFE8C9A6);
            if ((flags & Replay3D.SWING) != 0) {
                // The swinging arm points along the view direction.
                double ry = Math.toRadians(p[4]);
                // Minecraft's forward for a yaw is (-sin, cos), so the arm sits 0.5 ahead of the
                // body.
                double ax = x - Math.sin(ry) * 0.5, az = z + Math.cos(ry) * 0.5;
                box(b, ax - 0.1, y + h - 0.7, az - 0.1, ax + 0.1, y + h - 0.5, az + 0.1, color);
            }
        }
        tess.func_78381_a();
        // Names face the camera, like name tags in the game.
        GlStateManager.func_179098_w();
        // Texture on for the font, depth off so names show through terrain.
        GlStateManager.func_179097_i();
        for (Object[] s : shown) {
            float[] p = (float[]) s[1];
            if (camMode == EYES && s[3].equals(target) || p[7] <= 0) continue;
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(p[1], p[2] + 2.2, p[3]);
            // Undoing the camera's yaw and pitch turns the text to the camera; the negative scale
            // flips the font's downward y and mirrored x.
            GlStateManager.func_179114_b((float) -cam[3], 0, 1, 0);
            GlStateManager.func_179114_b((float) cam[4], 1, 0, 0);
            GlStateManager.func_179152_a(-0.025f, -0.025f, 0.025f);
            // Health in half-hearts is halved and rounded; 17 shows 9 ❤.
            String name = (String) s[0] + " §c" + Math.round(p[7] / 2) + "❤";
            field_146289_q.func_78276_b(name, -field_146289_q.func_78256_a(name) / 2, 0, 0xFFFFFFFF);
            GlStateManager.func_179121_F();
        }
        // Depth on and texture off again, as the rest of scene expects.
        GlStateManager.func_179126_j();
        GlStateManager.func_179090_x();
    }

    private static String mmss(float sec) {
        // Negative times count as 0; 125.7 gives "2:05".
        int s = Math.max(0, (int) sec);
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Top line, timeline with markers, the tour card and notes. */
    private void hud(int mx, int my) {
        String top = "§f§l" + (round != null && round.map != null && !round.map.isEmpty() ? round.map : tr("Runde", "Round"))
                + " §7" + mmss(t) + " / " + mmss(duration) + " §8· §7" + SPEEDS[speed] + "× §8· §7"
                + camLabel() + " " + (target.isEmpty() ? tr("du", "you") : target);
        Render.text(top, 74, 14, -1, true);
        if (clipTo >= 0) {
            String c = (gif != null ? "§c● GIF §7" : "§7") + clipTitle + " §8(" + mmss(clipFrom) + "–" + mmss(clipTo) + ")";
            Render.text(c, 74, 26, -1, true);
        }
        // Stored for mouseClicked, which needs the same geometry as drawn.
        tlX = 8;
        tlW = field_146294_l - 16;
        tlY = field_146295_m - 38;
        Render.rounded(tlX, tlY, tlW, 4, 2, 0x60FFFFFF);
        float frac = duration <= 0 ? 0 : t / duration;
        // The played part is at least 4 px wide so the bar shows at t = 0.
        Render.rounded(tlX, tlY, Math.max(4, tlW * frac), 4, 2, Theme.accent());
        if (round != null) for (AiCoach.Event e : round.events) marker(e.sec, RoundMapView.eventColor(e));
        for (JarvisReview.Stop s : stops) marker(s.sec, 0xFFEF4444);
        for (Object[] a : alarms) marker((Float) a[0], 0xFFF43F5E);
        // The clip window is a pink strip under the bar; the divisor is at least 1 so a
        // zero-length round does not divide by zero.
        if (clipTo >= 0) Render.rect(tlX + tlW * clipFrom / Math.max(1, duration), tlY + 5,
                tlW * (clipTo - clipFrom) / Math.max(1, duration), 2, 0xFFEC4899);
        String card = null, text = null;
        if (stop >= 0) {
            JarvisReview.Stop s = stops.get(stop);
            card = (stop + 1) + "/" + stops.size() + " · " + s.title;
            // A stop's explanation only shows once playback has paused at it; alarms show the
            // event text in the card line.
            text = atStop ? s.text : null;
        } else if (alarm >= 0) {
            Object[] a = alarms.get(alarm);
            card = (alarm + 1) + "/" + alarms.size() + " · " + a[2];
        }
        if (card != null) {
            int w = Math.min(360, field_146294_l - 40);
            List<String> lines = text == null ? Collections.<String>emptyList() : Render.wrap(text, w - 16);
            float x = (field_146294_l - w) / 2f, y = 40;
            // Card height grows by 11 px per wrapped line; width is at most 360 and 40 px narrower
            // than the screen.
            Theme.box(x, y, w, 20 + lines.size() * 11, 8, 0xE006121C);
            Render.text("§b§l" + Render.trim(card, w - 16), x + 8, y + 6, -1, false);
            for (int i = 0; i < lines.size(); i++) Render.text("§f" + lines.get(i), x + 8, y + 19 + i * 11, -1, false);
        }
        if (!note.isEmpty()) Render.centered("§e" + note, field_146294_l / 2f, field_146295_m - 52, -1);
    }

    private void marker(float sec, int color) {
        if (duration <= 0) return;
        // Times past the end are clamped to the right edge; the 2 px marker is centred on its
        // time.
        Render.rect(tlX + tlW * Math.min(1, sec / duration) - 1, tlY - 3, 2, 10, color);
    }
}
