/*
 * Lists seven seals from client.ascy().journal as paged buttons with no action, each labelled
 * gebrochen or versiegelt, and offers a text field plus a Prüfen button that passes the typed word
 * and the current Europe/Berlin date to journal.solve. The typed word, the current page and the
 * last status message live in fields, so they outlast each rerun of method_25426 that the arrows
 * and the Prüfen button start through method_41843. method_25394 shows the status when one is set,
 * otherwise the journal's community hint, wrapped to at most two lines.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class AscySealsScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private int page;
    private String word = "", status = "";

    public AscySealsScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Versiegeltes Buch"));
        this.client = client;
        this.back = back;
    }

    private AscendButton button(int x, int y, int width, String text, Runnable action) {
        return method_37063(new AscendButton(x, y, width, 20, class_2561.method_43470(text), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        // Counts the 24-pixel rows that fit above the bottom controls, at least one; field_22790 =
        // 320 gives (320 - 176) / 24 = 6 rows.
        int rows = Math.max(1, (field_22790 - 176) / 24);
        // index of the last page for the seven seals
        int last = 6 / rows;
        // Pulls back a page left over from a taller layout; with 6 rows, last = 6 / 6 = 1, so
        // seals 1 to 6 sit on page 0 and seal 7 on page 1.
        page = Math.min(page, last);
        String[] names = {"Funk", "Sterne", "Echo", "Pixel", "Tagebuch", "Gespräch", "Gemeinschaft"};
        // The bound of 7 matches the seven names, and seal numbers handed to journal.seal are
        // 1-based.
        for (int i = page * rows; i < Math.min(7, (page + 1) * rows); i++) {
            int seal = i + 1;
            button(18, 78 + (i % rows) * 24, field_22789 - 36, seal + " · " + names[i] + (client.ascy()
                    .journal.seal(seal) ? " · gebrochen" : " · versiegelt"), () -> {});
        }
        // The Echo button gets field_22763 set to true only once state.stage() reaches 3.
        button(18, field_22790 - 88, field_22789 - 36, "Echo anhören", () -> client.ascy().whisper()).field_22763 =
                client.ascy().state.stage() >= 3;
        class_342 input = method_37063(new class_342(field_22793, 18, field_22790 - 63, Math.max(100, field_22789 - 148),
                20, class_2561.method_43470("Lösungswort")));
        input.method_1880(100);
        // word is put back into the new field and updated by the listener below, so typed text is
        // kept when the screen is built again.
        input.method_1852(word);
        input.method_1863(value -> word = value);
        input.method_47404(class_2561.method_43470("Lösungswort"));
        button(field_22789 - 122, field_22790 - 63, 104, "Prüfen", () -> {
            try {
                // An IOException leaves a retry message as status, and grantMorse is called only
                // when solve succeeds and journal.morseSolved() also returns true.
                boolean solved = client.ascy().journal.solve(word, LocalDate.now(ZoneId.of("Europe/Berlin")));
                if (solved && client.ascy().journal.morseSolved()) {
                    client.ascy().state.grantMorse();
                }
                status = solved ? "Siegel gelöst" : "Noch kein passendes Wort";
            } catch (IOException failure) {
                status = "Nicht gespeichert · erneut versuchen";
            }
            method_41843();
        });
        // Each arrow is active only when a neighbouring page exists, and page is clamped against
        // last again at the start of method_25426.
        button(18, field_22790 - 32, 35, "←", () -> { page--; method_41843(); }).field_22763 = page > 0;
        button(58, field_22790 - 32, 35, "→", () -> { page++; method_41843(); }).field_22763 = page < last;
        button(102, field_22790 - 32, field_22789 - 120, "Zurück", this::method_25419);
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_51433(field_22793, client.ascy().journal.cosmos() ? "Das Buch öffnet sich · Kosmos-Ascy"
                : "Ein versiegeltes Buch", 18, 20, MenuTheme.TEXT, false);
        // The hint is built on every frame from field_22787.method_1548().method_44717() and
        // today's Berlin date, even though it is shown only while status is empty.
        String hint = client.ascy().journal.community(field_22787.method_1548().method_44717(),
                LocalDate.now(ZoneId.of("Europe/Berlin")));
        List<class_5481> lines = field_22793.method_1728(
                class_2561.method_43470(status.isEmpty() ? hint : status), field_22789 - 36);
        // At most two wrapped lines are drawn, at y 40 and 52, so longer text is cut off before
        // the seal list begins at 78.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.method_51430(field_22793, lines.get(i), 18, 40 + i * 12, MenuTheme.DESC, false);
        }
        super.method_25394(g, x, y, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
