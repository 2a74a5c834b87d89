/*
 * Checks that Ausbildung plans the week starting from the earliest stage, and that one learning
 * unit counts as passed once its exercise has been opened and rechecked. The live plan is compared
 * with expected ids and with the first entry of weekPlan in ausbildung.json, so the stored plan
 * and the live plan must agree. The try/finally sets b1 back to state 0, so the shared game does
 * not carry a passed unit into other tests.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.gui.menu.GameSenseScreen;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class AusbildungTest {
    @Test
    void plansTheWeekFromTheEarliestStageAndPassesALearningUnitOnceOpened() throws Exception {
        Minecraft mc = TestGame.get();
        List<String> plan = Ausbildung.weeklyPlan().stream().map(c -> c.id).toList();
        assertEquals(List.of("b1", "b2", "s1"), plan);
        // The stored weekPlan starts with the same b1 as the live plan, so this line depends on
        // weeklyPlan having been called just before.
        assertEquals("b1", new JsonParser().parse(JsonFiles.read(ClientConfig.dataFile("ausbildung.json"))).getAsJsonObject()
                .getAsJsonArray("weekPlan").get(0).getAsString());
        Ausbildung.Chapter unit = Ausbildung.byId("b1");
        Ausbildung.Stage bronze = Ausbildung.stages().get(0);
        try {
            // Bronze has two chapters and none is passed yet, so progress reads {0, 2}; once b1
            // passes it reads {1, 2}.
            assertArrayEquals(new int[] {0, 2}, Ausbildung.stageProgress(bronze));
            Ausbildung.startExercise(unit);
            assertTrue(mc.field_71462_r instanceof GameSenseScreen);
            // Recheck runs after the exercise screen was opened, and it is this call that moves b1
            // to state 2, which stageProgress then counts as passed.
            Ausbildung.recheck(unit);
            assertEquals(2, Ausbildung.state("b1"));
            assertArrayEquals(new int[] {1, 2}, Ausbildung.stageProgress(bronze));
            // the week keeps its plan, less what was passed
            assertEquals(List.of("b2", "s1"), Ausbildung.weeklyPlan().stream().map(c -> c.id).toList());
        } finally {
            // Undoes both side effects: func_147108_a is called with null after startExercise, and
            // b1 returns to state 0 so a rerun again sees {0, 2}.
            mc.func_147108_a(null);
            Ausbildung.setState("b1", 0);
        }
    }
}
