/*
 * Before each test, aicoach is enabled and a Bed Wars sidebar with the player's team is set up,
 * and a short wait and a tick let it take up the running round. Each test ends a round by removing
 * the sidebar objective and ticking with real-time pauses. The AfterEach removes the sidebar if it
 * is still there, ticks, disables both coaches, empties the inventory, sets survival mode and
 * unforces the language. Tests that add archive entries delete them again so RoundArchive keeps
 * its earlier state.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.world.WorldSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AI coach's round analysis and tips, and the live coach's hints during a round. */
class CoachModulesTest {
    private final Minecraft mc = TestGame.get();

    @BeforeEach
    void round() throws InterruptedException {
        Lang.force(false);
        Console.module("aicoach").setEnabled(true);
        Console.run("sidebar BED WARS|Red: \u2713 YOU|Blue: \u2713");
        Thread.sleep(60);
        Console.run("tick");
    }

    @AfterEach
    void off() throws InterruptedException {
        Scoreboard board = mc.field_71441_e.func_96441_U();
        // Removed only if it still exists, because the round-end tests already removed it.
        if (board.func_96518_b("sidebar") != null) board.func_96519_k(board.func_96518_b("sidebar"));
        Thread.sleep(60);
        Console.run("tick");
        Console.module("aicoach").setEnabled(false);
        Console.module("livecoach").setEnabled(false);
        Arrays.fill(mc.field_71439_g.field_71071_by.field_70462_a, null);
        mc.field_71442_b.func_78746_a(WorldSettings.GameType.SURVIVAL);
        Lang.force(null);
    }

    @Test
    void roundIsAnalysedWhenItEnds() throws InterruptedException {
        List<Long> archived = new ArrayList<>();
        // The ids already in the archive are recorded, so only entries this test adds are deleted
        // at the end.
        for (RoundArchive.Entry e : RoundArchive.list()) archived.add(e.id);
        // Moving the start 120 000 ms back makes the round two minutes old, longer than the one
        // minute the next test names.
        AiCoach.currentRound().start -= 120_000;
        Scoreboard board = mc.field_71441_e.func_96441_U();
        board.func_96519_k(board.func_96518_b("sidebar"));
        Thread.sleep(60);
        // The two ticks are separated by 150 ms of real time, and the analysis notice has to
        // appear in the chat collected across both.
        List<String> chat = Console.chat(() -> {
            Console.run("tick");
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Console.run("tick");
        });
        assertTrue(chat.contains("\u00bb KI-Coach: Deine Runde ist ausgewertet \u2013 hier klicken"), chat.toString());
        assertTrue(AiCoach.lastReport().length() > 0);
        // The round goes into the archive in the background; it is taken out again for the other tests.
        for (int i = 0; i < 50 && RoundArchive.list().size() == archived.size(); i++) Thread.sleep(100);
        // The loop iterates over a copy because delete changes the archive list.
        for (RoundArchive.Entry e : new ArrayList<>(RoundArchive.list())) if (!archived.contains(e.id)) RoundArchive.delete(e.id);
    }

    @Test
    void roundOverAMinuteIsArchivedAsFinished() throws InterruptedException {
        AiCoach.RoundLog round = AiCoach.currentRound();
        round.start -= 120_000;
        Console.run("tick"); // the running round's stand is saved
        // Polls for up to five seconds for the running round's entry, found by its start time,
        // which serves as its id.
        for (int i = 0; i < 50 && entry(round.start) == null; i++) Thread.sleep(100);
        Scoreboard board = mc.field_71441_e.func_96441_U();
        board.func_96519_k(board.func_96518_b("sidebar"));
        Thread.sleep(60);
        Console.run("tick");
        Thread.sleep(150);
        Console.run("tick");
        // Polls for up to five seconds until the entry is no longer abrupt. Ending by sidebar
        // removal after two minutes must leave it marked as finished.
        for (int i = 0; i < 50 && entry(round.start).abrupt; i++) Thread.sleep(100);
        assertFalse(entry(round.start).abrupt);
        RoundArchive.delete(round.start);
    }

    private static RoundArchive.Entry entry(long id) {
        for (RoundArchive.Entry e : RoundArchive.list()) if (e.id == id) return e;
        return null;
    }

    @Test
    void repeatedTipSaysHowManyRoundsInARow() {
        // Among the debug tips one line must give its position and a repeat count, as in "1. 2.
        // Runde in Folge: …".
        List<String> chat = Console.chat(AiCoach::debugTips);
        assertTrue(chat.stream().anyMatch(l -> l.matches("1\\. 2\\. Runde in Folge: .*")), chat.toString());
    }

    @Test
    void liveCoachRemindsToSpendAfterRespawn() {
        Console.module("livecoach").setEnabled(true);
        // A tick in spectator mode and then the switch back to survival make the respawn. The
        // twelve items put in slot 0 in between are the 12 that the expected hint quotes.
        mc.field_71442_b.func_78746_a(WorldSettings.GameType.SPECTATOR);
        Console.run("tick");
        mc.field_71439_g.field_71071_by.field_70462_a[0] = new ItemStack(Items.field_151043_k, 12);
        mc.field_71442_b.func_78746_a(WorldSettings.GameType.SURVIVAL);
        List<String> drawn = Console.drawn("tick", "render");
        assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": \u2726 Respawn: Gold ausgeben \u2013 Eisenr\u00fcstung (12 Gold) oder Bogen!")),
                drawn.toString());
    }
}
