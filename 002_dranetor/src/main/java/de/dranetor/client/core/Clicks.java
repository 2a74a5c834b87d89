/*
 * Singleton that counts mouse presses per button over a sliding one-second window. onMouse appends
 * a timestamp to the left or right queue, and left()/right() trim entries older than WINDOW_MS and
 * return how many remain. All queue access goes through the synchronized click and count, so the
 * event thread and readers share the deques under the instance lock.
 */
package de.dranetor.client.core;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Mouse;

/** Zählt die Maus-Klicks im Spiel: Klicks pro Sekunde für links und rechts. */
public final class Clicks {
    private static final Clicks INSTANCE = new Clicks();
    /** Zeitfenster eines CPS-Werts. */
    private static final long WINDOW_MS = 1000L;

    /**
     * Timestamps are stored oldest first in ascending order, so trimming only ever looks at the
     * head.
     */
    private final ArrayDeque<Long> left = new ArrayDeque<>(), right = new ArrayDeque<>();

    private Clicks() {
    }

    public static Clicks get() {
        return INSTANCE;
    }

    /** Nur Drücke ohne offenes Menü zählen, keine Loslass-Ereignisse. */
    @SubscribeEvent
    public void onMouse(InputEvent.MouseInputEvent event) {
        if (Minecraft.func_71410_x().field_71462_r != null || !Mouse.getEventButtonState()) return;
        int button = Mouse.getEventButton();
        // Buttons other than 0 and 1 are ignored.
        if (button == 0) click(left, System.currentTimeMillis());
        else if (button == 1) click(right, System.currentTimeMillis());
    }

    /** Linksklicks der letzten Sekunde. */
    public int left() {
        return count(left, System.currentTimeMillis());
    }

    /** Rechtsklicks der letzten Sekunde. */
    public int right() {
        return count(right, System.currentTimeMillis());
    }

    private synchronized void click(ArrayDeque<Long> clicks, long now) {
        clicks.addLast(now);
        // Trimming on every click keeps a queue bounded even when nobody reads its count.
        count(clicks, now);
    }

    private synchronized int count(ArrayDeque<Long> clicks, long now) {
        // Clicks older than the window drop out, so a pause brings the count back to 0.
        while (!clicks.isEmpty() && now - clicks.peekFirst() >= WINDOW_MS) clicks.removeFirst();
        return clicks.size();
    }
}
