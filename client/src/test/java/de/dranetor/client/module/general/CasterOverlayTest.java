/*
 * Checks the caster overlay. Its team panel shows only when the sidebar title names a tournament,
 * and number keys move the camera to a player of the numbered team, with 0 returning it to the
 * local player. The test adds an entity named Alex to the world and to scoreboard team blue, so
 * key 2 has someone to follow. The finally block clears the sidebar, resets the view entity,
 * removes the entity by its id and releases the language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.TextHud;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import org.junit.jupiter.api.Test;

class CasterOverlayTest {
    @Test
    void onATournamentServerTeamPanelAndNumberKeysFollowATeam() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        CasterOverlay module = (CasterOverlay) ModuleManager.byId("casteroverlay");
        // The casts rely on hudElements listing the team panel first and the status panel second.
        TextHud teams = (TextHud) module.hudElements().get(0), status = (TextHud) module.hudElements().get(1);
        ConsoleRun.run("join localhost");
        ConsoleRun.tab("Alex");
        EntityOtherPlayerMP alex = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Alex"));
        mc.field_71441_e.func_73027_a(4713, alex);
        var board = mc.field_71441_e.func_96441_U();
        board.func_96527_f("blue").func_96666_b("§9B ");
        board.func_151392_a("Alex", "blue");
        try {
            // Elsewhere it stays hidden.
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            assertFalse(teams.shouldRender());
            ConsoleRun.sidebar("BED WARS · ASCEND TURNIER|§cR §fRed: §a✓|§9B §fBlue: §c2");
            // A Set is compared because the test does not fix the line order; red shows its bed
            // with ✓, and blue shows ✗ with the 2 from "§c2" as players left.
            assertEquals(Set.of("§c§l(1) Rot §r§aBett ✓", "§9§l(2) Blau §r§c✗ §72 übrig"), Set.copyOf(teams.lines(false)));
            ConsoleRun.run("key 2");
            assertEquals(alex, mc.func_175606_aa());
            assertEquals("§7Kamera: §fAlex", status.lines(false).get(1));
            ConsoleRun.run("key 0");
            assertEquals(mc.field_71439_g, mc.func_175606_aa());
            // Leaving the tournament frees a following camera as well.
            ConsoleRun.run("key 2", "tick");
            ConsoleRun.sidebar(ConsoleRun.BEDWARS);
            // The tick after the sidebar change is where the module lets go of the followed
            // camera.
            ConsoleRun.run("tick");
            assertEquals(mc.field_71439_g, mc.func_175606_aa());
        } finally {
            ConsoleRun.sidebar("");
            mc.func_175607_a(mc.field_71439_g);
            mc.field_71441_e.func_73028_b(4713);
            Lang.force(null);
        }
    }
}
