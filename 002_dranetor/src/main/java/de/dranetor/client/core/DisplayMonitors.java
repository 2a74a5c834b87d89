/*
 * Tracks the screens attached to the machine and keeps the game window on one of them. monitors()
 * lists the AWT screen devices and falls back to the last non-empty list it saw. choose() picks a
 * screen by the FULLSCREEN_MONITOR id, or else by where the window lies, and fit() clamps a
 * rectangle onto that screen. The tick handler polls at most every two seconds and builds a
 * signature from the screen ids and bounds. It moves the window when the layout or preference
 * changed or too little of it shows, and it calls remember() once the window rectangle has held
 * still. Rectangles are stored per screen id as a JSON object in WINDOW_POSITIONS, and at most
 * eight entries are kept.
 */
package de.dranetor.client.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.ClientModule;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public final class DisplayMonitors {

    /**
     * The constructor copies the given rectangle, so a Monitor keeps the bounds as they were when
     * it was read.
     */
    public static final class Monitor {
        public final String id;
        public final Rectangle bounds;

        public Monitor(String id, Rectangle bounds) {
            this.id = id;
            this.bounds = new Rectangle(bounds);
        }
    }

    /**
     * The last non-empty screen list, shared across instances; it starts empty, so callers see no
     * screens until one enumeration succeeds.
     */
    private static List<Monitor> cached = Collections.emptyList();
    private long pollAt;
    /**
     * It starts as "", so the first poll always counts as a layout change.
     */
    private String topology = "";
    /**
     * This is null until the first poll ends, which keeps that first poll from moving the window
     * just because changed is true.
     */
    private String applied;
    private Rectangle lastWindow;
    private long stableAt;
    private boolean initial = true;

    /**
     * If the environment throws (a headless one does, for example), a warning is logged and the
     * cached list is used. A fresh list replaces the cache only when it is non-empty, and callers
     * get a copy of the list.
     */
    public static List<Monitor> monitors() {
        List<Monitor> result = new ArrayList<Monitor>();
        try {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                result.add(new Monitor(device.getIDstring(),
                        device.getDefaultConfiguration().getBounds()));
            }
        } catch (RuntimeException unavailable) {
            BwLog.LOG.warn("Bildschirme nicht verfügbar: " + unavailable.getMessage());
        }
        if (!result.isEmpty()) cached = result;
        return new ArrayList<Monitor>(cached);
    }

    public static Rectangle target(Rectangle window) {
        List<Monitor> list = monitors();
        if (list.isEmpty()) {
            // With no screens known, the fallback is the origin plus the size of the desktop
            // display mode.
            return new Rectangle(0, 0, Display.getDesktopDisplayMode().getWidth(),
                    Display.getDesktopDisplayMode().getHeight());
        }
        return choose(ClientModule.FULLSCREEN_MONITOR.get(), window, list).bounds;
    }

    // Ein gespeicherter Bildschirm hat Vorrang, sonst entscheidet die Fensterlage.
    public static Monitor choose(String preferred, Rectangle window, List<Monitor> monitors) {
        // An empty preference skips the id match, which is how remember() picks a screen by
        // position alone.
        for (Monitor monitor : monitors) {
            if (!preferred.isEmpty() && monitor.id.equals(preferred)) return monitor;
        }
        Rectangle[] bounds = new Rectangle[monitors.size()];
        for (int i = 0; i < bounds.length; i++) bounds[i] = monitors.get(i).bounds;
        Rectangle chosen = BorderlessFullscreen.monitorFor(window, bounds);
        // The rectangle from monitorFor is mapped back to its Monitor by equals. Callers must pass
        // a non-empty list because get(0) is the last resort, and every caller here checks for
        // that first.
        for (Monitor monitor : monitors) {
            if (monitor.bounds.equals(chosen)) return monitor;
        }
        return monitors.get(0);
    }

    // Verkleinert und verschiebt das Fenster, bis es ganz auf dem Bildschirm liegt.
    public static Rectangle fit(Rectangle window, Rectangle monitor) {
        // The size is capped to the screen and floored at 1, then the origin is clamped so the
        // right and bottom edges stay inside. Example: window (1800,100,800,600) on screen
        // (0,0,1920,1080) gives x = max(0, min(1800, 1120)) = 1120 and y = 100.
        int w = Math.max(1, Math.min(window.width, monitor.width));
        int h = Math.max(1, Math.min(window.height, monitor.height));
        return new Rectangle(
                Math.max(monitor.x, Math.min(window.x, monitor.x + monitor.width - w)),
                Math.max(monitor.y, Math.min(window.y, monitor.y + monitor.height - h)),
                w, h);
    }

    /**
     * Picks the screen the way target() does, then returns the rectangle saved for that screen id
     * (or the given one) clamped onto it.
     */
    public static Rectangle restore(Rectangle window) {
        List<Monitor> list = monitors();
        if (list.isEmpty()) return window;
        Monitor monitor = choose(ClientModule.FULLSCREEN_MONITOR.get(), window, list);
        return fit(remembered(monitor.id, window), monitor.bounds);
    }

    private static Rectangle current() {
        return new Rectangle(Display.getX(), Display.getY(), Display.getWidth(), Display.getHeight());
    }

    // Ungültige gespeicherte Positionen ergeben ein leeres Objekt.
    private static JsonObject saved() {
        try {
            return new JsonParser().parse(ClientModule.WINDOW_POSITIONS.get()).getAsJsonObject();
        } catch (RuntimeException empty) {
            return new JsonObject();
        }
    }

    private static Rectangle remembered(String id, Rectangle fallback) {
        // A copy of fallback is returned when remembering is off, no entry exists for the id, a
        // field is missing or not numeric, or the stored width or height is not positive.
        if (ClientModule.REMEMBER_WINDOWS.on()) {
            try {
                JsonObject positions = saved();
                if (positions.has(id)) {
                    JsonObject r = positions.getAsJsonObject(id);
                    int w = r.get("w").getAsInt(), h = r.get("h").getAsInt();
                    if (w > 0 && h > 0) {
                        return new Rectangle(r.get("x").getAsInt(), r.get("y").getAsInt(), w, h);
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        return new Rectangle(fallback);
    }

    public static void remember() {
        // Nothing is stored while the display is not created, borderless is active,
        // mc.func_71372_G() is true or remembering is off.
        if (!Display.isCreated() || BorderlessFullscreen.active()
                || Minecraft.func_71410_x().func_71372_G() || !ClientModule.REMEMBER_WINDOWS.on()) {
            return;
        }
        List<Monitor> monitors = monitors();
        if (monitors.isEmpty()) return;
        Rectangle window = current();
        Monitor monitor = choose("", window, monitors);
        // A window that does not touch even the screen chosen for it is not saved.
        if (!monitor.bounds.intersects(window)) return;
        JsonObject positions = saved();
        JsonObject rect = new JsonObject();
        rect.addProperty("x", window.x); rect.addProperty("y", window.y);
        rect.addProperty("w", window.width); rect.addProperty("h", window.height);
        positions.add(monitor.id, rect);
        // The keys are copied into a list first, so entries can be removed while walking them.
        // Entries are then dropped in iteration order until at most eight remain.
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, JsonElement> e : positions.entrySet()) keys.add(e.getKey());
        for (String key : keys) if (positions.entrySet().size() > 8) positions.remove(key);
        String text = positions.toString();
        // Set and save run only when the text differs, so a window that stays put causes no save
        // on later stable polls.
        if (!text.equals(ClientModule.WINDOW_POSITIONS.get())) {
            ClientModule.WINDOW_POSITIONS.set(text);
            ClientConfig.save();
        }
    }

    private static void moveWindow(Minecraft mc, Monitor monitor) throws Exception {
        Rectangle next = fit(remembered(monitor.id, current()), monitor.bounds);
        // The display mode changes only when the size differs, but the location is set on every
        // call.
        if (next.width != Display.getWidth() || next.height != Display.getHeight()) {
            // setDisplayMode ändert die Fenstergröße, daher Minecraft danach auf die echte Größe ziehen.
            Display.setDisplayMode(new DisplayMode(next.width, next.height));
            mc.func_71370_a(next.width, next.height);
        }
        Display.setLocation(next.x, next.y);
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        long now = System.currentTimeMillis();
        if (event.phase != TickEvent.Phase.END || !Display.isCreated() || now < pollAt) return;
        // pollAt is set before any work, so a pass that fails also waits two seconds.
        pollAt = now + 2000L;
        List<Monitor> list = monitors();
        if (list.isEmpty()) return;
        StringBuilder signature = new StringBuilder();
        // Each id is joined with Rectangle.toString, so a change in screen count, order, id or
        // bounds alters the signature.
        for (Monitor monitor : list) signature.append(monitor.id).append(monitor.bounds);
        // Die gespeicherte Wahl darf ohne Layoutänderung angewendet werden.
        String preference = ClientModule.FULLSCREEN_MONITOR.get();
        boolean changed = !topology.equals(signature.toString()) || !Objects.equals(applied, preference);
        Minecraft mc = Minecraft.func_71410_x();
        Rectangle rect = current();
        try {
            if (mc.func_71372_G()) {
                // Im Vollbild aktualisiert nur eine Änderung von Layout oder Wahl die Fläche.
                if (changed && BorderlessFullscreen.active()) BorderlessFullscreen.refreshMonitor(mc);
            } else {
                boolean visible = false;
                for (Monitor monitor : list) {
                    Rectangle intersection = monitor.bounds.intersection(rect);
                    // The window counts as visible if one screen overlaps it by 64 by 32 pixels,
                    // or by its full width or height when that is smaller. For example, a 50-wide
                    // window needs only 50 pixels of horizontal overlap.
                    visible |= intersection.width >= Math.min(64, rect.width)
                            && intersection.height >= Math.min(32, rect.height);
                }
                // A move happens on the first poll when remembering is on, after a layout or
                // preference change on any later poll, or when no screen shows enough of the
                // window.
                if ((initial && ClientModule.REMEMBER_WINDOWS.on())
                        || (changed && applied != null) || !visible) {
                    moveWindow(mc, choose(preference, rect, list));
                }
                // rect was read before any move, so a move makes the next poll see a new rectangle
                // and restart the two-second stability timer.
                if (!rect.equals(lastWindow)) { lastWindow = rect; stableAt = now; }
                else if (now - stableAt >= 2000L) remember();
            }
        } catch (Exception error) {
            BwLog.LOG.warn("Fenster konnte nicht auf den Bildschirm zurückgeholt werden", error);
        }
        // These are updated even after an exception, so a failed move is retried only while the
        // window stays insufficiently visible.
        initial = false; applied = preference;
        topology = signature.toString();
    }
}
