/*
 * Replaces the game's own highlight of the targeted block with a custom outline, fill, corner
 * marks or single face, plus a rising break-progress bar. Static settings hold the look: preset,
 * rainbow or custom colors, with hue, saturation and brightness sliders that read and write the
 * custom color directly. onHighlight cancels the vanilla highlight, while onRenderWorldLast picks
 * the block to show each frame, debounces target changes, joins bed and door halves, glides and
 * fades the box, and then calls render. render sets up GL state, draws with the static geometry
 * helpers, and restores that state in reverse order. Per-instance fields carry the shown box and
 * target between frames; static flags cache the reflective break-damage lookup and the one-time
 * Lunar hint.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.ForeignImport;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;

/**
 * Block outline: draws an outline and/or fill around the targeted block in place of the
 * vanilla highlight, optionally with break progress and both halves of beds and doors.
 */
public final class BlockOverlay extends Module {

    // ═══ Farben ═══

    private static final String[] COLORS = {"Akzent", "Weiß", "Schwarz", "Rot", "Grün", "Aqua",
                                            "Gelb", "Pink", "Regenbogen", "Eigene"};
    /**
     * Indexes into COLORS for the two choices that colorOf handles itself; every lower index goes
     * to UtilityModules.color.
     */
    private static final int RAINBOW = 8, CUSTOM = 9;

    /**
     * Same entries as COLORS with "Wie Linie" put in front, so fillColor subtracts one to reuse
     * colorOf, e.g. fill index 10 "Eigene" maps to 9 (CUSTOM) and index 9 "Regenbogen" to 8
     * (RAINBOW).
     */
    private static final String[] FILL_COLORS = {"Wie Linie", "Akzent", "Weiß", "Schwarz",
                                                 "Rot", "Grün", "Aqua", "Gelb", "Pink",
                                                 "Regenbogen", "Eigene"};

    /**
     * Swatches offered by both ColorSettings, paired by position with RGB_NAMES, so the two arrays
     * must keep the same length and order.
     */
    private static final int[] RGB_PRESETS = {
            0xFFFFFFFF, 0xFF000000, 0xFFEF4444, 0xFF22C55E, 0xFF22D3EE, 0xFFFACC15, 0xFFEC4899
    };
    private static final String[] RGB_NAMES = {"Weiß", "Schwarz", "Rot", "Grün", "Aqua", "Gelb", "Pink"};

    // ═══ Settings ═══

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * Option order fixes the indices used all through the class: 0 outline only, 1 fill only, 2
     * both, 3 corners.
     */
    static final ModeSetting STYLE = new ModeSetting("style", "Stil",
            new String[]{"Umrandung", "Füllung", "Beides", "Ecken"}, "Beides");
    static final ModeSetting COLOR = new ModeSetting("color", "Farbe", COLORS, "Akzent");
    /**
     * Divides the 12-second rainbow cycle in colorOf, so 1 gives 12000 ms per hue turn and 10
     * gives 1200 ms.
     */
    static final SliderSetting RAINBOW_SPEED = new SliderSetting("rainbowSpeed", "Regenbogen-Tempo", 1, 10, 1, 4);
    static final SliderSetting WIDTH = new SliderSetting("width", "Liniendicke", 1, 6, 0.5, 2.5);

    // Eigene Linienfarbe
    static final ColorSetting LINE_RGB = new ColorSetting("lineRgb", "Eigene Linienfarbe", RGB_PRESETS, RGB_NAMES, 0xFFFFFFFF);
    /**
     * The line hue, saturation and brightness sliders store nothing of their own: each getter
     * converts LINE_RGB to HSB and rounds it, and each setter rewrites LINE_RGB, so noSave keeps
     * them out of the config while LINE_RGB is saved.
     */
    static final SliderSetting LINE_HUE = (SliderSetting) new SliderSetting("lineHue", "Farbton", 0, 360, 1,
            () -> (double) Math.round(hsbOf(LINE_RGB)[0] * 360f), h -> setHue(LINE_RGB, h))
            .suffix("°").noSave();
    static final SliderSetting LINE_SAT = (SliderSetting) new SliderSetting("lineSat", "Sättigung", 0, 100, 1,
            () -> (double) Math.round(hsbOf(LINE_RGB)[1] * 100f), s -> setSat(LINE_RGB, s))
            .suffix("%").noSave();
    static final SliderSetting LINE_BRI = (SliderSetting) new SliderSetting("lineBri", "Helligkeit", 0, 100, 1,
            () -> (double) Math.round(hsbOf(LINE_RGB)[2] * 100f), b -> setBri(LINE_RGB, b))
            .suffix("%").noSave();

    // Füllung (erscheint beim Beides/Füllung-Stil)
    static final ModeSetting FILL_COLOR = new ModeSetting("fillColor", "Farbe Füllung", FILL_COLORS, "Wie Linie");
    /**
     * Defaults to black, so its brightness slider starts at 0 and the hue and saturation sliders
     * show no visible change until brightness is raised.
     */
    static final ColorSetting FILL_RGB = new ColorSetting("fillRgb", "Eigene Füllfarbe", RGB_PRESETS, RGB_NAMES, 0xFF000000);

    // Eigene Füllfarbe fein einstellen, wie bei „Clean Block Overlay“
    static final SliderSetting FILL_HUE = (SliderSetting) new SliderSetting("fillHue", "Farbton (Füllung)", 0, 360, 1,
            () -> (double) Math.round(hsbOf(FILL_RGB)[0] * 360f), h -> setHue(FILL_RGB, h))
            .suffix("°").noSave();
    /**
     * For a gray or black color RGBtoHSB returns saturation 0 and hue 0, so these sliders then
     * read 0 no matter what hue was last chosen.
     */
    static final SliderSetting FILL_SAT = (SliderSetting) new SliderSetting("fillSat", "Sättigung (Füllung)", 0, 100, 1,
            () -> (double) Math.round(hsbOf(FILL_RGB)[1] * 100f), s -> setSat(FILL_RGB, s))
            .suffix("%").noSave();
    static final SliderSetting FILL_BRI = (SliderSetting) new SliderSetting("fillBri", "Helligkeit (Füllung)", 0, 100, 1,
            () -> (double) Math.round(hsbOf(FILL_RGB)[2] * 100f), b -> setBri(FILL_RGB, b))
            .suffix("%").noSave();

    /**
     * A line opacity of 0 skips line drawing completely in render; the fill floor of 5 matches the
     * minimum applyBadlion writes.
     */
    static final SliderSetting OPACITY = new SliderSetting("opacity", "Deckkraft Linie", 0, 100, 5, 85);
    static final SliderSetting FILL_OPACITY = new SliderSetting("fillOpacity", "Deckkraft Füllung", 5, 100, 5, 18);
    static final BoolSetting ONE_SIDE = new BoolSetting("oneSide", "Nur angeschaute Seite", false);

    /**
     * Stored under the key "glide"; when on, the box moves exponentially toward each new target in
     * onRenderWorldLast and the fade-in is skipped.
     */
    static final BoolSetting SMOOTH = new BoolSetting("glide", "Weich gleiten", false);
    static final BoolSetting PULSE = new BoolSetting("pulse", "Pulsieren", false);
    static final BoolSetting BREAK = new BoolSetting("break", "Abbau-Fortschritt", true);
    static final BoolSetting WHOLE = new BoolSetting("whole", "Bett und Tür ganz", true);

    // ═══ State ═══

    /** Aktuell gezeichnete AABB (für weiches Gleiten zwischen Blöcken). */
    private double[] box;
    /**
     * Timestamp of the previous rendered frame in ms, used to compute the frame delta dt.
     */
    private long last;
    /**
     * Block whose outline is currently shown; null until the first target, and kept while the raw
     * target flickers for a single frame.
     */
    private BlockPos shownPos;
    /**
     * Alpha multiplier from 0.35 to 1 applied to line and fill, raised back toward 1 each frame.
     */
    private float fade = 1f;

    /** Rohes Ziel der letzten Frames: ein neues Ziel gilt erst, wenn es zwei Frames in Folge anliegt. */
    private BlockPos lastRawPos;
    /**
     * Count of consecutive frames on which the raw hit position equalled lastRawPos.
     */
    private int rawRepeat;
    /**
     * Time of the last accepted target change, used to tell quick sweeps across blocks from single
     * changes.
     */
    private long lastTargetChange;
    /**
     * Reflective handle to the damage float of PlayerControllerMP, looked up once and shared by
     * all calls.
     */
    private static Field damageField;
    /**
     * Set after the first failed lookup or read, so breakProgress returns 0 from then on without
     * retrying or logging again.
     */
    private static boolean damageFailed;
    /** Andere Bett-/Tür-Hälfte des angezeigten Blocks, sonst null. */
    private BlockPos shownOther;
    /**
     * Set on the first lunarHint call so the check runs at most once per run of the client.
     */
    private static boolean lunarChecked;

    /**
     * Registers under the id "blockoutline" in the OPTIK category; settings and event registration
     * happen in init.
     */
    public BlockOverlay() {
        super("blockoutline", "Block-Overlay", "Hebt den anvisierten Block hervor, mit Abbau-Fortschritt", Category.OPTIK);
    }

    @Override
    public String icon() { return "cube"; }

    @Override
    public void init() {
        // Links the module's on/off state to the hidden ON setting, so the saved value of ON is
        // what onHighlight and onRenderWorldLast check.
        bindEnabled(ON::get, ON::set);
        add(new SectionSetting("secLook", "Aussehen"));
        add(STYLE.desc("Umrandung: nur Linien", "Füllung: halbdurchsichtiger Block",
                "Ecken: nur die 8 Ecken"));
        add(COLOR);
        // The custom color picker and its three fine sliders show only while the line color is
        // "Eigene".
        add(LINE_RGB.visibleIf(() -> COLOR.index() == CUSTOM).sub());
        add(LINE_HUE.visibleIf(() -> COLOR.index() == CUSTOM).sub()
                .desc("Eigene Farbe fein einstellen, wie in „Clean Block Overlay“"));
        add(LINE_SAT.visibleIf(() -> COLOR.index() == CUSTOM).sub());
        add(LINE_BRI.visibleIf(() -> COLOR.index() == CUSTOM).sub());
        // Fill settings appear only for style 1 or 2, the custom fill controls only while the fill
        // choice is the last entry, "Eigene".
        add(FILL_COLOR.visibleIf(() -> STYLE.index() == 1 || STYLE.index() == 2));
        add(FILL_RGB.visibleIf(() -> (STYLE.index() == 1 || STYLE.index() == 2)
                && FILL_COLOR.index() == FILL_COLORS.length - 1).sub());
        add(FILL_HUE.visibleIf(() -> (STYLE.index() == 1 || STYLE.index() == 2)
                && FILL_COLOR.index() == FILL_COLORS.length - 1).sub());
        add(FILL_SAT.visibleIf(() -> (STYLE.index() == 1 || STYLE.index() == 2)
                && FILL_COLOR.index() == FILL_COLORS.length - 1).sub());
        add(FILL_BRI.visibleIf(() -> (STYLE.index() == 1 || STYLE.index() == 2)
                && FILL_COLOR.index() == FILL_COLORS.length - 1).sub());
        // Shown when either the line color or the fill color is set to rainbow; FILL_COLORS.length
        // - 2 is "Regenbogen".
        add(RAINBOW_SPEED.visibleIf(() -> COLOR.index() == RAINBOW
                || FILL_COLOR.index() == FILL_COLORS.length - 2).sub());
        // Width and line opacity affect only the styles that draw lines, so they hide for
        // fill-only style 1.
        add(WIDTH.visibleIf(() -> STYLE.index() != 1));
        add(OPACITY.suffix("%").visibleIf(() -> STYLE.index() != 1));
        add(FILL_OPACITY.suffix("%").visibleIf(() -> STYLE.index() == 1 || STYLE.index() == 2));
        add(ONE_SIDE.desc("Wie bei Badlion: nur die Seite des Blocks, auf die du schaust"));
        // Imports the Badlion profile through ForeignImport and echoes its result text in chat,
        // but only when a player exists to receive it.
        add(new ButtonSetting("badlion", "Badlion-Look übernehmen", () -> {
            String r = ForeignImport.importBadlionBlockOverlay();
            if (Minecraft.func_71410_x().field_71439_g != null) {
                Minecraft.func_71410_x().field_71439_g.func_145747_a(
                        new ChatComponentText("§8» " + r));
            }
        }).desc("Liest Farben, Deckkraft, Dicke und Seiten aus deinem neuesten Badlion-Profil"));
        // The info lines pick English or German each time they are built and only show when
        // Render.lunar reports true.
        add(new InfoSetting("lunar", "Wichtig in Lunar", () -> Arrays.asList(
                Lang.english()
                        ? "§fTurn off Lunar's own Block Outline: §7Right Shift → Mods → Block Outline."
                        : "§fLunars eigenes Block Outline ausschalten: §7Rechts-Shift → Mods → Block Outline.",
                Lang.english()
                        ? "§7Otherwise two overlays lie on top of each other and flicker."
                        : "§7Sonst liegen zwei Overlays übereinander und flackern.")).visibleIf(Render::lunar));
        add(new SectionSetting("secFx", "Effekte"));
        add(SMOOTH.desc("Umrandung gleitet zum nächsten Block statt zu springen"));
        add(PULSE.desc("Füllung wird sanft heller und dunkler"));
        add(BREAK.desc("Füllt den Block beim Abbauen von Rot nach Grün"));
        add(WHOLE.desc("Umrahmt ein Bett oder eine Tür komplett, nicht nur die Hälfte, auf die du schaust"));
        // Subscribes this instance to the Forge events below; without it neither handler runs.
        SafeEvents.register(this);
    }

    /**
     * Line color from the COLOR mode, with LINE_RGB supplying the value when "Eigene" is chosen.
     */
    private static int baseColor() {
        return colorOf(COLOR.index(), LINE_RGB);
    }

    /**
     * Resolves a color index to an opaque ARGB value; rainbow derives hue from the clock, e.g. at
     * speed 4 the period is 3000 ms and a clock remainder of 1500 ms gives hue 0.5, drawn at 75 %
     * saturation and full brightness.
     */
    private static int colorOf(int i, ColorSetting custom) {
        if (i == RAINBOW) {
            float hue = (System.currentTimeMillis() % (long) (12000.0 / RAINBOW_SPEED.value()))
                    / (float) (12000.0 / RAINBOW_SPEED.value());
            return 0xFF000000 | (Color.HSBtoRGB(hue, 0.75f, 1.0f) & 0xFFFFFF);
        }
        // Indices other than RAINBOW and CUSTOM are handed to UtilityModules.color unchanged.
        if (i == CUSTOM) return custom.color();
        return UtilityModules.color(i);
    }

    /**
     * Index 0 reuses the line color, otherwise the index is shifted down by one to line up with
     * COLORS, with FILL_RGB as the custom color.
     */
    private static int fillColor(int lineColor) {
        int i = FILL_COLOR.index();
        return i == 0 ? lineColor : colorOf(i - 1, FILL_RGB);
    }

    /** HSB der Eigenen Farbe für die Feinregler. */
    private static float[] hsbOf(ColorSetting cs) {
        // Drops the alpha byte and splits the RGB channels for RGBtoHSB, which returns hue,
        // saturation and brightness each in 0 to 1.
        int c = cs.color();
        return Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null);
    }

    /**
     * Changes only the hue and keeps the current saturation and brightness; degrees are divided by
     * 360 to match the 0 to 1 hue scale.
     */
    private static void setHue(ColorSetting cs, double degrees) {
        float[] hsb = hsbOf(cs);
        // HSBtoRGB fills the top byte itself, so the result is masked to RGB and forced fully
        // opaque.
        cs.set(0xFF000000 | (Color.HSBtoRGB((float) (degrees / 360.0), hsb[1], hsb[2]) & 0xFFFFFF));
    }

    /**
     * Percent 0 to 100 becomes 0 to 1 saturation while hue and brightness are kept from the
     * current color.
     */
    private static void setSat(ColorSetting cs, double percent) {
        float[] hsb = hsbOf(cs);
        cs.set(0xFF000000 | (Color.HSBtoRGB(hsb[0], (float) (percent / 100.0), hsb[2]) & 0xFFFFFF));
    }

    /**
     * Percent 0 to 100 becomes 0 to 1 brightness; at 0 the color is black and hue and saturation
     * are lost on the next read.
     */
    private static void setBri(ColorSetting cs, double percent) {
        float[] hsb = hsbOf(cs);
        cs.set(0xFF000000 | (Color.HSBtoRGB(hsb[0], hsb[1], (float) (percent / 100.0)) & 0xFFFFFF));
    }

    /** Übernahme der Badlion-Block-Overlay-Einstellungen. */
    public static void applyBadlion(boolean outline, int outlineArgb,
                                    boolean fill, int fillArgb, double thickness, boolean oneSide) {
        // A disabled outline or fill counts as alpha 0, which both picks the style and becomes its
        // opacity below.
        int la = outline ? (outlineArgb >>> 24) : 0;
        int fa = fill ? (fillArgb >>> 24) : 0;
        // Both alphas above 0 give style 2 (both), only fill gives 1, and every other case,
        // including both zero, falls back to 0 (outline).
        STYLE.set(STYLE.options[la > 0 && fa > 0 ? 2 : fa > 0 ? 1 : 0]);
        COLOR.set(COLORS[CUSTOM]);
        // Alpha is split off into OPACITY, so the stored custom colors are always fully opaque.
        LINE_RGB.set(0xFF000000 | (outlineArgb & 0xFFFFFF));
        FILL_COLOR.set(FILL_COLORS[FILL_COLORS.length - 1]);
        FILL_RGB.set(0xFF000000 | (fillArgb & 0xFFFFFF));
        // Alpha 0 to 255 maps to percent, e.g. alpha 128 gives round(50.2) = 50.
        OPACITY.set((double) Math.round(la * 100 / 255.0));
        // A fill alpha of 0 still stores 5 %, the slider's lower bound.
        FILL_OPACITY.set(Math.max(5.0, Math.round(fa * 100 / 255.0)));
        // Thickness is clamped to the slider range 1 to 6, so 0.5 becomes 1 and 8 becomes 6.
        WIDTH.set(Math.max(1.0, Math.min(6.0, thickness)));
        ONE_SIDE.set(oneSide);
        // Importing a look also turns the module on, and the config is saved straight away.
        if (!ON.on()) ON.set(true);
        ClientConfig.save();
    }

    /** Aktueller Abbau-Fortschritt 0–1 aus dem PlayerControllerMP. */
    private static float breakProgress() {
        // Once a lookup or read has failed, no reflection is tried again.
        if (damageFailed) return 0f;
        try {
            if (damageField == null) {
                // Tries the readable field name first and the runtime name second, so the lookup
                // works in both naming environments.
                damageField = ReflectionHelper.findField(PlayerControllerMP.class,
                        "curBlockDamageMP", "field_78770_f");
            }
            // Reads the damage from the current controller instance and clamps it to 0 to 1, so
            // stray values never overfill the progress bar.
            return Math.max(0f, Math.min(1f, damageField.getFloat(Minecraft.func_71410_x().field_71442_b)));
        } catch (Throwable t) {
            // Any error, including a null controller, disables the feature for the rest of the run
            // after one warning.
            damageFailed = true;
            BwLog.LOG.warn("Abbau-Fortschritt nicht verfügbar: " + t);
            return 0f;
        }
    }

    /** Unsere Zeichnung übernimmt für echte Blockziele exklusiv, sobald das Modul aktiv ist. */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
    public void onHighlight(net.minecraftforge.client.event.DrawBlockHighlightEvent event) {
        // Only block hits are cancelled; entity or missing targets keep the vanilla behavior.
        if (ON.on() && event.target != null
                && event.target.field_72313_a == net.minecraft.util.MovingObjectPosition.MovingObjectType.BLOCK) {
            event.setCanceled(true);
        }
    }

    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent
    public void onRenderWorldLast(net.minecraftforge.client.event.RenderWorldLastEvent event) {
        // Skips all drawing while PovCapture requests clean visuals, without touching the stored
        // box.
        if (PovCapture.cleanVisuals()) return;
        Minecraft mc = Minecraft.func_71410_x();
        MovingObjectPosition hit = mc.field_71476_x;
        if (!ON.on() || mc.field_71439_g == null || mc.field_71441_e == null || hit == null
                || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) {
            // Clearing box makes the next shown target snap into place instead of gliding from an
            // old position.
            box = null;
            return;
        }
        try {
            EntityPlayer p = mc.field_71439_g;
            World w = mc.field_71441_e;
            BlockPos pos = hit.func_178782_a();
            // Ein neues Ziel, das nur einen Frame lang anliegt, wird ignoriert;
            // erst ab dem zweiten Frame in Folge folgt die Anzeige.
            if (pos.equals(lastRawPos)) rawRepeat++;
            else { lastRawPos = pos; rawRepeat = 1; }
            // On the first frame of a new raw target the previously shown block stays, so a target
            // that flickers for one frame never moves the outline; lastRawPos above already
            // records the raw position.
            if (rawRepeat < 2 && shownPos != null) pos = shownPos;
            Block b = w.func_180495_p(pos).func_177230_c();
            if (b.func_149688_o() == Material.field_151579_a
                    || !w.func_175723_af().func_177746_a(pos)) {
                // These early returns keep box, shownPos and fade as they are, so display resumes
                // from the same state.
                return; // Luft oder außerhalb der Weltgrenze
            }
            // Runs only once per client run, on the first frame that reaches a drawable block.
            lunarHint();
            // The block's bounds are refreshed for this position before the selection box is read.
            b.func_180654_a(w, pos);
            AxisAlignedBB t = b.func_180646_a(w, pos);
            // Bett, Tür: zweite Hälfte dazu, sonst nur die halbe Blockshape umrandet
            BlockPos other = WHOLE.on() ? otherHalf(w, pos, b) : null;
            // The other half's box is merged with the target's into one box that covers both
            // blocks.
            if (other != null) {
                Block ob = w.func_180495_p(other).func_177230_c();
                ob.func_180654_a(w, other);
                t = t.func_111270_a(ob.func_180646_a(w, other));
            }
            // Grows the box by 0.002 on every side so the lines sit just outside the block faces.
            t = t.func_72314_b(0.002, 0.002, 0.002);
            double[] target = {t.field_72340_a, t.field_72338_b, t.field_72339_c,
                               t.field_72336_d, t.field_72337_e, t.field_72334_f};

            long now = System.currentTimeMillis();
            // Frame delta in seconds, capped at 0.1 so the first frame or a long stall does not
            // jump fade or glide.
            float dt = Math.min(0.1f, (now - last) / 1000f);
            last = now;
            // A move onto the other half of the same bed or door is not a new target.
            if (shownPos == null || (!shownPos.equals(pos) && !pos.equals(shownOther))) {
                // Einblenden nur bei seltenen Zielwechseln ohne Gleiten; der Wechsel zur
                // anderen Bett-/Tür-Hälfte zählt nicht als neues Ziel.
                boolean rapid = now - lastTargetChange < 400L;
                // A single change without gliding restarts at 35 % alpha; within 400 ms of the
                // previous change, with gliding on, or on the very first target, no fade-in
                // happens.
                fade = shownPos != null && !SMOOTH.on() && !rapid ? 0.35f : 1f;
                lastTargetChange = now;
            }
            shownPos = pos;
            shownOther = other;
            // Fade rises by 9 per second, so from 0.35 it reaches 1 after about 72 ms.
            fade = Math.min(1f, fade + dt * 9f);
            // Snaps when gliding is off, there is no previous box, or the minimum corners differ
            // by more than 4 blocks in summed distance.
            if (!SMOOTH.on() || box == null
                    || Math.abs(box[0] - target[0]) + Math.abs(box[1] - target[1])
                       + Math.abs(box[2] - target[2]) > 4.0) {
                // Assigns the fresh per-frame array, so later in-place gliding never alters a
                // target still in use.
                box = target;
            } else {
                // Frame-rate independent easing: at 60 fps dt is about 0.0167, exp(-0.75) is about
                // 0.47, so each frame covers about 53 % of the remaining distance.
                double k = 1 - Math.exp(-45f * dt);
                for (int i = 0; i < 6; i++) box[i] += (target[i] - box[i]) * k;
            }

            // Kameraposition zwischen den Ticks interpolieren
            float pt = event.partialTicks;
            // Each coordinate is previous position plus (current minus previous) times
            // partialTicks; the box is then shifted by minus this camera position into view space.
            double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * pt;
            double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * pt;
            double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * pt;
            AxisAlignedBB bb = new AxisAlignedBB(box[0], box[1], box[2], box[3], box[4], box[5])
                    .func_72317_d(-x, -y, -z);

            // Höhenlimit-Farbe; rot, wenn NoBuildZones das Platzieren am Ziel verbietet
            int override = BuildLimit.topColor(pos.func_177956_o());
            if (NoBuildZones.TARGET.on() && p.func_70694_bm() != null
                    && p.func_70694_bm().func_77973_b() instanceof ItemBlock
                    && NoBuildZones.blocked(pos.func_177972_a(hit.field_178784_b))) {
                // Placement into the cell next to the hit face is blocked, so the whole overlay
                // switches to this red and ignores the chosen colors.
                override = 0xFFEF4444;
            }
            // A zero override tells render to use the configured line and fill colors.
            render(bb, override, hit.field_178784_b, fade, p.func_70047_e());
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler beim Block-Overlay", t);
        }
    }

    /** Die andere Hälfte von Bett/Tür, sobald der Block selbst anvisiert wird. */
    private static BlockPos otherHalf(World w, BlockPos pos, Block b) {
        // Reads the block state at pos again to get the bed part and facing or the door half.
        net.minecraft.block.state.IBlockState st = w.func_180495_p(pos);
        BlockPos o = null;
        if (b instanceof BlockBed) {
            EnumFacing f = (EnumFacing) st.func_177229_b(BlockBed.field_176387_N);
            // A head part looks opposite its facing to find the foot; a foot part looks along its
            // facing to find the head.
            o = st.func_177229_b(BlockBed.field_176472_a) == BlockBed.EnumPartType.HEAD
                    ? pos.func_177972_a(f.func_176734_d()) : pos.func_177972_a(f);
        } else if (b instanceof BlockDoor) {
            // An upper door half pairs with the block below it, a lower half with the block above.
            o = st.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER
                    ? pos.func_177977_b() : pos.func_177984_a();
        }
        // The neighbor only counts if it holds the same block type, so a lone half or a mismatched
        // block gives null and the outline stays on one block.
        return o != null && w.func_180495_p(o).func_177230_c() == b ? o : null;
    }

    /** Einmaliger Hinweis aufs doppelte Overlay, nur wenn Lunars Block Outline im aktiven Profil an ist. */
    private static void lunarHint() {
        // The flag is set before the checks, so the check is never repeated even if it found no
        // player or no Lunar outline.
        if (lunarChecked) return;
        lunarChecked = true;
        Minecraft mc = Minecraft.func_71410_x();
        // Stops when not running under Lunar, when there is no player to message, or when Lunar's
        // outline is not enabled in the active profile.
        if (!Render.lunar() || mc.field_71439_g == null || !ForeignImport.lunarBlockOutlineOn()) {
            return; // kein Lunar oder dessen Block Outline aus
        }
        BwLog.LOG.info("Block-Overlay: Lunars Block Outline ist im aktiven Profil an – Hinweis gezeigt");
        // The chat text is chosen once from the language setting and sent as a single message.
        boolean en = Lang.english();
        mc.field_71439_g.func_145747_a(new ChatComponentText("§8» §e"
                + (en ? "Block overlay: " : "Block-Overlay: ")
                + "§7" + (en
                ? "Lunar's own §fBlock Outline§7 is on too, so you see two overlays "
                  + "(Lunar's glides and makes the fill darker). Turn it off in Lunar: "
                  + "§fRight Shift → Mods → Block Outline§7."
                : "Lunars eigenes §fBlock Outline§7 ist auch an, deshalb siehst du zwei Overlays "
                  + "(Lunars gleitet und macht die Füllung dunkler). In Lunar ausschalten: "
                  + "§fRechts-Shift → Mods → Block Outline§7.")));
    }

    // ═══ GL ═══

    private static void render(AxisAlignedBB bb, int override, EnumFacing side, float fade, float eye) {
        // A nonzero override replaces both line and fill color; otherwise the fill is derived from
        // the line color.
        int c = override != 0 ? override : baseColor();
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, blue = (c & 0xFF) / 255f;
        int fc = override != 0 ? override : fillColor(c);
        float fr = ((fc >> 16) & 0xFF) / 255f, fg = ((fc >> 8) & 0xFF) / 255f, fb = (fc & 0xFF) / 255f;
        // When ONE_SIDE is on, only the face hit by the ray is filled and outlined.
        EnumFacing only = ONE_SIDE.on() ? side : null;
        int style = STYLE.index();
        // With BREAK off no reflection happens and the progress bar is skipped.
        float progress = BREAK.on() ? breakProgress() : 0f;

        // The outer matrix scope and the state changes below are undone at the end of this method,
        // matched by the second pop.
        GlStateManager.func_179094_E();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f(); // Licht aus, sonst entsättigt es unsere Farben
        GlStateManager.func_179118_c();
        // Depth writes are turned off so the translucent fill does not hide geometry drawn later.
        GlStateManager.func_179132_a(false);

        // Geometrie um Augenhöhe auf 99 % skalieren, damit sie etwas näher an der Kamera liegt
        // als die Blockflächen.
        GlStateManager.func_179094_E();
        // Translating to eye height, scaling and translating back scales around the eye level
        // rather than the world origin.
        GlStateManager.func_179109_b(0f, eye, 0f);
        GlStateManager.func_179152_a(0.99f, 0.99f, 0.99f);
        GlStateManager.func_179109_b(0f, -eye, 0f);

        // Fill is drawn for styles 1 and 2 before the break bar and the lines, so both are blended
        // over it.
        if (style == 1 || style == 2) {
            // Fill opacity 18 % with a fade of 1 gives alpha 0.18.
            float alpha = (float) FILL_OPACITY.value() / 100f * fade;
            // Pulse multiplies alpha by a factor between 0.6 and 1.0 on a sine with period about
            // 1571 ms (2π times 250 ms).
            if (PULSE.on()) alpha *= 0.6f + 0.4f * (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 250.0));
            GlStateManager.func_179131_c(fr, fg, fb, alpha);
            GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glPolygonOffset(-1f, -10f); // Füllung vor die Blockflächen ziehen
            if (only != null) face(bb, only);
            else box(bb, GL11.GL_QUADS);
            // Offset is reset and disabled again so later draws are not shifted in depth.
            GL11.glPolygonOffset(0f, 0f);
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        }

        // Abbau-Fortschritt: wächst von unten nach oben, Farbe von Rot nach Grün
        if (progress > 0.01f) {
            // Hue 0.33 times progress moves from red at 0 to green at 1; progress must exceed 1 %
            // to draw at all.
            java.awt.Color pc = java.awt.Color.getHSBColor(0.33f * progress, 0.85f, 1.0f);
            GlStateManager.func_179131_c(pc.getRed() / 255f, pc.getGreen() / 255f, pc.getBlue() / 255f, 0.45f);
            // The bar height follows progress, e.g. 0.5 on a one-block box reaches halfway up; it
            // is inset 0.01 on each side so it stays inside the outline.
            double top = bb.field_72338_b + (bb.field_72337_e - bb.field_72338_b) * progress;
            box(new AxisAlignedBB(bb.field_72340_a + 0.01, bb.field_72338_b + 0.01, bb.field_72339_c + 0.01,
                    bb.field_72336_d - 0.01, top, bb.field_72334_f - 0.01), GL11.GL_QUADS);
        }

        // Lines are drawn for every style but fill-only style 1, and only when line opacity is
        // above 0.
        if (style != 1 && OPACITY.value() > 0) {
            // Line width grows with field_71440_d over 1080 but never below 1, e.g. 2160 doubles
            // width 2.5 to 5.
            float scale = Math.max(1f, Minecraft.func_71410_x().field_71440_d / 1080f);
            float lw = (float) WIDTH.value() * scale;
            GL11.glLineWidth(lw);
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
            GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);
            GlStateManager.func_179131_c(r, g, blue, (float) OPACITY.value() / 100f * fade);
            // A single face outline takes precedence over the corners style when ONE_SIDE is on.
            if (only != null) faceEdges(bb, only);
            else if (style == 3) corners(bb);
            else edges(bb);
            GL11.glDisable(GL11.GL_LINE_SMOOTH);

            // Ab mehr als 2,5 px Linienbreite: abgerundete Ecken durch Punkte mit dem
            // gleichen Durchmesser.
            if (lw > 2.5f) {
                // Points are sized to the line width so their round caps fill the gaps where thick
                // lines meet.
                GL11.glPointSize(lw);
                GL11.glEnable(GL11.GL_POINT_SMOOTH);
                GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_NICEST);
                cornerPoints(bb, only);
                GL11.glDisable(GL11.GL_POINT_SMOOTH);
                GL11.glPointSize(1f);
            }
        }

        // Closes the scaled scope first, then resets line width and restores alpha test, depth
        // writes, texturing and blending before closing the outer scope.
        GlStateManager.func_179121_F();
        GL11.glLineWidth(2f);
        GlStateManager.func_179141_d();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
        // Leaves the current color white and opaque so the next draw is not tinted.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * Emits 24 vertices in groups of four, one per face of the box, in the primitive mode given by
     * the caller.
     */
    private static void box(AxisAlignedBB b, int mode) {
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        // Every vertex here and in the other helpers carries only a position, so color comes from
        // the current GL color.
        w.func_181668_a(mode, DefaultVertexFormats.field_181705_e);
        // untere und obere Fläche
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72339_c).func_181675_d();
        // Nord (Z kleiner) und Süd (Z groß)
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72334_f).func_181675_d();
        // West (X klein) und Ost (X groß)
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72338_b, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72340_a, b.field_72337_e, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72339_c).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72337_e, b.field_72334_f).func_181675_d();
        w.func_181662_b(b.field_72336_d, b.field_72338_b, b.field_72334_f).func_181675_d();
        // Submits the buffered vertices; the same begin, add and draw order is used by every
        // helper below.
        t.func_78381_a();
    }

    /** Die vier Ecken einer Seite des Quaders, in Quad-Reihenfolge. */
    private static double[][] faceCorners(AxisAlignedBB b, EnumFacing f) {
        // Each case lists the four corners of that face in loop order, so they can be used as one
        // quad or as a closed line loop.
        switch (f) {
            case DOWN:  return new double[][]{{b.field_72340_a, b.field_72338_b, b.field_72339_c}, {b.field_72336_d, b.field_72338_b, b.field_72339_c},
                                              {b.field_72336_d, b.field_72338_b, b.field_72334_f}, {b.field_72340_a, b.field_72338_b, b.field_72334_f}};
            case UP:    return new double[][]{{b.field_72340_a, b.field_72337_e, b.field_72339_c}, {b.field_72340_a, b.field_72337_e, b.field_72334_f},
                                              {b.field_72336_d, b.field_72337_e, b.field_72334_f}, {b.field_72336_d, b.field_72337_e, b.field_72339_c}};
            case NORTH: return new double[][]{{b.field_72340_a, b.field_72338_b, b.field_72339_c}, {b.field_72340_a, b.field_72337_e, b.field_72339_c},
                                              {b.field_72336_d, b.field_72337_e, b.field_72339_c}, {b.field_72336_d, b.field_72338_b, b.field_72339_c}};
            case SOUTH: return new double[][]{{b.field_72340_a, b.field_72338_b, b.field_72334_f}, {b.field_72336_d, b.field_72338_b, b.field_72334_f},
                                              {b.field_72336_d, b.field_72337_e, b.field_72334_f}, {b.field_72340_a, b.field_72337_e, b.field_72334_f}};
            case WEST:  return new double[][]{{b.field_72340_a, b.field_72338_b, b.field_72339_c}, {b.field_72340_a, b.field_72338_b, b.field_72334_f},
                                              {b.field_72340_a, b.field_72337_e, b.field_72334_f}, {b.field_72340_a, b.field_72337_e, b.field_72339_c}};
            // The default case covers EAST, the only facing not listed.
            default:    return new double[][]{{b.field_72336_d, b.field_72338_b, b.field_72339_c}, {b.field_72336_d, b.field_72337_e, b.field_72339_c},
                                              {b.field_72336_d, b.field_72337_e, b.field_72334_f}, {b.field_72336_d, b.field_72338_b, b.field_72334_f}};
        }
    }

    private static void face(AxisAlignedBB b, EnumFacing f) {
        double[][] q = faceCorners(b, f);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181705_e);
        for (int i = 0; i < 4; i++) w.func_181662_b(q[i][0], q[i][1], q[i][2]).func_181675_d();
        // The quad is sent twice, forward and then reversed, so one of the two windings always
        // faces the camera.
        for (int i = 3; i >= 0; i--) w.func_181662_b(q[i][0], q[i][1], q[i][2]).func_181675_d();
        t.func_78381_a();
    }

    private static void faceEdges(AxisAlignedBB b, EnumFacing f) {
        double[][] q = faceCorners(b, f);
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        // A line loop closes the fourth edge back to the first corner without a fifth vertex.
        w.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181705_e);
        for (double[] v : q) w.func_181662_b(v[0], v[1], v[2]).func_181675_d();
        t.func_78381_a();
    }

    /**
     * Builds all 12 edges as line pairs: four parallel to x and four to z on the two horizontal
     * levels, then four verticals.
     */
    private static void edges(AxisAlignedBB b) {
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181705_e);
        double[] xs = {b.field_72340_a, b.field_72336_d};
        double[] ys = {b.field_72338_b, b.field_72337_e};
        double[] zs = {b.field_72339_c, b.field_72334_f};
        for (double y : ys) {
            for (double z : zs) {
                w.func_181662_b(b.field_72340_a, y, z).func_181675_d();
                w.func_181662_b(b.field_72336_d, y, z).func_181675_d();
            }
            for (double x : xs) {
                w.func_181662_b(x, y, b.field_72339_c).func_181675_d();
                w.func_181662_b(x, y, b.field_72334_f).func_181675_d();
            }
        }
        for (double x : xs) for (double z : zs) {
            w.func_181662_b(x, b.field_72338_b, z).func_181675_d();
            w.func_181662_b(x, b.field_72337_e, z).func_181675_d();
        }
        t.func_78381_a();
    }

    /** Ecken-Punkte für runde Eckkappen: Ecken einer Seite bzw. aller 8 Ecken des Quaders. */
    private static void cornerPoints(AxisAlignedBB b, EnumFacing only) {
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(GL11.GL_POINTS, DefaultVertexFormats.field_181705_e);
        // With a face chosen only its four corners get caps; otherwise all eight.
        if (only != null) {
            for (double[] v : faceCorners(b, only)) {
                w.func_181662_b(v[0], v[1], v[2]).func_181675_d();
            }
        } else {
            // Bits 0, 1 and 2 of i choose the max side in x, y and z, so i from 0 to 7 visits
            // every corner once, e.g. i = 5 gives max x, min y, max z.
            for (int i = 0; i < 8; i++) {
                w.func_181662_b((i & 1) == 0 ? b.field_72340_a : b.field_72336_d,
                        (i & 2) == 0 ? b.field_72338_b : b.field_72337_e,
                        (i & 4) == 0 ? b.field_72339_c : b.field_72334_f).func_181675_d();
            }
        }
        t.func_78381_a();
    }

    private static void corners(AxisAlignedBB b) {
        // Each corner mark is a quarter of the box edge, e.g. 0.25 long on a full block of width
        // 1.
        double lx = (b.field_72336_d - b.field_72340_a) * 0.25;
        double ly = (b.field_72337_e - b.field_72338_b) * 0.25;
        double lz = (b.field_72334_f - b.field_72339_c) * 0.25;
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer w = t.func_178180_c();
        w.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181705_e);
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? b.field_72340_a : b.field_72336_d;
            double y = (i & 2) == 0 ? b.field_72338_b : b.field_72337_e;
            double z = (i & 4) == 0 ? b.field_72339_c : b.field_72334_f;
            // The sign points each mark inward from the corner, away from the side that the corner
            // bit selected.
            double dx = (i & 1) == 0 ? lx : -lx;
            double dy = (i & 2) == 0 ? ly : -ly;
            double dz = (i & 4) == 0 ? lz : -lz;
            // Three line segments per corner, one along each axis, give 24 lines in all.
            w.func_181662_b(x, y, z).func_181675_d();
            w.func_181662_b(x + dx, y, z).func_181675_d();
            w.func_181662_b(x, y, z).func_181675_d();
            w.func_181662_b(x, y + dy, z).func_181675_d();
            w.func_181662_b(x, y, z).func_181675_d();
            w.func_181662_b(x, y, z + dz).func_181675_d();
        }
        t.func_78381_a();
    }
}
