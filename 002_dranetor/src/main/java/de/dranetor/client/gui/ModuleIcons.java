/*
 * Picks the icon shown for each module in the module lists: the module's own icon when it names
 * one that Icons knows, otherwise its category's icon. ensureLoaded fills a shared id-to-icon map
 * and only rebuilds it when the number of registered modules differs from the last build. of reads
 * that map and works the icon out directly for modules not in it.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Symbol je Modul für die Modullisten: das eigene Symbol des Moduls, sofern es als Pixel-Symbol
 * existiert, sonst das seiner Kategorie. Einmal je Menü-Öffnung für alle Module bestimmt.
 */
final class ModuleIcons {
    private static final Map<String, String> BY_ID = new HashMap<>();
    /**
     * Module count the map was built for; -1 makes the first ensureLoaded call build it.
     */
    private static int loadedFor = -1;

    private ModuleIcons() {
    }

    /** Bestimmt die Symbole aller registrierten Module, wenn sich deren Zahl geändert hat. */
    static void ensureLoaded() {
        if (loadedFor == ModuleManager.all().size()) return;
        BY_ID.clear();
        for (Module m : ModuleManager.all()) BY_ID.put(m.id, resolve(m));
        loadedFor = ModuleManager.all().size();
    }

    static String of(Module m) {
        String icon = BY_ID.get(m.id);
        return icon != null ? icon : resolve(m);
    }

    private static String resolve(Module m) {
        String own = m.icon();
        return own != null && Icons.has(own) ? own : m.category.icon;
    }
}
