/*
 * Shows the player's active potion effects as a HUD panel with name, level and remaining time.
 * rows() turns the effects into string arrays, either live or fixed preview data, and width(),
 * height() and render() each rebuild them. render() draws a panel, an optional icon from the
 * inventory texture, the name tinted by the potion colour and the time below. Rows close to expiry
 * are left out in alternating 400 ms windows so they blink.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.ResourceLocation;

/** mod: Trank-Effekte. Zeigt aktive Effekte mit Namen, Stufe und Restzeit (HUD); wenn kein Effekt aktiv ist,
 * erscheint nichts. Der Name ist in der Trankfarbe getoent. */
public final class Potions extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting ICONS = new BoolSetting("icons", "Symbole", true);
    static final BoolSetting BLINK = new BoolSetting("blink", "Blinken bei < 10 s", true);

    /**
     * This is the inventory texture whose lower area holds the potion icon grid drawn in render().
     */
    private static final ResourceLocation INV =
            new ResourceLocation("textures/gui/container/inventory.png");
    /**
     * The Gui instance is used only to draw 18x18 sections of that texture.
     */
    private static final Gui GUI = new Gui();

    public Potions() { super("potions", "Trank-Effekte", "Aktive Effekte mit Stufe und Restzeit", Category.HUD); }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(ICONS);
        add(BLINK.desc("Effekt blinkt kurz vor dem Ablaufen"));
        addHud(new Hud());
    }

    /**
     * Amplifier 0 maps to an empty suffix, 1 to " II" and so on up to 5 to " VI". Other values
     * fall back to digits: 9 gives " 10" and -1 gives " 0".
     */
    private static String roman(int amp) {
        String[] r = { "", " II", " III", " IV", " V", " VI" };
        return (amp >= 0 && amp < r.length) ? r[amp] : " " + (amp + 1);
    }

    private static final class Hud extends HudElement {
        Hud() { super("potions", "Trank-Effekte", 0.90f, 0.35f, 0, 0); }
        @Override public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            // The element renders only while the module is on, the HUD is visible and the player
            // has at least one effect.
            return ON.on() && GameHudModules.hudVisible() && !mc.field_71439_g.func_70651_bq().isEmpty();
        }
        @Override public boolean isEditable() { return ON.on(); }
        @Override public boolean hasBackground() { return true; }

        /** name, zeit, symbol, farbe, kurz vor Ablauf */
        private static List<String[]> rows(boolean preview) {
            // Preview rows have only three columns, so render() falls back to white and never
            // blinks them. Live rows add colour and a low flag.
            List<String[]> out = new ArrayList<>();
            if (preview) {
                out.add(new String[] { "Schnelligkeit II", "0:32", "0" });
                out.add(new String[] { "Sprungkraft V", "0:09", "-1" });
                return out;
            }
            Minecraft mc = Minecraft.func_71410_x();
            Collection<PotionEffect> effects = mc.field_71439_g.func_70651_bq();
            for (PotionEffect pe : effects) {
                // The potion is looked up by effect id, and ids with no potion are skipped.
                Potion pot = Potion.field_76425_a[pe.func_76456_a()];
                if (pot == null) continue;
                String name = I18n.func_135052_a(pot.func_76393_a(), new Object[0]) + roman(pe.func_76458_c());
                String time = Potion.func_76389_a(pe);
                // Under 200 ticks counts as low, which is 10 seconds at 20 ticks per second. Low
                // rows get a red time and the blink flag.
                boolean low = pe.func_76459_b() < 200;
                out.add(new String[] { name, (low ? "§c" : "§7") + time,
                        pot.func_76400_d() ? String.valueOf(pot.func_76392_e()) : "-1",
                        String.valueOf(pot.func_76401_j()), low ? "1" : "0" });
            }
            return out;
        }

        @Override public int width(boolean preview) {
            int w = 0;
            for (String[] r : rows(preview)) w = Math.max(w, Math.max(Render.width(r[0]), Render.width(r[1])));
            // The widest name or time line is padded by 30 with icons, since the text starts 26
            // in, or by 12 without icons.
            return w + (ICONS.on() ? 30 : 12);
        }
        /**
         * Each row is 22 tall plus 4 of padding, and at least one row is counted, so an empty list
         * still gives 26.
         */
        @Override public int height(boolean preview) { return Math.max(1, rows(preview).size()) * 22 + 4; }
        @Override public void render(float x, float y, boolean preview) {
            List<String[]> rows = rows(preview);
            int w = width(preview), h = height(preview);
            panel(x, y, w, h, Theme.r(5), bg(140));
            float ry = y + 3;
            // For example, at 1000 ms, 1000 / 400 = 2 is even, so flagged rows are hidden in that
            // window.
            boolean blinkOff = (System.currentTimeMillis() / 400) % 2 == 0; /* alle 0,4 s umschalten */
            for (String[] r : rows) {
                // A hidden row still advances ry, so the rows below do not jump while it blinks.
                if (BLINK.on() && r.length > 4 && "1".equals(r[4]) && blinkOff) { ry += 22; continue; } /* blinkt */
                float tx = x + 6;
                int icon = Integer.parseInt(r[2]);
                if (ICONS.on() && icon >= 0) {
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(INV);
                    GlStateManager.func_179131_c(1, 1, 1, 1);
                    /* Symbole mit Transparenz brauchen Blending */
                    GlStateManager.func_179147_l();
                    // The sheet holds 8 icons per row of 18 px, starting at v 198. Icon 10 maps to
                    // u 36 and v 216.
                    GUI.func_73729_b((int) x + 4, (int) ry + 1, icon % 8 * 18, 198 + icon / 8 * 18, 18, 18);
                }
                // The text is moved past the icon column whenever icons are on, even if this
                // potion has no icon, so names stay aligned.
                if (ICONS.on()) tx = x + 26;
                // OR-ing in the alpha byte makes the potion colour opaque. Preview rows use -1.
                int col = r.length > 3 ? 0xFF000000 | Integer.parseInt(r[3]) : -1;
                Render.text(r[0], tx, ry + 2, Render.mix(col, -1, 0.45f), true);
                Render.text(r[1], tx, ry + 11, -1, true);
                ry += 22;
            }
        }
    }
}
