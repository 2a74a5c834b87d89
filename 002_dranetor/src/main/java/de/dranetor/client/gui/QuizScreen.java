/*
 * Runs two quiz flows on one screen: a five-question trivia round held in a QuizProgress.Game, and
 * a replay quiz that steps through the ReplayStage states from READY to DONE. A non-null
 * replayStage sends init, button handling and drawing down the replay path, and null keeps the
 * trivia path. After each state change the button list is cleared and rebuilt from the current
 * state, and the px/py/pw/ph panel rectangle is recomputed at the same time. The public
 * replayReached and replayFailed methods move replay stages forward from outside. A finished
 * trivia round can be saved as a PNG score card.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.QuizProgress;
import de.dranetor.client.module.general.ReplayQuiz;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** Ascy's interactive trivia round. */
public final class QuizScreen extends GuiScreen {
    /**
     * Button ids; the replay quiz button uses the literal id 8, answers use 1–4 in trivia and 1–3
     * in replay, and NEW also serves as the replay quiz's start button.
     */
    private static final int BACK = 0, NEXT = 5, NEW = 6, SAVE = 7;
    private final GuiScreen parent;
    private final AscyWidget ascy = new AscyWidget();
    /**
     * Null until the first init, or after loading fails; every trivia branch checks this before
     * using the game.
     */
    private QuizProgress.Game game;
    /**
     * An empty notice draws nothing; the replay READY view shows it in place of the searching
     * text.
     */
    private String notice = "";
    /**
     * Panel rectangle shared by layout and drawing; footer buttons sit at py + ph - 28.
     */
    private int px, py, pw, ph;
    /**
     * Null means trivia mode; any value switches the whole screen to the replay quiz.
     */
    private ReplayStage replayStage;
    private EchtReplay.Info preferredReplay;
    /**
     * Scenes returned by ReplayQuiz.prepare; sceneIndex runs from 0 to 4 over the five scenes.
     */
    private List<ReplayQuiz.Scene> scenes;
    private int sceneIndex;

    private enum ReplayStage { READY, SEARCHING, INTRO, QUESTION, OUTCOME, TIP, DONE }

    /**
     * One picked answer index (0–2) per replay scene, read back in the TIP and DONE views.
     */
    private final int[] choices = new int[5];
    private String suggestion = "";

    public QuizScreen(GuiScreen parent) {
        this.parent = parent;
        this.ascy.live = false;
    }

    /** Opens the replay quiz, optionally starting with the given recording. */
    public static QuizScreen replay(GuiScreen parent, EchtReplay.Info preferred) {
        // Setting a stage here is what puts the new screen into replay mode.
        QuizScreen screen = new QuizScreen(parent);
        screen.replayStage = ReplayStage.READY;
        screen.preferredReplay = preferred;
        return screen;
    }

    @Override
    public boolean func_73868_f() {
        // Returns false so opening the quiz does not pause the game.
        return false;
    }

    @Override
    public void func_73866_w_() {
        // A resize or re-show in replay mode only rebuilds the replay layout.
        if (replayStage != null) {
            replayButtons();
            return;
        }
        // Example: width 300 gives pw = 288 and px = 6; width 1000 caps pw at 448 and centres it
        // at px = 276.
        pw = Math.min(field_146294_l - 12, 448);
        ph = Math.min(field_146295_m - 8, 228);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
        // The game starts only once, so re-initialising keeps progress in the current round.
        if (game == null) start();
        buttons();
    }

    private void start() {
        notice = "";
        ascy.forceExpr = 0;
        try {
            game = QuizProgress.start();
        } catch (Exception exception) {
            // On failure the screen stays usable with only Back and Replay quiz buttons, and the
            // notice explains why.
            game = null;
            notice = Lang.tr("Quiz konnte nicht geladen werden.", "Could not load the quiz.");
            BwLog.LOG.warn("Quiz unavailable", exception);
        }
    }

    private void buttons() {
        field_146292_n.clear();
        int footer = py + ph - 28;
        field_146292_n.add(new RoundButton(BACK, px + pw - 84, footer, 72, 20, Lang.tr("Zurück", "Back")));
        // Because && binds tighter than ||, the replay button shows when there is no game, or when
        // question 1 is still open and unanswered.
        if (game == null || !game.finished() && game.number() == 1 && game.selected() < 0) {
            field_146292_n.add(new RoundButton(8, px + pw - 177, footer, 87, 20, Lang.tr("Replay-Quiz", "Replay quiz")));
        }
        if (game == null) return;
        if (game.finished()) {
            field_146292_n.add(new RoundButton(NEW, px + 12, footer, 102, 20, Lang.tr("Neue Runde", "New round")));
            field_146292_n.add(new RoundButton(SAVE, px + 120, footer, 108, 20, Lang.tr("Bild speichern", "Save image")));
            return;
        }
        int selected = game.selected();
        for (int i = 0; i < 4; i++) {
            String label = i + 1 + "   " + game.answerText(i);
            // Once an answer is chosen, the correct button is bolded with ✓ and a wrong pick gets
            // ×.
            if (selected >= 0 && i == game.correct()) label = "§l" + label + "   ✓";
            else if (i == selected) label += "   ×";
            // Answer i sits at py + 69 + 23·i, so four 20-px buttons fit with 3 px gaps.
            GuiButton answer = new RoundButton(i + 1, px + 12, py + 69 + i * 23, pw - 24, 20, label);
            // All answers are disabled after one selection, so each question takes exactly one
            // answer.
            answer.field_146124_l = selected < 0;
            field_146292_n.add(answer);
        }
        if (selected >= 0) {
            // Question 5 leads to the results instead of another question.
            String label = game.number() == 5
                    ? Lang.tr("Ergebnis", "Results") : Lang.tr("Weiter", "Next");
            field_146292_n.add(new RoundButton(NEXT, px + 12, footer, 96, 20, "§l" + label));
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        choose(button.field_146127_k);
    }

    /**
     * Handles both clicks and key presses, so each branch re-checks game state instead of trusting
     * the button's enabled flag.
     */
    private void choose(int id) {
        if (replayStage != null) {
            chooseReplay(id);
            return;
        }
        if (id == BACK) {
            field_146297_k.func_147108_a(parent);
        } else if (id == 8) {
            field_146297_k.func_147108_a(replay(this, null));
        } else if (game != null && game.finished()) {
            if (id == NEW) {
                start();
                buttons();
            } else if (id == SAVE) saveCard();
        } else if (game != null && id == NEXT && game.selected() >= 0) {
            try {
                // If next() throws, the buttons are not rebuilt and a notice reports that the best
                // score was not saved.
                game.next();
                notice = "";
                // Expression 1 is forced only when the round has just finished.
                ascy.forceExpr = game.finished() ? 1 : 0;
                buttons();
            } catch (IOException exception) {
                notice = Lang.tr("Bestwert konnte nicht gespeichert werden.", "Could not save the best score.");
                BwLog.LOG.warn("Quiz result could not be saved", exception);
            }
        } else if (game != null && id >= 1 && id <= 4 && game.answer(id - 1)) {
            ascy.forceExpr = game.selected() == game.correct() ? 1 : 0;
            buttons();
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        // Example: typing '3' calls choose(3), which picks answer index 2 in trivia or the third
        // option in a replay question; '4' does nothing in replay mode.
        if (key == Keyboard.KEY_ESCAPE) choose(BACK);
        else if (typed >= '1' && typed <= '4') choose(typed - '0');
        else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) choose(NEXT);
        else super.func_73869_a(typed, key);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        if (replayStage != null) {
            drawReplay(mx, my, pt);
            return;
        }
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(px, py, pw, ph, 12, 245);
        Theme.title(Lang.tr("Bedwars-Quiz mit Ascy", "Bedwars Quiz with Ascy"), px + 12, py + 10, 1.3f);
        ascy.draw(px + pw - 30, py + 25, 37, mx, my, Design.animations());

        if (game != null && game.finished()) {
            Theme.box(px + 12, py + 46, pw - 24, 95, 8, Theme.card());
            Render.text(Lang.tr("RICHTIGE ANTWORTEN", "CORRECT ANSWERS"), px + 24, py + 57, 0xFFB3BFD1, false);
            // The round length 5 is written literally here, in the question counter and on the
            // saved card.
            Theme.title(game.score() + "/" + 5, px + 24, py + 76, 2.3f);
            Render.text(bestLine(), px + 24, py + 114, 0xFFF4F6FB, false);
            Render.text(Lang.tr("Ascy: Danke fürs Mitmachen!", "Ascy: Thanks for playing!"), px + 12, py + 150, 0xFFF4F6FB, false);
        } else if (game != null) {
            Render.text(Lang.tr("Frage ", "Question ") + game.number() + "/" + 5,
                    px + 12, py + 29, 0xFFB3BFD1, false);
            // The prompt wraps to pw - 65, which keeps the text clear of Ascy drawn near the right
            // edge.
            List<String> lines = Render.font().func_78271_c(game.prompt(), pw - 65);
            for (int i = 0; i < lines.size(); i++) Render.text(lines.get(i), px + 12, py + 43 + i * 10, 0xFFF4F6FB, false);
            if (game.selected() >= 0) {
                boolean right = game.selected() == game.correct();
                String reply = right
                        ? Lang.tr("Ascy: Richtig, gut gemacht!", "Ascy: That's right. Well done!")
                        : Lang.tr("Ascy: Macht nichts. Richtig ist ", "Ascy: Keep going. The answer is ") + (game.correct() + 1) + ".";
                Render.text(reply, px + 12, py + 164, 0xFFF4F6FB, false);
                if (!right) Render.text(Render.trim(game.answerText(game.correct()), pw - 24), px + 12, py + 176, 0xFFB3BFD1, false);
            }
        }
        if (!notice.isEmpty()) Render.text(Render.trim(notice, pw - 24), px + 12, py + ph - 42, 0xFFB3BFD1, false);
        // The superclass call draws the button list on top of the panel.
        super.func_73863_a(mx, my, pt);
    }


    private void replayButtons() {
        field_146292_n.clear();
        // During INTRO and OUTCOME only a 36-px strip with Back is shown, with its footer at py +
        // 8, leaving the replay visible.
        boolean playing = replayStage == ReplayStage.INTRO || replayStage == ReplayStage.OUTCOME;
        pw = Math.min(field_146294_l - 12, 420);
        ph = playing ? 36
                : replayStage == ReplayStage.DONE ? 192
                : replayStage == ReplayStage.QUESTION ? 150 : 132;
        px = (field_146294_l - pw) / 2;
        // Playing, QUESTION and TIP panels sit at the bottom edge; example: height 240 and ph 150
        // give py = 84, and py never goes below 4.
        py = playing || replayStage == ReplayStage.QUESTION || replayStage == ReplayStage.TIP
                ? Math.max(4, field_146295_m - ph - 6) : (field_146295_m - ph) / 2;

        int footer = py + ph - 28;
        field_146292_n.add(new RoundButton(BACK, px + pw - 78, footer, 68, 20, Lang.tr("Zurück", "Back")));
        if (replayStage == ReplayStage.READY) {
            field_146292_n.add(new RoundButton(NEW, px + 10, footer, 118, 20, Lang.tr("Quiz starten", "Start quiz")));
        } else if (replayStage == ReplayStage.QUESTION) {
            // QUESTION offers three answers taken from the current scene's kind.
            for (int i = 0; i < 3; i++) field_146292_n.add(new RoundButton(i + 1, px + 10, py + 52 + 22 * i, pw - 20,
                    20, (i + 1) + "  " + scenes.get(sceneIndex).kind.answer(i)));
        } else if (replayStage == ReplayStage.TIP) {
            // Scenes 1–4 lead to the next scene, and the fifth leads to the summary.
            field_146292_n.add(new RoundButton(NEXT, px + 10, footer, 106, 20,
                    sceneIndex + 1 < 5 ? Lang.tr("Nächste Szene", "Next scene")
                            : Lang.tr("Übersicht", "Summary")));
        }
    }

    private void chooseReplay(int id) {
        if (id == BACK) {
            // Back always stops replay playback before returning, whatever the stage.
            EchtReplayPlayer.stopQuiz(this);
            field_146297_k.func_147108_a(parent);
        } else if (id == NEW && replayStage == ReplayStage.READY) {
            // The quiz will not start during a live round; it stays READY with a notice.
            if (ReplayQuiz.inLiveRound()) {
                notice = Lang.tr("Nach der Runde verfügbar.", "Available after the round.");
                return;
            }
            replayStage = ReplayStage.SEARCHING;
            notice = "";
            replayButtons();
            // The callback does nothing if this screen is no longer shown or the stage has left
            // SEARCHING, for example after Back.
            ReplayQuiz.prepare(preferredReplay, found -> {
                if (field_146297_k.field_71462_r != this || replayStage != ReplayStage.SEARCHING) return;
                replayStage = ReplayStage.READY;
                replayButtons();
                // An empty result returns to READY with a notice and leaves scenes unchanged.
                if (found.isEmpty()) {
                    notice = Lang.tr("Zu wenige passende Szenen in deinen Aufnahmen.",
                            "Too few suitable scenes in your recordings.");
                    return;
                }
                scenes = found;
                sceneIndex = 0;
                // startReplayScene is handed to ReplayOpen.leaveServer as the step to run next.
                ReplayOpen.leaveServer(this, this::startReplayScene);
            });
        } else if (replayStage == ReplayStage.QUESTION && id >= 1 && id <= 3) {
            // The choice is stored before playback resumes; the OUTCOME stage then waits for
            // replayReached to move on to TIP.
            choices[sceneIndex] = id - 1;
            replayStage = ReplayStage.OUTCOME;
            replayButtons();
            EchtReplayPlayer.resumeQuiz(this);
        } else if (id == NEXT && replayStage == ReplayStage.TIP) {
            // After the fifth scene (sceneIndex 4) the suggestion is computed once and playback
            // stops.
            if (sceneIndex + 1 < 5) {
                sceneIndex++;
                startReplayScene();
            } else {
                suggestion = ReplayQuiz.suggest(scenes);
                EchtReplayPlayer.stopQuiz(this);
                replayStage = ReplayStage.DONE;
                // Showing this same screen again re-runs init, which lays out the DONE panel.
                field_146297_k.func_147108_a(this);
            }
        }
    }

    private void startReplayScene() {
        // The stage is set to INTRO before playback starts, so a later replayReached moves on to
        // QUESTION.
        replayStage = ReplayStage.INTRO;
        if (!EchtReplayPlayer.startQuiz(scenes.get(sceneIndex), this)) replayFailed();
    }

    /** Advances from the scene intro to the question, or from the outcome to the tip. */
    public void replayReached() {
        // Any other stage keeps its value, but the buttons are still rebuilt.
        if (replayStage == ReplayStage.INTRO) replayStage = ReplayStage.QUESTION;
        else if (replayStage == ReplayStage.OUTCOME) replayStage = ReplayStage.TIP;
        replayButtons();
    }

    /** Stops playback and returns to the ready state with an error notice. */
    public void replayFailed() {
        EchtReplayPlayer.stopQuiz(this);
        replayStage = ReplayStage.READY;
        notice = Lang.tr("Aufnahme konnte nicht abgespielt werden.", "Could not play the recording.");
        // Re-showing the screen re-runs init, so the READY layout and notice replace whatever
        // stage was active.
        field_146297_k.func_147108_a(this);
    }

    private void drawReplay(int mx, int my, float pt) {
        if (replayStage == ReplayStage.READY || replayStage == ReplayStage.SEARCHING
                || replayStage == ReplayStage.DONE) {
            // The backdrop is opaque when no world is loaded and translucent otherwise; playing
            // stages draw none, so the replay stays visible.
            Theme.backdrop(field_146294_l, field_146295_m,
                    field_146297_k.field_71441_e == null ? 0xFF05070D : 0xAA05070D);
        }
        Theme.window(px, py, pw, ph, 12, 245);
        switch (replayStage) {
            case READY, SEARCHING -> {
                Theme.title(Lang.tr("Replay-Quiz mit Ascy", "Replay Quiz with Ascy"), px + 10, py + 10, 1.3f);
                ascy.draw(px + pw - 31, py + 27, 37, mx, my, Design.animations());
                replayText(Lang.tr("Fünf Entscheidungen aus deinen eigenen Aufnahmen.",
                        "Five decisions from your own recordings."), 42);
                if (preferredReplay != null) replayText(Lang.tr("Beginnt mit der gewählten Aufnahme.",
                        "Starts with the selected recording."), 54);
                replayText(replayStage == ReplayStage.SEARCHING
                        ? Lang.tr("Passende Szenen werden gesucht …", "Looking for suitable scenes …")
                        : notice, 73);
            }
            case INTRO, OUTCOME -> replayText((sceneIndex + 1) + "/" + 5 + " · "
                    + (replayStage == ReplayStage.INTRO
                    ? Lang.tr("Schau dir die Szene an", "Watch the scene")
                    : Lang.tr("Das ist passiert", "Here's what happened")), 13);
            case QUESTION -> {
                Theme.title(Lang.tr("Was machst du jetzt?", "What do you do now?"), px + 10, py + 10, 1.25f);
                ascy.draw(px + pw - 31, py + 24, 34, mx, my, Design.animations());
                replayText((sceneIndex + 1) + "/" + 5 + " · "
                        + scenes.get(sceneIndex).context(), 34);
            }
            case TIP -> {
                ReplayQuiz.Scene scene = scenes.get(sceneIndex);
                Theme.title(Lang.tr("Gut möglich", "That could work"), px + 10, py + 10, 1.25f);
                replayText(Lang.tr("Du würdest ", "You chose: ") + scene.kind.answer(choices[sceneIndex]), 31);
                replayText(scene.outcome(), 45);
                List<String> tip = Render.font().func_78271_c(scene.kind.tip(), pw - 20);
                // At most four wrapped tip lines are drawn, which keeps them inside the 132-px
                // panel.
                for (int i = 0; i < Math.min(4, tip.size()); i++) replayText(tip.get(i), 59 + i * 10);
            }
            case DONE -> {
                Theme.title(Lang.tr("Deine fünf Entscheidungen", "Your five decisions"), px + 10, py + 10, 1.25f);
                // This loop reads scenes.get(0) to scenes.get(4), so it needs at least five
                // scenes.
                for (int i = 0; i < 5; i++) {
                    ReplayQuiz.Kind kind = scenes.get(i).kind;
                    replayText((i + 1) + " · " + kind.title() + " · " + kind.answer(choices[i]), 41 + i * 17);
                }
                if (!suggestion.isEmpty()) replayText(Lang.tr("Vorschlag für den Wochenfokus · ",
                        "Weekly focus suggestion · ") + suggestion, 135);
            }
        }
        super.func_73863_a(mx, my, pt);
    }

    /**
     * dy is relative to the panel top, and text is trimmed to the panel's inner width.
     */
    private void replayText(String text, int dy) {
        Render.text(Render.trim(text, pw - 20), px + 10, py + dy, 0xFFB3BFD1, false);
    }

    private String bestLine() {
        return Lang.tr("Bestwert ", "Best score ") + QuizProgress.best() + "/" + 5;
    }

    /**
     * Drawing, directory creation and file writing all report failure only through the notice and
     * the log.
     */
    private void saveCard() {
        try {
            BufferedImage image = new BufferedImage(480, 230, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            // The graphics context is disposed in finally, even if drawing throws.
            try {
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.setColor(new Color(0x141C2A)); graphics.fillRect(0, 0, 480, 230);
                graphics.setColor(new Color(Theme.accent())); graphics.fillRect(0, 0, 480, 5);
                graphics.setColor(Color.WHITE); graphics.setFont(new Font("SansSerif", Font.BOLD, 23));
                graphics.drawString(Lang.tr("Ascend · Bedwars-Quiz", "Ascend · Bedwars Quiz"), 28, 48);
                graphics.setFont(new Font("SansSerif", Font.BOLD, 64));
                graphics.drawString(game.score() + "/" + 5, 28, 135);
                graphics.setColor(new Color(0xCCD5E5));
                graphics.setFont(new Font("SansSerif", Font.PLAIN, 19));
                graphics.drawString(Lang.tr("Richtige Antworten", "Correct answers"), 30, 167);
                graphics.drawString(bestLine(), 30, 201);
            } finally {
                graphics.dispose();
            }
            // Cards go into the screenshots folder under the game directory, which is created if
            // missing.
            Path dir = Files.createDirectories(field_146297_k.field_71412_D.toPath().resolve("screenshots"));
            // createTempFile gives each card a unique name with the Ascend-Quiz- prefix, so
            // earlier cards are not overwritten.
            Path file = Files.createTempFile(dir, "Ascend-Quiz-", ".png");
            try {
                // ImageIO.write returns false when no PNG writer exists, so that case is treated
                // as an IOException and the empty file is removed.
                if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG writer unavailable");
            } catch (IOException writeFailure) {
                Files.deleteIfExists(file);
                throw writeFailure;
            }
            notice = Lang.tr("Bild in screenshots gespeichert.", "Image saved in screenshots.");
        } catch (IOException exception) {
            notice = Lang.tr("Bild konnte nicht gespeichert werden.", "Could not save the image.");
            BwLog.LOG.warn("Quiz card could not be saved", exception);
        }
    }
}
