/*
 * Checks the stats command, tab stats, tier tags and cheater lists end to end, against local web
 * services that WebServices.ensure starts once for the class. Two polling helpers drive the
 * client. chatUntil captures chat text and ticks until a wanted phrase appears. until re-reads a
 * value every five ticks until a predicate accepts it. Both stop after ten seconds and return what
 * they have, so a timeout shows up as a failing assertion that prints the captured text rather
 * than as an exception. Tests put back any global state they change, such as the printer and the
 * API key, in finally blocks.
 */
package de.dranetor.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import de.dranetor.client.Console;
import de.dranetor.client.module.general.PvpTiers;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.feature.TabHandler;

import net.minecraft.client.gui.GuiNewChat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import webservices.Players;
import webservices.WebServices;

/** /stats, tab stats and the cheater lists against the replacements of Mojang, Hypixel, the keyless cache, urchin and seraph. */
class StatsServicesTest {
    @BeforeAll
    static void services() throws Exception {
        WebServices.ensure();
    }

    /** Runs the console lines, then ticks until a chat line contains the text (at most 10 s); returns the chat lines. */
    private static List<String> chatUntil(String text, String... lines) throws InterruptedException {
        // A copy-on-write list lets the loop below stream over the captured lines while the
        // printer is still adding to it.
        List<String> seen = new CopyOnWriteArrayList<>();
        Consumer<String> old = GuiNewChat.printer;
        // The pattern drops each section sign together with the character after it, so assertions
        // see plain text; for example "§aFKDR" becomes "FKDR".
        GuiNewChat.printer = line -> seen.add(line.replaceAll("\u00a7.", ""));
        try {
            Console.run(lines);
            // The text is looked for before any tick, so a line printed by the console lines alone
            // ends the wait at once; on timeout the list is returned as it stands.
            for (long end = System.currentTimeMillis() + 10_000; seen.stream().noneMatch(l -> l.contains(text)) && System.currentTimeMillis() < end; ) {
                Console.run("tick");
                Thread.sleep(50);
            }
        } finally {
            // Restored even when Console.run throws, so later tests do not keep writing into this
            // list.
            GuiNewChat.printer = old;
        }
        return seen;
    }

    private static <T> T until(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        T v = value.get();
        // v is re-read at the end of every pass, and the last value read is returned even if done
        // never held, so the caller's assertion shows it.
        for (long end = System.currentTimeMillis() + 10_000; !done.test(v) && System.currentTimeMillis() < end; v = value.get()) {
            // Each poll advances five client ticks, with a 50 ms pause for answers arriving from
            // other threads.
            Console.run("tick 5");
            Thread.sleep(50);
        }
        return v;
    }

    @Test
    void statsOfAStoredPlayerAndAWrongKeyRefused() throws InterruptedException {
        List<String> chat = chatUntil("Winstreak", "/stats quillfeather");
        assertTrue(chat.contains("----- [12✫] Quillfeather -----"), chat.toString());
        assertTrue(chat.contains("FKDR: 0.67 (140 FK / 210 FD)"), chat.toString());
        // A second capture with its own phrase, so the earlier chat does not satisfy it.
        assertTrue(chatUntil("nicht gefunden", "/stats NoSuchGuy").contains("[Stats] Spieler NoSuchGuy nicht gefunden."));
        try {
            // The key is tried on your own stats, by your version-4 id, and refused.
            chat = chatUntil("[Stats] API-Key ungültig", "/stats key 00000000-0000-4000-8000-000000000000", "/stats MossyLantern");
            assertTrue(chat.stream().anyMatch(l -> l.contains("API-Key ist ungültig")), chat.toString());
            assertTrue(chat.contains("[Stats] API-Key ungültig"), chat.toString());
        } finally {
            // The key is cleared and onNewKey called even when an assertion fails, so the refused
            // key cannot leak into other tests.
            ModConfig.apiKey = "";
            StatsManager.get().onNewKey();
        }
    }

    @Test
    void tabStatsShowTheStoredStarsAndAnUnknownPlayerAsNicked() throws InterruptedException {
        // The unknown player's id is built from its name alone rather than taken from Players, so
        // the services hold no record of it.
        UUID kestrel = Players.id("Kestrel_B"), unknown = UUID.nameUUIDFromBytes("OfflinePlayer:Nobody123".getBytes(StandardCharsets.UTF_8));
        Console.module("tabstats").setEnabled(true);
        Console.tab(0, kestrel, "Kestrel_B");
        Console.tab(0, unknown, "Nobody123");
        // The sidebar lines, split at "|", give the client a Bed Wars scoreboard before stats are
        // awaited.
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        // shownStats can be null or not ok before the lookup answers, so both are waited out.
        PlayerStats shown = until(() -> TabHandler.get().shownStats(kestrel), s -> s != null && s.isOk());
        assertEquals(298, shown.level, String.valueOf(shown));
        // For the unknown player any result is enough, since only its status is asserted.
        assertEquals(PlayerStats.Status.NICKED, until(() -> TabHandler.get().shownStats(unknown), s -> s != null).status);
    }

    @Test
    void pvpTierOfARankedPlayer() throws InterruptedException {
        UUID kestrel = Players.id("Kestrel_B");
        Console.module("pvptiers").setEnabled(true);
        Console.tab(0, kestrel, "Kestrel_B");
        // The predicate calls isEmpty directly, so it relies on tag never returning null.
        assertEquals("HT2 sword", until(() -> PvpTiers.tag(kestrel), t -> !t.isEmpty()));
    }

    @Test
    void cheaterTagsFromBothListsWithTheirKeys() throws InterruptedException {
        UUID quill = Players.id("Quillfeather");
        // The request only starts the lookups on both lists; their results are read later through
        // cached.
        CheaterDb.request(quill, "Quillfeather", "urchin-test-key-0001", "seraph-test-key-0001");
        List<CheaterDb.Tag> tags = until(() -> CheaterDb.cached(quill), t -> t != null && !t.isEmpty());
        // the expired urchin tag and seraph's advertisement are left out
        assertEquals(List.of("Urchin blatant_cheater 3", "Seraph seraph.blacklist 2"),
                tags.stream().map(t -> t.source + " " + t.type + " " + t.level).toList());
        UUID alex = Players.id("Alex");
        // No second key is given, because only the first list's status is checked for this
        // request.
        CheaterDb.request(alex, "Alex", "wrong-key", null);
        until(() -> CheaterDb.urchinStatus, s -> s.contains("ungültig"));
        // The status keeps its section-sign color prefix, unlike the chat lines above, which are
        // stripped.
        assertEquals("\u00a7cAPI-Key ungültig", CheaterDb.urchinStatus);
    }
}
