/*
 * Computes the differences between two settings documents (module enable flags and settings, HUD
 * positions and layouts, key bindings), filters them by a Scope, and writes chosen differences
 * back into the live configuration. changes() walks the modules from ModuleManager and builds
 * Change records, each holding copied before/after values and the JSON key path to the value;
 * merge() replays those paths onto a deep copy of a document. apply() reads the live state through
 * current(), refuses to continue if it no longer matches the snapshot the preview was built from,
 * writes a timestamped backup, then reloads the merged document, falling back to the pre-change
 * document if that reload throws. summary() and layoutDetails() produce the display text for each
 * change.
 */
package de.dranetor.client.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.Setting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

/** Compares settings documents and applies profile changes. */
public final class ProfileDiff {
    /**
     * ALL keeps every difference; HUD, KEYS and DESIGN each restrict changes() to one group of
     * settings, and a module's enabled flag is compared only under ALL, under HUD for modules with
     * HUD elements, and under DESIGN for KOSMETIK modules.
     */
    public enum Scope { ALL, HUD, KEYS, DESIGN }

    /**
     * Setting ids of the "client" module that count as design: they pass the DESIGN scope and are
     * compared even when the setting is hidden.
     */
    private static final Set<String> DESIGN = new HashSet<>(Arrays.asList(
            "theme", "themeMode", "accent", "customAccent", "accentR", "accentG", "accentB",
            "gradient", "size", "opacity", "roundness", "glow", "bgStyle", "dim", "blur",
            "title", "glass", "glassStrength", "glassShine", "glassBorder", "blurStrength",
            "iconStyle", "menuTheme", "designPreset", "designMood", "fontFace2",
            "fontMenu", "fontHud", "menuBgStyle", "menuBgAnim", "menuLayout", "menuNav",
            "customMain", "mainScene", "mainBackground", "mainBackgroundLight",
            "mainBackgroundBlur", "mainBackgroundMotion", "hudStyle"));
    private ProfileDiff() {}

    /**
     * path is the key sequence from the document root to the value merge() writes; key marks
     * integer key codes so description() shows key names; details, when set, replaces the
     * before/after line with a multi-line breakdown.
     */
    public static final class Change {
        public final String label;
        public final JsonElement before;
        public final JsonElement after;
        final String[] path;
        boolean key;
        public String details;
        Change(String label, JsonElement before, JsonElement after, String... path) {
            // before and after are deep-copied so later edits to the source documents cannot alter
            // the change; a null after becomes JsonNull, which merge() treats as removing the key.
            this.label = label; this.before = copy(before); this.after = copy(after); this.path = path;
        }
        public String description() {
            return details != null ? Lang.tr("Enter: Änderungen im Detail", "Enter: detailed changes")
                    : Lang.tr("Vorher: ", "Before: ") + (key ? KeySetting.name(before.getAsInt()) : summary(before))
                    + Lang.tr(" · Nachher: ", " · After: ") + (key ? KeySetting.name(after.getAsInt()) : summary(after));
        }
    }

    /**
     * Deep copy by serializing to text and parsing it again; null maps to JsonNull rather than
     * failing.
     */
    private static JsonElement copy(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : new JsonParser().parse(value.toString());
    }

    /**
     * A missing or non-object child yields a fresh empty object, so lookups can be chained without
     * null checks; writes to that fallback do not reach root.
     */
    private static JsonObject object(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Accepts only primitive pairs whose new value has the same kind as the old one: a number
     * needs a finite number, a boolean needs a boolean, anything else needs a string. For example,
     * before 1.0 with after "abc" is rejected.
     */
    private static boolean valid(JsonElement before, JsonElement after) {
        if (before == null || after == null || !before.isJsonPrimitive() || !after.isJsonPrimitive()) return false;
        JsonPrimitive reference = before.getAsJsonPrimitive(), value = after.getAsJsonPrimitive();
        if (reference.isNumber()) return value.isNumber() && Double.isFinite(value.getAsDouble());
        return reference.isBoolean() ? value.isBoolean() : value.isString();
    }

    /**
     * Returns null for invalid or equal pairs, so callers only set the key flag on changes that
     * were actually recorded.
     */
    private static Change add(List<Change> changes, String label, JsonElement before, JsonElement after, String... path) {
        if (!valid(before, after) || before.equals(after)) return null;
        Change change = new Change(label, before, after, path);
        changes.add(change);
        return change;
    }

    /**
     * Maps each KeyBinding whose func_151466_e() equals "Ascend" to its func_151463_i() value,
     * keyed by func_151464_g(); reload() reads this same shape back.
     */
    public static JsonObject bindings() {
        JsonObject result = new JsonObject();
        for (KeyBinding key : Minecraft.func_71410_x().field_71474_y.field_74324_K) {
            if ("Ascend".equals(key.func_151466_e())) result.addProperty(key.func_151464_g(), key.func_151463_i());
        }
        return result;
    }

    /**
     * Reports what would change going from current to target; apply() also calls it in the reverse
     * role to detect drift between a snapshot and the live state.
     */
    public static List<Change> changes(JsonObject current, JsonObject target, Scope scope) {
        List<Change> changes = new ArrayList<>();
        JsonObject currentModules = object(current, "modules"), targetModules = object(target, "modules");
        for (Module module : ModuleManager.all()) {
            // The "updates" module is never compared, neither its enabled flag nor its settings.
            if (module.id.equals("updates")) continue;
            JsonObject mine = object(currentModules, module.id), other = object(targetModules, module.id);
            boolean design = module.category == Category.KOSMETIK;
            if (scope == Scope.ALL || (scope == Scope.HUD && !module.hudElements().isEmpty()) || (scope == Scope.DESIGN && design)) {
                add(changes, Lang.t(module.name) + " · " + Lang.tr("Aktiv", "Enabled"), mine.get("enabled"), other.get("enabled"), "modules", module.id, "enabled");
            }
            JsonObject mySettings = object(mine, "settings"), settings = object(other, "settings");
            for (Setting<?> setting : module.settings()) {
                // Skips non-persisting settings, hidden settings other than the client module's
                // design ids, and any id that protectedSetting() matches.
                if (!setting.persists() || (setting.isHidden() && !(module.id.equals("client") && DESIGN.contains(setting.id))) || protectedSetting(setting.id)) continue;
                boolean key = setting instanceof KeySetting;
                // When both documents hold a key setting, the target value must be integral, pass
                // KeySetting.valid, and be non-negative unless the setting supports the mouse;
                // otherwise the setting is dropped. For example, 30.5 fails because 30.5 != 30.
                if (key && mySettings.has(setting.id) && settings.has(setting.id)) {
                    JsonElement value = settings.get(setting.id);
                    if (!valid(mySettings.get(setting.id), value) || value.getAsDouble() != value.getAsInt()
                            || !KeySetting.valid(value.getAsInt())
                            || (value.getAsInt() < 0 && !((KeySetting) setting).supportsMouse())) continue;
                }
                boolean hud = false;
                // A setting counts as HUD when it is the scale or background setting of one of
                // this module's HUD elements.
                for (HudElement element : module.hudElements()) hud |= setting == element.scaleSetting || setting == element.backgroundSetting;
                boolean visual = design || (module.id.equals("client") && DESIGN.contains(setting.id));
                // In a restricted scope, a setting survives only as a key under KEYS, a HUD
                // scale/background under HUD, or a non-key design setting under DESIGN.
                if (scope != Scope.ALL && !(scope == Scope.KEYS && key) && !(scope == Scope.HUD && hud)
                        && !(scope == Scope.DESIGN && visual && !key)) continue;
                Change change = add(changes, Lang.t(module.name) + " · " + Lang.t(setting.name), mySettings.get(setting.id), settings.get(setting.id), "modules", module.id, "settings", setting.id);
                if (change != null) change.key = key;
            }
        }
        if (scope == Scope.ALL || scope == Scope.HUD) {
            JsonObject mine = object(current, "hud"), theirs = object(target, "hud");
            for (HudElement hud : ModuleManager.hudElements()) {
                JsonObject old = object(mine, hud.id), next = object(theirs, hud.id);
                JsonObject position = new JsonObject(); boolean valid = true;
                // The candidate position copies only these numeric keys from the target; absent
                // keys are ignored, but any non-number or non-finite value drops the change for
                // this element. It is compared to the whole old object, so extra keys in the old
                // entry also count as a difference.
                for (String key : new String[] { "fx", "fy", "ox", "oy", "anchor", "x", "y", "layer" }) {
                    if (!next.has(key)) continue;
                    JsonElement value = next.get(key);
                    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Double.isFinite(value.getAsDouble())) { valid = false; break; }
                    position.add(key, copy(value));
                }
                // An empty or missing target entry produces no change, which keeps existing
                // positions.
                if (valid && position.entrySet().size() > 0 && !old.equals(position)) {
                    Change change = new Change(Lang.t(hud.name) + " · " + Lang.tr("Position", "Position"), old, position, "hud", hud.id);
                    StringBuilder details = new StringBuilder(); layoutDetails(old, position, "", details, 0); change.details = details.toString();
                    changes.add(change);
                }
            }
            // A differing hudLayouts object is replaced whole. When the target has no hudLayouts
            // but does have a hud object, a change with a null after is queued so merge() deletes
            // the current layouts.
            if (target.has("hudLayouts") && target.get("hudLayouts").isJsonObject() && !target.get("hudLayouts").equals(current.get("hudLayouts"))) {
                Change change = new Change(Lang.tr("HUD-Layouts", "HUD layouts"), current.get("hudLayouts"), target.get("hudLayouts"), "hudLayouts");
                StringBuilder details = new StringBuilder(); layoutDetails(change.before, change.after, "", details, 0); change.details = details.toString();
                changes.add(change);
            } else if (!target.has("hudLayouts") && current.has("hudLayouts") && target.has("hud")
                    && target.get("hud").isJsonObject()) changes.add(new Change(Lang.tr("Altes HUD-Layout übernehmen", "Import legacy HUD layout"), current.get("hudLayouts"), null, "hudLayouts"));
        }
        // Only binding names already present in current are checked, so names only in the target
        // are ignored; the target code must be integral and pass KeySetting.valid.
        if (scope == Scope.ALL || scope == Scope.KEYS) {
            JsonObject mine = object(current, "bindings"), theirs = object(target, "bindings");
            for (Map.Entry<String, JsonElement> e : mine.entrySet()) {
                JsonElement next = theirs.get(e.getKey());
                if (valid(e.getValue(), next) && next.getAsDouble() == next.getAsInt() && KeySetting.valid(next.getAsInt())) {
                    Change change = add(changes, Lang.t(e.getKey()), e.getValue(), next, "bindings", e.getKey());
                    if (change != null) change.key = true;
                }
            }
        }
        return changes;
    }

    /**
     * Recursive diff over the union of keys (before's order first, then new keys from after),
     * writing one "path: before -> after" line per differing leaf. For example {a:{b:1}} vs
     * {a:{b:2}} gives "a / b: 1 -> 2". Below 12 levels, objects are no longer descended and print
     * as "Layout".
     */
    private static void layoutDetails(JsonElement before, JsonElement after, String path, StringBuilder out, int depth) {
        if (Objects.equals(before, after)) return;
        if (depth < 12 && before != null && before.isJsonObject() && after != null && after.isJsonObject()) {
            Set<String> keys = new LinkedHashSet<>();
            for (Map.Entry<String, JsonElement> e : before.getAsJsonObject().entrySet()) keys.add(e.getKey());
            for (Map.Entry<String, JsonElement> e : after.getAsJsonObject().entrySet()) keys.add(e.getKey());
            for (String key : keys) layoutDetails(before.getAsJsonObject().get(key), after.getAsJsonObject().get(key),
                    path.isEmpty() ? key : path + " / " + key, out, depth + 1);
        } else out.append(path).append(": ").append(summary(before)).append(" -> ").append(summary(after)).append('\n');
    }

    /**
     * Case-insensitive substring match, so "userToken" becomes "usertoken" and matches "token";
     * matching settings are never listed or transferred.
     */
    static boolean protectedSetting(String id) {
        String name = id.toLowerCase(Locale.ROOT);
        return name.contains("apikey") || name.contains("token") || name.contains("password") || name.contains("secret");
    }

    /**
     * Works on a copy, so current is left as it was. Missing or non-object intermediate nodes are
     * replaced with empty objects before descending, and a later change on the same path
     * overwrites an earlier one.
     */
    public static JsonObject merge(JsonObject current, List<Change> changes) {
        JsonObject result = copy(current).getAsJsonObject();
        for (Change change : changes) {
            JsonObject parent = result;
            for (int i = 0; i < change.path.length - 1; i++) {
                String key = change.path[i];
                if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
                parent = parent.getAsJsonObject(key);
            }
            if (change.after.isJsonNull()) parent.remove(change.path[change.path.length - 1]);
            else parent.add(change.path[change.path.length - 1], copy(change.after));
        }
        return result;
    }

    /**
     * Saves first so settings.json reflects the in-memory state, then adds the live key bindings
     * under "bindings" in place of anything stored in the file.
     */
    public static JsonObject current() throws IOException {
        ClientConfig.save();
        JsonObject root = new JsonParser().parse(JsonFiles.read(ClientConfig.dataFile("settings.json"))).getAsJsonObject();
        root.add("bindings", bindings());
        return root;
    }

    /**
     * expected is the snapshot the preview was built from; any difference from the fresh state
     * under ALL aborts. The backup is written before anything changes, and SettingsHistory is
     * cleared only after a successful reload.
     */
    public static void apply(JsonObject expected, JsonObject target, Scope scope) throws Exception {
        JsonObject current = current();
        if (!changes(expected, current, Scope.ALL).isEmpty()) throw new IllegalStateException(Lang.tr(
                "Einstellungen wurden inzwischen geändert. Vorschau neu öffnen.",
                "Settings changed meanwhile. Reopen the preview."));
        List<Change> changes = changes(current, target, scope);
        if (changes.isEmpty()) return;
        File backup = ClientConfig.dataFile("profiles/Before-profile-" + System.currentTimeMillis() + ".json");
        backup.getParentFile().mkdirs();
        JsonFiles.writeAtomic(backup, current.toString());
        JsonObject merged = merge(current, changes);
        try {
            reload(merged); SettingsHistory.clear();
        } catch (Exception failure) {
            reload(current); throw failure;
        }
    }

    /**
     * Records the enabled state of each toggleable module before the config reload. For each
     * module whose state changed, it puts the old value back into enabledSetting and then calls
     * setEnabled with the reloaded value, so the change goes through setEnabled.
     */
    private static void reload(JsonObject root) throws Exception {
        Map<Module, Boolean> enabled = new IdentityHashMap<>();
        for (Module m : ModuleManager.all()) if (m.isToggleable()) enabled.put(m, m.isEnabled());
        JsonFiles.writeAtomic(ClientConfig.dataFile("settings.json"), root.toString());
        ClientConfig.reload();
        for (Map.Entry<Module, Boolean> e : enabled.entrySet()) {
            Module m = e.getKey(); boolean wanted = m.isEnabled();
            if (wanted != e.getValue()) { m.enabledSetting().set(e.getValue()); m.setEnabled(wanted); }
        }
        // Bindings are applied only for "Ascend" entries that exist in the document; the others
        // keep their current codes.
        JsonObject keys = object(root, "bindings");
        for (KeyBinding key : Minecraft.func_71410_x().field_71474_y.field_74324_K) {
            if ("Ascend".equals(key.func_151466_e()) && keys.has(key.func_151464_g())) key.func_151462_b(keys.get(key.func_151464_g()).getAsInt());
        }
        KeyBinding.func_74508_b(); Minecraft.func_71410_x().field_71474_y.func_74303_b(); ClientConfig.save();
    }

    /**
     * Null or JsonNull gives a dash, objects give "Layout", booleans give the translated AN/AUS,
     * arrays give their JSON text; text longer than 80 chars is cut to 77 plus an ellipsis, so 100
     * chars become 78.
     */
    private static String summary(JsonElement value) {
        if (value == null || value.isJsonNull()) return "—";
        if (value.isJsonObject()) return Lang.tr("Layout", "Layout");
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return Lang.t(value.getAsBoolean() ? "AN" : "AUS");
        String s = value.isJsonPrimitive() ? value.getAsString() : value.toString();
        return s.length() > 80 ? s.substring(0, 77) + "…" : s;
    }
}
