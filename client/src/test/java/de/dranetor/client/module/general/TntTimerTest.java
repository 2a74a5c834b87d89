package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityTNTPrimed;
import org.junit.jupiter.api.Test;

/** TNT-Countdown: seconds to the explosion above lit TNT, from the fuse the client learns on each server kind. */
class TntTimerTest {
    @Test
    void litTntShowsItsCountdownAndTheFuseIsLearned() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("tnttimer");
        m.setEnabled(true);
        String learned = TntTimer.LEARNED.get();
        mc.field_71439_g.func_70080_a(0.5, 64, 0.5, 0, 0);
        EntityTNTPrimed tnt = new EntityTNTPrimed(mc.field_71441_e, 0.5, 64, 4.5, null);
        mc.field_71441_e.func_72838_d(tnt);
        try {
            Console.run("tick");
            for (int age = 1; age <= 39; age++) {
                tnt.field_70516_a = 80 - age;
                Console.run("tick");
            }
            List<String> drawn = Console.frame();
            assertTrue(drawn.stream().anyMatch(t -> t.endsWith(": 2.0s")), drawn.toString());
            for (int age = 40; age <= 59; age++) {
                tnt.field_70516_a = 80 - age;
                Console.run("tick");
            }
            mc.field_71441_e.func_72900_e(tnt);
            Console.run("tick");
            assertEquals(60, TntTimer.fuseTicks(false), "this server's TNT exploded after 60 ticks");
        } finally {
            mc.field_71441_e.func_72900_e(tnt);
            TntTimer.LEARNED.set(learned);
            m.setEnabled(false);
        }
    }
}
