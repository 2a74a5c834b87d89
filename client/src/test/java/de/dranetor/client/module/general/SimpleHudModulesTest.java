/*
 * Checks the text each simple HUD module draws. The helper shown turns a module on and docking
 * off, asserts that its first HUD element would render, and reads its lines through Console.hud.
 * It restores both in finally, so the tests do not depend on their order. Each test first feeds
 * the game whatever the module reads: mouse events, a tab-list latency, a player position, time
 * packets, or nothing for the memory display.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.ClientModule;

import net.minecraft.client.Minecraft;
import net.minecraft.network.play.server.S03PacketTimeUpdate;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** The HUD modules built on SimpleHudModule: FPS, CPS, ping, coordinates, server TPS, RAM. */
class SimpleHudModulesTest {
    private static List<String> shown(String id) {
        Module m = Console.module(id);
        boolean was = m.isEnabled();
        m.setEnabled(true);
        ClientModule.HUD_DOCK.set(false);
        try {
            assertTrue(m.hudElements().get(0).shouldRender(), id + " is drawn");
            return Console.hud(m);
        } finally {
            ClientModule.HUD_DOCK.reset();
            m.setEnabled(was);
        }
    }

    @Test
    void dockedDisplaysLeaveTheirOwnHudToTheStatusLine() {
        Module fps = Console.module("fps");
        boolean was = fps.isEnabled();
        fps.setEnabled(true);
        try {
            HudElement dock = null;
            for (HudElement e : ModuleManager.hudElements()) if (e.id.equals("statusdock")) dock = e;
            // Docking is on by default here. The fps element declines to render and the statusdock
            // element renders instead. If no element has that id, dock stays null and the last
            // assertion throws.
            assertTrue(ClientModule.HUD_DOCK.on());
            assertFalse(fps.hudElements().get(0).shouldRender());
            assertTrue(dock.shouldRender());
        } finally {
            fps.setEnabled(was);
        }
    }

    @Test
    void fpsShowsTheGamesFrameCounter() {
        assertEquals(List.of("FPS " + Minecraft.func_175610_ah()), shown("fps"));
    }

    @Test
    void cpsCountsLeftAndRightClicksOfTheLastSecond() {
        TestGame.get();
        // Two press-and-release pairs on button 0 and one on button 1 must give "CPS 2 | 1", with
        // the left count first.
        for (int button : new int[] {0, 0, 1}) {
            Mouse.addEvent(button, true, 10, 10, 0);
            Mouse.addEvent(button, false, 10, 10, 0);
        }
        Console.run("tick");
        assertEquals(List.of("CPS 2 | 1"), shown("cps"));
    }

    @Test
    void pingShowsTheTabListLatencyWithoutAMeasurement() {
        // Puts a tab-list latency of 42 under the own session name, and the ping line repeats it
        // without any measurement of its own.
        Console.tab(42, TestGame.get().func_110432_I().func_111285_a());
        assertEquals(List.of("Ping 42 ms"), shown("ping"));
    }

    @Test
    void coordsShowBlockPositionAndFacing() {
        Minecraft mc = TestGame.get();
        // The arguments 10.5, 64, −3.2, 90, 0 must yield "X 10", "Y 64", "Z -4". So −3.2 is
        // floored to −4, not truncated to −3.
        mc.field_71439_g.func_70080_a(10.5, 64, -3.2, 90, 0);
        List<String> lines = shown("coords");
        assertEquals(List.of("X 10", "Y 64", "Z -4"), lines.subList(0, 3));
        assertTrue(lines.get(3).contains("-X"), lines.get(3));
    }

    @Test
    void serverTpsComesFromTheTimePackets() {
        TestGame.get();
        long t = 100_000;
        for (int i = 0; i < 3; i++) {
            // Three time packets with tick values 10 apart and sent 1 s apart give about 10 ticks
            // per second. The accepted range 8..11 leaves room for sleep jitter.
            long ticks = t + i * 10L;
            Console.receive(Console.packet(new S03PacketTimeUpdate(), buf -> {
                buf.writeLong(ticks);
            }));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        String line = shown("servertps").get(0);
        double tps = Double.parseDouble(line.substring("TPS ".length()));
        assertTrue(tps > 8 && tps < 11, line);
    }

    @Test
    void memoryShowsUsedOfMaxAndLabelsCanBeHidden() {
        Module m = Console.module("memory");
        assertTrue(shown("memory").get(0).matches("RAM \\d+% \\(\\d+/\\d+ MB\\)"));
        // With labels off the same line loses its "RAM " prefix. The setting is reset in finally
        // so later runs see the default.
        Console.setting(m, "labels").set(false);
        try {
            assertTrue(shown("memory").get(0).matches("\\d+% \\(\\d+/\\d+ MB\\)"));
        } finally {
            Console.setting(m, "labels").reset();
        }
    }
}
