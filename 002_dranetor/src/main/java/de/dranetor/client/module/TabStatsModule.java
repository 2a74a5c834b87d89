/*
 * Exposes the tab-list stats options as a module whose settings read and write static ModConfig
 * fields directly, so changes apply without a separate copy. The API key is typed into an unsaved
 * input field, and its draft goes to KeyManager.apply on Enter or when the button is pressed; a
 * hidden setting persists the key itself. steps() builds the color-threshold fields for FKDR, WLR
 * and winstreak. init then registers TabHandler, StarTracker and a new TabOverlay for events, and
 * onDisable asks TabHandler to restore everything.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.KeyManager;
import de.dranetor.client.stats.feature.StarTracker;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.feature.TabOverlay;
import de.dranetor.client.stats.util.TabFormat;

import java.util.Arrays;
import java.util.Collections;

/** Tab-Stats als Modul. */
public final class TabStatsModule extends Module {

    public TabStatsModule() {
        super("tabstats", "Tab-Stats", "Stern, FKDR, WLR und Winstreak in der Tab-Liste", Category.STATS);
    }

    @Override
    public void init() {
        bindEnabled(() -> ModConfig.displayEnabled, v -> ModConfig.displayEnabled = v);

        // Only this hidden setting stores ModConfig.apiKey, because the visible input field below
        // is marked noSave.
        add(new TextSetting("apiKey", "API-Key", () -> ModConfig.apiKey, v -> ModConfig.apiKey = v).hidden());
        // Kept as a local before the buttons because both the test button and the reset button
        // capture it.
        final TextSetting keyField = new TextSetting("apiKeyInput", "API-Key", ModConfig.apiKey)
                .maxLength(80).masked().placeholder("Key einfügen (Strg+V)")
                .commitOnEnter().onEnter(KeyManager::apply);
        add(keyField.noSave().desc("Hypixel-API-Key (developer.hypixel.net).",
                "Ohne Key nur der Stern aus Chat/Tab."));
        // Applies the typed draft rather than the stored key, so a key can be tested without
        // pressing Enter first.
        add(new ButtonSetting("keyTest", "Speichern & testen",
                () -> KeyManager.apply(keyField.draft)));
        add(new InfoSetting("keyStatus", "Key-Status",
                () -> Arrays.asList(KeyManager.status(), "§8Key erstellen: developer.hypixel.net")));

        add(new BoolSetting("tabColumns", "Stats in Spalten",
                () -> ModConfig.tabColumns, v -> ModConfig.tabColumns = v)
                .desc("Jeder Wert in einer eigenen, ausgerichteten Spalte", "Aus: Stats hinter dem Namen"));
        add(new BoolSetting("showStar", "Level/Stern", () -> ModConfig.showStar, v -> ModConfig.showStar = v));
        add(new BoolSetting("showFkdr", "FKDR", () -> ModConfig.showFkdr, v -> ModConfig.showFkdr = v));
        add(new BoolSetting("showWlr", "WLR", () -> ModConfig.showWlr, v -> ModConfig.showWlr = v));
        add(new BoolSetting("showWs", "Winstreak", () -> ModConfig.showWs, v -> ModConfig.showWs = v));
        add(new BoolSetting("showFinals", "Final Kills", () -> ModConfig.showFinals, v -> ModConfig.showFinals = v));
        add(new BoolSetting("showWins", "Wins", () -> ModConfig.showWins, v -> ModConfig.showWins = v));
        // Visible only in the inline layout, that is, while tabColumns is off.
        add(new BoolSetting("showLabels", "Beschriftungen", () -> ModConfig.showLabels, v -> ModConfig.showLabels = v)
                .visibleIf(() -> !ModConfig.tabColumns).desc("Kürzel wie FKDR, WLR, WS vor den Werten"));
        add(new BoolSetting("showNickTag", "[NICK]-Tag", () -> ModConfig.showNickTag, v -> ModConfig.showNickTag = v)
                .desc("[NICK] vor genickten Spielern"));
        add(new BoolSetting("showFlagIcon", "Warnsymbol ⚠", () -> ModConfig.showFlagIcon, v -> ModConfig.showFlagIcon = v)
                .desc("Rotes Warnsymbol vor geflaggten Spielern"));

        // The supplier builds fresh sample stats on every call, one normal player and one nicked,
        // and formats both with TabFormat.entry.
        add(new InfoSetting("preview", "Vorschau", () -> {
            PlayerStats s = PlayerStats.ok("Beispiel", 312, 4200, 700, 1500, 800, 12);
            return Arrays.asList("§7Vorschau:",
                    TabFormat.entry("§cR §cBeispiel", s, false, false),
                    TabFormat.entry("§9B §9Unbekannt", PlayerStats.nicked("Unbekannt"), true, false));
        }).boxed());
        add(new BoolSetting("onlyInBedwars", "Nur in Bedwars", () -> ModConfig.onlyInBedwars, v -> ModConfig.onlyInBedwars = v)
                .desc("Abfragen, Flags und Anticheat nur bei 'BED WARS' in der Sidebar"));
        // The format shows 0 as unbegrenzt and prints every other value as a rounded integer.
        add(SliderSetting.ofInt("maxPlayersForAuto", "Max. Spieler für Automatik", 0, 100, 1,
                () -> ModConfig.maxPlayersForAuto, v -> ModConfig.maxPlayersForAuto = v)
                .format(v -> v < 0.5 ? "unbegrenzt" : String.valueOf(Math.round(v)))
                .desc("Mehr Spieler in der Tab-Liste = Hauptlobby -> keine Abfragen"));
        add(new BoolSetting("keylessStats", "Stats ohne API-Key", () -> ModConfig.keylessStats, v -> ModConfig.keylessStats = v)
                .desc("Ohne eigenen Key Stats aus öffentlichem Zwischenspeicher laden", "(evtl. ein paar Minuten alt)"));
        add(SliderSetting.ofInt("cacheMinutes", "Cache-Dauer", 1, 60, 1, () -> ModConfig.cacheMinutes, v -> ModConfig.cacheMinutes = v).suffix(" min"));
        add(SliderSetting.ofInt("requestDelayMs", "Anfrage-Abstand", 0, 2000, 50,
                () -> ModConfig.requestDelayMs, v -> ModConfig.requestDelayMs = v).suffix(" ms")
                .desc("Pause zwischen zwei API-Anfragen (schont das Rate-Limit)"));

        add(steps("fkdrSteps", "FKDR-Farbgrenzen", 0));
        add(steps("wlrSteps", "WLR-Farbgrenzen", 1));
        add(steps("wsSteps", "WS-Farbgrenzen", 2));
        add(new InfoSetting("stepsHelp", "Farben",
                () -> Collections.singletonList("§7grau §7< §fweiß §7< §egelb §7< §6gold §7< §crot §7< §dpink")));
        add(new ButtonSetting("stepsDefault", "Farbgrenzen zurücksetzen", () -> {
            // clone gives each live field its own array, so the DEF_ arrays are never the same
            // objects as the current thresholds.
            ModConfig.fkdrSteps = ModConfig.DEF_FKDR.clone();
            ModConfig.wlrSteps = ModConfig.DEF_WLR.clone();
            ModConfig.wsSteps = ModConfig.DEF_WS.clone();
            // Each text field's draft is resynced so the displayed threshold text matches the
            // reset values; afterwards the key field's draft is explicitly set back to the stored
            // key.
            for (Object s : settings()) if (s instanceof TextSetting) ((TextSetting) s).syncDraft();
            keyField.draft = ModConfig.apiKey;
        }));
        add(new ButtonSetting("clearCache", "Cache leeren", () -> StatsManager.get().clearCache()));

        // Registration runs once in init, regardless of the enabled state; TabHandler and
        // StarTracker come from get(), while the overlay is a new instance.
        SafeEvents.register(TabHandler.get());
        SafeEvents.register(StarTracker.get());
        SafeEvents.register(new TabOverlay());
    }

    /**
     * which selects the target: 0 is FKDR, 1 is WLR, any other value is WS. Text that parseSteps
     * rejects with null is blocked by the validator and ignored by the setter, so the previous
     * thresholds stay in place.
     */
    private static TextSetting steps(String id, String name, final int which) {
        return (TextSetting) new TextSetting(id, name,
                () -> ModConfig.stepsToString(which == 0 ? ModConfig.fkdrSteps : which == 1 ? ModConfig.wlrSteps : ModConfig.wsSteps),
                v -> {
                    double[] d = ModConfig.parseSteps(v);
                    if (d == null) return;
                    if (which == 0) ModConfig.fkdrSteps = d;
                    else if (which == 1) ModConfig.wlrSteps = d;
                    else ModConfig.wsSteps = d;
                })
                .maxLength(60).validator(s -> ModConfig.parseSteps(s) != null)
                .desc("5 aufsteigende Grenzwerte, durch Komma getrennt", "z.B. 1, 3, 5, 10, 20");
    }

    @Override
    protected void onDisable() {
        // Disabling hands all cleanup to TabHandler.restoreAll.
        TabHandler.get().restoreAll();
    }
}
