/*
 * Checks that HitSound plays its sound only when an attack on a zombie is followed by that
 * entity's hurt animation, collecting the sounds played through ConsoleRun.sounds.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.monster.EntityZombie;
import org.junit.jupiter.api.Test;

class HitSoundTest {
    @Test
    void soundsOnlyWhenTheHitHurts() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("hitsound").setEnabled(true);
        EntityZombie zombie = new EntityZombie(mc.field_71441_e);
        try {
            // A swing the server answers with no hurt stays silent.
            assertEquals(List.of(), ConsoleRun.sounds(() -> {
                mc.field_71442_b.func_78764_a(mc.field_71439_g, zombie);
                // Eight ticks give the module time to see that no hurt followed the swing.
                ConsoleRun.run("tick 8");
            }));
            // The hurt animation right after the swing is a hit: the chosen "Ping" plays.
            assertEquals(List.of("note.pling"), ConsoleRun.sounds(() -> {
                mc.field_71442_b.func_78764_a(mc.field_71439_g, zombie);
                ConsoleRun.run("tick");
                // The hurt animation is started by hand one tick after the swing; the module takes
                // this as the hit.
                zombie.func_70057_ab();
                ConsoleRun.run("tick 8");
            }));
        } finally {
            ModuleManager.byId("hitsound").setEnabled(false);
        }
    }
}
