/*
 * Exercises a dozen round modules against one shared game, joined with Steve for the whole class.
 * Each test enables its module through on(), which records it so the @AfterEach step can switch it
 * off. Rounds are faked with a sidebar in which the own team is Red, Blue shows 2 and Green shows
 * a check. After every sidebar change the tests wait 60 ms so that the Bedwars sidebar cache,
 * which lives 50 ms, has expired. Cleanup empties the main inventory, removes the sidebar
 * objective, ticks once and releases the forced German language.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ChatComponentText;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Modules that follow a Bed Wars round from the sidebar, the chat, titles and the inventory. */
class BedwarsRoundModulesTest {
    /**
     * All tests mutate this same player and world, which is why each one ends with the full reset
     * in clear().
     */
    private final Minecraft mc = TestGame.get();
    /**
     * The last module enabled by on(); it is still null before the first test, which clear()
     * checks for.
     */
    private Module module;

    @BeforeAll
    static void joinWithSteve() {
        // Steve stays in the game so that chat lines about another player can be told apart from
        // lines about the own player.
        Console.run("join localhost Steve");
    }

    @AfterAll
    static void joinAlone() {
        Console.run("join localhost");
    }

    @BeforeEach
    void german() {
        Lang.force(false);
    }

    @AfterEach
    void clear() throws InterruptedException {
        if (module != null) module.setEnabled(false);
        Arrays.fill(mc.field_71439_g.field_71071_by.field_70462_a, null);
        Scoreboard board = mc.field_71441_e.func_96441_U();
        // Removing the sidebar objective ends the faked round, and the tick that follows lets the
        // modules see that before the next test.
        if (board.func_96518_b("sidebar") != null) board.func_96519_k(board.func_96518_b("sidebar"));
        Console.run("tick");
        Lang.force(null);
        Thread.sleep(60); // the sidebar cache of Bedwars lives 50 ms
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    /** A running round: the sidebar of Bed Wars with the own team Red. */
    private static void round(String... more) throws InterruptedException {
        // Each extra argument becomes one more sidebar line after a |; for example round("Map:
        // Lighthouse") adds the map line.
        StringBuilder line = new StringBuilder("sidebar BED WARS|Red: \u2713 YOU|Blue: 2|Green: \u2713");
        for (String m : more) line.append('|').append(m);
        Console.run(line.toString());
        // Waits out the 50 ms sidebar cache so that the next read sees this round.
        Thread.sleep(60);
    }

    private static List<String> info(Module m, String id) {
        // The cast through Object lets the result be taken as an InfoSetting whatever static type
        // Console.setting declares.
        return ((InfoSetting) (Object) Console.setting(m, id)).lines();
    }

    @Test
    void pickupShowsCollectedResources() {
        Module m = on("pickup");
        Console.run("tick");
        // The 12 items added to slot 5 between two ticks show up as +12 Eisen.
        mc.field_71439_g.field_71071_by.field_70462_a[5] = new ItemStack(Items.field_151042_j, 12);
        Console.run("tick");
        assertTrue(Console.hud(m).contains("+12 Eisen"), Console.hud(m).toString());
    }

    @Test
    void resourceRateCountsWhatTheRoundBrings() throws InterruptedException {
        Module m = on("resrate");
        round();
        Console.run("tick");
        mc.field_71439_g.field_71071_by.field_70462_a[3] = new ItemStack(Items.field_151043_k, 5);
        Console.run("tick");
        List<String> lines = Console.hud(m);
        // Two lines are expected; the first is not checked, and the second names the 5 gold with
        // its rate in brackets.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(1).startsWith("Gold 5 ("), lines.get(1));
    }

    @Test
    void finalTargetsNameTeamsWithoutBed() throws InterruptedException {
        Module m = on("finaltargets");
        round();
        // Blue is the only team whose entry is a number instead of the check, so it alone is named
        // a final target, with the 2 from its entry.
        assertEquals(List.of("FINAL \u00bb Blau (2)"), Console.hud(m));
        // tabMarker takes the team's first letter: B for Blue, which has no bed, gets the marker,
        // and G for Green, whose bed stands, gets an empty string.
        assertEquals(" \u00a7c\u00a7lF", FinalTargets.tabMarker('B'));
        assertEquals("", FinalTargets.tabMarker('G'));
    }

    @Test
    void trapTitleRaisesTheAlarm() {
        Module m = on("trapalarm");
        Console.run("title Trap triggered!");
        assertEquals("FALLE AUSGEL\u00d6ST!", Console.hud(m).get(0));
    }

    @Test
    void deathAnalysisCountsOwnDeathsByCause() throws InterruptedException {
        Module m = on("deathanalysis");
        ButtonSetting reset = (ButtonSetting) (Object) Console.setting(m, "reset");
        // The reset is pressed twice before the round, so the counts below cover only this test's
        // deaths.
        reset.press();
        reset.press();
        round();
        String self = mc.field_71439_g.func_70005_c_();
        // Three lines arrive but only one counts: the own death, not the chat message sent by the
        // player itself with a colon, and not Steve's death. This gives 1 death, 100% of them
        // Void.
        Console.run("receive " + self + " fell into the void.", "receive " + self + ": fell into the void",
                "receive Steve fell into the void.");
        List<String> summary = info(m, "result");
        // replaceAll strips each section sign together with the code character after it, leaving
        // plain text to compare.
        assertEquals("1 Tode gez\u00e4hlt", summary.get(0).replaceAll("\u00a7.", ""), summary.toString());
        assertTrue(summary.get(1).endsWith("100% \u00a77Void"), summary.get(1));
    }

    @Test
    void mapNotesShowTheNoteOfTheMap() throws InterruptedException {
        on("mapnotes");
        MapNotes.setNote("Lighthouse", "Rush links");
        // round throws InterruptedException, which the runnable given to Console.chat cannot
        // declare, so the exception is wrapped.
        List<String> chat = Console.chat(() -> {
            try {
                round("Map: Lighthouse");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Console.run("tick 20");
        });
        assertTrue(chat.contains("\u00bb Lighthouse: Rush links"), chat.toString());
        // Clears the note so it does not outlive this test.
        MapNotes.setNote("Lighthouse", "");
    }

    @Test
    void hotbarCheckNamesMisplacedItemsAfterTheShop() throws InterruptedException {
        Module m = on("hotbarcheck");
        round();
        // The shop's window opens; the sword bought lands in hotbar slot 5; the window is closed.
        Console.run("window 54 Item Shop", "slot 4 wooden_sword", "tick", "key ESCAPE", "tick");
        assertEquals(List.of("Schwert \u2192 Slot 1"), Console.hud(m));
    }

    @Test
    void targetAdvisorPicksTargetAndDanger() throws InterruptedException {
        Module m = on("targetadvisor");
        // Green still shows the check and Blue shows 2; the advisor names Green as the target and
        // Blue as the danger, both without known stats.
        Console.run("sidebar BED WARS|Red: \u2713 YOU|Green: \u2713|Blue: 2");
        Thread.sleep(60);
        assertEquals(List.of("Ziel: Grün (Stats unbekannt)", "Gefahr: Blau (Stats unbekannt)"), Console.hud(m));
    }

    @Test
    void roundHistoryKeepsEveryRound() throws InterruptedException {
        Module m = on("roundhistory");
        ButtonSetting clear = (ButtonSetting) (Object) Console.setting(m, "clear");
        clear.press();
        clear.press();
        round();
        Console.run("tick", "receive " + mc.field_71439_g.func_70005_c_() + " was killed by Steve.", "receive 1st Killer - Steve - 3");
        List<String> summary = info(m, "history");
        assertTrue(summary.get(0).replaceAll("\u00a7.", "").startsWith("Heute: 1 Runden \u00b7 0 Siege"), summary.toString());
        assertTrue(summary.get(3).replaceAll("\u00a7.", "").endsWith("Niederl. 0K 0F 0B 1D"), summary.toString());
        // The history is also written to config/ascend/history.json under mc.field_71412_D.
        assertTrue(new java.io.File(mc.field_71412_D, "config/ascend/history.json").isFile());
    }

    @Test
    void victoryTitleTakesAScreenshot() throws InterruptedException {
        on("victory");
        Console.run("title VICTORY!");
        // Waits 1.3 s after the title before rendering; the Sieg line with its share link is then
        // expected in the chat.
        Thread.sleep(1300);
        List<String> chat = Console.chat("render");
        // Resets the static RoundHistory.won before asserting, so a failing assert cannot leave it
        // set for other tests.
        RoundHistory.won = false;
        assertTrue(chat.stream().anyMatch(l -> l.startsWith("\u00bb Sieg! ") && l.endsWith("[In Discord teilen]")), chat.toString());
    }
}
