/*
 * Provides the client's "Optik" modules: custom name plates, a soft round shadow under players,
 * lowered particle settings, suppression of the red hit tint, and one-click "looks" that switch
 * groups of modules on. The four effect modules each own a hidden "enabledState" toggle bound to
 * the module's enabled state and register with SafeEvents. From then on, render and tick events
 * drive them. The look routines are static helpers wired to buttons in Looks. Each first calls
 * reset() to switch off every module listed in LOOK_IDS. It then writes settings and enables
 * modules by id through ModuleManager.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Optik-Module fuer einen ruhigen, weichen Bildlook: saubere Namensanzeigen,
 * weiche Schatten statt der klotzigen Minecraft-Version.
 */
public final class CleanVisuals {

    private CleanVisuals() {}

    /** Unsichtbarer Haupt-Schalter fuer die Optik-Module. */
    private static BoolSetting hiddenOn() {
        // Builds a fresh hidden toggle on each call, so every module gets its own "enabledState"
        // instance with default false rather than sharing one object.
        return (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    }

    /** Zweisprachiger Text fuer zur Laufzeit gebaute Meldungen. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Alle Optik-Module. */
    public static Module[] modules() {
        // Creates new module instances on every call, so it should be called only once at
        // registration time; a second call yields separate objects whose static settings are
        // nevertheless shared.
        return new Module[] {new CleanNames(), new SoftShadow(), new FewParticles(), new NoHitTint(), new ClipSky(),
                new Looks()};
    }

    /** Minecraft-Standardfarben der Team-Farbcodes $0-$f. */
    private static final int[] CODE_COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /** Team-Farbe aus dem Chat-Format: die letzte $-Farbe im Text. */
    static int teamColor(String formatted) {
        int found = 0xFFFFFF;
        // Stops one character early so a section sign at the very end has no following character
        // to read and is ignored.
        for (int i = 0; i + 1 < formatted.length(); i++) {
            if (formatted.charAt(i) == '\u00a7') {
                int idx = "0123456789abcdef".indexOf(Character.toLowerCase(formatted.charAt(i + 1)));
                // Codes that are not hex digits, such as formatting codes, give index -1 and keep
                // the colour found so far.
                if (idx >= 0) found = CODE_COLORS[idx];
            }
        }
        return found;
    }

    /** Rechteck mit angeschraegten Ecken. */
    private static void soft(int x1, int y1, int x2, int y2, int color) {
        // Two overlapping rectangles, one inset by a pixel horizontally and one vertically, leave
        // the four corner pixels undrawn, which gives the bevelled corners.
        Gui.func_73734_a(x1 + 1, y1, x2 - 1, y2, color);
        Gui.func_73734_a(x1, y1 + 1, x2, y2 - 1, color);
    }

    /** Schaltet auf die Standard-Textur-Unit, loest die gebundene Textur und
     *  aktiviert Texturen wieder, bevor gemalt wird. */
    static void prepareNameTexture() {
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        OpenGlHelper.func_77473_a(OpenGlHelper.field_77478_a);
        GlStateManager.func_179144_i(0);
        GlStateManager.func_179098_w();
    }

    /**
     * Replaces the vanilla name tag of other players with a translucent plate, an optional
     * team-coloured line above it and an optional health bar below it, all scaled by SIZE.
     */
    public static final class CleanNames extends Module {
        static final BoolSetting ON = hiddenOn();
        static final BoolSetting HEALTH = new BoolSetting("health", "Lebensleiste", true);
        static final BoolSetting TEAM_LINE = new BoolSetting("teamLine", "Linie in Teamfarbe", true);
        static final SliderSetting OPACITY = new SliderSetting("opacity", "Hintergrund", 0, 100, 5, 45);
        static final SliderSetting SIZE = new SliderSetting("size", "Größe", 60, 160, 5, 100);

        public CleanNames() {
            super("cleannames", "Saubere Namensschilder",
                    "Weicher Hintergrund, Lebensleiste und Teamfarbe statt des schwarzen Kastens", Category.OPTIK);
        }

        @Override
        public String icon() { return "eye"; }

        @Override
        public void init() {
            // The module's on/off state is read from and written to the hidden ON setting, so the
            // event handler only needs to check ON.on().
            bindEnabled(ON::get, ON::set);
            add(HEALTH.desc("Schmale Leiste unter dem Namen – ersetzt die Herzen unter dem Namen"));
            add(TEAM_LINE.desc("Dünne Linie über dem Namen in der Farbe des Teams"));
            add(OPACITY.suffix("%").desc("Wie durchsichtig der Hintergrund ist"));
            add(SIZE.suffix("%").desc("Größe des Namensschilds"));
            about("Ersetzt die Namensschilder anderer Spieler durch einen weichen, ruhigen Look. "
                    + "Funktioniert auch ohne den Clean-Look.");
            SafeEvents.register(this);
        }

        /**
         * HIGH priority lets this handler cancel the event before normal-priority listeners and
         * the vanilla name rendering see it.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onName(RenderLivingEvent.Specials.Pre<EntityLivingBase> e) {
            // Leaves the vanilla name alone when PovCapture.cleanVisuals() or
            // RankAppearance.hasNametag(e.entity) is true; in those cases the event is not
            // cancelled.
            if (PovCapture.cleanVisuals()) return;
            if (RankAppearance.hasNametag(e.entity)) return;   // eigene Namenszeile hat Vorrang
            Minecraft mc = Minecraft.func_71410_x();
            // Only other players are handled; any of the listed conditions on the entity, the
            // local player or the game settings falls through to vanilla rendering.
            if (!ON.on() || !(e.entity instanceof EntityOtherPlayerMP)
                    || e.entity.func_70093_af() || e.entity.func_98034_c(mc.field_71439_g)
                    || e.entity.field_70153_n != null || mc.field_71474_y.field_74319_N) return;
            // The squared distance is compared with 64*64, so only players within 64 blocks get
            // the custom plate.
            if (e.entity.func_70068_e(mc.field_71439_g) > 64 * 64) return;

            // The formatted text is read before cancelling and still contains colour codes, which
            // teamColor later scans.
            String text = e.entity.func_145748_c_().func_150254_d();
            e.setCanceled(true);

            FontRenderer fr = mc.field_71466_p;
            RenderManager rm = mc.func_175598_ae();
            // Scales the base factor by the SIZE percentage: at 160 % the factor becomes
            // 0.02666667 * 1.6, about 0.0427.
            float scale = 0.02666667F * (float) SIZE.value() / 100F;
            boolean health = HEALTH.on();

            GlStateManager.func_179094_E();
            double[] pos = LevelHead.smooth(e.entity);
            GlStateManager.func_179137_b(pos[0], pos[1] + e.entity.field_70131_O + 0.5D, pos[2]);
            GL11.glNormal3f(0.0F, 1.0F, 0.0F);
            GlStateManager.func_179114_b(-rm.field_78735_i, 0.0F, 1.0F, 0.0F);
            // Perspective mode 2 views the player from the front, so the pitch rotation is
            // inverted to keep the plate facing the camera.
            GlStateManager.func_179114_b(rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1.0F, 0.0F, 0.0F);
            // Negative X and Y scale flip the world axes into screen-like coordinates so text is
            // upright and reads left to right.
            GlStateManager.func_179152_a(-scale, -scale, scale);
            GlStateManager.func_179140_f();
            GlStateManager.func_179132_a(false);
            GlStateManager.func_179097_i();
            GlStateManager.func_179147_l();
            // 770/771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, so the background colour's
            // alpha controls its translucency.
            GlStateManager.func_179120_a(770, 771, 1, 0);

            int w = fr.func_78256_a(text) / 2;
            // Maps the 0–100 percentage to an alpha byte: 45 % gives 114 (0x72), so bg becomes
            // 0x72000000, translucent black.
            int bgA = (int) (OPACITY.value() * 2.55D);
            int bg = bgA << 24;

            // The texture unit is reset first, then texturing is switched off so the flat
            // rectangles are drawn as plain colour; it is re-enabled before the text.
            CleanVisuals.prepareNameTexture();
            GlStateManager.func_179090_x();
            // The background grows one pixel upward to hold the team line at y -3..-2, and grows
            // to 12 instead of 9 to hold the health bar at y 10..11.
            int top = TEAM_LINE.on() ? -3 : -2;
            int bottom = health ? 12 : 9;
            CleanVisuals.soft(-w - 4, top, w + 4, bottom, bg);   // weicher Hintergrund
            if (TEAM_LINE.on())
                Gui.func_73734_a(-w - 3, -3, w + 3, -2, 0xFF000000 | CleanVisuals.teamColor(text));
            if (health) {
                // The divisor is at least 1 so a zero maximum health cannot divide by zero, and
                // the ratio is clamped to 0..1. For example, 14 of 20 gives 0.7.
                float frac = Math.max(0f, Math.min(1f, e.entity.func_110143_aJ()
                        / Math.max(1f, e.entity.func_110138_aP())));
                int bw = w + w;
                int fill = (int) (bw * frac);
                Gui.func_73734_a(-w, 10, w, 11, 0x66000000);
                // Above 60 % the bar is green, above 30 % yellow, otherwise red. With w = 20 and
                // frac 0.7, 28 of the 40 pixels are filled green.
                int c = frac > .6f ? 0xFF55FF55 : frac > .3f ? 0xFFFFD84D : 0xFFFF5555;
                Gui.func_73734_a(-w, 10, -w + fill, 11, c);
            }
            GlStateManager.func_179098_w();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179141_d();
            // 516 is GL_GREATER, so fragments with alpha at or below 0.1 are discarded when the
            // text is drawn.
            GlStateManager.func_179092_a(516, 0.1F);
            GlStateManager.func_179126_j();
            // The text starts at -w, half its width left of the centre, so it is centred over the
            // plate.
            fr.func_175065_a(text, -w, 0, -1, true);   // Text mit Schatten
            // Restores depth writing, lighting, blending and colour and pops the matrix pushed
            // earlier, so later entity rendering starts from the state it expects.
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179145_e();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws a round shadow under each rendered player that fades in strength and grows in size the
     * higher the player is above the ground found by a short downward ray.
     */
    public static final class SoftShadow extends Module {
        static final BoolSetting ON = hiddenOn();
        static final SliderSetting STRENGTH = new SliderSetting("strength", "Stärke", 10, 100, 5, 55);
        static final SliderSetting SIZE = new SliderSetting("size", "Größe", 50, 150, 5, 100);
        static final BoolSetting OWN = new BoolSetting("own", "Auch unter dir (in F5)", true);

        public SoftShadow() {
            super("softshadow", "Weiche Schatten",
                    "Runder, weicher Schatten unter Spielern – ruhiger als Minecrafts eckiger Schatten", Category.OPTIK);
        }

        @Override
        public String icon() { return "eye"; }

        @Override
        public void init() {
            bindEnabled(ON::get, ON::set);
            add(STRENGTH.suffix("%").desc("Wie dunkel der Schatten ist"));
            add(SIZE.suffix("%").desc("Wie groß der Schatten ist"));
            add(OWN.desc("Auch unter dir selbst, wenn du in der 3. Person (F5) spielst"));
            about("Ein weicher, runder Schatten unter allen Spielern – er wird schwächer, "
                    + "je höher jemand in der Luft ist. Passt gut zu „Schatten aus“.");
            SafeEvents.register(this);
        }

        @SubscribeEvent
        public void onPlayer(RenderPlayerEvent.Post e) {
            if (PovCapture.cleanVisuals()) return;
            Minecraft mc = Minecraft.func_71410_x();
            EntityPlayer p = e.entityPlayer;
            // Skips missing worlds, hidden GUI, invisible, dead or zero-health players.
            if (!ON.on() || p == null || mc.field_71441_e == null || mc.field_71439_g == null
                    || mc.field_71474_y.field_74319_N
                    || p.func_82150_aj() || p.field_70128_L || p.func_110143_aJ() <= 0) return;
            // The local player gets a shadow only when OWN is on and the view is not first person
            // (perspective 0).
            if (p == mc.field_71439_g && (!OWN.on() || mc.field_71474_y.field_74320_O == 0)) return;

            float pt = e.partialRenderTick;
            // Interpolates between last-tick and current position by the partial tick, so the ray
            // follows the smoothly rendered position instead of jumping per tick.
            double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
            double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
            double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;

            // Casts from 0.2 above the feet to 4 blocks below. When nothing is hit within that
            // range, no shadow is drawn.
            MovingObjectPosition hit = mc.field_71441_e.func_147447_a(
                    new Vec3(x, y + 0.2D, z),
                    new Vec3(x, y - 4.0D, z), false, true, false);
            if (hit == null || hit.field_72307_f == null) return;
            double height = Math.max(0D, y - hit.field_72307_f.field_72448_b);
            // At STRENGTH 55 and on the ground alpha is 0.55 * 0.6 = 0.33. At height 2 it halves
            // to 0.165, and at 4 blocks it reaches 0, which the next check skips.
            float alpha = (float) STRENGTH.value() / 100F * 0.6F * (float) Math.max(0D, 1D - height / 4D);
            if (alpha < 0.02F) return;

            // Lowers the disc by the measured height to the ground and lifts it 0.02 so it does
            // not flicker against the block surface.
            double fy = e.y - height + 0.02D;
            // At SIZE 100 the radius is 0.55 on the ground and 0.55 * 1.24 = 0.682 at height 2.
            double r = 0.55D * SIZE.value() / 100D * (1D + height * 0.12D);
            // The previous shade model is read back and restored at the end because smooth shading
            // is needed for the fade and is set directly through GL11.
            int shadeBefore = GL11.glGetInteger(GL11.GL_SHADE_MODEL);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            GlStateManager.func_179094_E();
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179132_a(false);

            Tessellator tes = Tessellator.func_178181_a();
            WorldRenderer wr = tes.func_178180_c();
            // Mode 7 is GL_QUADS with position and colour per vertex.
            wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            // Twenty segments approximate the circle. Each quad repeats the centre vertex, so it
            // collapses into a triangle whose alpha fades from the centre value to 0 at the rim.
            for (int i = 0; i < 20; i++) {
                double a1 = i * Math.PI * 2D / 20, a2 = (i + 1) * Math.PI * 2D / 20;
                wr.func_181662_b(e.x, fy, e.z).func_181666_a(0F, 0F, 0F, alpha).func_181675_d();
                wr.func_181662_b(e.x + Math.cos(a1) * r, fy, e.z + Math.sin(a1) * r).func_181666_a(0F, 0F, 0F, 0F).func_181675_d();
                wr.func_181662_b(e.x + Math.cos(a2) * r, fy, e.z + Math.sin(a2) * r).func_181666_a(0F, 0F, 0F, 0F).func_181675_d();
                wr.func_181662_b(e.x, fy, e.z).func_181666_a(0F, 0F, 0F, alpha).func_181675_d();
            }
            // Culling is turned off before drawing so the winding direction of the quads does not
            // matter.
            tes.func_78381_a();

            GlStateManager.func_179132_a(true);
            GlStateManager.func_179084_k();
            GlStateManager.func_179089_o();
            GlStateManager.func_179098_w();
            GlStateManager.func_179145_e();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            GlStateManager.func_179121_F();
            GL11.glShadeModel(shadeBefore);
        }
    }

    /**
     * While on, lowers Minecraft's particle setting to 1 or 2 each client tick and remembers the
     * player's own value in SAVED so it can be put back when the module is off.
     */
    public static final class FewParticles extends Module {
        static final BoolSetting ON = hiddenOn();
        static final String[] LEVELS = {"Weniger", "Minimal"};
        static final ModeSetting LEVEL = new ModeSetting("level", "Menge", LEVELS, LEVELS[0]);
        /** Gemerkte Original-Einstellung; -1 = nichts gemerkt. */
        static final SliderSetting SAVED = (SliderSetting) new SliderSetting("savedParticles", "Gemerkt", -1, 2, 1, -1).hidden();

        public FewParticles() {
            super("fewparticles", "Weniger Partikel",
                    "Weniger Rauch, Regen und Funken im Bild – ruhiger und mehr FPS", Category.OPTIK);
        }

        @Override
        public String icon() { return "eye"; }

        @Override
        public void init() {
            bindEnabled(ON::get, ON::set);
            add(LEVEL.desc("Weniger: etwa ein Drittel der Partikel", "Minimal: nur das Nötigste"));
            // SAVED is added even though hidden, so it sits in the module's settings list next to
            // the visible ones.
            add(SAVED);
            about("Stellt Minecrafts Partikel-Einstellung herunter, solange das Modul an ist. "
                    + "Beim Ausschalten kommt deine eigene Einstellung zurück.");
            SafeEvents.register(this);
        }

        /**
         * Disabling restores right away; the tick handler covers cases where ON becomes false
         * without this callback.
         */
        @Override
        protected void onDisable() { restore(); }

        private static void restore() {
            Minecraft mc = Minecraft.func_71410_x();
            int saved = (int) SAVED.value();
            // A negative value means nothing was remembered, so restoring twice is harmless: the
            // first call resets SAVED to -1.
            if (saved >= 0) {
                mc.field_71474_y.field_74362_aa = saved;
                SAVED.setClamped(-1);
            }
        }

        @SubscribeEvent
        public void onTick(TickEvent.ClientTickEvent e) {
            Minecraft mc = Minecraft.func_71410_x();
            // Acts once per tick at the END phase and waits until the game settings exist.
            if (e.phase != TickEvent.Phase.END || mc.field_71474_y == null)
                return;
            // When switched off but a value is still remembered, it is written back here.
            if (!ON.on()) {
                // Ausgeschaltet: etwa noch anliegende Einstellung zurueckholen
                if (SAVED.value() >= 0) restore();
                return;
            }
            // "Weniger" (index 0) maps to setting 1; any other choice maps to 2.
            int want = LEVEL.index() == 0 ? 1 : 2;   // Minecraft: 0 alle, 1 weniger, 2 minimal
            if (mc.field_71474_y.field_74362_aa != want) {
                // The original value is stored only when nothing is remembered yet, so later ticks
                // never overwrite it with the forced value. For example, with the player at 0 and
                // LEVEL "Minimal", SAVED becomes 0 and the setting becomes 2.
                if (SAVED.value() < 0) SAVED.setClamped(mc.field_71474_y.field_74362_aa);
                mc.field_71474_y.field_74362_aa = want;
            }
        }
    }

    /**
     * Zeroes the hurt and death timers only while an entity is drawn, and puts the real values
     * back in the matching post-render event.
     */
    public static final class NoHitTint extends Module {
        static final BoolSetting ON = hiddenOn();
        /**
         * The two lists are parallel: index i of saved holds the two timers of the entity at index
         * i of touched.
         */
        private final List<EntityLivingBase> touched = new ArrayList<>();
        private final List<int[]> saved = new ArrayList<>();

        public NoHitTint() {
            super("nohittint", "Kein Treffer-Rot",
                    "Spieler färben sich beim Treffer nicht rot – ruhigeres Bild im Kampf", Category.OPTIK);
        }

        @Override
        public String icon() { return "eye"; }

        @Override
        public void init() {
            bindEnabled(ON::get, ON::set);
            about("Nur die rote Färbung beim Treffer wird beim Zeichnen weggelassen – "
                    + "Schaden und Rückstoß bleiben unverändert. Der Treffer-Marker zeigt dir weiterhin, dass du getroffen hast.");
            SafeEvents.register(this);
        }

        @SubscribeEvent
        public void onPre(RenderLivingEvent.Pre<EntityLivingBase> e) {
            // hurtTime nur waehrend des Zeichnens auf 0 setzen – danach sieht
            // Trefferlogik & Co. den echten Wert
            if (!ON.on() || HitGlow.isGlowing(e.entity)) return;   // Hit-Glow hat Vorrang
            // Only entities with a running hurt or death timer are recorded, so unhurt entities
            // cost nothing.
            if (e.entity.field_70737_aN > 0 || e.entity.field_70725_aQ > 0) {
                touched.add(e.entity);
                saved.add(new int[] {e.entity.field_70737_aN, e.entity.field_70725_aQ});
                e.entity.field_70737_aN = 0;
                e.entity.field_70725_aQ = 0;
            }
        }

        @SubscribeEvent
        public void onPost(RenderLivingEvent.Post<EntityLivingBase> e) {
            // Walks backwards so remove(i) does not shift entries not yet visited; every matching
            // entry for this entity is restored and dropped.
            for (int i = touched.size() - 1; i >= 0; i--)
                if (touched.get(i) == e.entity) {
                    e.entity.field_70737_aN = saved.get(i)[0];
                    e.entity.field_70725_aQ = saved.get(i)[1];
                    touched.remove(i);
                    saved.remove(i);
                }
        }
    }

    /** Setzt eine Einstellung eines Moduls direkt. */
    private static void set(String module, String key, Object value) {
        // Unknown module ids are ignored silently.
        Module m = ModuleManager.byId(module);
        if (m == null) return;
        // Every setting whose id matches receives the value wrapped as a JSON boolean, number or
        // string. Other types go through String.valueOf.
        for (Setting<?> s : m.settings())
            if (s.id.equals(key))
                s.fromJson(value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                        : value instanceof Number ? new JsonPrimitive((Number) value)
                        : new JsonPrimitive(String.valueOf(value)));
    }

    /**
     * Does nothing when the module id is unknown.
     */
    private static void on(String module, boolean on) {
        Module m = ModuleManager.byId(module);
        if (m != null) m.setEnabled(on);
    }

    /** Alles, was die Looks auf einen Schlag verwaltet. */
    private static final String[] LOOK_IDS = {"cleannames", "softshadow", "fewparticles", "nohittint",
            "colorlook", "vignette", "bloom", "sunrays", "haze", "edgeblur",
            "sprintblur", "motionblur", "calmsprint", "smoothsneak", "nofire",
            "nohurtcam", "noweather", "clipsky", "noclouds"};

    /**
     * Switches off every module in LOOK_IDS; modules outside that list, such as fullbright or
     * ironhud, keep their state.
     */
    private static void reset() {
        for (String id : LOOK_IDS) on(id, false);
    }

    private static void say(String de, String en) {
        Minecraft mc = Minecraft.func_71410_x();
        // Sends a chat line only while a player exists, with the message in the language chosen by
        // tr.
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a78[\u00a7bAscend\u00a78] \u00a7f" + tr(de, en)));
    }

    /**
     * Each look starts from reset() so modules of a previously chosen look do not stay on
     * alongside the new one.
     */
    static void lookClean() {
        reset();
        for (String id : new String[] {"cleannames", "softshadow", "fewparticles", "colorlook",
                "vignette", "calmsprint", "smoothsneak", "nofire"}) on(id, true);
        set("colorlook", "lookPreset", "Hell & klar");
        set("vignette", "vignette", 20);
        say("Look „Clean“ ist an: ruhig, hell und aufgeräumt.", "Look \"Clean\" is on: calm, bright and tidy.");
    }

    /**
     * Enables the cinema set first and then writes the colour preset and effect strengths into
     * those modules.
     */
    static void lookCinema() {
        reset();
        for (String id : new String[] {"cleannames", "softshadow", "colorlook", "vignette", "bloom",
                "sunrays", "haze", "edgeblur", "motionblur", "calmsprint"}) on(id, true);
        set("colorlook", "lookPreset", "Kino");
        set("vignette", "vignette", 45);
        set("bloom", "bloom", 45);
        set("sunrays", "sunRays", 50);
        set("haze", "haze", 40);
        set("edgeblur", "edgeBlur", 30);
        set("motionblur", "blurType", "Filmisch");
        say("Look „Kino“ ist an: Farben, Glanz, Sonnenstrahlen und Tiefe.", "Look \"Cinema\" is on: colours, glow, sun rays and depth.");
    }

    /**
     * Sets the particle level to "Minimal", which the FewParticles tick maps to setting 2.
     */
    static void lookMinimal() {
        reset();
        for (String id : new String[] {"fewparticles", "noweather", "nofire", "nohurtcam",
                "nohittint", "calmsprint"}) on(id, true);
        set("fewparticles", "level", "Minimal");
        say("Look „Minimal“ ist an: kaum Ablenkung, mehr FPS.", "Look \"Minimal\" is on: little distraction, more FPS.");
    }

    /**
     * Writes all settings before enabling the modules, and turns ironhud off separately because
     * reset() does not cover it.
     */
    static void lookClip() {
        reset();
        set("motionblur", "blurType", "Clip");
        set("motionblur", "strength", 65);
        set("motionblur", "turnOnly", true);
        set("colorlook", "lookPreset", "Clip");
        // Called right after the "Clip" preset is written and before the modules are switched on.
        ImageFx.ColorLook.applySelectedValues();
        set("fullbright", "level", 1500);
        set("calmsprint", "sprintBob", 20);
        set("noclouds", "quality", "Aus");
        on("ironhud", false);
        for (String id : new String[] {"motionblur", "colorlook", "fullbright", "nohurtcam",
                "calmsprint", "noweather", "clipsky", "noclouds"}) on(id, true);

        // The toast text depends on whether ClipSky.activatePack() returned true.
        boolean pack = ClipSky.activatePack();
        // Only this look saves the configuration explicitly, after all settings and switches are
        // in place.
        ClientConfig.save();
        ToastHud.notice(pack
                ? tr("Clip-Look mit Galaxie-Himmel aktiv", "Clip look with galaxy sky enabled")
                : tr("Clip-Look aktiv. Für den Galaxie-Himmel fehlt Ascend Dewier Mix.",
                        "Clip look enabled. Install Ascend Dewier Mix for the galaxy sky."),
                0xFF60A5FA);
    }

    /**
     * Has no enable toggle or event handlers; it only offers buttons that run the static look
     * routines and reset.
     */
    public static final class Looks extends Module {
        public Looks() {
            super("visuallooks", "Visuals-Looks", "Fertige Zusammenstellungen: Clean, Kino, Minimal und Clip", Category.OPTIK);
        }

        @Override
        public String icon() { return "eye"; }

        @Override
        public void init() {
            add(new SectionSetting("secLooks", "Ein Klick – ganzer Look"));
            add(new ButtonSetting("lookClean", "Look „Clean“", CleanVisuals::lookClean).desc(
                    "Ruhig und aufgeräumt: saubere Namensschilder, weiche Schatten, helle Farben, leichte Vignette, ruhiger Sprint und Schleichen"));
            add(new ButtonSetting("lookCinema", "Look „Kino“", CleanVisuals::lookCinema).desc(
                    "Wie ein Film: Kino-Farben, Leuchten, Sonnenstrahlen, Dunst, Vignette, Rand-Unschärfe und filmische Bewegungsunschärfe"));
            add(new ButtonSetting("lookMinimal", "Look „Minimal“", CleanVisuals::lookMinimal).desc(
                    "Kaum Ablenkung: minimale Partikel, kein Wetter, kein Feuer-Overlay, kein Treffer-Wackeln und -Rot – mehr FPS"));
            add(new ButtonSetting("lookClip",
                    tr("Look „Clip“", "Clip Look"), CleanVisuals::lookClip).desc(
                    tr("Scharfes Standbild, flüssige Schwenks, helle Blöcke und Galaxie-Himmel mit Ascend Dewier Mix.",
                       "Sharp stills, smooth turns, bright blocks and the galaxy sky with Ascend Dewier Mix.")));
            // Runs reset() directly, switching off every module in LOOK_IDS without a chat
            // message.
            add(new ButtonSetting("lookReset", "Alle Visuals aus", CleanVisuals::reset)
                    .desc("Schaltet alle Module aus, die die Looks verwalten (Bildeffekte, Namensschilder, Schatten, Partikel …)"));
            about("Wähle einen Look – er schaltet die passenden Visuals-Module mit sinnvollen "
                    + "Werten ein. Danach kannst du jedes Modul einzeln feinstellen.");
        }
    }
}
