/*
 * Builds the row list for a ChoiceScreen palette. It adds fixed quick actions that open other
 * screens, a recorder toggle if the "echtreplay" module exists, and then one row per listed module
 * that opens its menu page. Each row gets a label and detail in the current language. Its third
 * argument joins the German and English texts, so it holds both languages whatever the current
 * setting.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.gui.menu.MenuModel;
import de.dranetor.client.gui.menu.ModMenu;

import net.minecraft.client.gui.GuiScreen;

/** Keyboard-first palette for quick actions and module settings. */
public final class ActionPaletteScreen extends ChoiceScreen {

    public ActionPaletteScreen(GuiScreen parent) {
        super(parent, tr("Schnellaktionen", "Quick actions"),
                tr("Strg/Cmd+K · Suchen, mit Pfeiltasten wählen, Enter ausführen",
                        "Ctrl/Cmd+K · Search, select with arrows, press Enter"));
    }

    /**
     * Label and detail follow the current language, while the third Row argument always holds all
     * four strings.
     */
    private void add(String de, String en, String detailDe, String detailEn, Runnable action) {
        all.add(new Row(tr(de, en), tr(detailDe, detailEn), de + " " + en + " " + detailDe + " " + detailEn, action));
    }

    @Override
    protected void collect() {
        // Each screen opened here gets this palette as its parent, so going back from it returns
        // to the palette.
        add("HUD bearbeiten", "Edit HUD", "Positionen und Größen einstellen",
                "Arrange and resize widgets", () -> field_146297_k.func_147108_a(new HudEditorScreen(this)));
        add("Audiogerät wechseln", "Switch audio device", "Headset oder Lautsprecher auswählen",
                "Choose a headset or speakers", () -> field_146297_k.func_147108_a(new AudioDeviceScreen(this)));
        add("Benachrichtigungen", "Notifications", "Meldungen dieser Sitzung nachlesen",
                "Read messages from this session",
                () -> field_146297_k.func_147108_a(new NotificationScreen(this)));
        add("Tastenübersicht", "Key overview", "Alle belegten Ascend-Tasten",
                "All assigned Ascend keys", () -> field_146297_k.func_147108_a(new BindingsScreen(this)));
        add("Bildschirm auswählen", "Choose monitor", "Randloses Vollbild und Fenster",
                "Borderless fullscreen and window", () -> field_146297_k.func_147108_a(new MonitorScreen(this)));
        add("Profile vergleichen", "Compare profiles", "Änderungen vor dem Laden prüfen",
                "Preview changes before loading", () -> field_146297_k.func_147108_a(ModMenu.forModuleFrom("profiles", this)));
        add("Aufnahmen ansehen", "View recordings", "Vorhandene Replays öffnen",
                "Open existing replays", () -> field_146297_k.func_147108_a(new EchtReplayScreen(this)));
        // The row is only added when the module exists, because byId may return null.
        final Module recorder = ModuleManager.byId("echtreplay");
        // The label is chosen when the rows are collected, so it reflects the recorder's state at
        // that moment.
        if (recorder != null) add(recorder.isEnabled() ? "Aufnahme deaktivieren" : "Aufnahme aktivieren",
                recorder.isEnabled() ? "Disable recording" : "Enable recording",
                "Echt-Replay für Spielrunden umschalten", "Toggle real replay for game rounds", () -> {
                    // The toggle runs through SettingsHistory.action, then the config is saved and
                    // the toast shows the new state; after that the palette's parent is shown, not
                    // the palette.
                    SettingsHistory.action(recorder::toggle);
                    ClientConfig.save();
                    ToastHud.show(recorder.name, recorder.isEnabled());
                    field_146297_k.func_147108_a(parent);
                });
        for (Module module : ModuleManager.all()) {
            // Modules that MenuModel does not list get no row.
            if (!MenuModel.listed(module)) continue;
            // The third argument carries both the raw and the translated name and description.
            all.add(new Row(Lang.t(module.name), Lang.t(module.description),
                    module.name + " " + Lang.t(module.name) + " " + module.description + " " + Lang.t(module.description),
                    () -> field_146297_k.func_147108_a(ModMenu.forModuleFrom(module.id, this))));
        }
    }
}
