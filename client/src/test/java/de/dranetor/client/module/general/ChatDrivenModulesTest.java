/*
 * Sets up a Bed Wars round before each test. It joins with Bob and Alice, puts the local Player
 * and Alice on red and Bob on blue, and shows a sidebar where both beds stand. Each test then
 * switches one module on, feeds server chat lines with receive and reads the module's HUD or the
 * chat that stays visible. The AfterEach hook switches all five off and rejoins, so modules, teams
 * and sidebar do not carry over. Where the language is not forced, assertions accept the German or
 * the English text.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Modules that read the server's chat in a Bed Wars round: kill feed, chat cleaner, respawns, team upgrades, death recap. */
class ChatDrivenModulesTest {
    private final Minecraft mc = TestGame.get();

    @BeforeEach
    void round() {
        Console.run("join localhost Bob Alice");
        Console.team("§cR ", "Player", "Alice");
        Console.team("§9B ", "Bob");
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
    }

    @AfterEach
    void off() {
        for (String id : List.of("killfeed", "chatcleaner", "respawns", "teamupgrades", "deathrecap")) Console.module(id).setEnabled(false);
        // Rejoining with no extra names and ticking clears the teams and sidebar of this round.
        Console.run("join localhost", "tick");
    }

    private static Module on(String id) {
        Module m = Console.module(id);
        m.setEnabled(true);
        return m;
    }

    @Test
    void killFeedListsKillsAndBedsAndCanHideThemFromChat() throws InterruptedException {
        Module m = on("killfeed");
        Console.run("receive Bob was killed by Player. FINAL KILL!", "receive BED DESTRUCTION > Red Bed was destroyed by Bob!");
        Thread.sleep(200);
        List<String> drawn = Console.drawnHud(m.hudElements().get(0));
        // Each drawn entry is cut after its first ": ", leaving only the names and the bed label.
        assertEquals(List.of("Bob", "Bett Rot", "Player", "Bob"), drawn.stream().map(t -> t.substring(t.indexOf(": ") + 2)).toList());
        Console.setting(m, "hideChat").set(true);
        try {
            // With hideChat on, a kill line leaves nothing in the visible chat; finally resets the
            // setting so other tests see kills again.
            assertTrue(Console.chat("receive Alice was killed by Bob.").isEmpty());
        } finally {
            Console.setting(m, "hideChat").reset();
        }
    }

    @Test
    void chatCleanerStacksRepeatsAndHidesLobbyJoins() {
        on("chatcleaner");
        // Each receive returns the visible state: the repeated line is merged into one with a
        // growing count.
        assertEquals(List.of("Hallo", "Hallo (x2)", "Hallo (x3)"), Console.chat("receive Hallo", "receive Hallo", "receive Hallo"));
        assertTrue(Console.chat("receive [MVP+] Somebody joined the lobby!").isEmpty());
        Console.setting(Console.module("chatcleaner"), "words").set("spam");
        try {
            // The word "spam" hides "buy SPAM now", so the match ignores case.
            assertTrue(Console.chat("receive buy SPAM now").isEmpty());
        } finally {
            Console.setting(Console.module("chatcleaner"), "words").reset();
        }
    }

    @Test
    void respawnsCountDownAndReportAnEmptyEnemyTeam() {
        Module m = on("respawns");
        Console.run("receive Bob was killed by Player.");
        List<String> lines = Console.hud(m);
        // Bob is the only blue player, so his death empties blue and that notice comes first; the
        // next line is his countdown of 4 or 5 seconds with a decimal comma.
        assertTrue(lines.get(0).startsWith("Blau ist leer!"), lines.toString());
        assertTrue(lines.get(1).matches("Bob [45],\\d s"), lines.toString());
    }

    @Test
    void teamUpgradesFollowPurchasesAndTraps() {
        Module m = on("teamupgrades");
        Console.run("receive Alice purchased Golden Forge", "receive Alice purchased Alarm Trap!", "receive Alice purchased Heal Pool");
        List<String> lines = Console.hud(m);
        // Both names of the forge upgrade are accepted because the language is not forced here.
        assertTrue(lines.contains("Schmiede Gold") || lines.contains("Forge Gold"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(": Alarm")), lines.toString());
        Console.run("receive Alarm Trap was set off!");
        // Once the trap is set off, its slot reads none again.
        assertTrue(Console.hud(m).stream().anyMatch(l -> l.endsWith(": keine") || l.endsWith(": none")));
    }

    @Test
    void deathRecapNamesTheKillerWeaponAndDamage() {
        Module m = on("deathrecap");
        // Name-based UUID of "OfflinePlayer:Bob", the form offline-mode players get.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        EntityOtherPlayerMP bob = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(id, "Bob"));
        // Bob stands two blocks from the player with a weapon in slot 0, so the recap has a
        // killer, a weapon and a distance.
        bob.func_70080_a(0.5, 64, 2.5, 180, 0);
        bob.func_70062_b(0, new ItemStack(Items.field_151040_l));
        mc.field_71441_e.func_72838_d(bob);
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        mc.field_71439_g.func_70606_j(20);
        try {
            // Health goes 20, 14, 0 with a tick after each step so the module records each drop:
            // 20 − 14 = 6 points is the "-3,0 ❤" entry, and 20 points in all is the "10,0 ❤"
            // total.
            Console.run("tick");
            mc.field_71439_g.func_70606_j(14);
            Console.run("tick");
            mc.field_71439_g.func_70606_j(0);
            Console.run("tick", "receive Player was killed by Bob.");
            List<String> card = Console.hud(m);
            assertTrue(card.get(0).startsWith("Getötet von Bob"), card.toString());
            assertTrue(card.stream().anyMatch(l -> l.startsWith("-3,0 ❤ Nahkampf (Bob")), card.toString());
            assertFalse(card.stream().noneMatch(l -> l.startsWith("Schaden 10,0 ❤")), card.toString());
        } finally {
            // The entity is removed and the player's health restored so later tests start unhurt.
            mc.field_71441_e.func_72900_e(bob);
            mc.field_71439_g.func_70606_j(20);
        }
    }
}
