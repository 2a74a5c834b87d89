/*
 * Stores one short free-text note per map name in mapnotes.json, read lazily once and rewritten
 * whole on each change. A client tick handler reads the "Map: " sidebar line, forgets the map when
 * the world object changes, and reacts to each newly seen map. It loads notes, refreshes the
 * settings field, posts the note to chat, and shows it on the HUD for 20 s. It can also ask
 * MapLexikon for a lobby button. The settings field edits the current map's note by exact name,
 * while note() and setNote() match names ignoring case. A failed read blocks all later saves so
 * the file is left untouched.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Short notes per map. */
public final class MapNotes extends Module {

    /**
     * Bound as the module's enabled state in init(); gates both the chat line and the HUD text for
     * notes.
     */
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Show the map lexicon button in the waiting lobby. */
    static final BoolSetting LEXIKON =
            new BoolSetting("lexikon", "Lexikon-Knopf in der Lobby", true);

    /**
     * Insertion order is kept, so the "all notes" box and the saved JSON list notes in the order
     * they were first added; keys keep the case they were stored with.
     */
    private static final Map<String, String> notes = new LinkedHashMap<>();
    /**
     * Set before reading, so a failed read is never retried and notes keeps whatever was parsed
     * before the error.
     */
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;
    /**
     * Null after each world change until a "Map: " sidebar line is seen.
     */
    private static String map;
    private TextSetting field;
    /**
     * Compared only by reference, to notice a new world instance.
     */
    private static Object world;
    /**
     * Time in milliseconds until which lines() returns the note for the HUD.
     */
    private static long showUntil;

    /** Map of the current waiting lobby, or null. */
    public static String currentMap() {
        return map;
    }

    public MapNotes() {
        super("mapnotes", "Karten-Notizen",
                "Eigene Notizen pro Karte, angezeigt beim Betreten", Category.WELT);
    }

    @Override
    public String icon() {
        return "world";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("map", "Aktuelle Karte", () -> Collections.singletonList(map == null
                ? "\u00a77" + MoreProModules.tr("Keine erkannt – in der Wartelobby steht sie in der Sidebar (Map: …)",
                        "None detected – the waiting lobby shows it in the sidebar (Map: …)")
                : "\u00a7f" + map)));
        field = new TextSetting("note", "Notiz für diese Karte",
                () -> map == null ? "" : notes.getOrDefault(map, ""), v -> {
                    if (map == null) return;
                    // Loading first matters because save() writes the whole map; saving before the
                    // file was read would drop the notes stored in it.
                    load();
                    if (v == null || v.trim().isEmpty()) notes.remove(map);
                    else notes.put(map, v.trim());
                    save();
                }).maxLength(120)
                .placeholder(MoreProModules.tr("z.B. Rush links, Gold oben",
                        "e.g. rush left, gold on top"));
        add(field.noSave().desc("Wird gespeichert und beim nächsten Mal auf dieser Karte angezeigt"));
        add(new InfoSetting("all", "Alle Notizen", MapNotes::all).boxed());
        add(LEXIKON.desc("Beim Betreten der Warte-Lobby: Knopf zum Karten-Lexikon dieser Map"));
        addHud(new TextHud("mapnotes", "Karten-Notizen", 0.5f, 0.12f,
                MapNotes::lines,
                () -> Collections.singletonList("\u00a7eLighthouse\u00a77: \u00a7fRush links, Gold oben"),
                ON::on,
                () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    private static File file() { return ClientConfig.dataFile("mapnotes.json"); }

    /**
     * Each JSON property must be a string; anything else throws and marks the file unreadable.
     */
    private static void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (file().isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    notes.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Karten-Notizen konnten nicht gelesen werden", e);
            unreadable = true;
        }
    }

    private static void save() {
        // Skipping the write keeps an unreadable file from being replaced by the partial in-memory
        // set; a failed write is only logged and notes stay in memory.
        if (unreadable) return;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : notes.entrySet()) o.addProperty(e.getKey(), e.getValue());
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Karten-Notizen konnten nicht gespeichert werden", e);
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs on one end-of-tick in 20, and only while a world and a player exist.
        if (event.phase != TickEvent.Phase.END || mc.field_71441_e == null
                || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 20 != 0) return;
        // A new world resets map, so joining the same map again re-posts its note.
        if (mc.field_71441_e != MapNotes.world) {
            MapNotes.world = mc.field_71441_e;
            map = null;
        }
        for (String l : Bedwars.sidebarLines(mc)) {
            if (!l.startsWith("Map: ")) continue;
            // Drops the 5-character "Map: " prefix: "Map: Lighthouse " gives "Lighthouse".
            String m = l.substring(5).trim();
            // An unchanged map is skipped, so each map triggers at most once per world.
            if (m.equals(map)) continue;
            map = m;
            load();
            field.syncDraft();
            // Exact-case lookup here, unlike note().
            if (ON.on() && notes.containsKey(m)) {
                showUntil = System.currentTimeMillis() + 20_000;
                MoreProModules.chat("\u00a7e" + m + "\u00a77: \u00a7f" + notes.get(m));
            }
            // lobbyButton de-duplicates by name on its own.
            if (LEXIKON.on()) MapLexikon.lobbyButton(m);
        }
    }

    /** Note for a map, matched ignoring case. */
    public static synchronized String note(String m) {
        load();
        for (Map.Entry<String, String> e : notes.entrySet())
            if (e.getKey().equalsIgnoreCase(m)) return e.getValue();
        return "";
    }

    /** Sets or clears a note for a map (same case-lenient matching). */
    public static synchronized void setNote(String m, String v) {
        load();
        String key = m;
        for (String k : notes.keySet()) if (k.equalsIgnoreCase(m)) key = k;
        if (v == null || v.trim().isEmpty()) notes.remove(key);
        else notes.put(key, v.trim().length() > 120 ? v.trim().substring(0, 120) : v.trim());
        save();
    }

    private static List<String> lines() {
        // Empty unless a map is known, the 20 s window is still open and an exact-key note exists.
        if (map == null || System.currentTimeMillis() > showUntil || !notes.containsKey(map))
            return Collections.emptyList();
        return Collections.singletonList("\u00a7e" + map + "\u00a77: \u00a7f" + notes.get(map));
    }

    private static List<String> all() {
        load();
        List<String> out = new ArrayList<>();
        // Shows a placeholder line instead of an empty box.
        if (notes.isEmpty())
            out.add("\u00a77" + MoreProModules.tr("Noch keine Notizen.", "No notes yet."));
        for (Map.Entry<String, String> e : notes.entrySet())
            out.add("\u00a7e" + e.getKey() + "\u00a77: \u00a7f" + e.getValue());
        return out;
    }
}
