/*
 * Draws unlocked achievements as stars in a sky panel, with buttons that filter by region and a
 * card for the hovered or selected star. Layout has three variants: wide (a side column with
 * stacked region buttons and the card), narrow (region buttons in rows of three) and compact (a
 * single region button that cycles). Region buttons use ids from 10: id 10 means all regions, and
 * 11 + ordinal means one region. updateFilters relabels these buttons, and focus() also clears the
 * selection and card. Each frame picks the star under the mouse, falls back to the selected one,
 * and rebuilds the card text only when that star changes.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.general.Constellation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.input.Keyboard;

/** Sternbild der freigeschalteten Erfolge, nach Bereichen filterbar, mit einer Detailkarte zum gewählten Stern. */
public final class ConstellationScreen extends GuiScreen {

    /**
     * Index i here matches region button id 11 + i.
     */
    private static final Constellation.Region[] REGIONS = Constellation.Region.values();

    private final GuiScreen parent;
    /**
     * Opened once on the first layout and kept across resizes.
     */
    private Constellation chart;
    private Constellation.Region focus;
    /**
     * selected comes from clicks and arrow keys; detail is the star whose text the card currently
     * holds.
     */
    private Constellation.Star selected, detail;
    private int x, y, w, h, skyX, skyY, skyW, skyH, detailX, detailY, detailW, detailH;
    private boolean wide, compact;
    private String countText, detailTitle = "", detailMeta = "";
    /**
     * Indexed by region ordinal.
     */
    private final String[] regionLabels = new String[REGIONS.length];
    private List<String> detailLines = Collections.emptyList();

    public ConstellationScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override public void func_73866_w_() {
        if (chart == null) chart = Constellation.open();
        w = Math.min(720, field_146294_l - 16);
        h = Math.min(420, field_146295_m - 16);
        x = (field_146294_l - w) / 2;
        y = (field_146295_m - h) / 2;
        // wide needs a panel at least 560 wide; compact only applies when narrow and under 300
        // tall. An 854×480 screen gives w 720, so the layout is wide.
        wide = w >= 560;
        compact = !wide && h < 300;
        skyX = x + 10;
        // Vertical offsets leave room for the region buttons above the sky in narrow layouts.
        skyY = y + (wide ? 52 : compact ? 68 : 98);
        skyW = w - (wide ? 210 : 20);
        skyH = h - (wide ? 88 : compact ? 124 : 188);
        // Wide puts the card in the side column below the stacked buttons; otherwise it sits under
        // the sky.
        detailX = wide ? x + w - 190 : skyX;
        detailY = wide ? y + 208 : skyY + skyH + 8;
        detailW = wide ? 180 : skyW;
        detailH = wide ? h - 244 : compact ? 18 : 50;
        countText = chart.stars.size() + tr(" Erfolge · Jeder Stern erzählt von deinem Fortschritt",
                " achievements · Every star tells a part of your story");
        // Bereichstitel einmal vorberechnen statt in jedem Frame.
        for (Constellation.Region region : REGIONS) regionLabels[region.ordinal()] = region.title();
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + w - 78, y + 8, 70, 20, tr("Zurück", "Back")));
        GuiButton share = new RoundButton(1, x + w - 130, y + h - 28, 120, 20, tr("Sternbild teilen", "Share star map"));
        // Sharing is disabled while no star exists.
        share.field_146124_l = !chart.stars.isEmpty();
        field_146292_n.add(share);
        // Compact creates only button 10; otherwise REGIONS.length + 1 buttons, one for "all" plus
        // one per region.
        for (int i = 0; i <= (compact ? 0 : REGIONS.length); i++) {
            int bw = wide ? 180 : (w - 28) / 3;
            if (compact) bw = w - 20;
            int bx = wide ? detailX : x + 10 + i % 3 * (bw + 4);
            // Wide stacks buttons 24 px apart in the side column; narrow places them three per
            // row.
            int by = wide ? y + 52 + i * 24 : compact ? y + 42 : y + 48 + i / 3 * 24;
            field_146292_n.add(new RoundButton(10 + i, bx, by, bw, 20, ""));
        }
        updateFilters();
        // Forced so the card is rewrapped for the new width.
        updateDetail(selected, true);
    }

    private void updateFilters() {
        for (GuiButton b : field_146292_n) {
            // Skips the Back (0) and Share (1) buttons.
            if (b.field_146127_k < 10) continue;
            // Id 10 gives r = -1, i.e. all regions.
            int r = b.field_146127_k - 11;
            Constellation.Region region = r < 0 ? null : REGIONS[r];
            // The single compact button shows the current focus.
            if (compact) region = focus;
            // Bold marks the active filter, and the count of stars is appended.
            b.field_146126_j = (focus == region ? "§l" : "") + (compact ? tr("Bereich: ", "Region: ") : "")
                    + (region == null ? tr("Alle", "All") : region.shortTitle()) + " · " + chart.count(region);
        }
    }

    private void focus(Constellation.Region region) {
        focus = region;
        // Selection is cleared because it may lie outside the new region.
        selected = null;
        updateFilters();
        updateDetail(null, true);
    }

    @Override protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (b.field_146127_k == 1) chart.share();
        else if (compact && b.field_146127_k == 10) cycleRegion(1);
        else if (b.field_146127_k >= 10) focus(b.field_146127_k == 10 ? null : REGIONS[b.field_146127_k - 11]);
    }

    @Override protected void func_73864_a(int mx, int my, int button) throws IOException {
        super.func_73864_a(mx, my, button);
        // Only left clicks inside the sky change the selection, replacing it with whatever pick
        // returns there.
        if (button == 0 && mx >= skyX && mx < skyX + skyW && my >= skyY && my < skyY + skyH)
            selected = pick(mx, my);
    }

    @Override protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else if (key == Keyboard.KEY_LEFT || key == Keyboard.KEY_RIGHT)
            selected = chart.next(selected, focus, key == Keyboard.KEY_LEFT ? -1 : 1);
        else if (key == Keyboard.KEY_TAB) cycleRegion(func_146272_n() ? -1 : 1);
    }

    private void cycleRegion(int direction) {
        // Index 0 is "all" and i + 1 is REGIONS[i]. floorMod wraps both ways, so stepping back
        // from "all" reaches the last region.
        int index = focus == null ? 0 : focus.ordinal() + 1;
        index = Math.floorMod(index + direction, REGIONS.length + 1);
        focus(index == 0 ? null : REGIONS[index - 1]);
    }

    @Override public boolean func_73868_f() { return false; }

    private Constellation.Star pick(int mx, int my) {
        // Uses the same inner rectangle as the draw call, so hit testing matches the drawn stars.
        return ConstellationView.pick(chart, skyX + 10, skyY + 8, skyW - 20, skyH - 16, mx, my, focus);
    }

    private void updateDetail(Constellation.Star star, boolean force) {
        // When not forced, an unchanged star skips rewrapping, which otherwise would run every
        // frame.
        if (!force && detail == star) return;
        detail = star;
        if (star == null) {
            detailTitle = focus == null ? tr("Deine Sternkarte", "Your star map") : focus.title();
            detailMeta = tr("Klick / Pfeile: Stern wählen", "Click / arrows: select a star");
            detailLines = Render.wrap(tr("Jeder freigeschaltete Erfolg wird ein Stern. Tab wechselt den Bereich.",
                    "Each unlocked achievement becomes a star. Tab switches regions."), detailW - 20);
        } else {
            detailTitle = star.achievement.title();
            // The tier selects one of five labels in either language.
            detailMeta = star.region.shortTitle() + " · " + tr((new String[] { "Bronze", "Silber", "Gold", "Diamant", "Geheim" })[star.achievement.tier],
                    (new String[] { "Bronze", "Silver", "Gold", "Diamond", "Secret" })[star.achievement.tier]);
            detailLines = Render.wrap(star.achievement.text(), detailW - 20);
        }
    }

    @Override public void func_73863_a(int mx, int my, float part) {
        Constellation.Star hover = pick(mx, my);
        // Hovering overrides the selection for the card without changing selected.
        Constellation.Star active = hover != null ? hover : selected;
        updateDetail(active, false);
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, h, 12, 248);
        Theme.title(tr("Dein Sternbild", "Your constellation"), x + 12, y + 12, 1.2f);
        Render.text(Render.trim(countText, w - 24), x + 12, y + 33, 0xFFB3BFD1, false);

        Theme.box(skyX, skyY, skyW, skyH, 8, Theme.field());
        // 64 faint dots placed by fixed modular steps, so they stay put between frames; every
        // seventh dot is larger and brighter.
        for (int i = 0; i < 64; i++) {
            float sx = skyX + 8 + (i * 73 + 19) % 997 / 997f * (skyW - 16);
            float sy = skyY + 8 + (i * 137 + 43) % 991 / 991f * (skyH - 16);
            Render.circle(sx, sy, i % 7 == 0 ? 0.7f : 0.4f, Render.withAlpha(0xFFB3BFD1, i % 7 == 0 ? 70 : 30));
        }
        ConstellationView.draw(chart, skyX + 10, skyY + 8, skyW - 20, skyH - 16, Design.animations(), 1, focus, active);
        // Region labels only fit when the sky is at least 150 tall. A label goes above its region
        // point when y < 0.6, otherwise below.
        if (skyH >= 150)
            for (Constellation.Region region : REGIONS)
                if (chart.count(region) != 0 && (focus == null || focus == region))
                    Render.centered(regionLabels[region.ordinal()],
                            skyX + 10 + region.x * (skyW - 20),
                            skyY + 8 + (region.y < 0.6f ? region.y - 0.25f : region.y + 0.21f) * (skyH - 16),
                            region.rgb);
        // Ohne einzigen freigeschalteten Stern im Bereich keinen leeren Himmel stehen lassen.
        if (chart.count(focus) == 0)
            Render.centered(tr("Hier entstehen deine Sterne", "Your stars will grow here"),
                    skyX + skyW / 2f, skyY + skyH / 2f - 5, 0xFFF4F6FB);

        Theme.box(detailX, detailY, detailW, detailH, 8, Theme.card());
        // A compact card has room only for the title.
        Render.text(Render.trim(detailTitle, detailW - 20), detailX + 10, detailY + (compact ? 5 : 9), 0xFFF4F6FB, false);
        if (!compact) Render.text(Render.trim(detailMeta, detailW - 20), detailX + 10, detailY + 24, 0xFFB3BFD1, false);
        // Lines stop before overflowing the card; with detailH 176 that is 11 lines.
        if (wide)
            for (int i = 0; i < detailLines.size() && 42 + i * 12 < detailH - 10; i++)
                Render.text(Render.trim(detailLines.get(i), detailW - 20), detailX + 10, detailY + 42 + i * 12, 0xFFB3BFD1, false);
        Render.text(Render.trim(tr("Klick / Pfeile: Stern · Tab: Bereich", "Click / arrows: star · Tab: region"), w - 156),
                x + 12, y + h - 22, 0xFFB3BFD1, false);
        // super draws the buttons first so the region dots land on top of them.
        super.func_73863_a(mx, my, part);
        for (GuiButton b : field_146292_n)
            if (b.field_146127_k > 10)
                Render.circle(b.field_146128_h + 8, b.field_146129_i + 10, 2, Render.opaque(REGIONS[b.field_146127_k - 11].rgb));
        // Narrow layouts don't show the description in the card, so it appears as a tooltip while
        // hovering.
        if (!wide && hover != null) func_146283_a(detailLines, mx, my);
    }
}
