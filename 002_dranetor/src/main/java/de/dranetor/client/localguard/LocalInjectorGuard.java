/*
 * Runs KnownInjectorScanner in the background on a timer and on demand, and keeps the outcome for
 * the settings rows. A client tick calls scanNow once nextScan has passed. scanNow starts a daemon
 * thread only when none is running. That thread builds the scanner on first use and stores the
 * state text and findings in volatile fields, which statusLines reads from other threads. Each
 * found path is announced in chat and the log only the first time.
 */
package de.dranetor.client.localguard;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Der lokale Vape-Dateicheck: prüft beim Start und danach alle {@link #INTERVAL_MS} die Prozesse
 * dieses PCs auf bekannte Injektoren und meldet jeden Fund einmal im Chat. Er prüft nur den
 * eigenen PC, nichts verlässt ihn.
 */
public final class LocalInjectorGuard {
    /**
     * Five minutes, 300,000 ms, counted from when a scan starts, not from when it ends.
     */
    static final long INTERVAL_MS = 5 * 60_000L;
    private static final LocalInjectorGuard INSTANCE = new LocalInjectorGuard(new WindowsProcessSource());

    private final KnownInjectorScanner.Processes source;
    private KnownInjectorScanner scanner;
    private volatile boolean running;
    /**
     * nextScan starts at 0, so the first END tick after registration starts a scan at once.
     */
    private volatile long lastScan, nextScan;
    private volatile String state = "";
    private volatile List<KnownInjectorScanner.Finding> findings = Collections.emptyList();
    /** Paths already reported in chat, so a running injector is announced once. */
    private final Set<String> reported = new HashSet<>();

    LocalInjectorGuard(KnownInjectorScanner.Processes source) {
        this.source = source;
    }

    public static LocalInjectorGuard get() {
        return INSTANCE;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the check runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END || System.currentTimeMillis() < nextScan) return;
        scanNow();
    }

    /** Startet eine Suche im Hintergrund, sofern keine läuft. */
    public synchronized void scanNow() {
        // The synchronized method plus this flag allow at most one scan thread; scan clears the
        // flag in its finally block, even when it fails.
        if (running) return;
        running = true;
        // Set before the thread starts, so a manual scan also pushes the next automatic one back
        // by a full interval.
        nextScan = System.currentTimeMillis() + INTERVAL_MS;
        Thread t = new Thread(this::scan, "Ascend-LocalGuard");
        t.setDaemon(true);
        t.start();
    }

    void scan() {
        try {
            if (!source.supported()) {
                state = Lang.tr("Nur unter Windows verfügbar.", "Only available on Windows.");
                return;
            }
            // The scanner, and with it its verdict cache, is created once and reused. If loading
            // the fingerprints throws, the field stays null and the next run tries again.
            if (scanner == null) scanner = new KnownInjectorScanner(source,
                    KnownInjectorScanner.fingerprints(LocalInjectorGuard.class.getResourceAsStream(KnownInjectorScanner.FINGERPRINTS)));
            KnownInjectorScanner.Result result = scanner.scan();
            findings = result.findings;
            lastScan = System.currentTimeMillis();
            // With no findings the text reports result.checked, which counts only processes that
            // got a verdict, not every listed ID.
            state = result.findings.isEmpty()
                    ? Lang.tr("Kein bekannter Injektor gefunden", "No known injector found") + " (" + result.checked + " "
                            + Lang.tr("Prozesse geprüft", "processes checked") + ")"
                    : "\u00a7h" + Lang.tr("Injektor gefunden: ", "Injector found: ") + names(result.findings);
            for (KnownInjectorScanner.Finding f : result.findings) report(f);
        } catch (Exception e) {
            state = Lang.tr("Prüfung fehlgeschlagen: ", "Check failed: ") + e.getMessage();
            BwLog.LOG.warn("Lokaler Injektor-Check fehlgeschlagen: " + e);
        } finally {
            running = false;
        }
    }

    private void report(KnownInjectorScanner.Finding f) {
        synchronized (reported) {
            // Keyed by file path and never cleared, so a path is announced once for the life of
            // this object, even if it is restarted or runs in several processes.
            if (!reported.add(f.path.toString())) return;
        }
        BwLog.LOG.warn("Bekannter Injektor läuft: " + f.name + " (" + f.path + ", PID " + f.pid + ")");
        Minecraft mc = Minecraft.func_71410_x();
        // The chat line is built inside a task handed to the client, and it is skipped when the
        // tested field is null.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb \u00a7h\u26a0 "
                    + Lang.tr("Auf diesem PC läuft ", "This PC is running ") + "\u00a7f" + f.name + " \u00a77(" + f.path.getFileName() + ")"));
        });
    }

    private static String names(List<KnownInjectorScanner.Finding> list) {
        // A set, so several processes of the same injector list its name once; the order of the
        // joined names is not defined.
        Set<String> names = new HashSet<>();
        for (KnownInjectorScanner.Finding f : list) names.add(f.name);
        return String.join(", ", names);
    }

    /** Zeilen für die Einstellungen. */
    List<String> statusLines() {
        List<String> out = new ArrayList<>();
        // While a scan runs, the older state is hidden behind the checking text; an empty state
        // means no scan has finished yet.
        out.add(running ? Lang.tr("Prüfung läuft …", "Checking …") : state.isEmpty() ? Lang.tr("Noch nicht geprüft", "Not checked yet") : state);
        // Minutes are rounded down by integer division: 150,000 ms since the last scan shows as 2.
        if (lastScan > 0) out.add("\u00a78" + Lang.tr("Zuletzt vor ", "Last check ") + (System.currentTimeMillis() - lastScan) / 60_000L
                + Lang.tr(" min", " min ago"));
        for (KnownInjectorScanner.Finding f : findings) out.add("\u00a7h" + f.name + " \u00a78" + f.path);
        return out;
    }
}
