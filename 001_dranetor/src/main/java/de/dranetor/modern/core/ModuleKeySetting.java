/*
 * Stores a module's key code as an integer setting, defaulting to 0, and accepts only whole
 * numbers in the permitted range when reading JSON.
 */
package de.dranetor.modern.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.setting.Setting;

/** Persists a GLFW key code; malformed values are ignored. */
public final class ModuleKeySetting extends Setting<Integer> {
    public ModuleKeySetting() { super("key", "Tastenkürzel", 0); }
    public int key() { return get(); }

    @Override public JsonElement toJson() { return new JsonPrimitive(key()); }

    @Override public void fromJson(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return;
        double code = value.getAsDouble();
        // Accepts 0 or whole numbers from 32 to 348. For example, 65 is stored, while 65.5, 400 or
        // a string leave the current value unchanged.
        if (Double.isFinite(code) && code == Math.rint(code) && (code == 0 || (code >= 32 && code <= 348))) set((int) code);
    }
}
