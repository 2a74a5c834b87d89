/*
 * Shows a full-screen radial picker over a list of labels, eight entries per page. Each draw
 * recomputes the hovered absolute index from the mouse angle around the screen centre. The tick
 * callback finishes once the bound key is released, and a left click also finishes. finish closes
 * the menu and then passes the hovered index to onPick; with nothing hovered, or after a right
 * click or Esc, it returns to the parent instead. Arrow keys and the mouse wheel page through the
 * labels.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;

import java.io.IOException;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Radial selector: releasing the key or clicking picks the hovered entry, Esc or right-click cancels. */
public final class RadialMenu extends GuiScreen {
    private final KeyBinding key;
    private final GuiScreen parent;
    private final String title;
    private final java.util.List<String> labels;
    private final IntConsumer onPick;
    /**
     * Opening time, used both for the release grace period and for the fade-in.
     */
    private final long opened = System.currentTimeMillis();
    /**
     * An absolute index into labels, with the page offset included, or -1 when nothing is hovered.
     */
    private int selected = -1;
    private int page;
    private static final int PAGE_SIZE = 8;

    /** {@code key == null} → manual mode: no release detection, esc to close. */
    public RadialMenu(KeyBinding key, String title, java.util.List<String> labels, IntConsumer onPick) {
        this(key, title, labels, onPick, /*parent*/null);
    }

    /** Returns to {@code parent} when cancelled. */
    public RadialMenu(KeyBinding key, String title, java.util.List<String> labels, IntConsumer onPick,
                      GuiScreen parent) {
        this.parent = parent;
        this.key = key; this.title = title; this.labels = labels; this.onPick = onPick;
    }

    @Override
    public boolean func_73868_f() { return false; }

    private boolean keyHeld() {
        if (key == null) return true; // manual mode: stays open until picked or cancelled
        int code = key.func_151463_i();
        // An unbound key (code 0) counts as released, so the menu closes after the grace period.
        if (code == 0) return false;
        // Negative codes are mouse buttons offset by 100; example: -99 checks mouse button 1.
        return code < 0 ? Mouse.isButtonDown(code + 100) : Keyboard.isKeyDown(code);
    }

    @Override
    public void func_73876_c() { // closes once the key has been released
        // A release closes the menu only after at least 80 ms have passed since it opened.
        if (!keyHeld() && System.currentTimeMillis() - opened > 80) finish();
    }

    private void finish() {
        int pick = selected;
        // The screen changes before onPick runs, so a screen that the callback opens is not
        // replaced afterwards.
        field_146297_k.func_147108_a(pick >= 0 ? null : parent); // no selection returns to the parent
        if (pick >= 0) onPick.accept(pick);
    }

    @Override
    protected void func_73864_a(int x, int y, int button) {
        // A left click finishes with the index hovered in the last drawn frame.
        if (button == 0) finish();            // Klick = auswählen
        else if (button == 1) { selected = -1; field_146297_k.func_147108_a(parent); }
    }

    @Override
    protected void func_73869_a(char typed, int key) {
        if (key == Keyboard.KEY_RIGHT || key == Keyboard.KEY_LEFT) changePage(key == Keyboard.KEY_RIGHT ? 1 : -1);
        else if (key == Keyboard.KEY_ESCAPE) { selected = -1; field_146297_k.func_147108_a(parent); }
    }

    private void changePage(int direction) {
        // Pages use ceiling division: 17 labels make 3 pages, and stepping back from page 0 gives
        // (0 - 1 + 3) % 3 = 2.
        int pages = (labels.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (pages > 1) {
            page = (page + direction + pages) % pages;
            selected = -1;
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Scrolling down goes to the next page and scrolling up to the previous one.
        if (wheel != 0) changePage(wheel < 0 ? 1 : -1);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // Drawing errors are logged, and alpha is reset in finally so other rendering is not left
        // faded.
        try {
            draw(mx, my);
        } catch (Throwable throwable) {
            BwLog.LOG.error("Fehler beim Auswahlrad", throwable);
        } finally {
            Render.alpha = 1;
        }
    }

    private void draw(int mx, int my) {
        float cx = field_146294_l / 2f, cy = field_146295_m / 2f;
        int offset = page * PAGE_SIZE;
        int count = Math.min(PAGE_SIZE, labels.size() - offset);
        // An empty page draws nothing and leaves selected unchanged.
        if (count == 0) return;
        double step = Math.PI * 2 / count;
        float dx = mx - cx, dy = my - cy;
        if (dx * dx + dy * dy > 14 * 14) { // aim only outside the center hub
            // atan2(dx, -dy) is 0 straight up and grows clockwise; adding step/2 centres each
            // sector on its label, so with 4 entries 40° picks 0, 50° picks 1 and 350° wraps via %
            // to 0.
            double angle = Math.atan2(dx, -dy);
            if (angle < 0) angle += Math.PI * 2;
            selected = offset + (int) Math.floor((angle + step / 2) / step) % count;
        } else {
            selected = -1;
        }

        // The menu fades in over the first 100 ms.
        Render.alpha = Math.min(1, (System.currentTimeMillis() - opened) / 100f);
        int ac = Theme.accent();
        float radius = count > PAGE_SIZE ? 78 : 64;
        Render.circle(cx, cy, radius + 28, Render.withAlpha(0x000000, 110));
        Render.circle(cx, cy, 20, Render.withAlpha(0xFF101016, 230));
        Render.circle(cx, cy, 3, ac);

        for (int i = 0; i < count; i++) {
            // Labels use the same clockwise-from-top angles as the hover test, so sector i lines
            // up with label i.
            double angle = i * step;
            float lx = cx + (float) Math.sin(angle) * radius;
            float ly = cy - (float) Math.cos(angle) * radius;
            String label = Render.trim(Lang.t(labels.get(offset + i)), 90);
            float w = Render.width(label) + 14;
            boolean sel = offset + i == selected;
            if (sel) {
                Render.glow(lx - w / 2, ly - 9, w, 18, 6, 5, ac, 120);
                Render.rounded(lx - w / 2, ly - 9, w, 18, 6, ac, Theme.accent2());
            } else {
                Render.rounded(lx - w / 2, ly - 9, w, 18, 6, Render.withAlpha(0xFF15151C, 235));
            }
            Render.textCentered(label, lx, ly - 4, sel ? 0xFFFFFFFF : 0xFFC9CAD4);
        }

        Render.textCentered("§f§l" + Lang.t(title), cx, cy - radius - 44, 0xFFFFFFFF);
        // Manual mode shows the click hint; otherwise the hint depends on whether a direction is
        // currently hovered.
        String hint = key == null ? Lang.t("Klicken = abspielen · Esc = schließen")
                : selected < 0 ? Lang.t("§7Richtung wählen · loslassen = auswählen")
                : Lang.t("§fLoslassen = auswählen");
        Render.textCentered(hint, cx, cy + radius + 38, 0xFFB3BFD1);
        // The page counter appears only when the labels need more than one page.
        if (labels.size() > PAGE_SIZE)
            Render.textCentered((page + 1) + " / " + ((labels.size() + PAGE_SIZE - 1) / PAGE_SIZE)
                    + " · " + Lang.t("Mausrad oder Pfeiltasten"), cx, cy + radius + 54, 0xFFB3BFD1);
    }
}
