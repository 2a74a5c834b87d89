/*
 * Checks that GearCompare, once an enemy player is aimed at for one tick, fills its text HUD with
 * the enemy's name and a comparison of armour and sword against the local player's, and that the
 * lines go again later. The test sets the aimed target, runs one tick through ConsoleRun, then
 * clears the target so the following ticks only age the display.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import org.junit.jupiter.api.Test;

class GearCompareTest {
    @Test
    void aimedEnemysGearAgainstYoursForTwoSeconds() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        GearCompare module = (GearCompare) ModuleManager.byId("gearcompare");
        TextHud hud = (TextHud) module.hudElements().get(0);
        EntityOtherPlayerMP enemy = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Gegner"));
        // Enemy: diamond armour, wooden sword; you: chain armour, iron sword.
        enemy.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151173_ae);
        enemy.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151041_m);
        mc.field_71439_g.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151022_W);
        mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151040_l);
        // Index 0 is chosen to match the slot the iron sword was put in.
        mc.field_71439_g.field_71071_by.field_70461_c = 0;
        module.setEnabled(true);
        try {
            // The hit result is built with a null entity and the enemy is assigned to it
            // afterwards.
            MovingObjectPosition aim = new MovingObjectPosition(MovingObjectPosition.MovingObjectType.ENTITY, new Vec3(0, 0, 0), null, null);
            aim.field_72308_g = enemy;
            mc.field_71476_x = aim;
            ConsoleRun.run("tick");
            // Clearing the aim right after the tick shows the display stays without it.
            mc.field_71476_x = null;
            // Then the patterns from your recordings follow.
            assertEquals(List.of("§f§lGegner", "§7Rüstung §cDiamant §8· §7Schwert §aHolz"), hud.lines(false).subList(0, 2));
            // 40 ticks are two seconds at 20 ticks per second, after which the HUD must be empty.
            ConsoleRun.run("tick 40");
            assertEquals(List.of(), hud.lines(false));
        } finally {
            // Only the player's slots are cleared; the enemy is a fresh object that goes with the
            // test.
            mc.field_71439_g.field_71071_by.field_70460_b[1] = null;
            mc.field_71439_g.field_71071_by.field_70462_a[0] = null;
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
