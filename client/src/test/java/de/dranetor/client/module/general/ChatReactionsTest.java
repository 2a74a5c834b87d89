/*
 * Tests the modules that react to incoming chat. with() enables a module only for one Console.chat
 * run and returns the visible chat, switching the module off again in finally. sent() wraps with()
 * and swaps the player's outgoing sink for a list, so a test sees the commands the module sent
 * while it was on.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import org.junit.jupiter.api.Test;

/** The modules that react to chat lines: time stamps, name hiding, mention sound, auto gl/gg and the play-again button. */
class ChatReactionsTest {
    /** Runs the console lines with the module on and returns the chat lines shown. */
    private static List<String> with(String id, String... lines) {
        Module m = Console.module(id);
        m.setEnabled(true);
        try {
            return Console.chat(lines);
        } finally {
            m.setEnabled(false);
        }
    }

    /** What the player sends to the server while the lines run with the module on. */
    private static List<String> sent(String id, String... lines) {
        List<String> out = new ArrayList<>();
        Consumer<String> old = EntityPlayerSP.printer;
        EntityPlayerSP.printer = out::add;
        try {
            with(id, lines);
        } finally {
            EntityPlayerSP.printer = old;
        }
        return out;
    }

    @Test
    void timestampsGoInFrontOfEachLine() {
        List<String> chat = with("timestamps", "receive Hello");
        assertEquals(1, chat.size());
        assertTrue(chat.get(0).matches("\\[\\d\\d:\\d\\d] Hello"), chat.get(0));
    }

    @Test
    void nameHiderReplacesTheOwnName() {
        // The line stays unchanged with the module off; with namehider, both copies of the own
        // name become "Du".
        assertEquals(List.of("Player joined the lobby, Player!"), Console.chat("receive Player joined the lobby, Player!"));
        assertEquals(List.of("Du joined the lobby, Du!"), with("namehider", "receive Player joined the lobby, Player!"));
    }

    @Test
    void mentionPingsWhenAnotherPlayerWritesTheName() {
        List<String> sounds = new ArrayList<>();
        // This anonymous Forge listener records every sound name posted during the run.
        Object ear = new Object() {
            @SubscribeEvent
            public void sound(PlaySoundEvent e) {
                sounds.add(e.name);
            }
        };
        MinecraftForge.EVENT_BUS.register(ear);
        try {
            // Only the third line should ping: the first is the player's own line, the second does
            // not name the player, and the third names them in lower case after a rank tag.
            with("mention", "receive Player: hi, I am Player", "receive Bob: gg", "receive [MVP+] Bob: nice one player");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(ear);
        }
        assertEquals(List.of("random.orb"), sounds);
    }

    @Test
    void autoGlAndAutoGgWriteOncePerRoundInBedwars() {
        AutoGG gg = Console.module("autogg");
        AutoGL gl = Console.module("autogl");
        // A delay of 0 lets each module send on the next tick; both delays are reset in finally.
        gg.delay.set(0.0);
        gl.delay.set(0.0);
        try {
            Console.run("join localhost");
            // Before a Bed Wars sidebar is shown, a win line sends nothing.
            assertEquals(List.of(), sent("autogg", "receive Winner - Bob", "tick"));
            Console.run("sidebar BED WARS|R Red: ✓ YOU");
            Thread.sleep(60);
            // A player's line quoting the countdown is ignored, the server countdown sends /ac gl
            // once, and the repeated countdown in the same round sends nothing more.
            assertEquals(List.of("/ac gl"), sent("autogl", "receive Bob: The game starts in 1 second!",
                    "receive The game starts in 1 second!", "tick", "receive The game starts in 1 second!", "tick"));
            // Two round-end lines in one round still give a single gg.
            assertEquals(List.of("/ac gg"), sent("autogg", "receive Winner - Bob", "tick", "receive 1st Killer - Bob - 3", "tick"));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            gg.delay.reset();
            gl.delay.reset();
            // Rejoining drops the Bed Wars sidebar and the round state.
            Console.run("join localhost");
        }
    }

    @Test
    void playAgainOffersAButtonAtTheEndOfARound() {
        Console.run("join localhost");
        String last = PlayAgain.lastPlay;
        PlayAgain.lastPlay = null; // no round chosen yet: the button asks for a mode
        List<String> chat;
        try {
            chat = with("playagain", "receive Bob: Winner - me", "receive Winner - Bob", "receive 1st Killer - Bob - 4");
        } finally {
            PlayAgain.lastPlay = last;
        }
        // one offer, with the first round-end line
        List<String> offers = chat.stream().filter(s -> s.matches("» \\[(Play again|Nochmal spielen)] .*")).toList();
        // Offers are mapped to the English wording so the check holds in either language.
        assertEquals(List.of("» [Play again] (choose mode)"), offers.stream().map(s -> s.replace("Nochmal spielen", "Play again")
                .replace("Modus wählen", "choose mode")).toList(), chat.toString());
        // The offer sits directly above the first real round-end line.
        assertEquals(offers.get(0), chat.get(chat.indexOf("Winner - Bob") - 1));
    }
}
