/*
 * Runs a task on Minecraft's main thread: immediately if the caller already is on it, otherwise by
 * handing it to func_152344_a.
 */
package de.dranetor.client.core;

import net.minecraft.client.Minecraft;

/**
 * Führt Arbeit auf dem Minecraft-Hauptthread aus.
 */
public final class MainThread {

    private MainThread() {}

    public static void run(Runnable r) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_152345_ab()) r.run();
        else mc.func_152344_a(r);
    }
}
