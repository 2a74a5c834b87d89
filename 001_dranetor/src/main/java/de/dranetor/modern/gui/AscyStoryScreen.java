/*
 * Shows one step of an AscyJournal.Story next to a preview drawn by AscyScreen.preview and turns
 * the step's choices into a row of buttons. Each choice button calls story.advance with its index.
 * A step without choices offers a single Weiter button that advances with 0, and once
 * story.finished() is true only a farewell button remains. Leaving calls story.close() before
 * field_22787.method_1507(back) is reached. An IOException from advance or close is stored in
 * error and drawn near the bottom instead of being thrown.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyJournal;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class AscyStoryScreen extends class_437 {
    private final AscendClient client;
    private final class_437 back;
    private final AscyJournal.Story story;
    private String error = "";

    public AscyStoryScreen(AscendClient client, class_437 back, AscyJournal.Story story) {
        super(class_2561.method_43470("Ascy"));
        this.client = client;
        this.back = back;
        this.story = story;
    }

    public AscyJournal.Story story() {
        return story;
    }

    /**
     * method_41843 is reached whether or not advance threw, so the buttons are built again for
     * whichever step the story now reports.
     */
    private void advance(int choice) {
        try {
            story.advance(choice);
        } catch (IOException failure) {
            error = "Fortschritt nicht gespeichert · erneut versuchen";
        }
        method_41843();
    }

    @Override
    protected void method_25426() {
        List<String> choices = story.step().choices();
        int w = Math.min(440, field_22789 - 36);
        int x = (field_22789 - w) / 2;
        if (story.finished()) {
            method_37063(new AscendButton(x, field_22790 - 35, w, 20, class_2561.method_43470("Tschüss, Ascy"),
                    b -> method_25419()));
        } else if (choices.isEmpty()) {
            method_37063(new AscendButton(x, field_22790 - 35, w, 20, class_2561.method_43470("Weiter"),
                    b -> advance(0)));
        } else {
            for (int i = 0; i < choices.size(); i++) {
                int choice = i;
                // Buttons split w with 6-pixel gaps; for w = 440 and three choices each is (440 -
                // 12) / 3 = 142 wide, placed at x, x + 148 and x + 297.
                method_37063(new AscendButton(x + i * (w + 6) / choices.size(), field_22790 - 35,
                        (w - 6 * (choices.size() - 1)) / choices.size(), 20,
                        class_2561.method_43470(choices.get(i)), b -> advance(choice)));
            }
        }
        // Überspringen goes through method_25419, so it also runs story.close() and stays on this
        // screen if that fails.
        method_37063(new AscendButton(field_22789 - 112, 12, 100, 20,
                class_2561.method_43470("Überspringen"), b -> method_25419()));
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        g.method_51433(field_22793, story.type == AscyJournal.StoryType.CREDITS
                ? "Saison-Abspann · erfasste Runden" : "Ascy", 18, 20, MenuTheme.acc, false);
        // The left third, at least 120 pixels, holds the preview, and the text wraps in the
        // remaining width, never narrower than 80.
        int right = Math.max(120, field_22789 / 3);
        AscyScreen.preview(g, client, 16, 48, right - 12, field_22790 - 60, 155.0F);
        List<class_5481> lines = field_22793.method_1728(
                class_2561.method_43470(story.finished() ? "Danke für unsere gemeinsame Reise!" : story.step().text()),
                Math.max(80, field_22789 - right - 26));
        int yText = 64;
        for (class_5481 line : lines) {
            // Lines below field_22790 - 62 are dropped rather than paged, which keeps the error
            // line and the buttons clear.
            if (yText > field_22790 - 62) {
                break;
            }
            g.method_51430(field_22793, line, right + 8, yText, MenuTheme.TEXT, false);
            yText += 12;
        }
        if (!error.isEmpty()) {
            g.method_51433(field_22793, field_22793.method_27523(error, field_22789 - 36), 18, field_22790 - 50,
                    MenuTheme.DESC, false);
        }
        super.method_25394(g, x, y, delta);
    }

    @Override
    public void method_25419() {
        // method_1507(back) is skipped when close throws, so the screen stays open with the
        // message and can be left again by another attempt.
        try {
            story.close();
            field_22787.method_1507(back);
        } catch (IOException failure) {
            error = "Fortschritt nicht gespeichert · erneut versuchen";
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
