/*
 * Holds a string option restricted to the options array. It supports lookup by position, cycling
 * with wrap-around and JSON loading that accepts only a listed option.
 */
package de.dranetor.client.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** A string chosen from a fixed list. */
public class ModeSetting extends Setting<String> {

    public final String[] options;

    public ModeSetting(String id, String name, String[] options, String def) {
        super(id, name, def);
        this.options = options;
    }

    public ModeSetting(String id, String name, String[] options, Supplier<String> getter, Consumer<String> setter) {
        super(id, name, getter, setter);
        this.options = options;
    }

    public int index() {
        String v = get();
        for (int i = 0; i < options.length; i++)
            if (options[i].equals(v)) return i;
        // A value not in the list is treated as the first option.
        return 0;
    }

    public void cycle(int dir) {
        // The double modulo keeps negative steps in range: with 3 options, index 0 and dir -1,
        // ((-1 % 3) + 3) % 3 = 2. An empty options array makes the modulo throw
        // ArithmeticException.
        int n = options.length;
        set(options[(((index() + dir) % n) + n) % n]);
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    public void fromJson(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return;
        String v = e.getAsString();
        // A saved value that is no longer listed is ignored, and the current choice is kept.
        for (String o : options) {
            if (o.equals(v)) {
                set(o);
                return;
            }
        }
    }
}
