/*
 * Shows every clip from every saved replay, newest first, seven to a page, and lets the player
 * watch, render or delete each one, render the whole page, or open the video folder. func_73866_w_
 * reloads items and rebuilds the buttons, whose ids encode the row: 100+i watches, 200+i deletes
 * and 300+i renders, and func_146284_a maps an id back to items.get(scroll + i). func_73863_a
 * draws the row cards from the same items, scroll, ROW and PER_PAGE, so the buttons line up with
 * the cards. Buttons that start playback may first go through ReplayOpen.leaveServer, which
 * re-dispatches the same button once confirmed.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.module.general.AscendClips;
import de.dranetor.client.module.general.ClipOfDay;
import de.dranetor.client.module.general.EchtReplay;
import de.dranetor.client.module.general.EchtReplayControl;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.RoundArchive;
import de.dranetor.client.module.general.VideoRender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

/** List of saved replay clips: watch one in the replay, render it (or the whole page) as video, or delete it. */
public final class ClipsScreen extends GuiScreen {

    private final GuiScreen parent;
    /**
     * Each entry is {EchtReplay.Info, clip offset in ms from the replay start (Long), length in
     * seconds (Integer), title (String)}, as built by load().
     */
    private List<Object[]> items;
    /**
     * Index of the first shown row; paging steps by PER_PAGE from 0, so it stays a multiple of
     * PER_PAGE.
     */
    private int scroll;
    /**
     * One-line message drawn under the title; the empty string means nothing is drawn.
     */
    private String status = "";
    /** Set once the player confirmed leaving — prevents asking a second time for the same click. */
    private boolean leaveOk;

    public ClipsScreen(GuiScreen parent) {
        this.parent = parent;
    }

    /**
     * Returns the German or the English text depending on Lang.english().
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** All clips of all replays — newest first. */
    private static List<Object[]> load() {
        List<Object[]> out = new ArrayList<Object[]>();
        for (EchtReplay.Info i : EchtReplay.list()) {
            // Flattens each clip array, read as [offset, seconds, title], into one row prefixed
            // with the replay it belongs to.
            for (Object[] c : i.clips()) out.add(new Object[]{i, c[0], c[1], c[2]});
        }
        // Sorts descending by absolute time (replay start + offset), e.g. 1000+500 = 1500 comes
        // before 1000+200 = 1200.
        out.sort((x, y) -> Long.compare(((EchtReplay.Info) y[0]).start + (Long) y[1],
                ((EchtReplay.Info) x[0]).start + (Long) x[1]));
        return out;
    }

    /**
     * Row height in pixels and rows per page, used for both the button layout and the drawn cards.
     */
    private static final int ROW = 26;
    private static final int PER_PAGE = 7;

    @Override
    public void func_73866_w_() {
        // Reload the clip list and clamp the scroll position to the last page
        items = load();
        // Clamps scroll to the start of the last page, which matters after a delete shrinks the
        // list: 15 items give 14/7*7 = 14, and 0 items give 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, items.size() - 1) / PER_PAGE * PER_PAGE));
        // Cleared because this method runs again after paging and deleting.
        field_146292_n.clear();
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 128;
        for (int i = 0; i < PER_PAGE && scroll + i < items.size(); i++) {
            int y = top + 30 + i * ROW;
            field_146292_n.add(new RoundButton(100 + i, cx + 34, y, 66, 20, "§g▶ " + tr("Ansehen", "Watch")));
            field_146292_n.add(new RoundButton(300 + i, cx + 104, y, 52, 20, "§b" + tr("Video", "Video")));
            field_146292_n.add(new RoundButton(200 + i, cx + 160, y, 22, 20, "§h✕"));
        }
        // The bottom bar sits below the last row slot, however many rows are filled.
        int by = top + 40 + PER_PAGE * ROW;
        field_146292_n.add(new RoundButton(1, cx - 180, by, 70, 20, "◀"));
        field_146292_n.add(new RoundButton(2, cx - 106, by, 70, 20, "▶"));
        field_146292_n.add(new RoundButton(3, cx - 32, by, 108, 20, "§b" + tr("Alle als Video", "All as video")));
        field_146292_n.add(new RoundButton(0, cx + 80, by, 100, 20, tr("Zurück", "Back")));
        field_146292_n.add(new RoundButton(4, cx - 180, by + 24, 144, 20, "§e" + tr("Meine Videos", "My videos")));
    }

    /**
     * Returns the clip-of-day item if there is one; otherwise the array is {info, offset, title,
     * length in ms, 3000}.
     */
    private static Object[] renderItem(Object[] c) {
        // A clip of the day brings its own video item — use that one directly.
        Object[] day = ClipOfDay.videoItem((EchtReplay.Info) c[0], (Long) c[1]);
        if (day != null) return day;
        return new Object[]{c[0], c[1], c[3], ((Integer) c[2]).intValue() * 1000L, 3000L};
    }

    /** ffmpeg is a one-time download; make sure it is there (and tell the player to wait) */
    private boolean videoReady() {
        if (VideoRender.ffmpeg() != null) return true;
        VideoRender.downloadFfmpeg(null);
        status = "§e" + tr("Video-Werkzeug wird einmalig geladen … danach nochmal drücken",
                "Downloading the video tool once … then press again");
        return false;
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Everything that starts a replay or video first gets the leave-the-server prompt.
        // "Back", paging and "My videos" keep their plain path.
        boolean starts = button.field_146127_k == 3 || (button.field_146127_k >= 100 && button.field_146127_k < 200)
                || button.field_146127_k >= 300;
        // The prompt appears only when a world is loaded and func_71356_B() is false. The callback
        // reopens this screen, which runs init again, sets leaveOk and re-runs the same button, so
        // this check is skipped the second time.
        if (starts && !leaveOk && field_146297_k.field_71441_e != null && !field_146297_k.func_71356_B()) {
            ReplayOpen.leaveServer(this, () -> {
                field_146297_k.func_147108_a(this);
                leaveOk = true;
                func_146284_a(button);
            });
            return;
        }
        // The id ranges are tested by lower bound only, so 300 must be checked before 200, and 200
        // before 100.
        if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == 1) {
            scroll = Math.max(0, scroll - PER_PAGE);
            func_73866_w_();
        } else if (button.field_146127_k == 2) {
            // Advances only if another page exists: with 7 items and scroll 0, 7 < 7 fails and
            // scroll stays at 0.
            if (scroll + PER_PAGE < items.size()) scroll += PER_PAGE;
            func_73866_w_();
        } else if (button.field_146127_k == 4) {
            RoundArchive.reveal(VideoRender.videoDir());
        } else if (button.field_146127_k == 3) {
            // Renders only the rows on the current page, not the whole list.
            if (items.isEmpty() || !videoReady()) return;
            List<Object[]> all = new ArrayList<Object[]>();
            for (int i = 0; i < PER_PAGE && scroll + i < items.size(); i++) {
                all.add(renderItem(items.get(scroll + i)));
            }
            // The screen closes only when startClips reports success.
            if (EchtReplayPlayer.startClips(all)) field_146297_k.func_147108_a(null);
        } else if (button.field_146127_k >= 300) {
            Object[] c = items.get(scroll + button.field_146127_k - 300);
            if (!videoReady()) return;
            List<Object[]> one = new ArrayList<Object[]>();
            one.add(renderItem(c));
            if (EchtReplayPlayer.startClips(one)) field_146297_k.func_147108_a(null);
        } else if (button.field_146127_k >= 200) {
            Object[] c = items.get(scroll + button.field_146127_k - 200);
            EchtReplay.removeClip((EchtReplay.Info) c[0], (Long) c[1]);
            status = "§7" + tr("Clip gelöscht", "Clip deleted");
            // Rebuilds from a freshly loaded list so that row indices and scroll match the
            // shortened list.
            func_73866_w_();
        } else if (button.field_146127_k >= 100) {
            Object[] c = items.get(scroll + button.field_146127_k - 100);
            // Saved clip of the day → play the saved recording.
            if (ClipOfDay.videoItem((EchtReplay.Info) c[0], (Long) c[1]) != null) {
                ClipOfDay.playSaved((EchtReplay.Info) c[0], (Long) c[1]);
                return;
            }
            // Start the clip's length in seconds before the marked moment
            long from = Math.max(0, (Long) c[1] - ((Integer) c[2]).intValue() * 1000L);
            field_146297_k.func_147108_a(null);
            EchtReplayControl.start((EchtReplay.Info) c[0], from, 0, null);
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, e.g. 125000 gives "2:05".
     */
    private static String clock(long ms) {
        return (ms / 60000) + ":" + String.format("%02d", (ms / 1000) % 60);
    }

    @Override
    public void func_73863_a(int mx, int my, float pt) {
        int cx = field_146294_l / 2;
        int top = field_146295_m / 2 - 128;
        float pw = 380, ph = 304;
        Theme.backdrop(field_146294_l, field_146295_m, 0x9905070D);
        Theme.window(cx - pw / 2f, top - 6, pw, ph, 12, 245);
        // Readable name of the key bound to AscendClips.KEY, shown in the hint and in the
        // empty-list text.
        String key = net.minecraft.client.settings.GameSettings.func_74298_c(AscendClips.KEY.func_151463_i());
        Theme.title(tr("Clips", "Clips"), cx - 180, top + 4, 1f);
        // Places the hint just after the bold title's measured width.
        float tx = cx - 180 + Render.width("\u00a7l" + tr("Clips", "Clips")) + 8;
        Render.text(tr("Taste ", "Key ") + "\u00a7f" + key + "\u00a7r"
                + tr(" speichert die letzten Sekunden", " saves the last seconds"), tx, top + 6, 0xffb3bfd1, false);
        if (items.isEmpty()) {
            Render.text(tr("Noch keine Clips. Drück im Spiel ", "No clips yet. Press ")
                    + "\u00a7f" + key + "\u00a7r" + tr(" – oder warte auf ein Final Kill oder Bett.", " in game – or wait for a final kill or bed."),
                    cx - 180, top + 36, 0xffb3bfd1, false);
        }
        for (int i = 0; i < PER_PAGE && scroll + i < items.size(); i++) {
            Object[] c = items.get(scroll + i);
            EchtReplay.Info info = (EchtReplay.Info) c[0];
            int y = top + 30 + i * ROW;
            Theme.box(cx - 182, y - 2, 366, 24, 6, Theme.card());
            // Converts the absolute time of the clip into a localized date and time.
            String when = new java.text.SimpleDateFormat(Lang.english() ? "MMM d, HH:mm" : "d. MMM, HH:mm",
                    Lang.english() ? java.util.Locale.ENGLISH : java.util.Locale.GERMANY).format(new java.util.Date(info.start + (Long) c[1]));
            Render.text("§f" + Render.trim((String) c[3], 150), cx - 176, y + 2, 0xffffffff, false);
            // An empty map name is shown as "Bedwars"; the offset is shown as a clock time within
            // the replay.
            Render.text(Render.trim((info.map.isEmpty() ? "Bedwars" : info.map) + " · " + when + " · "
                    + clock((Long) c[1]) + " · " + c[2] + " s", 204), cx - 176, y + 12, 0xffb3bfd1, false);
        }
        if (!status.isEmpty()) Render.text(status, cx - 180, top + 18, 0xffffffff, false);
        // Called last so that the buttons are drawn on top of the cards.
        super.func_73863_a(mx, my, pt);
    }
}
