/*
 * Builds a one-layer wool shell around a two-block bed, knocks one block out, and checks the
 * beddefense HUD. The HUD must show the title, the layer line with its gap count, the weakest way
 * with a time of about zero and the warning that the bed is open. Every block that is set is
 * recorded in placed so the finally block can remove it, and the layers setting is reset
 * afterwards.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import org.junit.jupiter.api.Test;

/** Bett-Verteidigung: near the own bed, its protective layers with their gaps and the weakest way through. */
class BedDefenseTest {
    @Test
    void aWoolShellWithOneGapIsRatedAndTheWeakestWayShown() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("beddefense");
        m.setEnabled(true);
        // One layer matches the single Schicht 1 line checked below.
        Console.setting(m, "layers").set(1.0);
        List<BlockPos> placed = new ArrayList<>();
        try {
            Console.run("join localhost", "tick");
            World w = mc.field_71441_e;
            BlockPos bed = new BlockPos(0, 64, 5), other = new BlockPos(0, 64, 6);
            // Fills the box x -1..1, z 4..7, y 64..65 with wool except the two bed cells: 24 cells
            // give 22 wool blocks.
            for (int x = -1; x <= 1; x++) for (int z = 4; z <= 7; z++) for (int y = 64; y <= 65; y++) {
                BlockPos p = new BlockPos(x, y, z);
                if (p.equals(bed) || p.equals(other)) continue;
                w.func_175656_a(p, Blocks.field_150325_L.func_176223_P());
                placed.add(p);
            }
            w.func_175656_a(bed, Blocks.field_150324_C.func_176223_P());
            w.func_175656_a(other, Blocks.field_150324_C.func_176223_P());
            placed.add(bed);
            placed.add(other);
            // Removing (1,64,5) beside the bed half at z 5 leaves exactly one gap, which the HUD
            // reads back as (1 Lücke).
            w.func_175698_g(new BlockPos(1, 64, 5)); // one gap
            mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
            Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick 30");
            List<String> lines = Console.hud(m);
            assertEquals("Bett-Verteidigung", lines.get(0), lines.toString());
            assertTrue(lines.get(1).startsWith("Schicht 1 Wolle ") && lines.get(1).endsWith("(1 Lücke)"), lines.toString());
            // With a gap right next to the bed, the weakest way takes ~0,0 s, written with a
            // German decimal comma.
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("Schwächste Stelle ~0,0 s ")), lines.toString());
            assertTrue(lines.contains("» Bett ist offen – sofort zubauen!"), lines.toString());
        } finally {
            for (BlockPos p : placed) mc.field_71441_e.func_175698_g(p);
            Console.setting(m, "layers").reset();
            m.setEnabled(false);
            Console.run("join localhost", "tick");
        }
    }
}
