/*
 * Builds the anticheat settings page, binding nearly every control straight to a static field in
 * ModConfig, so changing a control writes the config value and the page always shows the current
 * one. init adds the status and general sections, then one toggle and one threshold slider for
 * each Check constant. It then passes its own add method to the local guard, server layer and
 * coverage helpers, whose settings follow in that order, and registers the event handlers of the
 * guard, server bridge and check manager singletons.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Replay3DScreen;
import de.dranetor.client.localguard.LocalGuardSettings;
import de.dranetor.client.localguard.LocalInjectorGuard;
import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.serverac.ServerAcBridge;
import de.dranetor.client.serverac.ServerAcSettings;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.stats.cheat.Check;
import de.dranetor.client.stats.cheat.CheckManager;
import de.dranetor.client.stats.config.ModConfig;

import net.minecraft.client.Minecraft;

/** Anticheat module: local player checks, local Vape guard and the DraneTor server layer. */
public final class AnticheatModule extends Module {

    public AnticheatModule() {
        super("anticheat", "Anticheat", "Erkennt verdächtiges Verhalten anderer Spieler",
                Category.ANTICHEAT);
    }

    @Override public void init() {
        // The module's on/off state is read from and written to ModConfig.anticheatEnabled.
        bindEnabled(() -> ModConfig.anticheatEnabled, v -> ModConfig.anticheatEnabled = v);
        add(new SectionSetting("secStatus", "Status"));
        // The status text comes from a supplier, so it is read anew from CheckManager.
        add(new InfoSetting("status", "Client-Status", () -> CheckManager.get().status())
                .boxed().desc("Beobachtet empfangene Spieldaten; funktioniert ohne Server-Plugin, "
                        + "auch auf Hypixel"));
        add(new BoolSetting("acOnlyInBedwars", "Client-Prüfungen nur in Bedwars",
                () -> ModConfig.acOnlyInBedwars, v -> ModConfig.acOnlyInBedwars = v)
                .desc("An: nur laufende Bedwars-Runden. Aus: auch andere Server.",
                        "Unabhängig von Tab-Statistiken und den Prüfungen des Server-Plugins."));
        // Opens the 3D replay of the last recorded round; the button is hidden while AiCoach has
        // no round to show.
        add(new ButtonSetting("replayAlarms", "Alarme im 3D-Replay ansehen",
                () -> {
                    AiCoach.RoundLog r = AiCoach.mapRound();
                    Minecraft.func_71410_x().func_147108_a(
                            new Replay3DScreen(null, r)
                                    .showSuspects(false));
                }).desc("Letzte Runde: zu jedem Alarm springen und aus Sicht des "
                        + "Verdächtigen zusehen")
                .visibleIf(() -> AiCoach.mapRound() != null));

        add(new SectionSetting("secGeneral", "Allgemein"));
        add(new BoolSetting("wdrButton", "Melden-Knopf", () -> ModConfig.wdrButton,
                v -> ModConfig.wdrButton = v)
                .desc("[Melden] fügt /wdr <name> in die Chatzeile ein (nicht gesendet)"));
        // Whole seconds from 0 to 300 in steps of 5.
        add(SliderSetting.ofInt("acCooldownSec", "Alarm-Pause", 0, 300, 5,
                () -> ModConfig.acCooldownSec, v -> ModConfig.acCooldownSec = v)
                .suffix(" s").desc("Gleicher Alarm pro Spieler max. alle X Sekunden"));
        add(new SliderSetting("acSuspicionThreshold", "Verdachts-Grenze", 1, 10, 0.5,
                () -> ModConfig.acSuspicionThreshold, v -> ModConfig.acSuspicionThreshold = v)
                .suffix(" P.")
                .desc("Grobe Messabweichungen sammeln abklingende Punkte bis zum Alarm.",
                        "Statistische Hinweise auf Zielen, Klicken oder Platzieren zählen hier "
                                + "nicht mit."));

        add(new SectionSetting("secChecks", "Checks"));
        // The ordinal is copied into a local so each lambda indexes ModConfig.checkEnabled and
        // checkThreshold by its own check; both arrays need an entry for every constant.
        for (Check c : Check.values()) {
            int i = c.ordinal();
            // The title is put in front of the description lines, so two description lines become
            // a three-line help text.
            String[] desc = new String[c.description.length + 1];
            desc[0] = "§e" + c.title;
            System.arraycopy(c.description, 0, desc, 1, c.description.length);
            add(new BoolSetting(c.key + "Enabled", c.title,
                    () -> ModConfig.checkEnabled[i], v -> ModConfig.checkEnabled[i] = v)
                    .desc(desc));
            // The maximum is raised to at least 1 so the range stays valid, and the setter clamps
            // stored values below 1 up to 1.
            add(SliderSetting
                    .ofInt(c.key + "ThresholdV2", "Verstöße bis Alarm", 1,
                            Math.max(1, c.maxThreshold), 1,
                            () -> ModConfig.checkThreshold[i],
                            v -> ModConfig.checkThreshold[i] = Math.max(1, v))
                    .desc(c.title + ": Verstöße bis zum Alarm", "höher = weniger Fehlalarme")
                    .visibleIf(() -> ModConfig.checkEnabled[i]).sub());
        }
        // These calls come after the checks, so their settings appear below them on the page.
        LocalGuardSettings.addTo(this::add);
        SafeEvents.register(LocalInjectorGuard.get());
        ServerAcSettings.addTo(this::add);
        AnticheatCoverage.addTo(this::add);
        SafeEvents.register(ServerAcBridge.get());
        SafeEvents.register(CheckManager.get());
    }
}
