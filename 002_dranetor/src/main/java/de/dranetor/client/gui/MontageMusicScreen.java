/*
 * Chooses the montage music and three picture settings: look, lighting and whether players are
 * shown in full. The choices are held in local fields until button 5 writes them to
 * `MontageEffects` and `VideoRender.music`, saves both and returns to the parent, so Back discards
 * them. The music index is flat: 0 is no music, then `VideoMusic.STYLES`, then
 * `MontageMusic.TRACKS`, then files from the music folder. The list is paged with button ids `100
 * + index`. Ticking rescans the folder every 40 ticks and rebuilds the screen if its contents
 * changed.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.MontageEffects;
import de.dranetor.client.module.general.MontageMusic;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.VideoMusic;
import de.dranetor.client.module.general.VideoRender;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/** Choice of the montage music and picture effects. */
public final class MontageMusicScreen extends GuiScreen {
    private final GuiScreen parent;
    private final Runnable render;
    private List<File> files;
    /**
     * Local copies of the effect settings, so changes made here stay local until applied.
     */
    private int look = MontageEffects.choice;
    private int light = MontageEffects.lighting;
    private boolean actors = MontageEffects.fullActors;
    private int selected, page, rows, x, y, pw, ph, ticks;

    public MontageMusicScreen(GuiScreen parent, Runnable render) {
        this.parent = parent;
        this.render = render;
        selected = VideoRender.music;
    }

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Size of the flat music index. For example, 3 styles, 4 tracks and 2 files give 10 entries, 0
     * through 9.
     */
    private int count() { return 1 + VideoMusic.STYLES.length + MontageMusic.TRACKS.length + files.size(); }

    private String name(int i) {
        if (i == 0) return tr("Keine Musik", "No music");
        if (i <= VideoMusic.STYLES.length) return "Ascend " + VideoMusic.STYLES[i - 1];
        MontageMusic.Track t = MontageMusic.track(i);
        if (t != null) return t.name;
        // Subtracts the entries before the first file to get the position in `files`.
        return files.get(i - 1 - VideoMusic.STYLES.length - MontageMusic.TRACKS.length).getName();
    }

    @Override
    public void func_73866_w_() {
        int firstFile = 1 + VideoMusic.STYLES.length + MontageMusic.TRACKS.length;
        // Remembers the selected file before rescanning, so the selection follows that file to its
        // new position; if the file has disappeared, the selection falls back to 0 (no music).
        File song = files == null || selected < firstFile || selected - firstFile >= files.size() ? null : files.get(selected - firstFile);
        files = VideoRender.musicFiles();
        // Fits 1 to 7 rows into the height left after the fixed 222 px. For example, a height of
        // 400 gives 178 / 26 = 6 rows.
        rows = Math.max(1, Math.min(7, (field_146295_m - 222) / 26));
        if (song != null) selected = files.contains(song) ? firstFile + files.indexOf(song) : 0;
        selected = Math.max(0, Math.min(selected, count() - 1));
        pw = Math.min(420, field_146294_l - 24);
        ph = 208 + rows * 26;
        x = (field_146294_l - pw) / 2;
        y = (field_146295_m - ph) / 2;
        // Keeps the page valid after a rescan. For example, 10 entries at 6 rows allow pages 0 and
        // 1.
        page = Math.max(0, Math.min(page, (count() - 1) / rows));
        field_146292_n.clear();
        for (int row = 0; row < rows && page * rows + row < count(); row++) {
            int i = page * rows + row;
            field_146292_n.add(new RoundButton(100 + i, x + 14, y + 48 + row * 26, pw - 28, 22, (i == selected ? "§g● " : "○ ") + Render.trim(name(i), pw - 58)));
        }
        int footer = y + 50 + rows * 26;
        field_146292_n.add(new RoundButton(1, x + 14, footer, 32, 20, "◀"));
        field_146292_n.add(new RoundButton(2, x + 50, footer, 32, 20, "▶"));
        field_146292_n.add(new RoundButton(3, x + 86, footer, (pw - 118) / 2, 20, tr("Anhören / Quelle", "Listen / source")));
        // "Listen / source" is enabled only when the selection is a track, which is the only case
        // the handler can open.
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = MontageMusic.track(selected) != null;
        field_146292_n.add(new RoundButton(4, x + 90 + (pw - 118) / 2, footer, (pw - 118) / 2, 20, tr("Eigene Musik", "Own music")));
        field_146292_n.add(new RoundButton(6, x + 14, footer + 26, pw - 28, 20, tr("Bildlook: ", "Picture look: ") + MontageEffects.name(look)));
        field_146292_n.add(new RoundButton(7, x + 14, footer + 52, pw - 28, 20, tr("Filmlicht: ", "Film lighting: ") + MontageEffects.lightName(light)));
        // Lighting and player visibility are only enabled for cinematic looks.
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = MontageEffects.cinematic(look);
        field_146292_n.add(new RoundButton(8, x + 14, footer + 78, pw - 28, 20, tr("Spieler: ", "Players: ")
            + (actors ? tr("Vollständig zeigen", "Show full bodies") : tr("Aufgezeichnete Sichtbarkeit", "Recorded visibility"))));
        field_146292_n.get(field_146292_n.size() - 1).field_146124_l = MontageEffects.cinematic(look);
        field_146292_n.add(new RoundButton(5, x + 14, footer + 104, (pw - 32) / 2, 20, render == null ? tr("Übernehmen", "Apply") : tr("Montage rendern", "Render montage")));
        field_146292_n.add(new RoundButton(0, x + 18 + (pw - 32) / 2, footer + 104, (pw - 32) / 2, 20, tr("Zurück", "Back")));
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Ids of 100 and above map straight back to the music index.
        if (b.field_146127_k >= 100) { selected = b.field_146127_k - 100; func_73866_w_(); return; }
        if (b.field_146127_k == 0) { field_146297_k.func_147108_a(parent); return; }
        if (b.field_146127_k == 1) { page = Math.max(0, page - 1); func_73866_w_(); } if (b.field_146127_k == 2) { page = Math.min((count() - 1) / rows, page + 1); func_73866_w_(); }
        // Errors from opening the track's page in the browser are ignored.
        if (b.field_146127_k == 3) { MontageMusic.Track t = MontageMusic.track(selected); if (t != null) { try { Desktop.getDesktop().browse(new URI(t.page)); } catch (Exception ignored) {} } }
        if (b.field_146127_k == 4) RoundArchive.reveal(VideoRender.musicDir());
        // The look cycles through 0 to 4.
        if (b.field_146127_k == 6) { look = (look + 1) % 5; func_73866_w_(); return; }
        // Lighting 6 can only be reached when a render callback exists, because without one the
        // cycle stops at 5.
        if (b.field_146127_k == 7) { light = (light + 1) % (render == null ? 6 : 7); func_73866_w_(); return; }
        if (b.field_146127_k == 8) { actors = !actors; func_73866_w_(); return; }
        // Only button 5 commits; everything else has already returned or changes only local state.
        if (b.field_146127_k != 5) return;
        MontageEffects.choice = look;
        MontageEffects.lighting = light;
        MontageEffects.fullActors = actors;
        MontageEffects.saveChoice();
        VideoRender.music = selected;
        MontageMusic.saveChoice();
        // The parent is shown before `render` runs, so the render starts from the parent screen.
        field_146297_k.func_147108_a(parent);
        if (render != null) render.run();
    }

    @Override
    public void func_73863_a(int mx, int my, float partial) {
        Theme.backdrop(field_146294_l, field_146295_m, 0xAA05070D);
        Theme.window(x, y, pw, ph, 12, 245);
        Theme.title(tr("Musik & Bildeffekte", "Music & picture effects"), x + 14, y + 12, 1.3f);
        // The hint line switches to the replay variant when lighting 6 is chosen.
        Render.text(Render.trim(light == 6
            ? tr("70/30 aus dem Replay · OptiFine und Sildur erforderlich", "70/30 from replay · requires OptiFine and Sildur")
            : tr("70/30 mit POV-Aufnahme · ohne Video: Außenansicht", "70/30 with POV recording · no video: exterior shots"), pw - 28),
            x + 14, y + 32, 0xFFB3BFD1, false);
        super.func_73863_a(mx, my, partial);
    }

    @Override public boolean func_73868_f() { return false; }
    /**
     * Compares the file list on every 40th tick and rebuilds only when it differs.
     */
    @Override public void func_73876_c() { if (++ticks % 40 == 0 && !VideoRender.musicFiles().equals(files)) func_73866_w_(); }
}
