/*
 * Holds one static helper that shows a short text above the hotbar, and does nothing while the
 * checked Minecraft field is null.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;

/** Gemeinsame Hilfen der allgemeinen Module. */
public final class GeneralModules {
    private GeneralModules() {
    }

    /** Kurze Meldung über der Hotbar. */
    static void actionBar(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71456_v != null) mc.field_71456_v.func_110326_a(text, false);
    }
}
