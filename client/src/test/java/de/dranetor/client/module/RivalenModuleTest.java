/*
 * Feeds chat lines, the tab list and the sidebar to the rivalen module and checks the per-opponent
 * records in RivalStore. Kills and deaths that involve the local player (named Player in the test
 * world) update those records. The /rival command, the announcement at a round's start and the HUD
 * element all read the same records. Setup enables the module and fakes a Bed Wars round with two
 * other players in the tab list. RivalStore is shared across tests, so teardown deletes both
 * records, removes any spawned entity, sets the sidebar back to a lobby and disables the module.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rivalen: kills with you in them go into the opponent's record, shown by /rival, announced at a round's start and on the HUD. */
class RivalenModuleTest {
    private final Minecraft mc = TestGame.get();
    private EntityOtherPlayerMP bob;

    /**
     * Gives the UUID for a test name, which is also the key the test uses to look up records in
     * RivalStore.
     */
    private static UUID id(String name) {
        return webservices.Players.account(name);
    }

    @BeforeEach
    void bedwarsRound() {
        Console.module("rivalen").setEnabled(true);
        Console.tab(0, "Bob", "Alice");
        // The sidebar text fakes a Bed Wars scoreboard, so the module sees a round in progress.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓|Green: 2");
    }

    @AfterEach
    void forget() {
        RivalStore.get().remove(id("Bob"));
        RivalStore.get().remove(id("Alice"));
        // Only the HUD test spawns the entity; for the other tests the field stays null.
        if (bob != null) mc.field_71441_e.func_72900_e(bob);
        Console.run("sidebar Lobby|", "tick");
        Console.module("rivalen").setEnabled(false);
    }

    @Test
    void killsWithYouAreRecordedAndLaterOnesReportTheBalance() {
        // Two received lines produce exactly two chat lines, so the first fight against a new
        // rival adds no message. The final kill by Player counts as both a kill and a final kill.
        assertEquals(2, Console.chat("receive Bob was killed by Player. FINAL KILL!", "receive Alice was killed by Bob.").size(),
                "the first fight against Bob is not announced");
        Rival r = RivalStore.get().get(id("Bob"));
        assertEquals(1, r.kills);
        assertEquals(1, r.finalKills);
        // A kill between two other players creates no record at all.
        assertNull(RivalStore.get().get(id("Alice")), "a kill between two others is not yours");
        // One death against the same opponent after one kill turns the balance (kills:deaths) into
        // 1:1, and this is announced.
        List<String> chat = Console.chat("receive Player was slain by Bob.");
        assertEquals(1, r.deaths);
        assertTrue(chat.contains("[Rivalen] Bilanz gegen Bob jetzt 1:1"), chat.toString());
    }

    @Test
    void rivalCommandShowsNotesListsAndResets() {
        // Three kills give the 3:0 balance that the list shows further down.
        Console.run("receive Bob was killed by Player.", "receive Bob was killed by Player.", "receive Bob was killed by Player.");
        List<String> card = Console.chat("/rival Bob");
        assertTrue(card.stream().anyMatch(l -> l.startsWith("Bilanz: ")), card.toString());
        // Notes are numbered from 1, and delnote removes a note by that number.
        assertTrue(Console.chat("/rival note Bob rusht immer mid").get(0).contains("Nr. 1"));
        assertEquals(List.of("rusht immer mid"), RivalStore.get().get(id("Bob")).notes);
        assertTrue(Console.chat("/rival Bob").contains(" 1. rusht immer mid"));
        Console.run("/rival delnote Bob 1");
        assertTrue(RivalStore.get().get(id("Bob")).notes.isEmpty());
        List<String> list = Console.chat("/rival list");
        assertTrue(list.stream().anyMatch(l -> l.startsWith(" 1. Bob 3:0")), list.toString());
        // Reset deletes the whole record, after which /rival reports that there is no data.
        Console.run("/rival reset Bob");
        assertNull(RivalStore.get().get(id("Bob")));
        assertTrue(Console.chat("/rival Bob").get(0).contains("Keine Daten"));
    }

    @Test
    void knownRivalsAreAnnouncedWhenARoundStarts() {
        // One death gives a 0:1 balance. Rejoining with the opponent in the tab list and showing
        // the sidebar then starts a new round.
        Console.run("receive Player was killed by Bob.");
        Console.run("join localhost Bob Alice", "sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        // 120 ticks is six seconds at the game's 20 ticks per second. The announcement may label
        // the rival a nemesis or show only the balance, so either form passes.
        List<String> chat = Console.chat("tick 120");
        assertTrue(chat.stream().anyMatch(l -> l.contains("Rivalen in dieser Runde: Bob (Nemesis 0:1)") || l.contains("Bob (0:1)")),
                chat.toString());
    }

    @Test
    void aimingAtARivalShowsTheBalanceAndHeldItemsAreObserved() {
        Console.run("receive Bob was killed by Player.");
        bob = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(id("Bob"), "Bob"));
        // The opponent stands 8 blocks along +z from the player, who looks along +z with yaw 0, so
        // the player aims straight at it.
        bob.func_70080_a(0.5, 64, 8.5, 0, 0);
        // Slot 0 is the held item, and this item is what the PEARL observation counts.
        bob.func_70062_b(0, new ItemStack(Items.field_151079_bi));
        mc.field_71441_e.func_72838_d(bob);
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        // Over these 20 ticks the HUD shows the 1:0 balance, and the pearl held the whole time
        // counts only once.
        Console.run("tick 20");
        HudElement hud = Console.module("rivalen").hudElements().get(0);
        List<String> drawn = Console.drawnHud(hud);
        assertTrue(drawn.stream().anyMatch(t -> t.contains("1:0")), drawn.toString());
        assertEquals(1, RivalStore.get().get(id("Bob")).seenCount(ObsType.PEARL));
    }
}
