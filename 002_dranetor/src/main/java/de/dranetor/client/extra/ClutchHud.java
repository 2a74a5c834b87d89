/*
 * Shows the report for ClutchTracker's last counted attempt for SHOW_SECONDS after
 * ClutchTracker.finish calls show(). progress() turns the time since show() into a 0–1 fraction.
 * shouldRender hides the panel once the fraction reaches 1, and render uses it to fade in over the
 * first 8% and out over the last 15%. Its lines come from ClutchTracker.summary, ClutchTracker.tip
 * and the tracker's counters, with a fixed sample in preview. The accent colour follows whether
 * the attempt was saved.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.module.ClutchModule;

import net.minecraft.client.Minecraft;

/** Zeigt nach einem Clutch-Versuch ein Coaching-Panel: wie lief es, ein konkreter Tipp, Quote. */
public final class ClutchHud extends HudElement {

    /**
     * Stays 0 until the first counted attempt, which keeps the panel hidden.
     */
    private static long shownAt;

    public ClutchHud() {
        super("clutch", "Clutch-Ergebnis", 0.5f, 0.2f, 0, 0);
    }

    static void show() { shownAt = System.currentTimeMillis(); }

    /**
     * For example, SHOW_SECONDS 5 and 2.5 s since show() give 0.5.
     */
    private static float progress() {
        double ms = ClutchModule.SHOW_SECONDS.value() * 1000.0;
        return (System.currentTimeMillis() - shownAt) / (float) ms;
    }

    @Override
    public boolean shouldRender() {
        if (!ClutchModule.ENABLED.on() || !ClutchModule.HUD.on()) return false;
        ClutchTracker t = ClutchTracker.get();
        return t.last != null && shownAt > 0 && progress() < 1f
                && Minecraft.func_71410_x().field_71462_r == null;
    }

    @Override public boolean isEditable() { return ClutchModule.ENABLED.on() && ClutchModule.HUD.on(); }
    @Override public boolean hasBackground() { return true; }

    /**
     * Returns three lines when tip() gives advice and two when it returns null. The average
     * reaction uses integer millisecond division, and it is left out while no attempt has a
     * placement.
     */
    private static String[] lines(boolean preview) {
        if (preview) return new String[]{
                "§a✔ Clutch geschafft! §7Blöcke in der Hand: §f0,18 s §8· §7erster Block: §f0,41 s",
                "§7Quote §f7/9 §8· §7Ø Reaktion §f0,52 s"
        };
        ClutchTracker t = ClutchTracker.get();
        String tip = ClutchTracker.tip(t.last);
        String stats = "§7Quote §f" + t.saves + "/" + t.attempts
                + (t.reactionCount > 0 ? " §8· §7Ø Reaktion §f" + ClutchTracker.sec(t.reactionSum / t.reactionCount) : "");
        return tip == null
                ? new String[]{ClutchTracker.summary(t.last), stats}
                : new String[]{ClutchTracker.summary(t.last), "§e" + tip, stats};
    }

    @Override public int width(boolean preview) {
        int w = 0;
        for (String l : lines(preview)) w = Math.max(w, Render.width(l));
        // Text width is capped at 320 px; render trims any longer line to fit.
        return Math.min(w, 320) + 14;
    }
    /**
     * Each line takes 10 px, plus 6 px of padding.
     */
    @Override public int height(boolean preview) { return lines(preview).length * 10 + 6; }

    @Override
    public void render(float x, float y, boolean preview) {
        float p = preview ? 0.5f : progress();
        // For example, p = 0.04 gives alpha 0.5, p = 0.925 also gives 0.5, and the preview's 0.5
        // gives full opacity.
        float a = p < 0.08f ? p / 0.08f : p > 0.85f ? (1 - p) / 0.15f : 1f;
        float old = Render.alpha;
        // Render.alpha is shared drawing state, so it is scaled here and restored in finally even
        // if drawing throws.
        Render.alpha = old * Math.max(0f, Math.min(1f, a));
        try {
            String[] l = lines(preview);
            int w = width(preview), h = l.length * 10 + 6;
            // The preview always uses the success colour.
            boolean ok = preview || ClutchTracker.get().last.saved;
            panel(x, y, w, h, Theme.r(5), bg(200));
            int okCol = SignalColors.of(ok);
            Render.accentBar(x, y, w, h, Theme.r(5), okCol, okCol);
            for (int i = 0; i < l.length; i++)
                Render.text(Render.trim(l[i], w - 12), x + 7, y + 4 + i * 10, 0xFFFFFFFF, true);
        } finally {
            Render.alpha = old;
        }
    }
}
