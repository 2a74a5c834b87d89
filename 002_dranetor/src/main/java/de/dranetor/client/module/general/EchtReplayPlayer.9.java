package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Cinema;
import de.dranetor.client.gui.EchtReplayScreen;
import de.dranetor.client.gui.FightTimeline;
import de.dranetor.client.gui.PhotoScreen;
import de.dranetor.client.gui.QuizScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.WatchPartyInviteScreen;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class EchtReplayPlayer {
    /**
     * Playback speeds, indexed by speed, so 0..5 are valid indices.
     */
    static final float[] SPEEDS = {0.25f, 0.5f, 1f, 2f, 4f, 8f};

    private static EchtReplayPlayer cur;

    private final EchtReplay.Info info;
    private EntityOtherPlayerMP fake;
    private boolean shaderPovFrame;
    private ReplayNameTags montageNameTags;
    private boolean montageHudFrame;
    // Block-break overlay drawn on shader POV frames.
    private final ReplayBlockBreak blockBreak = new ReplayBlockBreak();
    long t;
    /**
     * Index into SPEEDS; 2 selects 1×.
     */
    int speed = 2;
    boolean paused;

    final CameraPath path = new CameraPath();
    boolean pathPlaying;
    private Entity follow;
    float roll, fov;
    double camSpeed = 1;
    boolean preview = true;
    boolean cinema; // hide all overlay, replay runs clean (screen-record friendly)
    boolean director;          // cine-camera auto-direction
    final CineDirector cine = new CineDirector();
    private VideoRender video;
    /** Weekly round summary callback. */
    private Consumer<File> weeklyDone;
    private GuiScreen weeklyScreen;
    /** Round quiz screen, if open. */
    private QuizScreen quizScreen;
    /**
     * -1 means no seek is pending.
     */
    private long pendingSeek = -1;
    /** Round reel recording active. */
    boolean reel;
    /** Watch party code; null when not in a party. */
    private String partyCode;
    private boolean partyHost;
    private volatile WatchParty.State partyState;
    boolean followHost;

    private final List<Object[]> ui = new ArrayList<>();
    private float tlX, tlW = 1, tlY, keyY;

    private static void diamond(float cx, float cy, float r, int c) {
        Render.triangle(cx, cy - r, cx - r, cy, cx + r, cy, c);
        Render.triangle(cx - r, cy, cx, cy + r, cx + r, cy, c);
    }

    // Fight timeline, loaded lazily from the round archive.
    private java.util.List<Object[]> turnMarks = new java.util.ArrayList<>();
    private FightTimeline fightTimeline;
    private float fightOffset;
    private boolean loadedFightTimeline;

    /**
     * The flag is set before loading, so a round with no archive or no fights is not reloaded
     * every frame.
     */
    private void loadFightTimeline() {
        if (loadedFightTimeline) return;
        loadedFightTimeline = true;
        Replay3D data = RoundArchive.loadReplay(info.round);
        if (data == null || data.combat == null || data.combat.fights().isEmpty()) return;
        // Offset in seconds from replay start to the round. For example, a round 12500 ms after
        // start gives 12.5.
        fightOffset = (info.round - info.start) / 1000f;
        RoundArchive.Loaded loaded = RoundArchive.load(info.round);
        RoundTurn.Mark turn = loaded == null ? null
                : RoundTurn.analyse(loaded.round, data).turn;
        // -1 is passed when the round could not be loaded or analysed.
        fightTimeline = new FightTimeline(data.combat, turn == null ? -1 : turn.sec);
    }

    private void button(String s, float x, float y, float w, float h, boolean on, int mx, int my, Runnable act) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        Render.rounded(x, y, w, h, h / 2, on ? 0xFF2563EB : hov ? 0xD0334155 : 0xB0111827);
        Render.centered(s, x + w / 2, y + (h - 8) / 2f + 0.5f, -1);
        // Hit zones are only recorded in live mode. An overlay-only draw (mouse -1) leaves ui
        // empty.
        if (mx >= 0) ui.add(new Object[]{x, y, w, h, act});
    }

    private float bw(String s) {
        return Render.width(s) + 14;
    }

    /** Draws the whole player bar; mouse -1,-1 = overlay only (no hit zones). */
    public void drawBar(ScaledResolution res, int mx, int my) {
        // ui holds {x, y, w, h, action} hit zones and is rebuilt on every draw.
        ui.clear();
        float w = res.func_78326_a(), h = res.func_78328_b();
        // live is true only when a real mouse position was given. The overlay call passes -1, -1.
        boolean live = mx >= 0;
        // Buttons are laid out right to left and wrap into a new row below when a row
        // runs out of room, so none runs off the screen edge.
        if (live) {
            Render.gradientV(0, 0, w, 30, 0xC0000000, 0);
            // An empty map name falls back to "Bedwars".
            Render.text("\u00a7c\u25CF \u00a7f\u00A7lEcht-Replay \u00a78\u00b7 \u00a77" + (info.map.isEmpty() ? "Bedwars" : info.map), 10, 9, -1, false);
            float x = w - 8;
            // The label, on-state and action lists are parallel and must stay index-aligned. Any
            // added button needs one entry in each list, or the labels and actions will no longer
            // match.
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
                // A row is full when the next button would reach the title area, which is the
                // title width plus 80 px. The next row starts 20 px lower, and buttons are 16 px
                // tall.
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
            // The speed hit zone is 9×16, a little larger than the 7×8 pip drawn.
            if (live) ui.add(new Object[]{sx - 1f, (float) by, 9f, 16f, (Runnable) () -> speed = si});
        }
        x += SPEEDS.length * 9 + 4;
        // Whole speeds print without decimals: 2f shows "2", while 0.25f shows "0.25".
        String sp = SPEEDS[speed] == (int) SPEEDS[speed] ? String.valueOf((int) SPEEDS[speed]) : String.valueOf(SPEEDS[speed]);
        // The slow-mo tag appears when the effective speed is below the chosen one.
        Render.text("\u00a7b" + sp + "\u00d7" + (speedNow() < SPEEDS[speed] ? " \u00a7d" + tr("Zeitlupe", "slow-mo") : ""), x, by + 4, -1, false);
        // The width always reserves room for the longest suffix, so the time readout does not
        // shift when the tag comes and goes.
        x += Render.width(sp + "\u00d7 Zeitlupe") + 10;
        Render.text("\u00a7f" + time(t) + " \u00a78/ \u00a77" + time(info.duration), x, by + 4, -1, false);
        // Camera status (right side)
        String cam = director ? "\u00a7d" + tr("Kino-Kamera", "Cine camera") + " \u00a78\u00b7 \u00a7f" + cine.shotName(Lang.english()) + (followName().isEmpty() ? "" : " \u00a78\u00b7 \u00a77" + followName()) :
                (pathPlaying ? "\u00a7e" + tr("Kamerafahrt l\u00e4uft", "Camera path playing") : follow != null ? "\u00a77" + tr("folgt ", "following ") + "\u00a7f" + followName()
                : "\u00a77" + tr("freie Kamera", "free camera") + " \u00a78\u00b7 \u00a77" + tr("Tempo ", "speed ") + "\u00a7f" + String.format(Locale.ROOT, "%.1f", camSpeed)
                + (fov > 0 ? " \u00a78\u00b7 \u00a77FOV \u00a7f" + (int) fov : "") + (Math.abs(roll) > .5 ? " \u00a78\u00b7 \u00a77" + tr("Neigung ", "roll ") + "\u00a7f" + (int) roll + "\u00b0" : ""));
        // Inside a watch party, the party status replaces the camera readout.
        if (partyCode != null) {
            // The volatile state is read once, so host and member count come from the same
            // snapshot.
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
        // Progress stays within 0..1 and is 0 when the duration is not positive. For example, t =
        // 45000 of 90000 gives 0.5.
        float frac = info.duration <= 0 ? 0 : Math.min(1f, t / (float) info.duration);
        // A minimum width of 5 keeps the filled bar visible at the very start.
        Render.rounded(tlX, tlY, Math.max(5, tlW * frac), 5, 2.5f, 0xFF22B8E6, 0xFF2F6FE0);
        String hover = null;
        for (Object[] m : info.marks) {
            // Math.max(1, duration) avoids division by zero. On a 400 px bar, a mark at 30000 of
            // 120000 ms sits 100 px from tlX.
            float mx2 = tlX + tlW * (long) m[0] / Math.max(1, info.duration);
            boolean big = "F".equals(m[1]) || "B".equals(m[1]) || "L".equals(m[1]);
            Render.rect(mx2 - (big ? 1.5f : 1), tlY - (big ? 4 : 3), big ? 3 : 2, big ? 13 : 11, markColor((String) m[1])); // F, B and L marks drawn larger
            // Markers accept hover within ±3 px horizontally.
            if (mx >= mx2 - 3 && mx <= mx2 + 3 && my >= tlY - 6 && my <= tlY + 11)
                hover = time((long) m[0]) + " \u00b7 " + m[2];
        }
        // Turn marks — a diamond for 'W', otherwise a triangle atop the timeline; near playback a panel pops up.
        Object[] active = null;
        // Each entry is {time ms (long), kind (char), heading, body}.
        for (Object[] m : turnMarks) {
            long ms = (long) m[0];
            float qx = tlX + tlW * ms / Math.max(1, info.duration);
            boolean turnMark = (char) m[1] == 'W';
            if (turnMark) diamond(qx, tlY - 7, 5, 0xFFFACC15); else Render.triangle(qx, tlY - 3, qx - 3.5f, tlY - 9, qx + 3.5f, tlY - 9, 0xFFEF4444);
            if (mx >= qx - 4 && mx <= qx + 4 && my >= tlY - 13 && my <= tlY) hover = m[2] + " \u00b7 " + m[3];
            // A mark counts as active from 1.5 s before its time to 7 s after. A 'W' mark always
            // replaces an earlier match. Any other mark is taken only when nothing matched yet, so
            // the first non-'W' and the last 'W' win.
            if (t >= ms - 1500 && t <= ms + 7000 && (active == null || turnMark)) active = m;
        }
        // The turn panel stays hidden during a video render and while the fight timeline shows its
        // own panel.
        if (active != null && video == null && (fightTimeline == null || !fightTimeline.showing())) {
            boolean turnMark = (char) active[1] == 'W';
            String head = (turnMark ? "\u00a7e\u00a7l" : "\u00a7h\u00a7l") + active[2], body = "\u00a7f" + active[3];
            // Body width is capped at 380, plus 20 padding, and the whole panel is capped at
            // screen width minus 40.
            float cw = Math.min(w - 40, Math.max(Render.width(head), Math.min(380, Render.width(body))) + 20);
            List<String> lines = Render.wrap(body, (int) cw - 20);
            // The panel is 18 px plus 11 px per wrapped line, placed just above the timeline.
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
        // A span needs at least two keys.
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
        // The time-under-cursor tooltip is shown only when no marker is hovered. The cursor maps
        // back linearly: the bar's midpoint gives duration / 2.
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
        // The hint line is cut to the screen width minus 8 px on each side.
        Render.text(Render.trim(hint, (int) (w - 16)), 8, y0 + 51, -1, false);
        if (live && video == null && fightTimeline != null)
            fightTimeline.draw(tlX, tlY + 8, tlW, info.duration / 1000f, fightOffset, t / 1000f, (int) w, y0 - 5);
    }

    public static final class Events {

        @SubscribeEvent
        public void onGui(GuiOpenEvent e) {
            EchtReplayPlayer p = cur;
            // While the quiz is open and no seek is pending, only the quiz screen may open.
            if (p != null && p.quizScreen != null && p.pendingSeek < 0 && e.gui != p.quizScreen) {
                e.setCanceled(true); return;
            }
            // Esc is redirected to the photo screen. Opening any other screen ends photo mode.
            if (PhotoMode.active()) { // Esc opens the photo screen; any other screen ends photo mode
                if (e.gui instanceof GuiIngameMenu) { e.gui = new PhotoScreen(); return; }
                if (e.gui != null && !(e.gui instanceof PhotoScreen)) PhotoMode.close();
            }
            // While a weekly summary is pending, every other screen is refused.
            if (p != null && p.weeklyDone != null && p.weeklyScreen != null && e.gui != p.weeklyScreen) {
                e.setCanceled(true);  // only the weekly summary screen may open meanwhile
                return;
            }
            // Esc during a video render finishes it and keeps the frames already done.
            if (p != null && p.video != null && e.gui instanceof GuiIngameMenu) {
                e.setCanceled(true);       // ESC ends the render and keeps what's done
                p.finishRender(true);
            }
        }

        /** Draws world overlays: montage block breaks and name tags, photo name, highlights, path preview and pings. */
        @SubscribeEvent
        public void onWorld(RenderWorldLastEvent e) {
            EchtReplayPlayer p = cur;
            // video is dereferenced here, so shaderPovFrame may only be true while a video render
            // exists.
            if (p != null && p.shaderPovFrame) p.blockBreak.draw(Minecraft.func_71410_x(), p.video.montageShader());
            if (p != null && p.montageHudFrame) {
                // Created on first use. The fake player is passed only on shader POV frames.
                if (p.montageNameTags == null) p.montageNameTags = new ReplayNameTags();
                p.montageNameTags.collect(Minecraft.func_71410_x(), e.partialTicks, p.shaderPovFrame ? p.fake : null);
            }
            // Montage block breaks and name tags are handled above this return, so they still draw
            // while quizzing.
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
            // Photo mode draws over the whole screen, so the bar stays hidden.
            EchtReplayPlayer p = cur; Minecraft mc = Minecraft.func_71410_x();
            // Photo mode owns the whole screen — the controls bar stays hidden.
            if (PhotoMode.active()) return;
            // The bar draws as an overlay only. It is skipped in cinema mode and during a render
            // so recordings stay clean, and skipped while the Controls screen is open.
            if (p == null || e.type != RenderGameOverlayEvent.ElementType.ALL
                    || mc.field_71462_r instanceof EchtReplayScreen.Controls || p.cinema
                    || p.video != null) return; // cinema + rendering: recording-clean
            p.drawBar(new ScaledResolution(mc), -1, -1);
        }
    }
}
