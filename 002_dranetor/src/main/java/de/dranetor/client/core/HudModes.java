/*
 * Switches HUD profiles per game mode, detected every 20 client ticks from the sidebar title.
 * BedWars can optionally be split into submodes reported by ModeStats. switchTo captures the live
 * layout of the current mode into the shared data object, lets HudLayouts change mode, and
 * rebuilds the hidden set from the new profile's off flags. data is loaded lazily from
 * hud-modi.json once and then kept in memory. Export, import and cloud functions read and replace
 * the same object, and most entry points synchronize on the class.
 */
package de.dranetor.client.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.general.ModeStats;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;

/**
 * Stellt HUD-Profile nach dem Spielmodus um, erkannt an der Sidebar-Überschrift
 * („BED WARS"/„SKYWARS"/„DUELS"). In BedWars-Matches kann zusätzlich je Unterprofil
 * (Solo / Doppel / 3v3v3v3 / 4v4v4v4 / Dreams / Sonstige) umgestellt werden.
 * Profile liegen in hud-modi.json.
 */
public final class HudModes {

    /**
     * These constants are both mode ids and top-level keys in data.
     */
    public static final String BW = "bw", SW = "sw", DUELS = "duels";
    private static final String[] MODES = {BW, SW, DUELS};
    public static final String BW_SOLO = "bw_solo", BW_DOPPEL = "bw_doppel",
            BW_3V3 = "bw_3v3v3v3", BW_4V4 = "bw_4v4v4v4", BW_DREAM = "bw_dream",
            BW_SONSTIGE = "bw_sonstige";
    private static final String[] BW_SUBMODES =
            {BW_SOLO, BW_DOPPEL, BW_3V3, BW_4V4, BW_DREAM, BW_SONSTIGE};

    /**
     * Until bind is called the feature reports off; the submode notice defaults to on.
     */
    private static BooleanSupplier enabled = () -> false;
    private static BooleanSupplier bwSubEnabled = () -> false;
    private static BooleanSupplier bwSubNotice = () -> true;

    /** Verdrahtet den Schalter für die Modus-Profile. */
    public static void bind(BooleanSupplier on) { enabled = on; }

    public static void bindBwSub(BooleanSupplier on, BooleanSupplier notice) {
        bwSubEnabled = on;
        bwSubNotice = notice;
    }

    public static boolean on() { return enabled.getAsBoolean(); }

    public static boolean bwSubOn() { return bwSubEnabled.getAsBoolean(); }

    /**
     * Any unknown id, including "", maps to the general label.
     */
    public static String name(String mode) {
        switch (mode) {
            case BW: return "BedWars";
            case SW: return "SkyWars";
            case DUELS: return "Duels";
            case BW_SOLO: return "Solo";
            case BW_DOPPEL: return Lang.tr("Doppel", "Doubles");
            case BW_3V3: return "3v3v3v3";
            case BW_4V4: return "4v4v4v4";
            case BW_DREAM: return Lang.tr("Dream-Modi", "Dreams");
            case BW_SONSTIGE: return Lang.tr("Sonstige", "Other");
            default: return Lang.t("Allgemein");
        }
    }

    /** Die Unterprofile des BedWars-Modus. */
    public static String[] bwSubModes() { return BW_SUBMODES.clone(); }

    /**
     * Ids hidden in the active mode only; rebuilt on every switch and on first load.
     */
    private static final Set<String> hidden = new HashSet<>();
    /**
     * Null until load runs; afterwards it holds one object per mode plus the "last" key.
     */
    private static JsonObject data;
    /** Set when hud-modi.json exists but cannot be read; write() then leaves it as it is. */
    private static boolean unreadable;
    private static int tick;

    private HudModes() {}

    /** Aktiver Modus; ausgeschaltet → "". */
    public static String active() { return on() ? HudLayouts.mode() : ""; }

    public static String detect(String title) {
        // Comparison is case-insensitive via ROOT upper-casing, for example "Bed Wars" becomes
        // "BED WARS" and yields bw. Checks run in order, so a title containing both BED WARS and
        // DUELS counts as BedWars.
        String t = title == null ? "" : title.toUpperCase(Locale.ROOT);
        if (t.contains("BED WARS")) return BW;
        if (t.contains("SKYWARS")) return SW;
        if (t.contains("DUELS")) return DUELS;
        return "";
    }

    public static boolean hidden(String id) {
        // Always false while the feature is off or no mode is active. Only the first call loads
        // the data; load returns immediately once data is set.
        if (!on()) return false;
        if (data == null) {
            synchronized (HudModes.class) {
                load();
            }
        }
        return !active().isEmpty() && hidden.contains(id);
    }

    /** Blendet {@code id} im AKTIVEN Modus aus/ein und sichert sofort. */
    public static void setHidden(String id, boolean off) {
        // Changes only the in-memory set; store then asks HudLayouts to sync the active profile.
        if (off) hidden.add(id); else hidden.remove(id);
        store();
    }

    public static void tick(Minecraft mc) {
        // While the feature is off, the layout is forced back to the "std" mode on every call.
        if (!on()) {
            // Modus-Profile aus: Standardprofil
            HudLayouts.setMode("std");
            return;
        }
        // The counter only advances while a world is loaded, so detection runs on every 20th such
        // call.
        if (mc.field_71441_e == null || ++tick % 20 != 0) return;
        String m = detect(Bedwars.sidebarTitle(mc));
        if (m.isEmpty()) return; // kein Modus erkannt → Modus halten

        if (BW.equals(m) && bwSubOn()) {
            // BedWars-Match → Unterprofil nach Modus; ohne erkannten Modus bleibt
            // das bisherige Profil
            String sub = Bedwars.inGame(mc) ? ModeStats.hudMode() : "";
            if (sub.isEmpty()) return;
            String full = BW + "_" + sub;
            boolean switched = switchTo(full, false);
            // The toast appears only when switchTo reports an actual switch and the notice setting
            // is on.
            if (switched && bwSubNotice.getAsBoolean() && mc.field_71439_g != null)
                ToastHud.notice(Lang.tr("HUD: ", "HUD: ") + name(full), 0xFF38BDF8);
            return;
        }

        switchTo(m, true);
    }

    /**
     * prev and its snapshot are taken before setMode, because active() reads HudLayouts.mode(),
     * which setMode changes. If setMode fails, data and hidden stay untouched. The snapshot is
     * kept only in memory here; ClientConfig.save runs but hud-modi.json is not written.
     */
    public static synchronized boolean switchTo(String mode, boolean announce) {
        load();
        String prev = active();
        JsonObject live = prev.isEmpty() ? null : snapshot();
        if (!HudLayouts.setMode(mode)) return false;
        if (live != null) data.add(prev, live);
        hidden.clear();
        // Gson returns null for a missing "hud" key, so a profile without elements leaves hidden
        // empty.
        JsonObject els = data.has(mode) && data.get(mode).isJsonObject()
                ? data.getAsJsonObject(mode).getAsJsonObject("hud") : null;
        if (els != null) for (Map.Entry<String, JsonElement> e : els.entrySet())
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("off"))
                hidden.add(e.getKey());
        ClientConfig.save();
        Minecraft mc = Minecraft.func_71410_x();
        if (announce && mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "§8» §7" + Lang.t("HUD-Profil") + ": §b" + name(mode)));
        return true;
    }

    /** Aktives Profil mit HudLayouts abgleichen. */
    public static synchronized void store() {
        HudLayouts.sync();
    }

    public static synchronized boolean has(String mode) {
        return HudLayouts.hasMode(mode);
    }

    /** Kopiert alle Seiten von Modus zu Modus und sichert. */
    public static synchronized void copyModeToMode(String from, String to) {
        // Copies each of the lobby, match and recording layouts separately.
        for (String state : HudState.ALL)
            HudLayouts.importLayout(HudLayouts.exportLayout(from, state), to, state);
        ClientConfig.save();
    }

    /** Alle Profile, aktiv mit Live-Stand. */
    public static synchronized JsonObject exportAll() {
        load();
        // The live state is written into data first. The serialize-and-reparse round trip returns
        // a deep copy, so callers cannot change data through it.
        if (!active().isEmpty()) data.add(active(), snapshot());
        return new JsonParser().parse(data.toString()).getAsJsonObject();
    }

    /** Übernimmt alle Einträge außer "last" und schreibt die Datei. */
    public static synchronized void importAll(JsonObject incoming) {
        // Incoming keys overwrite profiles of the same name, and other profiles stay. "last" is
        // skipped, so an import does not change which profile was active.
        if (incoming == null) return;
        load();
        for (Map.Entry<String, JsonElement> e : incoming.entrySet())
            if (!"last".equals(e.getKey())) data.add(e.getKey(), e.getValue());
        write();
    }

    /** Positionsdaten aller Modi für die Cloud; gespeicherte Modi nur mit bekannten
     *  Elementen und Schlüsseln. */
    public static synchronized JsonObject cloudSnapshot() {
        load();
        JsonObject sub = new JsonObject();
        for (String[] group : new String[][]{MODES, BW_SUBMODES})
            for (String m : group) {
                // The active mode is exported from the live snapshot; stored modes go through the
                // filter below.
                if (m.equals(active())) sub.add(m, snapshot());
                else if (data.has(m) && data.get(m).isJsonObject()) {
                    JsonObject src = data.getAsJsonObject(m);
                    // Stored modes without a hud object are left out entirely.
                    if (!src.has("hud") || !src.get("hud").isJsonObject()) continue;
                    JsonObject so = new JsonObject();
                    JsonObject hud = new JsonObject();
                    JsonObject srcHud = src.getAsJsonObject("hud");
                    // Only currently registered element ids and whitelisted keys survive. "off"
                    // must be boolean and everything else numeric; for example
                    // {"fx":"x","off":true} becomes {"off":true}.
                    for (HudElement h : ModuleManager.hudElements())
                        if (srcHud.has(h.id) && srcHud.get(h.id).isJsonObject()) {
                            JsonObject e = new JsonObject();
                            JsonObject src2 = srcHud.getAsJsonObject(h.id);
                            for (String k : new String[]{"fx", "fy", "ox", "oy", "scale", "bg", "mask",
                                    "off"}) {
                                JsonElement value = src2.get(k);
                                if (value != null && value.isJsonPrimitive()
                                        && ("off".equals(k)
                                                ? value.getAsJsonPrimitive().isBoolean()
                                                : value.getAsJsonPrimitive().isNumber()))
                                    e.add(k, value);
                            }
                            hud.add(h.id, e);
                        }
                    so.add("hud", hud);
                    sub.add(m, so);
                }
            }
        return sub;
    }

    /** Ersetzt alle Profile durch die Cloud-Daten und setzt den aktiven Modus zurück. */
    public static synchronized void restoreCloud(JsonObject sub) throws IOException {
        // Every known mode present is checked before anything is written, so an invalid profile
        // throws and leaves both file and data unchanged. Keys outside the mode lists are dropped.
        load();
        JsonObject ok = new JsonObject();
        for (String[] group : new String[][]{MODES, BW_SUBMODES})
            for (String m : group) {
                if (!sub.has(m)) continue;
                JsonObject profile = sub.getAsJsonObject(m);
                if (!profile.has("hud") || !profile.get("hud").isJsonObject())
                    throw new IllegalArgumentException("Invalid HUD layout");
                ok.add(m, profile);
            }
        // An empty "last" means no profile's off flags are reloaded on the next load.
        ok.addProperty("last", "");
        JsonFiles.writeAtomic(file(), ok.toString());
        data = ok;
        // The file was just rewritten, so later writes are allowed again.
        unreadable = false;
        hidden.clear();
    }

    public static String[] modes() { return MODES.clone(); }

    /**
     * Captures each element's own JSON plus scale, background and mask. "off" is added only for
     * hidden ids, so visible elements carry no flag.
     */
    private static JsonObject snapshot() {
        JsonObject o = new JsonObject();
        JsonObject els = new JsonObject();
        for (HudElement h : ModuleManager.hudElements()) {
            JsonObject e = h.toJson();
            e.addProperty("scale", h.scaleSetting.value());
            e.addProperty("bg", h.backgroundSetting.value());
            e.addProperty("mask", HudContext.mask(h.id));
            // Aus-Schalter nur mitschreiben, wenn gesetzt
            if (hidden.contains(h.id)) e.addProperty("off", true);
            els.add(h.id, e);
        }
        o.add("hud", els);
        return o;
    }

    /**
     * Elements missing from the profile keep their current values. A bad value throws, is logged,
     * and skips only the remaining keys of that element.
     */
    private static void apply(JsonObject p) {
        hidden.clear();
        JsonObject els = p.has("hud") && p.get("hud").isJsonObject()
                ? p.getAsJsonObject("hud") : new JsonObject();
        for (HudElement h : ModuleManager.hudElements()) {
            if (!els.has(h.id) || !els.get(h.id).isJsonObject()) continue;
            JsonObject e = els.getAsJsonObject(h.id);
            try {
                h.fromJson(e);
                if (e.has("scale")) h.scaleSetting.setClamped(e.get("scale").getAsDouble());
                if (e.has("bg")) h.backgroundSetting.setClamped(e.get("bg").getAsDouble());
                if (e.has("mask")) HudContext.setMask(h.id, e.get("mask").getAsInt());
                if (e.has("off") && e.get("off").getAsBoolean()) hidden.add(h.id);
            } catch (RuntimeException ex) {
                BwLog.LOG.warn("HUD-Profil: Wert für " + h.id + " ungültig");
            }
        }
    }

    private static File file() {
        return new File(ClientConfig.dir(), "hud-modi.json");
    }

    private static void load() {
        // Loads at most once per session; a missing file leaves an empty object.
        if (data != null) return;
        data = new JsonObject();
        File f = file();
        if (f.isFile()) {
            try {
                JsonElement e = new JsonParser().parse(JsonFiles.read(f));
                if (e.isJsonObject()) data = e.getAsJsonObject();
            } catch (Exception ex) {
                // A parse failure keeps data empty and blocks write, so the existing file is not
                // overwritten with an empty profile set.
                unreadable = true;
                BwLog.LOG.warn("hud-modi.json unlesbar: " + ex);
            }
        }
        // Seeds hidden from the off flags of the profile named under "last".
        String last = str(data, "last");
        if (!last.isEmpty() && data.has(last) && data.get(last).isJsonObject()) {
            JsonObject els = data.getAsJsonObject(last).getAsJsonObject("hud");
            if (els != null) for (Map.Entry<String, JsonElement> e : els.entrySet())
                if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("off"))
                    hidden.add(e.getKey());
        }
    }

    private static void write() {
        // Skipped after a failed read; restoreCloud is the only path that clears the flag.
        if (unreadable) return;
        try {
            JsonFiles.writeAtomic(file(), new GsonBuilder().setPrettyPrinting().create().toJson(data));
        } catch (Exception e) {
            BwLog.LOG.warn("hud-modi.json nicht gespeichert: " + e);
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, null objects and non-primitive values all yield "".
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /** Debug: Profil-Wechsel und -Rückschreiben prüfen, ohne das eigene Profil zu
     *  verlieren. */
    public static String debugRun() {
        // Uses the first registered element, moving it between the BedWars and SkyWars profiles,
        // then restores its fx and visibility.
        if (ModuleManager.hudElements().isEmpty()) return "keine HUD-Elemente";
        HudElement h = ModuleManager.hudElements().get(0);
        float fx0 = h.fx;
        switchTo(BW, false);
        h.fx = 0.10f;
        h.ox = 0;
        store(); // BW sichern
        switchTo(SW, false);
        float swStart = h.fx;
        h.fx = 0.90f;
        setHidden(h.id, true); // Aus-Schalter bleibt mit SW verbunden
        switchTo(BW, false);
        // Expects BedWars to return to 0.10 without the hide flag, and SkyWars to have started
        // from the 0.10 value that was carried over.
        boolean ok = Math.abs(h.fx - 0.10f) < 1e-4 && !hidden.contains(h.id)
                && Math.abs(swStart - 0.10f) < 1e-4;
        switchTo(SW, false);
        // SkyWars must bring back both its 0.90 position and its own hide flag.
        ok &= Math.abs(h.fx - 0.90f) < 1e-4 && hidden.contains(h.id);
        setHidden(h.id, false);
        switchTo(BW, false);
        h.fx = fx0;
        store(); // Zustand wiederherstellen
        return (ok ? "OK" : "FEHLER") + " – " + h.id + " BW 0.1 / SW 0.9, aus nur in SW";
    }
}
