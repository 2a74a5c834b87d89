/*
 * Measures bridging practice for the local player while a block item is held. A HUD text shows
 * pitch and the yaw's distance from the nearest cardinal direction, coloured against a
 * per-technique target, plus blocks placed in the last second and the length of the current chain
 * of placements below the feet with a session record. onInteract records each right-click on a
 * block into a timestamp deque and the last cell and time; lines() prunes that deque and ends
 * stale chains before text() formats the result. onWorldRender draws a dashed, fading guide line
 * along the movement direction, snapped to 45° steps.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.opengl.GL11;

/**
 * Die Messwerte fürs Brückenbauen.
 *
 * <ul>
 *   <li><b>Neigung/Seite</b>: live der Blickwinkel, mit Zielwert je Technik.
 *   Der Seitenwinkel wird relativ zum nächsten Viertelkompass gemessen.</li>
 *   <li><b>Blöcke/s</b> und die <b>Brückenlänge</b> der aktuellen Setzserie.</li>
 *   <li><b>Leitlinie</b>: eine gerade Linie in Brückenrichtung, damit du nicht
 *   abdriftest.</li>
 * </ul>
 */
public final class BridgeHelper extends Module {

    /**
     * Order matters: TECH index 0 and 1 select rows of TARGETS, index 2 uses the PITCH and YAW
     * sliders, and index 3 turns off colouring and the target hint.
     */
    private static final String[] TECHS = {"Ninja/Speed (gerade)", "Diagonal (Breezily)", "Eigene Werte", "Nur anzeigen"};
    /** {pitch, yaw relativ zum Viertelkompass} */
    private static final float[][] TARGETS = {
            {77.5f, 0f},   // Ninja/Speed: gerade rückwärts
            {76.5f, 45f},  // Breezily Diagonale: 45° zur Seite
    };

    public BridgeHelper() {
        super("bridge", "Bridge-Helfer", "Winkel, Blöcke/s und Leitlinie zum Bridging-Üben.", Category.TRAINING);
    }

    @Override public String icon() { return "cube"; }

    /**
     * Stores the enabled state; init binds it through bindEnabled, and ON::on also gates the HUD
     * and both event handlers.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    static final ModeSetting TECH = new ModeSetting("tech", "Technik", TECHS, TECHS[0]);
    static final SliderSetting PITCH = new SliderSetting("pitch", "Ziel-Neigung", 60, 90, 0.5, 77.5);
    /**
     * The range stops at 45 because sideAngle never returns more than 45.
     */
    static final SliderSetting YAW = new SliderSetting("yaw", "Ziel-Seitenwinkel", 0, 45, 0.5, 0);
    /**
     * A deviation up to the tolerance is green, up to 2.5 times it is yellow, anything above is
     * red; with 2.0 that means green up to 2°, yellow up to 5°.
     */
    static final SliderSetting TOLERANCE = new SliderSetting("tolerance", "Toleranz", 0.5, 5, 0.5, 2.0);
    static final BoolSetting ANGLES = new BoolSetting("angles", "Winkel anzeigen", true);
    static final BoolSetting STATS = new BoolSetting("stats", "Blöcke/s und Brückenlänge", true);
    static final BoolSetting LINE = new BoolSetting("line", "Leitlinie am Boden", true);
    static final SliderSetting LINE_LEN = new SliderSetting("lineLen", "Länge der Leitlinie", 5, 40, 1, 16);

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new SectionSetting("secTech", "Technik"));
        add(TECH.desc("Richtwerte für den Blickwinkel:",
                "Ninja/Speed: gerade rückwärts, ca. 77° nach unten",
                "Diagonal: 45° zur Seite, ca. 76° nach unten",
                "Passt es nicht: \"Eigene Werte\""));
        // Custom targets are shown only for the "Eigene Werte" technique, index 2.
        add(PITCH.suffix("°").visibleIf(() -> TECH.index() == 2).sub());
        add(YAW.suffix("°").visibleIf(() -> TECH.index() == 2).sub());
        add(TOLERANCE.suffix("°").desc("Wie genau der Winkel für \"grün\" stimmen muss")
                .visibleIf(() -> TECH.index() != 3));

        add(new SectionSetting("secShow", "Anzeige"));
        add(ANGLES.desc("Neigung und Seitenwinkel anzeigen"));
        add(STATS.desc("Blöcke/s und Brückenlänge, mit Sitzungsrekord"));
        add(LINE.desc("Gerade Linie in Brückenrichtung, damit du nicht abdriftest"));
        add(LINE_LEN.suffix(" Blöcke").visibleIf(LINE::on).sub());

        addHud(new TextHud("bridge", "Bridge-Helfer", 0.5f, 0.62f,
                this::lines, this::preview, ON::on, () -> -1, () -> true, () -> true));
        // Registration lets the @SubscribeEvent handlers run; each handler still checks ON itself.
        SafeEvents.register(this);
    }

    /* ------------------------------------------------------------------ */
    /*  Blöcke/s-Messung                                                  */
    /* ------------------------------------------------------------------ */

    private static boolean holdingBlocks() {
        // Returns false when there is no player or the held stack is null, so callers need no null
        // checks of their own.
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g != null && mc.field_71439_g.func_70694_bm() != null
                && mc.field_71439_g.func_70694_bm().func_77973_b() instanceof ItemBlock;
    }

    /** Wie weit der Seitenwinkel von einem Viertelkompass entfernt ist (0 = gerade nach vorn). */
    private static float sideAngle(float yaw) {
        // Java's % keeps the sign of the dividend, so adding 90 and taking % again maps any yaw
        // into [0, 90); yaw -100 gives -10, then 80, and min(80, 10) returns 10.
        float a = (yaw % 90f + 90f) % 90f;
        return Math.min(a, 90f - a);
    }

    /**
     * Placement timestamps in milliseconds, oldest first; after lines() drops entries older than
     * 1000 ms, the size is the blocks-per-second figure.
     */
    private final Deque<Long> placed = new ArrayDeque<>();
    private BlockPos lastPlace;
    private long lastPlaceAt;
    private int length;
    private int best;

    private static float[] target() {
        int t = TECH.index();
        // Index 0 and 1 return the TARGETS row itself; indices 2 and 3 build a new array from the
        // sliders.
        if (t < 2) return TARGETS[t];
        return new float[]{(float) PITCH.value(), (float) YAW.value()};
    }

    private static String angle(String label, float v, float target) {
        // White is the default and stays for "Nur anzeigen". With tolerance 2 and target 77.5, a
        // pitch of 80 differs by 2.5 and turns yellow.
        String col = "§f";
        if (TECH.index() != 3) {
            float d = Math.abs(v - target);
            col = d <= TOLERANCE.value() ? "§a" : d <= TOLERANCE.value() * 2.5 ? "§e" : "§c";
        }
        // The German locale prints a decimal comma, e.g. 77,5°.
        return "§7" + label + " " + col + String.format(java.util.Locale.GERMANY, "%.1f°", v);
    }

    private List<String> text(float pitch, float side, double bps, int len, int best) {
        List<String> l = new ArrayList<>();
        float[] t = target();
        if (ANGLES.on()) {
            String hint = TECH.index() == 3 ? ""
                    : " §8(Ziel " + String.format(java.util.Locale.GERMANY, "%.1f° / %.1f°", t[0], t[1]) + ")";
            l.add(angle("Neigung", pitch, t[0]) + "  " + angle("Seite", side, t[1]) + hint);
        }
        if (STATS.on()) {
            l.add("§7Blöcke/s §f" + String.format(java.util.Locale.GERMANY, "%.1f", bps)
                    + "  §7Brücke §f" + len + " §8(Rekord " + best + ")");
        }
        return l;
    }

    private List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player or no block item held, the HUD gets an empty list. Pruning and the chain
        // reset happen only here, so they run only when the HUD asks for lines.
        if (mc.field_71439_g == null || !holdingBlocks()) return new ArrayList<>();
        long now = System.currentTimeMillis();
        // Blöcke/s: gesetzte Blöcke der letzten Sekunde
        while (!placed.isEmpty() && now - placed.peekFirst().longValue() > 1000) placed.pollFirst();
        // Serie bricht ab, wenn 2,5 s lang nichts gesetzt wurde
        if (now - lastPlaceAt > 2500) length = 0;
        // The deque size is passed as the double bps.
        return text(mc.field_71439_g.field_70125_A, sideAngle(mc.field_71439_g.field_70177_z),
                placed.size(), length, best);
    }

    private List<String> preview() {
        // Fixed sample values, so the preview shows both lines without a live player.
        return text(77.8f, 0.4f, 7, 23, 41);
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only right-clicks on a block by the local player, with a position and face, while
        // holding a block item, are counted.
        if (!ON.on() || event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
                || event.entityPlayer != mc.field_71439_g || event.pos == null || event.face == null
                || !holdingBlocks()) return;
        // The new block's cell is the clicked block shifted one step toward the clicked face.
        BlockPos p = event.pos.func_177972_a(event.face);
        long now = System.currentTimeMillis();
        // The feet level is the floored bottom of the bounding box; bridge blocks must lie
        // strictly below it.
        int feet = MathHelper.func_76128_c(mc.field_71439_g.func_174813_aQ().field_72338_b);
        // Brückenblock: unter den Füßen, innerhalb von 2,5 s und nahe am zuletzt gesetzten Block
        boolean bridge = p.func_177956_o() < feet && lastPlace != null && now - lastPlaceAt < 2500
                && Math.abs(p.func_177958_n() - lastPlace.func_177958_n()) <= 2
                && Math.abs(p.func_177952_p() - lastPlace.func_177952_p()) <= 2
                && Math.abs(p.func_177956_o() - lastPlace.func_177956_o()) <= 1;
        // A repeat click on the same cell returns before any counters change, so it neither
        // extends the chain nor counts for blocks/s.
        if (p.equals(lastPlace)) return;
        // A chained placement adds one. A placement below the feet that is too far, too late or
        // the first starts a new chain at 1. Anything at or above the feet leaves the length
        // unchanged. Example: last (10,63,5), new (11,63,5) one second later, feet 64, so the
        // length grows by one.
        length = bridge ? length + 1 : p.func_177956_o() < feet ? 1 : length;
        best = Math.max(best, length);
        // Every accepted placement counts for blocks/s, including ones that are not below the
        // feet.
        placed.addLast(now);
        lastPlace = p;
        lastPlaceAt = now;
    }

    /* ------------------------------------------------------------------ */
    /*  Leitlinie                                                         */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public void onWorldRender(RenderWorldLastEvent event) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || !LINE.on() || mc.field_71439_g == null || !holdingBlocks()) return;
        EntityPlayer p = mc.field_71439_g;
        float pt = event.partialTicks;
        // Interpolating between the previous and current tick position with partialTicks keeps the
        // line steady between ticks; the vertices are later drawn relative to this point.
        double px = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
        double py = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
        double pz = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;
        // Bewegungsrichtung, nächstliegende Achse/Diagonale
        double mx = p.field_70165_t - p.field_70142_S;
        double mz = p.field_70161_v - p.field_70136_U;
        double yawRad;
        // The squared horizontal tick movement must exceed 0.0025, i.e. 0.05 blocks per tick.
        // Slower than that, the facing yaw is used: yaw plus 90° converts it to an atan2 angle,
        // and the extra 180° points it backwards, so yaw 0 (facing +Z) gives a line toward -Z.
        if (mx * mx + mz * mz > 0.0025) {
            yawRad = Math.atan2(mz, mx);
        } else {
            yawRad = Math.toRadians(p.field_70177_z + 180 + 90);
        }
        double step = Math.PI / 4.0;
        // Rounding to a multiple of π/4 leaves eight directions; 0.3 rad divided by 0.785 rounds
        // to 0, giving the +X axis.
        yawRad = Math.round(yawRad / step) * step;
        double dx = Math.cos(yawRad), dz = Math.sin(yawRad);
        double len = LINE_LEN.value();
        // Start in der Blockmitte
        double ox = Math.floor(px) + 0.5, oz = Math.floor(pz) + 0.5;
        // The line sits 0.02 above the top of the block at foot level so the surface does not hide
        // it.
        double y = Math.floor(p.func_174813_aQ().field_72338_b) + 0.02;
        int c = de.dranetor.client.gui.Theme.accent();
        // Splits the accent colour into its red, green and blue bytes.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        try {
            GlStateManager.func_179094_E();
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
            // Depth writes are off while blending so the translucent line does not occlude later
            // geometry.
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179103_j(GL11.GL_SMOOTH);
            GL11.glLineWidth(2.5f);
            Tessellator t = Tessellator.func_178181_a();
            WorldRenderer w = t.func_178180_c();
            w.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
            // Segments are half a block long; with length 16 there are 32, and skipping the odd
            // ones leaves 16 dashes. Alpha falls linearly from 220 at the start to 0 at the full
            // length.
            int segments = (int) Math.ceil(len * 2);
            for (int i = 0; i < segments; i++) {
                double a = i / 2.0, e = (i + 1) / 2.0;
                int al1 = (int) (220 * (1.0 - a / len));
                int al2 = (int) (220 * (1.0 - e / len));
                if (i % 2 == 1) continue; // gestrichelt
                // Subtracting the interpolated player position gives the camera-relative
                // coordinates used by world rendering.
                w.func_181662_b(ox + dx * a - px, y - py, oz + dz * a - pz).func_181669_b(r, g, b, Math.max(0, al1)).func_181675_d();
                w.func_181662_b(ox + dx * e - px, y - py, oz + dz * e - pz).func_181669_b(r, g, b, Math.max(0, al2)).func_181675_d();
            }
            t.func_78381_a();
            // Restores the line width, shading, depth writes, blending, texturing, matrix and
            // colour changed above.
            GL11.glLineWidth(2.0f);
            GlStateManager.func_179103_j(GL11.GL_FLAT);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179098_w();
            GlStateManager.func_179121_F();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        } catch (Throwable ex) {
            // Errors are logged and swallowed so one failed frame does not break the render event.
            BwLog.LOG.error("Fehler bei der Bridge-Leitlinie", ex);
        }
    }
}
