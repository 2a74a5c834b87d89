/*
 * Tests the tabstats and flags modules and the /stats command. A star level read from a chat
 * prefix fills the tab list when no stats data arrives, and a blacklisted player in a round is
 * flagged in chat. The command toggles ModConfig switches and answers its subcommands. Two of the
 * tests wait by ticking in five-tick batches with a ten-second wall-clock limit, because their
 * results appear only after a number of ticks. Teardown disables both modules, removes the
 * blacklist entry and ends the round.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.config.Blacklist;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.StarTracker;
import de.dranetor.client.stats.feature.TabHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tab stats, flags and the blacklist (modules tabstats and flags) and the /stats command. */
class TabStatsModuleTest {
    private static UUID id(String name) {
        return webservices.Players.account(name);
    }

    @BeforeEach
    void on() {
        Console.module("tabstats").setEnabled(true);
        Console.module("flags").setEnabled(true);
    }

    @AfterEach
    void clean() {
        Console.module("tabstats").setEnabled(false);
        Console.module("flags").setEnabled(false);
        Blacklist.remove("Carl");
        Console.run("sidebar Lobby|", "tick");
    }

    @Test
    void withoutStatsDataTheStarFromChatShowsInTheTabList() {
        // This player needs a real UUID rather than one from webservices.Players.account.
        UUID dora = UUID.fromString("4f1e2d3c-0b0a-4908-8706-050403020100"); // a Hypixel account's id
        Console.tab(0, dora, "Dora");
        // The bracketed prefix of the chat line carries the star count that StarTracker records
        // for that name.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "receive [312✫] Dora: hi");
        assertEquals(312, StarTracker.get().getStar("Dora"));
        long until = System.currentTimeMillis() + 10_000;
        PlayerStats shown = null;
        // The loop stops at the first entry with a nonzero level or after ten seconds, whichever
        // comes first.
        while ((shown == null || shown.level == 0) && System.currentTimeMillis() < until) {
            Console.run("tick 5");
            shown = TabHandler.get().shownStats(dora);
        }
        assertEquals(312, shown.level, shown.status + " " + shown.error);
    }

    @Test
    void aBlacklistedPlayerInTheRoundIsFlaggedInChat() {
        List<String> chat = Console.chat("/stats flag Carl teamt mit Gegnern");
        assertEquals("[Stats] Carl zur Blacklist hinzugefügt: teamt mit Gegnern", chat.get(0));
        // The list shows the name in lower case, followed by the reason.
        assertTrue(Console.chat("/stats list").contains(" carl – teamt mit Gegnern"));
        Console.tab(0, "Carl");
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        long until = System.currentTimeMillis() + 10_000;
        List<String> flag = List.of();
        while (flag.isEmpty() && System.currentTimeMillis() < until)
            flag = Console.chat("tick 5").stream().filter(l -> l.startsWith("[FLAG] Carl")).toList();
        assertTrue(flag.get(0).contains("Blacklist: teamt mit Gegnern"), flag.toString());
        // The check takes both the UUID and the name.
        assertTrue(TabHandler.get().isFlagged(id("Carl"), "Carl"));
        assertTrue(Console.chat("/stats unflag Carl").get(0).contains("von der Blacklist entfernt"));
        assertNull(Blacklist.getReason("Carl"));
    }

    @Test
    void statsCommandSwitchesAndAnswers() {
        // Both switches are global, so their values are saved first and the finally block restores
        // them.
        boolean display = ModConfig.displayEnabled, flags = ModConfig.flagsEnabled;
        try {
            // The expected reply depends on the starting state: if the display was on, the toggle
            // reports "aus".
            assertEquals("[Stats] Tab-Anzeige " + (display ? "aus" : "an"), Console.chat("/stats toggle").get(0));
            assertEquals(!display, ModConfig.displayEnabled);
            Console.run("/stats flags");
            assertEquals(!flags, ModConfig.flagsEnabled);
            assertTrue(Console.chat("/stats help").get(0).contains("Tab-Stats & Flags"));
            // A name with a hyphen is rejected as invalid before any lookup.
            assertEquals("[Stats] Ungültiger Spielername: a-b", Console.chat("/stats a-b").get(0));
            assertEquals("[Stats] Keine Hack-Alarme in dieser Runde.", Console.chat("/stats hacker").get(0));
            assertFalse(Console.chat("/stats clearcache").isEmpty());
        } finally {
            ModConfig.displayEnabled = display;
            ModConfig.flagsEnabled = flags;
        }
    }
}
