/*
 * Shows the vanilla in-game HUD's action-bar text in a movable, scalable TextHud instead of at its
 * fixed spot. The three GuiIngame fields (text, remaining display ticks, rainbow flag) are read by
 * reflection on each call, so the HUD always reflects the current vanilla state. The hidden ON
 * setting holds the enabled state, and replacesVanilla reports whether the overlay is both on and
 * registered.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Optional overlay for short server messages above the vanilla hotbar. */
public final class ActionBarOverlay extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SHADOW = new BoolSetting("shadow", "Textschatten", true);
    /**
     * findField tries each listed name in turn, so the field resolves under either the readable
     * name or the field_ name.
     */
    private static final Field TEXT = ReflectionHelper.findField(GuiIngame.class,
            "recordPlaying", "field_73838_g");
    private static final Field TICKS = ReflectionHelper.findField(GuiIngame.class,
            "recordPlayingUpFor", "field_73845_h");
    private static final Field RAINBOW = ReflectionHelper.findField(GuiIngame.class,
            "recordIsPlaying", "field_73844_j");

    public ActionBarOverlay() {
        super("actionbar", "Actionbar verschieben",
                "Servertexte über der Hotbar im HUD-Editor verschieben und skalieren", Category.HUD);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(SHADOW);
        // The HUD is visible only while the module is on and vanilla still has display ticks left.
        // The preview line is used when the HUD editor needs placeholder text.
        addHud(new TextHud("actionbar", "Actionbar", 0.5f, 0.78f, ActionBarOverlay::lines,
                () -> Collections.singletonList(Lang.tr("Actionbar-Vorschau", "Action bar preview")),
                () -> ON.on() && remaining() > 0, ActionBarOverlay::color, SHADOW::on, () -> false));
    }

    private static int remaining() {
        // Failing to read the field yields 0, which hides the HUD instead of throwing during
        // rendering.
        try { return TICKS.getInt(Minecraft.func_71410_x().field_71456_v); }
        catch (IllegalAccessException ignored) { return 0; }
    }
    private static List<String> lines() {
        try {
            Object text = TEXT.get(Minecraft.func_71410_x().field_71456_v);
            // An unset text gives no lines rather than the string "null".
            return text == null ? Collections.emptyList() : Collections.singletonList(text.toString());
        } catch (IllegalAccessException ignored) { return Collections.emptyList(); }
    }
    private static int color() {
        int rainbow = 0xF4F6FB;
        try {
            // In rainbow mode the hue follows the remaining ticks: 25 ticks gives hue 0.5, so the
            // colour cycles as the timer runs down.
            if (RAINBOW.getBoolean(Minecraft.func_71410_x().field_71456_v))
                rainbow = Color.HSBtoRGB(remaining() / 50f, .7f, .6f) & 0xFFFFFF;
        } catch (IllegalAccessException ignored) { }
        // Alpha fades over the last 20 ticks: 10 ticks left gives 10*255/20 = 127, and 40 ticks is
        // clamped to 255.
        return (Math.min(255, remaining() * 255 / 20) << 24) | rainbow;
    }
    public static boolean replacesVanilla() {
        // Both conditions are needed, so a stale ON flag without a registered module does not
        // suppress vanilla.
        return ON.on() && ModuleManager.byId("actionbar") != null;
    }
}
