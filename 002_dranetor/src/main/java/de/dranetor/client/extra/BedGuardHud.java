/*
 * HUD panel with a title row showing the distance to the bed and a status line built from
 * BedGuard's state. It is drawn only when the module and its HUD switch are on, mc.field_71462_r
 * is null, a bed has been found and Bedwars.inGame holds. In preview mode it shows fixed sample
 * values (OK, 24 blocks, 31 m), so the element can be placed without a game running. During ALERT
 * the colours turn red and orange, and the background blinks.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.BedGuardModule;

import net.minecraft.client.Minecraft;

/** HUD: Zustand deines Betts (sicher / Abbau / weg / außer Hörweite). */
public final class BedGuardHud extends HudElement {

    public BedGuardHud() {
        super("bedguard", "Bett-Status", 0.08f, 0.35f, 0, 0);
    }

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        return BedGuardModule.ENABLED.on() && BedGuardModule.HUD.on() && mc.field_71462_r == null
                && BedGuard.get().state() != BedGuard.State.NONE && Bedwars.inGame(mc);
    }

    @Override public boolean isEditable() { return BedGuardModule.ENABLED.on() && BedGuardModule.HUD.on(); }

    /**
     * Preview forces OK; the default branch covers OK and NONE, although NONE is never drawn
     * because shouldRender excludes it.
     */
    private static String line(boolean preview) {
        BedGuard g = BedGuard.get();
        BedGuard.State s = preview ? BedGuard.State.OK : g.state();
        switch (s) {
            case ALERT: return "§c§lWird abgebaut! §r§7(-" + g.lost() + ")";
            case GONE:  return "§7Bett weg";
            case FAR:   return "§8Außer Hörweite";
            default:    return "§aSicher §8(" + (preview ? 24 : g.defense()) + " Blöcke)";
        }
    }

    private static String dist(boolean preview) {
        double d = preview ? 31 : BedGuard.get().distance();
        // distance() returns -1 when there is no bed or player, which gives an empty label.
        return d < 0 ? "" : Math.round(d) + " m";
    }

    @Override public boolean hasBackground() { return true; }
    @Override public int width(boolean preview) {
        // Takes the wider of two rows: the title plus distance with 16 px of gap, or the status
        // line plus 14 px of padding.
        return Math.max(Render.width("Bett") + Render.width(dist(preview)) + 16, Render.width(line(preview)) + 14);
    }
    @Override public int height(boolean preview) { return 24; }

    @Override
    public void render(float x, float y, boolean preview) {
        boolean alert = !preview && BedGuard.get().state() == BedGuard.State.ALERT;
        int w = width(preview);
        int bg = 0xFF0E0E13;
        int accent = alert ? 0xFFEF4444 : Theme.accent(), accent2 = alert ? 0xFFF97316 : Theme.accent2();
        // Toggles the background every 300 ms while the alarm is active.
        if (alert && System.currentTimeMillis() / 300 % 2 == 0) bg = 0xFF5A1414;

        // The background is more opaque during an alarm (200) than otherwise (170).
        panel(x, y, w, 24, Theme.r(5), bg(bg, alert ? 200 : 170));
        Render.accentBar(x, y, w, 24, Theme.r(5), accent, accent2);

        Render.text("§lBett", x + 7, y + 3, 0xFFFFFFFF, true);
        String d = dist(preview);
        Render.text(d, x + w - 5 - Render.width(d), y + 3, 0xFF9A9CAA, true);
        Render.text(line(preview), x + 7, y + 13, 0xFFFFFFFF, true);
    }
}
