/*
 * Holds the one visibility check the game HUD modules share: they draw only while mc.field_71439_g
 * is non-null and field_74330_P of mc.field_71474_y is false.
 */
package de.dranetor.client.module.general;

import net.minecraft.client.Minecraft;

/** Gemeinsame Regel der Spiel-HUD-Anzeigen (Tasten, Rüstung, Ressourcen, Tränke). */
public final class GameHudModules {
    private GameHudModules() {
    }

    /** Nur mit Spieler in der Welt und ohne den F3-Debug-Bildschirm. */
    static boolean hudVisible() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g != null && !mc.field_71474_y.field_74330_P;
    }
}
