package de.dranetor.client.core;

import de.dranetor.client.setting.Setting;

/** Hook für Einstellungsänderungen; zeichnet derzeit nichts auf. */
public final class SettingsHistory {
    private SettingsHistory() {
    }

    /**
     * Both values are ignored. The call has no side effects.
     */
    public static void changed(Setting<?> setting, Object before, Object after) {
    }
}
