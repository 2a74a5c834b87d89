/*
 * Turns off a module that shows up in the newest Minecraft crash report, and tells the player
 * about modules switched off after errors. At the end of the first client tick, check scans the
 * crash-reports folder once. It stores the newest report's name in a hidden setting so the same
 * report is not handled again. Then it disables the first enableable module whose class appears in
 * one of this client's stack frames. Later ticks wait until a player exists and has been around
 * briefly, then print the pending notice and the names read from SafeEvents' remember file, each
 * followed by a clickable report button.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class CrashGuard extends Module {
    /**
     * Holds one report name; set overwrites it, so only the latest handled report is remembered.
     */
    static final TextSetting SEEN = (TextSetting) new TextSetting("seen", "Gesehen", "").maxLength(2000).hidden();
    /**
     * Makes the crash-report scan run on a single tick per session.
     */
    private boolean checked;
    /**
     * Display name of the module disabled by check, kept until a player is present to read it;
     * cleared after being shown once.
     */
    private String pending;
    /**
     * Ensures the error-list notice is attempted only once per session, even if reading the file
     * fails.
     */
    private boolean toldOff;

    public CrashGuard() {
        super("crashguard", "Absturzschutz", "Schaltet Module, die einen Absturz verursacht haben, automatisch aus.", Category.CLIENT);
    }

    @Override
    public String icon() {
        return "shield";
    }

    @Override
    public void init() {
        add(SEEN);
        add(new InfoSetting("info", "So schützt er dich", () -> Arrays.asList(
                "§7• HUD-Anzeigen mit wiederholten Fehlern schalten sich sofort ab.",
                "§7• Nach einem Absturz liest der Client den Absturzbericht und",
                "§7  schaltet das schuldige Modul beim nächsten Start aus.")));
        SafeEvents.register(this);
    }

    private void check() {
        File dir = new File(Minecraft.func_71410_x().field_71412_D, "crash-reports");
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist or cannot be listed, for example
        // before any crash.
        if (files == null) return;
        File newest = null;
        // Picks the .txt file with the latest modification time; on a tie, the file listed first
        // is kept.
        for (File f : files)
            if (f.getName().endsWith(".txt") && (newest == null || f.lastModified() > newest.lastModified()))
                newest = f;
        // The name is stored before parsing, so a report that cannot be read is not tried again on
        // the next start.
        if (newest == null || SEEN.get().contains(newest.getName())) return;
        SEEN.set(newest.getName());
        SEEN.syncDraft();
        try {
            String text = JsonFiles.read(newest);
            for (String line : text.split("\n")) {
                line = line.trim();
                // Frames are read from the top of the trace downward, so the first frame of this
                // client that matches a module decides.
                if (!line.startsWith("at de.dranetor.client.")) continue;
                // Cuts off "at " and the method name, e.g. "at
                // de.dranetor.client.module.Foo.tick(Foo.java:9)" yields
                // "de.dranetor.client.module.Foo".
                String cls = line.substring(3, line.lastIndexOf('.', line.indexOf('(')));
                for (Module m : ModuleManager.all()) {
                    String mc = m.getClass().getName();
                    // Matches the module class or any of its nested classes, such as Foo$1.
                    // Modules without an enabled setting, and CrashGuard itself, are never
                    // switched off.
                    if ((cls.equals(mc) || cls.startsWith(mc + "$"))
                            && m.enabledSetting() != null && m != this) {
                        m.setEnabled(false);
                        // The config is saved right away, so the disabled state is written even if
                        // the session ends soon after.
                        ClientConfig.save();
                        pending = Lang.t(m.name);
                        BwLog.LOG.warn("Absturzschutz: Modul " + m.id +
                                " nach Absturz ausgeschaltet");
                        // Returning here means at most one module is disabled per crash report.
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            BwLog.LOG.warn("Absturzbericht konnte nicht gelesen werden", ex);
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // ClientTickEvent fires at the start and end of each tick; filtering to END makes this
        // body run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!checked) {
            checked = true;
            check();
        }
        // Requires a player whose field_70173_aa counter is above 60; until then pending stays set
        // and is retried each tick.
        if (pending != null && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 60) {
            QolModules.chat("§8» §h" + QolModules.tr("Absturzschutz: ", "Crash guard: ") + "§7" + QolModules.tr("Minecraft ist beim letzten Mal wegen ", "Minecraft crashed last time because of ") + "§f" + pending + "§7" + QolModules.tr(" abgestürzt – das Modul wurde ausgeschaltet.", " – the module was turned off."));
            reportButton("Absturz durch " + pending);
            pending = null;
        }
        // Uses a later threshold than the crash notice, so this message comes after it when both
        // appear.
        if (!toldOff && mc.field_71439_g != null && mc.field_71439_g.field_70173_aa > 80) {
            toldOff = true;
            File f = SafeEvents.rememberFile();
            if (f.isFile()) {
                try {
                    LinkedHashSet<String> names = new LinkedHashSet<>();
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                        // Each non-blank line adds its text before the first tab. The
                        // LinkedHashSet drops repeats but keeps first-seen order, so the lines
                        // "Foo\tx" and "Foo\ty" list Foo once.
                        if (!line.trim().isEmpty()) names.add(line.split("\t")[0]);
                    }
                    // The file is deleted once read, so the same names are not reported in a later
                    // session.
                    f.delete();
                    if (!names.isEmpty()) {
                        String list = String.join(", ", names);
                        QolModules.chat("§8» §h" + QolModules.tr("Absturzschutz: ", "Crash guard: ") + "§7" + QolModules.tr("Wegen eines Fehlers ausgeschaltet: ", "Turned off because of an error: ") + "§f" + list + "§7" + QolModules.tr(". Du kannst es in den Modulen wieder einschalten.", ". You can turn it back on in the modules."));
                        reportButton("Modul ausgeschaltet wegen Fehler: " + list);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void reportButton(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        ChatComponentText b = SignalText.component("§8» §b[" + QolModules.tr("Fehlerbericht erstellen", "Create error report") + "]");
        // The command carries at most the first 200 characters of the text.
        b.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client problem " + (text.length() > 200 ? text.substring(0, 200) : text)));
        mc.field_71439_g.func_145747_a(b);
    }

}
