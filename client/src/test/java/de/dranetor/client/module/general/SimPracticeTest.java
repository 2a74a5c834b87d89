/*
 * Drives a whole practice flow through ConsoleRun. It builds four wool islands, plays a lost Bed
 * Wars round while the AI coach records, and waits for RoundArchive to grow. It then opens the
 * recordings overview and expects Aqua to be listed as playable. A second lost round must offer
 * the practice, and /ueben must start BedwarsSim on Aqua. Fonts, language and the joined server
 * are shared game state, so they are restored at the end.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimPracticeTest {
    /** A Bed Wars round on the map Aqua with four teams; yours, Red, still has its bed. */
    private static final String AQUA = "§e§lBED WARS|Map: §aAqua|§cR §fRed: §a✓ §7YOU|§9B §fBlue: §a✓|§aG §fGreen: §a✓|§eY §fYellow: §a✓";

    @Test
    void aRecordedMapIsPractisedAfterALostRound() throws Exception {
        TestGame.get();
        Lang.force(true);
        // The AI coach records the rounds.
        ModuleManager.byId("aicoach").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            // The server's map: four team islands of 15×15 blocks, three deep, a quarter turn apart; you and Alex on Red's.
            List<String> map = new ArrayList<>(List.of("join mc.hypixel.net Alex Steve"));
            for (int[] mid : new int[][] {{30, 0}, {0, 30}, {-30, 0}, {0, -30}})
                map.add("fill " + (mid[0] - 7) + " 62 " + (mid[1] - 7) + " " + (mid[0] + 7) + " 64 " + (mid[1] + 7) + " wool");
            // Both players start one block above the top layer (y 64) of the island centred on x
            // 30.
            map.addAll(List.of("move me 30.5 65 0.5", "spawn 10 Alex 31.5 65 0.5"));
            ConsoleRun.sidebar("");
            ConsoleRun.run(map.toArray(new String[0]));
            // The count taken before the round lets the loop below wait up to 50 × 100 ms for one
            // new archive entry.
            int before = RoundArchive.list().size();
            // The recorder sweeps the chunks around you during the round.
            lostRound(800);
            for (int i = 0; i < 50 && RoundArchive.list().size() == before; i++) Thread.sleep(100);
            // The recordings overview reads the recordings anew: Aqua, built from them, is playable in the simulator.
            ConsoleRun.run("/runden", "tick", "click Database");
            // Loading of the real maps may still be running, so the render waits up to 10 s for it
            // to finish.
            for (int i = 0; i < 100 && SimRealMaps.loading(); i++) Thread.sleep(100);
            String overview = String.join("\n", ConsoleRun.run("render"));
            assertTrue(overview.contains("§fAqua") && overview.contains("✔ playable"), overview);
            ConsoleRun.run("key ESCAPE", "key ESCAPE");
            // The next lost round on Aqua offers the practice; /ueben starts the simulator on Aqua in a new single-player world.
            List<String> shown = lostRound(20);
            shown.addAll(ConsoleRun.run("/ueben"));
            // Ticks and sleeps up to 100 times, collecting every shown line, until the simulator
            // reports that it runs.
            for (int i = 0; i < 100 && !BedwarsSim.running(); i++) {
                shown.addAll(ConsoleRun.run("tick 10"));
                Thread.sleep(50);
            }
            assertTrue(shown.stream().anyMatch(line -> line.contains("Practice this map in the simulator")), String.join("\n", shown));
            assertTrue(BedwarsSim.running());
            assertEquals("Aqua", BedwarsSim.mapName());
        } finally {
            ConsoleRun.run("join localhost");
            Lang.force(null);
        }
    }

    /** A round on Aqua, n ticks long, that you lose: your final death, your team out, then back to the lobby a minute after its start. */
    private static List<String> lostRound(int ticks) throws InterruptedException {
        ConsoleRun.sidebar(AQUA);
        ConsoleRun.run("tick " + ticks, "receive Player was killed by Alex. FINAL KILL!");
        ConsoleRun.sidebar(AQUA.replace("§a✓ §7YOU", "§c✗ §7YOU"));
        ConsoleRun.run("tick");
        // Moving the round's start back by 60 000 ms makes the round look a minute long, although
        // only a few ticks passed.
        AiCoach.currentRound().start -= 60_000;
        ConsoleRun.run("join mc.hypixel.net", "tick");
        Thread.sleep(200);
        return new ArrayList<>(ConsoleRun.run("tick"));
    }
}
