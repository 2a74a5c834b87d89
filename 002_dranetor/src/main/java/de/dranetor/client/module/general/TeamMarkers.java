/*
 * Marks living teammates within RANGE blocks with a diamond, name, distance and hearts, or with an
 * edge arrow when they are out of view. onWorld runs during world rendering while the 3D matrices
 * are still current. It projects each teammate's head position to screen space and stores the
 * results in the shared marks list. onOverlay then draws that list in the 2D overlay pass, so it
 * depends on onWorld having run earlier in the same frame.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundMapView;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/**
 * Markiert Mitspieler durch Wände mit Name, Entfernung und Leben; wer
 * außerhalb der Sicht ist, bekommt einen Randpfeil. Gegner werden nie markiert.
 */
public final class TeamMarkers extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting NAMES = new BoolSetting("names", "Namen", true);
    static final BoolSetting DISTANCE = new BoolSetting("distance", "Entfernung", true);
    static final BoolSetting HEALTH = new BoolSetting("health", "Leben", true);
    static final BoolSetting ARROWS = new BoolSetting("arrows", "Pfeile am Bildschirmrand", true);
    /**
     * Dividing the value by 100 gives the scale factor s that every marker, arrow and label size
     * is multiplied by.
     */
    static final SliderSetting SIZE = new SliderSetting("size", "Größe", 50, 200, 10, 100);
    /**
     * Compared in blocks against the straight-line distance to each player; anyone farther away
     * gets no mark.
     */
    static final SliderSetting RANGE = new SliderSetting("range", "Höchstens (Blöcke)", 10, 200, 10, 120);

    /**
     * When onScreen is true, x and y are scaled GUI coordinates. Otherwise they are a unit
     * direction vector that drawArrow reads instead of a position.
     */
    private static final class Mark {
        String name;
        float x;
        float y;
        boolean onScreen;
        double dist;
        float health;
        int color;
    }

    /**
     * Rebuilt on every world render and only read by onOverlay.
     */
    private final List<Mark> marks = new ArrayList<>();
    /**
     * Allocated once and reused every frame, so projecting points allocates no new native buffers.
     */
    private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer proj = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer win = BufferUtils.createFloatBuffer(3);
    private final IntBuffer view = BufferUtils.createIntBuffer(16);

    public TeamMarkers() {
        super("teammarkers", "Team-Marker", "Markiert deine Mitspieler, auch durch Wände", Category.KAMPF);
    }

    @Override
    public String icon() {
        return "mates";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("info", "Hinweis", () -> Arrays.asList(
                "§7Nur dein eigenes Team – Gegner werden nie durch Wände gezeigt.",
                "§8Wie Lunars offizielle \"Team View\" auf Hypixel – Gegner sieht man nur normal.")).boxed());
        add(NAMES);
        add(DISTANCE);
        add(HEALTH.desc("Herzen deines Mitspielers"));
        add(ARROWS.desc("Randpfeil für Mitspieler außerhalb der Sicht"));
        add(SIZE.suffix("%"));
        add(RANGE.suffix(" Bl."));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onWorld(RenderWorldLastEvent e) {
        // Cleared before any early return, so a skipped frame leaves the overlay nothing to draw
        // instead of stale marks.
        marks.clear();
        if (PovCapture.cleanVisuals()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71439_g == null || mc.field_71441_e == null || mc.func_147114_u() == null
                || mc.field_71474_y.field_74319_N) {
            return;
        }
        // Eigenes Team als Farbe, falls der Tab-Eintrag keins liefert.
        char mine = JarvisTactics.myTeam();
        // Resets position and limit so each glGet fills the buffer from the start.
        model.clear();
        proj.clear();
        view.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, proj);
        GL11.glGetInteger(GL11.GL_VIEWPORT, view);
        RenderManager rm = mc.func_175598_ae();
        int sf = new ScaledResolution(mc).func_78325_e();
        float pt = e.partialTicks;
        // Only players that pass every filter below get a Mark.
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.field_70128_L) {
                continue;
            }
            NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(p.func_110124_au());
            // Skips players with no tab entry, players in spectator mode, players for whom
            // p.func_82150_aj() is true, and anyone Bedwars.isTeammate rejects.
            if (info == null || info.func_178848_b() == WorldSettings.GameType.SPECTATOR || p.func_82150_aj()
                    || !Bedwars.isTeammate(mc, p)) {
                continue;
            }
            double dist = mc.field_71439_g.func_70032_d(p);
            if (dist > RANGE.value()) {
                continue;
            }
            // Interpolates between the previous and current tick position by the partial tick,
            // then subtracts the render manager offset to get camera-relative coordinates for
            // gluProject.
            double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt - rm.field_78730_l;
            // Raised by p.field_70131_O plus 0.35, so the point sits above the player.
            double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt - rm.field_78731_m
                    + p.field_70131_O + 0.35;
            double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt - rm.field_78728_n;

            win.clear();
            Mark m = new Mark();
            m.name = p.func_70005_c_();
            m.dist = dist;
            m.health = p.func_110143_aJ();
            char t = Bedwars.teamOf(info);
            // A '?' team from the tab entry falls back to the viewer's own team. ORing in
            // 0xFF000000 forces the colour to be fully opaque.
            m.color = RoundMapView.teamColor(t != '?' ? t : mine) | 0xFF000000;
            boolean ok = GLU.gluProject((float) x, (float) y, (float) z, model, proj, view, win);
            float wz = win.get(2);
            // A window depth strictly between 0 and 1 means the point lies inside the depth range
            // in front of the camera; points behind the camera fail this check.
            m.onScreen = ok && wz > 0f && wz < 1f;
            if (m.onScreen) {
                // Dividing by the GUI scale factor converts window pixels to overlay coordinates.
                // The y value is flipped against mc.field_71440_d because gluProject counts window
                // y from the bottom.
                m.x = win.get(0) / sf;
                m.y = (mc.field_71440_d - win.get(1)) / sf;
            } else {
                // außerhalb der Sicht: Richtung für den Randpfeil in Screen-Koordinaten
                double ang = Math.atan2(z, x) - Math.toRadians(mc.field_71439_g.field_70177_z + 90);
                m.x = (float) Math.sin(ang);
                m.y = (float) -Math.cos(ang);
            }
            marks.add(m);
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        if (e.type != RenderGameOverlayEvent.ElementType.ALL || marks.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || mc.field_71474_y.field_74319_N) {
            return;
        }
        float w = e.resolution.func_78326_a();
        float h = e.resolution.func_78328_b();
        float s = (float) SIZE.value() / 100f;
        for (Mark m : marks) {
            // The 20-pixel margin lets markers slightly past the edge still be drawn. Projections
            // farther out fall through to an arrow.
            if (m.onScreen && m.x > -20 && m.x < w + 20 && m.y > -20 && m.y < h + 20) {
                drawMarker(m, m.x, m.y, s);
            } else if (ARROWS.on()) {
                drawArrow(m, w, h, s);
            }
        }
        // Resets the GL colour so later HUD drawing is not tinted.
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** Namensschild über dem Mitspieler, dezent – gut lesbar, nicht aufdringlich. */
    private static void drawMarker(Mark m, float x, float y, float s) {
        // Dreiecke über dem Kopf in Teamfarbe
        float r = 4.5f * s;
        // Both triangles share a base at y - r. One points down to y + 0.6r and the other points
        // up to y - 2.2r, so together they form a diamond. At s = 1, r is 4.5.
        Render.triangle(x - r, y - r, x + r, y - r, x, y + r * 0.6f, Render.withAlpha(m.color, 230));
        Render.triangle(x - r, y - r, x + r, y - r, x, y - r * 2.2f, Render.withAlpha(m.color, 230));
        // kleiner weißer Punkt mittig im Marker
        Render.circle(x, y - r * 0.8f, r * 0.35f, 0xFFFFFFFF);
        List<String> parts = new ArrayList<>();
        if (NAMES.on()) {
            parts.add("§f" + m.name);
        }
        if (DISTANCE.on()) {
            parts.add("§7" + String.format(Locale.ROOT, "%.0f", m.dist) + "m");
        }
        if (HEALTH.on()) {
            // Hearts are shown red at 6 or less, yellow at 12 or less and green above that. For
            // example, a health of 10 shows as a yellow "10❤".
            parts.add((m.health <= 6 ? "§c" : m.health <= 12 ? "§e" : "§a") + Math.round(m.health) + "❤");
        }
        // With every label part switched off, only the diamond is drawn.
        if (parts.isEmpty()) {
            return;
        }
        String label = String.join(" ", parts);
        float sc = 0.75f * s;
        float tw = Render.width(label) * sc;
        float lx = x - tw / 2f;
        // Places the label 10·s above the diamond's top tip. The background box pads the text by 3
        // pixels on each side.
        float ly = y - r * 2.2f - 10 * s;
        Render.rounded(lx - 3, ly - 1.5f, tw + 6, 8.5f * s + 2, 3, 0x90000000);
        Render.textScaled(label, lx, ly, sc, 0xFFFFFFFF, true);
    }

    /** Randpfeil in Richtung eines Teammates, der gerade außer Sicht ist. */
    private static void drawArrow(Mark m, float w, float h, float s) {
        float cx = w / 2f;
        float cy = h / 2f;
        // Richtungsvektor auf eine Ellipse am Rand skalieren
        float dx = m.x;
        float dy = m.y;
        // For an on-screen point that lies far outside the margin, the offset from the screen
        // centre is normalised to a unit vector. Off-screen marks already carry a unit direction.
        if (m.onScreen) {
            dx = m.x - cx;
            dy = m.y - cy;
            float n = (float) Math.sqrt(dx * dx + dy * dy);
            dx /= n;
            dy /= n;
        }
        // The arrow is placed on an ellipse inset 24 pixels from each edge. For example, with w =
        // 480, h = 270 and direction (0, -1), the arrow lands at (240, 24).
        float rx = w / 2f - 24;
        float ry = h / 2f - 24;
        float px = cx + dx * rx;
        float py = cy + dy * ry;

        double ang = Math.atan2(dy, dx);
        float len = 8 * s;
        float wid = 5 * s;
        // spitzer Pfeil entlang der Richtung
        float tipX = px + (float) Math.cos(ang) * len;
        float tipY = py + (float) Math.sin(ang) * len;
        float lx = px + (float) Math.cos(ang + Math.PI / 2) * wid;
        float ly = py + (float) Math.sin(ang + Math.PI / 2) * wid;
        float rxx = px + (float) Math.cos(ang - Math.PI / 2) * wid;
        float rxy = py + (float) Math.sin(ang - Math.PI / 2) * wid;
        Render.triangle(tipX, tipY, lx, ly, rxx, rxy, Render.withAlpha(m.color, 220));

        // The distance is always shown; the name is added only when NAMES is on.
        String label = (NAMES.on() ? m.name + " " : "")
                + String.format(Locale.ROOT, "%.0f", m.dist) + "m";
        float sc = 0.65f * s;
        float tw = Render.width(label) * sc;
        // The label is moved 10 pixels back toward the centre from the arrow, then clamped to the
        // screen bounds on the next lines.
        float tx = px - (float) Math.cos(ang) * 10 - tw / 2f;
        float ty = py - (float) Math.sin(ang) * 10 - 3;
        // Am Bildschirmrand halten
        tx = Math.max(2, Math.min(w - tw - 2, tx));
        ty = Math.max(2, Math.min(h - 8, ty));
        Render.textScaled(label, tx, ty, sc, Render.withAlpha(m.color, 230), true);
    }
}
