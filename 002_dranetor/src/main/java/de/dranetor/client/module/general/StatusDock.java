/*
 * Draws one HUD line joining the dock texts of the enabled SimpleHudModule entries, in the order
 * of SimpleHudModule.DOCK, on a background panel. parts builds a list of entries, each holding
 * text, module and measured width, and stores the total width alongside. shouldRender, width and
 * render all call parts, so they share one cache. The cache is rebuilt when the preview flag or
 * HudManager.frameId changes, or after 50 ms.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.HudManager;
import de.dranetor.client.gui.Render;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Die HUD-Statuszeile: fasst die aktivierten Dock-Anzeigen zu EINER Zeile
 * zusammen; Details in Klammern werden dabei weggelassen.
 */
public final class StatusDock extends HudElement {

    /**
     * Its width is measured on each parts rebuild and added once between neighbouring entries.
     */
    private static final String SEP = "  \u00a78\u00b7  ";
    /**
     * Removes each parenthesised part together with the whitespace and formatting codes before it,
     * e.g. "Kills 5 §7(+2)" becomes "Kills 5".
     */
    private static final Pattern DETAILS
            = Pattern.compile("\\s*(\u00a7.)*\\([^)]*\\)");

    public StatusDock() {
        super("statusdock", "Statuszeile", 0f, 0.006f, 4, 0);
    }

    @Override
    public boolean hasBackground() { return true; } // echtes Panel

    private List<Object[]> parts(boolean preview) {
        long now = System.nanoTime();
        long frame = HudManager.frameId();
        // The cache is reused only for the same preview flag and frame and while it is younger
        // than 50 000 000 ns (50 ms).
        if (cached != null && cachedPreview == preview && cachedFrame == frame
                && now - cachedAt < 50_000_000L) return cached;
        List<Object[]> out = new ArrayList<>();
        int width = 0;
        int separator = Render.width(SEP);
        boolean any = false;
        // any is true when at least one dock module is enabled. In preview with none enabled,
        // every dock module is listed so the editor still shows content.
        for (SimpleHudModule m : SimpleHudModule.ALL)
            any |= SimpleHudModule.DOCK.contains(m.id) && m.isEnabled();
        // Reihenfolge aus DOCK; in der Vorschau ohne aktive Anzeige werden alle gezeigt
        for (String id : SimpleHudModule.DOCK)
            for (SimpleHudModule m : SimpleHudModule.ALL) {
                if (!m.id.equals(id) || !(m.isEnabled() || preview && !any)) continue;
                List<String> l = m.dockLines(preview);
                if (l == null || l.isEmpty()) continue;
                String text = DETAILS.matcher(String.join(" ", l)).replaceAll("").trim();
                int textWidth = Render.width(text);
                // Separator width counts only from the second entry on: widths 40 and 30 with a
                // separator of 12 give 82, and cachedWidth becomes 94.
                width += textWidth + (out.isEmpty() ? 0 : separator);
                out.add(new Object[]{text, m, textWidth});
            }
        cached = out; cachedPreview = preview; cachedFrame = frame; cachedAt = now;
        // The 12 covers 6 px of padding on each side, matching the x + 6 start in render; 20 is
        // the floor.
        cachedWidth = Math.max(20, width + 12);
        return cached;
    }

    private List<Object[]> cached;
    private boolean cachedPreview;
    private long cachedFrame = -1, cachedAt;
    private int cachedWidth;

    @Override
    public boolean shouldRender() {
        Minecraft mc = Minecraft.func_71410_x();
        // Also hidden when parts(false) is empty, so an enabled dock with no text draws no empty
        // panel.
        return ClientModule.HUD_DOCK.on() && mc.field_71439_g != null
                && !mc.field_71474_y.field_74330_P && !parts(false).isEmpty();
    }

    @Override
    public boolean isEditable() { return ClientModule.HUD_DOCK.on(); }

    @Override
    public int width(boolean preview) {
        // Called for its side effect: cachedWidth is only set inside parts.
        parts(preview); // aktualisiert
        return cachedWidth;
    }

    @Override
    public int height(boolean preview) { return 14; }

    @Override
    public void render(float x, float y, boolean preview) {
        List<Object[]> p = parts(preview);
        panel(x, y, width(preview), height(preview), 5, bg(150));
        float tx = x + 6, ty = y + 3;
        for (int i = 0; i < p.size(); i++) {
            if (i > 0) {
                Render.text(SEP, tx, ty, 0xFFFFFFFF, true);
                tx += Render.width(SEP);
            }
            String s = (String) p.get(i)[0];
            SimpleHudModule m = (SimpleHudModule) p.get(i)[1];
            Render.text(s, tx, ty, m.dockColor(), true);
            // Advances by the width stored in the entry instead of measuring the text again.
            tx += (int) p.get(i)[2];
        }
    }
}
