/*
 * Spawns a server-side player with leggings and a sword, enters a Bed Wars sidebar, and checks the
 * HUD line the module builds for him after he switches to a fireball. The expected line keeps the
 * sword as the best weapon seen and adds the held item after it, so gear once seen stays in the
 * record. Sidebar, entity, module and language are undone in finally.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnemyGearTest {
    @Test
    void showsTheBestGearSeenOnEachEnemy() {
        TestGame.get();
        Lang.force(false);
        EnemyGear module = (EnemyGear) ModuleManager.byId("enemygear");
        TextHud hud = (TextHud) module.hudElements().get(0);
        // The server shows Alex with diamond leggings and an iron sword.
        ConsoleRun.run("spawn 4712 Alex 3 64 3", "equip 4712 2 diamond_leggings", "equip 4712 0 iron_sword");
        module.setEnabled(true);
        try {
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            // Five ticks let the module pick up the equipment shown before the switch.
            ConsoleRun.run("tick 5");
            // Then he holds a fireball: the sword he showed stays known.
            ConsoleRun.run("equip 4712 0 fire_charge", "tick 5");
            // Line layout: name, armour tier, separator, best weapon seen, then the item held now.
            assertEquals(List.of("§7Alex §fDiamant §8· §7Eisen-Schwert §6Feuerball"), hud.lines(false));
        } finally {
            ConsoleRun.sidebar("");
            ConsoleRun.run("remove 4712");
            module.setEnabled(false);
            Lang.force(null);
        }
    }
}
