/*
 * Provides an in-game file browser for choosing a background when the native picker fails.
 * func_73866_w_ computes a scaled layout, creates the path text field and loads a starting folder;
 * load lists and sorts that folder, and buttons rebuilds the fixed controls plus one row button
 * per visible entry. Row buttons, the Open button and the Enter key all lead to open, which enters
 * folders or passes a supported file to TitleBackgroundScreen.select. Mouse positions are divided
 * by fit before hit-testing, matching the scaled drawing.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Portable Java local-file browser used when the native dialog is unavailable. */
final class TitleFileScreen extends GuiScreen {
    private final TitleBackgroundScreen parent;
    /**
     * Starts at Pictures in the user's home; func_73866_w_ falls back to the home folder when it
     * is missing.
     */
    private File directory = new File(System.getProperty("user.home"), "Pictures");
    /**
     * Listing of directory after filtering and sorting; empty when the folder could not be read.
     */
    private File[] files = new File[0];
    private RoundButton.Field path;
    /**
     * scroll is the index of the first visible entry and rows the number of entry buttons that
     * fit.
     */
    private int x, y, w, h, scroll, rows;
    private String status = "";
    private float fit = 1F;

    TitleFileScreen(TitleBackgroundScreen parent) {
        this.parent = parent;
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void func_73866_w_() {
        // Uses the same shrink-to-fit scheme as the settings screen, with a 540 by 330 design
        // size.
        fit = Math.min(1F, Math.min((float) field_146294_l / 540F, (float) field_146295_m / 330F));
        int lw = (int) (field_146294_l / fit), lh = (int) (field_146295_m / fit);
        w = Math.min(520, lw - 16); h = 310; x = (lw - w) / 2; y = (lh - h) / 2;
        // With h 310 this gives (310 - 146) / 24 = 6 rows; max keeps at least one.
        rows = Math.max(1, (h - 146) / 24);
        // The field must exist before load, because load writes the folder path into it.
        path = new RoundButton.Field(0, field_146289_q, x + 12, y + 40, w - 94, 20);
        path.func_146203_f(4096);
        // Key repeat is turned on for typing in the path field and turned off again in
        // func_146281_b.
        Keyboard.enableRepeatEvents(true);
        if (!directory.isDirectory()) directory = new File(System.getProperty("user.home"));
        load(directory);
    }

    private void load(File folder) {
        try {
            // The canonical form resolves .. and links, so Up and the shown path agree.
            directory = folder.getCanonicalFile();
            // Hidden entries are skipped; folders always appear, files only when
            // TitleMedia.supported accepts them.
            File[] listed = directory.listFiles(file -> !file.isHidden() && (file.isDirectory() || TitleMedia.supported(file)));
            files = listed == null ? new File[0] : listed;
            // Folders sort first because false orders before true in the key !isDirectory, then
            // names sort case-insensitively.
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory())
                    .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            path.func_146180_a(directory.getAbsolutePath());
            scroll = 0;
            // listFiles returns null for an unreadable folder, which shows an empty list with an
            // error.
            status = listed == null ? tr("Ordner nicht lesbar.", "Cannot read folder.") : "";
            buttons();
        } catch (IOException | SecurityException e) {
            status = tr("Ordner nicht lesbar.", "Cannot read folder.");
        }
    }

    private void buttons() {
        field_146292_n.clear();
        field_146292_n.add(new RoundButton(0, x + 12, y + h - 32, 100, 20, tr("Abbrechen", "Cancel")));
        field_146292_n.add(new RoundButton(1, x + w - 76, y + 40, 64, 20, tr("Öffnen", "Open")));
        field_146292_n.add(new RoundButton(2, x + 12, y + 68, 64, 20, tr("Höher", "Up")));
        field_146292_n.add(new RoundButton(3, x + 82, y + 68, 72, 20, tr("Bilder", "Pictures")));
        field_146292_n.add(new RoundButton(4, x + 160, y + 68, 72, 20, "Videos"));
        field_146292_n.add(new RoundButton(5, x + 238, y + 68, 90, 20, tr("Benutzerordner", "Home")));
        // Row button ids are 100 plus the on-screen row, not the file index; func_146284_a adds
        // scroll back to reach the file.
        for (int i = 0; i < rows && i + scroll < files.length; i++) {
            File file = files[i + scroll];
            field_146292_n.add(new RoundButton(100 + i, x + 12, y + 98 + i * 24, w - 24, 21,
                    (file.isDirectory() ? "> " : "") + file.getName()));
        }
    }

    /**
     * Folders are entered, supported files go to parent.select, and anything else, including a
     * typed path that does not exist, only sets status.
     */
    private void open(File file) {
        if (file.isDirectory()) load(file);
        else if (file.isFile() && TitleMedia.supported(file)) parent.select(file);
        else status = tr("Bitte ein PNG, JPG, MP4, WebM, MOV oder GIF wählen.",
                    "Choose a PNG, JPG, MP4, WebM, MOV or GIF.");
    }

    /**
     * Up does nothing at a filesystem root because getParentFile is null there.
     */
    @Override
    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 1) open(new File(path.func_146179_b()));
        else if (button.field_146127_k == 2 && directory.getParentFile() != null) load(directory.getParentFile());
        else if (button.field_146127_k >= 3 && button.field_146127_k <= 5) {
            // Buttons 3 to 5 map to Pictures, Videos and the home folder itself; a missing folder
            // only sets a hint to type the path.
            File home = new File(System.getProperty("user.home"));
            File folder = button.field_146127_k == 3 ? new File(home, "Pictures")
                    : button.field_146127_k == 4 ? new File(home, "Videos") : home;
            if (folder.isDirectory()) load(folder);
            else status = tr("Ordner fehlt. Pfad oben eingeben.", "Folder missing. Enter its path above.");
        } else if (button.field_146127_k >= 100 && button.field_146127_k - 100 + scroll < files.length)
            open(files[button.field_146127_k - 100 + scroll]);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Each wheel notch moves three rows, clamped to 0..files.length - rows; with 20 files
            // and 6 rows scroll stays within 0 to 14.
            scroll = Math.max(0, Math.min(Math.max(0, files.length - rows), scroll + (wheel > 0 ? -3 : 3)));
            // Rows are rebuilt because each row button's label depends on scroll.
            buttons();
        }
    }

    @Override
    public void func_73876_c() {
        path.func_146178_a();
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Clicks are scaled first so both the path field and the buttons hit-test in layout
        // coordinates.
        mx = (int) (mx / fit); my = (int) (my / fit);
        path.func_146192_a(mx, my, button);
        super.func_73864_a(mx, my, button);
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // Enter opens whatever is typed in the path field; every other key except Escape goes to
        // the field.
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) open(new File(path.func_146179_b()));
        else path.func_146201_a(c, key);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // The backdrop covers the whole window before scaling; only the dialog itself is scaled.
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(fit, fit, 1F);
        try {
            Theme.window(x, y, w, h, 12, 245);
            Theme.title(tr("Lokalen Hintergrund auswählen", "Choose a local background"), x + 12, y + 14, 1.3F);
            path.func_146194_f();
            String note = status.isEmpty() ? tr("Dateien bleiben auf deinem Computer.", "Files stay on your computer.") : status;
            Render.text(Render.trim(note, w - 24), x + 12, y + h - 48, -4997167, false);
            // The mouse is scaled here too so hover highlighting matches the scaled buttons.
            super.func_73863_a((int) (mx / fit), (int) (my / fit), pt);
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}
