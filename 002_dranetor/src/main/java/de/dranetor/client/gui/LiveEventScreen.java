/*
 * Shows the current live event in a centred panel and lets the player act on it, based on the type
 * string reported by LiveEvents. The setup method rebuilds the buttons from scratch each time it
 * runs: only Back when no event is active, otherwise one control set for "communitygoal",
 * "tournament" or an unsolved "ascyhunt". Clicks, Enter and the per-tick poll of
 * LiveEvents.lastResult() feed a single status string. The draw method re-reads LiveEvents every
 * frame and lays out the title, description, status and the newest badges.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.LiveEvents;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Live-Events: zeitlich begrenzte Aktionen mit Abzeichen als Belohnung.
 */
public final class LiveEventScreen extends GuiScreen {

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private final GuiScreen parent;
    private int px, py, pw, ph;
    private GuiTextField answer;
    private String status = "";

    public LiveEventScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * All event controls and the status line are placed relative to this row, so the setup and
     * draw methods stay in step.
     */
    private int contentY() {
        return py + 108;
    }

    @Override
    public void func_73866_w_() {
        // Repeated key events stay on until the close method below switches them off, so held keys
        // keep typing into the answer field.
        Keyboard.enableRepeatEvents(true);
        // Panel size is capped at 420×230 and centred; e.g. width 480 gives pw = min(460, 420) =
        // 420 and px = 30.
        pw = Math.min(field_146294_l - 20, 420);
        ph = Math.min(field_146295_m - 16, 230);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // Clearing the buttons, the field and the status makes a second call start over, which the
        // tick method relies on after a correct answer.
        field_146292_n.clear();
        answer = null;
        status = "";

        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 8, 70, 20, tr("Zurück", "Back")));
        // With no active event only Back exists, and answer stays null, so every later answer
        // check is skipped.
        if (!LiveEvents.active()) return;
        int cy = contentY();
        if ("communitygoal".equals(LiveEvents.type())) {
            field_146292_n.add(new RoundButton(2, px + 12, cy, pw - 24, 20,
                    tr("Zum Wochenziel", "To the weekly goal")));
        } else if ("tournament".equals(LiveEvents.type())) {
            field_146292_n.add(new RoundButton(3, px + 12, cy, pw - 24, 20,
                    tr("Teilnahme bestätigen", "Confirm participation")));
        } else if ("ascyhunt".equals(LiveEvents.type()) && !LiveEvents.solved()) {
            // Id 1 belongs to the text field; ids 2 to 4 are the event buttons, matched in the
            // click handler. The field is 16 high and leaves room for the 58-wide Check button on
            // the right.
            answer = new RoundButton.Field(1, field_146289_q, px + 12, cy, pw - 90, 16);
            answer.func_146203_f(60);
            field_146292_n.add(new RoundButton(4, px + pw - 70, cy, 58, 16,
                    tr("Prüfen", "Check")));
        }
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Back returns to parent. The weekly-goal screen receives this screen's parent, not this
        // screen.
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 2) field_146297_k.func_147108_a(new CommunityGoalScreen(parent));
        else if (button.field_146127_k == 3) {
            LiveEvents.confirmParticipation();
            status = tr("Danke fürs Mitmachen!", "Thanks for joining!");
        } else if (button.field_146127_k == 4) submit();
    }

    private void submit() {
        // Empty or whitespace-only input is ignored, but non-blank text is sent untrimmed.
        if (answer == null || answer.func_146179_b().trim().isEmpty()) return;
        LiveEvents.submit(answer.func_146179_b());
        status = tr("Wird geprüft …", "Checking …");
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // LWJGL key 1 is Escape, which returns to the parent before the field can see the key.
        if (keyCode == 1) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // Enter (28) or keypad Enter (156) submits only while func_146206_l holds on the field.
        // Otherwise the key goes to the field and then to the superclass.
        if (answer != null && answer.func_146206_l()
                && (keyCode == 28 || keyCode == 156)) {
            submit();
            return;
        }
        if (answer != null) answer.func_146201_a(typedChar, keyCode);
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (answer != null) answer.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73876_c() {
        if (answer != null) answer.func_146178_a();
        // Only results 1 and 2 are handled, and only while an answer field exists. Any other value
        // leaves the status unchanged.
        int result = LiveEvents.lastResult();
        if (result == 1 && answer != null) {
            // Re-running setup re-checks LiveEvents.solved() and can drop the field. The status is
            // set after it because setup clears it.
            func_73866_w_();
            status = tr("Richtig gelöst! Abzeichen erhalten.",
                    "Solved it! Badge earned.");
        } else if (result == 2 && answer != null) {
            status = tr("Noch nicht richtig – weiter rätseln.",
                    "Not quite – keep guessing.");
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Event data is refreshed every frame before anything is drawn, so the panel follows
        // changes without reopening.
        LiveEvents.refresh();
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        if (!LiveEvents.active()) {
            Theme.title(tr("Live-Event", "Live event"), px + 14, py + 12, 1.3f);
            Render.text(tr("Gerade kein Event – schau am nächsten Wochenende wieder vorbei.",
                    "No event right now – check back next weekend."),
                    px + 14, py + 40, 0xFFB3BFD1, false);
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }
        // Title width is limited to pw - 120, leaving the right end free for the Back button at px
        // + pw - 78.
        Theme.title(Render.font().func_78269_a(LiveEvents.title(), pw - 120),
                px + 14, py + 12, 1.3f);
        Render.text(LiveEvents.dateRange(), px + 14, py + 32, 0xFFB3BFD1, false);

        // Beschreibung (bis zu drei Zeilen)
        float by = py + 50;
        float bw = pw - 24;
        float bh = 48;
        Theme.box(px + 12, by, bw, bh, 10, Theme.card());
        java.util.List<String> lines = Render.font().func_78271_c("§f" + LiveEvents.text(),
                (int) bw - 24);
        // At most three wrapped lines, 11 px apart from by + 8, fit inside the 48-high box. Extra
        // lines are not drawn.
        for (int l = 0; l < Math.min(3, lines.size()); l++) {
            Render.text(lines.get(l), px + 24, by + 8 + l * 11, 0xFFFFFFFF, false);
        }

        int cy = contentY();
        if (answer != null) {
            answer.func_146194_f();
            // The hint is drawn only while the field is empty and func_146206_l is false, so it
            // never overlaps typed text.
            if (answer.func_146179_b().isEmpty() && !answer.func_146206_l()) {
                Render.text(tr("Lösung …", "Answer …"), answer.field_146209_f + 4, answer.field_146210_g + 4,
                        0xFFB3BFD1, false);
            }
        }
        if (!status.isEmpty()) {
            // The status sits under the 16-high answer field at cy + 24, or under the 20-high
            // buttons at cy + 28.
            Render.text(status, px + 14, cy + (answer != null ? 24 : 28),
                    Style.accText(), false);
        } else if (answer == null && "ascyhunt".equals(LiveEvents.type()) && LiveEvents.solved()) {
            Render.text("§g" + tr("Schon gelöst ✔", "Already solved ✔"),
                    px + 14, cy + 4, 0xFFFFFFFF, false);
        }

        // eigene Event-Abzeichen
        java.util.List<String> badges = LiveEvents.badgeLines();
        if (!badges.isEmpty()) {
            int show = Math.min(3, badges.size());
            // The block is anchored to the panel bottom; e.g. three badges give y0 = py + ph - 47,
            // and the last line starts at py + ph - 14.
            int y0 = py + ph - 14 - show * 11;
            Render.text(tr("Deine Event-Abzeichen", "Your event badges")
                            + (badges.size() > show ? " (" + badges.size() + ")" : ""),
                    px + 14, y0, 0xFFB3BFD1, false);
            for (int i = 0; i < show; i++) {
                // Badges are read from the end of the list, so the last entries are listed first.
                Render.text("§6✦ §f" + Render.font().func_78269_a(
                                badges.get(badges.size() - 1 - i), pw - 40),
                        px + 14, y0 + 11 + i * 11, 0xFFFFFFFF, false);
            }
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
