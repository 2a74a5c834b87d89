package de.dranetor.client.core;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.gui.CoachScreen;
import de.dranetor.client.gui.HubScreen;
import de.dranetor.client.gui.PackBrowserScreen;
import de.dranetor.client.gui.PlayerProfileScreen;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import org.junit.jupiter.api.Test;

class MenuOpenerTest {
    private final Minecraft mc = TestGame.get();

    /**
     * Runs the console lines, takes whatever screen they left open (null if none) and closes it,
     * so each call starts with no screen.
     */
    private Object opened(String... lines) {
        Console.run(lines);
        Object screen = mc.field_71462_r;
        mc.func_147108_a(null);
        return screen;
    }

    @Test
    void hubCoachAndPacksOpenByKeyOrRequest() {
        assertTrue(opened("key I") instanceof HubScreen);
        assertTrue(opened("key K") instanceof CoachScreen);
        // This only queues the request; the screen appears during the following tick.
        MenuOpener.openPacksNextTick();
        assertTrue(opened("tick") instanceof PackBrowserScreen);
    }

    @Test
    void theProfileKeyOpensTheProfileOfThePlayerLookedAt() {
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        EntityOtherPlayerMP other = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Steve"));
        try {
            other.func_70080_a(8.5, 64, 0.5, 0, 0);   // off to the side: not looked at
            // 4712 is the id the entity is added under here and removed by in finally.
            mc.field_71441_e.func_73027_a(4712, other);
            assertNull(opened("key H"));
            other.func_70080_a(0.5, 64, 8.5, 0, 0);   // straight ahead (the player looks along +z)
            assertTrue(opened("key H") instanceof PlayerProfileScreen);
        } finally {
            mc.field_71441_e.func_73028_b(4712);
        }
    }
}
