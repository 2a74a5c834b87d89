/*
 * Confirmation dialog shown before the player leaves a match, with a button to go back and a
 * button to leave. It records the client's connection object when it is constructed. On leave, it
 * runs the callback only if that same connection is still active; otherwise it opens the main
 * menu.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;

/** Asks the player to confirm before leaving the current match. */
public final class MatchLeaveScreen extends GuiScreen {
    private final GuiScreen parent;
    private final Runnable leave;
    /**
     * Compared by identity later, so a reconnect in the meantime counts as a different connection.
     */
    private final Object connection;

    public MatchLeaveScreen(GuiScreen parent, Runnable leave) {
        this.parent = parent;
        this.leave = leave;
        connection = Minecraft.func_71410_x().func_147114_u();
    }

    @Override
    public void func_73866_w_() {
        // The dialog is 280 by 110 and centred; the draw method repeats these offsets, so the two
        // must stay in step.
        int x = field_146294_l / 2 - 140;
        int y = field_146295_m / 2 - 55;
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 12, y + 72, 126, 20,
                Lang.tr("Weiter spielen", "Keep playing")));
        field_146292_n.add(new RoundButton(1, x + 144, y + 72, 124, 20,
                Lang.tr("Runde verlassen", "Leave match")));
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        int x = field_146294_l / 2 - 140;
        int y = field_146295_m / 2 - 55;
        Theme.backdrop(field_146294_l, field_146295_m, 0xaa05070d);
        Theme.window(x, y, 280, 110, 12, 0xf5);
        Theme.title(Lang.tr("Runde verlassen?", "Leave the match?"), x + 12, y + 12, 1.3F);
        Render.text(Lang.tr("Du bist noch mit dem Server verbunden.", "You are still connected to the server."),
                x + 12, y + 43, 0xffb3bfd1, false);
        super.func_73863_a(mx, my, pt);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Button 0 returns to the parent; every other button id takes the leave path.
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        // Only leave through the callback while still on the connection this screen was opened for.
        else if (field_146297_k.func_147114_u() == connection && field_146297_k.field_71441_e != null) leave.run();
        else field_146297_k.func_147108_a(new GuiMainMenu());
    }

    @Override
    protected void func_73869_a(char character, int key) {
        // Escape returns to the parent rather than leaving.
        if (key == 1) field_146297_k.func_147108_a(parent);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
