package de.dranetor.client.setting;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** A read-only row showing computed text (not persisted). {@link #boxed()} wraps it in a framed box so it
    reads as distinct from the controls below. */
public class InfoSetting extends Setting<Boolean> {

    private final Supplier<List<String>> lines;
    private boolean boxed;

    public InfoSetting(String id, String name, Supplier<List<String>> lines) {
        super(id, name, false);
        this.lines = lines;
        noSave();
    }

    /**
     * Only sets a flag read through isBoxed; the text lines are unaffected.
     */
    public InfoSetting boxed() {
        boxed = true;
        return this;
    }

    public boolean isBoxed() {
        return boxed;
    }

    public List<String> lines() {
        // The supplier runs on every call. null becomes an empty list; a thrown exception becomes
        // one red error line so the page keeps drawing.
        try {
            List<String> l = lines.get();
            return l == null ? Collections.emptyList() : l;
        } catch (RuntimeException e) {
            return Collections.singletonList("§c(Anzeige nicht verfügbar)");
        }
    }

    @Override
    public JsonElement toJson() {
        return null;
    }

    @Override
    public void fromJson(JsonElement e) {
    }
}
