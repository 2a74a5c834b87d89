/*
 * Builds a JSON array with one object per registered module, in registration order, and writes it
 * atomically to modules-index.json in the client data directory; a failed write is only logged as
 * a warning.
 */
package de.dranetor.client.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Writes the module list (id, name, description, category, toggle state) as JSON for the launcher. */
public final class ModulesIndex {

    private ModulesIndex() { }

    public static void write() {
        JsonArray arr = new JsonArray();
        for (Module m : ModuleManager.all()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("name", m.name);
            o.addProperty("desc", m.description);
            o.addProperty("cat", m.category.title);
            // Both conditions test the same field, so toggle is true only for modules that called
            // bindEnabled. Keyless modules get toggle and on both false, even though isEnabled
            // reports them as on.
            boolean toggle = m.isToggleable() && m.enabledSetting() != null;
            o.addProperty("toggle", toggle);
            o.addProperty("on", toggle && m.isEnabled());
            arr.add(o);
        }
        try {
            JsonFiles.writeAtomic(ClientConfig.dataFile("modules-index.json"), arr.toString());
        } catch (Exception e) {
            // non-fatal
            BwLog.LOG.warn("Modul-Liste f" + "\u00fc" + "r den Launcher nicht geschrieben: " + e);
        }
    }
}
