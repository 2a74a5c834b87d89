/*
 * Writes session statistics to text files for a stream overlay. At the END of each client tick, at
 * most once every 2000 ms and only while the module is on and a player exists, it walks
 * NewHelp.history() from startIndex onward. It totals wins, losses, the current streak and four
 * keyed counters, then hands seven strings to an ObsExportWriter that writes them on a background
 * thread. The reset button moves startIndex to the current end of the history, so later totals
 * cover only new entries. Because startIndex is static, every instance shares it.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.awt.Desktop;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class ObsExport extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Sitzungsstart als Index in die Spielhistorie. */
    private static int startIndex = -1;

    /**
     * Time of the last export in epoch milliseconds; starting at 0 lets the first qualifying tick
     * export at once.
     */
    private long last;
    private final ObsExportWriter writer = new ObsExportWriter();

    public ObsExport() {
        super("obsexport", "OBS-Export",
                "Session-Stats als Textdateien für dein Stream-Overlay (OBS).",
                Category.STREAMER);
    }

    @Override
    public String icon() {
        return "film";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("files", "Dateien", () -> Arrays.asList(
                "\u00a77" + OriginalExtras.tr("Ordner: ", "Folder: ") + "\u00a7fconfig/ascend/obs",
                "\u00a7fsession.txt \u00a77\u2013 4W 2L",
                "\u00a7fwinstreak.txt \u00a77\u2013 3",
                "\u00a7ffinals.txt \u00a77\u2013 11",
                "\u00a7fkd.txt \u00a77\u2013 Finals/Tode",
                "\u00a7fsummary.txt \u00a77\u2013 "
                        + OriginalExtras.tr("alles in einer Zeile", "everything in one line"),
                "\u00a78" + OriginalExtras.tr("OBS: Quelle \"Text (GDI+)\" → \"Aus Datei lesen\"",
                        "OBS: source \"Text (GDI+)\" → \"Read from file\""))).boxed());
        // Opening the folder can throw, for instance when the desktop API is unsupported; the
        // failure goes to OriginalExtras.chat with the folder's absolute path instead of
        // propagating.
        add(new ButtonSetting("open", "Ordner öffnen", () -> {
            try {
                Desktop.getDesktop().open(dir());
            } catch (Exception ex) {
                OriginalExtras.chat("\u00a7h" + OriginalExtras.tr("Ordner konnte nicht geöffnet werden: ",
                        "Could not open folder: ") + dir().getAbsolutePath());
            }
        }));
        add(new ButtonSetting("reset", "Session neu starten",
                () -> startIndex = NewHelp.history().size()));
        SafeEvents.register(this);
    }

    /**
     * Creates the obs data folder on demand; the result of mkdirs is ignored, so a folder that
     * already exists is fine.
     */
    private static File dir() {
        File d = ClientConfig.dataFile("obs");
        d.mkdirs();
        return d;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !ON.on()
                || Minecraft.func_71410_x().field_71439_g == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - last < 2000L) {
            return;
        }
        last = now;
        List<JsonObject> h = NewHelp.history();
        // A negative index means no session start has been set yet, and an index past the end
        // means the history has shrunk. Both cases restart the session at the current size, which
        // gives zero totals until new entries arrive.
        if (startIndex < 0 || startIndex > h.size()) {
            startIndex = h.size();
        }
        int w = 0, l = 0, f = 0, k = 0, b = 0, d = 0, ws = 0;
        // ws counts only the trailing run of wins because a loss resets it; for example W W L W W
        // W gives w = 5, l = 1, ws = 3.
        for (int i = startIndex; i < h.size(); i++) {
            JsonObject o = h.get(i);
            if (NewHelp.won(o)) {
                w++;
                ws++;
            } else {
                l++;
                ws = 0;
            }
            f += NewHelp.i(o, "f");
            k += NewHelp.i(o, "k");
            b += NewHelp.i(o, "b");
            d += NewHelp.i(o, "d");
        }
        // With zero deaths the ratio falls back to f itself; otherwise f is divided by d, for
        // example f = 11, d = 4 gives "2.75". Locale.ROOT keeps a dot as the decimal separator.
        String kd = d == 0 ? String.valueOf(f) : String.format(Locale.ROOT, "%.2f", (double) f / d);
        // The array order must match ObsExportWriter.NAMES: session, winstreak, finals, kills,
        // beds, kd, summary.
        writer.submit(ClientConfig.dataFile("obs"), new String[]{
                w + "W " + l + "L", String.valueOf(ws), String.valueOf(f),
                String.valueOf(k), String.valueOf(b), kd,
                w + "W " + l + "L | WS " + ws + " | Finals " + f + " | Beds " + b});
    }
}
