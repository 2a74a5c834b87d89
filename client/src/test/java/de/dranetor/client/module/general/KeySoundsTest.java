/*
 * Registers the test instance on the Forge event bus to record every sound played. It presses a
 * key and clicks the mouse in game, and expects exactly the soft key sound followed by the mouse
 * sound. After the client hub screen opens, a key press must record nothing. The listener is
 * unregistered and the screen reset in finally, so neither outlives the test.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Module;

import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** Tastenklänge: a key press and a mouse click in game play the chosen click sound; with a screen open nothing plays. */
class KeySoundsTest {
    /**
     * Filled by the subscriber below in the order the sounds play, so the list equality also
     * checks that order.
     */
    private final List<String> played = new ArrayList<>();

    @SubscribeEvent
    public void sound(PlaySoundEvent event) {
        played.add(event.sound.func_147650_b().toString());
    }

    @Test
    void keysAndClicksPlayTheChosenSound() throws InterruptedException {
        // The run starts with func_147108_a(null), because a key press made while a screen is open
        // must play nothing.
        TestGame.get().func_147108_a(null);
        Module m = Console.module("keysounds");
        m.setEnabled(true);
        MinecraftForge.EVENT_BUS.register(this);
        try {
            Console.run("key W");
            Thread.sleep(20);
            Mouse.addEvent(0, true, 5, 5, 0);
            Mouse.addEvent(0, false, 5, 5, 0);
            Console.run("tick");
            assertEquals(List.of("ascend_keys:soft", "ascend_keys:mouse"), played);
            played.clear();
            // The tick lets the hub screen open before the key press, which is why the list must
            // stay empty.
            Console.run("/client hub", "tick", "key W");
            assertEquals(List.of(), played, "not while a screen is open");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(this);
            TestGame.get().func_147108_a(null);
            m.setEnabled(false);
        }
    }
}
