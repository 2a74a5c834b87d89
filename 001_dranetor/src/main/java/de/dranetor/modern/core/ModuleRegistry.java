/*
 * Collects modules in insertion order with an index by id and a separate list of HUD modules. It
 * routes in-game key presses to toggles, refreshes enabled HUD modules and counts each module's
 * failures, disabling a module on its third.
 */
package de.dranetor.modern.core;

import de.dranetor.client.core.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModuleRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("Ascend/Modules");
    private final Map<String, ModernModule> byId = new LinkedHashMap<>();
    private final List<ModernModule> all = new ArrayList<>();
    private final List<HudModule> hud = new ArrayList<>();
    /**
     * Read-only views handed to callers.
     */
    private final List<ModernModule> allView = Collections.unmodifiableList(all);
    private final List<HudModule> hudView = Collections.unmodifiableList(hud);
    /**
     * Failure counts per module id; they only grow.
     */
    private final Map<String, Integer> failures = new LinkedHashMap<>();

    public <M extends ModernModule> M add(M module) {
        // A duplicate id is rejected before either list changes.
        if (byId.putIfAbsent(module.id(), module) != null) throw new IllegalArgumentException("Duplicate module: " + module.id());
        all.add(module);
        if (module instanceof HudModule element) hud.add(element);
        return module;
    }

    public List<ModernModule> all() { return allView; }
    public List<HudModule> hud() { return hudView; }
    public ModernModule get(String id) { return byId.get(id); }

    /** Toggles every toggleable module bound to the key while in game. */
    public void keyPressed(int key, boolean inGame) {
        // Key 0, the unbound default, and negative codes never toggle anything.
        if (!inGame || key <= 0) return;
        // Every toggleable module bound to the same key flips.
        for (ModernModule module : all) if (module.toggleable() && module.keybind.key() == key) module.enabled.toggle();
    }

    public void refreshHud() {
        for (HudModule module : hud) if (module.isEnabled()) {
            // One module's exception does not stop the other modules from refreshing.
            try { module.refresh(); } catch (RuntimeException error) { failed(module, error); }
        }
    }

    public void failed(ModernModule module, RuntimeException error) {
        int count = failures.merge(module.id(), 1, Integer::sum);
        // Logs the stack trace only for the first failure of each module.
        if (count == 1) LOG.error("Fehler in Modul {}", module.id(), error);
        // Switches the module off at the third failure, even one that cannot be toggled. Later
        // failures are only counted.
        if (count == 3) { module.enabled.set(false); LOG.warn("Modul {} nach drei Fehlern deaktiviert", module.id()); }
    }

    public List<ModernModule> search(String query, Category category) {
        // A null category searches all categories; `Stream.toList` returns an unmodifiable list.
        return all.stream().filter(module -> (category == null || module.category() == category) && module.matches(query)).toList();
    }
}
