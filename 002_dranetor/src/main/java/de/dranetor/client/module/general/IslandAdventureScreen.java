/*
 * Shows a screen that either sets up and launches an island adventure mode or, while a session
 * runs, serves as its pause menu. Layout is rebuilt in func_73866_w_ from the screen size, the
 * current selection and whether IslandAdventures has an active session. The button handler changes
 * the static options on IslandAdventures, saves them, and re-runs the layout so the labels show
 * the new values. Drawing takes the same active-or-setup branch and positions its text to fit
 * between the buttons.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.RoundButton;
import de.dranetor.client.gui.Theme;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Launch and pause screen for the island adventure modes. */
final class IslandAdventureScreen extends GuiScreen {
    /**
     * Screen to return to on Back or Escape when no session is running.
     */
    private final GuiScreen parent;
    /**
     * Overwritten by the running session's mode during layout, so the pause menu always reflects
     * the live mode.
     */
    private IslandAdventures.Mode selection = IslandAdventures.Mode.ESCAPE;
    /**
     * Refreshed on every layout while RHYTHM is selected. It starts as an empty array rather than
     * null so that indexOf and length in the music handler work before any scan.
     */
    private File[] songs = new File[0];
    /**
     * Feedback text drawn under the panel. It is empty when there is nothing to show and survives
     * layout rebuilds.
     */
    private String notice = "";
    /**
     * Panel origin and width, computed during layout and reused when drawing.
     */
    private int x, y, w;

    /**
     * Options are loaded here so that bpm, offset, music and blueprint hold their saved values
     * before the first layout.
     */
    IslandAdventureScreen(GuiScreen parent) {
        this.parent = parent;
        IslandAdventures.loadOptions();
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Panel height; needed before the buttons are placed. */
    private int panelHeight() { return IslandAdventures.active() ? 232 : 256; }

    @Override public void func_73866_w_() {
        // Width is capped at 420 with an 8 px margin on each side. For example, a 300 px screen
        // gives w=284 and x=8.
        w = Math.min(420, field_146294_l - 16);
        x = (field_146294_l - w) / 2; y = (field_146295_m - panelHeight()) / 2;
        // The button list is cleared and rebuilt after every handled click, which is how labels
        // such as the BPM value update.
        field_146292_n.clear();
        IslandAdventures.Session active = IslandAdventures.state();
        // With a session running, only the pause controls are added, and the early return skips
        // the mode picker.
        if (active != null) {
            selection = active.mode;
            // Continue and Return reuse ids 1 and 2 from Start and Back. The handler tells them
            // apart by whether a session is active. With w=420 each half is (420-34)/2=193 px
            // wide, leaving a 6 px gap.
            field_146292_n.add(new RoundButton(1, x + 14, y + 190, (w - 34) / 2, 20, tr("Weiter", "Continue")));
            field_146292_n.add(new RoundButton(2, x + 20 + (w - 34) / 2, y + 190, (w - 34) / 2, 20,
                    tr("Zur Insel zurück", "Return to island")));
            if (active.mode == IslandAdventures.Mode.TRICKSHOT) field_146292_n.add(new RoundButton(3, x + 14, y + 87, w - 28, 20,
                    active.build ? tr("Test starten", "Start test") : tr("Weiterbauen", "Keep building")));
            // Id 36 is shared with the setup-mode Copy code button. The handler checks for an
            // active session first so it can show a different notice.
            if (active.mode == IslandAdventures.Mode.TRICKSHOT) field_146292_n.add(new RoundButton(36, x + 14, y + 113, w - 28, 20,
                    tr("Kurscode kopieren", "Copy course code")));
            return;
        }
        int bw = (w - 34) / 2;
        // Modes are laid out two per row with ids 10+i. For i=3 this gives column 1, row 1, at
        // y+66. The handler only maps ids 10 to 13 back to modes.
        for (int i = 0; i < IslandAdventures.Mode.values().length; i++)
            field_146292_n.add(new RoundButton(10 + i, x + 14 + (i % 2) * (bw + 6), y + 42 + (i / 2) * 24, bw, 20,
                    Render.trim(IslandAdventures.title(IslandAdventures.Mode.values()[i]), bw - 10)));
        if (selection == IslandAdventures.Mode.RHYTHM) {
            field_146292_n.add(new RoundButton(20, x + 14, y + 111, bw, 20, IslandAdventures.bpm + " BPM ›"));
            field_146292_n.add(new RoundButton(21, x + 20 + bw, y + 111, bw, 20, "Offset " + IslandAdventures.offset + " ms ›"));
            // The folder is created before listing. listFiles can return null on failure, which is
            // turned into an empty array.
            File folder = ClientConfig.dataFile("rhythm/music"); folder.mkdirs();
            File[] found = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".wav"));
            // Sorting ignores case so that the order the music button cycles through stays stable.
            songs = found == null ? new File[0] : found; Arrays.sort(songs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            field_146292_n.add(new RoundButton(22, x + 14, y + 137, w - 28, 20, Render.trim(IslandAdventures.music == null
                    ? tr("Musik: Aus · lokale WAVs", "Music: Off · local WAVs") : IslandAdventures.music.getName(), w - 38)));
        } else if (selection == IslandAdventures.Mode.TRICKSHOT) {
            TrickshotCourse c = IslandAdventures.blueprint;
            String[] labels = { tr("Abstand ", "Distance ") + c.distance, tr("Höhe ", "Height ") + c.height,
                    tr("Versatz ", "Offset ") + c.offset, tr("Hindernis ", "Obstacle ") + c.obstacle,
                    tr("Startgröße ", "Start size ") + c.platform, weapon(c.weapon) };
            // The six course settings sit in three columns with ids 30 to 35. For example, i=4
            // lands in column 1, row 1, at y+135.
            for (int i = 0; i < labels.length; i++) field_146292_n.add(new RoundButton(30 + i,
                    x + 14 + (i % 3) * (((w - 40) / 3) + 6), y + 111 + (i / 3) * 24, (w - 40) / 3, 20, labels[i] + " ›"));
            field_146292_n.add(new RoundButton(36, x + 14, y + 162, bw, 20, tr("Code kopieren", "Copy code")));
            field_146292_n.add(new RoundButton(37, x + 20 + bw, y + 162, bw, 20, tr("Code laden", "Load code")));
        }
        // Opens the gravity lab screen.
        field_146292_n.add(new RoundButton(38, x + 14, y + 202, w - 28, 20,
                tr("Schwerkraft-Labor", "Gravity lab")));
        // These sit at y+226, which only fits the 256 px setup panel. The active panel is 232 px
        // and places its own buttons at y+190.
        field_146292_n.add(new RoundButton(1, x + 14, y + 226, bw, 20, tr("Starten", "Start")));
        field_146292_n.add(new RoundButton(2, x + 20 + bw, y + 226, bw, 20, tr("Zurück", "Back")));
    }

    private static String weapon(int weapon) {
        // Index 0 is bow and 1 is pearl; any other value is labelled fireball.
        return weapon == 0 ? tr("Bogen", "Bow") : weapon == 1 ? tr("Perle", "Pearl") : tr("Feuerball", "Fireball");
    }

    @Override protected void func_146284_a(GuiButton button) {
        // Disabled buttons are ignored.
        if (!button.field_146124_l) return;
        // Opening the gravity lab returns early, skipping the save and the rebuild at the end.
        if (button.field_146127_k == 38) { GravityLab.open(this); return; }
        // Id 1 closes the screen to resume a running session, or starts the selected mode
        // otherwise.
        if (button.field_146127_k == 1) { if (IslandAdventures.active()) field_146297_k.func_147108_a(null); else IslandAdventures.start(selection); return; }
        if (button.field_146127_k == 2) {
            // Return to island stops the session before closing. Back without a session goes to
            // the parent.
            if (IslandAdventures.active()) { IslandAdventures.stop(); field_146297_k.func_147108_a(null); }
            else field_146297_k.func_147108_a(parent);
            return;
        }
        if (button.field_146127_k == 3) { IslandAdventures.toggleWorkshop(); field_146297_k.func_147108_a(null); return; }
        // Only in an active session does copying set the custom-blocks notice and return early.
        // Otherwise id 36 falls through to the setup branch below.
        if (button.field_146127_k == 36 && IslandAdventures.active()) { func_146275_d(IslandAdventures.workshopCode());
            notice = tr("Code mit eigenen Blöcken kopiert.", "Code with custom blocks copied."); return; }
        // The mode index is the button id minus 10.
        if (button.field_146127_k >= 10 && button.field_146127_k <= 13) selection = IslandAdventures.Mode.values()[button.field_146127_k - 10];
        else if (button.field_146127_k == 20) IslandAdventures.bpm = IslandAdventures.bpm >= 180 ? 60 : IslandAdventures.bpm + 10;
        else if (button.field_146127_k == 21) IslandAdventures.offset = IslandAdventures.offset >= 250 ? -250 : IslandAdventures.offset + 25;
        else if (button.field_146127_k == 22) {
            // indexOf gives -1 when music is null or not in the list, so the next choice is
            // songs[0]. Past the last song it wraps to null (off). With two songs the cycle is
            // null, 0, 1, null.
            int index = Arrays.asList(songs).indexOf(IslandAdventures.music);
            IslandAdventures.music = index + 1 >= songs.length ? null : songs[index + 1];
            // With no songs, index -1 gives 0 >= 0, so music stays null and the folder hint is
            // shown.
            if (songs.length == 0) notice = tr("WAVs: config/ascend/rhythm/music", "WAVs: config/ascend/rhythm/music");
        } else if (button.field_146127_k >= 30 && button.field_146127_k <= 35) {
            TrickshotCourse c = IslandAdventures.blueprint;
            // A new course is built with only the clicked field advanced, carrying the others and
            // edits over unchanged. Distance runs 12 to 48 in steps of 4. Height runs 0, 2 … 12
            // and back to 0. Offset runs -12 to 12 in steps of 4. Obstacle runs 0 to 3, platform
            // 1, 2, 3, 1, and weapon 0 to 2.
            IslandAdventures.blueprint = new TrickshotCourse(
                    button.field_146127_k == 30 ? (c.distance >= 48 ? 12 : c.distance + 4) : c.distance,
                    button.field_146127_k == 31 ? ((c.height + 2) % 14) : c.height,
                    button.field_146127_k == 32 ? (c.offset >= 12 ? -12 : c.offset + 4) : c.offset,
                    button.field_146127_k == 33 ? ((c.obstacle + 1) % 4) : c.obstacle,
                    button.field_146127_k == 34 ? (c.platform % 3 + 1) : c.platform,
                    button.field_146127_k == 35 ? ((c.weapon + 1) % 3) : c.weapon, c.edits);
        } else if (button.field_146127_k == 36) { func_146275_d(IslandAdventures.workshopCode()); notice = tr("Code kopiert.", "Code copied."); }
        else if (button.field_146127_k == 37) {
            // The text is trimmed before parsing. On IllegalArgumentException the blueprint is
            // left unchanged and only the notice is set.
            try { IslandAdventures.blueprint = TrickshotCourse.parse(func_146277_j().trim()); notice = tr("Kurs geladen.", "Course loaded."); }
            catch (IllegalArgumentException failure) { notice = tr("Kein gültiger ASC-TS1-Code.", "Not a valid ASC-TS1 code."); }
        }
        // Every click that reaches this point persists the options and rebuilds the buttons so the
        // labels match.
        IslandAdventures.saveOptions(); func_73866_w_();
    }

    @Override protected void func_73869_a(char character, int key) throws IOException {
        // Key code 1 (Escape) closes the screen outright during a session and returns to the
        // parent otherwise.
        if (key == 1) field_146297_k.func_147108_a(IslandAdventures.active() ? null : parent); else super.func_73869_a(character, key);
    }

    @Override public boolean func_73868_f() { return false; }

    @Override public void func_73863_a(int mx, int my, float partialTicks) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, w, panelHeight(), 12, 245);
        Theme.title(tr("Insel-Abenteuer", "Island adventures"), x + 14, y + 13, 1.25F);
        if (IslandAdventures.active()) {
            IslandAdventures.Session s = IslandAdventures.state();
            Render.text(IslandAdventures.title(s.mode), x + 14, y + 49, 0xFFF4F6FB, false);
            String hint = s.finished ? s.message : tr("Dein Lauf bleibt aktiv, bis du zur Insel zurückkehrst.",
                    "Your session stays active until you return to the island.");
            // The hint is placed below the trickshot buttons at y+145, or at y+87 for other modes.
            int yy = y + (s.mode == IslandAdventures.Mode.TRICKSHOT ? 145 : 87);
            // Wrapped lines are spaced 13 px apart.
            for (String line : Render.wrap(hint, w - 28)) { Render.text(line, x + 14, yy, 0xFFB3BFD1, false); yy += 13; }
            // The notice sits at y+174, just above the Continue row at y+190.
            if (!notice.isEmpty()) Render.text(Render.trim(notice, w - 28), x + 14, y + 174, 0xFFB3BFD1, false);
        } else {
            Render.text(Render.trim(selection == IslandAdventures.Mode.ESCAPE ? tr("Drei Räume, drei Rätsel und ein echter Ausgang.", "Three rooms, three puzzles and a real exit.")
                    : selection == IslandAdventures.Mode.SECRETS ? tr("Finde versteckte Portale und ihre Rückwege.", "Find hidden portals and their return paths.")
                    : selection == IslandAdventures.Mode.RHYTHM ? tr("Springe und baue manuell im sichtbaren Takt.", "Jump and build manually to the visible beat.")
                    : tr("Bauen, testen, Kurs per Code teilen.", "Build, test and share your course code."), w - 28), x + 14, y + 94, 0xFFB3BFD1, false);
            if (selection == IslandAdventures.Mode.ESCAPE || selection == IslandAdventures.Mode.SECRETS)
                Render.text(tr("Rücktaste öffnet das Abenteuer-Menü.", "Backspace opens the adventure menu."), x + 14, y + 116, 0xFFB3BFD1, false);
            if (selection == IslandAdventures.Mode.RHYTHM)
                Render.text(tr("Ziel alle 2 Beats · WAVs in rhythm/music", "Target every 2 beats · WAVs in rhythm/music"), x + 14, y + 165, 0xFFB3BFD1, false);
            // The notice sits at y+186, between the gravity lab button at y+202 and the options
            // above it.
            if (!notice.isEmpty()) Render.text(Render.trim(notice, w - 28), x + 14, y + 186, 0xFFB3BFD1, false);
        }
        // Buttons are drawn last so they appear on top of the panel.
        super.func_73863_a(mx, my, partialTicks);
    }
}
