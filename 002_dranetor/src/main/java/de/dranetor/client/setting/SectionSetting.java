package de.dranetor.client.setting;

import com.google.gson.JsonElement;

/** A non-interactive section header (no value, not persisted). */
public class SectionSetting extends Setting<Boolean> {

    public SectionSetting(String id, String name) {
        super(id, name, false);
        // The false value is never saved: the setting is noSave and toJson returns null.
        noSave();
    }

    /** Group headers are structural — they name what follows, so they never appear in a filtered view. */
    @Override
    public boolean matches(String query) {
        return false;
    }

    @Override
    public JsonElement toJson() {
        return null;
    }

    @Override
    public void fromJson(JsonElement e) {
    }
}
