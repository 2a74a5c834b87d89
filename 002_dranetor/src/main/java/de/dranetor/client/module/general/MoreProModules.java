/*
 * Small helpers shared by the other modules in this package: choosing the German or English text
 * by Lang.english(), and posting a prefixed local chat line, dropped while there is no player.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import net.minecraft.client.Minecraft;

/** Gemeinsame Hilfen der weiteren Pro-Module. */
public final class MoreProModules {
    private MoreProModules() {
    }

    static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** Lokale Chatzeile im Client-Stil; ohne Spieler wird sie verworfen. */
    static void chat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("\u00a78\u00bb " + message));
    }
}
