package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;

/** Zählt aktive Spielzeit (nur mit Fensterfokus in einer Welt) und meldet, sobald das Intervall
 * erreicht ist. Außerhalb einer Runde wird die Meldung höchstens 3 Minuten aufgeschoben,
 * solange der Spieler beschäftigt ist. */
final class Reminder {
    private long activeMs, lastTick = System.currentTimeMillis(), dueSince;

    boolean tick(Minecraft mc, double intervalMin, boolean duringGame) {
        // A gap between ticks counts as at most one second, so a stall or suspend does not jump
        // the timer forward.
        long now = System.currentTimeMillis(), dt = Math.min(1000, now - lastTick);
        lastTick = now;
        if (Display.isActive() && mc.field_71441_e != null) activeMs += dt;
        // The interval is in minutes: 20 means 1,200,000 ms of active time.
        if (activeMs < intervalMin * 60_000) { dueSince = 0; return false; }
        if (dueSince == 0) dueSince = now;
        // Höchstens 3 Minuten aufschieben, solange der Spieler beschäftigt ist.
        if (!duringGame && NewHelp.busy(mc) && now - dueSince <= 180_000) return false;
        // Time counts from zero again after each reminder.
        activeMs = 0;
        dueSince = 0;
        return true;
    }

    void reset() { activeMs = 0; dueSince = 0; }
}
