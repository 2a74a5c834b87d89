/*
 * Combines a module's fixed identity with an ordered list of settings, an enabled toggle and a key
 * binding. Between `start` and `stop`, changes of the toggle call `onEnable` or `onDisable`.
 * Before `start`, changes are only recorded. `lastEnabled` keeps repeated notifications with the
 * same value from calling a hook twice.
 */
package de.dranetor.modern.core;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.TextSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Immutable identity plus typed settings. */
public class ModernModule {
    private final String id;
    private final String name;
    private final String description;
    private final Category category;
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * A read-only view of `settings`; this is what `settings()` returns.
     */
    private final List<Setting<?>> settingsView = Collections.unmodifiableList(settings);
    public final ToggleSetting enabled;
    /**
     * Initialized before the constructor body, so the key binding is always the first setting.
     * `enabled` is never added to the list, so it is neither reset nor saved as a setting.
     */
    public final ModuleKeySetting keybind = add(new ModuleKeySetting());
    private boolean started;
    /**
     * Holds the last value the listener acted on.
     */
    private boolean lastEnabled;

    public ModernModule(String id, String name, String description, Category category, boolean on) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        enabled = new ToggleSetting("enabled", "Aktiv", on);
        lastEnabled = on;
        enabled.onChange(() -> {
            boolean now = enabled.on();
            if (now == lastEnabled) return;
            lastEnabled = now;
            // Hooks fire only while started.
            if (started) { if (now) onEnable(); else onDisable(); }
        });
    }

    public final String id() { return id; }
    public final String name() { return name; }
    public final String description() { return description; }
    public final Category category() { return category; }
    public final boolean isEnabled() { return enabled.on(); }
    public boolean toggleable() { return true; }
    public final List<Setting<?>> settings() { return settingsView; }

    public final <S extends Setting<?>> S add(S setting) {
        // Setting ids must be unique within a module; the check is a linear scan.
        if (settings.stream().anyMatch(old -> old.id.equals(setting.id))) throw new IllegalArgumentException("Duplicate setting: " + id + "/" + setting.id);
        settings.add(setting);
        return setting;
    }

    protected void onEnable() {}
    protected void onDisable() {}

    public final void start() {
        // Unlike `stop`, calling this twice is an error.
        if (started) throw new IllegalStateException("Module already started: " + id);
        started = true;
        if (enabled.on()) onEnable();
    }

    public final void resetSettings() {
        // Resets only settings that are persisted and visible; hidden and non-persisted settings
        // keep their values.
        for (Setting<?> setting : settings) if (setting.persists() && !setting.isHidden()) {
            setting.reset();
            if (setting instanceof TextSetting text) text.syncDraft();
        }
    }

    public final void stop() {
        // Returns quietly when not started, and calls `onDisable` only if the module is on.
        if (!started) return;
        started = false;
        if (enabled.on()) onDisable();
    }

    public final boolean matches(String query) {
        // A blank query matches every module. Matching ignores case using `Locale.ROOT`, so
        // results do not depend on the default locale.
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() || name.toLowerCase(Locale.ROOT).contains(normalized)
                || description.toLowerCase(Locale.ROOT).contains(normalized)
                || category.title.toLowerCase(Locale.ROOT).contains(normalized)
                || settings.stream().anyMatch(setting -> setting.matches(normalized));
    }

}
