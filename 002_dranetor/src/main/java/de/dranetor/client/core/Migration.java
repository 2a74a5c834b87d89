/*
 * Moves settings from four older Forge .cfg files, and copies three data files, into the Ascend
 * client. migrateDataFiles copies a data file only when its target is absent and its source
 * exists. migrateSettings reads each .cfg through open and the prop-based readers, writing
 * straight into static ModConfig fields of the stats, coach, rivalen and voidwarn packages. Each
 * file is handled on its own: a missing or unreadable file is skipped, and a RuntimeException
 * partway through leaves the fields already assigned in place.
 */
package de.dranetor.client.core;

import de.dranetor.client.stats.cheat.Check;
import de.dranetor.client.stats.config.ModConfig;

import java.io.File;
import java.nio.file.Files;

import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Übernimmt bisherige Standalone-Einstellungen (Forge-Config, eigene JSON) in
 * den Ascend-Client. Daten-Dateien werden nur kopiert, wenn das Ziel fehlt.
 */
public final class Migration {

    private Migration() {}

    /** Kopiert alte Daten-Dateien (Sperrliste, Rivalen, Coach-Statistik). */
    public static void migrateDataFiles(File configDir, File ascendDir) {
        // For two of the three files the source and target names differ. The target goes under
        // ascendDir, while the log line names it bwclient/.
        copyIfMissing(new File(configDir, "bwstatsflag-blacklist.json"), new File(ascendDir, "blacklist.json"));
        copyIfMissing(new File(configDir, "rivalen.json"), new File(ascendDir, "rivalen.json"));
        copyIfMissing(new File(configDir, "kampfcoach-stats.json"), new File(ascendDir, "coach-stats.json"));
    }

    /** Kopiert, wenn die Zieldatei noch nicht existiert und die Quelle da ist. */
    private static void copyIfMissing(File from, File to) {
        // An existing target is never overwritten, and a missing or non-regular source is skipped
        // without a log line. Files.copy without options also fails if the target appears in
        // between, and the catch logs that.
        if (to.exists() || !from.isFile()) return;
        try {
            Files.copy(from.toPath(), to.toPath());
            BwLog.LOG.info("Übernommen: " + from.getName() + " -> bwclient/" + to.getName());
        } catch (Exception e) {
            BwLog.LOG.warn("Konnte " + from.getName() + " nicht übernehmen: " + e);
        }
    }

    /** Alte .cfg-Dateien (Forge-Format) in die Ascend-Einstellungen übernehmen. */
    public static void migrateSettings(File configDir) {
        // Each reader opens its own file and catches its own RuntimeException, so one broken file
        // does not stop the others.
        stats(new File(configDir, "bwstatsflag.cfg"));
        coach(new File(configDir, "kampfcoach.cfg"));
        rivalen(new File(configDir, "rivalen.cfg"));
        voidwarn(new File(configDir, "voidwarnung.cfg"));
    }

    /* ---------------- bwstatsflag ---------------- */

    private static void stats(File f) {
        Configuration c = open(f);
        if (c == null) return;
        try {
            String g = "general", t = "tab", fl = "flags", ac = "anticheat", col = "colors";
            // Only apiKey falls back to its current value when the key is missing. Every other
            // line below falls back to a literal default, so an old file that lacks a key resets
            // that setting instead of keeping it.
            ModConfig.apiKey = str(c, g, "apiKey", ModConfig.apiKey).trim();
            ModConfig.displayEnabled = bool(c, g, "displayEnabled", true);
            ModConfig.flagsEnabled = bool(c, g, "flagsEnabled", true);
            ModConfig.onlyInBedwars = bool(c, g, "onlyInBedwars", true);
            // Integers are clamped after reading. For example, cacheMinutes 0 becomes 1 and
            // requestDelayMs 5000 becomes 2000.
            ModConfig.maxPlayersForAuto = clamp(integer(c, g, "maxPlayersForAuto", 16), 0, 100);
            ModConfig.cacheMinutes = clamp(integer(c, g, "cacheMinutes", 10), 1, 60);
            ModConfig.requestDelayMs = clamp(integer(c, g, "requestDelayMs", 250), 0, 2000);

            ModConfig.showStar = bool(c, t, "showStar", true);
            ModConfig.showFkdr = bool(c, t, "showFkdr", true);
            ModConfig.showWlr = bool(c, t, "showWlr", true);
            ModConfig.showWs = bool(c, t, "showWs", true);
            ModConfig.showFinals = bool(c, t, "showFinals", false);
            ModConfig.showWins = bool(c, t, "showWins", false);
            ModConfig.showLabels = bool(c, t, "showLabels", true);
            ModConfig.showNickTag = bool(c, t, "showNickTag", true);
            ModConfig.showFlagIcon = bool(c, t, "showFlagIcon", true);

            ModConfig.flagNicks = bool(c, fl, "flagNicks", true);
            ModConfig.flagSmurfs = bool(c, fl, "flagSmurfs", true);
            // The double is clamped by hand to 0..30, so 45.0 becomes 30.0 and -1.0 becomes 0.0.
            ModConfig.smurfMinFkdr = Math.max(0, Math.min(30, dbl(c, fl, "smurfMinFkdr", 8.0)));
            ModConfig.smurfMaxLevel = clamp(integer(c, fl, "smurfMaxLevel", 100), 0, 500);
            ModConfig.smurfMinFinalKills = clamp(integer(c, fl, "smurfMinFinalKills", 20), 0, 500);
            ModConfig.flagChat = bool(c, fl, "flagChat", true);
            ModConfig.flagSound = bool(c, fl, "flagSound", true);
            ModConfig.soundName = str(c, fl, "soundName", "note.pling");
            ModConfig.soundVolume = clamp(integer(c, fl, "soundVolume", 100), 0, 100);

            ModConfig.anticheatEnabled = bool(c, ac, "enabled", true);
            ModConfig.wdrButton = bool(c, ac, "wdrButton", true);
            ModConfig.acCooldownSec = clamp(integer(c, ac, "cooldownSeconds", 30), 0, 300);
            // Each Check is stored at its ordinal in checkEnabled and checkThreshold, with keys
            // built from ch.key. Thresholds default to ch.defaultThreshold and are clamped to
            // 1..ch.maxThreshold.
            for (Check ch : Check.values()) {
                int i = ch.ordinal();
                ModConfig.checkEnabled[i] = bool(c, ac, ch.key + "Enabled", true);
                ModConfig.checkThreshold[i] = clamp(integer(c, ac, ch.key + "Threshold", ch.defaultThreshold), 1, ch.maxThreshold);
            }

            // A colour step list replaces the current one only when it is present and accepted by
            // ModConfig.isValidSteps. Otherwise steps returns null and the old array stays.
            double[] fk = steps(c, col, "fkdrSteps"), wl = steps(c, col, "wlrSteps"), ws = steps(c, col, "winstreakSteps");
            if (fk != null) ModConfig.fkdrSteps = fk;
            if (wl != null) ModConfig.wlrSteps = wl;
            if (ws != null) ModConfig.wsSteps = ws;

            BwLog.LOG.info("Einstellungen aus bwstatsflag.cfg übernommen");
        } catch (RuntimeException e) {
            BwLog.LOG.warn("bwstatsflag.cfg konnte nicht vollständig übernommen werden", e);
        }
    }

    /* ---------------- kampfcoach ---------------- */

    private static void coach(File f) {
        Configuration c = open(f);
        if (c == null) return;
        try {
            de.dranetor.client.coach.config.ModConfig.enabled = bool(c, "general", "enabled", true);
            de.dranetor.client.coach.config.ModConfig.onlyInBedwars = bool(c, "general", "onlyInBedwars", true);
            de.dranetor.client.coach.config.ModConfig.minHitsForReport = clamp(integer(c, "general", "minHitsForReport", 3), 1, 20);
            de.dranetor.client.coach.config.ModConfig.fightTimeoutSec = clamp(integer(c, "general", "fightTimeoutSec", 4), 1, 30);
            de.dranetor.client.coach.config.ModConfig.showHud = bool(c, "hud", "showHud", true);
            // alten festen +X/+Y-Versatz in die HUD-Position übernehmen
            int ox = integer(c, "hud", "offsetX", 0), oy = integer(c, "hud", "offsetY", 12);
            // Only HUD elements whose id is 'coach' are changed: they get anchor -1, fx and fy
            // 0.5, and the old offsets as ox and oy. If no such element exists, the offsets are
            // read but not used.
            for (HudElement h : ModuleManager.hudElements()) {
                if (h.id.equals("coach")) { h.anchor = -1; h.fx = 0.5f; h.fy = 0.5f; h.ox = ox; h.oy = oy; }
            }
            BwLog.LOG.info("Einstellungen aus kampfcoach.cfg übernommen");
        } catch (RuntimeException e) {
            BwLog.LOG.warn("kampfcoach.cfg konnte nicht vollständig übernommen werden", e);
        }
    }

    /* ---------------- rivalen ---------------- */

    private static void rivalen(File f) {
        Configuration c = open(f);
        if (c == null) return;
        try {
            // All of these settings are booleans, so no range checks are needed.
            de.dranetor.client.rivalen.config.ModConfig.enabled = bool(c, "general", "enabled", true);
            de.dranetor.client.rivalen.config.ModConfig.onlyInBedwars = bool(c, "general", "onlyInBedwars", true);
            de.dranetor.client.rivalen.config.ModConfig.showHud = bool(c, "general", "showHud", true);
            de.dranetor.client.rivalen.config.ModConfig.announceRivals = bool(c, "general", "announceRivals", true);
            de.dranetor.client.rivalen.config.ModConfig.trackItems = bool(c, "general", "trackItems", true);
            BwLog.LOG.info("Einstellungen aus rivalen.cfg übernommen");
        } catch (RuntimeException e) {
            BwLog.LOG.warn("rivalen.cfg konnte nicht vollständig übernommen werden", e);
        }
    }

    /* ---------------- voidwarnung ---------------- */

    private static void voidwarn(File f) {
        Configuration c = open(f);
        if (c == null) return;
        try {
            de.dranetor.client.voidwarn.config.ModConfig.enabled = bool(c, "general", "enabled", true);
            de.dranetor.client.voidwarn.config.ModConfig.onlyInBedwars = bool(c, "general", "onlyInBedwars", true);
            de.dranetor.client.voidwarn.config.ModConfig.sound = bool(c, "general", "sound", true);
            de.dranetor.client.voidwarn.config.ModConfig.warnWithoutEnemies = bool(c, "general", "warnWithoutEnemies", false);
            // enemyRange is kept in 3..16, so 20 becomes 16; opacity is kept in 0..100.
            de.dranetor.client.voidwarn.config.ModConfig.enemyRange = clamp(integer(c, "general", "enemyRange", 8), 3, 16);
            de.dranetor.client.voidwarn.config.ModConfig.showText = bool(c, "general", "showText", true);
            de.dranetor.client.voidwarn.config.ModConfig.opacity = clamp(integer(c, "general", "opacity", 70), 0, 100);
            BwLog.LOG.info("Einstellungen aus voidwarnung.cfg übernommen");
        } catch (RuntimeException e) {
            BwLog.LOG.warn("voidwarnung.cfg konnte nicht vollständig übernommen werden", e);
        }
    }

    /* ---------------- Hilfen ---------------- */

    private static Configuration open(File f) {
        // Only a regular file is loaded. A parse failure is logged and treated like an absent
        // file, so the caller returns without changing anything.
        if (!f.isFile()) return null;
        try { Configuration c = new Configuration(f); c.load(); return c; }
        catch (RuntimeException e) { BwLog.LOG.warn("Alte Config " + f.getName() + " nicht lesbar: " + e); return null; }
    }

    /**
     * Returns null when the category or key is missing, which makes each typed reader below return
     * its default.
     */
    private static Property prop(Configuration c, String cat, String key) {
        if (!c.hasCategory(cat)) return null;
        ConfigCategory cc = c.getCategory(cat);
        return cc.containsKey(key) ? cc.get(key) : null;
    }

    private static boolean bool(Configuration c, String cat, String key, boolean def) {
        // def is used both when the property is absent and as the argument handed to getBoolean.
        Property p = prop(c, cat, key); return p == null ? def : p.getBoolean(def);
    }

    private static int integer(Configuration c, String cat, String key, int def) {
        Property p = prop(c, cat, key); return p == null ? def : p.getInt(def);
    }

    private static double dbl(Configuration c, String cat, String key, double def) {
        Property p = prop(c, cat, key); return p == null ? def : p.getDouble(def);
    }

    private static String str(Configuration c, String cat, String key, String def) {
        Property p = prop(c, cat, key);
        // A present property whose string is null also yields def.
        return p == null || p.getString() == null ? def : p.getString();
    }

    private static double[] steps(Configuration c, String cat, String key) {
        Property p = prop(c, cat, key);
        if (p == null) return null;
        // The list is accepted only as a whole through ModConfig.isValidSteps. A rejected list
        // returns null.
        double[] v = p.getDoubleList();
        return ModConfig.isValidSteps(v) ? v : null;
    }

    /**
     * Returns min when v is below the range and max when it is above, e.g. clamp(150, 0, 100) =
     * 100 and clamp(-5, 0, 100) = 0.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
}
