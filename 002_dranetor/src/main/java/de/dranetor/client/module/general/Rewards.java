/*
 * Maps achievements to rewards and keeps the player's equipped reward for each type. Reward
 * definitions are read once from a bundled JSON resource into an insertion-ordered map keyed by
 * achievement id, and lookups such as forAchievement and ofType trigger that load. Equipment lives
 * in a per-user JSON file, loaded lazily into a shared object whose "equip" member maps a type key
 * to an achievement id. equip, restoreCloudEquipment and debugReset change that object and write
 * it back. Announcements and the one-time retroactive summary build clickable chat messages whose
 * commands lead back into equip.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.ExclusiveThemes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Ordnet Erfolgen Belohnungen zu und verwaltet deren Ausruestung.
 * Themes schaltet {@link #equip} direkt an.
 */
public final class Rewards {

    private Rewards() {}

    /**
     * Picks the English or German text by the current client language; both strings are built by
     * the caller before the choice is made.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    // === Typen === //

    /** Kategorien der Sammlung (Key, Name, Englischer Name). */
    public static final String[][] TYPES = {
        {"titel",     "Titel",       "Titles"},
        {"theme",     "Themes",      "Themes"},
        {"ascy_hut",  "Ascy: Hüte",        "Ascy: hats"},
        {"ascy_ring", "Ascy: Ringe",       "Ascy: rings"},
        {"ascy_mond", "Ascy: Monde",       "Ascy: moons"},
        {"ascy_antenne","Ascy: Antennen",  "Ascy: antennas"},
        {"ascy_spur", "Ascy: Spuren",      "Ascy: trails"},
        {"ascy_skin", "Ascy: Skins",       "Ascy: skins"},
        {"ascy_emote","Ascy: Emotes",      "Ascy: emotes"},
        {"cape",      "Capes",       "Capes"},
        {"effekt_kill", "Kill-Effekte", "Kill effects"},
        {"effekt_final", "Final-Effekte", "Final effects"},
        {"effekt_bett","Bett-Effekte",   "Bed effects"},
        {"sieg_feier","Sieg-Feiern",     "Victory celebrations"},
        {"banner",    "Banner",      "Banners"},
        {"rahmen",    "Rahmen",      "Frames"},
        {"sound",     "Sound-Pakete", "Sound packs"},
        {"fadenkreuz","Fadenkreuze", "Crosshairs"},
        {"ladebild",  "Ladebilder",  "Loading screens"}
    };

    /** Sind Ausruesten UND Wirkung schon real? (false → „bald“) */
    static final Set<String> LIVE = new HashSet<>(Arrays.asList(
            "titel", "theme", "banner", "rahmen", "ascy_hut", "ascy_ring", "ascy_mond",
            "ascy_antenne", "ascy_spur", "ascy_skin", "ascy_emote", "cape", "effekt_kill",
            "effekt_final", "effekt_bett", "sieg_feier", "sound", "fadenkreuz", "ladebild"));

    // === Daten === //

    /** Ein Belohnungs-Eintrag (zweisprachig, wie die Erfolge). */
    public static final class Reward {
        /**
         * Read from "erfolg"; it also serves as the reward id, so the map in ALL holds at most one
         * reward per achievement.
         */
        public final String achievement; // Erfolgs-Key
        public final String type;
        final String nameDe, nameEn, descDe, descEn;
        public final boolean secret;

        /**
         * "erfolg" and "typ" are required: a missing one makes o.get return null and the call
         * throw, which aborts the load in all(). The "geheim" and "verdeckt" flags default to
         * false when absent.
         */
        Reward(JsonObject o) {
            achievement = o.get("erfolg").getAsString();
            type = o.get("typ").getAsString();
            secret = o.has("geheim") && o.get("geheim").getAsBoolean();
            boolean hidden = o.has("verdeckt") && o.get("verdeckt").getAsBoolean();
            nameDe = text(o, "name_de", hidden);
            nameEn = text(o, "name_en", hidden);
            descDe = text(o, "beschreibung_de", hidden);
            descEn = text(o, "beschreibung_en", hidden);
        }

        /**
         * Missing keys yield an empty string; only non-empty texts of a "verdeckt" entry are
         * passed through Erfolge.reveal, so an empty value stays empty.
         */
        private static String text(JsonObject o, String key, boolean hidden) {
            String s = o.has(key) ? o.get(key).getAsString() : "";
            return hidden && !s.isEmpty() ? Erfolge.reveal(s) : s;
        }

        public String id() { return achievement; }
        public String name() { return Lang.english() ? nameEn : nameDe; }
        public String desc() { return Lang.english() ? descEn : descDe; }

        /** Der freizuschaltende Erfolg (Bedingung fuer Vergabe + Ausruesten). */
        public Erfolge.Def source() {
            // Linear search over all achievements; null when the key names none, which makes
            // unlocked() false.
            for (Erfolge.Def d : Erfolge.all()) if (d.id.equals(achievement)) return d;
            return null;
        }
        /**
         * Counts as unlocked only if the source achievement exists and Erfolge reports it
         * unlocked, so a reward whose achievement is unknown never counts.
         */
        public boolean unlocked() {
            Erfolge.Def d = source();
            return d != null && Erfolge.unlocked(d);
        }
    }

    /**
     * Keyed by achievement id; a duplicate id in the resource replaces the earlier value but keeps
     * its original position, because LinkedHashMap keeps insertion order on a repeated put.
     */
    private static final Map<String, Reward> ALL = new LinkedHashMap<>();

    /**
     * Loads lazily under the class lock and returns a fresh copy, so callers may change the list
     * without touching the map.
     */
    public static synchronized List<Reward> all() {
        if (ALL.isEmpty()) {
            // A missing resource gives a null stream, so the reader throws and the catch logs it;
            // with the map still empty the next call tries again. Entries added before a failure
            // stay, and a non-empty map stops further attempts.
            try (InputStream in = Rewards.class.getResourceAsStream("/assets/bwclient/erfolge/belohnungen.json")) {
                JsonObject root = new JsonParser().parse(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : root.getAsJsonArray("belohnungen")) {
                    Reward r = new Reward(e.getAsJsonObject());
                    ALL.put(r.id(), r);
                }
            } catch (Exception e) {
                BwLog.LOG.warn("Belohnungen nicht geladen: " + e);
            }
        }
        return new ArrayList<>(ALL.values());
    }

    /**
     * Loads on first use; returns null for any key without an entry, including the empty string
     * that equipped() returns for an empty slot.
     */
    public static Reward forAchievement(String achievementKey) {
        if (ALL.isEmpty()) all();
        return ALL.get(achievementKey);
    }

    /**
     * Filters the copy from all() by exact type key and keeps resource order.
     */
    public static List<Reward> ofType(String type) {
        List<Reward> out = new ArrayList<>();
        for (Reward r : all()) if (r.type.equals(type)) out.add(r);
        return out;
    }

    /**
     * Falls back to the raw key for a type that is not in TYPES.
     */
    public static String typeName(String type) {
        for (String[] t : TYPES) if (t[0].equals(type)) return Lang.english() ? t[2] : t[1];
        return type;
    }

    /**
     * In announce, membership decides whether the equip link targets the reward or only the title.
     */
    public static boolean live(String type) { return LIVE.contains(type); }

    // === Zustand (Ausruestung, in der Datei) === //

    private static File file() { return ClientConfig.dataFile("belohnungen.json"); }

    /**
     * Cached file contents, null until data() first runs; readers and writers in this class go
     * through data(), which guarantees the "equip" member.
     */
    private static JsonObject data;
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;

    private static synchronized JsonObject data() {
        if (data == null) {
            try {
                File f = file();
                // A missing, unreadable or malformed file becomes an empty object. An unreadable
                // file is never written over by save().
                data = f.isFile() ? new JsonParser().parse(
                        new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception e) { data = new JsonObject(); unreadable = true; }
            // Ensures the "equip" object that equipped() and equip() read without a null check.
            if (!data.has("equip")) data.add("equip", new JsonObject());
        }
        return data;
    }

    private static synchronized void save() {
        if (unreadable) return;
        // Write errors are only logged; the in-memory state keeps the change and differs from the
        // file until a later save succeeds.
        try { Files.write(file().toPath(), data().toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { BwLog.LOG.warn("Belohnungen nicht gespeichert", e); }
    }

    /**
     * Exports the raw equipped ids in TYPES order, leaving out empty slots and types not listed in
     * TYPES; unlock state is not checked, so a locked reward that is still equipped is exported
     * too.
     */
    static synchronized JsonObject cloudEquipment() {
        JsonObject equipment = new JsonObject();
        for (String[] type : TYPES) {
            String id = equipped(type[0]);
            if (!id.isEmpty()) equipment.addProperty(type[0], id);
        }
        return equipment;
    }

    /**
     * Replaces the whole equip object with the accepted entries, so a type missing from the input
     * ends up unequipped. A title is accepted when any achievement has that id, unlocked or not;
     * every other type needs a reward whose own type matches the key.
     */
    static synchronized void restoreCloudEquipment(JsonObject equipment) throws IOException {
        JsonObject accepted = new JsonObject();
        for (String[] type : TYPES) {
            if (!equipment.has(type[0])) continue;
            String id = equipment.get(type[0]).getAsString();
            Reward reward = forAchievement(id);
            boolean valid = "titel".equals(type[0])
                    ? Erfolge.all().stream().anyMatch(achievement -> achievement.id.equals(id))
                    : reward != null && type[0].equals(reward.type);
            if (valid) accepted.addProperty(type[0], id);
        }
        JsonObject current = data();
        // Deep copy through a JSON round trip: other members such as the "retro" marker are kept,
        // and the cached object stays untouched until the write has succeeded.
        JsonObject next = new JsonParser().parse(current.toString()).getAsJsonObject();
        next.add("equip", accepted);
        // If the atomic write throws, the IOException leaves data and unreadable unchanged; after
        // success the file is known to be readable, so unreadable is cleared.
        JsonFiles.writeAtomic(file(), next.toString());
        data = next;
        unreadable = false;
    }

    /** Ausgeruestete Belohnung je Typ (leer: keine). */
    public static synchronized String equipped(String type) {
        JsonObject e = data().getAsJsonObject("equip");
        return e.has(type) ? e.get(type).getAsString() : "";
    }

    /** Eine getragene Belohnung zaehlt nur, solange sie tatsaechlich freigeschaltet ist. */
    public static String active(String type) {
        // Example: a cape slot holding an id whose reward is of type banner, or whose achievement
        // is still locked, yields "" even though equipped() returns the id.
        String id = equipped(type);
        Reward r = forAchievement(id);
        return r != null && type.equals(r.type) && r.unlocked() ? id : "";
    }

    /** Ruestet aus (kein Wert) oder an – nur Freigeschaltetes. */
    public static synchronized boolean equip(String type, String id) {
        // An empty id means take off and always passes. Titles check the achievement directly;
        // other types need an unlocked reward whose type equals the slot.
        boolean ok = id.isEmpty() || (type.equals("titel")
                ? titleUnlocked(id) : forAchievement(id) != null
                && forAchievement(id).unlocked() && forAchievement(id).type.equals(type));
        if (!ok) return false;
        // Theme ausruesten setzt das Theme auch direkt.
        if (type.equals("theme") && !id.isEmpty()) {
            // Runs before the slot check below, so it also fires when the theme already in the
            // slot is chosen again.
            ExclusiveThemes.applyFor(id);
        }
        JsonObject e = data().getAsJsonObject("equip");
        // Equipping the id already in the slot falls into the else branch and removes it, so
        // calling equip twice with the same id takes it off again.
        if (!id.isEmpty() && !id.equals(equipped(type))) {
            // Frisch ausgeruestet: Modul anschalten, sonst sieht man nichts.
            e.addProperty(type, id);
            // Records whether a module switch changed, so ClientConfig is saved once after all
            // checks. A cape always sets it; the other types set it only when their module was
            // off.
            boolean fresh = false;
            if (type.equals("cape")) {
                // A newly worn cape clears the purchased cape slot, switches capes and their model
                // part on and notifies SharedCosmetics.
                CosmeticPurchases.clearSlot("capes");
                Capes.ON.set(true);
                Capes.modelPart(true);
                fresh = true;
                SharedCosmetics.changed();
            }
            if (type.startsWith("effekt_") && !KillEffects.ON.on()) {
                KillEffects.ON.set(true);
                fresh = true;
            }
            if (type.equals("sieg_feier") && !VictoryParty.ON.on()) {
                VictoryParty.ON.set(true);
                fresh = true;
            }
            if (type.equals("fadenkreuz") && !Crosshair.ON.on()) {
                Crosshair.ON.set(true);
                fresh = true;
            }
            if (fresh) ClientConfig.save();
        }
        else {
            // Reached for an empty id and for a repeat of the current id; for capes the model part
            // is switched off and the config saved.
            e.remove(type);
            // Cape ausziehen = Model-Part aus
            if (type.equals("cape")) { CosmeticPurchases.clearSlot("capes"); Capes.modelPart(false);
                ClientConfig.save(); SharedCosmetics.changed(); }
        }
        // Persists the equip change; while the file is marked unreadable nothing is written and
        // the change lasts only for this session.
        save();
        return true;
    }

    /**
     * False when no achievement has the id.
     */
    private static boolean titleUnlocked(String achievementId) {
        for (Erfolge.Def d : Erfolge.all())
            if (d.id.equals(achievementId)) return Erfolge.unlocked(d);
        return false;
    }

    /** Titel des ausgeruesteten, freigeschalteten Erfolgs (leer: keiner). */
    public static String title() {
        // Returns the title only while the equipped achievement exists and is unlocked; otherwise
        // it returns "" without clearing the slot.
        String id = equipped("titel");
        if (id.isEmpty()) return "";
        for (Erfolge.Def d : Erfolge.all())
            if (d.id.equals(id) && Erfolge.unlocked(d)) return d.title();
        return "";
    }

    // === Vergabe === //

    /** Callback des Erfolge-Hooks: Chat-Meldung mit „Ausruesten“-Klick. */
    static void announce(Erfolge.Def d) {
        // Looked up before the lambda, on the caller's thread; r is null when the achievement has
        // no reward, and then only the title is shown.
        Reward r = forAchievement(d.id);
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            // With no player field set the message is dropped, not queued.
            if (mc.field_71439_g == null) return;
            ChatComponentText msg = SignalText.component("§8» §6["
                    + tr("Belohnung", "Reward") + "] §f"
                    + (r == null ? tr("Titel „", "Title “") + d.title() + tr("“", "”")
                    : r.name() + " §7+ " + tr("Titel „", "title “")
                    + d.title() + tr("“", "”")) + " ");
            // „Ausruesten“-Knopf + Zur-Sammlung-Link
            ChatComponentText eq = SignalText.component("§g[" + tr("Ausrüsten", "Equip") + "]");
            // wirkend → die Belohnung anziehen; sonst den Titel
            String cmd = (r != null && live(r.type))
                    ? "/client belohnung " + r.type + " " + r.id()
                    : "/client belohnung titel " + d.id;
            // The click runs the chosen /client belohnung command, which carries the slot and id
            // to equip.
            eq.func_150255_a(new ChatStyle()
                    .func_150241_a(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND, cmd))
                    .func_150209_a(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            SignalText.component(tr("Klick zum Ausrüsten", "Click to equip")))));
            msg.func_150257_a(eq);
            ChatComponentText open = SignalText.component(" §b[" + tr("Sammlung", "Collection") + "]");
            open.func_150255_a(new ChatStyle()
                    .func_150241_a(new ClickEvent(
                            ClickEvent.Action.RUN_COMMAND, "/client sammlung")));
            msg.func_150257_a(open);
            mc.field_71439_g.func_145747_a(msg);
        });
    }

    /** Anzahl der Belohnungen, die noch im Spiel gemeldet werden sollen. */
    static volatile int pendingRetro;

    /**
     * Einmalig (Marker in der Datei): meldet rueckwirkend alle bereits verdienten
     * Belohnungen in einer Zusammenfassung statt einzeln je Erfolg.
     */
    public static synchronized void grantRetroactive() {
        // The "retro" member in the data file is the once-only marker; any stored value counts.
        if (data().has("retro")) return;
        int n = 0;
        // Counts unlocked rewards; the message reports this same number both as rewards and as
        // titles.
        for (Reward r : all()) if (r.unlocked()) n++;
        data().addProperty("retro", System.currentTimeMillis());
        save(); // Marker zuerst: auch bei 0 ist „geprueft“ erledigt
        // Example: with 3 unlocked rewards the toast reads "You got 3 rewards!"; with 0 nothing is
        // shown, but the marker stays.
        if (n == 0) return;
        int got = n;
        Minecraft.func_71410_x().func_152344_a(() -> {
            ToastHud.notice(tr(
                    "Du hast " + got + " Belohnungen bekommen!",
                    "You got " + got + " rewards!"), 0xFFF2C14E);
            Minecraft mc = Minecraft.func_71410_x();
            // Without a player only pendingRetro is set; the toast has been shown either way.
            if (mc.field_71439_g != null) {
                ChatComponentText msg = SignalText.component("§8» §6["
                        + tr("Belohnung", "Reward") + "] §f"
                        + tr("Für deine bisherigen Erfolge hast du " + got
                        + " Belohnungen und " + got + " Titel bekommen. ",
                        "For your achievements so far you got " + got
                        + " rewards and " + got + " titles. "));
                ChatComponentText open = SignalText.component(
                        "§b[" + tr("Sammlung öffnen", "Open collection") + "]");
                open.func_150255_a(new ChatStyle().func_150241_a(
                        new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND, "/client sammlung")));
                msg.func_150257_a(open);
                mc.field_71439_g.func_145747_a(msg);
            }
            else pendingRetro = got; // noch kein Spieler: spaeter melden
        });
    }

    // === Anzeige-Helfer === //

    /** Freigeschaltet je Typ. */
    public static int unlockedCount(String type) {
        int n = 0;
        // Titles are counted over all achievements, since each one supplies a title; other types
        // count their unlocked rewards.
        if (type.equals("titel")) {
            for (Erfolge.Def d : Erfolge.all()) if (Erfolge.unlocked(d)) n++;
            return n;
        }
        for (Reward r : ofType(type)) if (r.unlocked()) n++;
        return n;
    }

    public static int total(String type) {
        // Same split as unlockedCount: achievements for titles, rewards of the type otherwise.
        return type.equals("titel") ? Erfolge.all().size() : ofType(type).size();
    }

    /** Testhilfe: setzt Belohnungsdaten und Marker zurueck. */
    public static synchronized void debugReset() {
        // Drops the retro marker and all equipment; clearing unreadable lets save() overwrite even
        // a file that could not be read. The loaded reward definitions stay.
        data = new JsonObject();
        data.add("equip", new JsonObject());
        unreadable = false;
        save();
    }

    /** Je Typ der Freigeschaltet-Stand (freigeschaltet/gesamt). */
    static JsonArray debugTypes() {
        JsonArray a = new JsonArray();
        for (String[] t : TYPES)
            a.add(new JsonPrimitive(t[0] + "=" + unlockedCount(t[0]) + "/" + total(t[0])));
        return a;
    }
}
