/*
 * Hides chat and the debug overlay while streaming software runs, or always when the user asks for
 * it. Each client tick the module reads its settings, and in automatic mode it starts a
 * process-list scan on a background thread at most every five seconds. The worker thread and the
 * tick handler share the volatile detected, pending and error fields. The tick handler derives the
 * privacy state from these fields and publishes it through PrivacyText.active. The overlay handler
 * and the static accessors read only that published flag.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudCacheClock;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.NativeFontWidths;
import de.dranetor.client.core.PrivacyText;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Detects local streaming software and hides chat plus debug coordinates. */
public final class StreamerPrivacy extends Module {
    /**
     * Hidden switch that bindEnabled ties to the module's on/off state, so it is persisted like a
     * setting but not shown as one.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * "Automatisch" enables process polling and "Immer" forces privacy on; any other value, such
     * as "Pausiert", leaves privacy off.
     */
    static final ModeSetting MODE = new ModeSetting("mode", "Datenschutz",
            new String[]{"Automatisch", "Immer", "Pausiert"}, "Automatisch");
    static final BoolSetting CHAT = new BoolSetting("hideChat", "Chat w\u00e4hrend des Streamens ausblenden", true);
    static final BoolSetting COORDS = new BoolSetting("hideCoords", "Koordinaten und F3 ausblenden", true);

    /**
     * A single daemon thread, so scans run one after another and never keep the JVM alive at exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread t = new Thread(job, "Ascend-Stream-Detection");
        t.setDaemon(true);
        return t;
    });
    /**
     * These fields are written on the worker thread and read on the client thread, hence volatile;
     * pending stays true while a scan is queued or running.
     */
    private volatile boolean detected, pending;
    private volatile String error = "";
    /**
     * Earliest time in milliseconds for the next scan; only the client thread reads or writes it.
     */
    private long checkAt;

    public StreamerPrivacy() {
        super("streamerprivacy", "Streaming-Datenschutz",
                "OBS erkennen und private Anzeigen automatisch verbergen", Category.STREAMER);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE);
        add(CHAT);
        add(COORDS);
        // The supplier is evaluated when the box is drawn, so the status and any detection error
        // stay current.
        add(new InfoSetting("status", "Status", () -> Arrays.asList(
                active() ? Lang.tr("Datenschutz aktiv", "Privacy active") : Lang.tr("Datenschutz inaktiv", "Privacy inactive"),
                error.isEmpty() ? Lang.tr("Automatisch: OBS oder Streamlabs. \u201eImmer\u201c funktioniert ohne Erkennung.",
                        "Automatic: OBS or Streamlabs. Always works without detection.") : error))
                .boxed());
        SafeEvents.register(this);
    }

    public static boolean active() {
        return PrivacyText.active;
    }

    public static boolean hideCoordinates() {
        return active() && COORDS.on();
    }

    /**
     * Example: the tasklist CSV line "\"OBS64.EXE\",\"1234\",..." lowercases to a quoted first
     * field, giving "obs64.exe". The ps line "/Applications/OBS.app/Contents/MacOS/obs" is cut
     * after the last slash, giving "obs". Both match.
     */
    static boolean processMatches(String output) {
        for (String line : output.split("[\\r\\n]+")) {
            String name = line.trim().toLowerCase(java.util.Locale.ROOT);
            if (name.startsWith("\"")) {
                int end = name.indexOf('"', 1);
                // If the closing quote is missing or the quotes are empty, the name keeps its
                // leading quote and cannot match.
                if (end > 1)
                    name = name.substring(1, end);
            } else {
                int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                name = name.substring(slash + 1);
            }
            if (name.equals("obs64.exe") || name.equals("obs32.exe") || name.equals("obs.exe") || name.equals("obs")
                    || name.equals("streamlabs desktop.exe") || name.equals("streamlabs desktop")) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        boolean automatic = ON.on() && MODE.get().equals("Automatisch");
        long now = System.currentTimeMillis();
        // Example: a scan starting at t=0 sets checkAt to 5000. Ticks before then, or while
        // pending is still true, schedule nothing.
        if (automatic && !pending && now >= checkAt) {
            pending = true;
            checkAt = now + 5000L;
            worker.execute(() -> {
                Process p = null;
                Path output = null;
                try {
                    boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT)
                            .contains("win");
                    // Output goes to a temp file rather than a pipe, so the child never blocks on
                    // an unread stream.
                    output = Files.createTempFile("ascend-processes-", ".tmp");
                    p = new ProcessBuilder(windows
                            ? new String[]{System.getenv("SystemRoot") + "\\System32\\tasklist.exe", "/FO", "CSV", "/NH"}
                            : new String[]{"/bin/ps", "-axo", "comm="})
                            .redirectErrorStream(true).redirectOutput(output.toFile()).start();
                    // A list that takes longer than 3 s, a non-zero exit or output over 512 KiB
                    // all land in the catch and count as no detection.
                    if (!p.waitFor(3, TimeUnit.SECONDS))
                        throw new IOException("Process list timeout");
                    if (p.exitValue() != 0 || Files.size(output) > 512 * 1024)
                        throw new IOException("Process list unavailable");
                    detected = processMatches(new String(Files.readAllBytes(output),
                            java.nio.charset.Charset.defaultCharset()));
                    error = "";
                } catch (Exception failure) {
                    detected = false;
                    error = Lang.tr("Erkennung nicht verf\u00fcgbar. Bei Bedarf \u201eImmer\u201c w\u00e4hlen.",
                            "Detection unavailable. Choose Always if needed.");
                } finally {
                    if (p != null)
                        p.destroy();
                    if (output != null)
                        try {
                            Files.deleteIfExists(output);
                        } catch (IOException ignored) {
                        }
                    pending = false;
                }
            });
        }
        // Detection only matters in automatic mode. A stale detected value from an earlier
        // automatic run is ignored in the other modes.
        boolean active = ON.on() && (MODE.get().equals("Immer") || (automatic && detected));
        // Caches are cleared and the toast shown only on a transition, not on every tick.
        if (PrivacyText.active != active) {
            PrivacyText.active = active;
            NativeFontWidths.clear();
            HudCacheClock.invalidate();
            if (active)
                ToastHud.notice(Lang.tr("Streaming-Datenschutz aktiv", "Streaming privacy active"), Theme.accent());
        }
    }

    @Override
    protected void onDisable() {
        // Privacy is dropped right away, without waiting for a tick, and the caches are cleared as
        // on any transition.
        PrivacyText.active = false;
        detected = false;
        NativeFontWidths.clear();
        HudCacheClock.invalidate();
    }

    @SubscribeEvent
    public void overlay(RenderGameOverlayEvent.Pre event) {
        // Each overlay is hidden only when privacy is active and its own setting is on.
        if (active() && ((CHAT.on() && event.type == RenderGameOverlayEvent.ElementType.CHAT)
                || (COORDS.on() && event.type == RenderGameOverlayEvent.ElementType.DEBUG)))
            event.setCanceled(true);
    }
}
