package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;

/** The Bed Wars simulator, asked of Jarvis: a round starts in the training world and its bots leave their bases. */
class BedwarsSimTest {
    @Test
    void aRoundStartsAndTheBotsSetOut() {
        TestGame.get();
        Lang.force(true);
        Jarvis2.ON.set(true); // Jarvis 2 switched on in its settings
        List<String> shown = ConsoleRun.run("/jarvis start the simulator", "tick 200");
        assertTrue(BedwarsSim.running());
        assertTrue(shown.stream().anyMatch(l -> l.contains("Protect your bed and destroy the enemy beds.")), shown.toString());
        WorldServer w = Minecraft.func_71410_x().func_71401_C().func_71218_a(0);
        Map<Entity, Double> start = w.field_72996_f.stream().filter(e -> e instanceof SimBot).collect(Collectors.toMap(e -> e, e -> e.field_70165_t * 1000 + e.field_70161_v));
        assertTrue(start.size() >= 3, start.toString());
        ConsoleRun.run("tick 2400");
        assertTrue(start.entrySet().stream().anyMatch(b -> Math.abs(b.getKey().field_70165_t * 1000 + b.getKey().field_70161_v - b.getValue()) > 10), start.keySet() + " " + start.values());
    }
}
