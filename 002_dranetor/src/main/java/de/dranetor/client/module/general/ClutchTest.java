/*
 * Runs a scripted test of the clutch techniques from ClutchTechniques, one RUNS row at a time,
 * driven by the phase number a caller passes to step. An even phase starts a run: it records the
 * row's rescuer type in helper, resets waited, sets the level and starts the technique. An odd
 * phase calls watch, which polls the technique's debug state, counts observation steps in waited
 * and may call rescue. rescue hands a lambda to the integrated server that places blocks or moves
 * the server player. waited and helper are shared across calls, so each run must start with its
 * even phase before its odd phases.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.util.UUID;

import net.minecraft.block.BlockLadder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;

/**
 * Testlauf: spielt nacheinander alle Clutch-Techniken durch, setzt je nach
 * Technik serverseitig einen Retter ein und schreibt Stand und Ergebnis ins Log.
 */
public final class ClutchTest {

    /**
     * Set to the row's screenshot name once a run reaches 14 observation steps; nothing in this
     * class reads or clears it.
     */
    public static String shot;

    /**
     * Observation steps counted by watch since the current run started; reset in each even phase.
     */
    private static int waited;
    /**
     * Rescuer type of the current run: 0 means none, 2 ladder, 3 teleport, 4 water; 1 and any
     * other positive value take the block branch in rescue.
     */
    private static int helper;

    /** {@code { Technik, Level oder null, Retter-Typ, Schluessel, Name, Screenshot oder null }} */
    private static final Object[][] RUNS = {
        {ClutchTechniques.Tech.HIT,        null,      1, "hitclutch",        "Hit Block Clutch mit Retter", "clutch_hit"},
        {ClutchTechniques.Tech.KB,         "Schwer",  0, "kbclutch3",        "Knockback Clutch Schwer passiv", null},
        {ClutchTechniques.Tech.BLADDER,    null,      2, "bladderclutch",    "Bladder Clutch mit Leiter-Retter", "clutch_bladder"},
        {ClutchTechniques.Tech.DOUBLE,     null,      1, "doubleclutch",     "Double Block Clutch mit Retter", "clutch_double"},
        {ClutchTechniques.Tech.EXTENSION,  "Schwer",  1, "extension3",       "Long Block Extension Schwer mit Retter", "clutch_extension"},
        {ClutchTechniques.Tech.DBLADDER,   "Mittel",  1, "dbladder2",        "Double Bladder Clutch nur mit Bl\u00f6cken", "clutch_dbladder"},
        {ClutchTechniques.Tech.PEARL,      null,      3, "pearlclutch",      "Pearl Clutch mit Perlen-Retter", "clutch_pearl"},
        {ClutchTechniques.Tech.PEARLWALL,  null,      3, "pearlwallclutch",  "Pearl-Wand-Clutch mit Perlen-Retter", null},
        {ClutchTechniques.Tech.LADDERBLOCK,null,      2, "ladderblockclutch","Leiter-Block-Clutch mit Leiter-Retter", null},
        {ClutchTechniques.Tech.WATERCLUTCH,null,      4, "waterclutch",      "Water Bucket Clutch mit Wasser-Retter", null},
        {ClutchTechniques.Tech.FIREBALL,   null,      0, "fireballclutch",   "Fireball-Knockback-Clutch passiv", null},
    };

    private ClutchTest() {
    }

    /** Fuehrt Schritt {@code phase} aus; liefert die Wartezeit, -2 zum Weiterbeobachten oder -1 bei Ende. */
    public static int step(Minecraft mc, int phase) {
        // Two phases per row: phase 5 gives row 2 (BLADDER) and, being odd, goes to watch.
        int ri = phase / 2;
        if (ri >= RUNS.length) return -1;
        Object[] r = RUNS[ri];
        if (phase % 2 == 0) {
            // Returns a 20-step wait without touching helper or waited if mc.field_71439_g or the
            // integrated server is missing.
            if (mc.field_71439_g == null || mc.func_71401_C() == null) return 20;
            helper = (int) r[2];
            waited = 0;
            // Rows with a null level keep whatever was set last, so BLADDER runs with "Schwer"
            // left over from the KB row.
            if (r[1] != null) ClutchTechniques.LEVEL.set((String) r[1]);
            ClutchTechniques.debugStart((ClutchTechniques.Tech) r[0]);
            // The key from mc.field_71474_y.field_74351_w is held down only for DBLADDER; watch
            // releases it when the run ends.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(),
                    r[0] == ClutchTechniques.Tech.DBLADDER);
            return 60;
        }
        // Checked before watch increments waited, so this happens on the 15th observation call.
        if (waited == 14 && r[5] != null) shot = (String) r[5];   // Screenshot nach 14 Beobachtungsschritten
        return watch(mc, (String) r[4], (String) r[3]);
    }

    private static int watch(Minecraft mc, String name, String key) {
        String st = ClutchTechniques.debugState();
        // Because of short-circuit evaluation, waited is not incremented on the call where the
        // state first starts with "-".
        if (st.startsWith("-") || ++waited >= 500) {                // Ende bei Abschluss oder nach 500 Schritten
            BwLog.LOG.info("CLUTCH Ergebnis " + name + ": " + TrainingDrills.debugBest(key));
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            return 20;
        }
        if (helper > 0) rescue(mc, helper);
        // Logs the state at waited 100, 200, 300 and 400; at 500 the run has already ended.
        if (waited % 100 == 0) BwLog.LOG.info("CLUTCH Stand " + st);
        return -2;
    }

    /** Setzt serverseitig den Retter des angegebenen Typs ein, solange der Spieler in der Luft ist. */
    private static void rescue(Minecraft mc, final int helpType) {
        MinecraftServer srv = mc.func_71401_C();
        // Nothing is scheduled while mc.field_71439_g.field_70122_E is true.
        if (srv == null || mc.field_71439_g == null || mc.field_71439_g.field_70122_E) return;
        final UUID id = mc.field_71439_g.func_110124_au();
        // ay and az are read here, before the lambda runs, and captured as final values.
        final int ay = ClutchTechniques.debugY();
        final int az = ClutchTechniques.debugZ();
        srv.func_152344_a(() -> {
            EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp == null) return;
            if (helpType == 3) {                                  // Pearl-Retter teleportiert auf die Plattform
                // With ay = 64 this acts only for a height between 60 and 66, then puts the player
                // at height 65 and z 64.5 of the az column.
                if (sp.field_70163_u < ay - 4 || sp.field_70163_u > ay + 2) return;
                sp.field_71135_a.func_147364_a(sp.field_70165_t, ay + 1, az + 0.5, sp.field_70177_z, sp.field_70125_A);
                sp.field_70143_R = 0f;
            } else if (helpType == 4) {                           // Water-Retter setzt Wasser unter den Spieler
                // With ay = 64 this acts between heights 56 and 64.1, and only fills the block one
                // below if func_175623_d reports it true.
                if (sp.field_70163_u < ay - 8 || sp.field_70163_u > ay + 0.1) return;
                BlockPos at = new BlockPos(sp.field_70165_t, sp.field_70163_u - 1, sp.field_70161_v);
                if (sp.field_70170_p.func_175623_d(at)) sp.field_70170_p.func_175656_a(at, Blocks.field_150355_j.func_176223_P());
            } else if (helpType == 2) {                           // Leiter-Retter baut Wand und Leiter nach unten
                // With ay = 64 this acts between heights 57 and 63.5, working on the player's
                // column and the two blocks below it.
                if (sp.field_70163_u > ay - 0.5 || sp.field_70163_u < ay - 7) return;
                for (int d = 0; d < 3; d++) {
                    BlockPos at = new BlockPos(sp.field_70165_t, sp.field_70163_u - d, sp.field_70161_v);
                    BlockPos wall = at.func_177974_f();
                    if (sp.field_70170_p.func_175623_d(wall)) sp.field_70170_p.func_175656_a(wall, Blocks.field_150325_L.func_176223_P());
                    if (sp.field_70170_p.func_175623_d(at)) sp.field_70170_p.func_175656_a(at,
                            Blocks.field_150468_ap.func_176223_P().func_177226_a(BlockLadder.field_176382_a, EnumFacing.WEST));
                }
            } else {                                              // Block-Retter setzt Bloecke auf Hoehe der Plattform
                // Reached for any type other than 2, 3 and 4; it acts only while the player is at
                // least 0.1 above ay and fills a 3 by 3 square at height ay around the player's
                // column.
                if (sp.field_70163_u < ay + 0.1) return;
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                    BlockPos at = new BlockPos(sp.field_70165_t + x, ay, sp.field_70161_v + z);
                    if (sp.field_70170_p.func_175623_d(at)) sp.field_70170_p.func_175656_a(at, Blocks.field_150325_L.func_176223_P());
                }
            }
        });
    }
}
