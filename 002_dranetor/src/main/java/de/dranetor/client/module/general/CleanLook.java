/*
 * Bundles several client-side look and feel tweaks behind one module switch, ON, which every event
 * handler checks before acting. The handlers run independently: a render-tick handler glides eye
 * height while sneaking, and a sound handler drops listed sounds. Others redraw other players'
 * name plates, clear weather each client tick, and swap glass sprites in at texture-stitch time.
 * The sidebar objective is taken out of the scoreboard after the TEXT overlay, then put back and
 * redrawn without numbers in the chat overlay event; the ALL pre and post events restore it if
 * that step was skipped. A button applies a preset across other modules by id, adjusts game
 * options and packs, and saves the client config.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.ForeignImport;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.module.TexturePacks;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

/**
 * Optik wie in Badlion: klares Glas, ein Scoreboard ohne die roten Zahlen,
 * ruhige Kamera und ruhige Sounds – und der ganze Badlion-Look mit einem Klick.
 */
public final class CleanLook extends Module {

    /**
     * Holds the module's enabled state; init binds the module switch to it, so handlers test
     * ON.on() rather than a separate flag.
     */
    static final BoolSetting ON =
            new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting GLASS =
            new BoolSetting("glass", "Klares Glas", true);
    static final BoolSetting GLASS_BORDER =
            new BoolSetting("glassBorder", "Glas-Rand", true);
    static final BoolSetting SCOREBOARD =
            new BoolSetting("scoreboard", "Scoreboard ohne Zahlen", true);
    /**
     * Read by draw as a percentage of full opacity for the sidebar background; 0 skips the
     * background entirely.
     */
    static final SliderSetting SB_BG =
            new SliderSetting("scoreboardBg", "Scoreboard-Hintergrund", 0, 80, 5, 30);
    /**
     * Only consulted by cameraBobbing.
     */
    static final BoolSetting HAND_BOB =
            new BoolSetting("handBobOnly", "Nur die Hand wippt", true);
    /**
     * Only the wish; the actual state is driven through RawMouse.set on change, on enable/disable,
     * and by the retry in onTick.
     */
    static final BoolSetting RAW_INPUT =
            new BoolSetting("rawInput", "Raw Input (Maus direkt)", false);

    static final BoolSetting NO_WEATHER =
            new BoolSetting("noWeather", "Kein Wetter", true);
    static final BoolSetting SMOOTH_SNEAK =
            new BoolSetting("smoothSneak", "Weiches Schleichen", true);
    static final BoolSetting SOUNDS =
            new BoolSetting("calmSounds", "Ruhige Sounds (wie Badlion)", false);
    static final BoolSetting NAME_BORDER =
            new BoolSetting("nameBorder", "Namensschilder mit Rand", false);

    public CleanLook() {
        super("cleanlook", "Clean-Look", "Wie Badlion: klares Glas, Scoreboard ohne Zahlen – und Badlion-Look mit einem Klick", Category.OPTIK);
    }

    @Override public String icon() { return "eye"; }


    /**
     * Picks the English text when Lang.english() is true, otherwise the German one.
     */
    private static String tr(String german, String en) { return Lang.english() ? en : german; }

    @Override
    public void init() {
        // Ties the module switch to ON, which is why onEnable/onDisable and every handler see the
        // same flag.
        bindEnabled(ON::get, ON::set);
        // The button runs applyBadlionLook, which also writes into other modules' settings.
        add(new ButtonSetting("badlionLook", "Badlion-Look übernehmen",
                CleanLook::applyBadlionLook)
                .desc("Wie Elverns Badlion-Profil: Fullbright, Bewegungsunschärfe, Block-Umriss mit Füllung,",
                      "1.7-Animationen, Item-Physik, kein Treffer-Wackeln, klares Glas, Scoreboard ohne Zahlen",
                      "und – wenn vorhanden – die Texturenpakete qAura (16x thin) und GeoFont"));
        // Glass sprites are only swapped in during an atlas stitch, so both glass options call
        // reloadGlass on change.
        add(GLASS.desc("Glas und gefärbtes Glas durchsichtig – wirkt auch, wenn dein Texturenpaket eigenes Glas hat")
                .onChange(CleanLook::reloadGlass));
        add(GLASS_BORDER.desc("Feiner Rand bleibt sichtbar, damit man Glasblöcke noch erkennt")
                .onChange(CleanLook::reloadGlass));
        add(SCOREBOARD.desc("Seitenleiste wie in Badlion: ohne die roten Zahlen, weicher Hintergrund"));
        add(SB_BG.suffix(" %").desc("Deckkraft des Scoreboard-Hintergrunds"));

        add(new SectionSetting("secSmooth", "Ruhig und flüssig"));
        add(HAND_BOB.desc("Beim Laufen wippt nur das Item in der Hand, die Kamera bleibt ruhig (wie Badlion)",
                "Wirkt nur, wenn in Minecraft „Bewegung der Ansicht“ an ist"));
        // Raw input is started only when both the module and this option are on.
        add(RAW_INPUT.desc("Maus direkt lesen – ohne Glättung und Beschleunigung von Windows",
                "Die Kamera folgt der Hand genauer")
                .onChange(() -> RawMouse.set(ON.on() && RAW_INPUT.on())));
        // Status line has three cases: running shows the status in parentheses; not running with
        // empty status shows "off"; otherwise the non-empty status is shown as the message.
        add(new InfoSetting("rawStatus", "Raw Input",
                () -> Collections.singletonList(
                        RawMouse.running() ? "§gläuft §8("
                                + RawMouse.status + ")"
                                : RawMouse.status.isEmpty() ? "§7aus"
                                        : "§h" + RawMouse.status))
                .visibleIf(RAW_INPUT::on));
        add(NO_WEATHER.desc("Kein Regen und kein Gewitter – klarere Sicht"));
        add(SMOOTH_SNEAK.desc("Die Kamera gleitet beim Schleichen weich nach unten (wie 1.7 und Badlion)"
                + " statt zu springen"));
        add(SOUNDS.desc("Fallschaden, Tod und Platschen stumm (wie Elverns Profil) – Schritte und Treffer fallen mehr auf"));
        add(NAME_BORDER.desc("Feiner Rand um die Namensschilder anderer Spieler, Text mit Schatten"));
        SafeEvents.register(this);
    }

    /**
     * reloadGlass compares against the state of the last stitch, so toggling the module reloads
     * textures only if the glass result would differ; disabling always stops raw input.
     */
    @Override protected void onEnable() { reloadGlass(); RawMouse.set(RAW_INPUT.on()); }
    @Override protected void onDisable() { reloadGlass(); RawMouse.set(false); }

    /**
     * Ob die Kamera wippen darf: mit „Nur die Hand wippt“ bleibt sie in der
     * Ego-Sicht ohne offenen Bildschirm ruhig.
     */
    public static boolean cameraBobbing(boolean enabled) {
        // Bobbing is suppressed only when all four hold: module on, HAND_BOB on, field_74320_O
        // equals 0 and field_71462_r is null; every other case passes the incoming flag through.
        if (!enabled) return false;
        var mc = Minecraft.func_71410_x();
        return !ON.on() || !HAND_BOB.on() || mc.field_71474_y.field_74320_O != 0 || mc.field_71462_r != null;
    }

    // ---------------------------------------------------------------------
    //  Weiches Schleichen: die Augenhöhe gleitet statt zu springen
    // ---------------------------------------------------------------------

    private static float sneakOffset;
    /**
     * sneakAt is the time of the last sneak-state change; sneakOffset is the last offset applied
     * and tells the disabled branch whether eye height still needs resetting.
     */
    private static boolean wasSneaking;
    private static long sneakAt;

    @SubscribeEvent
    public void onSneakFrame(TickEvent.RenderTickEvent e) {
        var mc = Minecraft.func_71410_x();
        var p = mc.field_71439_g;
        // Only the START phase is handled, so eye height is adjusted once per frame before
        // rendering.
        if (e.phase != TickEvent.Phase.START || p == null) return;
        boolean sneak = p.func_70093_af();
        if (ON.on() && SMOOTH_SNEAK.on()) {
            long now = System.currentTimeMillis();
            // Each transition restarts the 100 ms timer.
            if (sneak != wasSneaking) { wasSneaking = sneak; sneakAt = now; }
            // 100 ms bis zur vollen Absenkung
            float t = Math.min(1f, (now - sneakAt) / 100f);
            // Smoothstep falloff: at 50 ms t = 0.5, smoothstep = 0.25·(3−1) = 0.5, so k = 0.5 and
            // the offset is ±0.04; at 0 ms k = 1 (±0.08), from 100 ms on k = 0 and eye height
            // equals the default.
            float k = 1f - t * t * (3f - 2f * t);       // weiches Ease-in-out
            // Positive right after starting to sneak and negative right after standing up, so eye
            // height starts offset and glides toward the default.
            sneakOffset = (sneak ? 0.08f : -0.08f) * k;
            p.eyeHeight = p.getDefaultEyeHeight() + sneakOffset;
        } else if (sneakOffset != 0f) {
            p.eyeHeight = p.getDefaultEyeHeight();
            sneakOffset = 0f;
            wasSneaking = sneak;
        } else {
            // Tracking the sneak state even while disabled keeps re-enabling from seeing a stale
            // transition and starting a glide.
            wasSneaking = sneak;
        }
    }

    // ---------------------------------------------------------------------
    //  Ruhige Sounds: Fallschaden, Tod und Platschen stumm
    // ---------------------------------------------------------------------

    private static final String[] MUTED = {
            "game.player.hurt.fall.big", "game.player.hurt.fall.small",
            "game.neutral.hurt.fall.big", "game.neutral.hurt.fall.small",
            "game.hostile.hurt.fall.big", "game.hostile.hurt.fall.small",
            "game.player.die", "game.neutral.die",
            "game.player.swim.splash", "game.neutral.swim.splash",
            "game.hostile.swim.splash"};

    @SubscribeEvent
    public void onSound(PlaySoundEvent e) {
        // Exact string comparison against the eleven MUTED names; a null result means the sound is
        // not played, and unlisted names pass unchanged.
        if (!ON.on() || !SOUNDS.on() || e.name == null) return;
        for (String m : MUTED) if (e.name.equals(m)) { e.result = null; return; }
    }

    // ---------------------------------------------------------------------
    //  Namensschilder mit Rand
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public void onName(RenderLivingEvent.Specials.Pre<EntityLivingBase> e) {
        // These two checks come before the module check, so they take precedence even when name
        // borders are on.
        if (PovCapture.cleanVisuals()) return;
        if (RankAppearance.hasNametag(e.entity)) return;
        var mc = Minecraft.func_71410_x();
        if (!ON.on() || !NAME_BORDER.on()) return;
        // Only other players are redrawn, and not when func_70093_af (the same check used as sneak
        // state in onSneakFrame) is true, when func_98034_c is true for the local player, or when
        // field_70153_n is set.
        if (!(e.entity instanceof EntityOtherPlayerMP)
                || e.entity.func_70093_af() || e.entity.func_98034_c(mc.field_71439_g)
                || e.entity.field_70153_n != null) return;
        // Same field_74319_N check that makes onChat skip drawing the sidebar.
        if (mc.field_71474_y.field_74319_N) return;
        // Compared against 64·64 = 4096.
        if (e.entity.func_70068_e(mc.field_71439_g) > 64 * 64) return;

        String text = e.entity.func_145748_c_().func_150254_d();
        // From here on no early return follows, so the state changes below are always undone at
        // the end of the method.
        e.setCanceled(true);
        FontRenderer fr = mc.field_71466_p;
        var rm = mc.func_175598_ae();
        float scale = 0.02666667f;
        GlStateManager.func_179094_E();
        // Position comes from LevelHead.smooth; the plate sits 0.5 above the entity's
        // field_70131_O.
        double[] pos = LevelHead.smooth(e.entity);
        GlStateManager.func_179137_b(
                pos[0], pos[1] + e.entity.field_70131_O + 0.5, pos[2]);
        GL11.glNormal3f(0, 1, 0);
        GlStateManager.func_179114_b(-rm.field_78735_i, 0, 1, 0);
        // The pitch sign is flipped when field_74320_O equals 2.
        GlStateManager.func_179114_b(
                rm.field_78732_j * (mc.field_71474_y.field_74320_O == 2 ? -1 : 1), 1, 0, 0);
        GlStateManager.func_179152_a(-scale, -scale, scale);
        GlStateManager.func_179140_f();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // Half the text width centers the plate on 0: for text 40 wide, w = 20 and the plate spans
        // −22 to 22 horizontally, −2 to 9 vertically.
        int w = fr.func_78256_a(text) / 2;
        CleanVisuals.prepareNameTexture();
        GlStateManager.func_179090_x();
        // Rahmen und Plakette
        Gui.func_73734_a(-w - 2, -2, w + 2, 9, 0x40000000);
        int border = 0x50FFFFFF;
        Gui.func_73734_a(-w - 2, -2, w + 2, -1, border);
        Gui.func_73734_a(-w - 2, 8, w + 2, 9, border);
        Gui.func_73734_a(-w - 2, -1, -w - 1, 8, border);
        Gui.func_73734_a(w + 1, -1, w + 2, 8, border);
        GlStateManager.func_179098_w();
        // Text mit weichem Schatten
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.1f);
        // The text is drawn twice: a faint 0x20FFFFFF pass, then after func_179126_j a full pass
        // with the shadow flag true.
        fr.func_78276_b(text, -w, 0, 0x20FFFFFF);
        GlStateManager.func_179126_j();
        fr.func_175065_a(text, -w, 0f, -1, true);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }

    // ---------------------------------------------------------------------
    //  Weniger Wetter
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        var mc = Minecraft.func_71410_x();
        // Works only in the END phase and only while a world exists.
        if (e.phase != TickEvent.Phase.END || mc.field_71441_e == null) return;
        if (ON.on() && NO_WEATHER.on()) {
            // Both values are rewritten to 0 every tick, so any value the world receives in
            // between lasts at most one tick.
            mc.field_71441_e.func_72894_k(0);
            mc.field_71441_e.func_147442_i(0);
        }
        // Raw Input wieder einschalten, wenn es ohne Fehlermeldung nicht mehr läuft
        if (ON.on() && RAW_INPUT.on()
                && !RawMouse.running()
                && RawMouse.status.isEmpty())
            RawMouse.set(true);
    }

    private static boolean glassOn() { return ON.on() && GLASS.on(); }

    /** Neue Texturen werden nur beim Wiederladen des Atlas eingespielt. */
    private static boolean glassLoaded;
    /**
     * Both flags record what the last onStitch used, letting reloadGlass tell whether a reload
     * would change anything.
     */
    private static boolean borderLoaded;
    private static void reloadGlass() {
        var mc = Minecraft.func_71410_x();
        // Without an atlas there is nothing to reload; the first stitch reads the current settings
        // anyway.
        if (mc.func_147117_R() == null) return;
        // Reloads when the glass state differs, or when glass is active and the border choice
        // differs; e.g. loaded with border, user turns border off → second clause → reload; with
        // glass off, border changes do nothing.
        if (glassLoaded != glassOn() || (glassLoaded && borderLoaded != GLASS_BORDER.on()))
            mc.func_152344_a(mc::func_110436_a);
    }

    /**
     * Ein Glas-Sprite, das aus der Originaltextur nur einen feinen Rand behält;
     * das Innere bleibt durchsichtig. Randpixel mit zu wenig Deckkraft bekommen
     * die Durchschnittsfarbe des Rands.
     */
    static final class ClearGlassSprite extends TextureAtlasSprite {

        /**
         * Kept only for the warning when loading fails.
         */
        private final String base;

        ClearGlassSprite(String name) { super(name); this.base = name; }

        /**
         * Returning true makes the atlas use load below instead of its own loader for this sprite.
         */
        @Override
        public boolean hasCustomLoader(IResourceManager manager,
                                       ResourceLocation location) { return true; }

        @Override
        public boolean load(IResourceManager manager,
                            ResourceLocation location) {
            // Builds the image path as textures/<path>.png in the location's namespace.
            var file = new ResourceLocation(location.func_110624_b(),
                    "textures/" + location.func_110623_a() + ".png");
            try (var in = manager.func_110536_a(file).func_110527_b()) {
                BufferedImage src = ImageIO.read(in);
                // Uses the shorter side as the size, so a 16×256 animation strip yields one 16×16
                // frame from the top.
                int s = Math.min(src.getWidth(), src.getHeight());     // animierte Texturen
                BufferedImage out =
                        new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);

                // Durchschnittsfarbe der deckenden Randpixel
                int edge = Math.max(1, s / 16);
                // edge = max(1, s/16): 1 pixel for 16 px textures, 4 for 64 px, still 1 for 8 px.
                long r = 0, g = 0, b = 0, n = 0;
                for (int y = 0; y < s; y++)
                    for (int x = 0; x < s; x++) {
                        int c = src.getRGB(x, y);
                        // Inner pixels are skipped; only the edge ring contributes to the average.
                        if (x >= edge && y >= edge && x < s - edge && y < s - edge) continue;
                        // Pixels with alpha 64 or less are left out of the average.
                        if ((c >>> 24) <= 64) continue;
                        r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
                    }
                // Falls back to a fixed color when no edge pixel is opaque enough; otherwise the
                // channel means, e.g. red values 200 and 100 give 150.
                int avg = n == 0 ? 0xDDEEFF : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);

                for (int y = 0; y < s; y++)
                    for (int x = 0; x < s; x++) {
                        // GLASS_BORDER is read at load time, so a change only shows after a new
                        // stitch, which borderLoaded tracks.
                        boolean border = GLASS_BORDER.on()
                                && (x < edge || y < edge || x >= s - edge || y >= s - edge);
                        int c = src.getRGB(x, y);
                        if (border) {
                            // Opaque edge pixels keep their color with alpha raised to at least
                            // 0x90 (0xC0 stays, 0x50 becomes 0x90); faint ones (≤64) become the
                            // average color at 0x90.
                            out.setRGB(x, y, (c >>> 24) > 64
                                    ? Math.max(c >>> 24, 0x90) << 24 | (c & 0xFFFFFF)
                                    : 0x90000000 | avg);
                        } else {
                            // innen durchsichtig
                            out.setRGB(x, y, 0x00000000);
                        }
                    }

                // One slot per mip level plus the base image; only level 0 is filled before
                // func_180598_a.
                BufferedImage[] mips =
                        new BufferedImage[1 + Minecraft.func_71410_x()
                                .field_71474_y.field_151442_I];
                mips[0] = out;
                func_180598_a(mips, null);
                // Reports false after filling the frame data; the catch branch reports true.
                return false;
            } catch (Exception e) {
                BwLog.LOG.warn("Clean-Look: Glas " + base + " nicht geladen: " + e);
                return true;
            }
        }
    }

    // Die Farben des gefärbten Glases
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow",
            "lime", "pink", "gray", "silver", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    @SubscribeEvent
    public void onStitch(TextureStitchEvent.Pre e) {
        // Recorded before any early return, so reloadGlass compares against this stitch even when
        // glass is off.
        glassLoaded = glassOn();
        borderLoaded = GLASS_BORDER.on();
        if (!glassLoaded) return;
        try {
            // The registered-sprite map is private, so it is reached by reflection; existing
            // entries for the 17 glass names (plain plus 16 colors) are replaced.
            var f = mapField();
            @SuppressWarnings("unchecked")
            var sprites = (Map<String, TextureAtlasSprite>) f.get(e.map);
            var names = new ArrayList<String>();
            names.add("minecraft:blocks/glass");
            for (String c : COLORS) names.add("minecraft:blocks/glass_" + c);
            for (String n : names) sprites.put(n, new ClearGlassSprite(n));
        } catch (Exception ex) {
            BwLog.LOG.warn("Clean-Look: klares Glas nicht möglich: " + ex);
        }
    }

    private static Field mapField;
    /**
     * Cached after the first lookup; the two names are tried in order and a NoSuchFieldException
     * is thrown if neither exists.
     */
    private static Field mapField() throws NoSuchFieldException {
        if (mapField == null) {
            // erst der lesbare, dann der SRG-Name
            for (String n : new String[] {"mapRegisteredSprites", "field_110574_e"}) {
                try {
                    mapField = TextureMap.class
                            .getDeclaredField(n);
                    mapField.setAccessible(true);
                    break;
                } catch (NoSuchFieldException ignored) { }
            }
            if (mapField == null) throw new NoSuchFieldException("mapRegisteredSprites");
        }
        return mapField;
    }

    // ---------------------------------------------------------------------
    //  Scoreboard: die roten Zahlen weg
    // ---------------------------------------------------------------------

    /** Gemerktes Objective und das Scoreboard, zu dem es gehört. */
    private static ScoreObjective hidden;
    /**
     * hiddenIn is the scoreboard the objective was taken from; restore only puts it back into that
     * same instance.
     */
    private static Object hiddenIn;

    /**
     * Setzt zu Beginn des Overlays ein noch ausgeblendetes Objective zurück.
     * <p>
     * Das Objective wird nur aus dem Scoreboard genommen, solange Minecraft die
     * Seitenleiste zeichnen würde, und in {@link #restore} wieder eingesetzt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onOverlayStart(RenderGameOverlayEvent.Pre e) {
        // Clears any objective still held from the previous frame; with no world, restore gets
        // null and just drops it.
        if (e.type != RenderGameOverlayEvent.ElementType.ALL) return;
        var mc = Minecraft.func_71410_x();
        restore(mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U());
    }

    /**
     * Nimmt das Objective der Seitenleiste nach dem Text heraus, damit Minecraft
     * es nicht mit Zahlen zeichnet. {@link #onChat} zeichnet es selbst.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onTextDone(RenderGameOverlayEvent.Post e) {
        // LOWEST priority means other TEXT listeners run before slot 1 is emptied.
        if (e.type != RenderGameOverlayEvent.ElementType.TEXT) return;
        var mc = Minecraft.func_71410_x();
        var sb = mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U();
        if (sb == null) return;
        if (!ON.on() || !SCOREBOARD.on()) return;         // sonst zeichnet Minecraft es selbst
        var obj = sb.func_96539_a(1);
        // Slot 1 is only cleared when it holds an objective, and the pair is remembered for
        // onChat.
        if (obj != null) { hidden = obj; hiddenIn = sb; sb.func_96530_a(1, null); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onChat(RenderGameOverlayEvent.Chat e) {
        if (hidden == null) return;
        var mc = Minecraft.func_71410_x();
        // Copied first because restore clears hidden.
        var obj = hidden;
        var sb = mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U();
        // Restoring before the skip checks keeps the scoreboard intact even when nothing is drawn.
        restore(sb);
        if (sb == null || mc.field_71474_y.field_74319_N) return;
        draw(mc, sb, obj, e.resolution);
    }

    /** Setzt am Ende des Overlays ein noch ausgeblendetes Objective zurück. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onOverlayEnd(RenderGameOverlayEvent.Post e) {
        // Fallback when the chat event did not run: puts the objective back at the end of the
        // overlay.
        if (e.type != RenderGameOverlayEvent.ElementType.ALL) return;
        if (hidden == null) return;
        var mc = Minecraft.func_71410_x();
        restore(mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U());
    }

    /**
     * Always clears the remembered pair; putting back needs the same instance, slot 1 still empty
     * and the objective still in func_96514_c, so a new objective or a switched world stays
     * untouched.
     */
    private static void restore(Scoreboard sb) {
        // nur ins gehörige Scoreboard zurückgeben – und nur, wenn das Objective
        // dort noch registriert und der Platz frei ist
        if (hidden != null && sb != null && sb == hiddenIn
                && sb.func_96539_a(1) == null && sb.func_96514_c().contains(hidden))
            sb.func_96530_a(1, hidden);
        hidden = null; hiddenIn = null;
    }

    /** Dieselbe Seitenleiste wie GuiIngame#renderScoreboard, nur ohne Zahlen. */
    private static void draw(Minecraft mc,
                             Scoreboard sb,
                             ScoreObjective obj,
                             ScaledResolution res) {
        var fr = mc.field_71466_p;
        var all = sb.func_96534_i(obj);
        List<Score> scores = new ArrayList<>();
        for (var s : all)
            if (s.func_96653_e() != null && !s.func_96653_e().startsWith("#")) scores.add(s);
        // Keeps the last 15: with 20 scores, entries 5 to 19 remain.
        if (scores.size() > 15) scores = scores.subList(scores.size() - 15, scores.size());

        // Width starts at the title and grows to the widest line.
        int w = fr.func_78256_a(obj.func_96678_d());
        List<String> lines = new ArrayList<>();
        for (var s : scores) {
            var t = sb.func_96509_i(s.func_96653_e());
            String line = ScorePlayerTeam.func_96667_a(t, s.func_96653_e());
            lines.add(line);
            w = Math.max(w, fr.func_78256_a(line));
        }
        int lh = fr.field_78288_b;
        int h = lines.size() * lh;
        // Example: scaled height 240, 5 lines of lh 9 → h = 45, bottom = 120 + 15 = 135, top = 135
        // − 45 − 9 − 1 = 80; right is 3 from the edge, left w + 4 further in.
        int bottom = res.func_78328_b() / 2 + h / 3;
        int right = res.func_78326_a() - 3;
        int left = right - w - 4;
        int top = bottom - h - lh - 1;

        // Percentage becomes the alpha byte; when it comes out 0, no background is drawn.
        int bg = (int) (SB_BG.value() / 100 * 255) << 24;
        if (bg != 0) {
            Gui.func_73734_a(left - 2, top - 2, right + 2, bottom + 1, bg);
            // This second rectangle covers the title row again, so that band is darker.
            Gui.func_73734_a(left - 2, top - 2, right + 2, top + lh, bg);
        }
        // Titel mittig über den Zeilen
        String title = obj.func_96678_d();
        // Centers the title using the width of its native text: left 100 and w 60 give center 132,
        // a title 40 wide starts at 112.
        SignalText.draw(fr, title,
                left + (w + 4) / 2f - fr.func_78256_a(SignalText.nativeText(title)) / 2f,
                top, -1, true);
        for (int i = 0; i < lines.size(); i++) {
            // Entry 0 goes on the bottom row, later entries stack upward.
            int y = bottom - (i + 1) * lh;
            SignalText.draw(fr, lines.get(i), left + 2, y, -1, true);
        }
    }

    // ---------------------------------------------------------------------
    //  Badlion-Look mit einem Klick
    // ---------------------------------------------------------------------

    /** Diagnose: woran es fehlt, wenn Raw Input nicht greift. */
    public static String debugRaw() {
        // Starts raw input, records the result, status and helper class, then stops it again
        // regardless of RAW_INPUT.
        boolean ok = RawMouse.set(true);
        String st = ok + " " + RawMouse.status
                + " helper=" + ((Object) Minecraft.func_71410_x().field_71417_B).getClass().getSimpleName();
        RawMouse.set(false);
        return st + " danach=" + ((Object) Minecraft.func_71410_x().field_71417_B).getClass().getSimpleName();
    }

    /** Schaltet die eigenen Optionen um, ohne andere Module anzufassen. */
    public static void debug(boolean on) {
        // ON and two options follow the argument; glass, border and scoreboard are forced on.
        ON.set(on); NAME_BORDER.set(on); SOUNDS.set(on); GLASS.set(true); GLASS_BORDER.set(true); SCOREBOARD.set(true);
    }

    /**
     * Unknown module ids are ignored; the value is wrapped by type (Boolean, Number, else its
     * string) and given to every setting with that id, e.g. 60 → JsonPrimitive(60).
     */
    private static void set(String module, String key, Object value) {
        Module m = ModuleManager.byId(module);
        if (m == null) return;
        for (Setting<?> s : m.settings())
            if (s.id.equals(key)) s.fromJson(value instanceof Boolean b ? new JsonPrimitive(b)
                    : value instanceof Number n ? new JsonPrimitive(n)
                    : new JsonPrimitive(String.valueOf(value)));
    }

    /**
     * Does nothing when the id is unknown.
     */
    private static void on(String module) {
        Module m = ModuleManager.byId(module);
        if (m != null) m.setEnabled(true);
    }

    /**
     * Setzt alle Optionen des Badlion-Looks auf einmal – ab dann ist jede
     * Einstellung wieder von Hand änderbar.
     */
    static void applyBadlionLook() {
        var mc = Minecraft.func_71410_x();
        // Collects one summary per group for the closing chat message.
        List<String> done = new ArrayList<>();

        on("fullbright");                                   done.add("Fullbright");
        set("motionblur", "strength", 60);
        set("motionblur", "blurType", "Badlion-Stil");
        on("motionblur");                                   done.add(tr("Bewegungsunschärfe", "motion blur"));
        // The outline style is set by hand only when the import's result text does not begin with
        // "§a".
        if (!ForeignImport.importBadlionBlockOverlay().startsWith("§a"))
            set("blockoutline", "style", "Beides");
        on("blockoutline");                                  done.add(tr("Block-Overlay wie in Badlion", "block overlay like in Badlion"));
        on("oldanim");
        on("itemphysics");
        on("nohurtcam");
        on("crosshair");                                    done.add(tr("1.7-Animationen, Item-Physik, kein Treffer-Wackeln, Fadenkreuz", "1.7 animations, item physics, no hurt cam, crosshair"));
        // Own options are set directly; raw input is started immediately rather than waiting for
        // the tick retry.
        ON.set(true); GLASS.set(true); SCOREBOARD.set(true); HAND_BOB.set(true);
        NO_WEATHER.set(true); SMOOTH_SNEAK.set(true); SOUNDS.set(true); NAME_BORDER.set(true);
        RAW_INPUT.set(true); RawMouse.set(true);
        // Kamera-Neigung aus
        set("smoothpack", "camTilt", false);
        done.add(tr("ruhige Kamera (nur die Hand wippt), weiches Schleichen, Raw Input, kein Wetter, ruhige Sounds, Namensschilder mit Rand", "calm camera, smooth sneaking, raw input, no weather, calm sounds, bordered name tags"));
        done.add(tr("klares Glas, Scoreboard ohne Zahlen", "clear glass, scoreboard without numbers"));

        // Minecraft-Optionen anpassen und speichern
        mc.field_71474_y.field_74345_l = 0;
        mc.field_71474_y.field_181151_V = false;
        mc.field_71474_y.func_74303_b();

        // Texturenpakete – nur, wenn sie da sind
        String aura = null, font = null;
        // Color codes (§ plus one char) are stripped before a case-insensitive substring match;
        // the first matching pack per keyword wins, e.g. "§6MyPack" is compared as "MyPack".
        for (String p : TexturePacks.installed()) {
            String plain = p.replaceAll("§.", "");
            if (aura == null && plain.matches("(?i).*qaura.*")) aura = p;
            if (font == null && plain.matches("(?i).*geofont.*")) font = p;
        }
        if (aura != null && !TexturePacks.isActive(aura))
            TexturePacks.setActive(aura, true);
        if (font != null && !TexturePacks.isActive(font))
            TexturePacks.setActive(font, true);
        // Only when neither pack matched is func_110436_a called directly.
        if (aura == null && font == null)
            mc.func_110436_a();
        else
            done.add(tr("Texturenpakete: ", "texture packs: ") + (aura != null ? "qAura" : "") + (aura != null && font != null ? " + " : "") + (font != null ? "GeoFont" : ""));

        // Saved before the message, which is only sent when a player exists.
        ClientConfig.save();
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(SignalText.component(
                    "§g✔ §f" + tr("Badlion-Look übernommen: ", "Badlion look applied: ") + "§7" + String.join(", ", done)));
    }
}
