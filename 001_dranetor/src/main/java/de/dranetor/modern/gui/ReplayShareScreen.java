/*
 * Lets the player join a shared replay room by a six-character code, or host one after a
 * confirmation step that replaces the join controls. The confirm flag decides which set of widgets
 * method_25426 builds. Every action that changes it calls method_41843 so the widgets are rebuilt.
 * The typed code is kept in a field so it survives these rebuilds, and rendering reads the same
 * flag to pick the explanation text and where the ReplaySharing status line sits.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.replay.ReplaySharing;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Join/host screen; hosting asks for confirmation before the recording is uploaded. */
public final class ReplayShareScreen extends class_437 {

    private final ReplaySharing sharing;
    private final class_437 back;
    private class_342 input;
    /**
     * Mirrors the text field's contents through its change listener and is written back into the
     * new field on every rebuild.
     */
    private String code = "";
    /**
     * True while the upload confirmation is shown instead of the join controls.
     */
    private boolean confirm;
    private int x;
    private int w;

    public ReplayShareScreen(ReplaySharing sharing, class_437 back) {
        super(class_2561.method_43470("Gemeinsam ansehen"));
        this.sharing = sharing;
        this.back = back;
    }

    private void button(int y, String text, Runnable action) {
        method_37063(new AscendButton(x + 12, y, w - 24, 22, class_2561.method_43470(text), b -> action.run()));
    }

    /**
     * Places one of two side-by-side buttons. With w = 580, column 0 starts at x+12 and column 1
     * at x+292, each 276 wide, so a 4-pixel gap separates them and the right one ends 12 pixels
     * before the panel edge.
     */
    private void half(int column, int y, String text, Runnable action) {
        method_37063(new AscendButton(x + 12 + column * (w - 20) / 2, y, (w - 28) / 2, 22,
                class_2561.method_43470(text), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        // The panel is at most 580 wide, keeps a 12-pixel margin on each side of narrow windows,
        // and is centred.
        w = Math.min(580, field_22789 - 24);
        x = (field_22789 - w) / 2;
        if (confirm) {
            // The upload only happens on this explicit second click. The flag is cleared before
            // the rebuild so the join controls come back.
            button(field_22790 - 64, "Aufnahme hochladen bestätigen", () -> {
                sharing.host();
                confirm = false;
                method_41843();
            });
            button(field_22790 - 36, "Abbrechen", () -> { confirm = false; method_41843(); });
            return;
        }
        input = method_37063(new class_342(field_22793, x + 12, 90, w - 24, 22,
                class_2561.method_43470("Sechsstelliger Replay-Code")));
        // Limits entry to six characters, matching the code length.
        input.method_1880(6);
        input.method_1852(code);
        input.method_47404(class_2561.method_43470("Code eingeben"));
        input.method_1863(s -> code = s);
        half(0, 120, "Beitreten", () -> sharing.join(code));
        half(1, 120, "Replay teilen …", () -> { confirm = true; method_41843(); });
        // The label reflects the follow state at build time, so the toggle rebuilds the screen to
        // refresh it.
        half(0, 148, sharing.follow.on() ? "Host-Kamera: an" : "Host-Kamera: aus", () -> {
            sharing.follow.toggle(); method_41843();
        });
        half(1, 148, "Raum verlassen", sharing::leave);
        button(field_22790 - 36, "Zurück", this::method_25419);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(x, 12, x + w, field_22790 - 12, MenuTheme.bg0);
        g.method_25294(x, 12, x + w, 14, MenuTheme.acc);
        g.method_51433(field_22793, "Replay gemeinsam ansehen", x + 12, 24, MenuTheme.TEXT, false);
        String explanation = confirm
                ? "Die Aufnahme wird an deinen Ascend-Server hochgeladen. Sie enthält Welt "
                        + "und Spielernamen. Bis 40 MB; der Raum läuft 24 Stunden nach letzter "
                        + "Aktivität ab. Personen mit dem Code können beitreten."
                : "Mit Code gemeinsam ansehen: Gastgeber und bis zu sieben Gäste. "
                        + "Zeit, Pause und Tempo werden abgeglichen.";
        int y = 44;
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(explanation), w - 24)) {
            // Stops drawing wrapped lines before they run into the widgets. In confirm mode the
            // limit follows the window height; otherwise text below y = 80 is cut because the
            // input field sits at y = 90.
            if (y > (confirm ? field_22790 - 95 : 80)) break;
            g.method_51430(field_22793, line, x + 12, y, MenuTheme.DESC, false);
            y += 11;
        }
        // The status is trimmed to one line rather than wrapped. In confirm mode it moves up to
        // stay above the two stacked buttons.
        g.method_51433(field_22793, field_22793.method_27523(sharing.status(), w - 24), x + 12,
                field_22790 - (confirm ? 83 : 57), MenuTheme.TEXT, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(back); }

    @Override
    public boolean method_25421() { return false; }
}
