/*
 * Draws a Bedwars star as a billboard label above players' name tags, optionally with FKDR or as a
 * plain level number, using stats from the shared StatsManager cache. A render-tick handler resets
 * per-frame state. A highest-priority pre-render handler records the exact render origin of the
 * player being drawn, and the post-render handler builds the label text, positions it with smooth
 * and labelY, and draws it. The static partial, renderedPlayer and origin fields are shared by
 * these handlers and helpers, so the pre-render event must come before the post-render event for
 * the same player. Looking up the text also starts a one-time fetch for players that are not
 * cached yet.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.util.Fmt;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * LevelHead — Bedwars-Stern (+ FKDR) als Overlay über dem Namen.
 * <p>
 * Nutzt den gemeinsamen {@link StatsManager} (dessen Cache und Anfragen).
 */
public final class LevelHead extends Module {

    /**
     * Hidden flag that init binds as the module's enabled state; shownFor and the post-render
     * handler check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Anzeige",
            new String[]{"Stern", "Stern + FKDR", "Level: Zahl"}, "Stern + FKDR");
    static final SliderSetting RANGE = new SliderSetting("range", "Sichtweite", 8.0, 64.0, 4.0, 40.0);
    static final BoolSetting BACKGROUND = new BoolSetting("background", "Hintergrund", true);
    static final BoolSetting SELF = new BoolSetting("self", "Eigenes Level (F5)", false);
    static final SliderSetting HEIGHT = new SliderSetting("height", "Höhe über dem Namen", 0.0, 10.0, 1.0, 3.0);
    /**
     * Vertical spacing per label row in world units; labelY adds LINE times the row, so row 1 sits
     * 0.32 above row 0.
     */
    static final double LINE = 0.32;
    /**
     * Partial tick of the current frame, set at render-tick start and overwritten by each
     * pre-render event; smooth and partialTicks read it.
     */
    private static float partial;
    /** Der aktuell gerenderte Spieler, dessen Render-Ursprung gemerkt wurde. */
    private static Entity renderedPlayer;
    /**
     * Render origin from the last pre-render event, valid only while renderedPlayer is the entity
     * being labelled.
     */
    private static double renderX, renderY, renderZ;

    public LevelHead() {
        super("levelhead", "Level Head", "Bedwars-Stern und FKDR über dem Namen", Category.STATS);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE.desc("Was über dem Namen steht", "Braucht den Hypixel-API-Key"));
        add(RANGE.suffix(" Blöcke").desc("Nur für Spieler in dieser Entfernung"));
        add(HEIGHT.desc("Abstand zum Namensschild"));
        add(BACKGROUND.desc("Dunkler Kasten hinter dem Text"));
        add(SELF.desc("Auch über dir (Dritte Person)"));
        SafeEvents.register(this);
    }

    /** Zu Beginn jedes Frames zurücksetzen. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            partial = e.renderTickTime;
            // Cleared so smooth never reuses an origin recorded in the previous frame.
            renderedPlayer = null;
        }
    }

    /** Render-Ursprung des gerade gezeichneten Spielers merken. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlayerRender(RenderPlayerEvent.Pre e) {
        // Highest priority so the origin is stored before other listeners of the same event run.
        renderedPlayer = e.entityPlayer;
        partial = e.partialRenderTick;
        renderX = e.x;
        renderY = e.y;
        renderZ = e.z;
    }

    static float partialTicks() { return partial; }

    /** Interpolation wie der Renderdispatcher: während des Namens exakt dessen Ursprung. */
    static double[] smooth(Entity e) {
        if (e == renderedPlayer) {
            return new double[]{renderX, renderY, renderZ};
        }
        // Other entities are interpolated between previous and current position and shifted by the
        // render manager's offsets; e.g. previous 10, current 11, partial 0.25 gives 10.25 minus
        // the offset.
        RenderManager rm = Minecraft.func_71410_x().func_175598_ae();
        return new double[]{
                e.field_70142_S + (e.field_70165_t - e.field_70142_S) * partial - rm.field_78730_l,
                e.field_70137_T + (e.field_70163_u - e.field_70137_T) * partial - rm.field_78731_m,
                e.field_70136_U + (e.field_70161_v - e.field_70136_U) * partial - rm.field_78728_n};
    }

    /** Höhe über dem Namensschild. */
    static double labelY(EntityPlayer p, int row) {
        Minecraft mc = Minecraft.func_71410_x();
        // Clean-name and name-border modes apply only to other players and decide the base offset
        // above the name.
        boolean clean = p instanceof EntityOtherPlayerMP && CleanVisuals.CleanNames.ON.on();
        boolean border = p instanceof EntityOtherPlayerMP && CleanLook.ON.on() && CleanLook.NAME_BORDER.on();
        // With clean names the offset is 2 or 3 text lines scaled by SIZE; e.g. team line on and
        // SIZE 100 give 3 × 0.026666668 ≈ 0.08, while the border alone gives about 0.053.
        double top = clean ? (CleanVisuals.CleanNames.TEAM_LINE.on() ? 3 : 2) * 0.026666668 * CleanVisuals.CleanNames.SIZE.value() / 100.0
                : border ? 0.053333336 : 0.0;
        // Platz für die Punktezeile unter dem Namen (Anzeigeplatz 2)
        if (!clean && !border && p != mc.field_71439_g && p.func_70068_e(mc.field_71439_g) < 100.0
                && p.func_96123_co().func_96539_a(2) != null) {
            // Added only when neither mode is active and the player is another player, passes the
            // check against 100 and has an objective in slot 2; if the font value is 9, this adds
            // 9 × 1.15 × 0.026666668 ≈ 0.276.
            top += mc.field_71466_p.field_78288_b * 1.15 * 0.026666668;
        }
        // Example: row 1, top 0, HEIGHT 3 and a shown label give entity height + 0.5 + 0.32 +
        // 0.09. The HEIGHT term is added only when shownFor holds.
        return p.field_70131_O + 0.5 + top + LINE * row + (shownFor(p) ? HEIGHT.value() * 0.03 : 0.0);
    }

    /** Ob das Label für diesen Spieler gezeichnet wird. */
    static boolean shownFor(EntityPlayer p) {
        Minecraft mc = Minecraft.func_71410_x();
        // Uses the same filters as onRenderName, including SELF and RANGE, and ends with text(p),
        // so calling it can also start a stats request.
        return ON.on()
                && mc.field_71439_g != null && (p != mc.field_71439_g || SELF.on())
                && !p.func_82150_aj() && !p.func_70093_af()
                && p.func_70032_d(mc.field_71439_g) <= RANGE.value()
                && text(p) != null;
    }

    private static String text(EntityPlayer p) {
        UUID id = p.func_110124_au();
        // Without a UUID there is nothing to look up, so no label is drawn.
        if (id == null) return null;
        StatsManager sm = StatsManager.get();
        PlayerStats s = sm.getCached(id);
        if (s == null) {
            // Noch nicht im Cache: einmalig anfragen (nur UUIDs der Version 4).
            if (!sm.isPending(id) && sm.canFetch() && id.version() == 4) {
                sm.request(id, p.func_70005_c_(), false, null);
            }
            // While fetching is possible a placeholder is shown; otherwise null hides the label.
            return sm.canFetch() ? "§8..." : null;
        }
        switch (s.status) {
            case NICKED: return "§c§lNICK";
            // Errors hide the label rather than showing a marker.
            case ERROR:  return null;
            default:     break;
        }
        // Mode index 2 shows the raw level. Index 1 adds FKDR only when the stats are OK, so index
        // 0, or index 1 without OK stats, falls back to the star alone.
        if (MODE.index() == 2) return "§7Level: §f" + s.level;
        String star = Fmt.star(s.level);
        return (MODE.index() == 1 && s.isOk())
                ? star + " §8· §7FKDR " + Fmt.fkdr(s)
                : star;
    }

    @SubscribeEvent
    public void onRenderName(RenderPlayerEvent.Post event) {
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!(ON.on() && event.entityPlayer instanceof EntityPlayer && mc.field_71439_g != null)) return;
        EntityPlayer p = event.entityPlayer;
        boolean self = p == mc.field_71439_g;
        // Your own player needs SELF, and others must be EntityOtherPlayerMP. Two entity flags,
        // the RANGE distance and the setting field_74319_N can each suppress the label.
        if ((self && !SELF.on()) || (!self && !(p instanceof EntityOtherPlayerMP))
                || p.func_82150_aj() || p.func_70093_af()
                || p.func_70032_d(mc.field_71439_g) > RANGE.value()
                || mc.field_71474_y.field_74319_N) return;
        // Needs a client player whose func_146103_bH result is non-null before the text is looked
        // up.
        if (!(p instanceof AbstractClientPlayer) || p.func_146103_bH() == null) return;

        String t = text(p);
        if (t == null) return;
        // Any failure is logged and not rethrown from the event handler.
        try {
            double[] s = smooth(p);
            // Row 1 places the label one LINE above the base name-tag offset.
            draw(mc, t, s[0], s[1] + labelY(p, 1), s[2]);
        } catch (Throwable ex) {
            BwLog.LOG.error("Level Head konnte nicht gezeichnet werden", ex);
        }
    }

    static void draw(Minecraft mc, String t, double x, double y, double z) {
        // Fettschrift (§l) wird entfernt.
        t = t.replace("§l", "");
        FontRenderer fr = mc.field_71466_p;
        RenderManager rm = mc.func_175598_ae();
        // Same unit as the 0.026666668 line height in labelY, so one font pixel maps to that many
        // world units.
        float s = 0.02666667f;
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(x, y, z);
        GL11.glNormal3f(0.0F, 1.0F, 0.0F);
        // Rotating by the render manager's yaw and pitch turns the label toward the camera; pitch
        // is negated when field_74320_O equals 2.
        GlStateManager.func_179114_b(-rm.field_78735_i, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1.0F : 1.0F), 1F, 0F, 0F);
        // Negative x and y scale flips the axes into text-drawing orientation.
        GlStateManager.func_179152_a(-s, -s, s);
        GlStateManager.func_179140_f();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Half the text width centres both background and text on x = 0.
        int half = Render.widthGame(t) / 2;
        if (BACKGROUND.on()) {
            GlStateManager.func_179090_x();
            Tessellator tess = Tessellator.func_178181_a();
            WorldRenderer wr = tess.func_178180_c();
            wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            // The background quad reaches one unit past the text on each side and runs from y −1
            // to 8, black at 0.25 alpha.
            wr.func_181662_b(-half - 1, -1, 0).func_181666_a(0f, 0f, 0f, 0.25f).func_181675_d();
            wr.func_181662_b(-half - 1, 8, 0).func_181666_a(0f, 0f, 0f, 0.25f).func_181675_d();
            wr.func_181662_b(half + 1, 8, 0).func_181666_a(0f, 0f, 0f, 0.25f).func_181675_d();
            wr.func_181662_b(half + 1, -1, 0).func_181666_a(0f, 0f, 0f, 0.25f).func_181675_d();
            tess.func_78381_a();
            GlStateManager.func_179098_w();
        }
        // The text is drawn twice: first faint with alpha 0x20 while the states set above are
        // active, then opaque after the next two calls switch those states back.
        Render.textWorld(t, -half, 0.0F, Render.opaque(0x20FFFFFF), false);
        GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(true);
        Render.textWorld(t, -half, 0.0F, Render.opaque(0xFFFFFFFF), false);
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        // Colour is reset to white and the matrix popped so later rendering starts from the
        // previous state.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }
}
