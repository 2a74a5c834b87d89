/*
 * Imports settings from two other game clients into this client's modules and HUD layout: one
 * keeps profile folders under the user's home, the other keeps .zip profiles under APPDATA or the
 * home folder. Profiles are listed as string rows {path or folder, display name, active flag,
 * modification time}, and pick() chooses one by name, active flag or age. An import reads the
 * chosen profile's JSON and walks the static tables, passing HUD entries to apply() and plain
 * switches to toggle(). It then sets the zoom key and ends in done(), which saves the config and
 * stores the summary in the shared field last. Positions go through placeLunar or placeBadlion
 * into set().
 */
package de.dranetor.client.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.ClientModule;
import de.dranetor.client.module.general.BlockOverlay;
import de.dranetor.client.module.general.Zoom;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * Import der Lunar Client- und Badlion-Client-Profile: Anzeigen samt Position
 * in BW's HUD-Editor übernehmen, Module schalten und die Zoom-Taste setzen.
 */
public final class ForeignImport {

    /**
     * No instances; every member is static and works on the tables and files directly.
     */
    private ForeignImport() {}

    /** {Lunar-Modulschlüssel, BW-ID, optional Schlüssel des Positions-Objekts}. */
    private static final String[][] LUNAR = {
        {"FPS", "fps"}, {"CPS", "cps"}, {"PING", "ping", "PING_HUD"},
        {"COORDINATES", "coords"}, {"KEYSTROKES", "keystrokes"},
        {"ARMORSTATUS", "armor"}, {"POTION_EFFECTS", "potions"},
        {"DIRECTION_HUD", "compass"}, {"COMBO", "combo"},
        {"CLOCK", "clock"}, {"MEMORY", "memory"}, {"REACH_DISPLAY", "reach"},
        {"TOGGLE_SNEAK", "togglesprint", "TOGGLE_SNEAK_HUD_CHILD"},
        {"TNT_COUNTDOWN", "tnttimer"}
    };
    /** {Badlion-Modulschlüssel, BW-ID, identifier der HUD-Box}. */
    private static final String[][] BADLION = {
        {"showFPS", "fps", "fps"}, {"showCPS", "cps", "cps"},
        {"showPing", "ping", "ping"}, {"coordinates", "coords", "coordinates"},
        {"keyStroke", "keystrokes", "keystrokes"},
        {"armorStatus", "armor", "armor status"},
        {"potionStatus", "potions", "potion status"},
        {"showDirection", "compass", "direction"},
        {"comboCounter", "combo", "combo counter"}, {"clock", "clock", "clock"},
        {"memoryDisplay", "memory", "memory display"},
        {"reachDisplay", "reach", "reach display"},
        {"toggleSprint", "togglesprint", "togglesprint"},
        {"tntTime", "tnttimer", "tnt time"}
    };

    /** Reine Ein/Aus-Schalter der Clients: {Modulschlüssel des Clients, BW-Modul-ID}. */
    private static final String[][] LUNAR_TOGGLE = {
        {"ONE_SEVEN_VISUALS", "oldanim"},
        {"ZOOM", "zoom"},
        {"QUICKPLAY", "quickplay"},
        {"CROSSHAIR", "crosshair"},
        {"PACK_ORGANIZER", "texturepacks"},
        {"NICK_HIDER", "namehider"},
        {"STOPWATCH", "timer"},
        {"PLAYTIME", "session"},
        {"TIME_CHANGER", "timechanger"},
        {"ITEM_PHYSICS", "itemphysics"},
        {"BLOCK_OUTLINE", "blockoutline"},
        {"SCREENSHOT", "screenshothelper"},
        {"FOG", "fog"},
        {"PARTICLE_CHANGER", "particles"},
        {"AUTO_TEXT_HOTKEY", "macros"},
        {"MARKERS", "markers"},
        {"PACK_DISPLAY", "packdisplay"},
        {"HITBOX", "hitboxes"},
        {"LIGHTING", "fullbright"},
        {"WEATHER_CHANGER", "noweather"},
        {"HURT_CAM", "nohurtcam"},
        {"KNOCKBACK_TRAINER", "kbtrainer"},
        {"HEIGHT_LIMIT", "buildlimit"},
        {"SCROLLABLE_TOOLTIPS", "tooltips"},
        {"SNAPLOOK", "snaplock"},
        {"CHAT", "chat"}
    };
    /**
     * Switch table for the zip-based client: the first key is looked up as an object in data.json,
     * the second is the module id given to toggle().
     */
    private static final String[][] BADLION_TOGGLE = {
        {"hitboxes", "hitboxes"},
        {"blockOverlay", "blockoutline"},
        {"particles", "particles"},
        {"itemPhysic", "itemphysics"},
        {"autoGG", "autogg"},
        {"levelHead", "levelhead"},
        {"quickPlay", "quickplay"},
        {"fullbright", "fullbright"},
        {"timeChanger", "timechanger"},
        {"weatherChanger", "noweather"},
        {"crosshair", "crosshair"},
        {"zoom", "zoom"},
        {"autoText", "macros"},
        {"nickHider", "namehider"},
        {"animations", "oldanim"},
        {"resourcePackDisplay", "packdisplay"},
        {"tacticalMarkers", "markers"},
        {"teamMarker", "teammarkers"},
        {"stopwatch", "timer"},
        {"blockCounter", "blockcounter"},
        {"fogCustomizer", "fog"},
        {"speedometer", "speed"},
        {"chat", "chat"}
    };

    /**
     * True when at least one profile row is listed for the chosen client, so an unreadable folder
     * or an empty directory reports false.
     */
    public static boolean found(boolean lunar) {
        return !(lunar ? lunarProfiles() : badlionProfiles()).isEmpty();
    }

    /** Aktives Profil, sonst das neueste. */
    public static String profileName(boolean lunar) {
        // An empty wanted name makes pick() use the active profile, otherwise the newest by
        // modification time; the display name from column 1 is returned, or "" when nothing is
        // listed.
        String[] p = pick(lunar ? lunarProfiles() : badlionProfiles(), "", true);
        return p == null ? "" : p[1];
    }

    /** Reiner Ein/Aus-Schalter setzen; {@code false}, wenn BW das Modul nicht kann. */
    private static boolean toggle(String id, boolean on) {
        // Only modules with an enabled setting count as switchable; setEnabled is called only when
        // the state actually differs, so an import that changes nothing still returns true and is
        // counted.
        Module m = ModuleManager.byId(id);
        if (m == null || m.enabledSetting() == null) return false;
        if (m.isEnabled() != on) m.setEnabled(on);
        return true;
    }

    /** Client-Tastenname → LWJGL-Tastencode. 0 = frei. */
    private static int key(String name) {
        // Names must carry the KEY_ prefix; KEY_UNKNOWN, KEY_NONE, null or a bare name all give 0,
        // which callers treat as unbound.
        if (name == null || !name.startsWith("KEY_")
            || name.equals("KEY_UNKNOWN") || name.equals("KEY_NONE")) return 0;
        // The prefix is cut off and LWJGL's name lookup is tried first; it returns 0 for names it
        // does not know.
        int k = Keyboard.getKeyIndex(name.substring(4));
        // Only on a miss are a few client spellings mapped to LWJGL names, e.g. KEY_LEFT_SHIFT is
        // retried as LSHIFT and KEY_BACKTICK as GRAVE; any other unknown name stays 0.
        if (k == 0) {
            String n = name.substring(4);
            k = Keyboard.getKeyIndex(n.equals("BACKTICK") ? "GRAVE"
                : n.equals("LEFT_SHIFT") ? "LSHIFT"
                : n.equals("LEFT_CONTROL") ? "LCONTROL"
                : n.equals("LEFT_ALT") ? "LMENU"
                : n.equals("RIGHT_SHIFT") ? "RSHIFT" : n);
        }
        return k;
    }

    /** Zoom-Taste auf BW's {@link Zoom#KEY} setzen und persistieren. */
    private static boolean zoomKey(int code) {
        // A code of 0 or less leaves the current zoom key untouched and reports no key imported,
        // so done() leaves the zoom part out of its summary.
        if (code <= 0) return false;
        Zoom.KEY.func_151462_b(code);
        KeyBinding.func_74508_b();
        Minecraft.func_71410_x().field_71474_y.func_74303_b();
        return true;
    }

    /**
     * Picks the English or German message text depending on the language setting.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static File lunarDir() {
        // Profile folders and profile_manager.json are resolved relative to this settings/game
        // folder.
        return new File(System.getProperty("user.home"), ".lunarclient/settings/game");
    }

    private static File badlionDir() {
        // Without an APPDATA variable the home folder is used as the base instead.
        String appdata = System.getenv("APPDATA");
        return new File(appdata != null ? appdata : System.getProperty("user.home"),
            ".minecraft/BLClient-Mod-Profiles");
    }

    private static JsonElement read(File f) throws Exception {
        // Reads a whole file as UTF-8 JSON; the reader is closed by try-with-resources even when
        // parsing throws.
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        }
    }

    // --- Erkennung ---

    /** {Verzeichnis, Anzeigename, active, mtime} je Lunar-Profil. */
    private static List<String[]> lunarProfiles() {
        // Rows follow the layout {folder name, display name, active, mtime}, all as strings so
        // pick() can compare them.
        List<String[]> out = new ArrayList<>();
        try {
            File pm = new File(lunarDir(), "profile_manager.json");
            if (pm.isFile()) {
                // Each array entry's name is a subfolder; entries without a mods.json there are
                // skipped, and the display name falls back to the folder name.
                for (JsonElement e : read(pm).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    String dir = o.get("name").getAsString();
                    File mods = new File(lunarDir(), dir + "/mods.json");
                    if (!mods.isFile()) continue;
                    out.add(new String[]{dir,
                        o.has("displayName") ? o.get("displayName").getAsString() : dir,
                        String.valueOf(o.has("active") && o.get("active").getAsBoolean()),
                        String.valueOf(mods.lastModified())});
                }
            }
        } catch (Exception e) {
            // Any read or parse error stops the loop, so the rows gathered so far are still
            // returned; a missing manager file simply yields an empty list.
            BwLog.LOG.warn("Lunar-Profile nicht lesbar: " + e);
        }
        return out;
    }

    /** {datei, Anzeigename, active, mtime} je Badlion-.zip-Profil. */
    private static List<String[]> badlionProfiles() {
        // Rows follow {absolute zip path, display name, active, mtime}.
        List<String[]> out = new ArrayList<>();
        File[] files = badlionDir().listFiles();
        // A missing or unreadable directory gives null here, which becomes an empty list.
        if (files == null) return out;
        for (File f : files) {
            if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) continue;
            // The display name defaults to the file name minus ".zip" and is replaced by
            // info.json's name when present.
            String name = f.getName().substring(0, f.getName().length() - 4);
            boolean active = false;
            try (ZipFile z = new ZipFile(f)) {
                ZipEntry info = z.getEntry("info.json");
                if (info != null) {
                    JsonObject o = new JsonParser().parse(
                        new InputStreamReader(z.getInputStream(info), StandardCharsets.UTF_8)).getAsJsonObject();
                    if (o.has("name")) name = o.get("name").getAsString();
                    active = o.has("active") && o.get("active").getAsBoolean();
                }
            } catch (Exception ignored) {}
            out.add(new String[]{f.getAbsolutePath(), name, String.valueOf(active),
                String.valueOf(f.lastModified())});
        }
        return out;
    }

    /** Eine Zeile je Client mit den gefundenen Profilen (aktive grün). */
    public static List<String> foundLines() {
        // Builds one line per client with Minecraft colour codes, showing a grey "not found" when
        // the list is empty.
        List<String> out = new ArrayList<>();
        List<String[]> l = lunarProfiles(), b = badlionProfiles();
        out.add("§fLunar: " + (l.isEmpty() ? "§8" + tr("nicht gefunden", "not found") : names(l)));
        out.add("§fBadlion: " + (b.isEmpty() ? "§8" + tr("nicht gefunden", "not found") : names(b)));
        return out;
    }

    private static String names(List<String[]> list) {
        // Each name gets a comma separator except the first and is green when active, grey
        // otherwise: an inactive Default and active PvP give "§7Default§7, §aPvP".
        StringBuilder sb = new StringBuilder();
        for (String[] p : list)
            sb.append(sb.length() == 0 ? "" : "§7, ")
                .append(Boolean.parseBoolean(p[2]) ? "§a" : "§7").append(p[1]);
        return sb.toString();
    }

    private static String[] pick(List<String[]> list, String wanted, boolean newestFallback) {
        // An empty list always gives null, whatever the other arguments.
        if (list.isEmpty()) return null;
        // A non-empty wanted name is matched case-insensitively against the display name or the
        // file name of column 0; for zip profiles that file name keeps ".zip". A miss returns null
        // rather than falling back.
        if (wanted != null && !wanted.trim().isEmpty()) {
            for (String[] p : list)
                if (p[1].equalsIgnoreCase(wanted.trim()) || new File(p[0]).getName().equalsIgnoreCase(wanted.trim()))
                    return p;
            return null;
        }
        // Without a name the first active row wins.
        for (String[] p : list) if (Boolean.parseBoolean(p[2])) return p;
        // With no active row, the first row is used, or the one with the largest mtime when
        // newestFallback is set; on equal mtimes the earlier row stays.
        String[] best = list.get(0);
        if (newestFallback) for (String[] p : list)
            if (Long.parseLong(p[3]) > Long.parseLong(best[3])) best = p;
        return best;
    }

    /**
     * Übernimmt das Block-Overlay aus dem ersten Badlion-Profil, das eines hat
     * (aktive zuerst, sonst neueste).
     */
    public static String importBadlionBlockOverlay() {
        // aktive zuerst, sonst neuestes Profil
        List<String[]> list = badlionProfiles();
        // Orders active profiles first, then newer before older by mtime, so the loop below tries
        // the likeliest profile before the rest.
        list.sort((a, b) -> Boolean.parseBoolean(a[2]) != Boolean.parseBoolean(b[2])
            ? (Boolean.parseBoolean(a[2]) ? -1 : 1)
            : Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3])));
        for (String[] p : list) {
            // Each profile opens its own zip; a profile without data.json or without a
            // blockOverlay object is skipped and the next one is tried.
            try (ZipFile z = new ZipFile(p[0])) {
                ZipEntry data = z.getEntry("data.json");
                if (data == null) continue;
                JsonObject d = new JsonParser().parse(
                    new InputStreamReader(z.getInputStream(data), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!d.has("blockOverlay") || !d.get("blockOverlay").isJsonObject()) continue;
                JsonObject o = d.getAsJsonObject("blockOverlay"); // Badlion-Schlüssel (fremd)
                // Each option sits in a {value: ...} wrapper; flag() falls back to the given
                // default when the wrapper or value is missing.
                boolean outline = flag(o, "outline", true);      // Kasten (Silhouette)
                boolean fill = flag(o, "fill", false);           // eingefärbte Wand
                boolean oneSide = flag(o, "oneSideOnly", false); // nur Blickseite
                // The thickness uses the same wrapper and defaults to 2.0.
                double thick = o.has("thickness") && o.get("thickness").isJsonObject()
                    && o.getAsJsonObject("thickness").has("value")
                    ? o.getAsJsonObject("thickness").get("value").getAsDouble() : 2.0;
                // Missing colours fall back to opaque white for the outline and a translucent
                // black (alpha 0x40) for the fill.
                BlockOverlay.applyBadlion(outline, argb(o, "outlineColor", 0xFFFFFFFF),
                    fill, argb(o, "fillColor", 0x40000000), thick, oneSide);
                return "\u00A7a" + tr("Block-Overlay wie in Badlion (\u201E", "Block overlay like in Badlion (\u201C")
                    + p[1] + tr("\u201C) \u00FCbernommen.", "\u201D) applied.");
            } catch (Exception e) {
                // A read error only logs and moves on to the next profile, so one broken zip does
                // not stop the search.
                BwLog.LOG.warn("Badlion-Profil " + p[1] + " nicht lesbar: " + e);
            }
        }
        return "\u00A7c" + tr("Kein Badlion-Profil mit Block-Overlay gefunden.", "No Badlion profile with a block overlay found.");
    }

    /** Ist in Lunar das Block-Umriss-Modul (BLOCK_OUTLINE) AN? */
    public static boolean lunarBlockOutlineOn() {
        // Uses the active profile or, unlike profileName, the first row rather than the newest.
        String[] p = pick(lunarProfiles(), "", false);
        if (p == null) return false;
        try {
            JsonObject mods = read(new File(lunarDir(), p[0] + "/mods.json")).getAsJsonObject();
            if (!mods.has("BLOCK_OUTLINE") || !mods.get("BLOCK_OUTLINE").isJsonObject()) return false;
            JsonObject o = mods.getAsJsonObject("BLOCK_OUTLINE"); // Lunar-Schlüssel (fremd)
            // An explicit enabled flag decides; without one, a present options object is taken as
            // switched on. Read errors count as off.
            return o.has("enabled") ? o.get("enabled").getAsBoolean() : o.has("options");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean flag(JsonObject o, String k, boolean def) {
        // Reads o[k].value as a boolean, returning def unless o[k] is an object that has a value
        // entry.
        return o.has(k) && o.get(k).isJsonObject() && o.getAsJsonObject(k).has("value")
            ? o.getAsJsonObject(k).get("value").getAsBoolean() : def;
    }

    /** Badlion-Farbwert {red,green,blue,alpha} → ARGB. */
    private static int argb(JsonObject o, String k, int def) {
        // The entry must be an object holding a color object; otherwise def is returned.
        if (!o.has(k) || !o.get(k).isJsonObject() || !o.getAsJsonObject(k).has("color")) return def;
        JsonObject c = o.getAsJsonObject(k).getAsJsonObject("color");
        // Each channel is masked to 8 bits, so red 255, green 128, blue 0, alpha 64 packs to
        // 0x40FF8000.
        int r = c.get("red").getAsInt() & 0xFF, g = c.get("green").getAsInt() & 0xFF;
        int b = c.get("blue").getAsInt() & 0xFF, a = c.get("alpha").getAsInt() & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Übernimmt An/Aus, Positionen und Zoom-Taste aus einem Lunar-Profil; liefert die Zusammenfassung. */
    public static String importLunar(String wanted) {
        // A name that matches no profile gives null, and the second list read only decides which
        // error message to show.
        String[] p = pick(lunarProfiles(), wanted, true);
        if (p == null) return "\u00A7c" + (lunarProfiles().isEmpty()
            ? tr("Kein Lunar Client gefunden.", "No Lunar Client found.")
            : tr("Profil nicht gefunden: ", "Profile not found: ") + wanted);
        try {
            JsonObject mods = read(new File(lunarDir(), p[0] + "/mods.json")).getAsJsonObject();
            ScaledResolution res = new ScaledResolution(Minecraft.func_71410_x());
            int n = 0;
            // Each HUD table row names the module key, the target id and optionally a nested key
            // whose object holds the position.
            for (String[] m : LUNAR) {
                if (!mods.has(m[0]) || !mods.get(m[0]).isJsonObject()) continue;
                JsonObject o = mods.getAsJsonObject(m[0]);
                JsonObject posObj = m.length > 2 && o.has(m[2]) && o.get(m[2]).isJsonObject()
                    ? o.getAsJsonObject(m[2]) : o;
                // The enabled flag wins; without it a positioned entry is treated as on, and with
                // neither the state is left as it is.
                boolean positioned = posObj.has("position");
                Boolean on = o.has("enabled") ? Boolean.valueOf(o.get("enabled").getAsBoolean())
                    : positioned ? Boolean.TRUE : null;
                // Positions are only handed on when the chosen object has a position entry.
                if (apply(m[1], on, positioned ? posObj : null, res, true)) n++;
            }
            int t = 0;
            // Plain switches count only when the entry has an enabled flag and toggle() accepts
            // the target module.
            for (String[] m : LUNAR_TOGGLE)
                if (mods.has(m[0]) && mods.get(m[0]).isJsonObject()
                    && mods.getAsJsonObject(m[0]).has("enabled")
                    && toggle(m[1], mods.getAsJsonObject(m[0]).get("enabled").getAsBoolean())) t++;
            // AutoGG/Levelhead liegen als Optionen im Hypixel-Mod
            JsonObject hy = opts(mods, "HYPIXEL_MOD");
            // These two switches are read from the Hypixel mod's options; opts() returns an empty
            // object when absent, so has() just fails.
            for (String[] m : new String[][]{{"autoGG", "autogg"}, {"levelHead", "levelhead"}})
                if (hy.has(m[0]) && toggle(m[1], hy.get(m[0]).getAsBoolean())) t++;
            // Zoom-Taste
            JsonObject zo = opts(mods, "ZOOM");
            // The key name must be a JSON primitive; key() turns it into a code and zoomKey()
            // rejects 0.
            boolean zk = zo.has("zoomKeybind") && zo.get("zoomKeybind").isJsonPrimitive()
                && zoomKey(key(zo.get("zoomKeybind").getAsString()));
            return done(n, t, zk, "Lunar", p[1]);
        } catch (Exception e) {
            BwLog.LOG.warn("Lunar-Import fehlgeschlagen", e);
            return "\u00A7c" + tr("Lunar-Profil nicht lesbar.", "Could not read the Lunar profile.");
        }
    }

    /** Dito aus einem Badlion-Profil (.zip). */
    public static String importBadlion(String wanted) {
        // Same selection and error messages as importLunar, over the zip profiles.
        String[] p = pick(badlionProfiles(), wanted, true);
        if (p == null) return "\u00A7c" + (badlionProfiles().isEmpty()
            ? tr("Kein Badlion-Profil gefunden.", "No Badlion profile found.")
            : tr("Profil nicht gefunden: ", "Profile not found: ") + wanted);
        try (ZipFile z = new ZipFile(p[0])) {
            ZipEntry data = z.getEntry("data.json");
            // When data.json is not at the zip root, the last entry whose name ends in data.json
            // is used; if none exists, reading the null entry fails and the catch reports the
            // profile as unreadable.
            if (data == null) {
                Enumeration<? extends ZipEntry> en = z.entries();
                while (en.hasMoreElements()) { ZipEntry e = en.nextElement(); if (e.getName().endsWith("data.json")) data = e; }
            }
            JsonObject d = new JsonParser().parse(
                new InputStreamReader(z.getInputStream(data), StandardCharsets.UTF_8)).getAsJsonObject();
            // Without a boxes array an empty one is used, so only enabled flags can be imported.
            JsonArray boxes = d.has("boxes") && d.get("boxes").isJsonArray()
                ? d.getAsJsonArray("boxes") : new JsonArray();
            ScaledResolution res = new ScaledResolution(Minecraft.func_71410_x());
            int n = 0;
            for (String[] m : BADLION) {
                JsonObject mod = d.has(m[0]) && d.get(m[0]).isJsonObject() ? d.getAsJsonObject(m[0]) : null;
                // The state is null when the module object or its enabled flag is missing.
                Boolean on = mod != null && mod.has("enabled") ? mod.get("enabled").getAsBoolean() : null;
                JsonObject box = null;
                // The last box whose identifier matches the table's third column
                // case-insensitively is used.
                for (JsonElement e : boxes) {
                    JsonObject b = e.getAsJsonObject();
                    if (b.has("identifier") && b.get("identifier").getAsString().equalsIgnoreCase(m[2])) box = b;
                }
                // A row with neither a state nor a box is skipped and not counted.
                if (on == null && box == null) continue;
                if (apply(m[1], on, box, res, false)) n++;
            }
            int t = 0;
            for (String[] m : BADLION_TOGGLE) {
                JsonObject mod = d.has(m[0]) && d.get(m[0]).isJsonObject() ? d.getAsJsonObject(m[0]) : null;
                if (mod != null && mod.has("enabled")
                    && toggle(m[1], mod.get("enabled").getAsBoolean())) t++;
            }
            boolean zk = false;
            JsonObject zo = d.has("zoom") && d.get("zoom").isJsonObject() ? d.getAsJsonObject("zoom") : null;
            // The zoom key sits in a nested keyCode field here, unlike the plain string in the
            // other client.
            if (zo != null && zo.has("zoomKeybind") && zo.get("zoomKeybind").isJsonObject()
                && zo.getAsJsonObject("zoomKeybind").has("keyCode"))
                zk = zoomKey(key(zo.getAsJsonObject("zoomKeybind").get("keyCode").getAsString()));
            return done(n, t, zk, "Badlion", p[1]);
        } catch (Exception e) {
            BwLog.LOG.warn("Badlion-Import fehlgeschlagen", e);
            return "\u00A7c" + tr("Badlion-Profil nicht lesbar.", "Could not read the Badlion profile.");
        }
    }

    /** Die {@code "options"} eines Moduleintrags aus mods.json, sonst leer. */
    private static JsonObject opts(JsonObject mods, String id) {
        // Returns the options object of a module entry, or a fresh empty object, so callers can
        // call has() without null checks.
        JsonObject o = mods.has(id) && mods.get(id).isJsonObject() ? mods.getAsJsonObject(id) : null;
        return o != null && o.has("options") && o.get("options").isJsonObject()
            ? o.getAsJsonObject("options") : new JsonObject();
    }

    /** Zusammenfassung des letzten Imports. */
    public static volatile String last = "";

    private static String done(int n, int toggles, boolean zoomKey, String client, String profile) {
        // Any imported display switches the HUD dock setting off; the config is saved even when
        // nothing was imported.
        if (n > 0) ClientModule.HUD_DOCK.set(false);
        ClientConfig.save();
        // Nothing imported gives a yellow message; otherwise a green summary counts displays,
        // modules and the zoom key. Both are also stored in last.
        if (n == 0 && toggles == 0 && !zoomKey)
            return last = "\u00A7e" + tr("Nichts zum \u00DCbernehmen in ", "Nothing to import in ") + client + " \u2013 " + profile;
        return last = "\u00A7a" + tr("Aus ", "From ") + client + " (" + profile + "): " + n
            + tr(" Anzeigen", " displays") + ", " + toggles + tr(" Module", " modules")
            + (zoomKey ? tr(", Zoom-Taste", ", zoom key") : "")
            + tr(" \u00FCbernommen \u2013 im HUD-Editor feinjustieren.", " imported \u2013 fine-tune in the HUD editor.");
    }

    private static boolean apply(String id, Boolean on, JsonObject pos, ScaledResolution res, boolean lunar) {
        // The id can match a module, a HUD element, or both; for duplicate HUD ids the last
        // element in the list is used.
        Module m = ModuleManager.byId(id);
        HudElement h = null;
        for (HudElement e : ModuleManager.hudElements()) if (e.id.equals(id)) h = e;
        // Returns false only when neither exists, so a row counts as imported even if nothing
        // actually changed.
        if (m == null && h == null) return false;
        if (m != null && on != null && m.isEnabled() != on) m.setEnabled(on);
        // A position is applied only to a HUD element and only when given; the flag chooses which
        // client's layout format to read.
        if (h != null && pos != null) {
            if (lunar) placeLunar(h, pos, res); else placeBadlion(h, pos);
        }
        return true;
    }

    /** Zahlenwert unter {@code k}, sonst 0. */
    private static float num(JsonObject o, String k) {
        // Missing or non-primitive values read as 0.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : 0F;
    }

    /** Bildschirmwinkel oder -kante + Versatz → frac-Anker + Randversatz. */
    private static void placeLunar(HudElement h, JsonObject o, ScaledResolution res) {
        // The anchor name is lower-cased and decides the horizontal fraction by its ending and the
        // vertical fraction by its start.
        String a = o.get("position").getAsString().toLowerCase(Locale.ROOT);
        float x = num(o, "x"), y = num(o, "y");
        int w = h.scaledWidth(false), hh = h.scaledHeight(false);
        final float fx, fy, ox, oy;
        // Pure left or right edges anchor at 0 or 1 and shift by half the width; for right the
        // offset is mirrored: x 5, width 40 gives ox -25.
        if (a.endsWith("left") && !a.contains("center")) { fx = 0; ox = x + w / 2f; }
        else if (a.endsWith("right") && !a.contains("center")) { fx = 1; ox = -x - w / 2f; }
        else if (a.endsWith("centerright")) { fx = 0.5F; ox = x + (a.startsWith("bottom") ? 91 : 0) + w / 2f; }
        else if (a.endsWith("centerleft")) { fx = 0.5F; ox = x + -(a.startsWith("bottom") ? 91 : 0) + -w / 2f; }
        else { fx = 0.5F; ox = x; }
        // Top keeps y; bottom subtracts the height (y -10, height 20 gives oy -30); anything else
        // is centred vertically.
        if (a.startsWith("top")) { fy = 0; oy = y; }
        else if (a.startsWith("bottom")) { fy = 1; oy = y - hh; }
        else { fy = 0.5F; oy = y - hh / 2f; }
        set(h, fx, fy, ox, oy);
    }

    private static void placeBadlion(HudElement h, JsonObject b) {
        // Without a quadrant the box is taken as top-left.
        String q = b.has("quadrant") ? b.get("quadrant").getAsString().toUpperCase(Locale.ROOT) : "TOP_LEFT";
        // Here the positions are already screen fractions and are passed on directly as fx and fy.
        float fx = num(b, "xPosition"), fy = num(b, "yPosition");
        int w = h.scaledWidth(false), hh = h.scaledHeight(false);
        final float ox, oy;
        // Offsets depend only on the quadrant: BOTTOM_RIGHT with width 40 and height 20 gives ox
        // -20, oy -20; top and centre columns get no shift.
        if (q.endsWith("LEFT")) { ox = w / 2f; } else if (q.endsWith("RIGHT")) { ox = -w / 2f; } else { ox = 0; }
        if (q.startsWith("BOTTOM")) { oy = -hh; } else if (q.startsWith("MIDDLE")) { oy = -hh / 2f; } else { oy = 0; }
        set(h, fx, fy, ox, oy);
    }

    private static void set(HudElement h, float fx, float fy, float ox, float oy) {
        // Fractions are clamped to 0..1, so 1.3 becomes 1, and the pixel offsets are rounded to
        // whole numbers.
        h.fx = Math.max(0, Math.min(1, fx));
        h.fy = Math.max(0, Math.min(1, fy));
        h.ox = Math.round(ox);
        h.oy = Math.round(oy);
    }
}
