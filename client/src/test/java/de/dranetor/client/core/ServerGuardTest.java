/*
 * Checks that teammarkers refuses to turn on while the current server address is mc.hypixel.net
 * but turns on elsewhere. The address field is swapped directly and restored in finally.
 */
package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;

import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;

class ServerGuardTest {
    @Test
    void forbiddenModuleStaysOffOnlyOnHypixel() {
        ServerData server = TestGame.get().func_147104_D();
        Module markers = ModuleManager.byId("teammarkers");
        String old = server.field_78845_b;
        try {
            // Starting from off makes each following setEnabled(true) a real attempt to switch on.
            markers.setEnabled(false);
            server.field_78845_b = "mc.hypixel.net";
            markers.setEnabled(true);
            assertFalse(markers.isEnabled());
            server.field_78845_b = "localhost";
            markers.setEnabled(true);
            assertTrue(markers.isEnabled());
        } finally {
            markers.setEnabled(false);
            server.field_78845_b = old;
        }
    }
}
