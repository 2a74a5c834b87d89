/*
 * Shows the player's recorded rounds in three views: a paged list, the details of one selected
 * round, and a three-slide recap. selected and recap decide which buttons method_25426 creates and
 * what method_25394 draws. method_25419 backs out one view at a time: from details or from the
 * recap to the list, then to the back screen. Two journal pages can be unlocked here: one by a
 * button shown for a won round with zero deaths, and one by holding the left mouse button for
 * three seconds on the last recap slide, which method_25393 checks.
 */
package de.dranetor.modern.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Verlaufs- und Rückblickseite der erfassten Runden. */
public final class AscyHistoryScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    /**
     * page indexes the list pages; slide runs from 0 to 2 in the recap.
     */
    private int page, slide;
    private JsonObject selected;
    private boolean recap, holding;
    /**
     * nanoTime when the current hold began.
     */
    private long held;
    private String status = "";

    public AscyHistoryScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Erfasste Runden"));
        this.client = client;
        this.back = back;
    }

    private AscendButton button(int x, int y, int w, String text, Runnable action) {
        return method_37063(new AscendButton(x, y, w, 20, class_2561.method_43470(text), b -> action.run()));
    }

    @Override
    protected void method_25426() {
        if (recap) {
            // slide is kept within 0 to 2 only by disabling the left arrow at 0 and the right
            // arrow at 2.
            button(18, field_22790 - 58, 40, "←", () -> {
                slide--;
                method_41843();
            }).field_22763 = slide > 0;
            button(64, field_22790 - 58, 40, "→", () -> {
                slide++;
                method_41843();
            }).field_22763 = slide < 2;
        } else if (selected != null) {
            // The default of -1 keeps a round with no deaths entry from counting as zero deaths.
            if (JsonStore.bool(selected, "won") && JsonStore.number(selected, "deaths", -1) == 0)
                button(field_22789 - 114, field_22790 - 58, 96, "Eselsohr", () -> {
                    try { client.ascy().journal.page(6); status = "Eine Tagebuchseite gefunden"; }
                    catch (IOException failure) { status = "Nicht gespeichert"; }
                });
        } else {
            JsonObject d = client.ascy().daily.history();
            // A missing modernHistory is treated as an empty list.
            JsonArray rounds = d.has("modernHistory") ? d.getAsJsonArray("modernHistory") : new JsonArray();
            // For example, height 352 gives 10 rows, and 25 rounds give last = 24 / 10 = 2, that
            // is pages 0 to 2; with no rounds, last is 0.
            int rows = Math.max(1, (field_22790 - 112) / 24), last = Math.max(0, (rounds.size() - 1) / rows);
            // Clamps page when the list shrinks or a taller window fits more rows per page.
            page = Math.min(page, last);
            for (int i = page * rows; i < Math.min(rounds.size(), (page + 1) * rows); i++) {
                // Index i counts from the end of the array, so the newest round is listed first.
                JsonObject round = rounds.get(rounds.size() - 1 - i).getAsJsonObject();
                String name = (JsonStore.bool(round, "won") ? "Sieg" : "Niederlage") + " · " + JsonStore.text(round, "map", "Unbekannte Karte");
                // i % rows gives the row slot on the current page.
                button(18, 50 + (i % rows) * 24, field_22789 - 36, name, () -> {
                    selected = round;
                    method_41843();
                });
            }
            button(18, field_22790 - 58, 36, "←", () -> {
                page--;
                method_41843();
            }).field_22763 = page > 0;
            button(60, field_22790 - 58, 36, "→", () -> {
                page++;
                method_41843();
            }).field_22763 = page < last;
            button(104, field_22790 - 58, field_22789 - 122, "Rückblick", () -> {
                recap = true;
                method_41843();
            });
        }
        button(18, field_22790 - 30, field_22789 - 36, "Zurück", this::method_25419);
    }

    @Override
    public void method_25393() {
        // The unlock needs an unbroken hold on slide 2 lasting at least 3 s; clearing holding
        // makes it fire once per hold.
        if (holding && recap && slide == 2 && System.nanoTime() - held >= 3_000_000_000L) {
            holding = false;
            try { client.ascy().journal.page(9); status = "Eine Tagebuchseite gefunden"; }
            catch (IOException failure) { status = "Nicht gespeichert"; }
        }
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_51433(field_22793, recap ? "Dein Rückblick · " + (slide + 1) + "/3" : "Eigene erfasste Runden", 18, 20, MenuTheme.TEXT, false);
        if (recap) {
            Map<String, String> stats = client.ascy().storyStats();
            String line = switch (slide) {
                case 0 -> "Dein Bett · " + stats.get("beds_saved") + " Siege";
                case 1 -> "Gemeinsam unterwegs · " + stats.get("map_count") + " Karten · " + stats.get("finals") + " Finals";
                default -> "Catering: Ascy · " + stats.get("feeds") + " Mahlzeiten";
            };
            g.method_51433(field_22793, field_22793.method_27523(line, field_22789 - 36), 18, 58, MenuTheme.DESC, false);
        } else if (selected != null) {
            int yText = 54;
            for (String key : List.of("kills", "finals", "beds", "deaths")) {
                // A missing entry shows 0, and fractional values are truncated by the int cast.
                g.method_51433(field_22793, key + ": " + (int) JsonStore.number(selected, key, 0), 18, yText, MenuTheme.DESC, false);
                yText += 16;
            }
        }
        if (!status.isEmpty()) g.method_51433(field_22793, status, 18, field_22790 - 76, MenuTheme.acc, false);
        super.method_25394(g, x, y, delta);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean twice) {
        // Buttons get first chance; a hold starts only with the left button on the last slide.
        if (super.method_25402(e, twice)) return true;
        if (e.method_74245() == 0 && recap && slide == 2) {
            holding = true;
            held = System.nanoTime();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(class_11909 e) {
        // Any release ends the hold, and method_25393 checks for that before unlocking.
        holding = false;
        return super.method_25406(e);
    }

    @Override
    public void method_25419() {
        // Each call backs out one level.
        if (selected != null) {
            selected = null;
            method_41843();
        } else if (recap) {
            recap = false;
            slide = 0;
            method_41843();
        } else field_22787.method_1507(back);
    }

    @Override
    public boolean method_25421() { return false; }
}
