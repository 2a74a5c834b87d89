package de.dranetor.client.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Verwaltet alle registrierten Module. Nach der Registrierung wird {@link #initAll()} gerufen.
 */
public final class ModuleManager {

    private static final List<Module> MODULES = new ArrayList<>();
    private static final List<Module> MODULE_VIEW = Collections.unmodifiableList(MODULES);

    private ModuleManager() {
    }

    /** Registriert ein Modul. */
    public static void register(Module module) {
        // Ids are not checked for duplicates. byId returns the first module registered with a
        // given id.
        MODULES.add(module);
        invalidateHudElements();
    }

    /** Initialisiert alle Module (Einstellungen + HUD-Elemente deklarieren). */
    public static void initAll() {
        // Each module is guarded on its own, so one failure does not stop the rest. A module whose
        // init() throws gets no default settings and no startup timing.
        for (Module module : MODULES) {
            long t0 = System.nanoTime();
            try {
                module.init();
                module.addDefaultSettings();
                StartupStats.module(module.id, System.nanoTime() - t0);
            } catch (RuntimeException e) {
                BwLog.LOG.error("Modul " + module.name + " konnte nicht initialisiert werden", e);
            }
        }
    }

    public static List<Module> all() {
        return MODULE_VIEW; // immutable — mutate attempts throw
    }

    public static List<Module> byCategory(Category category) {
        // Returns a fresh mutable list in registration order. Changing it does not affect the
        // registry.
        List<Module> out = new ArrayList<>();
        for (Module module : MODULES) {
            if (module.category == category) out.add(module);
        }
        return out;
    }

    public static Module byId(String id) {
        for (Module module : MODULES) {
            if (module.id.equals(id)) return module;
        }
        return null;
    }

    // Cached; reset whenever a module registers or adds/removes a HUD element.
    private static List<HudElement> hudCache;

    /** Alle HUD-Elemente aller Module (Grundlage des HUD-Renderings). */
    public static List<HudElement> hudElements() {
        // The cache is rebuilt lazily on the first call after register, addHud or removeHud clears
        // it.
        if (hudCache == null) {
            List<HudElement> out = new ArrayList<>();
            for (Module module : MODULES) {
                out.addAll(module.hudElements());
            }
            hudCache = Collections.unmodifiableList(out);
        }
        return hudCache;
    }

    /**
     * The HUD elements in RENDER order: ascending {@link HudElement#layer}, registration order
     * within a layer (stable sort). Fresh list, never written back into the registry.
     */
    public static List<HudElement> orderedHudElements() {
        List<HudElement> r = new ArrayList<>(hudElements());
        r.sort(Comparator.comparingInt(e -> e.layer));
        return r;
    }

    /** Called when the HUD element set can change. */
    static void invalidateHudElements() { hudCache = null; }
}
