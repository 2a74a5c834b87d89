/*
 * Shows a browser for saved rounds with three views that share one screen: a filtered round list
 * with a detail pane, a personal-records view and an album view. Only one view is active at a
 * time, chosen by the `records` and `album` flags. `buttons()` rebuilds the whole button set for
 * the active view, and every handler that changes the view or the selection calls it again.
 * Drawing, clicks, wheel and keys all branch on the same flags in the same order: album first,
 * then records, then the round list. The list filter and map filter are static, so they persist
 * across instances.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.Erfolge;
import de.dranetor.client.module.general.GagState;
import de.dranetor.client.module.general.Geheim;
import de.dranetor.client.module.general.JarvisWeekly;
import de.dranetor.client.module.general.PersonalRecords;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.SimPractice;
import de.dranetor.client.module.general.StatCards;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Der Rundenbrowser: Liste der gespeicherten Runden links (Filter Alle / Siege / Niederlagen,
 * dazu ein Map-Filter), rechts die gewählte Runde mit Karte, Spielern und Aktionen.
 * Daneben gibt es eine Rekord- und eine Albumansicht.
 */
public final class RoundCenterScreen extends GuiScreen {

    /**
     * Height in pixels of one list row; list scrolling, click-to-row mapping and the scrollbar all
     * divide or multiply by it.
     */
    private static final int ROW = 26;
    /** Echte Replaydaten der gewählten Runde oder null. */
    private EchtReplay.Info echt;
    /**
     * German and English chip labels share indexes with `filter`, so both arrays must keep the
     * same length and order.
     */
    private static final String[] FILTERS_DE = {"Alle", "Siege", "Niederlagen"};
    private static final String[] FILTERS_EN = {"All", "Wins", "Losses"};

    private final GuiScreen parent;
    /**
     * When true the records view replaces the list; it is cleared whenever the album is switched
     * on, so the two never hold together.
     */
    private boolean records;
    /**
     * Index of the record mode; button 18 cycles it through 0 to 3.
     */
    private int recordMode;
    /**
     * Selected row in the records list; it stays in 0 to `PersonalRecords.size() - 1` because
     * `selectRecord` rejects other values.
     */
    private int recordSelection;
    /**
     * First visible record row, clamped by the wheel handler and `selectRecord` so the selection
     * stays on screen.
     */
    private int recordScroll;
    private static final int RECORD_ROW = 18;
    /**
     * When true the album view owns drawing, clicks and wheel input, and keys other than Escape
     * are ignored.
     */
    private boolean album;
    private AlbumView albumView;

    // layout
    private int px, py, pw, ph, lw, listTop, listBottom, scroll, maxScroll;
    /**
     * Static, so the chosen filter survives closing and reopening the screen.
     */
    private static int filter = 0;                  // 0 alle, 1 nur siege, 2 nur niederlagen
    /**
     * Compared with `equals` against each entry's map, so only an exact map name matches.
     */
    private static String mapFilter = "";           // leer = alle Maps
    /**
     * Id of the selected round, or -1 when none; ids are also passed to `date`, so they appear to
     * be start times in milliseconds.
     */
    private long selected = -1;
    private RoundArchive.Loaded loaded;
    /**
     * Arms the two-step delete: the first click on Delete sets it, the second deletes; `select`
     * clears it.
     */
    private boolean confirmDelete;
    /**
     * Set on each detail draw only for won rounds without an in-game death, otherwise null, so
     * clicks elsewhere never reach it.
     */
    private float[] earBox;                         // versteckte Ecke der Map (x, y, w, h)
    private String notice = "";                     // letzte Meldung
    private long noticeAt;
    /**
     * Rebuilt on every detail draw. Clicks use the rectangles from the last frame, and insertion
     * order means the first drawn matching chip wins.
     */
    private final java.util.Map<int[], String> playerHits = new java.util.LinkedHashMap<>();

    public RoundCenterScreen(GuiScreen parent) {
        this.parent = parent;
    }

    /** Öffnet direkt die Albumansicht. */
    public static RoundCenterScreen album(GuiScreen parent) {
        // Sets the flag and creates the view before the first init, so `func_73866_w_` can refresh
        // it and `buttons()` can lay it out.
        RoundCenterScreen s = new RoundCenterScreen(parent);
        s.album = true;
        s.albumView = new AlbumView();
        return s;
    }

    /** Öffnet direkt auf einer Runde. */
    public RoundCenterScreen(GuiScreen parent, long roundId) {
        this.parent = parent;
        // Filters are reset here because they are static; a leftover filter could hide the round
        // being opened from the list and from the arrow keys.
        filter = 0;
        mapFilter = "";
        // Loads the round now, so the init does not replace it with the first visible round.
        select(roundId);
    }

    /** Öffnet den Rundenbrowser im nächsten Tick. */
    public static void openLater() {
        MenuOpener.openNextTick(new RoundCenterScreen(null));
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static String date(long t) {
        // Formats in the default time zone; the ROOT locale keeps the digits fixed whatever the
        // user's locale.
        return new java.text.SimpleDateFormat("dd.MM. HH:mm",
                java.util.Locale.ROOT).format(new java.util.Date(t));
    }

    private static String mmss(int sec) {
        // Splits seconds into minutes and zero-padded seconds, for example 125 becomes "2:05" and
        // 59 becomes "0:59".
        return String.format(java.util.Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    static String title(AiCoach.RoundLog r) {
        // Falls back to a generic "Round" label when the map is null or empty, so the title never
        // starts with an empty name.
        return (r.map != null && !r.map.isEmpty() ? Bedwars.cleanMapName(r.map)
                : tr("Runde", "Round")) + " · " + date(r.startMillis());
    }

    @Override
    public boolean func_73868_f() {
        // Returning false here is the screen's answer to whether the game should pause while it is
        // open.
        return false;
    }

    private List<RoundArchive.Entry> visible() {
        // Builds a fresh list on each call from `RoundArchive.list()` and keeps that list's order,
        // so list indexes only stay valid for the list they came from.
        List<RoundArchive.Entry> out = new ArrayList<>();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Filter 1 drops losses and filter 2 drops wins; `&&` binds tighter than `||`, so each
            // pair is tested on its own.
            if (filter == 1 && !e.won || filter == 2 && e.won) continue;
            if (!mapFilter.isEmpty() && !mapFilter.equals(e.map)) continue;
            out.add(e);
        }
        return out;
    }

    /** Alle Maps, auf denen deine gespeicherten Runden spielen, alphabetisch. */
    private List<String> maps() {
        List<String> out = new ArrayList<>();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Skips unnamed maps and duplicates; the linear `contains` keeps the first occurrence.
            if (e.map.isEmpty() || out.contains(e.map)) continue;
            out.add(e.map);
        }
        // Natural String order, so it is case sensitive and uppercase names sort before lowercase
        // ones.
        java.util.Collections.sort(out);
        return out;
    }

    private void say(String s) {
        notice = s;
        // The timestamp lets the draw loop hide the notice 8 seconds later.
        noticeAt = System.currentTimeMillis();
    }

    /** Deine eigenen Runden (ohne jene, die dir ein Freund geteilt hat). */
    private static List<RoundArchive.Entry> own(List<RoundArchive.Entry> all) {
        List<RoundArchive.Entry> out = new ArrayList<>();
        // A round counts as the user's own when `sharedBy` is empty; imported rounds carry the
        // sender's name there.
        for (RoundArchive.Entry e : all) if (e.sharedBy.isEmpty()) out.add(e);
        return out;
    }

    @Override
    public void func_73866_w_() {
        // The frame is the screen width minus 20 px, capped at 900, and centred horizontally.
        pw = Math.min(field_146294_l - 20, 900);
        ph = field_146295_m - 20;
        px = (field_146294_l - pw) / 2;
        py = 10;
        // The list takes 46% of the frame; with pw = 900, lw = 414 and the detail pane starts at
        // px + 426.
        lw = (int) (pw * 0.46f);                       // Listenbreite
        // 26 px header, 52 px summary and two rows of 22 px; the filter chips are drawn 19 px
        // above this line.
        listTop = py + 26 + 52 + 22 + 22;              // unter Kopf, Zusammenfassung, Filterzeile
        listBottom = py + ph - 8;
        // Picks the first visible round only when nothing is selected yet, so a round chosen in
        // the constructor is kept.
        if (selected < 0 && !visible().isEmpty()) select(visible().get(0).id);
        if (album) albumView.refresh();
        // Rebuilt after the layout values are set, because every button position depends on px,
        // py, pw, ph and lw.
        buttons();
    }

    private void buttons() {
        // Clears first, so each call fully replaces the button set for the current view.
        field_146292_n.clear();
        // Ids 17 and 22 toggle records and album, and their labels switch to "Games" while their
        // view is active.
        field_146292_n.add(new RoundButton(17, px + 8, py + 29, 76, 20,
                records ? tr("Runden", "Games") : tr("Rekorde", "Records")));
        field_146292_n.add(new RoundButton(22, px + 88, py + 29, 76, 20,
                album ? tr("Runden", "Games") : "Album"));
        if (album) {
            field_146292_n.add(new RoundButton(0, px + pw - 78, py + 3, 70, 20,
                    tr("Zurück", "Back")));
            albumView.buttons(field_146292_n, px, py, pw, ph, lw, loaded != null);
            return;
        }
        if (records) {
            field_146292_n.add(new RoundButton(0, px + pw - 78, py + 3, 70, 20,
                    tr("Zurück", "Back")));
            field_146292_n.add(new RoundButton(18, px + 172, py + 29, 105, 20,
                    PersonalRecords.modeName(recordMode) + " ▸"));
            GuiButton share = new RoundButton(19, px + pw - 78, py + ph - 27, 70, 20,
                    tr("Teilen", "Share"));
            // Share is enabled only when records exist and the selected record in the current mode
            // has a positive value, the same check the handler makes.
            share.field_146124_l = PersonalRecords.size() > 0
                    && PersonalRecords.get(recordMode, recordSelection).value > 0;
            field_146292_n.add(share);
            return;
        }
        // The right pane starts 12 px after the list and is 20 px narrower than the remaining
        // width.
        int rx = px + lw + 12, rw = pw - lw - 20;
        int by = py + ph - 28;
        field_146292_n.add(new RoundButton(0, px + pw - 78, py + 3, 70, 20, tr("Zurück", "Back")));
        // Header buttons are placed right to left from the Back button, each offset by the
        // previous width plus 4 px.
        field_146292_n.add(new RoundButton(7, px + pw - 78 - 84, py + 3, 80, 20, "§d" + tr("Importieren", "Import")));
        field_146292_n.add(new RoundButton(8, px + pw - 78 - 84 - 104, py + 3, 100, 20, "§b" + tr("Wochenbericht", "Weekly report")));
        field_146292_n.add(new RoundButton(9, px + pw - 78 - 84 - 104 - 94, py + 3, 90, 20, "§a" + tr("Datenbank", "Database")));
        field_146292_n.add(new RoundButton(10, px + pw - 78 - 84 - 104 - 94 - 114, py + 3, 110, 20, "§6" + tr("Beste Momente", "Best moments")));
        field_146292_n.add(new RoundButton(20, rx, py + 30, 64, 20, "Quiz"));
        if (loaded != null) {
            // Four bottom buttons with three 4 px gaps; for rw = 468, bw = 114.
            int bw = (rw - 12) / 4;
            // Looked up on each rebuild, so `echt` follows the loaded round; the handler for ids
            // 14, 16 and 21 relies on it.
            echt = EchtReplay.forRound(loaded.round.startMillis());
            // Hauptaktion links: mit Echtdaten das Replay, sonst das 3D-Replay.
            if (echt != null) {
                field_146292_n.add(new RoundButton(14, rx, by, bw, 20,
                        "§c● §f" + tr("Replay", "Replay")));
                field_146292_n.add(new RoundButton(21, rx + 68, py + 30, Math.min(114, rw - 68), 20,
                        tr("Als Quiz spielen", "Play as quiz")));
            } else {
                field_146292_n.add(new RoundButton(4, rx, by, bw, 20, "§b▶ " + tr("3D-Replay", "3D replay")));
            }
            // Row by-24 puts Stat card at rw-260, Compare at rw-172 and Share at rw-84, each 84 px
            // wide. With `echt`, Web video takes 84 px after the Jarvis button, so jw = rw-352
            // leaves 4 px before Stat card either way.
            int jw = echt != null ? rw - 352 : rw - 264;
            field_146292_n.add(new RoundButton(5, rx, by - 24, jw, 20,
                    "§b" + tr("Jarvis-Analyse deiner Tode", "Jarvis review of your deaths")));
            if (echt != null) field_146292_n.add(new RoundButton(16, rx + jw + 4, by - 24, 84, 20,
                    "§c● §f" + tr("Web-Video", "Web video")));
            field_146292_n.add(new RoundButton(15, rx + rw - 260, by - 24, 84, 20,
                    "§6" + tr("Stat-Karte", "Stat card")));
            field_146292_n.add(new RoundButton(11, rx + rw - 172, by - 24, 84, 20,
                    "§e" + tr("Vergleichen", "Compare")));
            // Üben im Simulator nur, wenn es die Map dort gibt.
            boolean practice = loaded.round.map != null && SimPractice.available(
                    Bedwars.cleanMapName(loaded.round.map));
            // With practice available the row splits in two with a 4 px gap; for rw = 468 each
            // half is 232 px.
            int half = practice ? (rw - 4) / 2 : rw;
            field_146292_n.add(new RoundButton(13, rx, by - 48, half, 20,
                    "§e✎ " + tr("Taktik-Tafel", "Tactics board")));
            if (practice) field_146292_n.add(new RoundButton(12, rx + half + 4, by - 48,
                    rw - half - 4, 20, "§a▶ " + tr("Map im Simulator üben", "Practice map in simulator")));
            field_146292_n.add(new RoundButton(6, rx + rw - 84, by - 24, 84, 20,
                    "§d" + tr("Teilen", "Share")));
            field_146292_n.add(new RoundButton(1, rx + bw + 4, by, bw, 20,
                    tr("Karte", "Map")));
            field_146292_n.add(new RoundButton(2, rx + 2 * (bw + 4), by, bw, 20, tr("Analyse", "Analysis")));
            // The armed state relabels the Delete button, so the second click is clearly a
            // confirmation.
            field_146292_n.add(new RoundButton(3, rx + 3 * (bw + 4), by, bw,
                    20, confirmDelete ? "§h" + tr("Wirklich?", "Sure?")
                    : tr("Löschen", "Delete")));
        }
    }

    private void select(long id) {
        // Selecting the already loaded round does nothing; this keeps the map view and the armed
        // delete state intact.
        if (id == selected && loaded != null) return;
        selected = id;
        confirmDelete = false;
        // The previous round's map view is released before the next round loads.
        RoundMapView.release();
        loaded = RoundArchive.load(id);
        // Rebuilt because the action buttons, the replay choice and the delete label depend on the
        // loaded round.
        buttons();
    }

    @Override
    protected void func_146284_a(GuiButton b) {
        // Buttons are dispatched by id; the album range 23 to 26 is checked before the other ids,
        // so those ids act only in album mode.
        if (b.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (b.field_146127_k == 17) {
            // The two toggles clear each other's flag, so at most one special view is active.
            records = !records;
            album = false;
            buttons();
        } else if (b.field_146127_k == 22) {
            album = !album;
            records = false;
            if (album) {
                if (albumView == null) albumView = new AlbumView();
                albumView.refresh();
            } else if (albumView != null) albumView.release();
            buttons();
        } else if (album && b.field_146127_k >= 23 && b.field_146127_k <= 26) {
            // Album-Knöpfe; 23 merkt sich die gewählte Runde
            if (b.field_146127_k == 23 && loaded != null) {
                albumView.remember(loaded.round);
            } else albumView.action(b.field_146127_k);
            buttons();
        } else if (b.field_146127_k == 18) {
            // Cycles modes 0, 1, 2, 3 and back to 0.
            recordMode = (recordMode + 1) % 4;
            buttons();
        } else if (b.field_146127_k == 19 && PersonalRecords.size() > 0) {
            PersonalRecords.Result best = PersonalRecords.get(recordMode, recordSelection);
            if (best.value > 0) StatCards.record(recordMode, recordSelection, best.value, best.date);
        } else if (b.field_146127_k == 20 || b.field_146127_k == 21 && echt != null) {
            field_146297_k.func_147108_a(QuizScreen.replay(this,
                    b.field_146127_k == 21 ? echt : null));
        } else if (b.field_146127_k == 15 && selected >= 0) {
            StatCards.round(selected);
        } else if (b.field_146127_k == 6 && selected >= 0) {
            // A null file means the export failed.
            File f = RoundArchive.export(selected);
            if (f == null) {
                say("§h" + tr("Export fehlgeschlagen", "Export failed"));
            } else {
                say("§g" + tr("Gespeichert – schick die Datei an deinen Freund",
                        "Saved – send the file to your friend"));
                RoundArchive.reveal(f);
            }
        } else if (b.field_146127_k == 7) {
            // The count is positive for imports, negative for failure and zero when nothing was
            // found.
            int n = RoundArchive.importAll();
            if (n > 0) {
                say("§g" + n + tr(" Replay(s) importiert", " replay(s) imported"));
                // Selects entry 0 of the archive list after an import.
                select(RoundArchive.list().get(0).id);
            } else if (n < 0) {
                say("§h" + tr("Import fehlgeschlagen", "Import failed"));
            } else {
                // With nothing to import, the receive folder is opened so the user can put files
                // there.
                say("§7" + tr("Leg .bwreplay-Dateien in den Ordner \"empfangen\" und klick nochmal",
                        "Put .bwreplay files into \"empfangen\" and click again"));
                RoundArchive.reveal(new File(RoundArchive.shareDir(), "empfangen"));
            }
        } else if (b.field_146127_k == 9) {
            field_146297_k.func_147108_a(new DatabaseScreen(this));
        } else if (b.field_146127_k == 10) {
            field_146297_k.func_147108_a(new MomentsScreen(this));
        } else if (b.field_146127_k == 13 && loaded != null) {
            field_146297_k.func_147108_a(new TacticsScreen(this, loaded.round));
        } else if (b.field_146127_k == 12 && loaded != null) {
            SimPractice.start(selected);
        } else if (b.field_146127_k == 11 && loaded != null) {
            field_146297_k.func_147108_a(new CompareScreen(this, selected));
        } else if (b.field_146127_k == 8) {
            JarvisWeekly.report(true);
            // The weekly report runs, and then the screen is closed instead of opening another
            // one.
            field_146297_k.func_147108_a(null);
        } else if (b.field_146127_k == 5 && loaded != null) {
            ReplayOpen.review(this, loaded.round);
        } else if (b.field_146127_k == 16 && echt != null && loaded != null) {
            field_146297_k.func_147108_a(new WebVideoScreen(this, loaded.round, echt));
        } else if (b.field_146127_k == 14 && echt != null) {
            ReplayOpen.open(this, loaded.round);
        } else if (b.field_146127_k == 4 && loaded != null) {
            field_146297_k.func_147108_a(new Replay3DScreen(this, loaded.round));
        } else if (b.field_146127_k == 1 && loaded != null) {
            field_146297_k.func_147108_a(new RoundMapScreen(this, loaded.round));
        } else if (b.field_146127_k == 2 && loaded != null) {
            Erfolge.analysisOpened();
            field_146297_k.func_147108_a(new AiScreen(this, loaded.round, loaded.report));
        } else if (b.field_146127_k == 3 && loaded != null) {
            // The first click only arms the delete and relabels the button; `return` keeps the
            // round.
            if (!confirmDelete) {
                confirmDelete = true;
                buttons();
                return;
            }
            RoundArchive.delete(selected);
            // Cleared before reselecting, so `select` cannot skip the load on a matching id.
            loaded = null;
            selected = -1;
            List<RoundArchive.Entry> v = visible();
            // Falls back to the first round still visible, or leaves nothing selected when the
            // list is empty.
            if (!v.isEmpty()) select(v.get(0).id);
            buttons();
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws java.io.IOException {
        // LWJGL key 1 is Escape; it returns to the parent from every view.
        if (key == 1) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        if (album) return;
        if (records) {
            // Keys 208 and 200 are the down and up arrows; `selectRecord` ignores moves past
            // either end.
            if (key == 208) selectRecord(recordSelection + 1);
            if (key == 200) selectRecord(recordSelection - 1);
            return;
        }
        List<RoundArchive.Entry> v = visible();
        // If the selection is hidden by the filter, idx is -1, so Down jumps to the first row and
        // Up does nothing.
        int idx = indexOf(v, selected);
        if (key == 208 && idx + 1 < v.size()) select(v.get(idx + 1).id);
        else if (key == 200 && idx > 0) select(v.get(idx - 1).id);
    }

    private static int indexOf(List<RoundArchive.Entry> v, long id) {
        for (int i = 0; i < v.size(); i++) if (v.get(i).id == id) return i;
        return -1;
    }

    @Override
    public void func_146281_b() {
        // Frees the map view and the album when the screen closes.
        RoundMapView.release();
        if (albumView != null) albumView.release();
    }

    @Override
    public void func_146274_d() throws java.io.IOException {
        super.func_146274_d();
        // Only the wheel direction is used, so each notch moves one step whatever its size.
        int w = Mouse.getEventDWheel();
        if (album && w != 0) albumView.scroll(Integer.signum(w), ph);
        else if (records && w != 0) {
            // A notch moves one record; the upper bound is size minus visible rows, floored at 0.
            recordScroll = Math.max(0, Math.min(Math.max(0, PersonalRecords.size() - recordRows()),
                    recordScroll - Integer.signum(w)));
        } else if (w != 0) scroll = Math.max(0, Math.min(maxScroll, scroll - Integer.signum(w) * ROW));
    }

    private int recordRows() {
        // 40 px above and 27 px below the rows are reserved; for ph = 400 that gives (400-67)/18 =
        // 18 rows, and at least 1.
        return Math.max(1, (ph - 40 - 27) / RECORD_ROW);
    }

    private void selectRecord(int row) {
        if (row < 0 || row >= PersonalRecords.size()) return;
        recordSelection = row;
        // Keeps the selection in the window: with 18 rows, scroll 0 and row 20, scroll becomes
        // 20-18+1 = 3.
        recordScroll = Math.min(recordScroll, row);
        recordScroll = Math.max(recordScroll, row - recordRows() + 1);
        buttons();
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws java.io.IOException {
        // The view is recorded before `super`, because a button click may switch views; then the
        // same click must not be read as a list or album click.
        boolean wasRecords = records;
        boolean wasAlbum = album;
        super.func_73864_a(mx, my, button);
        if (wasAlbum || album) {
            // Album clicks are forwarded only when the album was open before and after the button
            // dispatch.
            if (wasAlbum && album && button == 0) {
                albumView.click(mx, my, px, py, lw, ph);
                buttons();
            }
            return;
        }
        if (wasRecords || records) {
            if (wasRecords && records && button == 0 && mx >= px + 8 && mx < px + lw
                    && my >= py + 55 && my < py + 55 + RECORD_ROW * recordRows()) {
                // Records start 55 px below the frame top; a click at py+55+40 with scroll 2
                // selects row 2 + 40/18 = 4.
                selectRecord(recordScroll + (my - py - 55) / RECORD_ROW);
            }
            return;
        }
        if (button != 0) return;
        // Filter-Chips
        int fx = px + 8, fy = listTop - 19;
        for (int i = 0; i < FILTERS_DE.length; i++) {
            // The chip widths are computed the same way as in `drawList`, so the hit boxes match
            // what is drawn.
            int w = Render.width(chip(i)) + 12;
            if (mx >= fx && mx < fx + w && my >= fy && my < fy + 15) {
                filter = i;
                scroll = 0;
                return;
            }
            fx += w + 4;
        }
        // Karten-Chip ganz rechts in der Zeile: „Map: alle ▸" blättert durch die vorkommenden Maps.
        String mlabel = mapChip();
        int mw = Render.width(mlabel) + 12;
        if (mx >= px + lw - mw && mx < px + lw && my >= fy && my < fy + 15) {
            List<String> maps = maps();
            int i = maps.indexOf(mapFilter);
            // Moves to the next map, and after the last map back to all. With maps [A, B, C], an
            // empty filter gives A, and C gives the empty filter. A filter that is no longer in
            // the list gives index -1, so it moves to A.
            mapFilter = i + 1 < maps.size() ? maps.get(i + 1) : "";
            scroll = 0;
            return;
        }
        // Liste
        if (mx >= px + 6 && mx < px + lw && my >= listTop && my < listBottom) {
            // Adds the scroll offset before dividing; at my = listTop + 60 with scroll 26 the row
            // is 86/26 = 3.
            int i = (my - listTop + scroll) / ROW;
            List<RoundArchive.Entry> v = visible();
            if (i >= 0 && i < v.size()) select(v.get(i).id);
            return;
        }
        // Klick auf einen Namen rechts: dessen Profil.
        for (java.util.Map.Entry<int[], String> e : playerHits.entrySet()) {
            int[] r = e.getKey();
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                field_146297_k.func_147108_a(new PlayerProfileScreen(this, e.getValue()));
                return;
            }
        }
        // Versteckte Ecke der Map: deckt eine Geheimseite auf.
        if (earBox != null && mx >= earBox[0] && mx < earBox[0] + earBox[2]
                && my >= earBox[1] && my < earBox[1] + earBox[3]) {
            // The argument 6 is passed as given.
            Geheim.findPage(6);
        }
    }

    private static String chip(int i) {
        return (Lang.english() ? FILTERS_EN : FILTERS_DE)[i];
    }

    private static String mapChip() {
        // The chip shows the active map or "all"; an empty filter means every map.
        return tr("Map: ", "Map: ") + (mapFilter.isEmpty() ? tr("alle", "all") : mapFilter) + " ▸";
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        // The frame and title are drawn before the view branch, so every view shares them.
        func_146276_q_();
        Style.frame(px, py, pw, ph, 26f);
        Render.text("§l" + tr("Rundenzentrale", "Round Center"), px + 10, py + 9, -1, true);
        if (album) {
            albumView.draw(mx, my, px, py, pw, ph, lw);
            // `super` is drawn after the view content, so the buttons sit on top.
            super.func_73863_a(mx, my, pt);
            return;
        }
        if (records) {
            drawRecords(mx, my);
            super.func_73863_a(mx, my, pt);
            return;
        }
        List<RoundArchive.Entry> all = RoundArchive.list();
        String count = "§7" + all.size() + tr(" Runden gespeichert", " rounds saved");
        int cx = px + 10 + Render.width("§l" + tr("Rundenzentrale", "Round Center")) + 10;
        // The round count is drawn only when it ends left of the header button strip.
        if (cx + Render.width(count) < px + pw - 78 - 84 - 104 - 94 - 120) {
            Render.text(count, cx, py + 9, -1, false);
        }
        if (!notice.isEmpty() && System.currentTimeMillis() - noticeAt < 8000) {
            // The notice goes below the frame, unless that would land within 10 px of the screen
            // bottom; then it goes under the title.
            Render.text(notice, px + 10, py + ph + 2 > field_146295_m - 10 ? py + 18 : py + ph + 2,
                    -1, true);
        }

        // The summary counts only the user's own rounds, while the list also shows shared ones.
        drawSummary(own(all), px + 8, py + 54, lw - 8, 46, mx, my);
        drawList(mx, my);
        String hover = drawDetail(mx, my);

        super.func_73863_a(mx, my, pt);
        // The tooltip is drawn after the buttons, so it stays on top.
        if (hover != null) func_146283_a(java.util.Collections.singletonList(
                SignalText.nativeText(hover)), mx, my);
    }

    /** Einzeiler: Durchschnittsnote, Siegquote, beste Map + Leiste der letzten Runden. */
    private void drawSummary(List<RoundArchive.Entry> all, int x, int y, int w, int h,
                             int mx, int my) {
        Render.rounded(x, y, w, h, 6, 0x40000000);
        // An empty list shows a hint and returns before the averages, so no division by zero can
        // happen.
        if (all.isEmpty()) {
            Render.text("§7" + tr("Noch keine Runden – spiel eine Runde Bedwars!",
                    "No rounds yet – play a round of Bed Wars!"), x + 8, y + h / 2f - 4, -1, false);
            return;
        }
        int wins = 0;
        int score = 0;
        java.util.Map<String, int[]> perMap = new java.util.LinkedHashMap<>(); // map → [punkte, runden]
        for (RoundArchive.Entry e : all) {
            if (e.won) wins++;
            score += e.score;
            if (!e.map.isEmpty()) {
                int[] m = perMap.get(e.map);
                if (m == null) perMap.put(e.map, m = new int[2]);
                m[0] += e.score;
                m[1]++;
            }
        }
        // Both averages use integer division: scores 70, 71, 72 give 71, and 3 wins out of 7 show
        // 42%.
        int avg = score / all.size();
        String g = AiCoach.grade(avg);
        // The chart shows at most the first 20 entries of the list.
        int n = Math.min(20, all.size());
        String best = null;
        double bestAvg = -1;
        for (java.util.Map.Entry<String, int[]> m : perMap.entrySet()) {
            // A map needs at least two rounds to count as best. The strict `>` keeps the earlier
            // map on a tie, in the order maps first appeared.
            if (m.getValue()[1] >= 2 && (double) m.getValue()[0] / m.getValue()[1] > bestAvg) {
                bestAvg = (double) m.getValue()[0] / m.getValue()[1];
                best = m.getKey();
            }
        }
        Render.text("§7" + tr("Ø Note ", "Avg. grade ") + AiCoach.gradeColor(g) + "§l" + g
                + " §8· §7" + tr("Siege ", "Wins ") + "§f" + (wins * 100 / all.size()) + "%"
                + (best != null ? " §8· §7" + tr("Beste Map ", "Best map ") + "§f" + best : ""),
                x + 8, y + 6, -1, false);
        // Leiste: Scores der letzten Runden, ältere links.
        float cx = x + 8, cw = w - 16, cy = y + 18, chh = h - 22;
        // A faint guide line at half the chart height.
        Render.rect(cx, cy + chh * 0.5f, cw, 0.5f, 0x30FFFFFF);
        float lx = -1, ly = -1;
        for (int i = 0; i < n; i++) {
            RoundArchive.Entry e = all.get(n - 1 - i);
            // Points are spread evenly: with n = 5 and cw = 300 they sit 75 px apart. Entry n-1 is
            // leftmost and entry 0 ends at the right edge, and a single point is centred.
            float ex = n == 1 ? cx + cw / 2 : cx + cw * i / (n - 1);
            // Score 100 reaches the top of the chart and 0 the bottom; with chh = 24 a score of 75
            // sits 6 px below the top.
            float ey = cy + chh - chh * e.score / 100f;
            if (lx >= 0) Render.line(lx, ly, ex, ey, 1.2f,
                    Style.on() ? Style.acc() : 0xFF60A5FA);
            lx = ex;
            ly = ey;
        }
        // Dots are drawn in a second pass so the lines never cover them; the selected round gets a
        // larger dot with a white centre.
        for (int i = 0; i < n; i++) {
            RoundArchive.Entry e = all.get(n - 1 - i);
            float ex = n == 1 ? cx + cw / 2 : cx + cw * i / (n - 1);
            float ey = cy + chh - chh * e.score / 100f;
            boolean sel = e.id == selected;
            Render.circle(ex, ey, sel ? 2.6f : 1.8f, SignalColors.of(e.won));
            if (sel) Render.circle(ex, ey, 1.1f, -1);
        }
    }

    private void drawList(int mx, int my) {
        // Filter-Chips
        int fx = px + 8, fy = listTop - 19;
        for (int i = 0; i < FILTERS_DE.length; i++) {
            String c = chip(i);
            int w = Render.width(c) + 12;
            boolean on = filter == i;
            boolean hov = mx >= fx && mx < fx + w && my >= fy && my < fy + 15;
            // The active chip uses the accent color; the others brighten on hover.
            Render.rounded(fx, fy, w, 15, 7, on ? (Style.on() ? Style.acc2() : 0xFF2563EB)
                    : hov ? 0x50FFFFFF : 0x30FFFFFF);
            Render.text(c, fx + 6, fy + 4, on ? -1 : 0xFFCBD5E1, false);
            fx += w + 4;
        }
        String ml = mapChip();
        int mw = Render.width(ml) + 12;
        boolean mh = mx >= px + lw - mw && mx < px + lw && my >= fy && my < fy + 15;
        // The map chip is right-aligned to the list edge and highlighted while a map filter is
        // set.
        Render.rounded(px + lw - mw, fy, mw, 15, 7, !mapFilter.isEmpty()
                ? (Style.on() ? Style.acc2() : 0xFF2563EB) : mh ? 0x50FFFFFF : 0x30FFFFFF);
        Render.text(ml, px + lw - mw + 6, fy + 4, -1, false);

        List<RoundArchive.Entry> v = visible();
        // Clamped here each frame, so a filter change that shortens the list also pulls `scroll`
        // back.
        maxScroll = Math.max(0, v.size() * ROW - (listBottom - listTop));
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        if (v.isEmpty()) {
            Render.text("§8" + tr("Keine passenden Runden", "No matching rounds"),
                    px + 12, listTop + 8, -1, false);
            return;
        }
        // The scissor clips rows that are only partly in the list area.
        Render.pushScissor(px + 6, listTop, lw - 4, listBottom - listTop);
        int y = listTop - scroll;
        for (RoundArchive.Entry e : v) {
            // Only rows that overlap the visible area are drawn, but `y` advances for every entry
            // so positions stay right.
            if (y > listTop - ROW && y < listBottom) {
                boolean sel = e.id == selected;
                // The hover test is clamped to the list bounds, so a clipped row cannot be hovered
                // outside the list.
                boolean hov = mx >= px + 6 && mx < px + lw && my >= Math.max(y, listTop)
                        && my < Math.min(y + ROW - 2, listBottom);
                Render.rounded(px + 8, y, lw - 10, ROW - 3, 5, sel ? (Style.on() ? Style.bg2()
                        : 0xFF1E3A5F) : hov ? 0x30FFFFFF : 0x18FFFFFF);
                if (sel) Render.rounded(px + 8, y, 3, ROW - 3, 1.5f,
                        Style.on() ? Style.acc() : 0xFF60A5FA);
                // Note
                String g = AiCoach.grade(e.score);
                Render.rounded(px + 14, y + 3, 17, 17, 4, 0x50000000);
                Render.centered(AiCoach.gradeColor(g) + "§l" + g, px + 22.5f, y + 8, -1);
                // Map
                String map = e.map.isEmpty() ? tr("Unbekannte Map", "Unknown map") : e.map;
                Render.text("§f" + map + (e.sim ? " §b· " + tr("Simulator", "Simulator") : "")
                        + (e.sharedBy.isEmpty() ? "" : " §d· " + tr("von ", "from ") + e.sharedBy),
                        px + 37, y + 3, -1, false);
                Render.text("§8" + date(e.id) + " · " + mmss(e.durationSec), px + 37, y + 13,
                        -1, false);
                // K/F/B
                String kfb = "§7" + e.kills + "§8K §7" + e.finals + "§8F §7" + e.beds + "§8B "
                        + "§7" + e.deaths + "§8" + tr("T", "D");
                // Right-aligned so it ends 66 px before the list edge, leaving room for the
                // win/loss badge.
                Render.text(kfb, px + lw - 66 - Render.width(kfb), y + 8, -1, false);
                // Sieg/Niederlage
                String wl = e.won ? tr("SIEG", "WIN") : tr("NIEDERL.", "LOSS");
                int ww = Render.width(wl) + 8;
                Render.rounded(px + lw - 6 - ww, y + 6, ww, 11, 5,
                        e.won ? 0x6022C55E : 0x60EF4444);
                Render.text(wl, px + lw - 2 - ww, y + 8,
                        e.won ? 0xFFBBF7D0 : 0xFFFECACA, false);
            }
            y += ROW;
        }
        Render.popScissor();
        if (maxScroll > 0) {
            float h = listBottom - listTop;
            // Bar height is the visible share of the list: 200 px visible over 20 rows of 26 px
            // gives 200·200/520 ≈ 77 px, over a scroll range of 320.
            float bar = h * h / (v.size() * ROW);
            Render.rect(px + lw + 1, listTop + (h - bar) * scroll / maxScroll, 2, bar, 0x80FFFFFF);
        }
    }

    private void drawRecords(int mx, int my) {
        int x = px + 8, y = py + 55, w = lw - 8;
        long now = System.currentTimeMillis();
        // Draws from `recordScroll` up to the number of visible rows, stopping at the record
        // count.
        for (int i = recordScroll; i < Math.min(recordScroll + recordRows(), PersonalRecords.size());
             i++, y += RECORD_ROW) {
            PersonalRecords.Result best = PersonalRecords.get(recordMode, i);
            String value = PersonalRecords.value(i, best.value);
            // Tier and day are added only for records with a timestamp, because a date of 0 marks
            // one that was never set.
            if (best.date > 0) {
                String day = new java.text.SimpleDateFormat("dd.MM.yy",
                        java.util.Locale.ROOT).format(new java.util.Date(best.date));
                value += " · " + PersonalRecords.tierName(i, best.value) + " · " + day;
            }
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + RECORD_ROW - 2;
            Style.card(x, y, w, 16, hover || recordSelection == i ? 1 : 0);
            String title = (best.recent(now) ? tr("NEU · ", "NEW · ") : "")
                    + PersonalRecords.title(i);
            // The title is trimmed to the space left of the right-aligned value, so the two never
            // overlap.
            Render.text(Render.trim(title, w - 15 - Render.width(value)), x + 5, y + 4, -1, false);
            Render.text(value, x + w - 5 - Render.width(value), y + 4, Style.accText(), false);
        }
        // With no records, the detail pane would have no valid selection, so drawing stops here.
        if (PersonalRecords.size() == 0) return;

        PersonalRecords.Result best = PersonalRecords.get(recordMode, recordSelection);
        x = px + lw + 10;
        y = py + 56;
        w = pw - lw - 20;
        Render.text(Render.trim(PersonalRecords.title(recordSelection), w), x, y, -1, false);
        String status = PersonalRecords.value(recordSelection, best.value) + " · "
                + PersonalRecords.tierName(recordSelection, best.value)
                + (best.date == 0 ? "" : " · " + date(best.date));
        Render.text(Render.trim(status, w), x, y + 16, Style.accText(), false);
        String next = PersonalRecords.next(recordSelection, best.value);
        Render.text(Render.trim(tr("Nächste Stufe · ", "Next tier · ") + next, w), x, y + 32,
                0xFFB3BFD1, false);

        Render.text(tr("Verlauf", "History"), x, y + 50, -1, false);
        y += 66;
        // History is drawn newest last entry first and stops 38 px above the frame bottom; each
        // point needs "date" and "value" keys.
        for (int i = best.history.size() - 1; i >= 0 && y < py + ph - 38; i--, y += 13) {
            JsonObject point = best.history.get(i).getAsJsonObject();
            Render.text(date(point.get("date").getAsLong()) + " · "
                    + PersonalRecords.value(recordSelection, point.get("value").getAsInt()),
                    x, y, 0xFFB3BFD1, false);
        }
    }

    /** Rechte Hälfte: Kopf, Map-Ansicht, Spielerliste. */
    private String drawDetail(int mx, int my) {
        // Cleared first, so clicks can only match names drawn in this frame.
        playerHits.clear();
        int rx = px + lw + 12, rw = pw - lw - 20;
        // The pane stops 82 px above the frame bottom when a round is loaded, leaving room for
        // three button rows; otherwise 34 px.
        int top = py + 56, bottom = py + ph - (loaded != null ? 82 : 34);
        if (loaded == null) {
            Render.rounded(rx, top, rw, bottom - top, 6, 0x30000000);
            String s = RoundArchive.list().isEmpty()
                    ? tr("Hier erscheinen deine Runden – mit Karte, Replay und Analyse.",
                    "Your rounds will show up here – with map, replay and analysis.")
                    : tr("Runde links auswählen", "Select a round on the left");
            Render.centered("§7" + s, rx + rw / 2f, top + (bottom - top) / 2f - 4, -1);
            return null;
        }
        AiCoach.RoundLog r = loaded.round;
        // Glanz um die ganze Ansicht bei einem perfekten Sieg.
        long now = System.currentTimeMillis();
        // Passes the current round and time on every frame; the glow is drawn only while
        // `perfectVisible` reports true for this round.
        GagState.SESSION.perfect(r.startMillis(), r.perfectWin(), false, false, now);
        if (GagState.SESSION.perfectVisible(r.startMillis(), now)) {
            Render.rounded(rx - 4, top - 3, rw + 8, bottom - top + 6, 6, 0x50F2C14E);
        }
        String g = AiCoach.grade(r.score());
        Render.text(AiCoach.gradeColor(g) + "§l" + g + " §f§l"
                + ((r.map != null && !r.map.isEmpty()) ? r.map : tr("Runde", "Round")),
                rx, top + 2, -1, true);
        String info = "§7" + date(r.startMillis()) + " · " + mmss(r.durationSec) + " · "
                + (r.won() ? "§g" + tr("Sieg", "Win") : "§h" + tr("Niederlage", "Loss"));
        Render.text(info, rx + rw - Render.width(info), top + 2, -1, false);

        // Spieler der Runde (nach Team, dann Name) – Zeilenanzahl vorab rechnen.
        List<AiCoach.PlayerTrack> players = new ArrayList<>(r.players.values());
        // Sorted by team character, then by name ignoring case.
        java.util.Collections.sort(players, (a, b) -> a.team != b.team ? Character.compare(a.team, b.team)
                : a.name.compareToIgnoreCase(b.name));
        // Counts the wrapped rows before drawing, so the map height can leave room for the names
        // below it.
        int rows = 1, lineX = 0;
        for (AiCoach.PlayerTrack p : players) {
            int w = Render.width(p.name) + 16;
            if (lineX + w > rw) {
                rows++;
                lineX = 0;
            }
            lineX += w + 3;
        }
        // A 14 px label plus 15 px per row, capped at four rows; six rows give 14 + 60 = 74 px.
        int playersH = players.isEmpty() ? 0 : 14 + Math.min(4, rows) * 15;
        int mapTop = top + 14, mapH = bottom - mapTop - playersH - 4;
        // Returns a tooltip text when the map is hovered; it is passed back to the draw method.
        String hover = RoundMapView.draw(r, rx, mapTop, rw, mapH, r.durationSec, mx, my);
        if (r.won() && !r.diedInGame()) {
            float es = 14, ex = rx + rw - es, ey = mapTop + mapH - es;
            // A 14 px triangle in the map's bottom-right corner; the box stored here is the click
            // target for the next click.
            earBox = new float[]{ex, ey, es, es};
            boolean eh = mx >= ex && mx < ex + es && my >= ey && my < ey + es;
            Render.triangle(ex, ey, ex + es, ey, ex + es, ey + es,
                    eh ? 0xFFF2C14E : 0x80F2C14E);
        } else {
            earBox = null;
        }

        if (players.isEmpty()) return hover;
        int y = bottom - playersH + 2, x = rx;
        Render.text("§7" + tr("Spieler in der Runde ", "Players in the round ") + "§8("
                + tr("klicken: Profil", "click: profile") + ")", rx, y, -1, false);
        y += 12;
        int row = 0;
        for (AiCoach.PlayerTrack p : players) {
            int w = Render.width(p.name) + 16;
            // Uses the same wrap rule as the precount. The loop stops when a fifth row would
            // start, so drawn rows match the reserved height.
            if (x + w > rx + rw) {
                row++;
                x = rx;
                y += 15;
                if (row >= 4) break;
            }
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + 13;
            Render.rounded(x, y, w, 13, 6, hov ? 0x60FFFFFF : 0x30FFFFFF);
            Render.circle(x + 6.5f, y + 6.5f, 2.5f, RoundMapView.teamColor(p.team));
            Render.text(p.name, x + 12, y + 3, hov ? -1 : 0xFFE2E8F0, false);
            // Each drawn chip stores its rectangle and name, so a click can open that player's
            // profile.
            playerHits.put(new int[]{x, y, w, 13}, p.name);
            x += w + 3;
        }
        return hover;
    }
}
