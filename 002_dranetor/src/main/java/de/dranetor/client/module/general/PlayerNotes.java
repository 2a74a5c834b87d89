/*
 * Keeps free-text notes per player name in notes.json and announces them in chat once per world
 * when a noted player shows up in the tab list. The notes are loaded lazily into an
 * insertion-ordered map the first time any entry point calls load(). If the file exists but cannot
 * be read, the unreadable flag blocks every later save so the file is not overwritten with a
 * partial map. Notes are changed by setNote() or the /notiz command. Both remove case variants of
 * the name first, so each player has at most one entry.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** mod: Notizen zu einzelnen Spielern. Spielen die notierten Leute mit, meldet sich der Client
 * einmal mit der Notiz. */
public final class PlayerNotes extends Module {

    /**
     * This hidden setting holds the module's enabled state and is bound in init().
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * The map keeps insertion order, so the list shows notes in the order they were added. Keys
     * keep the spelling they were stored with.
     */
    private static final Map<String, String> notes = new LinkedHashMap<>();
    /**
     * loaded is set before reading, so a failed or partial read is never tried again during the
     * session.
     */
    private static boolean loaded;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;

    public PlayerNotes() { super("playernotes", "Spieler-Notizen",
            "/notiz <name> <text> – Notiz erscheint, wenn der Spieler wieder mitspielt.", Category.STATS); }
    @Override public String icon() { return "stats"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(new InfoSetting("list", "Notizen", () -> {
            load();
            List<String> out = new ArrayList<>();
            if (notes.isEmpty()) out.add("§7" + OriginalExtras.tr("Noch keine. Beispiel: /notiz Steve rusht immer links",
                    "None yet. Example: /notiz Steve always rushes left"));
            for (Map.Entry<String, String> e : notes.entrySet())
                out.add("§e" + e.getKey() + "§7: §f" + e.getValue());
            return out;
        }).boxed());
        SafeEvents.register(this);
    }

    private static File file() { return ClientConfig.dataFile("notes.json"); }
    static void load() {
        // A missing file leaves the map empty and does not set unreadable, so the first save
        // creates the file.
        if (loaded) return;
        loaded = true;
        try {
            if (file().isFile()) {
                JsonObject o = new JsonParser().parse(JsonFiles.read(file())).getAsJsonObject();
                // A value that getAsString rejects stops the read at that point. Entries already
                // read are kept, but the file is not written over.
                for (Map.Entry<String, JsonElement> e : o.entrySet()) notes.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) { unreadable = true; BwLog.LOG.warn("Spieler-Notizen konnten nicht gelesen werden", e); }
    }
    static void save() {
        // Each save writes the whole map. It is skipped while unreadable is set, so the changes
        // then live only in memory.
        if (unreadable) return;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : notes.entrySet()) o.addProperty(e.getKey(), e.getValue());
        try { JsonFiles.writeAtomic(file(), o.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Spieler-Notizen konnten nicht gespeichert werden", e); }
    }
    /**
     * This scans linearly and ignores case, because keys keep their original spelling. A null name
     * returns null, but only after load() has run.
     */
    public static String note(String name) {
        load();
        if (name == null) return null;
        for (Map.Entry<String, String> e : notes.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }
    public static void setNote(String name, String text) {
        load();
        /* vorhandene Notiz unabhaengig von Gross-/Kleinschreibung des Namens entfernen */
        for (String k : new ArrayList<>(notes.keySet())) if (k.equalsIgnoreCase(name)) notes.remove(k);
        // A null or blank text only deletes the note. Otherwise the trimmed text is stored under
        // the name as passed.
        if (text != null && !text.trim().isEmpty()) notes.put(name, text.trim());
        save();
    }

    /* ===== Meldung beim Erscheinen ===== */

    private Object world;
    /**
     * Holds lowercased names already announced in the current world and is cleared when the world
     * object changes.
     */
    private final Set<String> announced = new HashSet<>();

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // The check runs only at the end of a tick, while the module is on and a player and a
        // connection exist, and only every 40th tick of the player's tick counter.
        if (e.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null
                || mc.func_147114_u() == null || mc.field_71439_g.field_70173_aa % 40 != 0) return;
        // Worlds are compared by reference, so a new world instance lets every note be announced
        // again.
        if (mc.field_71441_e != world) { world = mc.field_71441_e; announced.clear(); }
        load();
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            String n = info.func_178845_a().getName();
            String note = note(n);
            // The note lookup comes first, so players without notes are never recorded. add()
            // returns false for names already in the set, which limits each name to one message
            // per world.
            if (note != null && announced.add(n.toLowerCase(Locale.ROOT)))
                OriginalExtras.chat("§8» §e✎ " + n + "§7: §f" + note);
        }
    }

    /** /notiz <name> <text> | /notiz <name> (loescht) */
    public static final class Command extends CommandBase {
        @Override public String func_71517_b() { return "notiz"; }
        @Override public List<String> func_71514_a() { return Collections.singletonList("note"); }
        @Override public String func_71518_a(ICommandSender sender) { return "/notiz <name> <text> | /notiz <name> (löschen)"; }
        /**
         * Any sender may use the command, and the permission level is 0.
         */
        @Override public boolean func_71519_b(ICommandSender sender) { return true; }
        @Override public int func_82362_a() { return 0; }

        @Override public void func_71515_b(ICommandSender sender, String[] args) {
            // The name must be 1 to 16 word characters. Otherwise only the usage hint is shown.
            if (args.length == 0 || !args[0].matches("\\w{1,16}")) {
                OriginalExtras.chat("§h/notiz <name> <text>"); return;
            }
            load();
            String key = args[0];
            for (String k : new ArrayList<>(notes.keySet())) if (k.equalsIgnoreCase(key)) notes.remove(k);
            // With only a name given, removing the note and saving deletes it.
            if (args.length == 1) { save(); OriginalExtras.chat("§8» §7" + OriginalExtras.tr("Notiz gelöscht: ", "Note deleted: ") + key); return; }
            // The words after the name are joined with single spaces and are not trimmed. "/notiz
            // Steve rusht immer links" stores "rusht immer links" under Steve.
            notes.put(key, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            save();
            OriginalExtras.chat("§8» §e✎ §7" + OriginalExtras.tr("Notiz gespeichert für ", "Note saved for ") + "§f" + key);
        }
    }
}
