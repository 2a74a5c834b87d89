/*
 * Shows a modal progress window for the running StudioExport and swaps its buttons once the export
 * stops. The drawing method reads the status text, progress and silent scene count from
 * StudioExport on every call. func_73876_c compares StudioExport.active() with the current button
 * count and calls func_73866_w_ to rebuild the buttons when they no longer match. While the export
 * is active there is only a cancel button (id 1). Afterwards button 2 reveals the video directory
 * and button 0 opens a new StudioScreen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.StudioExport;
import de.dranetor.client.module.general.VideoRender;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Modaler Fortschritt eines laufenden Video-Exports. */
public final class StudioExportScreen extends GuiScreen {

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        int cx = this.field_146294_l / 2;
        // The window is 110 high and starts 48 above the vertical centre, so the buttons at centre
        // + 28 fall inside it.
        int top = this.field_146295_m / 2 - 48;

        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0xCC05070D);
        Theme.window(cx - 180, top, 360, 110, 12, 245);
        Theme.title(tr("Studio-Export", "Studio export"), cx - 164, top + 12, 1.0f);

        // Phasentext
        Render.text(Render.trim(StudioExport.status(), 240), cx - 164, top + 34, 0xFFB3BFD1, false);

        // Fortschrittsbalken
        float p = (float) StudioExport.progress();
        Render.rounded(cx - 164, top + 50, 328, 10, 5, 0x22FFFFFF);
        // Progress is clamped to 0..1 before scaling to 328, with a floor of 6 so something stays
        // visible at 0 %; for example p = 0.5 gives a width of 164.
        Render.rounded(cx - 164, top + 50, Math.max(6, 328 * Math.max(0f, Math.min(1f, p))), 10, 5,
                Theme.accent());

        // Prozentzahl + Silent-Hinweis
        String tail = String.format("%d %%", Math.round(p * 100));
        int silent = StudioExport.silentSceneCount();
        // The hint is appended only when at least one scene clip lacks its own audio; otherwise
        // just the percentage is shown.
        if (silent > 0) {
            tail += "  \u00a78\u00b7 \u00a77" + silent + " "
                    + tr("Szenen-Clips ohne eigene Tonspur", "scene clips without their own audio");
        }
        Render.text(tail, cx - 164, top + 64, 0xFFB3BFD1, false);

        // super draws the registered buttons, after the window, so they appear on top of it.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // The ids match the ones assigned in func_73866_w_: 1 is cancel, 2 is the video directory,
        // 0 returns to the studio.
        if (b.field_146127_k == 1) {
            StudioExport.cancel();
        } else if (b.field_146127_k == 2) {
            RoundArchive.reveal(VideoRender.videoDir());
        } else if (b.field_146127_k == 0) {
            field_146297_k.func_147108_a(new StudioScreen(null));
        }
    }

    @Override
    public void func_73876_c() {
        // Sobald der Auftrag beendet ist: die passenden Buttons freischalten (Abbrechen -> Abschluss-Buttons).
        boolean active = StudioExport.active();
        // A single button means the active layout. For example, when the export finishes, active
        // is false and size is 1, so false == false triggers a rebuild into the two finishing
        // buttons. An empty list while active also triggers a build.
        if (active == (this.field_146292_n.size() != 1)) this.func_73866_w_();
    }

    @Override
    public void func_73866_w_() {
        // Clearing first keeps repeated rebuilds from stacking buttons.
        this.field_146292_n.clear();
        int cx = this.field_146294_l / 2;
        int y = this.field_146295_m / 2 + 28;
        if (StudioExport.active()) {
            this.field_146292_n.add(new RoundButton(1, cx - 70, y, 140, 20, "\u00a7h" + tr("Abbrechen", "Cancel")));
        } else {
            this.field_146292_n.add(new RoundButton(2, cx - 150, y, 144, 20, "\u00a7e" + tr("Meine Videos", "My videos")));
            this.field_146292_n.add(new RoundButton(0, cx + 2, y, 144, 20, "\u00a7l" + tr("Zum Studio", "To studio")));
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Esc bricht einen laufenden Export ab und kehrt ins Studio zurueck.
        if (keyCode == 1) {
            // Cancelling happens only while an export runs, but the return to the studio happens
            // in both cases.
            if (StudioExport.active()) StudioExport.cancel();
            field_146297_k.func_147108_a(new StudioScreen(null));
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Returns the English text when Lang.english() is true, otherwise the German one.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
}
