/*
 * Backs a blacklist row with two text fields for name and reason. Enter in either field calls add,
 * which checks the trimmed name, stores it in Blacklist with the reason, asks TabHandler to
 * recheck that player, clears both fields and writes a colored status line to message. entries and
 * remove go straight to Blacklist, and the JSON methods neither write nor read data.
 */
package de.dranetor.client.setting;

import com.google.gson.JsonElement;

import de.dranetor.client.stats.config.Blacklist;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.Map;

/** Name blacklist editor. Persists itself via {@link Blacklist}; has no own config
    value, so it is persist-less. */
public class BlacklistSetting extends Setting<Boolean> {

    public final TextSetting nameField = (TextSetting) new TextSetting("blName", "Name", "")
            .maxLength(16).placeholder("Spielername").noSave();
    public final TextSetting reasonField = (TextSetting) new TextSetting("blReason", "Grund", "")
            .maxLength(60).placeholder("Grund (optional)").noSave();
    public String message = "";

    public BlacklistSetting(String id, String name) {
        super(id, name, false);
        noSave();
        nameField.commitOnEnter().onEnter(s -> add());
        reasonField.commitOnEnter().onEnter(s -> add());
    }

    public Map<String, String> entries() {
        return Blacklist.all();
    }

    public void add() {
        String n = nameField.draft == null ? "" : nameField.draft.trim();
        String r = reasonField.draft == null ? "" : reasonField.draft.trim();
        // Only 1 to 16 letters, digits or underscores pass: "Steve_01" is added, while "a b" is
        // refused and both fields keep what was typed.
        if (!n.matches("^[A-Za-z0-9_]{1,16}$")) {
            message = "\u00A7cUng\u00FCltiger Spielername";
            return;
        }
        // An empty reason is stored as this fallback text.
        if (r.isEmpty()) r = "kein Grund";
        Blacklist.add(n, r);
        TabHandler.get().recheck(n);
        nameField.draft = "";
        reasonField.draft = "";
        message = "\u00A7a" + n + " hinzugef\u00FCgt";
    }

    public void remove(String n) {
        // The message changes only when Blacklist reports that the name was removed.
        if (Blacklist.remove(n)) message = "\u00A7a" + n + " entfernt";
    }

    @Override
    public boolean matches(String query) {
        // The check runs backwards, so any part of the word, such as "black", finds this row.
        return super.matches(query) || "blacklist".contains(query);
    }

    @Override
    public JsonElement toJson() {
        return null;
    }

    @Override
    public void fromJson(JsonElement e) {
    }
}
