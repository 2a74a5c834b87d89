/*
 * Keeps an ARGB color chosen from the parallel presets and names arrays. It shows a preset's name
 * or a hex code, saves eight hex digits and loads any hex string, even one that matches no preset.
 */
package de.dranetor.client.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Color as a cycle over presets (ARGB). */
public class ColorSetting extends Setting<Integer> {

    public final int[] presets;
    public final String[] names;

    public ColorSetting(String id, String name, int[] presets, String[] names, int def) {
        super(id, name, def);
        this.presets = presets;
        this.names = names;
    }

    @Override
    public String display(Integer v) {
        if (v != null) {
            // Stops at the shorter array, so presets without a name fall through to hex.
            for (int i = 0; i < presets.length && i < names.length; i++)
                if (presets[i] == v) return names[i];
        }
        // A custom color shows only its RGB part: 0x80FF0000 becomes "#FF0000".
        return v == null ? "" : String.format("#%06X", v & 0xFFFFFF);
    }

    public int color() {
        Integer c = get();
        // A null value falls back to the first preset, so presets must not be empty.
        return c == null ? presets[0] : c;
    }

    /** Index of the current color in {@link #presets}, or -1 (custom imported value). */
    public int presetIndex() {
        int c = color();
        for (int i = 0; i < presets.length; i++)
            if (presets[i] == c) return i;
        return -1;
    }

    @Override
    public JsonElement toJson() {
        // Alpha is kept: 0xFFFF0000 is saved as "#FFFF0000".
        return new JsonPrimitive(String.format("#%08X", color()));
    }

    @Override
    public void fromJson(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return;
        try {
            // Parsing as a long and then casting lets "FFFF0000" wrap to a negative int, which
            // Integer.parseInt would reject; malformed text leaves the value unchanged.
            String s = e.getAsString().replace("#", "");
            set((int) Long.parseLong(s, 16));
        } catch (NumberFormatException ignored) {
        }
    }
}
