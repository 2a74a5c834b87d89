/*
 * Draws a keystroke widget: the movement keys in a three-wide block, an optional row of two mouse
 * buttons showing labels or click rates, and an optional flat space bar. The module holds static
 * settings and presets and registers the nested Hud. Hud's width and height are derived from SIZE
 * and the enabled rows, so the layout in render fits the box it reports. render places each key
 * and calls key, which decides the pressed state, eases it through the shared Anim, and then draws
 * in one of three styles: the reliable design, the minimal style or the default panel. A static
 * demo predicate, when set, overrides real input.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Clicks;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Anim;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.MenuKit;
import de.dranetor.client.gui.menu.ReliableHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/** Keystrokes overlay: the WASD block with key-press animation, optional mouse buttons + CPS
 *  and a space row. A static {@link #demo(Predicate)} hook lets callers force-press chosen
 *  keys so the widget is previewable without input. */
public final class Keystrokes extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Side length of one key in pixels; s() truncates the value to an int.
     */
    static final SliderSetting SIZE = new SliderSetting("keySize", "Tastengröße", 14, 32, 1, 22);
    static final BoolSetting CPS = new BoolSetting("showCps", "CPS in den Maustasten", true);
    static final BoolSetting SPACE = new BoolSetting("space", "Leertaste", true);
    static final BoolSetting MOUSE = new BoolSetting("mouse", "Maustasten", true);

    /** When set, keys render pressed iff this predicate matches. */
    private static Predicate<KeyBinding> demo;
    /**
     * Passing null restores real input; the field is static, so the override reaches every Hud
     * instance.
     */
    public static void demo(Predicate<KeyBinding> predicate) { demo = predicate; }

    public Keystrokes() {
        super("keystrokes", "Keystrokes",
                "Zeigt WASD, Maustasten (mit CPS) und Leertaste", Category.HUD);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        about("Zeigt am Bildschirmrand, welche Tasten du gerade drückst – W, A, S, D, Maus und Leertaste. Gut für Videos und um dein eigenes Spiel zu prüfen.");
        add(SIZE.suffix(" px").explain("basic",
                "Wie groß die Tasten sind.",
                "Größere Tasten sind besser lesbar, nehmen aber mehr Platz am Bildschirmrand ein.",
                "Zum Spielen reichen 18–22 px, für Videos und Streams nimm 26 px oder mehr.", "OPTIK"));
        add(MOUSE.explain("basic",
                "Zeigt die linke und rechte Maustaste.",
                "Unter W A S D erscheint eine Reihe für die Maustasten, die beim Klicken aufleuchtet.",
                "An lassen, wenn du deine Klicks sehen oder Zuschauern zeigen willst.", "OPTIK", "KAMPF"));
        add(SPACE.explain("basic",
                "Zeigt die Leertaste.",
                "Ganz unten erscheint ein flacher Balken, der bei jedem Sprung aufleuchtet.",
                "Praktisch, um Sprünge beim Brückenbauen zu zeigen; sonst kannst du sie weglassen.", "OPTIK"));
        // CPS is listed as a sub-setting that shows only while MOUSE is on.
        add(CPS.visibleIf(MOUSE::on).sub().requires(MOUSE).explain("beh",
                "Zeigt deine Klicks pro Sekunde in den Maustasten.",
                "Statt LMB und RMB steht in den Maustasten, wie oft du pro Sekunde klickst.",
                "Hilft beim Üben von Klick-Techniken; wer es ruhiger mag, schaltet es aus.", "KAMPF"));
        preset("Standard", "Alles, was man meistens braucht", SIZE, 22.0, MOUSE, true, CPS, true, SPACE, true);
        preset("Minimal", "Klein und unauffällig", SIZE, 16.0, MOUSE, false, CPS, false, SPACE, false);
        preset("Streamer", "Groß und gut sichtbar für Zuschauer", SIZE, 30.0, MOUSE, true, CPS, true, SPACE, true);
        addHud(new Hud());
    }

    /** The HUD element that draws the keys; this module carries its settings. */
    private static final class Hud extends HudElement {
        /**
         * Shared by all keys; render calls frame() once per draw before key() calls to() with each
         * binding.
         */
        private final Anim anim = new Anim();

        Hud() { super("keystrokes", "Keystrokes", 0.06f, 0.75f, 0, 0); }

        @Override
        public boolean shouldRender() { return ON.on() && GameHudModules.hudVisible(); }

        @Override
        public boolean isEditable() { return ON.on(); }

        @Override
        public boolean hasBackground() { return true; }

        private static int s() { return (int) SIZE.value(); }

        /**
         * Three keys plus two 2 px gaps: with s = 22 that is 70.
         */
        @Override
        public int width(boolean preview) { return s() * 3 + 4; }

        @Override
        public int height(boolean preview) {
            // Two key rows plus a gap; the mouse row adds s + 2 and the space row adds half a key
            // plus 2, so with s = 22 and both on the height is 46 + 24 + 13 = 83.
            int h = s() * 2 + 2;
            if (MOUSE.on()) h += s() + 2;
            if (SPACE.on()) h += s() / 2 + 2;
            return h;
        }

        @Override
        public void render(float x, float y, boolean preview) {
            anim.frame();
            Minecraft mc = Minecraft.func_71410_x();
            int s = s(), g = 2;
            boolean reliable = Design.reliable();
            // In the reliable design one grouped background is drawn behind the whole widget
            // before any key.
            if (reliable) ReliableHud.group(x, y, width(preview), height(preview), bg(0xFF171717, 190));
            key(mc.field_71474_y.field_74351_w, null, x + s + g, y, s, s, preview);                // W
            float r2y = y + s + g;
            key(mc.field_71474_y.field_74370_x, null, x, r2y, s, s, preview);                      // A
            key(mc.field_71474_y.field_74368_y, null, x + s + g, r2y, s, s, preview);              // S
            key(mc.field_71474_y.field_74366_z, null, x + (s + g) * 2, r2y, s, s, preview);        // D
            float ny = r2y + s + g;
            if (MOUSE.on()) {
                // mw = (3s + g) / 2, so two buttons and one gap span 3s + 2g exactly: with s = 22,
                // mw = 34 and 34 + 2 + 34 = 70, matching width.
                float mw = (3 * s + 2 * g - g) / 2f;
                // In the reliable design the label is just "CPS" and key() fetches the count
                // itself; otherwise the count is built into the label here.
                key(mc.field_71474_y.field_74312_F, CPS.on() ? (reliable ? "CPS"
                        : Clicks.get().left() + " CPS") : "LMB", x, ny, mw, s, preview);
                key(mc.field_71474_y.field_74313_G, CPS.on() ? (reliable ? "CPS"
                        : Clicks.get().right() + " CPS") : "RMB", x + mw + g, ny, mw, s, preview);
                ny += s + g;
            }
            // The space bar spans the full width at half a key's height; the "—" label makes key
            // drawing render a bar instead of text.
            if (SPACE.on()) key(mc.field_71474_y.field_74314_A, "—", x, ny, 3 * s + 2 * g, s / 2f, preview);
        }

        /**
         * t is the eased press progress from key(): 0 when up, 1 when fully down.
         */
        private void minimalKey(KeyBinding kb, String label, float x, float y, float w, float h, float t) {
            int acc = Theme.accent();
            // Hairline border that shifts to the accent colour as the key is pressed, plus a
            // small accent underline while down.
            MenuKit.border(x, y, w, h, Theme.r(4), 0.6f,
                    Render.mix(Render.withAlpha(0xFFFFFF, 60), Render.withAlpha(acc, 200), t));
            // With no label, the bound key's name is shown; a key code of 0 or below shows "?".
            String text = label != null ? label
                    : (kb.func_151463_i() > 0 ? Keyboard.getKeyName(kb.func_151463_i()) : "?");
            int c = Render.mix(0xFFE5E7EB, acc, t);
            if ("—".equals(text)) {
                Render.rounded(x + w / 2 - 12, y + h / 2 - 0.75f, 24, 1.5f, 0.75f, c);
                return;
            }
            // Text wider than the key minus 4 px of padding is drawn at 75 % scale; there is no
            // smaller step.
            float sc = Render.width(text) > w - 4 ? .75f : 1f;
            // Centred horizontally by half the scaled width and raised 4 scaled pixels from the
            // vertical centre.
            Render.textScaled(text, x + w / 2 - Render.width(text) * sc / 2,
                    y + h / 2 - 4 * sc, sc, c, true);
            // The underline appears only past t = 0.02, and its alpha follows t: t = 0.5 gives
            // round(127.5) = 128.
            if (t > 0.02f) Render.rounded(x + w / 2 - 5, y + h - 2.5f, 10, 1.2f, 0.6f,
                    Render.withAlpha(acc, Math.round(255 * t)));
        }

        private void key(KeyBinding kb, String label, float x, float y, float w, float h, boolean preview) {
            // demo wins even in preview; without it, preview always shows keys up, and live play
            // reads func_151470_d.
            boolean down = demo != null ? demo.test(kb) : (!preview && kb.func_151470_d());
            // All colour mixing below uses t, which runs from 0 when up to 1 when down.
            float t = anim.to(kb, down ? 1f : 0f, 22f);                              // smooth press/release
            if (Design.reliable()) {
                String text = label != null ? label
                        : (kb.func_151463_i() > 0 ? Keyboard.getKeyName(kb.func_151463_i()) : "?");
                Minecraft mc = Minecraft.func_71410_x();
                // cps stays -1 unless the text is exactly "CPS"; then the field_74312_F binding
                // gets the left count and any other binding gets the right count.
                int cps = !"CPS".equals(text) ? -1
                        : (kb == mc.field_71474_y.field_74312_F ? Clicks.get().left() : Clicks.get().right());
                // The fill blends from the darker to the lighter bg() shade as t rises.
                int fill = Render.mix(bg(0xFF202020, 205), bg(0xFF4A4A4A, 235), t);
                ReliableHud.key(text, cps, x, y, w, h, fill, t, scale());
                return;
            }
            if (Render.minimal()) {
                minimalKey(kb, label, x, y, w, h, t);
                return;
            }
            boolean v = Render.vanilla();
            int pressed = v ? Render.withAlpha(0xFFFFFFFF, 200)      // white fill when down
                    : Render.withAlpha(Theme.accent(), 200);         // accent fill when down
            panel(x, y, w, h, Theme.r(4), Render.mix(bg(140), pressed, t));
            String text = label != null ? label
                    : (kb.func_151463_i() > 0 ? Keyboard.getKeyName(kb.func_151463_i()) : "?");
            if ("—".equals(text)) {                  // space bar: glyph as a filled bar, contrast by state
                // In vanilla style the bar fades from white to black as the fill turns white;
                // otherwise it goes from light grey to white.
                Render.rounded(x + w / 2 - 12, y + h / 2 - 0.5f, 24, 1.5f, 0.75f,
                        v ? Render.mix(0xFFFFFFFF, 0xFF000000, t) : Render.mix(0xFFDDDDDD, 0xFFFFFFFF, t));
                return;
            }
            // The same 75 % shrink rule as in minimalKey.
            float sc = Render.width(text) > w - 4 ? .75f : 1f;
            if (v) {
                // Light label when up, dark once it sits on the white pressed fill; shadow only while mostly up.
                Render.textScaled(text, x + w / 2 - Render.width(text) * sc / 2,
                        y + h / 2 - 4 * sc, sc, Render.mix(0xFFFFFFFF, 0xFF000000, t), t < 0.5f);
            } else {
                // Outside vanilla style the label only brightens from near-white to white, so it
                // stays readable on the accent fill.
                Render.textScaled(text, x + w / 2 - Render.width(text) * sc / 2,
                        y + h / 2 - 4 * sc, sc, Render.mix(0xFFEEEEEE, 0xFFFFFFFF, t));
            }
        }
    }
}
