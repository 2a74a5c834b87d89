/*
 * Shows the card run in one panel. Init reads the run's status, offers, round and cards into
 * cached text and buttons, and the tick hook rebuilds them whenever the run's status no longer
 * matches the cached one. In CHOOSING it shows one button and hint per offered card; otherwise it
 * shows status text, wrapped instructions, the held cards and a start or resume button. Clicks,
 * keys 1 to 3 and Escape are passed to RogueDraft, which owns the state; the screen changes
 * screens itself only when resuming a round in play.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public final class RogueDraftScreen extends GuiScreen {
    private final GuiScreen parent;
    private int pw, px, py;
    /**
     * Status at the last rebuild, compared each tick to decide whether to rebuild.
     */
    private RogueDraftRun.Status shown;
    private List<RogueDraftRun.Card> options;
    private String roundText = "", statusText = "", cardText = "";
    private List<String> instructionLines;

    RogueDraftScreen(GuiScreen parent) { this.parent = parent; }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    @Override
    public void func_73866_w_() {
        // The panel is at most 420 wide and keeps 6 pixels on each side of narrow screens; a width
        // of 300 gives pw 288 and px 6. Its height is a fixed 224, centred vertically.
        pw = Math.min(420, field_146294_l - 12);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - 224) / 2;
        field_146292_n.clear();
        shown = RogueDraft.run().status();
        options = RogueDraft.run().offered();
        roundText = tr("Runde ", "Round ") + RogueDraft.run().round() + "/"
                + RogueDraftRun.ROUNDS + tr(" · Eigener lokaler Durchlauf", " · Separate local run");
        statusText = shown == RogueDraftRun.Status.VICTORY
                ? tr("Alle drei Runden gewonnen!", "All three rounds won!")
                : shown == RogueDraftRun.Status.DEFEAT ? tr("Durchlauf verloren", "Run lost")
                : shown == RogueDraftRun.Status.CANCELLED ? tr("Durchlauf beendet", "Run ended")
                : shown == RogueDraftRun.Status.PLAYING
                ? tr("Deine Karten gelten nur in dieser Runde.", "Your cards apply only to this round.")
                : tr("Drei Siege. Nach jedem Sieg eine neue Fähigkeit.", "Three wins. A new ability after each win.");
        instructionLines = Render.wrap(tr("Nach Sieg 1 und 2 wählst du aus drei Karten. Niederlage oder Abbruch beendet den Durchlauf. Ohne normale Simulator-Wertung.", "After wins 1 and 2, choose one of three cards. Losing or leaving ends the run. Normal simulator records are unaffected."), pw - 28);
        StringBuilder cards = new StringBuilder(tr("Karten: ", "Cards: "));
        // Lists the held cards in their enum order, then trims the line to the panel width.
        for (RogueDraftRun.Card card : RogueDraft.run().cards()) cards.append(card.title(Lang.english())).append(" · ");
        cardText = Render.trim(cards.toString(), pw - 28);
        if (shown == RogueDraftRun.Status.CHOOSING) {
            for (int i = 0; i < options.size(); i++) {
                // Choice buttons get ids 10 to 12 and are spaced 43 pixels apart; draw places each
                // hint 24 pixels below its button.
                RoundButton b = new RoundButton(10 + i, px + 14, py + 59 + i * 43, pw - 28, 20,
                        (i + 1) + " · " + options.get(i).title(Lang.english()));
                // Disabled until the previous round has cleaned up, matching the guard in
                // RogueDraft.choose.
                b.field_146124_l = RogueDraft.cleaned();
                field_146292_n.add(b);
            }
        } else {
            RoundButton start = new RoundButton(1, px + 14, py + 193, (pw - 34) / 2, 20,
                    shown == RogueDraftRun.Status.PLAYING ? tr("Zur Runde", "Resume round")
                    : tr("Neuer Durchlauf", "New run"));
            // Resume is always allowed while PLAYING; New run needs the simulator idle and the old
            // round cleaned up.
            start.field_146124_l = shown == RogueDraftRun.Status.PLAYING
                    || (!BedwarsSim.running() && RogueDraft.cleaned());
            field_146292_n.add(start);
        }
        // Button 0 spans the full width while choosing and otherwise takes the right half. Whether
        // it reads End run or Back, it goes through RogueDraft.close.
        field_146292_n.add(new RoundButton(0, shown == RogueDraftRun.Status.CHOOSING ? px + 14 : px + 20 + (pw - 34) / 2, py + 193, shown == RogueDraftRun.Status.CHOOSING ? pw - 28 : (pw - 34) / 2, 20, RogueDraft.active() ? tr("Durchlauf beenden", "End run") : tr("Zurück", "Back")));
    }

    @Override
    public void func_73876_c() { if (shown != RogueDraft.run().status()) func_73866_w_(); }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Disabled buttons are ignored here as well, so a click cannot bypass the cleaned check.
        if (!b.field_146124_l) return;
        if (b.field_146127_k == 0) RogueDraft.close();
        else if (b.field_146127_k == 1 && shown == RogueDraftRun.Status.PLAYING) field_146297_k.func_147108_a(null);
        else if (b.field_146127_k == 1) RogueDraft.start(parent);
        else if (b.field_146127_k >= 10 && b.field_146127_k < 13) RogueDraft.choose(b.field_146127_k - 10);
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Escape always goes through close, so leaving the screen also ends or abandons the run.
        // Keys 1 to 3 map to offers 0 to 2 only while choosing, and choose still checks cleaned.
        if (key == Keyboard.KEY_ESCAPE) RogueDraft.close();
        else if (shown == RogueDraftRun.Status.CHOOSING && key >= Keyboard.KEY_1 && key <= Keyboard.KEY_3) RogueDraft.choose(key - Keyboard.KEY_1);
        else super.func_73869_a(c, key);
    }

    /**
     * True only while a run is active and the simulator is running.
     */
    @Override public boolean func_73868_f() { return RogueDraft.active() && BedwarsSim.running(); }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, 224, 12, 245);
        Theme.title(tr("Bedwars mit Zufallskarten", "Bed Wars card run"), px + 14, py + 12, 1.2f);
        Render.text(roundText, px + 14, py + 37, 0xFFB3BFD1, false);
        if (shown == RogueDraftRun.Status.CHOOSING) {
            for (int i = 0; i < options.size(); i++)
                Render.text(Render.trim(options.get(i).hint(Lang.english()), pw - 28),
                        px + 14, py + 83 + i * 43, 0xFFB3BFD1, false);
        } else {
            // Instruction lines start at py + 87 and step 12 pixels each, while the cards line
            // sits at a fixed py + 155.
            Render.text(Render.trim(statusText, pw - 28), px + 14, py + 65, 0xFFF4F6FB, false);
            int y = py + 87;
            for (String line : instructionLines) { Render.text(line, px + 14, y, 0xFFB3BFD1, false); y += 12; }
            Render.text(cardText, px + 14, py + 155, 0xFFF4F6FB, false);
        }
        super.func_73863_a(mx, my, pt);
    }
}
