/*
 * Stores a boolean option that flips with a click sound and saves as a JSON boolean.
 */
package de.dranetor.client.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.UiSound;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class BoolSetting extends Setting<Boolean> {

    public BoolSetting(String id, String name, boolean def) {
        super(id, name, def);
    }

    public BoolSetting(String id, String name, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        super(id, name, getter, setter);
    }

    public boolean on() {
        Boolean b = get();
        // A null value counts as off.
        return b != null && b;
    }

    public void toggle() {
        set(!on());
        // The sound follows the value read back after set, which is what the getter reports.
        UiSound.toggled(on());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(on());
    }

    @Override
    public void fromJson(JsonElement e) {
        // Anything that is not a JSON boolean is ignored, keeping the current value.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean())
            set(e.getAsBoolean());
    }
}
