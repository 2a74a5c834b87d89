/*
 * Shows a small menu that launches the falling-blocks or Pong mini-game, or goes back to the
 * screen it was opened from. Each game screen gets this menu as its parent. Both the launch path
 * and a per-tick check refuse to run a game while Bedwars.inGame reports a match.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public final class ExtraArcadeScreen extends GuiScreen {
    private final GuiScreen parent;

    public ExtraArcadeScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.clear();
        // Buttons are at most 260 wide and keep at least 12 px on each side; for example, a 200 px
        // wide screen gives w = 176 and x = 12.
        int w = Math.min(260, field_146294_l - 24);
        int x = (field_146294_l - w) / 2;
        int y = field_146295_m / 2;
        field_146292_n.add(new RoundButton(1, x, y - 18, w, 20, Lang.tr("Fallblöcke", "Falling blocks")));
        field_146292_n.add(new RoundButton(2, x, y + 8, w, 20, "Pong"));
        field_146292_n.add(new RoundButton(0, x, y + 42, w, 20, Lang.tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Id 0 always goes back to the parent. Ids 1 and 2 open a game only outside a match, with
        // id 1 choosing falling blocks and any other id Pong, and the game gets this menu as its
        // parent.
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (!Bedwars.inGame(field_146297_k)) {
            field_146297_k.func_147108_a(button.field_146127_k == 1 ? new FallingBlocksScreen(this) : new PongScreen(this));
        }
    }

    @Override
    public void func_73876_c() {
        // Passes null as the screen as soon as a match is running, even if the menu was opened
        // before the match began.
        if (Bedwars.inGame(field_146297_k)) field_146297_k.func_147108_a(null);
    }

    @Override
    protected void func_73869_a(char typedChar, int key) throws IOException {
        // Key code 1 is Escape in LWJGL; it goes back to the parent instead of the inherited key
        // handling.
        if (key == 1) field_146297_k.func_147108_a(parent);
        else super.func_73869_a(typedChar, key);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73863_a(int x, int y, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        int w = Math.min(288, field_146294_l - 12);
        // The window is 138 tall and starts 60 above the centre, so it ends 78 below it and
        // encloses the back button, which ends 62 below the centre.
        Theme.window((field_146294_l - w) / 2, field_146295_m / 2 - 60, w, 138, 12, 0xF5);
        Theme.title(Lang.tr("Weitere Spiele", "More games"), (field_146294_l - w) / 2 + 14, field_146295_m / 2 - 46, 1.3F);
        super.func_73863_a(x, y, partialTicks);
    }
}
