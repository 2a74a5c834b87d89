/*
 * Enables one HUD module per test through on and reads its lines with Console.hud. The test writes
 * the world state the module reads straight into the game: a block with a crosshair hit on it, or
 * a horse the player rides. After each test, off switches the module off, clears the crosshair
 * target and the ridden entity, and releases the language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** HUD modules that read the world: the block under the crosshair and the ridden horse. */
class WorldInfoModulesTest {
    /**
     * JUnit creates a new instance for every test, so module holds only the current test's module.
     */
    private final Minecraft mc = TestGame.get();
    private Module module;

    @AfterEach
    void off() {
        // module is still null if the test failed before calling on.
        if (module != null) module.setEnabled(false);
        mc.field_71476_x = null;
        mc.field_71439_g.field_70154_o = null;
        Lang.force(null);
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    @Test
    void blockInspectorNamesTimeToolAndLight() {
        Lang.force(false);
        Module m = on("breaktime");
        BlockPos pos = new BlockPos(3, 60, 3);
        // Places a block at 3 60 3. The finally block replaces it again so the shared world is
        // left as it was.
        mc.field_71441_e.func_175656_a(pos, Blocks.field_150377_bs.func_176223_P());
        try {
            // A block hit on the top face, standing in for the crosshair target.
            mc.field_71476_x = new MovingObjectPosition(MovingObjectPosition.MovingObjectType.BLOCK, new Vec3(3.5, 61, 3.5), EnumFacing.UP, pos);
            // Four lines are expected: name with break time (decimal comma), tool, coordinates and
            // light level.
            assertEquals(List.of("End Stone 15,0 s", "Werkzeug: Spitzhacke", "X 3 \u00b7 Y 60 \u00b7 Z 3", "Licht: 15 / 15"), Console.hud(m));
        } finally {
            mc.field_71441_e.func_175656_a(pos, Blocks.field_150350_a.func_176223_P());
        }
    }

    @Test
    void horseStatsShowSpeedAndJump() {
        Lang.force(false);
        Module m = on("horsestats");
        EntityHorse horse = new EntityHorse(mc.field_71441_e);
        // Only the base value 0.225 is set; the speed and jump lines are derived by the module
        // from this horse's attributes.
        horse.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.225);
        mc.field_71439_g.field_70154_o = horse;
        assertEquals(List.of("9.7 b/s", "~2.9 Bl\u00f6cke"), Console.hud(m));
    }
}
