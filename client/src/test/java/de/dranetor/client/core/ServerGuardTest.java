package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerGuardTest {
    /** A module whose id Hypixel forbids. */
    private static final class Markers extends Module {
        boolean on;

        Markers() {
            super("teammarkers", "Team-Marker", "", Category.KAMPF);
        }

        @Override
        public void init() {
            bindEnabled(() -> on, v -> on = v);
        }
    }

    @Test
    void forbiddenModuleStaysOffOnlyOnHypixel() {
        Markers m = new Markers();
        m.init();
        Boolean old = ServerGuard.debugForce;
        try {
            ServerGuard.debugForce = true;
            m.setEnabled(true);
            assertFalse(m.isEnabled());
            ServerGuard.debugForce = false;
            m.setEnabled(true);
            assertTrue(m.isEnabled());
        } finally {
            ServerGuard.debugForce = old;
        }
    }
}
