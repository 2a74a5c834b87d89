/*
 * Drives the /client command and its /bwc alias through Console against the game from TestGame,
 * and checks what each sub-command leaves behind: the simple class name screenAfter finds in
 * field_71462_r, the lines Console.chat returns, or the state of performance mode and the ranked
 * pause. screenAfter is the shared step for every screen check; it runs one command followed by a
 * tick, reads the name, then calls func_147108_a(null) before the next command runs.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.general.PerformanceModules;
import de.dranetor.client.module.general.Ranked;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** /client (alias /bwc): its sub-commands open their screens or answer in chat. */
class ClientCommandTest {
    private static String screenAfter(String command) {
        Minecraft mc = TestGame.get();
        Console.run(command, "tick");
        // A null field is reported as "none", so a command that opens nothing fails its assertion
        // with a readable value rather than a NullPointerException.
        String shown = mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName();
        mc.func_147108_a(null);
        return shown;
    }

    @Test
    void subCommandsOpenTheirScreens() {
        // A LinkedHashMap keeps insertion order, so the commands run in the order listed here.
        Map<String, String> screens = new LinkedHashMap<>();
        // The empty key yields "/client " once concatenated; strip() drops the trailing space so
        // the bare command is what gets tested.
        screens.put("", "ModMenu");
        screens.put("hub", "HubScreen");
        screens.put("hud", "HudEditorScreen");
        screens.put("rang", "RankedScreen");
        screens.put("events", "EventScreen");
        screens.put("ki", "AiScreen");
        screens.put("team", "TeamReviewScreen");
        screens.put("training", "TrainingScreen");
        screens.put("plan", "TrainingPlanScreen");
        screens.put("cloud", "CloudSettingsScreen");
        screens.put("fortschritt", "ProgressScreen");
        screens.put("zusammen", "TogetherScreen");
        screens.put("replays", "EchtReplayScreen");
        screens.put("problem", "ReportScreen");
        screens.put("tour", "TourScreen");
        screens.put("texturen", "PackBrowserScreen");
        screens.put("sammlung", "CollectionScreen");
        screens.put("mods", "ModBrowserScreen");
        // Only simple names are compared, so this entry expects a class whose simple name is
        // exactly Screen.
        screens.put("quickplay", "Screen");
        screens.put("waypoints", "WaypointScreen");
        screens.put("karten bridge", "LexikonScreen");
        screens.put("regen", "SpielhalleScreen");
        screens.put("karte", "PlayerCardScreen");
        for (Map.Entry<String, String> e : screens.entrySet())
            assertEquals(e.getValue(), screenAfter(("/client " + e.getKey()).strip()), "/client " + e.getKey());
        // The alias is checked once, with a sub-command already covered by the map above.
        assertEquals("HubScreen", screenAfter("/bwc hub"));
    }

    @Test
    void helpListsEveryCommandRow() {
        List<String> chat = Console.chat("/client hilfe");
        // 49 command rows plus one header give 50 lines; adding or removing a help row means
        // changing this count.
        assertEquals(1 + 49, chat.size(), "a header and one line per row");
        assertTrue(chat.stream().anyMatch(l -> l.startsWith(" /client web link …")), chat.toString());
    }

    @Test
    void subCommandsAnswerInChat() {
        TestGame.get();
        assertEquals(List.of("[Ascend] Noch keine Runde mit Aufnahme."), Console.chat("/client momente"));
        assertTrue(Console.chat("/client web link").get(0).startsWith("» [Ascend-Web] "));
        assertTrue(Console.chat("/client join not/an/address").get(0).startsWith("» [Ascend] "));
        assertTrue(Console.chat("/client wrapped").get(0).startsWith("» [Wrapped] "));
        assertTrue(Console.chat("/client duell").toString().contains("straight, back"), "the drill duel's help");
        // Console.chat runs the command a second time when the first line lacks "[Comb", and
        // either prefix is accepted.
        assertTrue(Console.chat("/client kampf").get(0).contains("[Comb") || Console.chat("/client kampf").get(0).contains("[Kampf"));
    }

    @Test
    void performanceModeAndRankedPauseSwitchBackAndForth() {
        TestGame.get();
        // Both states are read first, so each toggle is checked against the value found; running
        // each command twice restores it, leaving the state as it was for later tests.
        boolean perf = PerformanceModules.FpsBoost.perfModeActive(), pause = Ranked.paused();
        Console.run("/client leistung");
        assertEquals(!perf, PerformanceModules.FpsBoost.perfModeActive());
        Console.run("/client leistung");
        assertEquals(perf, PerformanceModules.FpsBoost.perfModeActive());
        assertTrue(Console.chat("/client ranked pause").get(0).startsWith("» [Ranked] "));
        assertEquals(!pause, Ranked.paused());
        Console.run("/client ranked pause");
        assertEquals(pause, Ranked.paused());
    }
}
