/*
 * Checks the HUDs that read the player's inventory by filling slots or applying effects, rendering
 * one frame with the module switched on and comparing the values drawn. gameFont sets the HUD font
 * to Minecraft and undocks the HUD before each test; emptyInventory restores font and dock,
 * empties the inventory and ticks once so nothing carries into the next test.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The displays that read the player's inventory: armour, potion effects, resources, utility items, blocks and the shop planner. */
class InventoryHudsTest {
    private Minecraft mc;
    private InventoryPlayer inv;
    /**
     * The HUD font as found, written back after each test.
     */
    private String font;

    @BeforeEach
    void gameFont() {
        mc = TestGame.get();
        inv = mc.field_71439_g.field_71071_by;
        font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        // Set before every test and put back with reset afterwards.
        ClientModule.HUD_DOCK.set(false);
    }

    @AfterEach
    void emptyInventory() {
        ClientModule.FONT_HUD.set(font);
        ClientModule.HUD_DOCK.reset();
        inv.func_174888_l();
        mc.field_71439_g.func_70674_bp();
        Console.run("tick");
    }

    /** The texts the HUD draws with the module switched on (values only, positions cut off). */
    private static List<String> drawn(String id) {
        // The earlier enabled state is kept and restored, so a test may call this on a module it
        // has enabled itself and find it still on.
        Module m = Console.module(id);
        boolean was = m.isEnabled();
        m.setEnabled(true);
        try {
            List<String> out = new ArrayList<>();
            // Each drawn entry starts with its position; everything up to the first ': ' is
            // dropped, leaving the value.
            for (String s : Console.drawn("render")) out.add(s.substring(s.indexOf(": ") + 2));
            return out;
        } finally {
            m.setEnabled(was);
        }
    }

    @Test
    void armorShowsTheDurabilityLeftOfWornPieces() {
        // A damage of 20 with 75% and 60 left fits a maximum of 80: 80 − 20 = 60, and 60/80 = 75%.
        inv.field_70460_b[2] = new ItemStack(Items.field_151027_R, 1, 20);
        assertTrue(drawn("armor").contains("75%"));
        // Zahl switches the display from a percentage to the remaining number.
        Armor.DURA.set("Zahl");
        try {
            assertTrue(drawn("armor").contains("60"));
        } finally {
            Armor.DURA.reset();
        }
    }

    @Test
    void potionsShowEachEffectWithLevelAndTimeLeft() {
        // The server gives speed II for 30 s and strength for 90 s, then takes the strength away; the speed counts down and ends.
        Console.run("effect me " + Potion.field_76424_c.field_76415_H + " 30 1", "effect me 5 90", "effect me 5 0");
        List<String> drawn = drawn("potions");
        assertTrue(drawn.contains("0:30"), drawn.toString());
        assertTrue(drawn.stream().anyMatch(s -> s.endsWith(" II")), drawn.toString());
        assertFalse(drawn.contains("1:30"), drawn.toString());
        // 200 ticks are 10 s at 20 ticks per second, so 0:30 drops to 0:20; 400 more run the
        // effect out.
        Console.run("tick 200");
        assertTrue(drawn("potions").contains("0:20"));
        Console.run("tick 400");
        assertTrue(drawn("potions").stream().noneMatch(s -> s.endsWith(" II")));
    }

    @Test
    void resourcesCountIngotsGemsAndBlocks() {
        inv.func_70299_a(0, new ItemStack(Items.field_151042_j, 37));
        inv.func_70299_a(1, new ItemStack(Items.field_151166_bC, 3));
        inv.func_70299_a(2, new ItemStack(Blocks.field_150325_L, 11));
        List<String> drawn = drawn("resources");
        // Each of the three stacks shows its own count.
        assertTrue(drawn.containsAll(List.of("37", "3", "11")), drawn.toString());
    }

    @Test
    void utilityCounterSumsEachUtilityItem() {
        inv.func_70299_a(0, new ItemStack(Items.field_151059_bz, 2));
        inv.func_70299_a(5, new ItemStack(Items.field_151059_bz, 3));
        // Stacks of the same item in slots 0 and 5 are summed, 2 + 3 = 5.
        assertTrue(drawn("utilcount").contains("5"));
    }

    @Test
    void blockCounterCountsBuildingBlocksOutsideARoundWhenAsked() {
        Module m = Console.module("blockcounter");
        inv.func_70299_a(0, new ItemStack(Blocks.field_150325_L, 20));
        inv.func_70299_a(1, new ItemStack(Blocks.field_150325_L, 4));
        m.setEnabled(true);
        try {
            // While onlyGame is at its default nothing is shown, as no round is running.
            assertEquals(List.of(), Console.hud(m));
            Console.setting(m, "onlyGame").set(false);
            // With onlyGame off, 20 + 4 blocks over two slots give Blöcke 24.
            assertEquals(List.of("Blöcke 24"), Console.hud(m));
        } finally {
            Console.setting(m, "onlyGame").reset();
            m.setEnabled(false);
        }
    }

    @Test
    void shopPlannerShowsWhatIsMissingAndRingsOnceAGoalIsAffordable() throws InterruptedException {
        List<String> sounds = new ArrayList<>();
        // Listener on the Forge event bus recording the name of every sound played, so the ring
        // can be checked.
        Object ear = new Object() {
            @SubscribeEvent
            public void sound(PlaySoundEvent e) {
                sounds.add(e.name);
            }
        };
        Module m = Console.module("shopplanner");
        ShopPlanner.ONLY_GAME.set(false);
        MinecraftForge.EVENT_BUS.register(ear);
        try {
            inv.func_70299_a(0, new ItemStack(Items.field_151166_bC, 4));
            // Four of six for the goal; drawn switches the module on only for this frame.
            assertTrue(drawn("shopplanner").containsAll(List.of("Diamantrüstung", "4/6")));
            Console.run("sidebar BED WARS|R Red: ✓ YOU|B Blue: ✓");
            m.setEnabled(true);
            // The first tick sees the goal not yet affordable, so reaching six later counts as a
            // change.
            Console.run("tick");
            Thread.sleep(60);
            inv.func_70299_a(1, new ItemStack(Items.field_151166_bC, 2));
            // Two more gems make six of six; two ticks let the module see it and ring.
            Console.run("tick", "tick");
            // Exactly one random.orb, so the second tick did not ring again.
            assertEquals(List.of("random.orb"), sounds);
            assertTrue(drawn("shopplanner").contains("kaufbar"));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ear);
            m.setEnabled(false);
            ShopPlanner.ONLY_GAME.reset();
            // Removes the sidebar objective the console command created.
            mc.field_71441_e.func_96441_U().func_96519_k(mc.field_71441_e.func_96441_U().func_96518_b("sidebar"));
            Thread.sleep(60); // the sidebar is read again after 50 ms
        }
    }
}
