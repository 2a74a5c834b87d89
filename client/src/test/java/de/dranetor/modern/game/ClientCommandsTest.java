/*
 * Runs client commands through ClientCommandManager and checks what they cause. Each menu command
 * must lead to its screen class after two ticks. "/ascend session" reports no sidebar until a
 * Bedwars round is set up, then one more kill. "/coach toggle" flips the saved coach flag, while
 * "/coach reset" only asks for confirmation.
 */
package de.dranetor.modern.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.core.ModernConfig;
import de.dranetor.modern.gui.*;

import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1940;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class ClientCommandsTest {
    @Test
    void eachMenuCommandOpensItsScreen() {
        TestClient.get();
        class_310 mc = class_310.method_1551();
        // Map.ofEntries gives no iteration order, so each command must work whichever ran before.
        // Each entry ends with method_1507(null).
        Map<String, Class<? extends class_437>> screens = Map.ofEntries(Map.entry("/ascend", AscendScreen.class),
                Map.entry("/ascend hud", HudEditorScreen.class), Map.entry("/ascend stats", MatchStatsScreen.class),
                Map.entry("/ascend wardrobe", WardrobeScreen.class), Map.entry("/ascend ascy", AscyScreen.class),
                Map.entry("/ascend staff", StaffScreen.class), Map.entry("/ascend bug Absturz", TesterScreen.class),
                Map.entry("/jarvis", JarvisScreen.class), Map.entry("/coach", CoachScreen.class), Map.entry("/replay", ReplayBrowserScreen.class),
                Map.entry("/clans", ClanScreen.class), Map.entry("/events", EventScreen.class), Map.entry("/entwicklung", AnalyticsScreen.class),
                Map.entry("/hudprofile", HudProfilesScreen.class), Map.entry("/rivalenmenu", RivalScreen.class),
                Map.entry("/taktik", StrategyScreen.class), Map.entry("/training", TrainingScreen.class));
        screens.forEach((command, screen) -> {
            ClientCommandManager.execute(command);
            // Requests are served on the next tick, screens opened as tasks on the one after.
            mc.tick();
            mc.tick();
            // The command is the failure message, naming the one whose screen did not appear.
            assertInstanceOf(screen, mc.field_1755, command);
            mc.method_1507(null);
        });
    }

    @Test
    void sessionCountsOwnKillsOnABedwarsSidebar() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // The counters run for the whole session of the client.
        int kills = client.bedwars().kills(), deaths = client.bedwars().deaths(), finals = client.bedwars().finals();
        try {
            mc.method_41735().method_41895("session", (class_1940) null, null, null, null);
            // The same command runs before and after the round is set up. Here it gives the
            // no-sidebar message.
            ClientCommandManager.execute("/ascend session");
            assertEquals("[Ascend] Aktuell keine Bedwars-Seitenleiste.", TestClient.lastChat());
            TestClient.bedwarsRound("Lighthouse", "Gegner");
            // A death message naming Tester as killer counts as an own kill, so with 5 kills
            // before, the line must read "[Ascend] 6 Kills, …".
            TestClient.receive("Gegner was killed by Tester.");
            ClientCommandManager.execute("/ascend session");
            assertEquals("[Ascend] " + (kills + 1) + " Kills, " + deaths + " Tode, " + finals + " Finals", TestClient.lastChat());
        } finally {
            // This runs in finally, so later tests do not inherit this test's setup.
            mc.method_18096(null, false, true);
        }
    }

    @Test
    void coachToggleIsSavedAndResetAsksForConfirmation() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        boolean before = client.coach().isEnabled();
        try {
            ClientCommandManager.execute("/coach toggle");
            // A separate ModernConfig read from the config directory shows what the toggle saved,
            // not the in-memory value.
            ModernConfig saved = new ModernConfig(FabricLoader.getInstance().getConfigDir().resolve("ascend-1.21.11"));
            // Registering "coach" with the old value as its default makes the assertion fail if
            // nothing was saved.
            saved.register("coach", before);
            assertNotEquals(before, saved.enabled("coach"));
            ClientCommandManager.execute("/coach reset");
            // Without "confirm", the reset only answers with the question.
            assertEquals("[Ascend] Coach-Daten dieses Kontos löschen? Bestätigen mit /coach reset confirm", TestClient.lastChat());
        } finally {
            // Puts the coach flag back to its value before the toggle.
            client.coach().enabled.set(before);
        }
    }
}
