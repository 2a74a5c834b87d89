/*
 * Provides a control panel for the scene held by StudioScenePlayer.current(). It offers buttons
 * for resuming, path playback, adding and deleting camera points, jumping to the start and
 * leaving, plus a timeline with point markers. Each handler fetches the current player again and
 * closes the screen by passing null to func_147108_a when there is none. The drawing method stores
 * the timeline geometry in barX, barW and barY, and the mouse handler hit-tests with those values.
 * Camera points live in path.keys as arrays whose first element is a time on the same scale as the
 * scene duration.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.CameraPath;
import de.dranetor.client.module.general.StudioScenePlayer;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Bedienfeld einer laufenden Studio-Szene: Kamerafahrt, Kamerapunkte und Zeitleiste. */
public final class StudioSceneControls extends GuiScreen {

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void func_73866_w_() {
        this.field_146292_n.clear();
        StudioScenePlayer p = StudioScenePlayer.current();
        int cx = this.field_146294_l / 2;
        int y = this.field_146295_m / 2 + 26;
        this.field_146292_n.add(new RoundButton(1, cx - 160, y, 104, 20, "\u00a7l" + tr("Weiter", "Resume")));
        // The label is chosen from p.pathPlaying when the buttons are built. A missing player gets
        // the play label.
        this.field_146292_n.add(new RoundButton(2, cx - 52, y, 104, 20,
                p != null && p.pathPlaying ? tr("Fahrt stoppen", "Stop path") : "\u00a7b\u25b6 " + tr("Fahrt", "Path")));
        this.field_146292_n.add(new RoundButton(3, cx + 56, y, 104, 20, tr("Punkt setzen", "Add point") + " (K)"));
        this.field_146292_n.add(new RoundButton(4, cx - 160, y + 24, 104, 20, tr("Punkt l\u00f6schen", "Delete point")));
        this.field_146292_n.add(new RoundButton(5, cx - 52, y + 24, 104, 20, tr("Zum Anfang", "To start")));
        this.field_146292_n.add(new RoundButton(0, cx + 56, y + 24, 104, 20, "\u00a7e" + tr("Zum Studio", "To studio")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        StudioScenePlayer p = StudioScenePlayer.current();
        // Without a player the panel simply closes and the button is ignored.
        if (p == null) { field_146297_k.func_147108_a(null); return; }
        switch (b.field_146127_k) {
            case 0: p.leave(); break;                                                // zurueck ins Studio
            case 1: field_146297_k.func_147108_a(null); break;                      // Bedienfeld schliessen
            // Playback starts first, then the panel closes.
            case 2: p.playPath(); field_146297_k.func_147108_a(null); break;
            // Here the order is reversed: the panel closes before addKey runs.
            case 3: field_146297_k.func_147108_a(null); p.addKey(); break;          // wie K
            case 4: p.removeKey(); break;
            case 5: p.seek(0L); break;
            default: break;
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        StudioScenePlayer p = StudioScenePlayer.current();
        if (p == null) { field_146297_k.func_147108_a(null); return; }
        int cx = this.field_146294_l / 2, top = this.field_146295_m / 2 - 64;

        Theme.backdrop(this.field_146294_l, this.field_146295_m, 0x7705070D);
        Theme.window(cx - 180, top, 360, 128, 12, 245);
        Theme.title(tr("Szene", "Scene"), cx - 164, top + 12, 1.0f);
        Render.text(Render.trim(p.scene().title(), 200), cx - 164 + Render.width("\u00a7l" + tr("Szene", "Scene")) + 8,
                top + 14, 0xFFB3BFD1, false);
        Render.text(tr("Frei fliegen, K setzt einen Kamerapunkt mit Zeit, Position, Blick und Sichtfeld.",
                       "Fly freely; K adds a camera point with time, position, view and FOV."), cx - 164, top + 32, 0xFFB3BFD1, false);

        // Zeitleiste mit Kamerapunkten
        float bx = cx - 164, bw = 328, by = top + 52;
        // These values are kept for func_73864_a, which must hit-test the same bar that was drawn.
        this.barX = bx; this.barW = bw; this.barY = by;
        Render.rect(bx, by + 5, bw, 3, 0x33FFFFFF);
        // A floor of 1 avoids division by zero for a scene with zero duration.
        long dur = Math.max(1, p.scene().duration);
        // The elapsed fill is t/dur clamped to 0..1; for example t = 2500 and dur = 10000 gives
        // 0.25 × 328 = 82.
        Render.rect(bx, by + 5, bw * Math.max(0f, Math.min(1f, (float) p.t / (float) dur)), 3, Theme.accent());
        CameraPath path = p.path;
        for (int i = 0; i < path.keys.size(); i++) {
            // Each marker sits at its point's time divided by the duration, clamped to the bar; a
            // point at 5000 of 10000 lands at bx + 164.
            float kx = bx + bw * (float) Math.max(0d, Math.min(1d, path.keys.get(i)[0] / (double) dur));
            // The selected point is drawn white and all others yellow.
            Render.rect(kx - 2, by, 4, 13, i == path.selected ? 0xFFFFFFFF : 0xFFF2C14E);
        }
        Render.text(StudioScenePlayer.clock(p.t) + " \u00a78/ \u00a77" + StudioScenePlayer.clock(dur)
                + "  \u00a77" + path.size() + " " + tr("Kamerapunkte", "camera points"), bx, by + 14, 0xFFFFFFFF, false);

        super.func_73863_a(mx, my, pt);
    }

    /**
     * These stay 0 until the first draw.
     */
    private float barX, barW, barY;

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        StudioScenePlayer p = StudioScenePlayer.current();
        // The hit area spans from 4 above to 12 below the bar's top and extends 2 beyond each end.
        if (p != null && my >= barY - 4 && my <= barY + 12 && mx >= barX - 2 && mx <= barX + barW + 2) {
            long dur = Math.max(1, p.scene().duration);
            for (int i = 0; i < p.path.keys.size(); i++) {
                float kx = barX + barW * (float) Math.max(0d, Math.min(1d, p.path.keys.get(i)[0] / (double) dur));
                // A click within 3 of a marker selects that point and seeks to its time. The first
                // matching point in list order wins.
                if (Math.abs(mx - kx) <= 3) { p.path.selected = i; p.seek((long) p.path.keys.get(i)[0]); return; }
            }
            // Otherwise the click position maps linearly to a time; for example mx = barX + 82
            // with barW 328 and dur 10000 seeks to 2500.
            p.seek((long) (((mx - barX) / barW) * dur));   // Zeitleiste anspringen
            return;
        }
        // Clicks outside the timeline fall through to super, which handles the buttons.
        super.func_73864_a(mx, my, button);
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // Esc/M schliessen das Bedienfeld.
        if (key == 1 || key == 50) field_146297_k.func_147108_a(null);
    }

    @Override
    public boolean func_73868_f() { return false; }
}
