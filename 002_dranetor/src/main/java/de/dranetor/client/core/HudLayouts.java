/*
 * Keeps the HUD arrangement as sparse JSON entries per mode and region, and resolves each element
 * through a read cascade: mode region, then mode "match", then "std" "match". The shared static
 * state is the layouts map, the focus set, the shown mode and state, the editing flag and
 * liveMode. apply/applyTo push the resolved entries onto the registered elements, and sync writes
 * changed live state back into the region the value came from. Every mode or state switch runs
 * sync, then the switch, then apply. beginEdit/endEdit bracket an editor session, and the rest
 * handles save/load, import/export, the cloud snapshot and migration of the old files.
 */
package de.dranetor.client.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * HUD-Layouts: pro Modus mehrere Regionen (lobby/match/aufnahme) plus einem geteilten
 * "std"-Match-Layout; eine Region hält nur Einträge, die von der Vererbungskette
 * Modus-Region → Modus-Match → Std-Match abweichen. Im Edit-Modus wird nur die gewählte
 * Region beschrieben.
 */
public final class HudLayouts {
    private HudLayouts() {}

    /**
     * Root of every cascade: "std" "match" is the last link for any mode, and
     * inherited/layerInherited never report it as inheriting.
     */
    public static final String STD = "std";
    /**
     * Written as "v" by toJson; fromJson does not read it back.
     */
    public static final int VERSION = 1;

    // modus → region → id → eintrag
    private static final Map<String, Map<String, Map<String, JsonObject>>> layouts = new LinkedHashMap<>();
    /**
     * Focused ids (mask bit 8), shared by all modes and regions; insertion order is the order
     * toJson writes them.
     */
    private static final Set<String> focus = new LinkedHashSet<>();

    /**
     * mode and state pick the region that apply reads from and that store, and sync while editing,
     * write to.
     */
    private static String mode = STD;
    private static String state = "match";
    /**
     * While true, sync writes into the shown (mode, state) and tick does not poll.
     */
    private static boolean editing = false;
    /**
     * Restored by endEdit, and persisted by toJson instead of the editor's mode while editing.
     */
    private static String liveMode = STD;          // Spiel-Modus, während der Editor ein anderes zeigt

    /**
     * Counts only non-editing calls to tick.
     */
    private static int tick = 0;

    // ---- Eintrags-(De)Serialisierung -----------------------------------------------------

    /** Vollzustand eines Elements als Eintrag (als Std-Basis oder für Overrides). */
    public static JsonObject entryOf(HudElement h) {
        // Starts from the element's own JSON (position keys) and adds the fields that same() and
        // cleanEntry handle; "name" is added only for external elements, so missing() can still
        // list them once they are no longer registered.
        JsonObject e = h.toJson();
        e.addProperty("scale", h.scaleSetting.value());
        e.addProperty("bg", h.backgroundSetting.value());
        e.addProperty("layer", h.layer);
        e.addProperty("visible", h.visible);
        e.addProperty("dead", h.dead);
        if (h.displaySetting() != null) e.addProperty("value", h.displaySetting().value());
        if (h.external()) e.addProperty("name", h.name);   // demontierte Erweiterung bleibt beschreibbar
        return e;
    }

    /** Wendet einen Vollzustand-Eintrag auf ein Element an. */
    public static void applyEntry(HudElement h, JsonObject e) {
        // A null entry leaves the element as it is.
        if (e == null) return;
        // Gson getters throw on wrong types (e.g. a string where a number is expected); the
        // exception is logged, and fields set before the failing one keep their new values.
        try {
            h.fromJson(e);
            if (e.has("scale")) h.scaleSetting.setClamped(e.get("scale").getAsDouble());
            if (e.has("bg")) h.backgroundSetting.setClamped(e.get("bg").getAsDouble());
            // A missing "value" resets the display setting to its default, so the value of the
            // previously shown region does not carry over.
            if (h.displaySetting() != null) h.displaySetting().setClamped(e.has("value")
                    ? e.get("value").getAsDouble() : h.displaySetting().getDefault().doubleValue());
            // Clamped to 0..9 (12 → 9, -3 → 0); an absent layer leaves the current one unchanged.
            if (e.has("layer")) h.layer = Math.max(0, Math.min(9, e.get("layer").getAsInt()));
            // An absent visible or dead counts as true, the same as the pure-standard values in
            // applyTo.
            h.visible = !e.has("visible") || e.get("visible").getAsBoolean();
            h.dead = !e.has("dead") || e.get("dead").getAsBoolean();
        } catch (RuntimeException ex) {
            BwLog.LOG.warn("HUD-Layout: Eintrag für " + h.id + " ungültig: " + ex);
        }
    }

    /** Gleichheit über die nutzerrelevanten Felder (Zahlen mit kleiner Toleranz). */
    private static boolean same(JsonObject a, JsonObject b) {
        // Two nulls are equal; one null is never equal to an object.
        if (a == null || b == null) return a == b;
        // Only these keys are compared, so other keys from toJson are ignored; "name" is checked
        // separately in sync.
        for (String k : new String[] {"anchor", "x", "y", "fx", "fy", "ox", "oy", "scale", "bg",
                "layer", "value", "visible", "dead"}) {
            JsonElement x = a.get(k), y = b.get(k);
            if (x == null && y == null) continue;
            // Abwesend = Std-Default (layer 0, sonst sichtbar/tot)
            if (x == null || y == null) {
                // Absent and default count as equal: {layer:0} vs {} continues, {visible:true} vs
                // {} continues, {visible:false} vs {} returns false.
                if ("layer".equals(k) && num(x == null ? y : x) == 0) continue;
                if (("visible".equals(k) || "dead".equals(k)) && (x == null ? y : x).getAsBoolean()) continue;
                return false;
            }
            // Numbers match within 1e-4, so 0.50001 equals 0.5 but 0.5002 does not; other values
            // use JsonElement.equals, so 1 and true differ.
            if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber()
                    && y.isJsonPrimitive() && y.getAsJsonPrimitive().isNumber()) {
                if (Math.abs(x.getAsDouble() - y.getAsDouble()) > 1e-4) return false;
            } else if (!x.equals(y)) return false;
        }
        return true;
    }

    /**
     * Absent or non-numeric gives 0, so a non-numeric layer counts as the default layer 0.
     */
    private static double num(JsonElement e) {
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()
                ? 0 : e.getAsDouble();
    }

    /**
     * Round trip through text, so changes to the copy never reach the stored entry.
     */
    private static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    // ---- Lesen ---------------------------------------------------------------------------

    private static Map<String, JsonObject> layer(String m, String s, boolean create) {
        // Region lookup; with create false it returns null for an unknown mode or region and adds
        // nothing, and with create true it creates both map levels as needed.
        Map<String, Map<String, JsonObject>> ms = layouts.get(m);
        if (ms == null) {
            if (!create) return null;
            layouts.put(m, ms = new LinkedHashMap<>());
        }
        Map<String, JsonObject> l = ms.get(s);
        if (l == null && create) ms.put(s, l = new LinkedHashMap<>());
        return l;
    }

    /** Override eines Elements in genau dieser Region (null = keiner). */
    public static synchronized JsonObject override(String m, String s, String id) {
        // Checks only this one region and ignores inheritance.
        Map<String, JsonObject> l = layer(m, s, false);
        return l == null ? null : l.get(id);
    }

    /** Lese-Kaskade: Modus-Region → Modus-Match → Std-Match. */
    private static String[][] chain(String m, String s) {
        // Example: (m, "lobby") gives [m,lobby], [m,match], [std,match]; (m, "match") skips the
        // first link; ("std","lobby") gives [std,lobby], [std,match]; ("std","match") has just one
        // link.
        List<String[]> c = new ArrayList<>();
        if (!"match".equals(s)) c.add(new String[] {m, s});
        c.add(new String[] {m, "match"});
        if (!STD.equals(m)) c.add(new String[] {STD, "match"});
        return c.toArray(new String[0][]);
    }

    /** Effektiver Eintrag in (m, s) nach voller Kaskade; null = reiner Standard. */
    public static synchronized JsonObject effective(String m, String s, String id) {
        // The first region in the chain that holds an entry wins. The stored object itself is
        // returned, so callers that change it copy it first, as setMask and preserveStates do.
        for (String[] l : chain(m, s)) {
            JsonObject e = override(l[0], l[1], id);
            if (e != null) return e;
        }
        return null;
    }

    /** Region, aus der der Eintrag in (m, s) erbt — für den Vererbungsmarker; null = Standard. */
    public static synchronized String[] source(String m, String s, String id) {
        // Returns the chain link that supplies the entry; sync writes there when not editing.
        for (String[] l : chain(m, s)) if (override(l[0], l[1], id) != null) return l;
        return null;
    }

    /** Erbt das Feld in der gewählten Region komplett (kein Override dort)? */
    public static boolean inherited(String m, String s, String id) {
        // The root region is never "inherited", even when it has no entry.
        if (STD.equals(m) && "match".equals(s)) return false;
        return override(m, s, id) == null;
    }

    /** Erbt die GANZE Region (0 Overrides)? */
    public static synchronized boolean layerInherited(String m, String s) {
        // An empty or missing region map counts as fully inherited, except for the root.
        if (STD.equals(m) && "match".equals(s)) return false;
        Map<String, JsonObject> l = layer(m, s, false);
        return l == null || l.isEmpty();
    }

    /** Hat ein Modus ÜBERHAUPT eigene Anordnung? */
    public static synchronized boolean hasMode(String m) {
        // Only regions with at least one entry count; empty maps left behind by clearLayer or
        // layer(…, true) do not.
        Map<String, Map<String, JsonObject>> ms = layouts.get(m);
        if (ms == null) return false;
        for (Map<String, JsonObject> l : ms.values()) if (!l.isEmpty()) return true;
        return false;
    }

    // ---- Anwenden / Spiegeln -------------------------------------------------------------

    public static String mode() { return mode; }
    /**
     * Region currently applied, one of the names HudState.valid accepts.
     */
    public static String state() { return state; }
    public static boolean editing() { return editing; }

    /** Spielt alle Elemente für (mode, state) ab. */
    public static synchronized void apply() {
        // After every element is updated, the HUD cache is invalidated so rendering picks up the
        // new settings.
        for (HudElement h : ModuleManager.hudElements()) applyTo(h);
        HudCacheClock.invalidate();
    }

    public static synchronized void applyTo(HudElement h) {
        // With no entry anywhere in the chain, the element gets fixed defaults (scale and bg 100,
        // layer 0, visible and dead true), the same values that same() treats as absent.
        JsonObject e = effective(mode, state, h.id);
        if (e != null) applyEntry(h, e);
        else {  // reiner Standard
            h.reset();
            h.scaleSetting.setClamped(100);
            h.backgroundSetting.setClamped(100);
            h.layer = 0;
            if (h.displaySetting() != null)
                h.displaySetting().setClamped(h.displaySetting().getDefault().doubleValue());
            h.visible = true;
            h.dead = true;
        }
    }

    /** Element → Region schreiben. */
    public static synchronized void store(HudElement h) {
        // Stores the full state in the shown region, overwriting any entry there and ignoring
        // inheritance.
        layer(mode, state, true).put(h.id, entryOf(h));
    }

    /** Live-Zustand in die Region zurückspiegeln, aus der er stammt (im Editor: in die gezeigte Region).
     *  Externe Elemente werden immer mit Namen persistiert. */
    public static synchronized void sync() {
        // Runs before every switch and save, so live drags and setting changes are not lost.
        for (HudElement h : ModuleManager.hudElements()) {
            JsonObject cur = entryOf(h);
            JsonObject eff = effective(mode, state, h.id);
            // Unchanged elements are skipped so inherited values stay inherited; an external
            // element whose entry has no "name" is still written once so the name gets stored.
            if (eff != null && same(cur, eff) && (!h.external() || eff.has("name"))) continue;
            // Example: mode m, state lobby, entry only in std match; outside the editor the change
            // goes to std match, while in the editor it lands in m lobby; with no entry anywhere
            // it becomes the new root value.
            String[] target = editing ? new String[] {mode, state}   // Editor: frei in der Ansicht
                    : (eff == null ? new String[] {STD, "match"}
                                   : source(mode, state, h.id));
            // The full current state is stored, not only the changed fields.
            layer(target[0], target[1], true).put(h.id, cur);
        }
    }

    /** "Erbe dieses Feld": Override dieses Elements in der Region löschen, Anzeige aktualisieren. */
    public static synchronized void setInherited(String m, String s, String id) {
        // Removes only this region's override; the element then resolves to the next link in the
        // chain.
        Map<String, JsonObject> l = layer(m, s, false);
        if (l != null) l.remove(id);
        // The element is re-applied only if the region is the one shown; otherwise the next apply
        // picks up the change.
        if (m.equals(mode) && s.equals(state))
            for (HudElement h : ModuleManager.hudElements()) if (h.id.equals(id)) applyTo(h);
        HudCacheClock.invalidate();
    }

    /** "Region zurücksetzen": alle Overrides der Region löschen. */
    public static synchronized void clearLayer(String m, String s) {
        // The region map stays but is emptied, and toJson skips empty regions.
        Map<String, JsonObject> l = layer(m, s, false);
        if (l != null) l.clear();
        if (m.equals(mode) && s.equals(state)) apply();
    }

    /** Geerbte Lobby-/Aufnahme-Einträge festschreiben, bevor das Match-Layout geändert wird,
     *  damit sie nicht den neuen Match-Wert erben. */
    private static void preserveStates(String m, String id) {
        // Each of lobby/aufnahme without its own override gets a copy of its current effective
        // entry, which may come from m match or std match, so changing m match afterwards does not
        // change them.
        for (String s : new String[] {"lobby", "aufnahme"}) {
            if (override(m, s, id) != null) continue;
            JsonObject eff = effective(m, s, id);
            if (eff != null) layer(m, s, true).put(id, copy(eff));
        }
    }

    // ---- Modus / Zustand schalten --------------------------------------------------------

    /** Schaltet den Modus; false, wenn er schon aktiv ist. */
    public static synchronized boolean setMode(String m) {
        // Null or empty falls back to the shared layout.
        if (m == null || m.isEmpty()) m = STD;
        if (m.equals(mode)) return false;
        // sync must run before mode changes; the other order would write the old view's live state
        // into the new mode.
        sync();
        mode = m;
        // In the editor, liveMode keeps the game mode to return to.
        if (!editing) liveMode = m;
        apply();
        return true;
    }

    public static synchronized boolean setState(String s) {
        // An invalid or unchanged state returns false without syncing.
        if (!HudState.valid(s) || s.equals(state)) return false;
        sync();
        state = s;
        apply();
        return true;
    }

    // ---- Edit-Modus (beginEdit/endEdit umschließen die Sitzung) ----

    public static synchronized void beginEdit(String m, String s) {
        // liveMode is recorded only on the first beginEdit; a second call keeps the original game
        // mode.
        if (!editing) liveMode = mode;
        // Set before setMode so the switch does not overwrite liveMode.
        editing = true;
        setMode(m);
        setState(s);
    }

    public static synchronized void endEdit() {
        if (!editing) return;
        // Runs while editing is still true, so the last edits land in the region shown in the
        // editor.
        sync();
        editing = false;
        // editing is now false, so setMode also sets liveMode back to this mode.
        setMode(liveMode);
        // Returns to the situation HudState derives from the running client.
        setState(HudState.current(Minecraft.func_71410_x()));  // auf den Live-Kontext zurück
    }

    /** Poll der Situation; alle 5 Ticks, nicht im Editor. */
    public static void tick(Minecraft mc) {
        // The counter advances only outside the editor; calls 1–4 return early and call 5 polls.
        if (editing || ++tick % 5 != 0) return;
        String s = HudState.current(mc);
        if (!s.equals(state)) setState(s);
    }

    // ---- Verarbeiten -----------------------------------------------------------------------

    public static boolean visible(HudElement h, int situation) {
        // In situation 4 an element also needs its dead flag; e.g. visible true and dead false
        // hides it only there.
        if (!h.visible) return false;
        return situation != 4 || h.dead;
    }

    /**
     * Focus is kept per id, independent of mode and region.
     */
    public static synchronized boolean focus(String id) { return focus.contains(id); }
    public static synchronized void setFocus(String id, boolean on) {
        if (on) focus.add(id); else focus.remove(id);
    }

    /** Sichtbarkeits-Bits: 1 = Lobby, 2 = Match, 4 = tot, 8 = Fokus. */
    public static synchronized int mask(String id) {
        // Built from the shown mode's effective lobby and match entries, with absent flags
        // counting as true; bit 4 is set only together with bit 2. Example: match {visible:true,
        // dead:false}, no lobby entry, not focused → 1|2 = 3.
        int m = 0;
        JsonObject lobby = effective(mode, "lobby", id);
        JsonObject match = effective(mode, "match", id);
        if (lobby == null || !lobby.has("visible") || lobby.get("visible").getAsBoolean()) m |= 1;
        boolean mv = match == null || !match.has("visible") || match.get("visible").getAsBoolean();
        if (mv) m |= 2;
        if (mv && (match == null || !match.has("dead") || match.get("dead").getAsBoolean())) m |= 4;
        if (focus.contains(id)) m |= 8;
        return m;
    }

    /** Bits → Flaggen der Lobby/Match-Overrides + Fokus. */
    public static synchronized void setMask(String id, int bits) {
        // Focus is not stored in any region and is set first.
        setFocus(id, (bits & 8) != 0);
        boolean game = (bits & 2) != 0, dead = (bits & 4) != 0, lobby = (bits & 1) != 0;
        JsonObject match = effective(mode, "match", id);
        // Current match flags; absent counts as true, as in mask().
        boolean mv = match == null || !match.has("visible") || match.get("visible").getAsBoolean();
        boolean md = match == null || !match.has("dead") || match.get("dead").getAsBoolean();
        // m match is written only when a flag really changes, so setting the same mask adds no
        // overrides.
        if (mv != game || md != dead) {
            // Must run before the match write, or inheriting lobby/aufnahme entries would take on
            // the new match flags.
            preserveStates(mode, id);
            // Without an entry, starts from the element's full current state, or from an empty
            // object if the id is not registered.
            JsonObject e = match == null ? base(id) : copy(match);
            e.addProperty("visible", game);
            e.addProperty("dead", dead);
            // Goes into this mode's match even when the value came from std match, so other modes
            // are unaffected.
            layer(mode, "match", true).put(id, e);
        }
        // Read after preserveStates, so a lobby frozen just now is compared with its frozen copy.
        JsonObject lob = effective(mode, "lobby", id);
        boolean lv = lob == null || !lob.has("visible") || lob.get("visible").getAsBoolean();
        // Example: bits 7 while lobby resolves to visible false → a lobby override with visible
        // true.
        if (lv != lobby) {
            JsonObject e = lob == null ? base(id) : copy(lob);
            e.addProperty("visible", lobby);
            layer(mode, "lobby", true).put(id, e);
        }
        // Only the affected element is re-applied.
        for (HudElement h : ModuleManager.hudElements())
            if (h.id.equals(id)) applyTo(h);
        HudCacheClock.invalidate();
    }

    private static JsonObject base(String id) {
        // Full live state of the registered element with this id, or an empty entry if none is
        // registered.
        for (HudElement h : ModuleManager.hudElements()) if (h.id.equals(id)) return entryOf(h);
        return new JsonObject();
    }

    /** Externe Erweiterungen ohne gesetztes Element (momentan demontiert), im Kontext (m, s). */
    public static synchronized List<String[]> missing(String m, String s) {
        // Lists ids that have a named entry in the chain but no registered element; known holds
        // the registered ids.
        List<String[]> out = new ArrayList<>();
        Set<String> known = new LinkedHashSet<>();
        for (HudElement h : ModuleManager.hudElements()) known.add(h.id);
        Set<String> seen = new LinkedHashSet<>();
        for (String[] l : chain(m, s)) {
            Map<String, JsonObject> layer = layer(l[0], l[1], false);
            if (layer == null) continue;
            // seen keeps each id once, and the first region in the chain supplies the name.
            for (Map.Entry<String, JsonObject> e : layer.entrySet())
                if (!known.contains(e.getKey()) && e.getValue().has("name") && seen.add(e.getKey()))
                    out.add(new String[] {e.getKey(), e.getValue().get("name").getAsString()});
        }
        return out;
    }

    // ---- (De)Serialisierung ----------------------------------------------------------------

    private static JsonObject cleanEntry(JsonObject in) {
        // Whitelist copy: numbers for position, scale, bg, layer and value, booleans for
        // visible/dead, and "name" cut to 60 characters (a 75-character name keeps its first 60);
        // everything else is dropped, and a fresh object is returned.
        if (in == null) return null;
        JsonObject e = new JsonObject();
        for (String k : new String[] {"fx", "fy", "ox", "oy"}) {
            JsonElement v = in.get(k);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) e.add(k, v);
        }
        for (String k : new String[] {"anchor", "x", "y", "scale", "bg", "layer", "value"}) {
            JsonElement v = in.get(k);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) e.add(k, v);
        }
        for (String k : new String[] {"visible", "dead"}) {
            JsonElement v = in.get(k);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) e.add(k, v);
        }
        JsonElement n = in.get("name");   // externe Erweiterung → Position bleibt demontiert erhalten
        if (n != null && n.isJsonPrimitive() && n.getAsJsonPrimitive().isString())
            e.addProperty("name", n.getAsString().length() > 60
                    ? n.getAsString().substring(0, 60) : n.getAsString());
        return e;
    }

    public static synchronized JsonObject toJson() {
        // sync writes unsaved live state into layouts first, so saving also changes the in-memory
        // regions.
        sync();
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        // While editing, the game mode is saved, not the one shown in the editor.
        root.addProperty("mode", editing ? liveMode : mode);
        JsonArray f = new JsonArray();
        for (String id : focus) f.add(new JsonPrimitive(id));
        root.add("focus", f);
        JsonObject ls = new JsonObject();
        for (Map.Entry<String, Map<String, Map<String, JsonObject>>> m : layouts.entrySet()) {
            JsonObject mo = new JsonObject();
            for (Map.Entry<String, Map<String, JsonObject>> s : m.getValue().entrySet()) {
                // Empty regions, and modes with no non-empty region, are left out of the output.
                if (s.getValue().isEmpty()) continue;   // leere Regionen = nichts persistieren
                JsonObject so = new JsonObject();
                for (Map.Entry<String, JsonObject> e : s.getValue().entrySet())
                    so.add(e.getKey(), e.getValue());
                mo.add(s.getKey(), so);
            }
            if (mo.entrySet().size() > 0) ls.add(m.getKey(), mo);
        }
        root.add("layouts", ls);
        return root;
    }

    public static synchronized void fromJson(JsonObject root) {
        // Replaces everything; a null root leaves empty layouts, so apply resets every element to
        // the pure standard.
        layouts.clear();
        focus.clear();
        if (root == null) { apply(); return; }
        // A missing or non-object "layouts" gives an empty map.
        readLayouts(root.has("layouts") && root.get("layouts").isJsonObject()
                ? root.getAsJsonObject("layouts") : new JsonObject(), true);
        if (root.has("focus") && root.get("focus").isJsonArray())
            for (JsonElement e : root.getAsJsonArray("focus"))
                if (e.isJsonPrimitive()) focus.add(e.getAsString());
        // A missing or non-primitive "mode" gives std, as does an empty string.
        String m = root.has("mode") && root.get("mode").isJsonPrimitive()
                ? root.get("mode").getAsString() : STD;
        // While editing, mode is left alone so the editor keeps its view.
        if (!editing) { mode = m.isEmpty() ? STD : m; liveMode = mode; }
        apply();
    }

    private static void readLayouts(JsonObject ls, boolean replace) {
        for (Map.Entry<String, JsonElement> m : ls.entrySet()) {
            // Mode keys must be 1–24 characters of a–z, 0–9 or _, and region keys must pass
            // HudState.valid; anything else is skipped without a warning.
            if (!m.getValue().isJsonObject() || !m.getKey().matches("[a-z0-9_]{1,24}")) continue;
            for (Map.Entry<String, JsonElement> s : m.getValue().getAsJsonObject().entrySet()) {
                if (!HudState.valid(s.getKey()) || !s.getValue().isJsonObject()) continue;
                Map<String, JsonObject> l = layer(m.getKey(), s.getKey(), true);
                // With replace, only the regions present in the input are cleared; regions absent
                // from the input are kept.
                if (replace) l.clear();
                for (Map.Entry<String, JsonElement> e : s.getValue().getAsJsonObject().entrySet())
                    if (e.getValue().isJsonObject() && e.getKey().length() <= 80)
                        l.put(e.getKey(), cleanEntry(e.getValue().getAsJsonObject()));
            }
        }
    }

    // ---- Import / Export -------------------------------------------------------------------

    /** Ein Layout für (m, s) mit bereits aufgelöster Vererbungskette. */
    public static synchronized JsonObject exportLayout(String m, String s) {
        // Every registered id and every id stored anywhere in the chain is resolved, so
        // unregistered external entries are exported too; ids with no entry in the chain are left
        // out.
        sync();
        JsonObject root = new JsonObject();
        // Marker that importLayout requires to be the number 1.
        root.addProperty("ascendLayout", 1);
        root.addProperty("client", "9.47.92");
        root.addProperty("mode", m);
        root.addProperty("state", s);
        JsonObject w = new JsonObject();
        Set<String> ids = new LinkedHashSet<>();
        for (HudElement h : ModuleManager.hudElements()) ids.add(h.id);
        for (String[] l : chain(m, s)) {
            Map<String, JsonObject> layer = layer(l[0], l[1], false);
            if (layer != null) ids.addAll(layer.keySet());
        }
        for (String id : ids) {
            JsonObject e = effective(m, s, id);
            if (e != null) w.add(id, e);
        }
        root.add("widgets", w);
        return root;
    }

    /** Importiert ein Layout in die Region (m, s); gibt die Anzahl übernommener Widgets zurück,
     *  -1 bei ungültigen Daten. mode/state des Layouts werden nicht beachtet. */
    public static synchronized int importLayout(JsonObject root, String m, String s) {
        // Returns -1 unless the marker equals 1 and "widgets" is an object; mode/state in the data
        // are ignored.
        if (root == null || !new JsonPrimitive(1).equals(root.get("ascendLayout"))
                || !root.has("widgets") || !root.get("widgets").isJsonObject()) return -1;
        // Merges into the region: ids in the data overwrite, others stay, and the region is
        // created even if nothing is imported.
        Map<String, JsonObject> l = layer(m, s, true);
        int n = 0;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("widgets").entrySet())
            if (e.getValue().isJsonObject() && e.getKey().length() <= 80) {
                l.put(e.getKey(), cleanEntry(e.getValue().getAsJsonObject()));
                n++;
            }
        // Nur sofort anwenden, wenn die Zielregion gerade angezeigt wird.
        if (m.equals(mode) && s.equals(state)) apply();
        return n;
    }

    /** Alle Anordnungen (= alle Regionen). */
    public static synchronized JsonObject exportAll() { return toJson(); }

    /** Übernimmt Anordnungen + Fokus aus einem Gesamt-Export. */
    public static synchronized void importAll(JsonObject root) {
        // Null is ignored; mode and state stay, and regions missing from the data keep their
        // entries.
        if (root == null) return;
        if (root.has("layouts") && root.get("layouts").isJsonObject())
            readLayouts(root.getAsJsonObject("layouts"), true);
        // Focus is replaced only when the data holds a focus array.
        if (root.has("focus") && root.get("focus").isJsonArray()) {
            focus.clear();
            for (JsonElement e : root.getAsJsonArray("focus"))
                if (e.isJsonPrimitive()) focus.add(e.getAsString());
        }
        apply();
    }

    /** Snapshot für die Cloud: alles außer dem Spiel-Modus (der bleibt lokal). */
    public static synchronized JsonObject cloudSnapshot() {
        // toJson syncs and builds a fresh root, so removing "mode" does not touch the stored
        // state.
        JsonObject o = toJson();
        o.remove("mode");
        return o;
    }

    /** Rückspiel aus dem Cloud-Snapshot; der lokale Modus bleibt wie er ist. */
    public static synchronized void restoreCloud(JsonObject root) {
        // Requires a "layouts" object, unlike fromJson, which also accepts null.
        if (root == null || !root.has("layouts") || !root.get("layouts").isJsonObject())
            throw new IllegalArgumentException("Invalid HUD layouts");
        // fromJson may switch mode outside the editor; the saved value is put back afterwards.
        String keepMode = mode;
        fromJson(root);          // setzt mode → sofort wieder auf den bisherigen Modus
        mode = keepMode; liveMode = keepMode;
        // apply again, because fromJson applied under the loaded mode.
        apply();
    }

    // ---- Migration aus den Alt-Dateien -----------------------------------------------------

    /**
     * Baut den HudLayouts-Status aus den geladenen Elementen und den Alt-Masken sowie aus
     * hud-modi.json (pro Modus die HUD-Positionen, Bit 1 → lobby) neu auf; byMode wählt den
     * zuletzt benutzten Modus als Start.
     */
    public static synchronized void migrateLegacy(File dir, java.util.Map<String, Integer> masks,
            boolean byMode) {
        // Rebuilds from scratch: old masks go into std, hud-modi.json into the mode regions.
        layouts.clear();
        focus.clear();
        // Each registered element gets a full std match entry, the root of every cascade.
        Map<String, JsonObject> base = layer(STD, "match", true);
        for (HudElement h : ModuleManager.hudElements()) {
            Integer mk = masks.get(h.id);
            // A missing mask counts as 7 (bits 1, 2 and 4).
            int m = mk == null ? 7 : mk;   // ohne Maske: überall sichtbar
            // The flags are set on the element before entryOf, so the base entry carries them.
            h.visible = (m & 2) != 0;
            h.dead = (m & 4) != 0;
            base.put(h.id, entryOf(h));
            boolean lobby = (m & 1) != 0;
            // Example: mask 2 → match visible, lobby not, so a std lobby override with visible
            // false is stored; mask 3 stores none.
            if (lobby != h.visible) {   // nur die ABWEICHUNG von der Basis
                JsonObject e = entryOf(h);
                e.addProperty("visible", lobby);
                layer(STD, "lobby", true).put(h.id, e);
            }
            if ((m & 8) != 0) focus.add(h.id);
        }
        // hud-modi.json: Modus-Layer + Start-Layout.
        int modes = 0;
        // Optional file; if it is absent, only std is built.
        File f = new File(dir, "hud-modi.json");
        String last = "";
        if (f.isFile()) {
            try {
                // Any parse or type error stops reading and is logged; modes and entries added
                // before the error stay.
                JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonObject()) {
                    JsonObject data = e.getAsJsonObject();
                    last = data.has("last") && data.get("last").isJsonPrimitive()
                            ? data.get("last").getAsString() : "";
                    // Each object key except "last" that matches the mode pattern and holds a
                    // "hud" object becomes a mode, and modes counts them.
                    for (Map.Entry<String, JsonElement> me : data.entrySet()) {
                        if ("last".equals(me.getKey()) || !me.getValue().isJsonObject()
                                || !me.getKey().matches("[a-z0-9_]{1,24}")) continue;
                        JsonObject hud = me.getValue().getAsJsonObject().has("hud")
                                && me.getValue().getAsJsonObject().get("hud").isJsonObject()
                                ? me.getValue().getAsJsonObject().getAsJsonObject("hud") : null;
                        if (hud == null) continue;
                        modes++;
                        Map<String, JsonObject> match = layer(me.getKey(), "match", true);
                        for (Map.Entry<String, JsonElement> he : hud.entrySet()) {
                            if (!he.getValue().isJsonObject()) continue;
                            JsonObject old = he.getValue().getAsJsonObject();
                            // A missing mask counts as 7; "off" hides the element in both match
                            // and lobby.
                            int mk = old.has("mask") ? old.get("mask").getAsInt() : 7;
                            boolean off = old.has("off") && old.get("off").getAsBoolean();
                            JsonObject n = cleanEntry(old);
                            // Flaggen explizit im Eintrag setzen
                            n.addProperty("visible", (mk & 2) != 0 && !off);
                            n.addProperty("dead", (mk & 4) != 0);
                            match.put(he.getKey(), n);
                            boolean lobby = (mk & 1) != 0 && !off;
                            // A lobby override is stored only when lobby visibility differs from
                            // match, with its own copy of the old position.
                            if (lobby != n.get("visible").getAsBoolean()) {
                                JsonObject l = cleanEntry(old);   // Lobby-Override mit eigener Position
                                l.addProperty("visible", lobby);
                                l.addProperty("dead", (mk & 4) != 0);
                                layer(me.getKey(), "lobby", true).put(he.getKey(), l);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                BwLog.LOG.warn("hud-modi.json nicht übernommen: " + ex);
            }
        }
        if (!editing) {
            // byMode → zuletzt benutzter Modus, sofern vorhanden; sonst std.
            mode = byMode && !last.isEmpty() && layouts.containsKey(last) ? last : STD;
            liveMode = mode;
            // Always starts in match; tick then switches to the real situation.
            state = "match";  // Start-Kontext; die Situation schaltet der Poll
        }
        // The rebuilt layouts are applied to every element.
        apply();
        BwLog.LOG.info("HUD-Layouts angelegt: " + base.size() + " Anzeigen, " + modes
                + " Modus-Layouts, Modus " + mode);
    }

    /** Setzt alles zurück. */
    public static synchronized void debugReset() {
        // Clears all state but does not re-apply it to the elements.
        layouts.clear();
        focus.clear();
        mode = STD; liveMode = STD; state = "match"; editing = false;
    }
}
