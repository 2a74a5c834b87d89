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
import org.junit.jupiter.api.Test;

class EnemyGearTest {
    @Test
    void showsTheBestGearSeenOnEachEnemy() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        EnemyGear module = (EnemyGear) ModuleManager.byId("enemygear");
        TextHud hud = (TextHud) module.hudElements().get(0);
        EntityOtherPlayerMP alex = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.field_71071_by.field_70460_b[1] = new ItemStack(Items.field_151173_ae);
        alex.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151040_l);
        mc.field_71441_e.func_73027_a(4712, alex);
        module.setEnabled(true);
        try {
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            ConsoleRun.run("tick 5");
            // Then he holds a fireball: the sword he showed stays known.
            alex.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151059_bz);
            ConsoleRun.run("tick 5");
            assertEquals(List.of("§7Alex §fDiamant §8· §7Eisen-Schwert §6Feuerball"), hud.lines(false));
        } finally {
            ConsoleRun.sidebar("");
            mc.field_71441_e.func_73028_b(4712);
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
