/*
 * Holds module enable states, setting values and HUD layouts for settings.json, and writes them
 * back whenever something changes. The constructor parses the file once; a failed read disables
 * saving for good. `register` copies stored values into each module, then subscribes `save` to
 * later changes, so loading itself never triggers a write. `save` rewrites the whole document; it
 * first re-reads the file if another process changed it, so foreign keys survive. `batch` and
 * `transaction` use `batchDepth` to group several changes into one save. An id must be registered
 * before `enabled`, `toggle` or `setEnabled` is used for it.
 */
package de.dranetor.modern.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ascend module settings in settings.json; an unreadable file is left untouched. */
public final class ModernConfig {
    private static final Logger LOG = LoggerFactory.getLogger("Ascend/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    /**
     * The whole parsed file is kept, so keys this class does not manage are written back
     * unchanged.
     */
    private JsonObject document = new JsonObject();
    /**
     * Lists the known ids in registration order; `save` iterates over it.
     */
    private final Map<String, Boolean> defaults = new LinkedHashMap<>();
    /**
     * Enable state for ids registered without a module object.
     */
    private final Map<String, Boolean> states = new LinkedHashMap<>();
    private final Map<String, ModernModule> models = new LinkedHashMap<>();
    private boolean writable = true;
    /**
     * The modification time seen after the last load or save; a different value means the file was
     * edited elsewhere.
     */
    private FileTime writtenAt;
    /**
     * Above zero, saving is deferred.
     */
    private int batchDepth;

    public ModernConfig(Path directory) {
        file = directory.resolve("settings.json");
        // With no file, the document stays empty and `writtenAt` stays null.
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // Valid JSON whose root is an array or primitive is also treated as unreadable.
            if (!parsed.isJsonObject()) throw new IOException("Settings must be an object");
            document = parsed.getAsJsonObject();
            writtenAt = Files.getLastModifiedTime(file);
        } catch (IOException | RuntimeException e) {
            // The file is then never overwritten, because `save` returns false early.
            writable = false;
            LOG.error("Ascend-Einstellungen bleiben wegen eines Lesefehlers unverändert: {}", file, e);
        }
    }

    public void register(String id, boolean enabled) {
        // `putIfAbsent` rejects a second registration of the same id before anything is read.
        if (defaults.putIfAbsent(id, enabled) != null) throw new IllegalArgumentException("Duplicate module: " + id);
        JsonObject modules = object(document, "modules");
        JsonObject module = modules == null ? null : object(modules, id);
        // The nested `modules.<id>.enabled` value wins; the flat top-level boolean under the id is
        // read only when there is no nested entry. For example, `{"foo": false}` with no modules
        // section registers `foo` as off.
        JsonElement value = module == null ? document.get(id) : module.get("enabled");
        // A missing or non-boolean value falls back to the default.
        states.put(id, value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : enabled);
    }

    public void register(ModernModule module) {
        register(module.id(), module.isEnabled());
        // Modules that cannot be toggled are forced on. This runs before the listener in the last
        // line of this method is attached, so restoring the state does not save.
        module.enabled.set(!module.toggleable() || enabled(module.id()));
        JsonObject modules = object(document, "modules");
        JsonObject saved = modules == null ? null : object(modules, module.id());
        JsonObject settings = saved == null ? null : object(saved, "settings");
        for (Setting<?> setting : module.settings()) {
            if (settings != null && settings.has(setting.id) && setting.persists()
                    && (!(setting instanceof ModuleKeySetting) || "glfw".equals(string(document, "keyEncoding")))) {
                // A rejected value is logged and the setting keeps its current value.
                try { setting.fromJson(settings.get(setting.id)); } catch (RuntimeException error) { LOG.warn("Ungültige Einstellung: {}/{}", module.id(), setting.id); }
            }
            // Attached after loading, so each later change rewrites the file.
            setting.onChange(this::save);
        }
        if (module instanceof HudModule hud) {
            JsonObject hudDocument = object(document, "hud");
            JsonObject layout = hudDocument == null ? null : object(hudDocument, module.id());
            // HUD layouts live under the top-level `hud.<id>`, separate from `modules`.
            if (layout != null) hud.layout.fromJson(layout);
        }
        models.put(module.id(), module);
        module.enabled.onChange(this::save);
    }

    public boolean enabled(String id) {
        if (!defaults.containsKey(id)) throw new IllegalArgumentException("Unknown module: " + id);
        ModernModule model = models.get(id);
        // Module-backed ids answer from the live toggle; other ids answer from `states`.
        return model == null ? states.get(id) : model.isEnabled();
    }

    public void toggle(String id) { setEnabled(id, !enabled(id)); }
    public void setEnabled(String id, boolean on) {
        // Returns when the state is already as requested, so nothing is saved.
        if (enabled(id) == on) return;
        ModernModule model = models.get(id);
        // Non-toggleable modules ignore the request. Module changes save through the enabled
        // listener, while plain ids save directly.
        if (model != null) { if (model.toggleable()) model.enabled.set(on); }
        else { states.put(id, on); save(); }
    }

    /**
     * Only the outermost call saves, even if `changes` throws. A batch nested inside a batch moves
     * the depth 1→2→1→0, giving a single save.
     */
    public void batch(Runnable changes) { batchDepth++; try { changes.run(); } finally { if (--batchDepth == 0) save(); } }
    public boolean transaction(Runnable changes, Runnable revert) {
        // Refuses to run inside a batch or another transaction, or when saving is disabled, and
        // returns false without running `changes`.
        if (!writable || batchDepth != 0) return false;
        batchDepth++;
        // `revert` runs while the depth is still raised, so the listeners it triggers cannot save.
        try { changes.run(); } catch (RuntimeException failure) { try { revert.run(); } finally { batchDepth--; } return false; }
        batchDepth--;
        // With the depth back at zero, this call really writes. If the write fails, `revert` runs
        // with saving suppressed again.
        if (save()) return true;
        batchDepth++;
        try { revert.run(); } finally { batchDepth--; }
        return false;
    }

    public boolean save() {
        if (!writable) return false;
        // Inside a batch, success is reported now and the outermost batch performs the write.
        if (batchDepth > 0) return true;
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            // A null `writtenAt` also differs, so a file that appeared after startup is read
            // before being overwritten.
            if (Files.exists(file) && !Files.getLastModifiedTime(file).equals(writtenAt)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement latest = JsonParser.parseReader(reader);
                    // An external edit that left invalid content aborts the save with an
                    // `IOException`, and the file is not overwritten.
                    if (!latest.isJsonObject()) throw new IOException("Settings changed to an invalid document");
                    document = latest.getAsJsonObject();
                } catch (RuntimeException error) { throw new IOException("Settings changed to invalid JSON", error); }
            }
            JsonObject modules = ensureObject(document, "modules");
            for (String id : defaults.keySet()) {
                JsonObject saved = ensureObject(modules, id);
                // Written for every registered id, whether or not a module object exists for it.
                saved.addProperty("enabled", enabled(id));
                ModernModule model = models.get(id);
                if (model != null) {
                    JsonObject settings = ensureObject(saved, "settings");
                    for (Setting<?> setting : model.settings()) {
                        if (!setting.persists()) continue;
                        JsonElement value = setting.toJson();
                        // A null from `toJson` leaves any previously stored value in place.
                        if (value != null) settings.add(setting.id, value);
                    }
                    if (model instanceof HudModule hud) {
                        JsonObject position = ensureObject(ensureObject(document, "hud"), id);
                        // Layout keys are merged into `hud.<id>`, keeping other keys already
                        // there.
                        hud.layout.toJson().entrySet().forEach(entry -> position.add(entry.getKey(), entry.getValue()));
                    }
                }
                JsonElement flat = document.get(id);
                // Once the nested entry is written, the older flat boolean is removed, which
                // migrates that id to the nested format.
                if (flat != null && flat.isJsonPrimitive() && flat.getAsJsonPrimitive().isBoolean()) document.remove(id);
            }
            document.addProperty("version", 2);
            // Marks the document so the next load trusts stored key codes.
            document.addProperty("keyEncoding", "glfw");
            Files.createDirectories(file.getParent());
            // Uses the fixed name settings.json.tmp beside the target file.
            Files.writeString(temporary, GSON.toJson(document), StandardCharsets.UTF_8);
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
            // Records the new time so this object's own writes are not mistaken for external
            // edits.
            writtenAt = Files.getLastModifiedTime(file);
            return true;
        } catch (IOException e) { LOG.error("Ascend-Einstellungen konnten nicht gespeichert werden: {}", file, e); return false; }
    }

    public boolean writable() { return writable; }
    private static JsonObject object(JsonObject parent, String key) { JsonElement value = parent.get(key); return value != null && value.isJsonObject() ? value.getAsJsonObject() : null; }
    private static JsonObject ensureObject(JsonObject parent, String key) { JsonObject value = object(parent, key); if (value == null) { value = new JsonObject(); parent.add(key, value); } return value; }
    /**
     * A missing or non-primitive value yields an empty string.
     */
    private static String string(JsonObject parent, String key) { JsonElement value = parent.get(key); return value != null && value.isJsonPrimitive() ? value.getAsString() : ""; }
}
