/*
 * Checks that GlGuard notices modelview matrices left pushed around a rendered frame, pops them
 * back to the depth it saw before, and records each repair in its state info setting.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.setting.InfoSetting;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class GlGuardTest {
    @Test
    void repairsMatricesLeftOnTheStackBetweenFrames() {
        TestGame.get();
        GlGuard module = (GlGuard) ModuleManager.byId("glguard");
        module.setEnabled(true);
        try {
            // One render runs first so the baseline depth is read after a normal frame.
            ConsoleRun.run("render");
            int depth = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
            // Something pushed two matrices and never popped them.
            GL11.glPushMatrix();
            GL11.glPushMatrix();
            ConsoleRun.run("render");
            // Both pushes must be undone, back to the depth measured before.
            assertEquals(depth, GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH));
            // The state setting is found by its id; orElseThrow fails the test if none has it.
            List<String> state = ((InfoSetting) module.settings().stream().filter(s -> s.id.equals("state")).findFirst().orElseThrow()).lines();
            assertTrue(state.get(0).startsWith("§e2 Reparaturen, 0 GL-Fehler"), state.get(0));
            // The second line says where repairs happened: two matrices between frames, seen once.
            assertEquals("§7• Zwischen zwei Bildern (+2) §8×1", state.get(1));
        } finally {
            module.setEnabled(false);
        }
    }
}
