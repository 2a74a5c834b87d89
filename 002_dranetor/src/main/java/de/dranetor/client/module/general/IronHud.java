/*
 * Draws a full-screen suit-style overlay in the 2D HUD pass, driven by three event hooks that
 * share instance state. The client tick handler resets per-world state, rebuilds a line-of-sight
 * map whenever the counter field_70173_aa is a multiple of four, and records when health drops.
 * The world-render handler, which still has the 3D matrices, projects the eight corners of each
 * qualifying player's box into scaled screen coordinates and fills the targets list. The overlay
 * handler reads that list for the bracket markers, lock visor and target list, and paints the
 * static visor widgets through an image cache that the render-tick handler releases while the HUD
 * is inactive.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudImageCache;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.JarvisScreen;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.feature.TabHandler;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/**
 * Iron-Man-HUD. <b>Nur ein Overlay</b> – es zeichnet ausschließlich
 * Bildschirm-Koordinaten und fasst kein Spielelement an.
 *
 * <ul>
 * <li><b>Anzug-Sicht</b> – gebogener Helm-Rahmen mit Eckklammern, Waben-Visier,
 *     durchlaufender Scan-Strich und Instrumente (Kursband, Neigung, Höhe, Tempo, Energie-Ring).</li>
 * <li><b>Linke Leiste (Anzug-Status)</b>: Integrität und Panzerung als Balken,
 *     Inventar-Vorrat an Eisen/Gold/Diamant/Emerald.</li>
 * <li><b>Rechte Leiste (Zielliste)</b>: sichtbare Gegner mit Entfernung, Rüstung und
 *     gehaltener Waffe, sortiert nach Nähe – farblich nach Gefahr; darunter Generatoren.</li>
 * <li><b>Kopfleiste</b>: Uhr und FPS (ohne Instrumente auch Richtung und Höhe);
 *     darunter der J.A.R.V.I.S.-Status.</li>
 * <li><b>Zielerfassung</b>: Klammern um sichtbare Spieler mit Name und Entfernung –
 *     geprüft per Sichtlinie, hinter Wänden gibt es nichts zu sehen.</li>
 * <li><b>Start-Sequenz</b>: kurzes Hochfahren beim Betreten einer Welt.</li>
 * <li><b>Schadens-Warnung</b>: roter Rand-Puls und "SCHADEN" bei Treffern.</li>
 * </ul>
 */
public final class IronHud extends Module {

    /**
     * Hidden switch that init binds to the module's enabled state; active() and onTick read it
     * directly, so it gates all drawing and the tick bookkeeping.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * Index 1 selects the red/gold scheme in red(); index 0 keeps blue unless Mark85.on() forces
     * red anyway.
     */
    static final ModeSetting PALETTE = new ModeSetting("palette", "Farbe", new String[] { "Jarvis-Blau", "Iron-Man-Rot" },
            "Jarvis-Blau");
    static final BoolSetting FRAME = new BoolSetting("frame", "Helm-Rahmen", true);
    /**
     * Divided by 100 into a 0..1 factor that scales the alpha of the frame, the hex pattern and
     * the pitch ladder; a value of 55 gives 0.55, so the side bands get alpha 55 * 0.55 ≈ 30.
     */
    static final SliderSetting STRENGTH = new SliderSetting("strength", "Deutlichkeit", 10, 100, 5, 55);
    static final BoolSetting PANELS = new BoolSetting("panels", "Anzug-Status & Zielliste", true);
    static final BoolSetting INSTRUMENTS = new BoolSetting("instruments", "Anzug-Instrumente", true);
    static final BoolSetting HEX = new BoolSetting("hex", "Waben-Visier", true);
    static final BoolSetting TICKER = new BoolSetting("ticker", "Jarvis-Ticker", true);
    static final BoolSetting TRACK = new BoolSetting("track", "Zielerfassung", true);
    /**
     * Compared against the straight-line distance in onWorld; with 40, a player 41 blocks away
     * never enters the targets list, so it also disappears from the right-hand list.
     */
    static final SliderSetting RANGE = new SliderSetting("range", "Reichweite", 10, 60, 5, 40);
    /**
     * When off, players on the own team are dropped in onWorld before projection; when on, they
     * stay in targets and are drawn green but are still excluded from locking and the target list.
     */
    static final BoolSetting TEAM = new BoolSetting("team", "Mitspieler markieren", false);
    static final BoolSetting LOCK = new BoolSetting("lock", "Ziel-Lock am Fadenkreuz", true);
    static final BoolSetting BOOT = new BoolSetting("boot", "Start-Sequenz", true);
    static final BoolSetting DAMAGE = new BoolSetting("damage", "Schadens-Warnung", true);
    /**
     * When on, active() also requires Bedwars.inGame, so every part of the HUD switches off in
     * lobbies.
     */
    static final BoolSetting ONLY_GAME = new BoolSetting("onlyGame", "Nur in Bedwars-Runden", false);
    /**
     * Read only by othersAlpha(); other overlays use that factor to fade themselves while this HUD
     * is active.
     */
    static final BoolSetting HIDE_OTHERS = new BoolSetting("hideOthers", "Andere Anzeigen ausblenden", true);

    /** Ein sichtbarer Spieler samt Bildschirm-Bounding-Box. */
    private static final class Target {
        /**
         * Box corners are in scaled GUI pixels: x0/y0 is the minimum and x1/y1 the maximum over
         * all projected corners.
         */
        EntityPlayer p;
        float x0, y0, x1, y1;
        double dist;
        boolean mate;
    }

    /**
     * Rebuilt on every world-render pass and read later in the same frame by tracking, lockTarget
     * and panels; it is emptied whenever the HUD is inactive or tracking is off.
     */
    private final List<Target> targets = new ArrayList<Target>();
    /** Sichtlinien-Cache (Entity-ID -> ok), alle 4 Ticks neu. */
    private final Map<Integer, Boolean> sight = new HashMap<Integer, Boolean>();
    /**
     * Allocated once and reused for every projection; each is cleared before a GL read so the
     * write starts at index zero.
     */
    private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer proj = BufferUtils.createFloatBuffer(16);
    private final FloatBuffer win = BufferUtils.createFloatBuffer(3);
    private final IntBuffer view = BufferUtils.createIntBuffer(16);

    /**
     * -1 means no boot animation; otherwise it holds the world-join time plus 1500 ms, and drawAll
     * and bootSequence recover the join time as bootAt - 1500.
     */
    private long bootAt = -1;
    /**
     * Timestamp of the last registered health drop; drawAll shows the damage effect for 600 ms
     * after it.
     */
    private long hurtAt;
    /**
     * Starts at 20 so the first tick in a world with full health registers no hit.
     */
    private float lastHealth = 20;
    /**
     * Held only for a reference comparison in onTick; a different world object there means a world
     * change.
     */
    private Object world;
    /** Zwischenspeicher für die Visier-Widgets. */
    private final HudImageCache visorCache = new HudImageCache();
    /**
     * Built once so the same painter instance reaches visorCache.draw every frame.
     */
    private final Consumer<ScaledResolution> visorPainter = this::drawVisor;

    /** Letzter Visier-Neuaufbau für die Eigenzeit-Bewegungsfaktoren des Cachers. */
    private long lastVisorPaint;
    /** Laufzeitmessung des Overlay-Passes: Summe in Nanosekunden und Anzahl der Frames. */
    public static long costNanos, costFrames;

    public IronHud() {
        super("ironhud", "Iron-Man-HUD",
                "Anzug-Sicht: Helmrahmen, Status, Kompass und Zielerfassung", Category.KI);
    }

    @Override
    public String icon() {
        // kleines Ziel/Fadenkreuz passt zur Zielerfassung des Anzugs
        return "crosshair";
    }

    /**
     * Settings are added in display order; sub() nests an entry under the one before it and
     * visibleIf hides it unless the given switch is on.
     */
    @Override
    public void init() {
        // Ties the hidden ON setting to the module's enabled state in both directions, so toggling
        // the module persists through ON.
        bindEnabled(ON::get, ON::set);
        add(PALETTE.desc("Jarvis-Blau oder Iron-Man-Rot/Gold"));
        add(FRAME.desc("Gebogene Helmlinien, Eckklammern, leichte Vignette"));
        // Shown only while the frame is on, though instruments also reads STRENGTH for the pitch
        // ladder when the frame is off.
        add(STRENGTH.suffix("%").visibleIf(FRAME::on).sub());
        add(PANELS.desc("Links Status, rechts Ziele, oben Kompass & Uhr"));
        add(INSTRUMENTS.desc("Kursband, Höhe, Tempo, Neigung und Energie-Ring"));
        add(HEX.desc("Feines Wabenmuster am Visierrand").visibleIf(FRAME::on).sub());
        add(TICKER.desc("Jarvis' letzte Ansage unten links, wie getippt"));
        add(new SectionSetting("secTrack", "Zielerfassung"));
        add(TRACK.desc("Klammern um sichtbare Gegner mit Name, Entfernung, Stern und FKDR",
                "Nur bei freier Sicht – nie durch Wände"));
        add(RANGE.suffix(" Bl.").visibleIf(TRACK::on).sub());
        add(TEAM.desc("Auch Mitspieler (grün)").visibleIf(TRACK::on).sub());
        add(LOCK.desc("Gegner am Fadenkreuz: Visier mit Leben und Ausrüstung")
                .visibleIf(TRACK::on).sub());
        add(new SectionSetting("secFx", "Effekte"));
        add(BOOT.desc("Kurze Hochfahr-Sequenz beim Betreten einer Runde"));
        add(DAMAGE.desc("Roter Rand und \"SCHADEN\" bei Treffern"));
        add(ONLY_GAME.desc("Aus: auch in Lobbys sichtbar"));
        add(HIDE_OTHERS.desc("Blendet andere Anzeigen aus, solange das Iron-HUD läuft",
                "Das MARK-85-Kampf-HUD und aktivierte Songtexte bleiben sichtbar"));
        // Hands this instance to SafeEvents, through which the @SubscribeEvent handlers below are
        // registered.
        SafeEvents.register(this);
    }

    /**
     * Returns the English text when Lang.english() is true, otherwise the German one; every
     * visible label goes through this.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * True either by the palette choice or while Mark85 is on, so Mark85 overrides a blue palette.
     */
    private static boolean red() {
        return PALETTE.index() == 1 || Mark85.on();
    }

    /**
     * Primary HUD colour; both main() and accent() follow red(), so a palette switch changes every
     * widget on the next frame.
     */
    private static int main() {
        return red() ? 0xFFF87171 : 0xFF38BDF8; // helles Rot / Jarvis-Blau
    }

    private static int accent() {
        return red() ? 0xFFFBBF24 : 0xFF7DD3FC; // gold / light blue
    }

    /**
     * All must hold: the module switch, non-null mc.field_71439_g and mc.field_71441_e,
     * field_74319_N false, field_74320_O equal to zero and, with ONLY_GAME on, a running Bedwars
     * round; every handler except onTick goes through this check.
     */
    private static boolean active(Minecraft mc) {
        return ON.on() && mc.field_71439_g != null && mc.field_71441_e != null
                && !mc.field_71474_y.field_74319_N && mc.field_71474_y.field_74320_O == 0
                && (!ONLY_GAME.on() || Bedwars.inGame(mc));
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Works only at the end phase and only while enabled with both fields present, so nothing
        // is touched while there is no world.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }
        // A new world object clears the line-of-sight map and restarts the boot ramp: joining at
        // time T sets bootAt to T + 1500, so the fade-in fraction in drawAll runs from 0 at T to 1
        // at T + 1500.
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            sight.clear();
            bootAt = BOOT.on() ? System.currentTimeMillis() + 1500 : -1;
        }
        // Sichtlinie alle 4 Ticks (raytrace ist nicht gratis)
        if (mc.field_71439_g.field_70173_aa % 4 == 0) {
            // The map is rebuilt from scratch, so players who left the world lose their entry at
            // the next refresh instead of keeping a stale true.
            sight.clear();
            for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
                if (p != mc.field_71439_g) {
                    // An entry is true only when func_82150_aj returns false and func_70685_l
                    // succeeds for the own player; both must hold for onWorld to keep that player.
                    sight.put(p.func_145782_y(), !p.func_82150_aj()
                            && mc.field_71439_g.func_70685_l(p));
                }
            }
        }
        // Health is compared tick to tick; only a drop of more than half a point counts as a hit,
        // so 20 to 19 triggers the warning, 20 to 19.6 does not, and regeneration never does.
        float hp = mc.field_71439_g.func_110143_aJ();
        if (hp < lastHealth - 0.5f) {
            hurtAt = System.currentTimeMillis();
        }
        // Updated every tick, including ticks without a hit, so the next comparison is always
        // against the previous tick.
        lastHealth = hp;
    }

    // Bounding-Box-Projektion braucht die Matrizen im 3D-Pass – Overlay reicht nicht.
    @SubscribeEvent
    public void onWorld(RenderWorldLastEvent e) {
        // Cinematic: Screenshot/POV ohne Anzug-Sicht (Visier, Klammern, HUD-Panels)
        if (PovCapture.cleanVisuals()) {
            // When PovCapture asks for clean visuals, the pass ends before targets are cleared.
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Cleared before the activity checks so an inactive HUD or disabled tracking leaves an
        // empty list for the overlay pass.
        targets.clear();
        if (!active(mc) || !TRACK.on()) {
            return;
        }
        // Rewinds the buffers so glGetFloat and glGetInteger write from position zero for this
        // frame's matrices.
        model.clear();
        proj.clear();
        view.clear();
        // aktuelle Matrizen und Viewport für die Projektion holen
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, proj);
        GL11.glGetInteger(GL11.GL_VIEWPORT, view);
        // Its three position fields are subtracted from the interpolated player position below,
        // making coordinates camera-relative to match the current modelview matrix.
        RenderManager rm = mc.func_175598_ae();
        ScaledResolution res = new ScaledResolution(mc);
        // Scale factor between window pixels and GUI pixels; with a factor of 2, window x 800
        // becomes GUI x 400.
        int sf = res.func_78325_e();
        // A team of '?' means the own team is unknown, and then no player counts as a mate.
        char mine = JarvisTactics.myTeam();
        float pt = e.partialTicks;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // Skips the own player, players whose field_70128_L is true, and players not marked
            // true in the sight map, so tracking never shows players without line of sight.
            if (p == mc.field_71439_g || p.field_70128_L
                    || !Boolean.TRUE.equals(sight.get(p.func_145782_y()))) {
                continue;
            }
            // With RANGE at 40, a player at 40.0 blocks is kept and one at 40.1 is skipped.
            double dist = mc.field_71439_g.func_70032_d(p);
            if (dist > RANGE.value()) {
                continue;
            }
            // Players without a tab-list entry, or that TabHandler classes as NPCs, are skipped so
            // that only real players are marked.
            NetworkPlayerInfo info = mc.func_147114_u() == null ? null
                    : mc.func_147114_u().func_175102_a(p.func_110124_au());
            if (info == null || TabHandler.isNpc(p.func_110124_au(), p.func_70005_c_())) {
                continue;
            }
            // Team membership is taken from the tab-list entry through Bedwars.teamOf and compared
            // with the own team letter.
            boolean mate = mine != '?' && Bedwars.teamOf(info) == mine;
            if (mate && !TEAM.on()) {
                continue;
            }
            // Interpolierte Position der Hitbox relativ zur Kamera
            double ix = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt - rm.field_78730_l;
            double iy = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt - rm.field_78731_m;
            double iz = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt - rm.field_78728_n;
            // The box is moved back by the current position, widened by 0.1 on each axis, then
            // moved to the interpolated camera-relative spot, so it follows the smoothly rendered
            // model rather than the tick position.
            AxisAlignedBB bb = p.func_174813_aQ()
                    .func_72317_d(-p.field_70165_t, -p.field_70163_u, -p.field_70161_v)
                    .func_72314_b(0.1, 0.1, 0.1)
                    .func_72317_d(ix, iy, iz);
            // Start values at the extremes so the first projected corner sets both the minimum and
            // the maximum.
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            boolean ok = true;
            // The eight combinations of the box's three minimum and three maximum bounds, so their
            // projections enclose the whole box on screen.
            double[][] corners = {
                    { bb.field_72340_a, bb.field_72338_b, bb.field_72339_c }, { bb.field_72336_d, bb.field_72338_b, bb.field_72339_c },
                    { bb.field_72340_a, bb.field_72337_e, bb.field_72339_c }, { bb.field_72336_d, bb.field_72337_e, bb.field_72339_c },
                    { bb.field_72340_a, bb.field_72338_b, bb.field_72334_f }, { bb.field_72336_d, bb.field_72338_b, bb.field_72334_f },
                    { bb.field_72340_a, bb.field_72337_e, bb.field_72334_f }, { bb.field_72336_d, bb.field_72337_e, bb.field_72334_f } };
            for (double[] c : corners) {
                // Ecke auf Fensterkoordinaten projizieren; z außerhalb 0..1 liegt nicht im Sichtvolumen
                win.clear();
                // A failed projection of any corner discards the player, so no box is built from a
                // partial set of corners.
                if (!GLU.gluProject((float) c[0], (float) c[1], (float) c[2],
                        model, proj, view, win)) {
                    ok = false;
                    break;
                }
                // Window depth outside 0..1 means the corner lies outside the view volume, such as
                // behind the camera, where the x and y values would be meaningless.
                float wz = win.get(2);
                if (wz < 0f || wz > 1f) {
                    ok = false; // außerhalb des Sichtvolumens
                    break;
                }
                // GL window y counts up from the bottom, so it is subtracted from mc.field_71440_d
                // before dividing by sf; with 480, a window y of 400 and sf 2 this gives GUI y
                // (480 - 400) / 2 = 40.
                float gx = win.get(0) / sf;
                float gy = (mc.field_71440_d - win.get(1)) / sf;
                minX = Math.min(minX, gx);
                maxX = Math.max(maxX, gx);
                minY = Math.min(minY, gy);
                maxY = Math.max(maxY, gy);
            }
            // Only players whose eight corners all projected inside the view volume reach the
            // targets list.
            if (!ok) {
                continue;
            }
            // A fresh Target per player per frame; tracking keeps it in lastTarget so a player can
            // still fade out after leaving the list.
            Target t = new Target();
            t.p = p;
            t.x0 = minX;
            t.y0 = minY;
            t.x1 = maxX;
            t.y1 = maxY;
            t.dist = dist;
            t.mate = mate;
            targets.add(t);
        }
    }

    /** Gibt den Visier-Cache frei, solange das HUD nicht aktiv ist. */
    @SubscribeEvent
    public void cacheLifetime(TickEvent.RenderTickEvent event) {
        // Runs at the start of each render tick; while the HUD is inactive the cached visor image
        // is released, and resetting lastVisorPaint makes the next repaint use the 16 ms
        // first-frame step.
        if (event.phase == TickEvent.Phase.START
                && !active(Minecraft.func_71410_x())) {
            visorCache.release();
            lastVisorPaint = 0;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onOverlay(RenderGameOverlayEvent.Post e) {
        // Only the ALL element is handled, so the HUD is drawn once per frame instead of once per
        // overlay element.
        if (e.type != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is drawn while a JarvisScreen is open, which also keeps costNanos and costFrames
        // unchanged for those frames.
        if (!active(mc) || mc.field_71462_r instanceof JarvisScreen) {
            return;
        }

        float w = e.resolution.func_78326_a();
        float h = e.resolution.func_78328_b();
        long t0 = System.nanoTime();
        // Stored statically so instruments can interpolate the own height with the same partial
        // ticks as this frame.
        partial = e.partialTicks;
        // Delta time since the last overlay frame, in seconds: 16 ms on the very first frame, and
        // capped at 0.1 s so a 250 ms stall moves smoothed values no further than a 100 ms step.
        frameDt = lastDraw == 0 ? 0.016f : Math.min(0.1f, (t0 - lastDraw) / 1e9f);
        lastDraw = t0;
        // The finally block adds the elapsed time even when drawing throws, so costNanos /
        // costFrames stays an average over every attempted frame.
        try {
            drawAll(mc, e.resolution, w, h);
        } finally {
            costNanos += System.nanoTime() - t0;
            costFrames++;
        }
    }

    // === Flüssigkeit: Eigenzeit-Glättung ===

    /** Frame-Delta in Sekunden. */
    private static float frameDt = 0.016f;
    private static long lastDraw;
    /** Partialticks aus RenderGameOverlayEvent.Post - zwischen Spieltick und Frame interpoliert. */
    private static float partial = 1f;

    /** Exponentiell geglättete Werte je Schlüssel: ziehen im Frame-Takt Richtung Ziel. */
    private static final Map<String, Float> SMOOTH = new HashMap<>();

    /**
     * Moves the stored value toward v by the fraction 1 - e^(-speed·frameDt); at speed 8 and 16 ms
     * that is about 0.12, so a value at 0 with target 1 reaches 0.12. A missing or NaN value jumps
     * straight to v. Calls made inside drawVisor use the visor's own delta, not the frame delta.
     */
    private static float sm(String key, float v, float speed) {
        Float o = SMOOTH.get(key);
        float n = o == null || Float.isNaN(o) ? v
                : o + (v - o) * (1f - (float) Math.exp(-speed * frameDt));
        SMOOTH.put(key, n);
        return n;
    }

    /** 1 = andere Anzeigen sichtbar, 0 = ausgeblendet (animiert, ~110 ms). */
    private static float othersT = 1f;
    private static long othersAt;

    /**
     * Überblendfaktor für andere Anzeigen: gleitet in Echtzeit gegen 0, solange das Iron-HUD
     * sie ausblendet, sonst gegen 1. Ausnahmen stehen in {@link #keepsHudVisible}.
     */
    public static float othersAlpha() {
        // Advances a shared fade on every call using wall-clock time capped at 0.1 s; the first
        // call uses zero time and leaves the value unchanged.
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        float dt = othersAt == 0 ? 0f : Math.min(0.1f, (now - othersAt) / 1000f);
        othersAt = now;
        boolean hide = HIDE_OTHERS.on() && active(mc)
                && !(mc.field_71462_r instanceof JarvisScreen);
        // The gap to the target shrinks by 1 - e^(-9·dt) per call, a time constant of about 111
        // ms; after that the gap is down to about 37%, and the 0.01 snap ends the fade after
        // roughly half a second.
        othersT += ((hide ? 0f : 1f) - othersT) * (1f - (float) Math.exp(-9f * dt));
        if (Math.abs(othersT - (hide ? 0f : 1f)) < 0.01f) {
            othersT = hide ? 0f : 1f;
        }
        return othersT;
    }

    /** Momentanes Überblendniveau, ohne es weiterzuführen. */
    public static float othersNow() {
        // Returns the last level without touching othersAt, so a caller that only reads it does
        // not consume elapsed time from othersAlpha.
        return othersT;
    }

    /** Diese HUDs bleiben auch bei aktivem Anzug-HUD sichtbar (M&K-Overlays, Songtexte, Spielzeit). */
    public static boolean keepsHudVisible(String hudId) {
        // Exact, case-sensitive id comparison; null or any id not listed returns false, so that
        // overlay is faded with the rest.
        return "mark85".equals(hudId) || "kbtrainer".equals(hudId)
                || "objectivefight".equals(hudId) || "kampfmodi".equals(hudId)
                || "musicLyrics".equals(hudId) || "gametimer".equals(hudId);
    }

    /** Visier-Widgets (Rahmen, Waben, Instrumente, Ticker) – gezeichnet über den Visier-Cache. */
    private void drawVisor(ScaledResolution res) {
        // Paints only the visor widgets (frame, hex, instruments, ticker); tracking, panels and
        // effects are drawn live in drawAll.
        Minecraft mc = Minecraft.func_71410_x();
        float w = res.func_78326_a();
        float h = res.func_78328_b();
        // Animation time in seconds over a 1000-second cycle taken from the millisecond clock, so
        // the phase of every animation jumps back once per cycle.
        float t = System.currentTimeMillis() % 1000000 / 1000f;
        // frameDt hier ist die Eigenzeit seit dem letzten Neuaufbau (erster Aufbau = ein Frame)
        long now = System.nanoTime();
        float liveDt = frameDt; // Live-Wert für den Rest des Frames sichern
        // frameDt is swapped for the time since the previous visor repaint, so sm() calls inside
        // the instruments advance by the time that really passed; a repaint 50 ms after the last
        // gives 0.05, clamped at 0.1.
        frameDt = lastVisorPaint == 0 ? 0.016f : Math.min(0.1f, (now - lastVisorPaint) / 1e9f);
        lastVisorPaint = now;
        // The finally block restores the live frame delta so later smoothing in the same frame is
        // not driven by the visor's own step.
        try {
            if (FRAME.on()) {
                frame(w, h, t);
                // The hex pattern is nested under the frame switch, so it never shows with the
                // frame off even when HEX is on.
                if (HEX.on()) {
                    hexEdges(w, h, main(), (float) STRENGTH.value() / 100f);
                }
            }
            if (INSTRUMENTS.on()) {
                instruments(mc, w, h, t);
            }
            if (TICKER.on()) {
                ticker(w, h, main());
            }
        } finally {
            frameDt = liveDt;
        }
    }

    /**
     * Draws the cached visor, tracking and panels under the boot fade, then the damage warning and
     * boot text at the caller's own alpha.
     */
    private void drawAll(Minecraft mc, ScaledResolution res, float w, float h) {
        long now = System.currentTimeMillis();
        float t = now % 1000000 / 1000f;
        // Fade-in fraction since the world join: 1 with no boot animation, otherwise elapsed ms /
        // 1500 clamped to 0..1, so 750 ms after joining it is 0.5.
        float boot = bootAt < 0 ? 1f : Math.max(0f, Math.min(1f, (now - (bootAt - 1500)) / 1500f));
        // Render.alpha is global; it is saved here and restored both after the faded group and in
        // finally so an exception cannot leave the HUD dimmed.
        float old = Render.alpha;
        try {
            Render.alpha = old * boot;
            visorCache.draw(mc, res, visorPainter);

            if (TRACK.on()) {
                tracking(mc, w, h, t);
            }
            if (PANELS.on()) {
                panels(mc, w, h, t);
            }
            Render.alpha = old;

            // Schadens-Warnung
            if (DAMAGE.on() && now - hurtAt < 600) {
                damage(w, h, (now - hurtAt) / 600f);
            }
            // Start-Sequenz
            if (bootAt > 0 && now < bootAt + 1200) {
                bootSequence(w, h, now);
            }
        } finally {
            Render.alpha = old;
            // Resets the GL colour so the next renderer does not inherit a tint left by these draw
            // calls.
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Haupt-Helmrahmen: farbige Verläufe an den Seiten, dunkle Ränder oben und unten,
     * drei flache Sichtbögen, Eckklammern mit Zielmarken, Skalenstriche und Scan-Strich.
     */
    private void frame(float w, float h, float t) {
        // The same 0..1 strength factor used for every alpha in the frame.
        float s = (float) STRENGTH.value() / 100f;
        int c = main();
        // Seitliche Farbbänder und dunkle Ränder oben/unten
        Render.gradientH(0, 0, w * 0.12f, h,
                Render.withAlpha(c, (int) (55 * s)), Render.withAlpha(c, 0));
        Render.gradientH(w * 0.88f, 0, w * 0.12f, h,
                Render.withAlpha(c, 0), Render.withAlpha(c, (int) (55 * s)));
        // Dark bands over the top and bottom 8% of the height at alpha 90·s, fading toward the
        // middle.
        Render.gradientV(0, 0, w, h * 0.08f,
                Render.withAlpha(0xFF000000, (int) (90 * s)), 0);
        Render.gradientV(0, h * 0.92f, w, h * 0.08f,
                0, Render.withAlpha(0xFF000000, (int) (90 * s)));

        // dreiteilige leichte Sichtbogen
        float r = h * 1.25f;
        JarvisScreen.arc(w / 2f, h * 1.22f, r, r + 1.2f,
                (float) Math.toRadians(-112), (float) Math.toRadians(-68),
                Render.withAlpha(c, (int) (150 * s)));
        JarvisScreen.arc(w / 2f, h * 1.22f, r - 6, r - 5.4f,
                (float) Math.toRadians(-100), (float) Math.toRadians(-80),
                Render.withAlpha(accent(), (int) (110 * s)));
        JarvisScreen.arc(w / 2f, -h * 0.22f, r, r + 1.2f,
                (float) Math.toRadians(70), (float) Math.toRadians(110),
                Render.withAlpha(c, (int) (120 * s)));

        // Eckklammern mit kurzen Zielmarken
        float m = 10;
        // Bracket arms are 9% of the shorter screen side, kept 10 px from the edges.
        float len = Math.min(w, h) * 0.09f;
        int bc = Render.withAlpha(c, (int) (200 * s));
        // Bit 0 of i selects left or right and i < 2 the top row; dx and dy point inward. For i =
        // 3 the corner is (w-10, h-10) with both directions -1, and Math.min shifts the rect start
        // so the width stays positive.
        for (int i = 0; i < 4; i++) {
            float x = i % 2 == 0 ? m : w - m;
            float y = i < 2 ? m : h - m;
            float dx = i % 2 == 0 ? 1 : -1;
            float dy = i < 2 ? 1 : -1;
            Render.rect(Math.min(x, x + dx * len), y - (dy < 0 ? 1.5f : 0), len, 1.5f, bc);
            Render.rect(x - (dx < 0 ? 1.5f : 0), Math.min(y, y + dy * len), 1.5f, len, bc);
            // A short accent mark from 4 to 10 px inward along each horizontal arm, 4 px in from
            // the edge.
            Render.rect(Math.min(x + dx * 4, x + dx * 10), y + dy * 4 - (dy < 0 ? 1 : 0),
                    6, 1, Render.withAlpha(accent(), (int) (160 * s)));
        }
        // Skalenstriche an den Helmseiten
        for (int i = 0; i < 9; i++) {
            // Nine ticks from 32% of the height in steps of 4.5%, ending at 68%; indices 0, 4 and
            // 8 get the long 10 px mark.
            float y = h * 0.32f + i * h * 0.045f;
            float lw = i % 4 == 0 ? 10 : 5;
            Render.rect(m + 4, y, lw, 0.8f, Render.withAlpha(c, (int) (110 * s)));
            Render.rect(w - m - 4 - lw, y, lw, 0.8f, Render.withAlpha(c, (int) (110 * s)));
        }

        // Scan-Strich
        float scan = (t * 0.35f % 1) * h;
        Render.gradientV(0, scan - 14, w, 14, 0, Render.withAlpha(c, (int) (16 * s)));

        // zwei rotierende Bögen um die Bildmitte
        JarvisScreen.arc(w / 2f, h / 2f, 9, 9.8f, t * 1.2f, t * 1.2f + 1.2f,
                Render.withAlpha(c, (int) (140 * s)));
        JarvisScreen.arc(w / 2f, h / 2f, 9, 9.8f, t * 1.2f + 3.14f, t * 1.2f + 4.34f,
                Render.withAlpha(c, (int) (140 * s)));
    }

    // ================= Zielerfassung =================

    /** Gegner, der dem Fadenkreuz am nächsten liegt (Fadenkreuz in/nah an der Box). */
    private Target lockTarget(float w, float h) {
        // Among non-mates, takes the target whose box centre is closest to the screen centre,
        // accepted only if the crosshair lies within the box widened by 6 px or the centre is
        // under 30 px away; with none, the result is null.
        Target best = null;
        double bestD = Double.MAX_VALUE;
        for (Target t : targets) {
            if (t.mate) {
                continue;
            }
            float cx = (t.x0 + t.x1) / 2f;
            float cy = (t.y0 + t.y1) / 2f;
            double d = Math.hypot(cx - w / 2f, cy - h / 2f);
            // With the box spanning x 100 to 120 and the crosshair at x 125, the check passes
            // because 125 ≤ 120 + 6.
            boolean inside = w / 2f >= t.x0 - 6 && w / 2f <= t.x1 + 6
                    && h / 2f >= t.y0 - 6 && h / 2f <= t.y1 + 6;
            if ((inside || d < 30) && d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }

    /** Geglättete Bounding-Boxen je Spieler: folgen der Bewegung flüssig statt zu springen.
     *  Dazu ein Einblend-Alpha: Spieler, die die Sicht verlassen, faden langsam aus statt
     *  ruckartig zu verschwinden; Spieler, die wieder auftauchen, faden sanft ein. */
    private final Map<Integer, float[]> smooth = new HashMap<Integer, float[]>();
    /**
     * Last raw target per id, kept so a fading box still has a player, distance and team flag to
     * draw.
     */
    private final Map<Integer, Target> lastTarget = new HashMap<Integer, Target>();
    /** Geglättetes Lock-Visier (cx, cy, r) + Alpha. */
    private float[] lockSmooth;
    /**
     * Own timestamp for tracking, independent of frameDt, so box smoothing uses the true time
     * between tracking calls.
     */
    private long lastFrame;

    /** Sichtbare Spieler markieren: Klammern blenden sanft ein, folgen geglättet und faden sanft aus. */
    private void tracking(Minecraft mc, float w, float h, float time) {
        long nowNs = System.nanoTime();
        // Delta seconds, 16 ms on the first call and capped at 0.1 s.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (nowNs - lastFrame) / 1e9f);
        lastFrame = nowNs;
        // Per-frame pull of the boxes toward their new projection; at 16 ms this is 1 - e^(-0.304)
        // ≈ 0.26.
        float k = 1f - (float) Math.exp(-dt * 19f); // Glättung der Boxen
        // The lock choice uses the raw projected boxes so it does not lag behind the smoothing.
        Target rawLock = LOCK.on() ? lockTarget(w, h) : null; // echtes Lock-Ziel (nicht der geglättete Helfer)

        Set<Integer> present = new HashSet<Integer>();
        // 1) Frisch projizierte Spieler glätten und einblenden
        for (Target t : targets) {
            int id = t.p.func_145782_y();
            present.add(id);
            lastTarget.put(id, t);
            float[] s = smooth.get(id);
            // A new player starts exactly at its raw box with alpha 0 and skips smoothing this
            // frame, so it fades in at its spot instead of sliding in from elsewhere.
            if (s == null) {
                smooth.put(id, new float[] { t.x0, t.y0, t.x1, t.y1, 0 }); // s[4] = alpha
                continue;
            }
            s[0] += (t.x0 - s[0]) * k;
            s[1] += (t.y0 - s[1]) * k;
            s[2] += (t.x1 - s[2]) * k;
            s[3] += (t.y1 - s[3]) * k;
            // At 6 per second the alpha reaches 1 in about 1/6 s.
            s[4] = Math.min(1f, s[4] + dt * 6f); // ~0.16 s einfaden
        }
        // 2) Spieler, die die Sicht verlassen haben, langsam ausfaden (danach entfernen)
        Iterator<Map.Entry<Integer, float[]>> it = smooth.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, float[]> en = it.next();
            if (!present.contains(en.getKey())) {
                // At 5 per second a departed player fades out in about 0.2 s, then both the
                // smoothed entry and the last raw target are dropped.
                en.getValue()[4] -= dt * 5f; // ~0.2 s ausfaden
                if (en.getValue()[4] <= 0) {
                    it.remove();
                    lastTarget.remove(en.getKey());
                }
            }
        }
        // 3) Zeichnen: geglättet + mit Einblend-Alpha (drawTarget folgt Render.alpha)
        Target lock = null;
        // Draw order follows the HashMap and is unspecified, so overlapping boxes may stack in any
        // order.
        for (Map.Entry<Integer, float[]> en : smooth.entrySet()) {
            Target src = lastTarget.get(en.getKey());
            if (src == null) {
                continue;
            }
            float[] s = en.getValue();
            Target t = new Target();
            t.p = src.p;
            t.dist = src.dist;
            t.mate = src.mate;
            t.x0 = s[0];
            t.y0 = s[1];
            t.x1 = s[2];
            t.y1 = s[3];
            // New entries still have alpha 0, so they are invisible on their first frame and
            // appear from the next.
            float fade = Math.max(0f, Math.min(1f, s[4]));
            // The lock is matched by player object, so the visor follows the smoothed box of the
            // raw lock target.
            if (rawLock != null && rawLock.p == src.p) {
                lock = t;
            }
            float oldAlpha = Render.alpha;
            Render.alpha = oldAlpha * fade;
            try {
                drawTarget(mc, t, false, time);
            } finally {
                Render.alpha = oldAlpha;
            }
        }
        if (lock != null) {
            float cx = (lock.x0 + lock.x1) / 2f;
            float cy = (lock.y0 + lock.y1) / 2f;
            // Visor radius from the larger box side: a 20 by 40 box gives 40 · 0.62 + 4 = 28.8.
            float r = Math.max(lock.x1 - lock.x0, lock.y1 - lock.y0) * 0.62f + 4f;
            // Visier geglättet folgen, mit eigenem Einblenden
            if (lockSmooth == null || lockSmooth[3] <= 0.01f) {
                lockSmooth = new float[] { cx, cy, r, 0f }; // s[3] = alpha
            }
            // The visor follows at rate 14, slower than the boxes, and fades in at 6 per second.
            float kl = 1f - (float) Math.exp(-dt * 14f);
            lockSmooth[0] += (cx - lockSmooth[0]) * kl;
            lockSmooth[1] += (cy - lockSmooth[1]) * kl;
            lockSmooth[2] += (r - lockSmooth[2]) * kl;
            lockSmooth[3] = Math.min(1f, lockSmooth[3] + dt * 6f);
            // Lock-Visier an der geglätteten Position zeichnen
            Target view = new Target();
            view.p = lock.p;
            view.dist = lock.dist;
            view.mate = lock.mate;
            // Halb-Breite/-Höhe der Bounding-Box aus dem geglätteten Radius ableiten
            float hw = (lockSmooth[2] - 4f) / 0.62f / 2f;
            // Height-to-width ratio of the raw box, with the width floored at 1; for a box twice
            // as tall as wide, halfW = 10 and halfH = 20.
            float ratio = (lock.y1 - lock.y0) / Math.max(1, (lock.x1 - lock.x0));
            float halfW = ratio > 1 ? hw / ratio : hw;
            float halfH = ratio > 1 ? hw : hw * ratio;
            view.x0 = lockSmooth[0] - halfW;
            view.x1 = lockSmooth[0] + halfW;
            view.y0 = lockSmooth[1] - halfH;
            view.y1 = lockSmooth[1] + halfH;
            float oldAlpha = Render.alpha;
            Render.alpha = oldAlpha * lockSmooth[3];
            try {
                drawLock(mc, view, lock.mate ? 0xFF4ADE80 : threatColor(lock.p), time);
            } finally {
                Render.alpha = oldAlpha;
            }
        } else if (lockSmooth != null) {
            // Without a lock, the visor alpha falls at 5 per second; once it is at or below 0.01
            // the next lock reinitialises it.
            lockSmooth[3] = Math.max(0f, lockSmooth[3] - dt * 5f); // Visier sanft ausfaden
        }
    }

    /** Zeichnet einen Zielrahmen (geglättete Koordinaten). {@code locked}: Klammern voll deckend. */
    private void drawTarget(Minecraft mc, Target t, boolean locked, float time) {
        // Mates are green; enemies get threatColor, so brackets and labels show the same threat
        // tiers as the target list.
        int col = t.mate ? 0xFF4ADE80 : threatColor(t.p);
        float x0 = t.x0, y0 = t.y0, x1 = t.x1, y1 = t.y1;
        float bw = x1 - x0, bh = y1 - y0;
        // Boxes thinner than 2 px, or lying wholly left of or above the screen, are skipped.
        if (bw < 2 || bh < 2 || x1 < 0 || y1 < 0) {
            return;
        }
        // Eckklammern um die Box
        float l = Math.max(3f, Math.min(bw, bh) * 0.28f);
        int bc = Render.withAlpha(col, locked ? 255 : 200);
        // Eight 1 px rects, a horizontal and a vertical arm at each corner, all kept inside the
        // box.
        Render.rect(x0, y0, l, 1, bc);
        Render.rect(x0, y0, 1, l, bc);
        Render.rect(x1 - l, y0, l, 1, bc);
        Render.rect(x1 - 1, y0, 1, l, bc);
        Render.rect(x0, y1 - 1, l, 1, bc);
        Render.rect(x0, y1 - l, 1, l, bc);
        Render.rect(x1 - l, y1 - 1, l, 1, bc);
        Render.rect(x1 - 1, y1 - l, 1, l, bc);

        // Beschriftung unter dem Rahmen
        String label = t.p.func_70005_c_() + " \u00A77"
                + String.format(Locale.ROOT, "%.0f", t.dist) + "m";
        float sc = 0.85f;
        float lx = (x0 + x1) / 2f - Render.width(label) * sc / 2f;
        Render.textScaled(label, lx, y1 + 2, sc, Render.withAlpha(col, 240), true);
        // Mark-85-Tag nur bei Gegnern anzeigen
        List<String> tags = t.mate
                ? Collections.<String>emptyList() : Mark85.tags(t.p);
        if (!tags.isEmpty()) {
            String tag = tags.get(0);
            Render.textScaled(tag, (x0 + x1) / 2f - Render.width(tag) * 0.75f / 2f, y1 + 11, 0.75f, 0xFFFFFFFF, true);
        }
    }

    /** Lock-Visier um das Ziel am Fadenkreuz, mit Statusblock rechts daneben. */
    private void drawLock(Minecraft mc, Target t, int col, float time) {
        // Same centre and radius formula as in tracking, so the visor ring matches the smoothed
        // radius.
        float cx = (t.x0 + t.x1) / 2f;
        float cy = (t.y0 + t.y1) / 2f;
        float r = Math.max(t.x1 - t.x0, t.y1 - t.y0) * 0.62f + 4f;
        // drei rotierende Dreiecke um das Ziel
        for (int i = 0; i < 3; i++) {
            double a = time * 2.2 + i * Math.PI * 2 / 3;
            float px = cx + (float) Math.cos(a) * r;
            float py = cy + (float) Math.sin(a) * r;
            float ix = cx + (float) Math.cos(a) * (r - 5);
            float iy = cy + (float) Math.sin(a) * (r - 5);
            float ox = -(float) Math.sin(a) * 3f;
            float oy = (float) Math.cos(a) * 3f;
            Render.triangle(px + ox, py + oy, px - ox, py - oy, ix, iy, Render.withAlpha(col, 230));
        }
        // Außenring in Akzentfarbe
        JarvisScreen.arc(cx, cy, r + 2f, r + 2.8f, -time, -time + 2f, Render.withAlpha(accent(), 160));

        // Statusblock rechts
        PlayerStats st = Jarvis.stats(t.p.func_110124_au());
        List<String> lines = new ArrayList<String>();
        lines.add("\u00A7l" + tr("ZIEL ERFASST", "TARGET LOCKED"));
        lines.add("\u00A7f" + t.p.func_70005_c_());
        // Health rounded to a whole number and distance to one decimal, both on one line.
        lines.add(tr("\u00A77Leben \u00A7f", "\u00A77Health \u00A7f")
                + Math.round(t.p.func_110143_aJ()) + "\u00A7c\u2764 \u00A77\u00B7 \u00A7f"
                + String.format(Locale.ROOT, "%.1f", t.dist) + "m");
        lines.add("\u00A77" + tr("R\u00FCstung ", "Armour ") + armorName(t.p));
        // Fight chance as a percentage, coloured by threshold: 60 or more green, 40 or more
        // yellow, otherwise red, so 0.55 shows as a yellow 55%.
        if (KiLearning.ON.on()) {
            double pc = KiLearning.fightChance(t.p.func_70005_c_());
            int pct = (int) Math.round(pc * 100);
            lines.add("\u00A77" + tr("Kampfchance ", "Fight chance ")
                    + (pct >= 60 ? "\u00A7a" : pct >= 40 ? "\u00A7e" : "\u00A7c") + pct + "%");
        }
        if (st != null && st.isOk()) {
            lines.add("\u00A76" + st.level + "\u272B \u00A77FKDR \u00A7f"
                    + String.format(Locale.ROOT, "%.2f", st.fkdr()));
        } else if (st != null && st.status == PlayerStats.Status.NICKED) {
            lines.add("\u00A7c" + tr("Genickt", "Nicked"));
        }
        // Eintrag aus der Cheater-Datenbank mit Quelle
        CheaterDb.Tag dt = CheatMemory.dbTag(t.p.func_110124_au());
        // Level 2 or higher is shown as CHEATER, level 1 as SNIPER, both with their source; level
        // 0 adds no line.
        if (dt != null && dt.level >= 1) {
            lines.add((dt.level >= 2 ? "\u00A74CHEATER" : "\u00A75SNIPER")
                    + " \u00A78(" + dt.source + ")");
        }
        if (!t.mate) {
            lines.addAll(Mark85.tags(t.p));
        }
        // The block starts r/2 + 6 px right of the box and is centred vertically: 10 px per line,
        // so five lines start 25 px above the centre.
        float x = t.x1 + r * 0.5f + 6;
        float y = cy - lines.size() * 5;
        float sc = 0.85f;
        float tw = 0;
        // Width of the widest line at the 0.85 text scale, used for the background size.
        for (String s : lines) {
            tw = Math.max(tw, Render.width(s) * sc);
        }
        // Background and left stripe extend 3 px beyond the text on each side.
        Render.rounded(x - 3, y - 3, tw + 8, lines.size() * 10 + 4, 3,
                0xC006121C);
        Render.rect(x - 3, y - 3, 1.2f, lines.size() * 10 + 4, col);
        // Verbindungslinie vom Ziel zum Statusblock
        Render.line(t.x1, cy, x - 3, y + 2, 1, Render.withAlpha(col, 160));
        for (int i = 0; i < lines.size(); i++) {
            // The heading takes the target colour; the other lines keep their own § colours over
            // white.
            Render.textScaled(lines.get(i), x + 1, y + i * 10, sc, i == 0 ? col : 0xFFFFFFFF, true);
        }
    }

    /** Gefahrenfarbe an Gegner-Stats (rein optische Orientierungshilfe, kein Urteil). */
    private static int threatColor(EntityPlayer p) {
        // Datenbank zuerst: ein eingetragener Cheater ist immer die höchste Gefahr
        CheaterDb.Tag dt = CheatMemory.dbTag(p.func_110124_au());
        if (dt != null && dt.level >= 2) {
            return 0xFFDC2626;
        }
        PlayerStats st = Jarvis.stats(p.func_110124_au());
        // Missing or unready stats become -1, which falls through every tier to the HUD's base
        // colour.
        double f = st == null || !st.isOk() ? -1 : st.fkdr();
        // FKDR tiers: 8 and above, 3 and above, 1 and above; an FKDR of 4.2 lands in the second
        // tier.
        if (f >= 8) {
            return 0xFFEF4444;
        }
        if (f >= 3) {
            return 0xFFF97316;
        }
        if (f >= 1) {
            return 0xFFFACC15;
        }
        return main(); // niedriger/unbekannter FKDR: Grundfarbe des HUDs
    }

    /** Breite der Bedwars-Sidebar rechts (0 wenn keine) – damit rechte Anzeigen nicht hinter ihr liegen. */
    private static float sidebarWidth(Minecraft mc) {
        // Returns 0 without a world, scoreboard or objective in display slot 1, so the right panel
        // then sits 22 px from the edge.
        Scoreboard sb = mc.field_71441_e == null
                ? null : mc.field_71441_e.func_96441_U();
        ScoreObjective obj = sb == null ? null
                : sb.func_96539_a(1);
        if (obj == null) {
            return 0;
        }
        FontRenderer fr = mc.field_71466_p;
        // Width is the widest of the title and every "name: score" line returned by func_96534_i,
        // plus 8 px; a widest line of 92 gives 100.
        int wdt = fr.func_78256_a(obj.func_96678_d());
        for (Score sc : sb.func_96534_i(obj)) {
            ScorePlayerTeam team = sb.func_96509_i(sc.func_96653_e());
            String line = ScorePlayerTeam.func_96667_a(team, sc.func_96653_e())
                    + ": " + sc.func_96652_c();
            wdt = Math.max(wdt, fr.func_78256_a(line));
        }
        return wdt + 8;
    }

    // ================= Anzug-Status & Zielliste =================

    /** Zwischengespeicherte Generator-Zeilen (alle 250 ms neu, nicht je Frame). */
    private static List<String> genCache = Collections.emptyList();
    private static long genAt;

    /**
     * A RuntimeException from GeneratorInfo yields an empty list, so the panel leaves out the
     * generator section instead of failing the frame.
     */
    private static List<String> generators() {
        long now = System.currentTimeMillis();
        if (now - genAt > 250) {
            genAt = now;
            try {
                genCache = GeneratorInfo.lines();
            } catch (RuntimeException ignored) {
                genCache = Collections.emptyList();
            }
        }
        return genCache;
    }

    /** Kurze Waffen-Kennung der Haltehand (Bogen/Fireball/Perle …) für Zielzeilen. */
    private static String held(EntityPlayer p) {
        // An empty hand or any item not listed gives an empty string; the leading space lets the
        // result be appended to a line directly.
        ItemStack h = p.func_70694_bm();
        if (h == null) {
            return "";
        }
        Item it = h.func_77973_b();
        if (it == Items.field_151031_f) {
            return tr(" \u00A7eBogen", " \u00A7eBow");
        }
        if (it == Items.field_151059_bz) {
            return tr(" \u00A76Feuerball", " \u00A76Fireball");
        }
        if (it == Items.field_151079_bi) {
            return tr(" \u00A7dPerle", " \u00A7dPearl");
        }
        if (it == Item.func_150898_a(Blocks.field_150335_W)) {
            return " \u00A7cTNT";
        }
        return "";
    }

    /**
     * Reads the stack from func_82169_q(1); any armour material other than diamond, iron or chain,
     * and any non-armour or empty slot, shows as leather.
     */
    private static String armorName(EntityPlayer p) {
        ItemStack legs = p.func_82169_q(1);
        if (legs != null && legs.func_77973_b() instanceof ItemArmor) {
            switch (((ItemArmor) legs.func_77973_b()).func_82812_d()) {
                case DIAMOND:
                    return tr("\u00A7bDiamant", "\u00A7bDiamond");
                case IRON:
                    return tr("\u00A7fEisen", "\u00A7fIron");
                case CHAIN:
                    return tr("\u00A77Kette", "\u00A77Chain");
                default:
                    return tr("\u00A77Leder", "\u00A77Leather");
            }
        }
        return tr("\u00A77Leder", "\u00A77Leather");
    }

    /**
     * Draws the left status column, the right target and generator column and the top line,
     * reading this frame's targets list.
     */
    private void panels(Minecraft mc, float w, float h, float time) {
        int c = main();
        float sc = 0.8f;
        // ---- Links: Anzug-Status ----
        float x = INSTRUMENTS.on() ? 66 : 22;
        float y = h * (INSTRUMENTS.on() ? 0.38f : 0.34f);
        Render.textScaled("\u00A7l" + tr("ANZUG", "SUIT"), x, y, sc, c, true);
        y += 9;
        // Health ratio smoothed at rate 8; below 0.35 the bar turns red, as with 6 of 20 points
        // (0.3).
        float hp = sm("hp", mc.field_71439_g.func_110143_aJ() / mc.field_71439_g.func_110138_aP(), 8f);
        bar(x, y, tr("Integrit\u00E4t", "Integrity"), hp, hp < 0.35f ? 0xFFEF4444 : c);
        y += 13;
        bar(x, y, tr("Panzerung", "Plating"), sm("ar", armorDurability(mc), 8f), accent());
        y += 13;
        // Inventar-Vorrat: der Material-Fahrplan auf einen Blick
        int iron = JarvisTactics.count(mc, Items.field_151042_j);
        int gold = JarvisTactics.count(mc, Items.field_151043_k);
        int dia = JarvisTactics.count(mc, Items.field_151045_i);
        int em = JarvisTactics.count(mc, Items.field_151166_bC);
        Render.textScaled("\u00A7f" + iron + "\u00A77Fe \u00A76" + gold + "\u00A77Au "
                + "\u00A7b" + dia + "\u00A77D \u00A7a" + em + "\u00A77E", x, y, sc, 0xFFFFFFFF, true);

        // ---- Rechts: Zielliste, sortiert nach Nähe ----
        List<Target> list = new ArrayList<Target>();
        for (Target t : targets) {
            if (!t.mate) {
                list.add(t);
            }
        }
        Collections.sort(list, (a, b) -> Double.compare(a.dist, b.dist));
        // rechte Leiste rückt nach links, wenn Bedwars-Sidebar gezeichnet wird (sonst Überlagerung)
        float rx = w - 22 - sidebarWidth(mc);
        float ry = h * 0.34f;
        String head = "\u00A7l" + tr("ZIELE ", "TARGETS ") + list.size();
        Render.textScaled(head, rx - Render.width(head) * sc, ry, sc, c, true);
        ry += 9;
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            Target t = list.get(i);
            String s = t.p.func_70005_c_() + " \u00A77"
                    + String.format(Locale.ROOT, "%.0f", t.dist) + "m "
                    + armorName(t.p) + held(t.p);
            Render.textScaled(s, rx - Render.width(s) * sc, ry, sc, threatColor(t.p), true);
            ry += 8;
        }
        // The placeholder line advances ry like a row, so the generator section keeps its spacing.
        if (list.isEmpty()) {
            String s = "\u00A78" + tr("keine in Sicht", "none in sight");
            Render.textScaled(s, rx - Render.width(s) * sc, ry, sc, 0xFFFFFFFF, true);
            ry += 8;
        }
        // Generator-Leiste (Zeilen aus GeneratorInfo)
        List<String> gens = generators();
        if (!gens.isEmpty()) {
            ry += 6;
            String gh = "\u00A7l" + tr("GENERATOREN", "GENERATORS");
            Render.textScaled(gh, rx - Render.width(gh) * sc, ry, sc, c, true);
            ry += 9;
            for (String g : gens) {
                Render.textScaled(g, rx - Render.width(g) * sc, ry, sc, 0xFFFFFFFF, true);
                ry += 8;
            }
        }

        // ---- oben mittig: Uhr und FPS, ohne Instrumente auch Richtung und Höhe ----
        float yaw = MathHelper.func_76142_g(mc.field_71439_g.field_70177_z);
        String[] dirs = Lang.english()
                ? new String[] { "S", "SW", "W", "NW", "N", "NE", "E", "SE" }
                : new String[] { "S", "SW", "W", "NW", "N", "NO", "O", "SO" };
        String dir = dirs[Math.round((yaw + 360) % 360 / 45f) % 8];
        // With instruments on, the heading and height are shown by the tapes, so only clock and
        // FPS remain here.
        String top = INSTRUMENTS.on()
                ? "\u00A77" + new SimpleDateFormat("HH:mm").format(new Date())
                        + "  " + Minecraft.func_175610_ah() + " FPS"
                : "\u00A7l" + dir + " \u00A7r\u00A7f" + Math.round((yaw + 360) % 360) + "\u00B0"
                        + "  \u00A77Y \u00A7f" + (int) mc.field_71439_g.field_70163_u
                        + "  \u00A77" + new SimpleDateFormat("HH:mm").format(new Date())
                        + "  \u00A77" + Minecraft.func_175610_ah() + " FPS";
        // At 54 px the line sits below the heading tape, which ends at about by + 20 = 50; without
        // instruments it moves to 14.
        float topY = INSTRUMENTS.on() ? 54 : 14;
        Render.textScaled(top, w / 2f - Render.width(top) * sc / 2f, topY, sc, c, true);
        // J.A.R.V.I.S.-Status darunter
        String sys = "\u00A78J.A.R.V.I.S. " + (Jarvis.isListening()
                ? "\u00A7b" + tr("H\u00D6RT ZU", "LISTENING") : "\u00A7a" + tr("ONLINE", "ONLINE"));
        Render.textScaled(sys, w / 2f - Render.width(sys) * 0.6f / 2f, topY + 9, 0.6f, 0xFFFFFFFF, true);
    }

    /**
     * Fixed 70 px bar; the fill is clamped to 0..1 while the percentage text uses the raw value.
     */
    private static void bar(float x, float y, String label, float v, int col) {
        float sc = 0.75f;
        float bw = 70;
        Render.textScaled("\u00A77" + label, x, y, sc, 0xFFFFFFFF, true);
        String pct = Math.round(v * 100) + "%";
        Render.textScaled(pct, x + bw - Render.width(pct) * sc, y, sc, col, true);
        Render.rounded(x, y + 7.5f, bw, 2.5f, 1.2f, 0x90000000);
        Render.rounded(x, y + 7.5f, bw * Math.max(0f, Math.min(1f, v)), 2.5f, 1.2f, col);
    }

    /** Gemittelte Haltbarkeit aller getragenen Rüstungsteile (0..1). */
    private static float armorDurability(Minecraft mc) {
        // Averages 1 - damage / max over stacks whose func_77984_f is true: pieces at 0.75 and
        // 0.25 give 0.5; with no such piece the result is 0.
        float sum = 0;
        int n = 0;
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70460_b) {
            if (s != null && s.func_77984_f()) {
                sum += 1 - (float) s.func_77952_i() / s.func_77958_k();
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    // ================= Anzug-Instrumente =================

    private double lastX = Double.NaN;
    private double lastZ;
    private double speed; // Blöcke/Sekunde, geglättet
    private long lastSpeedAt;

    /** Horizontale Eigengeschwindigkeit in Blöcken/s (Abtastung alle ~100 ms, geglättet). */
    private double speed(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (Double.isNaN(lastX)) {
            lastX = mc.field_71439_g.field_70165_t;
            lastZ = mc.field_71439_g.field_70161_v;
            lastSpeedAt = now;
        } else if (now - lastSpeedAt >= 100) {
            double d = Math.hypot(mc.field_71439_g.field_70165_t - lastX, mc.field_71439_g.field_70161_v - lastZ)
                    / ((now - lastSpeedAt) / 1000.0);
            speed = speed * 0.7 + d * 0.3; // sanft, damit die Anzeige nicht kippelt
            lastX = mc.field_71439_g.field_70165_t;
            lastZ = mc.field_71439_g.field_70161_v;
            lastSpeedAt = now;
        }
        return speed;
    }

    /** Blöcke bis zum nächsten festen Untergrund unter den Füßen (bis 80 gesucht, sonst -1). */
    private static int groundBelow(Minecraft mc) {
        // Starts 0.01 below the feet so standing exactly on a block checks that block, and scans
        // down at most 80 positions without going below y 0.
        BlockPos p = new BlockPos(mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70163_u - 0.01,
                mc.field_71439_g.field_70161_v);
        for (int i = 0; i < 80 && p.func_177956_o() - i >= 0; i++) {
            BlockPos q = p.func_177979_c(i);
            // The first position where func_175623_d returns false ends the scan with its
            // distance; -1 means nothing was found within the limit.
            if (!mc.field_71441_e.func_175623_d(q)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Anzug-Instrumente: Kursband oben, Neigungsleiter um die Mitte, Höhen-Skala rechts,
     * Tempo-Skala links und der Energie-Ring am linken Rand.
     */
    private void instruments(Minecraft mc, float w, float h, float t) {
        // Painted inside drawVisor, so the sm() calls here advance by the visor's own delta.
        int c = main();
        int a = accent();
        float cx = w / 2f;
        float cy = h / 2f;
        float s = (float) STRENGTH.value() / 100f;
        // Heading normalised to 0..360 for the tape and the numeric box.
        float yaw = (MathHelper.func_76142_g(mc.field_71439_g.field_70177_z)
                + 360) % 360;

        // ---- oben: Kursband ----
        float bw = Math.min(260, w * 0.36f);
        float by = 30; // tiefer, unter Kopfleiste + FPS-Zeile (keine Überlappung)
        float px = bw / 90f; // Pixel pro Grad (zeigt ±50°)
        Render.rect(cx - bw / 2f, by + 9, bw, 0.6f, Render.withAlpha(c, 120));
        String[] names = Lang.english()
                ? new String[] { "S", "SW", "W", "NW", "N", "NE", "E", "SE" }
                : new String[] { "S", "SW", "W", "NW", "N", "NO", "O", "SO" };
        // Every 5° gets a tick: multiples of 45° a long tick with a label from names (0° is index
        // 0), multiples of 15° a medium one, the rest short; alpha falls linearly toward the band
        // ends.
        for (int deg = (int) yaw - 50; deg <= (int) yaw + 50; deg++) {
            if (deg % 5 != 0) {
                continue;
            }
            float x = cx + (deg - yaw) * px;
            if (Math.abs(x - cx) > bw / 2f) {
                continue;
            }
            int d = ((deg % 360) + 360) % 360;
            float fade = 1f - Math.abs(x - cx) / (bw / 2f);
            int col = Render.withAlpha(c, (int) (220 * fade));
            if (d % 45 == 0) {
                Render.rect(x - 0.5f, by + 3, 1, 6, col);
                String n = names[d / 45];
                Render.textScaled(n, x - Render.width(n) * 0.65f / 2f, by - 5, 0.65f,
                        Render.withAlpha(d == 180 ? 0xFFF87171 : 0xFFFFFFFF, (int) (230 * fade)), true);
            } else if (d % 15 == 0) {
                Render.rect(x - 0.5f, by + 5, 1, 4, col);
            } else {
                Render.rect(x - 0.5f, by + 7, 0.7f, 2, Render.withAlpha(c, (int) (120 * fade)));
            }
        }
        // Zahlen-Kasten in der Bandmitte (genaue Gradzahl)
        String hd = String.format(Locale.ROOT, "%03d", Math.round(yaw) % 360);
        Render.rounded(cx - 13, by + 11, 26, 9, 2, 0xB006121C);
        Render.rect(cx - 13, by + 11, 26, 0.8f, c);
        Render.textScaled(hd, cx - Render.width(hd) * 0.7f / 2f, by + 12.5f, 0.7f, 0xFFFFFFFF, true);

        // ---- Künstlicher Horizont: einfache Neigungsleiter ----
        float pitch = mc.field_71439_g.field_70125_A; // >0 = nach unten
        float ppx = h / 110f; // Pixel pro Grad
        for (int deg = -30; deg <= 30; deg += 10) {
            if (deg == 0) {
                continue;
            }
            float y = cy - (deg + pitch) * ppx;
            // Rungs within 14 px of centre are skipped to keep the crosshair clear, as are those
            // beyond 30% of the height.
            if (Math.abs(y - cy) < 14 || Math.abs(y - cy) > h * 0.30f) {
                continue;
            }
            int col = Render.withAlpha(c, (int) (110 * s));
            float lw = 22;
            float gap = 34;
            // Positive rungs are solid 22 px lines and negative ones three 5 px dashes; all sit 34
            // px beside the centre.
            if (deg > 0) { // nach oben: eine durchgezogene Linie
                Render.rect(cx - gap - lw, y, lw, 0.8f, col);
                Render.rect(cx + gap, y, lw, 0.8f, col);
            } else { // nach unten: gestrichelt
                for (int k = 0; k < 3; k++) {
                    Render.rect(cx - gap - lw + k * 8, y, 5, 0.8f, col);
                    Render.rect(cx + gap + k * 8, y, 5, 0.8f, col);
                }
            }
            String l = String.valueOf(Math.abs(deg));
            Render.textScaled(l, cx + gap + lw + 3, y - 2.5f, 0.55f, col, false);
            Render.textScaled(l, cx - gap - lw - 3 - Render.width(l) * 0.55f, y - 2.5f, 0.55f, col, false);
        }
        // The horizon line moves with pitch and is drawn only while within 32% of the height of
        // centre.
        float hy = cy - pitch * ppx; // Horizontlinie (nur in der Nähe zeichnen)
        if (Math.abs(hy - cy) < h * 0.32f) {
            Render.rect(cx - 90, hy, 50, 0.8f, Render.withAlpha(a, (int) (140 * s)));
            Render.rect(cx + 40, hy, 50, 0.8f, Render.withAlpha(a, (int) (140 * s)));
        }

        // ---- rechts: Höhen-Skala (Y) ----
        float tx = cx + Math.min(150, w * 0.2f);
        float th = h * 0.36f;
        float ty = cy - th / 2f;
        // Own height interpolated between the two height fields with this frame's partial ticks so
        // the tape scrolls smoothly between ticks.
        double y = mc.field_71439_g.field_70137_T
                + (mc.field_71439_g.field_70163_u - mc.field_71439_g.field_70137_T) * partial;
        int ground = groundBelow(mc);
        tape(tx, ty, th, y, 2.0, true, "Y", c);
        // -1 shows VOID; more than 6 blocks down is yellow, 6 or less green.
        String gl = ground < 0 ? "\u00A7c\u00A7lVOID"
                : (ground > 6 ? "\u00A7e" : "\u00A7a") + "\u25BC" + ground;
        Render.textScaled(gl, tx + 4, ty + th + 4, 0.65f, 0xFFFFFFFF, true);

        // ---- links: Tempo-Skala (B/s), gedämpft ----
        float sx = cx - Math.min(150, w * 0.2f);
        // Speed tape in 0.5 steps using the smoothed sample, so labels show one decimal.
        tape(sx, ty, th, sm("spd", (float) speed(mc), 6f), 0.5, false, "B/S", c);

        // ---- links: Energie-Ring (Leben/Panzerung) ----
        // hp = Gesundheit, ar = mittlere Haltbarkeit getragener Teile
        float rx = 40, ry = h * 0.38f + 22, rr = 18;
        float hp = sm("hpRing", mc.field_71439_g.func_110143_aJ() / mc.field_71439_g.func_110138_aP(), 8f);
        float ar = sm("arRing", armorDurability(mc), 8f);
        // Arcs start at 135° and span 270°, scaled by the value, so 50% health fills 135°.
        float a0 = (float) Math.toRadians(135), span = (float) Math.toRadians(270);
        JarvisScreen.arc(rx, ry, rr - 2.5f, rr, a0, a0 + span, 0x50000000);
        JarvisScreen.arc(rx, ry, rr - 2.5f, rr, a0, a0 + span * hp,
                hp < 0.35f ? 0xFFEF4444 : c);
        JarvisScreen.arc(rx, ry, rr - 6, rr - 4.2f, a0, a0 + span, 0x40000000);
        JarvisScreen.arc(rx, ry, rr - 6, rr - 4.2f, a0, a0 + span * ar, a);
        // Low health (below 35%) makes the reactor animate 2.4 times as fast.
        JarvisScreen.reactor(rx, ry, 8, t, hp < 0.35f ? 2.4f : 1f); // der Reaktor-Kern (animiert)
        String pct = Math.round(hp * 100) + "%";
        Render.textScaled(pct, rx - Render.width(pct) * 0.6f / 2f, ry + rr - 2, 0.6f, 0xFFFFFFFF, true);
        Render.textScaled("\u00A7l" + tr("ENERGIE", "POWER"),
                rx - Render.width("\u00A7l" + tr("ENERGIE", "POWER")) * 0.55f / 2f,
                ry - rr - 8, 0.55f, c, true);
    }

    /**
     * Vertikale Skalenleiste mit Strichen, Beschriftung jedes fünften Schritts
     * und einem Kasten für den aktuellen Wert.
     */
    private static void tape(float x, float y, float h, double value, double step,
            boolean right, String unit, int c) {
        // Fourteen steps span the tape height, seven each side of the value; the loop runs ±8
        // steps and clips marks outside the tape.
        float px = h / (float) (step * 14); // ±7 Schritte Sichtbereich
        Render.rect(right ? x : x, y, 0.8f, h, Render.withAlpha(c, 110));
        // Marks are laid on whole multiples of step; a mark is major when its index is a multiple
        // of 5. At value 64.3 and step 2, the marks run from 48 to 80, with 60, 70 and 80
        // labelled.
        double base = Math.floor(value / step) * step;
        for (int i = -8; i <= 8; i++) {
            double v = base + i * step;
            float yy = y + h / 2f - (float) ((v - value) * px);
            if (yy < y || yy > y + h) {
                continue;
            }
            // Alpha falls linearly from the centre to the tape ends.
            float fade = 1f - Math.abs(yy - (y + h / 2f)) / (h / 2f);
            boolean major = Math.abs(Math.round(v / step)) % 5 == 0;
            float len = major ? 6 : 3;
            Render.rect(right ? x : x - len, yy, len, 0.7f,
                    Render.withAlpha(c, (int) (200 * fade)));
            if (major) {
                // Labels show one decimal for steps below 1 and whole numbers otherwise.
                String l = step < 1 ? String.format(Locale.ROOT, "%.1f", v)
                        : String.valueOf((int) Math.round(v));
                float lx = right ? x + 8 : x - 8 - Render.width(l) * 0.5f;
                Render.textScaled(l, lx, yy - 2.2f, 0.5f,
                        Render.withAlpha(0xFFFFFFFF, (int) (170 * fade)), false);
            }
        }
        // Kasten mit dem aktuellen Wert
        String cur = step < 1 ? String.format(Locale.ROOT, "%.1f", value)
                : String.valueOf((int) Math.round(value));
        float bw = Render.width(cur) * 0.7f + 8;
        // The value box sits beside the tape on the same side as the ticks, with a stripe on the
        // edge facing the tape.
        float bx = right ? x + 3 : x - 3 - bw;
        float byy = y + h / 2f - 5;
        Render.rounded(bx, byy, bw, 10, 2, 0xB006121C);
        Render.rect(right ? bx : bx + bw - 0.8f, byy, 0.8f, 10, c);
        Render.textScaled(cur, bx + 4, byy + 2, 0.7f, 0xFFFFFFFF, true);
        Render.textScaled("\u00A78" + unit, right ? x + 3 : x - 3 - Render.width(unit) * 0.5f,
                y - 7, 0.5f, 0xFFFFFFFF, false);
    }

    // ================= Waben-Visier =================

    private static int hexList = -1;
    private static String hexKey = "";

    /**
     * Wabenmuster nur entlang des linken und rechten Rands, nach innen ausgedünnt:
     * die Mitte ist Spielfläche und bleibt frei. Die Linien liegen in einer Display-List,
     * die nur bei geänderter Größe oder Farbe neu gebaut wird.
     */
    private static void hexEdges(float w, float h, int c, float s) {
        // Pattern alpha is 20·s; at s = 0.55 that is 11 before Render.fade.
        int col = Render.fade(Render.withAlpha(c, (int) (20 * s)), 1f);
        String key = w + "x" + h + "|" + col;
        // The list is rebuilt only on first use or when size or colour change; the old list is
        // freed first so lists do not accumulate.
        if (hexList < 0 || !key.equals(hexKey)) {
            if (hexList >= 0) {
                GLAllocation.func_74523_b(hexList);
            }
            hexList = GLAllocation.func_74526_a(1);
            hexKey = key;
            GL11.glNewList(hexList, GL11.GL_COMPILE);
            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            wr.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
            // Hexagons of radius 9 spaced r·1.732 ≈ 15.6 px apart and 13.5 px between rows; odd
            // rows shift half a cell, and rows continue until row·dy reaches h + r.
            float r = 9;
            float dx = r * 1.732f;
            float dy = r * 1.5f;
            int base = (col >>> 24) & 0xFF;
            for (int row = 0; row * dy < h + r; row++) {
                for (int k = 0; k < 3; k++) { // drei Wabenschichten breit
                    float off = (row % 2) * dx / 2f;
                    // Each of three layers inward gets less alpha: from base 11 this gives 11, 7
                    // and 3.
                    int a = (int) (base * (1 - k / 3f)); // nach innen ausdünnen
                    // Each cell is drawn at the left edge and mirrored at the right edge.
                    for (float x : new float[] { k * dx + off, w - k * dx - off }) {
                        float yy = row * dy;
                        // Six edges per hexagon as separate line pairs, with corners at 30° +
                        // 60°·q.
                        for (int q = 0; q < 6; q++) {
                            double a0 = Math.PI / 3 * q + Math.PI / 6;
                            double a1 = a0 + Math.PI / 3;
                            wr.func_181662_b(x + Math.cos(a0) * r, yy + Math.sin(a0) * r, 0)
                                    .func_181669_b((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, a)
                                    .func_181675_d();
                            wr.func_181662_b(x + Math.cos(a1) * r, yy + Math.sin(a1) * r, 0)
                                    .func_181669_b((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF, a)
                                    .func_181675_d();
                        }
                    }
                }
            }
            // Vertices are recorded into the list under GL_COMPILE without drawing; only
            // glCallList below draws them.
            tes.func_78381_a();
            GL11.glEndList();
        }
        // Blend an, Textur aus für farbige Linien; danach Zustand zurücksetzen
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GL11.glLineWidth(1f);
        GL11.glCallList(hexList);
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    // ================= Jarvis-Ticker =================

    /**
     * Jarvis' letzte Ansage, unten links wie eine getippte Konsolenzeile.
     * Schreibmaschinen-Effekt über die Zeichenzahl, danach sanftes Ausfaden.
     */
    private static void ticker(float w, float h, int c) {
        // Nothing is shown without a line or once the announcement is over 7 s old.
        long age = System.currentTimeMillis() - Jarvis.lastAnnouncement();
        String line = Jarvis.lastLineText();
        if (line == null || line.isEmpty() || age > 7000) {
            return;
        }
        // Types one character every 22 ms, so a 44-character line is complete after about 0.97 s.
        int shown = (int) Math.min(line.length(), age / 22);
        // An underscore cursor appears in alternate 250 ms periods.
        String s = line.substring(0, shown) + (age / 250 % 2 == 0 && shown < line.length() + 6 ? "_" : "");
        // Fades over the last second: at 6500 ms the alpha is 0.5.
        float a = age > 6000 ? (7000 - age) / 1000f : 1f;
        float x = 22, y = h - 66;
        float old = Render.alpha;
        Render.alpha = old * a;
        Render.textScaled("\u00A7lJ.A.R.V.I.S. \u00A7r\u00A77>", x, y, 0.75f, c, true);
        // The trim width is divided by the 0.9 scale so the scaled text spans at most half the
        // screen.
        Render.textScaled(Render.trim(s, (int) (w * 0.5f / 0.9f)),
                x, y + 9, 0.9f, 0xFFE0F2FE, true);
        Render.alpha = old;
    }

    // ================= Effekte =================

    /** Roter Rand-Puls + "SCHADEN" nach Treffer. */
    private static void damage(float w, float h, float p) {
        // p runs 0 to 1 over 600 ms; edge alpha falls from 150 to 0, and the top band uses half of
        // it.
        int a = (int) (150 * (1 - p));
        Render.gradientH(0, 0, w * 0.18f, h, Render.withAlpha(0xFFDC2626, a), 0);
        Render.gradientH(w * 0.82f, 0, w * 0.18f, h, 0, Render.withAlpha(0xFFDC2626, a));
        Render.gradientV(0, 0, w, h * 0.15f, Render.withAlpha(0xFFDC2626, a / 2), 0);
        // The text shows for the first 60% (360 ms) and shakes by up to 1.5 px.
        if (p < 0.6f) {
            String s = "\u00A7l" + tr("SCHADEN", "DAMAGE");
            float jitter = (float) Math.sin(p * 80) * 1.5f;
            Render.textScaled(s, w / 2f - Render.width(s) * 0.8f / 2f + jitter, h * 0.3f, 0.8f,
                    Render.withAlpha(0xFFEF4444, (int) (255 * (1 - p))), true);
        }
    }

    /** Start-Sequenz: drei Prüfzeilen tippen sich ein, dann "J.A.R.V.I.S. ONLINE". */
    private void bootSequence(float w, float h, long now) {
        // p is the time since the world join over 2700 ms, the span during which drawAll calls
        // this, so it stays below 1.
        float p = (now - (bootAt - 1500)) / 2700f;
        int c = main();
        String[] lines = {
                tr("INITIALISIERE ANZUG", "INITIALISING SUIT"),
                tr("WAFFENSYSTEME", "WEAPON SYSTEMS") + " \u2714",
                tr("ZIELERFASSUNG", "TARGETING") + " \u2714",
                "J.A.R.V.I.S. ONLINE" };
        float fade = p > 0.85f ? (1 - p) / 0.15f : 1f;
        float old = Render.alpha;
        Render.alpha = old * Math.max(0f, Math.min(1f, fade));
        // Lines appear at p·5.5: the first after about 491 ms, all four after about 1964 ms;
        // beyond p 0.85, about 2295 ms, everything fades out.
        int shown = Math.min(lines.length, (int) (p * 5.5f));
        for (int i = 0; i < shown; i++) {
            String s = (i == lines.length - 1 ? "\u00A7l" : "") + lines[i];
            Render.textScaled(s, w / 2f - Render.width(s) * 0.8f / 2f,
                    h * 0.36f + i * 10, 0.8f,
                    i == lines.length - 1 ? accent() : c, true);
        }
        // The reactor turns at intensity 2 during the boot, timed from the millisecond clock
        // modulo one hour.
        JarvisScreen.reactor(w / 2f, h * 0.36f - 18, 9, (now % 3_600_000L) / 1000f, 2f);
        Render.alpha = old;
    }

}
