package de.dranetor.client.core;

import de.dranetor.client.setting.Setting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Rückgängig für Einstellungen. Aufgezeichnet wird nur, was zwischen {@link #begin()} und
 * {@link #end()} geändert wird (eine Eingabe des Spielers); eine Geste von
 * {@link #startGesture()} bis {@link #finishGesture()} (etwa ein Reglerzug über viele Eingaben)
 * wird ein einziger Schritt. Reines Java, denn beide Teile nutzen die Einstellungen.
 */
public final class SettingsHistory {
    /** So viele Schritte lassen sich zurücknehmen. */
    private static final int MAX = 50;

    /** Ein Schritt: je Einstellung der Wert vor der ersten Änderung, in Änderungsreihenfolge. */
    private static final class Step {
        final Map<Setting<?>, Object> before = new LinkedHashMap<>();
        Setting<?> last;
    }

    private static final Deque<Step> STEPS = new ArrayDeque<>();
    private static Step open;
    private static int depth;
    private static boolean gesture, undoing;

    private SettingsHistory() {
    }

    /** Meldet jede Änderung; nur während einer Eingabe oder Geste wird sie aufgezeichnet. */
    public static synchronized void changed(Setting<?> setting, Object before, Object after) {
        if (undoing || depth == 0 && !gesture || Objects.equals(before, after)) return;
        if (open == null) open = new Step();
        // The first value of a setting within a step is the one undo restores.
        open.before.putIfAbsent(setting, before);
        open.last = setting;
    }

    /** Beginn einer Eingabe; Aufrufe dürfen sich schachteln. */
    public static synchronized void begin() {
        depth++;
    }

    /** Ende einer Eingabe; außerhalb einer Geste wird sie damit ein Schritt. */
    public static synchronized void end() {
        if (depth > 0) depth--;
        if (depth == 0 && !gesture) close();
    }

    /** Führt eine Aktion als eine Eingabe aus. */
    public static void action(Runnable action) {
        begin();
        try {
            action.run();
        } finally {
            end();
        }
    }

    /** Setzt einen Wert als eigenen, rücknehmbaren Schritt. */
    public static <T> void edit(Setting<T> setting, T value) {
        action(() -> setting.set(value));
    }

    public static synchronized void startGesture() {
        gesture = true;
    }

    /** Schließt die Geste; alle ihre Änderungen bilden einen Schritt. */
    public static synchronized void finishGesture() {
        gesture = false;
        if (depth == 0) close();
    }

    public static synchronized boolean canUndo() {
        return open != null || !STEPS.isEmpty();
    }

    /** Name der zuletzt geänderten Einstellung, oder "" ohne Schritt. */
    public static synchronized String lastName() {
        Step step = open != null ? open : STEPS.peekFirst();
        return step == null ? "" : step.last.name;
    }

    /** Nimmt den letzten Schritt zurück und speichert die Einstellungen. */
    public static void undoAndSave() {
        if (undo()) save();
    }

    /** Vergisst alle Schritte, etwa nachdem ein Profil alle Werte ersetzt hat. */
    public static synchronized void clear() {
        STEPS.clear();
        open = null;
    }

    static synchronized boolean undo() {
        close();
        Step step = STEPS.pollFirst();
        if (step == null) return false;
        // Restored newest first, so settings that depend on each other end as they were.
        List<Map.Entry<Setting<?>, Object>> entries = new ArrayList<>(step.before.entrySet());
        undoing = true;
        try {
            for (int i = entries.size() - 1; i >= 0; i--) restore(entries.get(i).getKey(), entries.get(i).getValue());
        } finally {
            undoing = false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> void restore(Setting<T> setting, Object value) {
        setting.set((T) value);
    }

    private static void close() {
        if (open == null) return;
        STEPS.addFirst(open);
        open = null;
        while (STEPS.size() > MAX) STEPS.removeLast();
    }

    /**
     * Der Einstellungsspeicher gehört zum 1.8.9-Teil; er wird über seinen Namen gesucht, damit
     * diese Klasse im Fabric-Teil ohne ihn auskommt.
     */
    private static void save() {
        try {
            Class.forName("de.dranetor.client.core.ClientConfig").getMethod("save").invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Without the 1.8.9 config the undone values stay in memory only.
        }
    }
}
