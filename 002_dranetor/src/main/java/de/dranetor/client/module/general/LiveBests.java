/*
 * Tracks five values per BedWars round and compares them with records kept in a JSON data file:
 * armour time, sword time, first kill time, kills and final kills. The tick handler samples on
 * every tenth client tick. It resets its arrays when RoundStats reports a new round start, fills
 * now[] from the player's gear and from RoundSummary, and writes any new record to the file at
 * once. beaten[] marks the values that set a record this round. lines() renders both arrays for
 * the HUD and hides them once the round start no longer matches. best() loads the file lazily and
 * caches it in a static field that all of these share.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Bestwerte live: Rüstungszeit, Steinschwert-Zeit, erster Kill, Kills und Final Kills pro Runde neben dem Rekord. */
public final class LiveBests extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting VOICE = new BoolSetting("voice", "Jarvis sagt es an", true);

    /** Keys, Anzeige, ist Zeit (true) oder Zählwert (false). */
    private static final Object[][] KEYS = {
            {"armor", "Kettenrüstung", true},
            {"sword", "Steinschwert", true},
            {"firstKill", "Erster Kill", true},
            {"kills", "Kills", false},
            {"finals", "Final Kills", false}};

    /**
     * Null until best() first runs, and null again after debug(), which forces a fresh read of the
     * file.
     */
    private static JsonObject best; // bestwerte.json, Key → Zahl
    /** Set when the file exists but cannot be read; save() then leaves the file as it is. */
    private static boolean unreadable;
    /**
     * Indexed like KEYS; times are seconds since the round start, counts are the raw kill numbers.
     */
    private static final double[] now = new double[KEYS.length]; // -1 = nicht erreicht
    /**
     * True once value k has set a record in this round; it blocks a second notice for the same key
     * and turns the line's record suffix into a star.
     */
    private static final boolean[] beaten = new boolean[KEYS.length];
    /**
     * Start time in ms of the round that now[] belongs to, copied from RoundStats; -1 until the
     * first in-game sample.
     */
    private static long roundStart = -1;

    public LiveBests() {
        super("livebests", "Bestwerte live",
                "Deine Zeiten und Kills dieser Runde neben deinem Rekord – mit Meldung bei neuem Bestwert",
                Category.HUD);
    }

    @Override
    public String icon() {
        return "star";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(VOICE.desc("Neuer Bestwert als kurze Sprachansage (Jarvis-Stimme)"));
        // Registers lines() as the live content and a second supplier with fixed sample lines,
        // shown while ON is set.
        addHud(new TextHud("livebests", "Bestwerte live", 0.86f, 0.42f, LiveBests::lines,
                () -> Arrays.asList("§7Kettenrüstung §f1:10 §8(Rekord 0:58)",
                        "§7Erster Kill §g0:51 §8(Rekord 1:04) ★",
                        "§7Kills §f3 §8(Rekord 14)"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    private static File file() {
        return ClientConfig.dataFile("bestwerte.json");
    }

    /**
     * A missing file, unreadable bytes or JSON that is not an object all give an empty object.
     * An existing file that cannot be read is never written back.
     */
    private static JsonObject best() {
        if (best == null) {
            best = new JsonObject();
            File f = file();
            // Without a file, best stays an empty object and unreadable stays false, so the first
            // record creates the file.
            if (f.isFile()) {
                try {
                    best = new JsonParser()
                            .parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                } catch (Exception ignored) {
                    best = new JsonObject();
                    // From here on the session keeps its records in memory only, and save() never
                    // overwrites the file that failed to parse.
                    unreadable = true;
                }
            }
        }
        return best;
    }

    private static void save() {
        if (unreadable) return;
        try {
            // Writes the whole record object on every call; write errors are dropped, so records
            // then live only in memory.
            Files.write(file().toPath(), best().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /** Werte lesbar: Zeiten als m:ss, Zählwerte als Zahl. */
    private static String fmt(int k, double v) {
        // A negative value marks one that has not been reached yet.
        if (v < 0) return "–";
        if ((boolean) KEYS[k][2]) {
            // Example: 70.4 seconds rounds to 70 and prints as 1:10, and 58 prints as 0:58.
            int s = (int) Math.round(v);
            return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
        }
        // Counts are truncated to int, so 3.0 prints as 3.
        return String.valueOf((int) v);
    }

    // ---------------- Tick ----------------

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs only in the END phase and only when the player's tick count is a multiple of 10, so
        // values are sampled about twice a second and times are accurate to that step.
        if (e.phase != TickEvent.Phase.END || !ON.on()
                || mc.field_71439_g == null
                || mc.field_71439_g.field_70173_aa % 10 != 0) return;
        long st = BedwarsModules.RoundStats.INSTANCE.start;
        // A missing round start, being outside a game, or a running BedwarsSim all skip the tick,
        // so simulated rounds never touch the records.
        if (st <= 0 || !Bedwars.inGame(mc) || BedwarsSim.running()) return;
        // A changed start value means a new round: every value goes back to unreached and every
        // key can set a record again.
        if (st != roundStart) {
            roundStart = st;
            Arrays.fill(now, -1);
            Arrays.fill(beaten, false);
        }
        // Seconds since the round start, used for every time value set in this tick.
        double t = (System.currentTimeMillis() - st) / 1000.0;

        // Rüstungs-/Schwert-Zeiten aus der Ausrüstung des Spielers
        int g = Replay3D.gear(mc.field_71439_g);
        // The low three bits of gear() hold the armour level and the next three hold the sword
        // level; the first sample at level 2 or more fixes the time, and later samples keep it.
        if (now[0] < 0 && (g & 7) >= 2) now[0] = t;
        if (now[1] < 0 && ((g >> 3) & 7) >= 2) now[1] = t;
        // Kills/Finals leben in RoundSummary – die Quelle lesen wir mit, wenn sie läuft
        int[] c = RoundSummary.current();
        // Without a RoundSummary source the kill values keep their last numbers.
        if (c != null) {
            if (now[2] < 0 && c[0] > 0) now[2] = t; // erster Kill = erster Kill-Anstieg
            now[3] = c[0];
            now[4] = c[1];
        }

        // Bestwerte prüfen; Zählwerte erst ab dem ersten Punkt
        for (int k = 0; k < KEYS.length; k++) {
            // Skips unreached values, keys already beaten and counts still at zero, so an empty
            // kill count never becomes a record.
            if (now[k] < 0 || beaten[k] || (!(boolean) KEYS[k][2] && now[k] == 0)) continue;
            String key = (String) KEYS[k][0];
            boolean lower = (boolean) KEYS[k][2];
            boolean has = best().has(key);
            // For times a lower value wins and for counts a higher one; a key missing from the
            // file always counts as a record.
            double b = has ? best().get(key).getAsDouble() : 0;
            // Example: with an armour record of 58, a time of 70 fails 70 < 58 and is no record,
            // while 50 passes and 50 is stored.
            if (!has || (lower ? now[k] < b : now[k] > b)) {
                beaten[k] = true; // pro Runde nur einmal melden
                best().addProperty(key, now[k]);
                save();
                if (has) { // einen vorhandenen Rekord überboten – kein Melden beim ersten Eintrag
                    ToastHud.notice("★ " + tr("Neuer Bestwert: ", "New record: ") + KEYS[k][1]
                            + " " + fmt(k, now[k]) + " §8(" + tr("vorher ", "before ") + fmt(k, b) + ")", 0xFFFACC15);
                    mc.field_71439_g.func_85030_a("random.levelup", 0.6f, 1.4f);
                    if (VOICE.on()) Jarvis.say(tr("Neuer Bestwert: " + KEYS[k][1] + "!",
                            "New record: " + KEYS[k][1] + "!"), true);
                }
            }
        }
        // Zählwerte live mitschreiben, sobald sie bestwertig sind
        for (int k = 3; k < KEYS.length; k++)
            if (beaten[k] && now[k] > best().get((String) KEYS[k][0]).getAsDouble()) {
                // A count that has already set a record keeps raising the stored value: with a
                // record of 14, reaching 15 kills marks it beaten and stores 15, and reaching 17
                // later stores 17 here without another notice.
                best().addProperty((String) KEYS[k][0], now[k]);
                save();
            }
    }

    // ---------------- Anzeige ----------------

    private static List<String> lines() {
        // Shows nothing before the first round and nothing once RoundStats reports a different
        // start, so stale values never appear.
        if (roundStart <= 0 || BedwarsModules.RoundStats.INSTANCE.start != roundStart)
            return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (int k = 0; k < KEYS.length; k++) {
            String key = (String) KEYS[k][0];
            // The old record is shown only while it still stands; a beaten key instead shows its
            // new value highlighted and followed by a star.
            String rec = best().has(key) && !beaten[k] ? fmt(k, best().get(key).getAsDouble()) : null;
            out.add("§7" + KEYS[k][1] + " " + (beaten[k] ? "§g" : "§f") + fmt(k, now[k])
                    + (rec != null ? " §8(" + tr("Rekord ", "record ") + rec + ")"
                    : beaten[k] ? " §e★" : ""));
        }
        return out;
    }

    /** Selbsttest ohne Spiel. */
    public static String debug() {
        // Fills fixed values, renders them, then sets start back to -1 and clears best so the next
        // best() call rereads the file. The result is armour 1:10 with record 0:58, sword –, first
        // kill 0:51 with a star, kills 3 with record 14, and finals 0 with no record.
        best = new JsonObject();
        best.addProperty("armor", 58);
        best.addProperty("kills", 14);
        roundStart = 1;
        BedwarsModules.RoundStats.INSTANCE.start = 1;
        now[0] = 70;
        now[1] = -1;
        now[2] = 51;
        now[3] = 3;
        now[4] = 0;
        Arrays.fill(beaten, false);
        beaten[2] = true;
        List<String> l = lines();
        BedwarsModules.RoundStats.INSTANCE.start = -1;
        best = null;
        return String.valueOf(l);
    }
}
