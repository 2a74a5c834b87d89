/*
 * Boolean setting that is stored and read back as a JSON boolean.
 */
package de.dranetor.modern.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.setting.Setting;

/** Persistierter Wahrheitswert für Funktionsschalter. */
public final class ToggleSetting extends Setting<Boolean> {
    public ToggleSetting(String id, String name, boolean defaultValue) {
        super(id, name, defaultValue);
    }

    /**
     * A null value counts as off.
     */
    public boolean on() {
        return Boolean.TRUE.equals(get());
    }

    public void toggle() {
        set(!on());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(on());
    }

    @Override
    public void fromJson(JsonElement json) {
        // Anything other than a JSON boolean, including null, leaves the current value unchanged.
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) {
            set(json.getAsBoolean());
        }
    }
}
