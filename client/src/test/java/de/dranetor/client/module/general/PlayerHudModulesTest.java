/*
 * Each test enables one HUD module and puts the player or the world into a state the module should
 * report. It then reads the HUD lines through Console.hud or Console.drawnHud, or checks
 * shouldRender. clear() runs after every test: it stops item use, empties the main inventory,
 * clears field_70122_E and switches off every module used here.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraftforge.client.event.FOVUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** HUD modules that read the player: compass, bow charge and zoom, food preview, full inventory, action bar, fall height, world days. */
class PlayerHudModulesTest {
    private final Minecraft mc = TestGame.get();
    private final EntityPlayerSP player = mc.field_71439_g;

    @AfterEach
    void clear() {
        player.func_71034_by();
        // Filled with null rather than new stacks, so the next test starts with nothing in any
        // slot.
        Arrays.fill(player.field_71071_by.field_70462_a, null);
        player.field_70122_E = false;
        for (String id : List.of("compass", "bowcharge", "bowzoom", "foodpreview", "invfull", "actionbar", "fallheight", "worlddays", "horsestats", "farcamera"))
            Console.module(id).setEnabled(false);
    }

    private static Module on(String id) {
        Module m = Console.module(id);
        m.setEnabled(true);
        return m;
    }

    private void hold(ItemStack stack) {
        // Always slot 0 and selected, so the given stack is the held one.
        player.field_71071_by.field_70461_c = 0;
        player.field_71071_by.field_70462_a[0] = stack;
    }

    @Test
    void compassBarShowsTheHeadingUnderTheFacingPoint() {
        Module m = on("compass");
        // The drawn bar must contain both 270° and W for this yaw.
        player.field_70177_z = 90; // facing west
        List<String> drawn = Console.drawnHud(m.hudElements().get(0));
        assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": 270°")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": W")), drawn.toString());
    }

    @Test
    void bowChargeShowsStrengthAndArrowsWhileDrawing() {
        Module m = on("bowcharge");
        assertFalse(m.hudElements().get(0).shouldRender());
        ItemStack bow = new ItemStack(Items.field_151031_f);
        hold(bow);
        // Places 12 arrows in another slot; the line must show that count next to the draw
        // strength.
        player.field_71071_by.field_70462_a[5] = new ItemStack(Items.field_151032_g, 12);
        // A use count 10 below the bow's maximum must read 42%; at 20 below, the line shows no
        // percent sign at all.
        player.func_71008_a(bow, bow.func_77988_m() - 10);
        List<String> lines = Console.hud(m);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("42%") && lines.get(0).contains("12"), lines.toString());
        player.func_71008_a(bow, bow.func_77988_m() - 20);
        assertFalse(Console.hud(m).get(0).contains("%"), "a full draw shows FULL");
    }

    @Test
    void bowZoomNarrowsTheFieldOfViewWhileDrawing() {
        on("bowzoom");
        ItemStack bow = new ItemStack(Items.field_151031_f);
        hold(bow);
        player.func_71008_a(bow, bow.func_77988_m() - 20);
        // The event starts at 0.85, and the module must change newfov to 0.5 while the bow is
        // drawn.
        FOVUpdateEvent event = new FOVUpdateEvent(player, 0.85F);
        MinecraftForge.EVENT_BUS.post(event);
        assertEquals(0.5F, event.newfov, 1e-4);
    }

    @Test
    void foodPreviewShowsHungerAndSaturationAndWarnsOfBadFood() {
        Module m = on("foodpreview");
        // Bread must give two lines, the second reading Hunger +5 and +6.0. field_151078_bh must
        // give a third line, the warning.
        hold(new ItemStack(Item.func_111206_d("bread")));
        List<String> lines = Console.hud(m);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).matches("Hunger \\+5 · \\S+ \\+6\\.0"), lines.get(1));
        hold(new ItemStack(Items.field_151078_bh));
        assertEquals(3, Console.hud(m).size());
    }

    @Test
    void inventoryFullNamesTheResourcesThatCannotBePickedUp() {
        Module m = on("invfull");
        assertTrue(Console.hud(m).isEmpty());
        ItemStack[] inv = player.field_71071_by.field_70462_a;
        // Every slot holds the same stack of 64 field_150348_b. Slot 3 then gets 10
        // field_151042_j, a stack with room left, and slot 4 a full 64 of field_151166_bC.
        Arrays.fill(inv, new ItemStack(Blocks.field_150348_b, 64));
        inv[3] = new ItemStack(Items.field_151042_j, 10);
        inv[4] = new ItemStack(Items.field_151166_bC, 64);
        List<String> lines = Console.hud(m);
        assertEquals(1, lines.size());
        String line = lines.get(0);
        // Iron still fits onto its stack of 10, so it is not named. Gold has no slot and emeralds
        // only a full stack, so both are named. Names are checked in both languages.
        assertFalse(line.contains("Eisen") || line.contains("Iron"), line);
        assertTrue(line.contains("Gold"), line);
        assertTrue(line.contains("Smaragd") || line.contains("Emerald"), line);
    }

    @Test
    void actionBarTextIsShownWhileTheGameShowsIt() {
        Module m = on("actionbar");
        assertFalse(m.hudElements().get(0).shouldRender());
        // The HUD line loses the colour code. After 60 ticks the game no longer shows the text,
        // and the element hides.
        mc.field_71456_v.func_110326_a("§a+1 Iron", false);
        assertTrue(m.hudElements().get(0).shouldRender());
        assertEquals(List.of("+1 Iron"), Console.hud(m));
        assertTrue(ActionBarOverlay.replacesVanilla());
        Console.run("tick 60");
        assertFalse(m.hudElements().get(0).shouldRender());
    }

    @Test
    void fallHeightShowsTheDropAndDamageAtAnEdge() {
        Module m = on("fallheight");
        player.func_70080_a(0.5, 64, 0.5, 0, 0); // facing south, the edge block at z 1
        player.field_70122_E = true;
        // Stone under the player at y 63 and another at (0, 53, 1) in front: a drop of 10 blocks,
        // with damage shown as -3,5 with a decimal comma.
        mc.field_71441_e.func_175656_a(new BlockPos(0, 63, 0), Blocks.field_150348_b.func_176223_P());
        mc.field_71441_e.func_175656_a(new BlockPos(0, 53, 1), Blocks.field_150348_b.func_176223_P());
        try {
            List<String> lines = Console.hud(m);
            assertEquals(1, lines.size());
            assertTrue(lines.get(0).contains("10") && lines.get(0).contains("-3,5"), lines.toString());
            // With the lower block gone, there is nothing below the edge, and the line must start
            // with VOID.
            mc.field_71441_e.func_175698_g(new BlockPos(0, 53, 1));
            assertTrue(Console.hud(m).get(0).startsWith("VOID"), "nothing below");
        } finally {
            mc.field_71441_e.func_175698_g(new BlockPos(0, 63, 0));
            mc.field_71441_e.func_175698_g(new BlockPos(0, 53, 1));
        }
    }

    @Test
    void horseStatsShowTheSpeedAndJumpOfTheHorseLookedAt() {
        Module m = on("horsestats");
        assertFalse(m.hudElements().get(0).shouldRender());
        try {
            // Entity 80 is a horse two blocks ahead of the player; look 80 makes it the one looked
            // at.
            ConsoleRun.run("move me 0.5 65 0.5 0 0", "spawn 80 EntityHorse 0.5 65 2.5", "look 80");
            // The unit word follows Lang.english(), since this test does not force the language.
            assertEquals(List.of("9.7 b/s", "~2.9 " + (Lang.english() ? "blocks" : "Blöcke")), Console.hud(m));
        } finally {
            ConsoleRun.run("remove 80");
        }
    }

    @Test
    void farCameraKeepsTheNormalDistanceOnAServer() {
        on("farcamera");
        // On a server, the distance passed in comes back unchanged.
        assertEquals(4F, FarCamera.distance(4F));
    }

    @Test
    void worldDaysCountOnlyInTheOwnWorld() {
        Module m = on("worlddays");
        // In the test game the element stays hidden, as it does on a remote server; day() is still
        // checked on its own with 50 000.
        assertFalse(m.hudElements().get(0).shouldRender(), "a remote server's days are not shown");
        assertEquals(2, WorldDays.day(50_000));
    }
}
