/*
 * Checks the format of a pasted API key, stores it in ModConfig and notifies StatsManager. When a
 * player is present, it also runs a fresh stats request for that player to test the key. The
 * outcome is kept in a volatile status string that the request callback writes and that status()
 * reads.
 */
package de.dranetor.client.stats.feature;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Chat;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Validiert, speichert und meldet das Ergebnis eines eingetragenen API-Keys. */
public final class KeyManager {

    private static volatile String status = "";

    private KeyManager() {}

    /**
     * Until apply() has set a status, the text comes only from whether ModConfig.apiKey is empty.
     */
    public static String status() {
        if (!status.isEmpty()) return status;
        return ModConfig.apiKey.isEmpty() ? "\u00a7cKein Key gesetzt" : "\u00a77Key gesetzt (noch nicht getestet)";
    }

    /** Nimmt rohen Key-String entgegen. */
    public static void apply(String input) {
        // Angle brackets, quotes and all whitespace are removed first, so a key pasted inside
        // brackets or with spaces still reaches the format check.
        String key = input.replaceAll("[<>\"'\\s]", "");
        // Only 20 to 64 hex digits or hyphens pass; a rejected key leaves the stored key and
        // StatsManager untouched.
        if (!key.matches("[0-9a-fA-F-]{20,64}")) {
            status = "\u00a7cUng\u00fcltiges Format \u2013 Key aus developer.hypixel.net kopieren";
            Chat.send("\u00a76[Stats] \u00a7r" + status);
            return;
        }
        ModConfig.apiKey = key;
        ModConfig.save();
        StatsManager.get().onNewKey();

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            status = "\u00a7aGespeichert";
            return;
        }
        UUID self = mc.field_71439_g.func_146103_bH().getId();
        String name = mc.field_71439_g.func_146103_bH().getName();
        status = "\u00a7eKey wird getestet ...";
        Chat.send("\u00a76[Stats] \u00a7r\u00a77API-Key gespeichert, wird getestet ...");
        // The cached entry for the player's own UUID is dropped first, so the test does not report
        // an earlier cached result.
        StatsManager.get().invalidate(self);
        StatsManager.get().request(self, name, true, stats -> {
            // Key problems are checked before the result itself: a missing or unusable key reports
            // invalid or limit reached, with a note if stats still came back ok. Only after that
            // does an ERROR status count as a failed test.
            if (!StatsManager.get().hasKey() || !StatsManager.get().canUseKey()) {
                status = StatsManager.get().hasKey() ? "\u00a7eKey-Limit erreicht" : "\u00a7cAPI-Key ung\u00fcltig";
                if (stats.isOk()) status += " \u00a77\u2013 Stats aus \u00f6ffentlichem Cache";
                Chat.send("\u00a76[Stats] \u00a7r" + status);
            } else if (stats.status == PlayerStats.Status.ERROR) {
                status = "\u00a7c" + stats.error;
                Chat.send("\u00a76[Stats] \u00a7r\u00a7cKey-Test fehlgeschlagen: " + stats.error);
            } else {
                status = "\u00a7aKey funktioniert \u2714";
                Chat.send("\u00a76[Stats] \u00a7r\u00a7aAPI-Key funktioniert!");
            }
        });
    }
}
