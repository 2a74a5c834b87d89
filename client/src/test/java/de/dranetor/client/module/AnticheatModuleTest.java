/*
 * Drives the anticheat module with simulated players under a Bed Wars sidebar. A player moving 0.9
 * blocks a tick must be reported as Speed in chat and in CheckManager's summary. A player moving
 * through the air must give exactly one Fly alarm and no Timer. The server panel must show its
 * status and apply a toggled check. Each test removes what it placed and resets the sidebar or
 * server in finally.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.cheat.CheckManager;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import org.junit.jupiter.api.Test;

class AnticheatModuleTest {
    @Test
    void aPlayerRunningFarTooFastIsReportedAsSpeed() {
        Minecraft mc = TestGame.get();
        Module m = Console.module("anticheat");
        m.setEnabled(true);
        Console.tab(0, "Eve");
        Console.run("sidebar BED WARS|Red: ✓ YOU|Blue: ✓");
        // A stone row at y 63 from x -2 to 129 keeps Eve over solid ground for all 120 steps,
        // which end near x 107.6.
        for (int x = -2; x < 130; x++) mc.field_71441_e.func_175656_a(new BlockPos(x, 63, 20), Blocks.field_150348_b.func_176223_P());
        UUID id = webservices.Players.account("Eve");
        EntityOtherPlayerMP eve = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(id, "Eve"));
        eve.func_70080_a(0.5, 64, 20.5, -90, 0);
        eve.field_70122_E = true;
        mc.field_71441_e.func_72838_d(eve);
        List<String> chat = new ArrayList<>();
        try {
            for (int t = 0; t < 120; t++) {
                // as the game's handler of the server's move packets: the server position in 1/32 blocks, then the entity's
                double x = 0.5 + t * 0.9;
                // For example, x 9.5 becomes 304, y 64 becomes 2048 and z 20.5 becomes 656.
                eve.field_70118_ct = (int) Math.round(x * 32);
                eve.field_70117_cu = 64 * 32;
                eve.field_70116_cv = (int) Math.round(20.5 * 32);
                eve.func_70080_a(x, 64, 20.5, -90, 0);
                eve.field_70122_E = true;
                // Chat from every tick is gathered, since the alarm may appear on any of the 120.
                chat.addAll(Console.chat("tick"));
            }
            assertTrue(chat.stream().anyMatch(l -> l.contains("Eve") && l.contains("Speed")), chat.toString());
            assertTrue(CheckManager.get().summary().stream().anyMatch(l -> l.contains("Eve")), "/stats hacker lists the alarm");
        } finally {
            mc.field_71441_e.func_72900_e(eve);
            for (int x = -2; x < 130; x++) mc.field_71441_e.func_175698_g(new BlockPos(x, 63, 20));
            m.setEnabled(false);
            Console.run("sidebar Lobby|", "tick");
        }
    }

    @Test
    void aPlayerMovedThroughTheAirIsFlaggedAsFlyNotByTheGroundChecks() {
        Module m = Console.module("anticheat");
        m.setEnabled(true);
        // Lays a stone floor from x -2 to 90 and z -2 to 4 at y 63, then places entity 10, named
        // Alex, on it.
        Console.run("join mc.example.net Alex", "sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "fill -2 63 -2 90 63 4 stone", "spawn 10 Alex 0.5 64 0.5");
        try {
            // Before taking off, Alex shifts between x 0.5 and 0.6 on the floor each tick.
            for (int t = 0; t < 50; t++) Console.run("move 10 " + (0.5 + t % 2 * 0.1) + " 64 0.5", "tick");
            // Two blocks up, 0.4 blocks a tick: faster than the ground checks' Timer allows, slower than Speed.
            for (int t = 0; t < 200; t++) Console.run("move 10 " + (0.5 + t * 0.4) + " 66 0.5", "tick");
            // The 200 air steps end at x 80.1, still inside the floor's x range. Exactly one alarm
            // must follow: Fly, with nothing else.
            List<String> alarms = CheckManager.get().summary();
            assertEquals(1, alarms.size(), alarms.toString());
            assertTrue(alarms.get(0).contains("Alex") && alarms.get(0).contains("Fly") && !alarms.get(0).contains("Timer"), alarms.toString());
        } finally {
            m.setEnabled(false);
            Console.run("sidebar Lobby|", "join localhost", "tick");
        }
    }

    @Test
    void theServersAnticheatAnswersThePanelAndTakesItsChanges() {
        Module m = Console.module("anticheat");
        // The setting is cast through Object to reach the InfoSetting that holds the server status
        // lines.
        InfoSetting status = (InfoSetting) (Object) Console.setting(m, "serverStatus");
        try {
            Console.run("join mc.example.net Alex", "spawn 10 Alex 2 64 2", "tick");
            List<String> lines = status.lines();
            // Entries 0, 2 and 4 of the status are checked; the others are not.
            assertTrue(lines.get(0).endsWith("AscendAC console") && lines.get(2).endsWith("Speed / Hover / Reach") && lines.get(4).endsWith("2 / 2"), lines.toString());
            // The operator turns the Speed check off and applies it for the server.
            Console.setting(m, "serverSpeed").set(false);
            ((ButtonSetting) (Object) Console.setting(m, "serverApply")).press();
            // After serverSpeed is switched off and serverApply is pressed, one tick runs before
            // the status is read again. Speed must then be gone from entry 2.
            Console.run("tick");
            lines = status.lines();
            assertTrue(lines.get(2).endsWith("Hover / Reach"), lines.toString());
        } finally {
            // Rejoining localhost returns the shared game to the server the other tests start
            // from.
            Console.run("join localhost", "tick");
        }
    }
}
