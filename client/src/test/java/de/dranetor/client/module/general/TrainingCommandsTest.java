/*
 * Runs the three island drills that chat commands start. Each test begins on a fresh training
 * island set up before it and returns to a normal session after it. The combat drill is played
 * with one click that hits and one swing that misses, and its summary must report one hit at 50
 * percent. The target drill must spawn an entity and stop on its second command, and the defence
 * drill must announce the attackers and end with either outcome.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** The island drills of /client kampf, ziele and verteidigung, each in the training world. */
class TrainingCommandsTest {
    @BeforeEach
    void island() {
        TestGame.get();
        Lang.force(true);
        ConsoleRun.island();
    }

    @AfterEach
    void leave() {
        ConsoleRun.run("tick", "join localhost");
        Lang.force(null);
    }

    /**
     * Looks the server world up on each call, since the island is started anew for every test.
     */
    private static WorldServer world() {
        return Minecraft.func_71410_x().func_71401_C().func_71218_a(0);
    }

    @Test
    void kampfIsSixtySecondsAgainstAnOpponentWhoHitsBack() {
        Minecraft mc = Minecraft.func_71410_x();
        ConsoleRun.run("/client kampf mittel", "tick");
        assertTrue(CombatDrill.running());
        Entity opponent = world().field_72996_f.stream().filter(e -> e.func_95999_t().endsWith("Trainingsgegner")).findFirst().orElseThrow();
        EntityPlayerMP sp = Minecraft.func_71410_x().func_71401_C().func_71203_ab().field_72404_b.get(0);
        // Ticks up to 100 times until the server's player is within 3 blocks of the opponent, so
        // the click can land.
        for (int i = 0; i < 100 && !TrainingContact.reachable(sp, opponent, 3.0); i++) ConsoleRun.run("tick");
        // The client sees the opponent; the user looks at it and clicks.
        mc.field_71476_x = new MovingObjectPosition(mc.field_71441_e.func_73045_a(opponent.func_145782_y()));
        // A down event and an up event on the first mouse button make one click.
        Mouse.addEvent(0, true, 10, 10, 0);
        Mouse.addEvent(0, false, 10, 10, 0);
        ConsoleRun.run("tick");
        // Clearing the target after the tick keeps the next swing from hitting.
        mc.field_71476_x = null;
        // The next swing, when the first has ended, goes into the air: a miss.
        List<String> shown = ConsoleRun.run("tick 10", "attack", "tick 1200");
        assertFalse(CombatDrill.running());
        // One hit out of two swings gives the 50 %; the last condition requires that the damage
        // taken was not zero.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("§8» §c[Combat] §fDone: ") && l.contains("§71 hits (50 %)") && !l.endsWith("§70 taken")), shown.toString());
    }

    @Test
    void zieleShowsTargetsUntilItIsGivenAgain() throws InterruptedException {
        // Counts the entities before the drill, so a spawned target shows up as growth.
        int before = world().field_72996_f.size();
        ConsoleRun.run("/client ziele", "tick");
        assertTrue(AimDrill.running());
        Thread.sleep(1600); // the first target comes after 1.5 s
        ConsoleRun.run("tick");
        assertTrue(world().field_72996_f.size() > before, "a target floats in the world");
        // Giving the same command a second time turns the drill off.
        List<String> shown = ConsoleRun.run("/client ziele", "tick");
        assertFalse(AimDrill.running());
        assertTrue(shown.contains("§8» §a[Targets] §7Target trainer stopped."), shown.toString());
    }

    @Test
    void verteidigungEndsWithTheBedTakenOrHeld() {
        // The first 300 ticks reach the announcement; the following 1800 ticks, 90 seconds at 20
        // ticks per second, cover the full hold time.
        List<String> shown = ConsoleRun.run("/client verteidigung", "tick 300");
        assertTrue(DefendDrill.running());
        assertTrue(shown.contains("§8» §6[Defence] §cThe attackers are coming! Hold the bed for 90 seconds."), shown.toString());
        shown = ConsoleRun.run("tick 1800");
        assertFalse(DefendDrill.running());
        // The attackers come from random sides: the bed falls, or it holds the 90 seconds.
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("§8» §6[Defence] §fYour bed fell after") || l.startsWith("§8» §6[Defence] §fYour bed held!")),
                shown.toString());
    }
}
