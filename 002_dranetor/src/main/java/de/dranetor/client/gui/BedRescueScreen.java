/*
 * Shows the summary window for a BedRescue practice attempt and the buttons that lead on from it.
 * Which text and buttons appear depends on the ReplayPractice state. While a replay is playing or
 * finished, button 1 either continues or retries. Button 2 always calls ReplayPractice.back(). The
 * drawing uses one of three layouts: last life, rush, or bed defense. Each layout shows
 * instructions until the replay is finished, then shows the BedRescue result. Once ReplayPractice
 * is no longer active, the screen hands over to the rescue's parent screen.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.BedRescue;
import de.dranetor.client.module.general.ReplayPractice;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Short native summary screen after a BedRescue training attempt. */
public final class BedRescueScreen extends GuiScreen {
    /**
     * Supplies the mode flags, the title, the result and the parent screen, so every layout and
     * button label depends on it.
     */
    private final BedRescue rescue;

    public BedRescueScreen(BedRescue rescue) {
        this.rescue = rescue;
    }

    /**
     * Picks the German or English variant based on the current Lang setting. Every visible string
     * passes through here.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void func_73866_w_() {
        // The two 156-wide buttons sit at x and x + 160, so together they span 316 pixels centred
        // on the screen. The row at height/2 + 51 falls inside the 168-high window, which ends at
        // height/2 + 84.
        int x = field_146294_l / 2 - 158;
        int y = field_146295_m / 2 + 51;
        // The button list is cleared first so that rebuilding it, for example after a resize, does
        // not stack duplicate buttons.
        field_146292_n.clear();
        // Button 1 only exists while a replay is finished or playing. When neither holds, only the
        // back button is shown.
        if (ReplayPractice.finished()) {
            field_146292_n.add(new RoundButton(1, x, y, 156, 20, tr("Erneut spielen", "Play again")));
        } else if (ReplayPractice.playing()) {
            field_146292_n.add(new RoundButton(1, x, y, 156, 20, tr("Weiterspielen", "Continue")));
        }
        // The back label checks rush mode first, then whether a parent screen exists. Only the
        // label changes; the button's action stays the same.
        String back = rescue.rush() ? tr("Einkauf ändern", "Change loadout")
                : rescue.parent == null ? tr("Zur Trainingsinsel", "Back to the island")
                : tr("Trainingslager", "Training camp");
        field_146292_n.add(new RoundButton(2, x + 160, y, 156, 20, back));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Button 1's action is chosen by the state at the moment of the click, not by the label it
        // was built with.
        if (button.field_146127_k == 2) {
            ReplayPractice.back();
        } else if (ReplayPractice.finished()) {
            ReplayPractice.retry();
        } else if (ReplayPractice.playing()) {
            // Switching to a null screen closes this summary so the running replay continues.
            field_146297_k.func_147108_a(null);
        }
    }

    @Override
    public void func_73876_c() {
        // Checked on every update. When the practice ends from outside, the screen returns to the
        // parent, which may be null and then simply closes.
        if (!ReplayPractice.active()) field_146297_k.func_147108_a(rescue.parent);
    }

    @Override
    public boolean func_73868_f() {
        return ReplayPractice.playing() || ReplayPractice.finished();
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // Key code 1 is Escape in LWJGL. Escape resumes a playing replay and otherwise leaves
        // through back(), while all other keys get the default handling.
        if (key != 1) super.func_73869_a(c, key);
        else if (ReplayPractice.playing()) field_146297_k.func_147108_a(null);
        else ReplayPractice.back();
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // The window is 348 wide and 168 high, centred: it spans width/2 − 174 to + 174 and
        // height/2 − 84 to + 84.
        int x = field_146294_l / 2 - 174;
        int y = field_146295_m / 2 - 84;
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, 348, 168, 12, 245);
        Theme.title(rescue.title(), x + 16, y + 14, 1.3F);
        // A null result means instructions are drawn. The result is only read once the replay is
        // finished.
        BedRescue.Result result = ReplayPractice.finished() ? rescue.result() : null;
        if (rescue.lastLife()) {
            drawLastLife(result, x, y);
        } else if (rescue.rush()) {
            if (result == null) {
                line(ReplayPractice.playing()
                        ? tr("Zerstöre das gegnerische Bett.", "Destroy the enemy bed.")
                        : ReplayPractice.status(), x, y + 42);
                line(tr("Überwinde die Lücke und greif mit deinem Einkauf an.",
                        "Cross the gap and attack with your loadout."), x, y + 65);
                line(tr("Du hast 30 Sekunden und ein Leben.",
                        "You have 30 seconds and one life."), x, y + 86);
            } else {
                String outcome;
                // Any end not listed here, such as a plain death, falls through to the combat
                // defeat text.
                switch (result.end) {
                    case WIN: outcome = tr("Gegnerisches Bett zerstört", "Enemy bed destroyed"); break;
                    case SURVIVED: outcome = tr("Zeit abgelaufen", "Time expired"); break;
                    case EXPLOSION: outcome = tr("Durch eine Explosion besiegt", "Defeated by an explosion"); break;
                    case FALL: outcome = tr("Durch Fallschaden besiegt", "Defeated by fall damage"); break;
                    case VOID: outcome = tr("Ins Leere gefallen", "Fell into the void"); break;
                    case MANUAL: outcome = tr("Versuch beendet", "Attempt ended"); break;
                    default: outcome = tr("Im Kampf besiegt", "Defeated in combat"); break;
                }
                line(outcome, x, y + 42);
                // The locale sets the decimal mark. For example, 12.34 seconds shows as "12.3 s"
                // in English and as "12,3 s" in German.
                Locale locale = Lang.english() ? Locale.US : Locale.GERMANY;
                line(tr("Zeit ", "Time ") + String.format(locale, "%.1f s", result.seconds)
                        + tr(" · Abstand zum Bett ", " · Closest to bed ")
                        + String.format(locale, "%.1f", result.closest) + tr(" Blöcke", " blocks"), x, y + 65);
                // left(false) is labelled as unspent iron and left(true) as unspent gold.
                line(tr("Übrig beim Einkauf  ", "Unspent in shop  ") + rescue.rushShop.left(false)
                        + tr(" Eisen · ", " iron · ") + rescue.rushShop.left(true)
                        + tr(" Gold", " gold"), x, y + 86);
            }
        } else if (result == null) {
            line(ReplayPractice.playing()
                    ? tr("Dein Bett wird angegriffen.", "Your bed is under attack.")
                    : ReplayPractice.status(), x, y + 42);
            line(tr("Stoppe den Bot oder halte dein Bett 25 Sekunden.",
                    "Stop the bot or protect your bed for 25 seconds."), x, y + 65);
            line(tr("Solange das Bett steht, kommst du nach einem Sturz zurück.",
                    "You return after falling while your bed stands."), x, y + 86);
        } else {
            String outcome;
            // In the defense layout, MANUAL, EXPLOSION, FALL and VOID all fall to the default
            // text.
            switch (result.end) {
                case WIN: outcome = tr("Bett gerettet · Angreifer gestoppt", "Bed saved · Attacker stopped"); break;
                case SURVIVED: outcome = tr("Bett gerettet · Zeit gehalten", "Bed saved · Time held"); break;
                case DEATH: outcome = tr("Bett verloren", "Bed lost"); break;
                default: outcome = tr("Versuch beendet", "Attempt ended");
            }
            line(outcome, x, y + 42);
            Locale locale = Lang.english() ? Locale.US : Locale.GERMANY;
            String seconds = String.format(locale, "%.1f", result.seconds);
            String distance = String.format(locale, "%.1f", result.closest);
            line(tr("Bett gehalten ", "Bed held ") + seconds
                    + tr(" s · Nächster Abstand ", " s · Closest approach ") + distance
                    + tr(" Blöcke", " blocks"), x, y + 65);
            line(tr("Abgebaute Blöcke ", "Blocks mined ") + result.breaches
                    + tr(" · Rückkehr ", " · Returns ") + result.returns, x, y + 86);
        }
        // The base screen is drawn last so its buttons appear on top of the window.
        super.func_73863_a(mx, my, partialTicks);
    }

    /**
     * Builds the last-life layout from the same three rows, at offsets 42, 65 and 86, that the
     * other layouts use.
     */
    private void drawLastLife(BedRescue.Result result, int x, int y) {
        if (result == null) {
            line(ReplayPractice.playing()
                    ? tr("Du hast kein Bett und nur ein Leben.", "You have no bed and only one life.")
                    : ReplayPractice.status(), x, y + 42);
            line(tr("Zerstöre das Bett und schalte den Gegner aus.",
                    "Break the bed and eliminate the opponent."), x, y + 65);
            line(tr("Solange sein Bett steht, kehrt der Gegner nach 4 s zurück.",
                    "The opponent returns after 4 s while their bed stands."), x, y + 86);
            return;
        }
        String outcome;
        switch (result.end) {
            case WIN: outcome = tr("Gewonnen · Bett zerstört und Gegner ausgeschaltet",
                    "Won · Bed broken and opponent eliminated"); break;
            case SURVIVED: outcome = tr("Zeit abgelaufen", "Time expired"); break;
            case EXPLOSION: outcome = tr("Durch eine Explosion besiegt", "Defeated by an explosion"); break;
            case FALL: outcome = tr("Durch Fallschaden besiegt", "Defeated by fall damage"); break;
            case VOID: outcome = tr("Ins Leere gefallen", "Fell into the void"); break;
            case MANUAL: outcome = tr("Versuch beendet", "Attempt ended"); break;
            default: outcome = tr("Im Kampf besiegt", "Defeated in combat");
        }
        line(outcome, x, y + 42);
        Locale locale = Lang.english() ? Locale.US : Locale.GERMANY;
        line(tr("Zeit ", "Time ") + String.format(locale, "%.1f s", result.seconds)
                + " · " + (result.bedBroken ? tr("Bett zerstört", "Bed broken") : tr("Bett steht noch", "Bed still intact")), x, y + 65);
        // Shows the result's knockout count, which can be more than one because the opponent
        // respawns while their bed stands.
        line(tr("Gegner ausgeschaltet: ", "Opponent knockouts: ") + result.knockouts, x, y + 86);
    }

    private void line(String text, int x, int y) {
        // Text is cut to 316 pixels, which is the 348-wide window minus 16 pixels of padding on
        // each side.
        Render.text(Render.trim(text, 316), x + 16, y, 0xFFB3BFD1, false);
    }
}
