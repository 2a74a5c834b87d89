/*
 * Builds the screens around stored real replays: a paged list with play, delete and quiz buttons
 * per row plus footer actions, a dialog for a six-character join code, a floating control panel
 * over a running replay, and a video render setup screen. The list screen rebuilds all its buttons
 * from EchtReplay.list() on every init and encodes each row's offset from scroll into the button
 * id (100+, 200+, 300+). Video actions first check VideoRender.ffmpeg() and start a download
 * instead when it returns null. Render settings are kept in static fields, so they outlive a
 * single screen instance, and each click rebuilds the buttons so that labels and enabled states
 * follow the new values.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.EchtReplayControl;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.VideoRender;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;

/**
 * Listet die gespeicherten Echt-Replays: Abspielen, Löschen.
 */
public final class EchtReplayScreen extends GuiScreen
{

    /**
     * Picks the German or English text depending on Lang.english(); every label and message on
     * these screens goes through it.
     */
    private static String tr(String deutsch, String english)
    {
        return Lang.english() ? english : deutsch;
    }

    private final GuiScreen parent;
    /**
     * Reloaded on each init; a row button resolves its item as items.get(scroll + id offset), so
     * items and scroll must still match the state the buttons were built from.
     */
    private List<EchtReplay.Info> items;

    /**
     * Index of the first visible item; it moves in steps of perPage() and is clamped on each init.
     */
    private int scroll;
    /**
     * Feedback line drawn under the title; an empty string draws nothing.
     */
    private String status = "";
    /**
     * Becomes true once the leave-server callback has run; from then on, starting buttons on this
     * screen instance no longer ask to leave.
     */
    private boolean leaveOk;

    public EchtReplayScreen(GuiScreen parent)
    {
        this.parent = parent;
    }

    /**
     * Each row is 47 px tall because it holds the title and stats text as well as two button lines
     * at y and y + 21.
     */
    private static final int ROW = 47; // 2 Zeilen: Titel, Statistik
    private static final int MAX_PER_PAGE = 7;

    /**
     * Rows that fit: (field_146295_m - 134) / ROW, clamped to 1..7. For 480 this gives 346 / 47 =
     * 7, for 240 it gives 106 / 47 = 2, and below 181 the division yields 0, which the clamp
     * raises to 1.
     */
    private int perPage()
    {
        return Math.max(1, Math.min(MAX_PER_PAGE, (this.field_146295_m - 134) / ROW));
    }

    /**
     * Centres a panel of height 122 + rows * ROW and adds 6 px, but never goes above 6. For 480
     * and 7 rows: (480 - 122 - 329) / 2 + 6 = 14 + 6 = 20.
     */
    private int listTop()
    {
        return Math.max(6, (this.field_146295_m - 122 - perPage() * ROW) / 2 + 6);
    }

    public void func_73866_w_()
    {
        // Listing again on each init makes deletions and new recordings appear after any rebuild.
        this.items = EchtReplay.list();
        // Keeps scroll inside the list after a delete. On an empty list size - 1 is -1, so min
        // gives -1 and max lifts it back to 0.
        this.scroll = Math.max(0, Math.min(this.scroll, this.items.size() - 1));
        this.field_146292_n.clear();

        int cx = this.field_146294_l / 2;
        int top = listTop();

        // Buttons are created only for visible items, so the ids 100+i (play), 200+i (delete) and
        // 300+i (quiz) always carry an offset below perPage().
        for (int i = 0; i < perPage() && this.scroll + i < this.items.size(); ++i)
        {
            int y = top + 30 + i * ROW;
            this.field_146292_n.add(new RoundButton(100 + i, cx + 76, y, 78, 20, "\u00a7g\u25B6 " + tr("Abspielen", "Play")));
            this.field_146292_n.add(new RoundButton(200 + i, cx + 158, y, 22, 20, "\u00a7h\u2715"));
            // als Quiz statt nachschauen
            this.field_146292_n.add(new RoundButton(300 + i, cx + 72, y + 21, 108, 20,
                    tr("Als Quiz spielen", "Play as quiz")));
        }

        // Footer rows are placed from perPage() and not from the actual item count, so the footer
        // stays put on a short last page.
        this.field_146292_n.add(new RoundButton(1, cx - 180, top + 40 + perPage() * ROW, 70, 20, "\u25C0"));
        this.field_146292_n.add(new RoundButton(2, cx - 106, top + 40 + perPage() * ROW, 70, 20, "\u25B6"));
        this.field_146292_n.add(new RoundButton(0, cx + 80, top + 40 + perPage() * ROW, 100, 20, tr("Zurück", "Back")));
        // Highlight-Montage aus den Aufnahmen
        this.field_146292_n.add(new RoundButton(3, cx - 32, top + 40 + perPage() * ROW, 108, 20, "\u00a76\u2605 \u00a7f" + tr("Montage", "Montage")));
        // Coach-Video aus den eigenen Fehlern
        this.field_146292_n.add(new RoundButton(4, cx - 32, top + 64 + perPage() * ROW, 212, 20,
                "\u00a7b\u25C6 \u00a7f" + tr("Coach-Video: deine Fehler", "Coach video: your mistakes")));
        // Gemeinsam ansehen: öffnet den Code-Dialog
        this.field_146292_n.add(new RoundButton(5, cx - 180, top + 64 + perPage() * ROW, 144, 20,
                "\u00a7g\u25CF \u00a7f" + tr("Gemeinsam: Beitreten", "Together: join")));
        // öffnet den Video-Ordner
        this.field_146292_n.add(new RoundButton(6, cx - 180, top + 88 + perPage() * ROW, 144, 20,
                "\u00a7e" + tr("Meine Videos", "My videos")));
        // Monats-Rückblick als Video
        this.field_146292_n.add(new RoundButton(7, cx - 32, top + 88 + perPage() * ROW, 212, 20,
                "\u00a7d\u25C6 \u00a7f" + tr("Monats-R\u00fcckblick (Video)", "Monthly review (video)")));
    }

    @Override
    protected void func_146284_a(GuiButton button)
    {
        // These ids start playback or a video job: 3, 4, 5, 7 and the play range 100–199. Paging,
        // delete, quiz, folder and back are not included.
        boolean starts = button.field_146127_k == 3 || button.field_146127_k == 4 || button.field_146127_k == 5 || button.field_146127_k == 7
                || (button.field_146127_k >= 100 && button.field_146127_k < 200);
        // auf einem echten Server erst trennen, danach den Klick wiederholen
        if (starts && !leaveOk && this.field_146297_k.field_71441_e != null
                && !this.field_146297_k.func_71356_B())
        {
            // The callback reopens this screen and sets leaveOk before it calls the handler again.
            // The second pass then skips this branch and runs the normal action; if the flag were
            // set later, the recursive call would prompt again.
            ReplayOpen.leaveServer(this, () ->
            {
                this.field_146297_k.func_147108_a(this);
                leaveOk = true;
                func_146284_a(button);
            });
            // The original click does nothing more; the action only runs when the leave callback
            // replays it.
            return;
        }
        if (button.field_146127_k == 0)
        {
            this.field_146297_k.func_147108_a(this.parent);
        }
        else if (button.field_146127_k == 1)
        {
            // Goes back one page and stops at 0. For example, scroll 3 with 7 rows becomes 0.
            this.scroll = Math.max(0, this.scroll - perPage());
            this.func_73866_w_();
        }
        else if (button.field_146127_k == 7)
        {
            // Without the tool, a download starts with no callback, so this screen does not
            // refresh by itself and the player has to press the button again.
            if (VideoRender.ffmpeg() == null)
            {
                VideoRender.downloadFfmpeg(null);
                this.status = "\u00a7e" + tr("Video-Werkzeug wird einmalig geladen \u2026 danach nochmal drücken",
                        "Downloading the video tool once \u2026 then press again");
            }
            else if ("ok".equals(EchtReplayPlayer.startMonthly()))
            {
                // The screen closes only when startMonthly returns "ok"; any other result is shown
                // as the no-moments message.
                this.field_146297_k.func_147108_a(null);
            }
            else
            {
                this.status = "\u00a77" + tr("Noch keine echten Aufnahmen mit Momenten in den letzten 30 Tagen",
                        "No real recordings with moments in the last 30 days yet");
            }
        }
        else if (button.field_146127_k == 6)
        {
            // Opens the video folder; status and buttons stay unchanged.
            RoundArchive.reveal(VideoRender.videoDir());
        }
        else if (button.field_146127_k == 5)
        {
            this.field_146297_k.func_147108_a(new JoinParty(this));
        }
        else if (button.field_146127_k == 4)
        {
            if (VideoRender.ffmpeg() == null)
            {
                VideoRender.downloadFfmpeg(null);
                this.status = "\u00a7e" + tr("Video-Werkzeug wird einmalig geladen \u2026 danach nochmal drücken",
                        "Downloading the video tool once \u2026 then press again");
            }
            else
            {
                // Any result other than "ok" is reported as having no deaths to coach.
                String r = EchtReplayPlayer.startCoach();
                if ("ok".equals(r)) this.field_146297_k.func_147108_a(null);
                else this.status = "\u00a77" + tr("Keine Tode in deinen Aufnahmen \u2013 stark! Nichts zu coachen.",
                        "No deaths in your recordings \u2013 well played! Nothing to coach.");
            }
        }
        else if (button.field_146127_k == 3)
        {
            if (VideoRender.ffmpeg() == null)
            {
                VideoRender.downloadFfmpeg(null);
                this.status = "\u00a7e" + tr("Video-Werkzeug wird einmalig geladen \u2026 danach nochmal Montage drücken",
                        "Downloading the video tool once \u2026 then press Montage again");
            }
            else
            {
                // The music screen comes first, and its callback runs startMontage(5) after the
                // choice; a false result sets status on this screen.
                this.field_146297_k.func_147108_a(new MontageMusicScreen(this, () ->
                {
                    if (EchtReplayPlayer.startMontage(5)) this.field_146297_k.func_147108_a(null);
                    else this.status = "\u00a7h" + tr("Keine Aufnahme mit Kills, Finals oder Betten",
                            "No recording with kills, finals or beds");
                }));
            }
        }
        else if (button.field_146127_k == 2)
        {
            // Advances only when there is an item beyond the current page. With 10 items and 7
            // rows, scroll 0 becomes 7; at 7, the sum 14 is not below 10, so it stays at 7.
            if (this.scroll + perPage() < this.items.size()) this.scroll += perPage();
            this.func_73866_w_();
        }
        else if (button.field_146127_k >= 100 && button.field_146127_k < 200)
        {
            // id - 100 is the row offset. The screen closes before EchtReplayControl.start
            // receives the item.
            EchtReplay.Info info = this.items.get(this.scroll + (button.field_146127_k - 100));
            this.field_146297_k.func_147108_a(null);
            EchtReplayControl.start(info);
        }
        else if (button.field_146127_k >= 300)
        {
            // This test must come before the >= 200 branch, because quiz ids 300+ would also match
            // that range and be treated as deletes.
            this.field_146297_k.func_147108_a(QuizScreen.replay(this, this.items.get(this.scroll + (button.field_146127_k - 300))));
        }
        else if (button.field_146127_k >= 200)
        {
            // Delete ids 200–299 arrive here. status is set only when delete returns true, and the
            // following init reloads the list and clamps scroll.
            EchtReplay.Info info = this.items.get(this.scroll + (button.field_146127_k - 200));
            if (EchtReplayControl.delete(info)) this.status = "\u00a77" + tr("Gelöscht: ", "Deleted: ") + info.title();
            this.func_73866_w_();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        // Draws the default background first, so the dim rectangle and the panel lie on top of it.
        this.func_146276_q_();

        // feste Breite, mittig
        int cx = this.field_146294_l / 2;
        int top = listTop();
        // The panel width is fixed and its height grows with the row count, e.g. 122 + 7 * 47 =
        // 451 px.
        float pw = 380;
        float ph = 122 + perPage() * ROW;
        Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0x9905070D);
        Render.shadow(cx - pw / 2, top - 6, pw, ph, 12, 16, 120);
        Render.rounded(cx - pw / 2, top - 6, pw, ph, 12, Render.withAlpha(Theme.bg(), 245));

        Render.text("\u00a7l" + tr("Echt-Replays", "Real replays") + " \u00a78\u00b7 \u00a77"
                + tr("echte Welt, Skins, R\u00fcstung, Animationen",
                "real world, skins, armour, animations"), cx - 180, top + 6, 0xFFFFFFFF, false);

        // An empty list shows only this hint; the loop below then draws nothing.
        if (this.items.isEmpty())
        {
            Render.text("\u00a77" + tr("Noch keine Aufnahme. Spiele eine Bedwars-Runde auf Hypixel.",
                    "No recordings yet. Play Bedwars on Hypixel to record a round."),
                    cx - 180, top + 36, 0xFFFFFFFF, false);
        }
        for (int i = 0; i < perPage() && this.scroll + i < this.items.size(); ++i)
        {
            EchtReplay.Info info = this.items.get(this.scroll + i);
            int y = top + 30 + i * ROW;
            Render.rounded(cx - 182, y - 2, 366, ROW - 2, 6, 0x22FFFFFF);
            Render.text("\u00a7f" + Render.trim(info.title(), 244), cx - 176, y + 2, 0xFFFFFFFF, false);
            // Zeile 2: Statistik + Dateigröße
            java.io.File f = info.file;
            // The size is read from the file on every frame, not cached in Info.
            long len = f.length();
            // Sizes under 1048576 bytes are shown in KB with a minimum of 1, so 300 bytes shows "1
            // KB". Larger sizes use integer MB, e.g. 5,500,000 bytes gives "5 MB".
            String size = len < 1048576 ? Math.max(1, len / 1024) + " KB" : (len / 1048576) + " MB";
            // The kills, finals and beds stats are shown only when round is above 0; otherwise the
            // line holds just the size.
            String sub = info.round > 0
                    ? "\u00a77" + info.kills + " Kills \u00b7 " + info.finals + " Finals \u00b7 "
                    + info.beds + tr(" Betten", " beds") + " \u00a78\u00b7 " + size
                    : "\u00a78" + size;
            Render.text(sub, cx - 176, y + 12, 0xFFFFFFFF, false);
        }
        // status shares the line at top + 18 between the title and the first row.
        if (!this.status.isEmpty())
            Render.text(this.status, cx - 180, top + 18, 0xFFFFFFFF, false);

        // super runs last so the buttons are drawn over the panel and the rows.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Dialog: 6-Zeichen-Code vom Freund eingeben, dann öffnet die Aufnahme
     * gemeinsam.
     */
    public static final class JoinParty extends GuiScreen
    {
        /**
         * The screen that Back and Escape return to.
         */
        private final GuiScreen parent;
        private GuiTextField field;
        /**
         * One feedback line; each join attempt replaces it.
         */
        private String note = "";

        JoinParty(GuiScreen parent)
        {
            this.parent = parent;
        }

        @Override
        public void func_73866_w_()
        {
            // Repeat events stay on while this dialog is open; func_146281_b switches them off
            // again.
            Keyboard.enableRepeatEvents(true);
            this.field_146292_n.clear();
            int cx = this.field_146294_l / 2, y = this.field_146295_m / 2;
            this.field = new GuiTextField(0, this.field_146289_q, cx - 100, y - 10, 200, 20);
            // The field takes up to 8 characters, while join() accepts only a trimmed code of
            // exactly 6 letters or digits, so surrounding spaces still fit.
            this.field.func_146203_f(8);
            this.field.func_146195_b(true);
            // Code schon in der Zwischenablage? Dann direkt vorausfüllen
            String clip = func_146277_j();
            // The field is prefilled only if the trimmed clipboard text is exactly six letters or
            // digits. Locale.ROOT keeps the upper-casing independent of the user's locale.
            if (clip != null && clip.trim().matches("[A-Za-z0-9]{6}"))
                this.field.func_146180_a(clip.trim().toUpperCase(Locale.ROOT));
            this.field_146292_n.add(new RoundButton(1, cx - 100, y + 18, 98, 20,
                    "\u00a7g" + tr("Beitreten", "Join")));
            this.field_146292_n.add(new RoundButton(0, cx + 2, y + 18, 98, 20, tr("Zurück", "Back")));
        }

        @Override
        public void func_146281_b()
        {
            Keyboard.enableRepeatEvents(false);
        }

        @Override
        protected void func_146284_a(GuiButton button)
        {
            if (button.field_146127_k == 0) this.field_146297_k.func_147108_a(this.parent);
            else if (button.field_146127_k == 1) join();
        }

        private void join()
        {
            // Typed text is trimmed but not upper-cased; the pattern accepts both cases.
            String code = this.field.func_146179_b().trim();
            if (!code.matches("[A-Za-z0-9]{6}"))
            {
                this.note = "\u00a7h" + tr("Der Code hat 6 Zeichen", "The code has 6 characters");
                return;
            }
            this.note = "\u00a77" + tr("Aufnahme wird geladen \u2026", "Loading recording \u2026");
            // The callback only reports failure; nothing here changes note on success.
            EchtReplayPlayer.joinParty(code, ok ->
            {
                if (!ok)
                {
                    this.note = "\u00a7h" + tr("Nicht gefunden \u2013 Code prüfen oder Gastgeber fragen",
                            "Not found \u2013 check the code or ask the host");
                }
            });
        }

        @Override
        protected void func_73869_a(char typedChar, int keyCode) throws IOException
        {
            // Enter submits just like the Join button; any other key goes to the text field.
            if (keyCode == Keyboard.KEY_ESCAPE) this.field_146297_k.func_147108_a(this.parent);
            else if (keyCode == Keyboard.KEY_RETURN) join();
            else this.field.func_146201_a(typedChar, keyCode);
        }

        @Override
        protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException
        {
            // Buttons get the click first, then the field updates its focus from the same
            // position.
            super.func_73864_a(mouseX, mouseY, mouseButton);
            this.field.func_146192_a(mouseX, mouseY, mouseButton);
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks)
        {
            int cx = this.field_146294_l / 2, y = this.field_146295_m / 2 - 60;
            Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xA005070D);
            Render.shadow(cx - 130, y, 260, 120, 12, 16, 120);
            Render.rounded(cx - 130, y, 260, 120, 12, Render.withAlpha(Theme.bg(), 245));
            Render.text("\u00a7g\u25CF \u00a7f\u00a7l" + tr("Gemeinsam ansehen", "Watch together"),
                    cx - 115, y + 12, 0xFFFFFFFF, false);
            Render.text("\u00a77" + tr("Code vom Freund eingeben (er drückt im Replay \"Gemeinsam\")",
                    "Enter your friend's code (they press \"Together\" in the replay)"),
                    cx - 115, y + 26, 0xFFFFFFFF, false);
            // The text field is drawn after the panel so it is not covered by it.
            this.field.func_146194_f();
            if (!this.note.isEmpty())
                Render.text(this.note, cx - 100, y + 104, 0xFFFFFFFF, false);
            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        @Override
        public boolean func_73868_f()
        {
            // Returns false, the same as the other two nested screens.
            return false;
        }
    }

    /**
     * Das schwebende Bedienpaneel über dem laufenden Replay.
     * Kein Blur, kein Overlay – nur die Leiste.
     * ESC oder M schließen den Screen, das Spiel pausiert nicht.
     */
    public static final class Controls extends GuiScreen
    {
        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks)
        {
            // Checked on every frame, so the panel closes itself as soon as the replay stops.
            if (!EchtReplayControl.active())
            {
                this.field_146297_k.func_147108_a(null);
                return;
            }
            // A new ScaledResolution is built each frame, so the bar follows any resize.
            EchtReplayControl.drawBar(new ScaledResolution(this.field_146297_k), mouseX, mouseY);
            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        @Override
        protected void func_73864_a(int x, int y, int button) throws IOException
        {
            // The bar gets the click first; only clicks it does not handle reach the screen's own
            // button handling.
            if (!EchtReplayControl.click(x, y, button))
                super.func_73864_a(x, y, button);
        }

        @Override
        protected void func_146273_a(int x, int y, int button, long dt)
        {
            EchtReplayControl.drag(x, y); // Ziehen an die Leiste weitergeben
        }

        @Override
        protected void func_146286_b(int x, int y, int state)
        {
            EchtReplayControl.release(x, y); // Loslassen an die Leiste weitergeben
        }

        @Override
        protected void func_73869_a(char typedChar, int keyCode) throws IOException
        {
            // ESC and M close the panel before the bar sees them; other keys go to
            // EchtReplayControl.key and reach super only when that returns false.
            if (keyCode == Keyboard.KEY_ESCAPE || keyCode == Keyboard.KEY_M)
                this.field_146297_k.func_147108_a(null);
            else if (!EchtReplayControl.key(keyCode))
                super.func_73869_a(typedChar, keyCode);
        }

        @Override
        public boolean func_73868_f()
        {
            return false;
        }
    }

    /**
     * Einstellungen fürs Video-Rendern: Quelle (Fahrt, Kino-Kamera oder Film),
     * Länge, Bildrate & Kinofilter.
     */
    public static final class RenderSetup extends GuiScreen
    {
        /**
         * Static, so loadChallenge is requested at most once while the theme is still empty, even
         * across new instances of this screen.
         */
        private static boolean challengeAsked;
        private static int source = -1; // -1: nach Fahrt, falls es eine gibt
        private static int length = 1;  // Index in LENGTHS
        private static int fpsIdx = 1;  // 60 fps
        private static final int[] LENGTHS = {15, 30, 60, 120, 0}; // 0 = bis zum Ende
        /**
         * Chosen through fpsIdx, which button 4 cycles.
         */
        private static final int[] FPS = {30, 60};

        @Override
        public void func_73866_w_()
        {
            this.field_146292_n.clear();
            // Path availability is checked again on each init, because it can change while the
            // replay runs.
            boolean path = EchtReplayControl.pathPlayable();
            // Resolves -1 to 0 when a path exists, otherwise to 1. The next line moves a stored 0
            // to 1 once no path is playable; source 2 is left as it is.
            if (source < 0) source = path ? 0 : 1;
            if (!path && source == 0) source = 1;

            int cx = this.field_146294_l / 2, y = this.field_146295_m / 2 - 78;
            this.field_146292_n.add(new RoundButton(1, cx - 150, y, 97, 20,
                    (source == 0 ? "\u00a7b\u25CF " : "\u00a77\u25CB ") + tr("Fahrt", "Path")));
            // Disables the path button that was just added whenever no path is playable.
            this.field_146292_n.get(this.field_146292_n.size() - 1).field_146124_l = path;
            this.field_146292_n.add(new RoundButton(2, cx - 49, y, 98, 20,
                    (source == 1 ? "\u00a7b\u25CF " : "\u00a77\u25CB ") + tr("Kino-Kamera", "Cine cam")));
            // Film als Quelle
            this.field_146292_n.add(new RoundButton(10, cx + 53, y, 97, 20,
                    (source == 2 ? "\u00a7b\u25CF " : "\u00a77\u25CB ") + "\u00a76\u2605 \u00a7f" + tr("Film", "Reel")));
            y += 24;
            // With length 4, LENGTHS gives 0, which is labelled "until the end".
            int l = LENGTHS[length];
            RoundButton len = new RoundButton(3, cx - 150, y, 300, 20, tr("L\u00e4nge: ", "Length: ") + "\u00a7f"
                    + (l == 0 ? tr("bis zum Ende", "until the end") : l + " s") + " \u00a78("
                    + tr("ab jetzt", "from now") + ")");
            len.field_146124_l = source == 1; // Länge gilt nur für die Kino-Kamera
            this.field_146292_n.add(len);
            y += 24;
            this.field_146292_n.add(new RoundButton(4, cx - 150, y, 146, 20,
                    tr("Bildrate: ", "Frame rate: ") + "\u00a7f" + FPS[fpsIdx] + " FPS"));
            this.field_146292_n.add(new RoundButton(5, cx + 4, y, 146, 20,
                    tr("Kinofilter: ", "Cinema filter: ") + (Cinema.filter ? "\u00a7g" + tr("an", "on") : "\u00a77" + tr("aus", "off"))));
            y += 24;
            // 9:16-Hochformat für Shorts/TikTok
            this.field_146292_n.add(new RoundButton(14, cx - 150, y, 300, 20, tr("Format: ", "Format: ")
                    + "\u00a7f" + (VideoRender.vertical ? tr("9:16 Hochformat (Shorts, TikTok)", "9:16 vertical (Shorts, TikTok)")
                    : tr("16:9 Querformat (YouTube)", "16:9 landscape (YouTube)"))));
            y += 24;
            this.field_146292_n.add(new RoundButton(6, cx - 150, y, 146, 20,
                    tr("Kinobalken: ", "Letterbox: ") + (EchtReplayControl.bars() ? "\u00a7g" + tr("an", "on") : "\u00a77" + tr("aus", "off"))));
            this.field_146292_n.add(new RoundButton(8, cx + 4, y, 146, 20,
                    tr("Filterst\u00e4rke: ", "Strength: ") + "\u00a7f" + Math.round(Cinema.strength * 100) + " %"));
            y += 24;
            this.field_146292_n.add(new RoundButton(11, cx - 150, y, 246, 20,
                    tr("Musik: ", "Music: ") + "\u00a7f" + VideoRender.musicName()));
            this.field_146292_n.add(new RoundButton(12, cx + 100, y, 50, 20, "\u00a77" + tr("Ordner", "Folder")));
            y += 24;
            // aktuelles Challenge-Thema einmalig abrufen; der Challenge-Schalter
            // steht neben dem Teilen-Schalter, solange Teilen an ist
            if (VideoRender.challengeTheme.isEmpty() && !challengeAsked)
            {
                // The flag is set before the request, so a slow or failing load is not sent again
                // on each rebuild.
                challengeAsked = true;
                AscendWeb.loadChallenge();
            }
            // When sharing is off, the challenge button is left out and the share button widens to
            // 300 px.
            boolean sh = VideoRender.share;
            if (sh)
                this.field_146292_n.add(new RoundButton(15, cx + 50, y, 100, 20,
                        (VideoRender.challenge ? "\u00a7e\u2605 " : "\u00a77")
                        + tr("Challenge", "Challenge")));
            this.field_146292_n.add(new RoundButton(13, cx - 150, y, sh ? 196 : 300, 20,
                    tr("Auf Ascend teilen: ", "Share on Ascend: ") + (sh ? "\u00a7g" + tr("an", "on") : "\u00a77" + tr("aus", "off"))));
            y += 32;
            // A non-empty download state turns button 9 into a progress label.
            String ff = VideoRender.downloadState();
            boolean have = VideoRender.ffmpeg() != null;
            // Either download button 9 or render button 7 is present, never both.
            if (!have)
            {
                this.field_146292_n.add(new RoundButton(9, cx - 150, y, 300, 20,
                        ff != null && !ff.isEmpty()
                                ? "\u00a77" + tr("Video-Werkzeug l\u00e4dt ", "Downloading video tool ") + "\u2026 " + ff
                                : "\u00a7e" + tr("Video-Werkzeug laden (einmalig, ca. 110 MB)", "Download video tool (once, about 110 MB)")));
            }
            else
            {
                this.field_146292_n.add(new RoundButton(7, cx - 150, y, 300, 20, "\u00a7c\u25CF \u00a7f" + tr("Video rendern", "Render video")));
            }
            this.field_146292_n.add(new RoundButton(0, cx - 150, y + 24, 300, 20, tr("Zurück", "Back")));
        }

        @Override
        protected void func_146284_a(GuiButton button)
        {
            switch (button.field_146127_k)
            {
                // Back opens a new Controls panel rather than an earlier screen, and return skips
                // the rebuild.
                case 0: this.field_146297_k.func_147108_a(new Controls()); return;
                case 1: source = 0; break;
                case 2: source = 1; break;
                // Cycles 15, 30, 60, 120 s and until-the-end, then wraps to 15.
                case 3: length = (length + 1) % LENGTHS.length; break;
                case 4: fpsIdx = (fpsIdx + 1) % FPS.length; break;
                case 5: Cinema.filter = !Cinema.filter; break;
                case 6: EchtReplayControl.toggleBars(); break;
                case 7:
                    int l = LENGTHS[length];
                    // A length of 0 is passed to render as 100_000, and return skips the rebuild.
                    EchtReplayControl.render(source, l == 0 ? 100_000 : l, FPS[fpsIdx]);
                    return;
                case 8:
                    // in Stufen bis 100 %, danach zurück auf 40 %
                    Cinema.strength = Cinema.strength >= 0.99f ? 0.4f : Math.min(1f, Cinema.strength + 0.15f);
                    break;
                case 9:
                    VideoRender.downloadFfmpeg(() ->
                    {
                        // The rebuild happens only while field_71462_r still refers to this
                        // screen, so a finished download does not rebuild a screen that is already
                        // closed.
                        if (this.field_146297_k.field_71462_r == this) this.func_73866_w_();
                    });
                    break;
                case 10: source = 2; break;
                // The music screen returns to this instance and passes no callback; return skips
                // the rebuild.
                case 11: this.field_146297_k.func_147108_a(new MontageMusicScreen(this, null)); return;
                case 12: RoundArchive.reveal(VideoRender.musicDir()); break;
                case 13: VideoRender.share = !VideoRender.share; break;
                case 14: VideoRender.vertical = !VideoRender.vertical; break;
                case 15: VideoRender.challenge = !VideoRender.challenge; break;
            }
            // Every case that breaks ends here, so labels, widths and enabled states always show
            // the new static values.
            this.func_73866_w_(); // Beschriftungen & Sichtbarkeit neu
        }

        @Override
        public void func_73876_c()
        {
            // Werkzeug-Download beobachten und den Fortschritt alle 10 Ticks neu beschriften
            String st = VideoRender.downloadState();
            // tick grows on every call, and the buttons are rebuilt on every tenth tick while the
            // download state is non-empty, so the progress label stays current.
            if (++this.tick % 10 == 0 && st != null && !st.isEmpty()) this.func_73866_w_();
        }

        /**
         * Counter for this instance, used only for the ten-tick refresh.
         */
        private int tick;

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks)
        {
            // The 330×288 panel starts 116 px above the vertical centre, which roughly centres it.
            int cx = this.field_146294_l / 2, y = this.field_146295_m / 2 - 116;
            Render.rect(0, 0, this.field_146294_l, this.field_146295_m, 0xA005070D);
            Render.shadow(cx - 165, y, 330, 288, 12, 16, 120);
            Render.rounded(cx - 165, y, 330, 288, 12, Render.withAlpha(Theme.bg(), 245));
            Render.text("\u00a7c\u25CF \u00a7f\u00a7l" + tr("Video rendern", "Render video"), cx - 150, y + 10, 0xFFFFFFFF, false);
            Render.text("\u00a77" + tr("MP4 in 1080p, flüssig – fertig für YouTube", "1080p MP4, smooth – ready for YouTube"), cx - 150, y + 22, 0xFFFFFFFF, false);
            // aktuelles Challenge-Thema anzeigen
            String th = VideoRender.challengeTheme;
            if (!th.isEmpty())
                Render.text("\u00a7e\u2605 " + tr("Wochen-Challenge: ", "Weekly challenge: ") + "\u00a7f" + th,
                        cx - 150, y + 33, 0xFFFFFFFF, false);
            Render.text(Render.trim(tr("Musikliste: NCS, Ascend-Stile und eigene Dateien",
                    "Music list: NCS, Ascend styles and own files"), 300),
                    cx - 150, y + 262, 0xFFB3BFD1, false);
            Render.text("\u00a78" + tr("Speicherort: Videos/Ascend \u00b7 Vollbild = schärfer", "Saved to Videos/Ascend \u00b7 fullscreen = sharper"),
                    cx - 150, y + 273, 0xFFFFFFFF, false);
            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        @Override
        public boolean func_73868_f()
        {
            return false;
        }
    }
}
