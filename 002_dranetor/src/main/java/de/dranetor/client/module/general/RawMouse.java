/*
 * Replaces Minecraft's mouse helper with one fed by JInput raw mouse devices. set(true) looks for
 * mice in up to three controller environments, saves the current helper, installs a RawMouse and
 * starts a daemon thread. That thread adds polled movement into the shared dx/dy counters, and
 * func_74374_c drains them each time it is called. set(false) stops the loop and puts the saved
 * helper back, while status records the outcome for display.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Mouse;
import net.minecraft.client.Minecraft;
import net.minecraft.util.MouseHelper;

/**
 * Roh-Mausbewegung über JInput: Aktivierung tauscht Minecrafts {@link MouseHelper}
 * gegen diesen Helfer aus, Deaktivierung stellt den alten wieder her. Bewegung
 * zählt nur, solange Minecraft die Maus einfängt.
 */
final class RawMouse extends MouseHelper {

    /**
     * Holds the mice found by the most recent set(true); the list is cleared before each new
     * search.
     */
    private static final List<Mouse> MICE = new ArrayList<Mouse>();
    /**
     * Movement summed by the poll thread since the last read; volatile so that the game thread
     * sees the updates.
     */
    private static volatile int dx, dy;
    private static volatile boolean running;
    private static Thread thread;
    private static MouseHelper vanilla;
    static volatile String status = "";

    @Override
    public void func_74374_c() {
        // The y delta is negated when it is handed over, and both sums are reset so each movement
        // is reported only once.
        field_74377_a = dx;
        field_74375_b = -dy;
        dx = 0;
        dy = 0;
    }

    /** Schaltet den Roh-Modus um (idempotent); liefert true, wenn er nun läuft. */
    static synchronized boolean set(boolean on) {
        Minecraft mc = Minecraft.func_71410_x();
        // Turning on while already running, or off while already stopped, changes nothing.
        if (on == running) return running;
        if (!on) {
            // Clearing the flag ends the poll thread's while loop on its next pass.
            running = false;
            if (vanilla != null) install(mc, vanilla);
            status = "";
            return false;
        }
        MICE.clear();
        StringBuilder why = new StringBuilder();
        // Must run before any environment class is loaded, so that JInput can find its native
        // library.
        libraryPath();
        // Raw Input vor DirectInput, zuletzt die Standard-Umgebung.
        for (String plugin : new String[]{"net.java.games.input.RawInputEnvironmentPlugin",
                "net.java.games.input.DirectInputEnvironmentPlugin", null}) {
            try {
                ControllerEnvironment env = plugin == null
                        ? ControllerEnvironment.getDefaultEnvironment()
                        : (ControllerEnvironment) Class.forName(plugin).getConstructor().newInstance();
                // Unsupported environments are recorded in the reason text that is shown when no
                // mouse is found.
                if (!env.isSupported()) {
                    why.append(plugin == null ? "Standard" : plugin.substring(plugin.lastIndexOf('.') + 1))
                            .append(" nicht unterstützt; ");
                    continue;
                }
                for (Controller c : env.getControllers()) {
                    if (c.getType() == Controller.Type.MOUSE && c instanceof Mouse) {
                        MICE.add((Mouse) c);
                    }
                }
                // Stops at the first environment that reports at least one mouse.
                if (!MICE.isEmpty()) break;
            } catch (Throwable t) {
                why.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append("; ");
            }
        }
        if (MICE.isEmpty()) {
            status = "keine Maus gefunden (" + why + ")";
            BwLog.LOG.warn("Raw Input: " + status);
            return false;
        }
        // If the current helper is already a RawMouse, the earlier saved helper is kept, so that
        // one is never recorded as the one to restore.
        vanilla = mc.field_71417_B instanceof RawMouse ? vanilla : mc.field_71417_B;
        if (!install(mc, new RawMouse())) return false;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                boolean grabbed = org.lwjgl.input.Mouse.isGrabbed();
                for (Mouse m : MICE) {
                    // Movement is summed only while the game holds the mouse captured.
                    if (m.poll() && grabbed) {
                        dx += (int) m.getX().getPollData();
                        dy += (int) m.getY().getPollData();
                    }
                }
                // Zeroing while the mouse is released drops any pending movement, so the view does
                // not jump when capture resumes.
                if (!grabbed) {
                    dx = 0;
                    dy = 0;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "bw-raw-mouse");
        // As a daemon thread it does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        status = MICE.size() + (MICE.size() == 1 ? " Maus" : " Mäuse");
        return true;
    }

    /** Setzt den JInput-Bibliothekspfad auf das Verzeichnis mit der nativen
     * jinput-raw-Bibliothek aus {@code org.lwjgl.librarypath}/
     * {@code java.library.path}, sofern noch keiner gesetzt ist. */
    private static void libraryPath() {
        // A library path that is already set is left untouched.
        if (System.getProperty("net.java.games.input.librarypath") != null) return;
        List<String> dirs = new ArrayList<String>();
        for (String p : new String[]{System.getProperty("org.lwjgl.librarypath"),
                System.getProperty("java.library.path")}) {
            if (p == null) continue;
            for (String d : p.split(File.pathSeparator)) dirs.add(d);
        }
        // mapLibraryName adds the platform prefix and suffix, for example jinput-raw_64.dll on
        // Windows; the 32-bit name is used only when os.arch is exactly "x86".
        String lib = System.mapLibraryName(
                "x86".equals(System.getProperty("os.arch")) ? "jinput-raw" : "jinput-raw_64");
        for (String d : dirs) {
            // The first directory that contains the library wins; empty path entries are skipped.
            if (!d.isEmpty() && new File(d, lib).isFile()) {
                System.setProperty("net.java.games.input.librarypath", new File(d).getAbsolutePath());
                return;
            }
        }
    }

    /** Setzt Minecrafts MouseHelper, notfalls per Reflection. */
    private static boolean install(Minecraft mc, MouseHelper h) {
        // Plain assignment comes first; reflection is used only if that throws.
        try { mc.field_71417_B = h; return true; } catch (Throwable ignore) { }
        try {
            for (String n : new String[]{"mouseHelper", "field_71417_B"}) {
                try {
                    Field f = Minecraft.class.getDeclaredField(n);
                    f.setAccessible(true);
                    f.set(mc, h);
                    return true;
                } catch (NoSuchFieldException ignore) { }
            }
            return false;
        } catch (Exception e) {
            status = String.valueOf(e);
            return false;
        }
    }

    static boolean running() {
        return running;
    }
}
