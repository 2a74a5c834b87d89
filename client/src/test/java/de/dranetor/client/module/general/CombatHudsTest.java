/*
 * Before each test the client disconnects and joins again as Rival, stands at 0.5 64 0.5 holding
 * an iron sword, and gets Rival as entity 4711 at z 3.0 straight ahead. hit() runs one attack
 * through console commands. hud() enables a module and turns HUD_DOCK off for a single read, then
 * restores both. Each test restores its modules and settings in finally, and the AfterEach removes
 * the entity, clears slot 0 and ticks thirty times.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The fight displays fed by the player's attacks: combo, reach, hit accuracy, reaction time, hit glow and damage numbers. */
class CombatHudsTest {
    private Minecraft mc;
    private EntityOtherPlayerMP enemy;

    @BeforeEach
    void enemyInFront() {
        mc = TestGame.get();
        // leaving the server and joining again starts every count afresh
        mc.func_71403_a(null);
        Console.run("tick", "join localhost Rival", "move me 0.5 64 0.5", "spawn 4711 Rival 0.5 64 3.0", "slot 0 iron_sword", "held 0", "tick");
        enemy = (EntityOtherPlayerMP) mc.field_71441_e.func_73045_a(4711);
    }

    @AfterEach
    void enemyGone() {
        mc.field_71441_e.func_73028_b(4711);
        mc.field_71439_g.field_71071_by.func_70299_a(0, null);
        mc.field_71439_g.field_82175_bq = false;
        // Thirty ticks let leftover state from the attacks run out before the next test.
        Console.run("tick 30");
    }

    /** The player looks at the enemy and attacks; the server's answer hurts the enemy by the damage; the swing and the hurt run out. */
    private void hit(float damage) {
        Console.run("look 4711", "attack", "hurt 4711 " + damage, "tick 10");
    }

    private static List<String> hud(String id) {
        Module m = Console.module(id);
        boolean was = m.isEnabled();
        m.setEnabled(true);
        ClientModule.HUD_DOCK.set(false);
        try {
            return Console.hud(m);
        } finally {
            ClientModule.HUD_DOCK.reset();
            m.setEnabled(was);
        }
    }

    @Test
    void hitsInARowMakeACombo() {
        hit(1);
        // A single hit shows no combo line. "Combo 2" appears only after the second hit.
        assertEquals(List.of(), hud("combo"));
        hit(1);
        assertEquals(List.of("Combo 2"), hud("combo"));
    }

    @Test
    void reachIsTheDistanceFromTheEyeToTheHitbox() {
        hit(1);
        // eye at y 65.62, z 0.5; the enemy's box grown by 0.1 starts at z 2.6
        List<String> reach = hud("reach");
        assertTrue(reach.size() == 1 && reach.get(0).endsWith(" 2,10"), reach.toString());
    }

    @Test
    void accuracyCountsSwordSwingsNearAnEnemyAgainstConfirmedHits() {
        Module m = Console.module("accuracy");
        m.setEnabled(true);
        try {
            hit(1);
            hit(1);
            Console.run("look 0 64 -5", "attack", "tick 10");
            // Three sword swings near the enemy and two confirmed hurts give 2/3 = 66.7 %, shown
            // rounded as 67 %.
            assertEquals(List.of("Treffer 67 % (2/3)"), hud("accuracy"));
        } finally {
            m.setEnabled(false);
        }
    }

    @Test
    void reactionTimeRunsFromSeeingAnEnemyToTheFirstSwing() throws InterruptedException {
        Module m = Console.module("reaction");
        m.setEnabled(true);
        try {
            Console.run("tick");
            // The 300 ms pause between the tick that sees the enemy and the swing makes the
            // reaction at least 0.3 s. The pattern accepts 0.30 to 0.99 s for both the last value
            // and the average.
            Thread.sleep(300);
            hit(1);
            String line = hud("reaction").get(0);
            assertTrue(line.matches("Reaktion 0\\.[3-9]\\d s \\(Ø 0\\.[3-9]\\d s\\)"), line);
        } finally {
            m.setEnabled(false);
        }
    }

    @Test
    void hitGlowTintsTheHitPlayerInTheChosenColour() {
        Module m = Console.module("hitglow");
        m.setEnabled(true);
        try {
            assertFalse(HitGlow.isGlowing(enemy));
            // Here the attack goes through mc.field_71442_b, and the damage is applied to enemy
            // directly instead of through a console command.
            mc.field_71442_b.func_78764_a(mc.field_71439_g, enemy);
            enemy.func_70097_a(DamageSource.func_76365_a(mc.field_71439_g), 1);
            Console.run("tick");
            assertTrue(HitGlow.isGlowing(enemy));
            FloatBuffer tint = FloatBuffer.allocate(4);
            // In ARGB 0xFFFF5555 red is full, so tint slot 0 must be 1, green is lower and the
            // alpha in slot 3 is above 0.
            HitGlow.COLOR.set(0xFFFF5555);
            HitGlow.tint(tint, enemy, 1f);
            assertEquals(1f, tint.get(0), 1e-3);
            assertTrue(tint.get(1) < tint.get(0) && tint.get(3) > 0);
            // Twelve more ticks must end the glow.
            Console.run("tick 12");
            assertFalse(HitGlow.isGlowing(enemy));
        } finally {
            HitGlow.COLOR.reset();
            m.setEnabled(false);
        }
    }

    @Test
    void damageNumbersRiseOverTheEnemyWithTheLostHearts() {
        Module m = Console.module("damagenumbers");
        m.setEnabled(true);
        String font = ClientModule.FONT_HUD.get();
        ClientModule.FONT_HUD.set("Minecraft");
        try {
            // With health at 20, hit(3) takes 3 points, which is 1.5 hearts at two points per
            // heart, as the "-1.5♥" text expects.
            enemy.func_70606_j(20);
            hit(3);
            List<String> drawn = new ArrayList<>();
            // FontRenderer.printer is swapped to collect the drawn text and restored in finally,
            // so other drawing is not captured afterwards.
            Consumer<String> old = FontRenderer.printer;
            FontRenderer.printer = drawn::add;
            try {
                MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(1f));
            } finally {
                FontRenderer.printer = old;
            }
            assertTrue(drawn.stream().anyMatch(s -> s.endsWith(": -1.5\u2665")), drawn.toString());
        } finally {
            ClientModule.FONT_HUD.set(font);
            m.setEnabled(false);
        }
    }
}
