/*
 * Shows a centred message panel over a full-screen backdrop, with a title, wrapped body text and
 * two buttons, all texts supplied by Geheim. Button 0 or Escape returns to the parent screen.
 * Button 1 switches once to the follow-up text and replaces both buttons with a single button that
 * reuses id 0, so the same branch then closes the screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.Geheim;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class AprilScreen extends GuiScreen {
    private final GuiScreen parent;
    private int px;
    private int py;
    private int pw;
    private int ph;
    private boolean fixed;

    public AprilScreen(GuiScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    public boolean func_73868_f() {
        return false;
    }

    public void func_73866_w_() {
        // The panel is at most 420 by 160 and keeps margins of 10 and 8 pixels on small windows;
        // the shown mark is set each time func_73866_w_ runs.
        this.pw = Math.min(this.field_146294_l - 20, 420);
        this.ph = Math.min(this.field_146295_m - 16, 160);
        this.px = (this.field_146294_l - this.pw) / 2;
        this.py = (this.field_146295_m - this.ph) / 2;
        Geheim.markAprilShown();
        this.field_146292_n.clear();
        this.field_146292_n.add(new RoundButton(0, this.px + this.pw - 90, this.py + 8, 80, 20, AprilScreen.tr("Überspringen", "Skip")));
        this.field_146292_n.add(new RoundButton(1, this.px + this.pw / 2 - 70, this.py + this.ph - 32, 140, 20, Geheim.aprilKnopf()));
    }

    private void close() {
        this.field_146297_k.func_147108_a(this.parent);
    }

    protected void func_146284_a(GuiButton b) {
        if (b.field_146127_k == 0) {
            this.close();
        } else if (b.field_146127_k == 1 && !this.fixed) {
            this.fixed = true;
            this.field_146292_n.clear();
            this.field_146292_n.add(new RoundButton(0, this.px + this.pw / 2 - 60, this.py + this.ph - 32, 120, 20, AprilScreen.tr("Zum Men\u00fc", "To menu")));
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape in LWJGL's keyboard codes.
        if (key == 1) {
            this.close();
        }
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Render.rect(0.0f, 0.0f, this.field_146294_l, this.field_146295_m, -15073280);
        Render.rounded(this.px, this.py, this.pw, this.ph, 10.0f, -14022134);
        Render.rounded(this.px, this.py, this.pw, 3.0f, 1.5f, -1814453);
        Render.textScaledShadow("\u00a7c\u00a7l" + Geheim.aprilTitel(), this.px + 16, this.py + 14, 1.1f, -1);
        String body = this.fixed ? Geheim.aprilDanach() : Geheim.aprilText();
        int y = this.py + 40;
        // The body is wrapped to the panel width minus 32 pixels and drawn one line per 10 pixels,
        // starting at py+40.
        for (String l : Render.font().func_78271_c(body, this.pw - 32)) {
            Render.text("\u00a77" + l, this.px + 16, y, -1, false);
            y += 10;
        }
        super.func_73863_a(mx, my, pt);
    }
}
