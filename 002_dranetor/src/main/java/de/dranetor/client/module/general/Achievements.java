/*
 * Awards badges for finished rounds taken from NewHelp.history(). Every 20 player ticks the client
 * tick handler checks the history. On the first pass it goes through every stored round and adds
 * unlocks without announcing them; after that it checks only newly appended rounds and announces
 * each unlock in chat, with an optional sound. Each Def pairs an id and its texts with a Rule.
 * Unlocks map the id to the unlock time in milliseconds; they are loaded once, on demand, and
 * written back after any change.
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
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Unlock-achievements for finished rounds ("first win", "3 finals in one round", …).
 * Reads new rounds from the round history and stores the unlocks locally; a one-shot chat line
 * plus an optional sound when something is unlocked.
 */
public final class Achievements extends Module {
    /**
     * Hidden setting that stores the module's enabled state through bindEnabled.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Ton beim Freischalten", true);

    private static final class Def {
        final String id, name, desc;
        final Rule rule;

        Def(String id, String name, String desc, Rule rule) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.rule = rule;
        }
    }

    /**
     * last is the round under test and all is the history up to and including it, so streaks and
     * totals are judged as they stood at that round.
     */
    private interface Rule {
        boolean test(JsonObject last, List<JsonObject> all);
    }

    private static final List<Def> DEFS = new ArrayList<>();
    /**
     * Insertion order is kept, so the saved file lists unlocks in the order they were earned.
     */
    private static final Map<String, Long> UNLOCKED = new LinkedHashMap<>();
    private static boolean loaded;
    /** Set when file() exists but cannot be read; save() then leaves it as it is. */
    private static boolean unreadable;
    /**
     * -1 until the first tick; after that, the number of history rounds already checked.
     */
    private int seen = -1;

    static {
        // Ids are the keys in the saved file; an id renamed here leaves its old key counted in
        // UNLOCKED but never matched to a Def.
        define("win1", "Erster Sieg", "Gewinne eine Runde", (l, a) -> NewHelp.won(l));
        define("fin3", "Final-Jäger", "3 Final Kills in einer Runde", (l, a) -> NewHelp.i(l, "f") >= 3);
        define("fin6", "Abräumer", "6 Final Kills in einer Runde", (l, a) -> NewHelp.i(l, "f") >= 6);
        define("kill10", "Kampfmaschine", "10 Kills in einer Runde", (l, a) -> NewHelp.i(l, "k") >= 10);
        define("bed2", "Bettenjäger", "2 Betten in einer Runde", (l, a) -> NewHelp.i(l, "b") >= 2);
        define("bed4", "Bettenzerstörer", "4 Betten in einer Runde", (l, a) -> NewHelp.i(l, "b") >= 4);
        define("flawless", "Unberührbar", "Gewinne ohne einen einzigen Tod",
                (l, a) -> NewHelp.won(l) && NewHelp.i(l, "d") == 0);
        // With the value in seconds, 480 is eight minutes; requiring more than 0 excludes rounds
        // with no recorded duration.
        define("speed", "Speedrun", "Gewinne in unter 8 Minuten",
                (l, a) -> NewHelp.won(l) && NewHelp.i(l, "s") > 0 && NewHelp.i(l, "s") < 480);
        define("marathon", "Marathon", "Eine Runde, die über 25 Minuten dauert",
                (l, a) -> NewHelp.i(l, "s") >= 1500);
        define("streak3", "Lauf", "3 Siege in Folge", (l, a) -> streak(a) >= 3);
        define("streak5", "Nicht zu stoppen", "5 Siege in Folge", (l, a) -> streak(a) >= 5);
        define("streak10", "Legende", "10 Siege in Folge", (l, a) -> streak(a) >= 10);
        define("rounds50", "Stammgast", "50 Runden gespielt", (l, a) -> a.size() >= 50);
        define("rounds250", "Veteran", "250 Runden gespielt", (l, a) -> a.size() >= 250);
        define("fin100", "Hundert Finals", "100 Final Kills insgesamt", (l, a) -> sum(a, "f") >= 100);
        define("bed50", "Bett-Albtraum", "50 Betten insgesamt", (l, a) -> sum(a, "b") >= 50);
        define("night", "Nachteule", "Eine Runde zwischen 0 und 5 Uhr gewonnen",
                (l, a) -> NewHelp.won(l) && hour(l) < 5);
        define("comeback", "Comeback", "Gewinne nach mindestens 3 Toden",
                (l, a) -> NewHelp.won(l) && NewHelp.i(l, "d") >= 3);
    }

    private static void define(String id, String name, String desc, Rule rule) {
        DEFS.add(new Def(id, name, desc, rule));
    }

    /**
     * Counts back from the newest round until the first one not won; example: W, L, W, W gives 2.
     */
    private static int streak(List<JsonObject> all) {
        int n = 0;
        for (int i = all.size() - 1; i >= 0 && NewHelp.won(all.get(i)); i--) n++;
        return n;
    }

    private static int sum(List<JsonObject> all, String k) {
        int n = 0;
        for (JsonObject o : all) n += NewHelp.i(o, k);
        return n;
    }

    /**
     * Uses the default time zone; a round without t is read at time 0.
     */
    private static int hour(JsonObject o) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(o.has("t") ? o.get("t").getAsLong() : 0L);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public Achievements() {
        super("achievements", "Runden-Abzeichen", "Abzeichen für besondere Runden, z.B. Sieg ohne Tod",
                Category.FORTSCHRITT);
    }

    @Override public String icon() { return "trophy"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND);
        add(new InfoSetting("list", "Erfolge", () -> {
            load();
            List<String> out = new ArrayList<>();
            out.add("§7" + UNLOCKED.size() + " / " + DEFS.size() + OriginalExtras.tr(" freigeschaltet", " unlocked"));
            for (Def def : DEFS) {
                boolean ok = UNLOCKED.containsKey(def.id);
                out.add((ok ? "§g✔ §f" : "§8✘ §7") + OriginalExtras.tr(def.name, def.name) + " §8– " + (ok ? "§7" : "§8") + def.desc);
            }
            return out;
        }).boxed());
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once every 20 ticks of the player's tick counter and only while a player exists.
        if (event.phase != TickEvent.Phase.END || !ON.on() || mc.field_71439_g == null || mc.field_71439_g.field_70173_aa % 20 != 0) return;
        List<JsonObject> h = NewHelp.history();
        if (seen < 0) { // first observation: backfill silently
            seen = h.size();
            load();
            boolean changed = false;
            // Uses |= so every round is checked even after an earlier one changed something; each
            // round gets its own prefix as all.
            for (int i = 0; i < h.size(); i++) changed |= check(h.get(i), h.subList(0, i + 1), false);
            if (changed) save();
            return;
        }
        // If the history shrinks, seen keeps the larger count, so rounds are checked again only
        // once the list grows past it.
        if (h.size() > seen) {
            // Saves after each round that unlocked something, not once per batch.
            for (int i = seen; i < h.size(); i++) if (check(h.get(i), h.subList(0, i + 1), true)) save();
            seen = h.size();
        }
    }

    private boolean check(JsonObject last, List<JsonObject> all, boolean announce) {
        boolean changed = false;
        for (Def def : DEFS) {
            if (UNLOCKED.containsKey(def.id)) continue;
            boolean ok;
            // A rule that throws, for example on a missing or malformed field, counts as not met,
            // and the other rules still run.
            try { ok = def.rule.test(last, all); } catch (RuntimeException ex) { ok = false; }
            if (ok) {
                // Stores the time of unlocking, not the time the round was played.
                UNLOCKED.put(def.id, System.currentTimeMillis());
                changed = true;
                if (announce) {
                    OriginalExtras.chat("§8» §6§l✦ " + OriginalExtras.tr("Erfolg freigeschaltet: ", "Achievement unlocked: ") + "§e§l" + def.name
                            + " §7– " + def.desc + " §8(" + UNLOCKED.size() + "/" + DEFS.size() + ")");
                    if (SOUND.on()) NewHelp.sound("random.levelup", 0.8f);
                }
            }
        }
        return changed;
    }

    /** How many achievements are unlocked out of the total. */
    static int unlockedCount() { load(); return UNLOCKED.size(); }
    static int total() { return DEFS.size(); }

    private static File file() {
        return ClientConfig.dataFile("erfolge-klassisch.json");
    }

    private static synchronized void load() {
        // Set before reading, so a failed read is not retried and the session starts with whatever
        // was parsed so far; an unreadable file() is never written over.
        if (loaded) return;
        loaded = true;
        // On failure, entries parsed before the error stay in UNLOCKED; unreadable is set only
        // when the primary file exists.
        try {
            // Reads the older erfolge.json only while the primary file is missing; save() always
            // writes the primary file.
            File f = file().isFile() ? file() : ClientConfig.dataFile("erfolge.json");
            if (f.isFile())
                for (Map.Entry<String, JsonElement> en : new JsonParser()
                        .parse(JsonFiles.read(f)).getAsJsonObject().entrySet()) {
                    JsonElement v = en.getValue();
                    // Keeps only numeric values; other entries are dropped and disappear on the
                    // next save.
                    if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                        UNLOCKED.put(en.getKey(), v.getAsLong());
                }
        } catch (Exception ex) { unreadable = file().isFile(); BwLog.LOG.warn("Erfolge nicht lesbar: " + ex); }
    }

    private static synchronized void save() {
        // Unlocks earned in this session then stay only in memory.
        if (unreadable) return;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Long> en : UNLOCKED.entrySet()) o.addProperty(en.getKey(), en.getValue());
        try {
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception ex) { BwLog.LOG.warn("Erfolge nicht gespeichert", ex); }
    }
}
