package de.dranetor.modern.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class TrainingWorldTest {
    @Test
    void theTrainingWorldRunsADrillWhoseBotFightsAndItsResultIsCounted() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        ClientCommandManager.execute("/train sparring");
        TestClient.press("Trainingswelt");
        // The integrated server adopts the world on its first tick, builds the arena and spawns the bot on the client.
        assertTrue(TestClient.tickUntil(() -> client.training().running()), client.training().status());
        assertTrue(mc.method_1576() != null && client.training().owns(mc.method_1576()));
        assertTrue(mc.field_1687.method_18456().stream().anyMatch(p -> p != mc.field_1724 && p.method_5477().getString().equals("Trainingspartner")));
        // The bot walks up to the player, who stands still, and hits until the player's lethal hit ends the run as lost.
        assertTrue(TestClient.tickUntil(() -> !client.training().running()), client.training().status());
        mc.tick(); // the result is saved on the client's thread
        TrainingRules.Result result = client.training().store.history(client.training().owner()).getFirst();
        assertEquals("SPARRING", result.drill());
        assertFalse(result.success());
        assertTrue(result.taken() > 0, result.toString());
        client.training().leave();
        assertTrue(mc.method_1576() == null && mc.field_1687 == null);
    }
}
