/*
 * Builds a player list packet that adds a player named Fancy_Nick whose textures property names a
 * different profile, RealOne. It delivers the packet to the client, then enables nicklookup with a
 * bed wars sidebar and expects exactly one chat line linking the nick to RealOne.
 * ServerGuard.debugForce is set for the run and cleared in finally, along with the module and the
 * sidebar.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import de.dranetor.client.Console;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ServerGuard;

import net.minecraft.network.play.server.S38PacketPlayerListItem;
import net.minecraft.world.WorldSettings;
import org.junit.jupiter.api.Test;

class NickLookupTest {
    @Test
    void aNickedPlayersSkinProfileNamesTheRealPlayer() {
        Module m = Console.module("nicklookup");
        UUID nicked = UUID.fromString("f0e1d2c3-b4a5-1697-8877-665544332211");
        String skin = Base64.getEncoder().encodeToString(("{\"profileId\":\"9b0c1d2e3f4a4b5c8d6e7f8091a2b3c4\",\"profileName\":\"RealOne\","
                + "\"textures\":{\"SKIN\":{\"url\":\"http://textures.example/skin\"}}}").getBytes(StandardCharsets.UTF_8));
        Console.receive(Console.packet(new S38PacketPlayerListItem(), buf -> {
            // Fields are written in the order an ADD_PLAYER entry is read. These are the action,
            // entry count, id and name, then the property count and each property's name, value
            // and signed flag. After them come the game mode, a ping of 0, and whether a display
            // name follows.
            buf.func_150787_b(S38PacketPlayerListItem.Action.ADD_PLAYER.ordinal());
            buf.func_150787_b(1);
            buf.func_179252_a(nicked);
            buf.func_180714_a("Fancy_Nick");
            buf.func_150787_b(1);
            buf.func_180714_a("textures");
            buf.func_180714_a(skin);
            buf.writeBoolean(false);
            buf.func_150787_b(WorldSettings.GameType.SURVIVAL.func_77148_a());
            buf.func_150787_b(0);
            buf.writeBoolean(false);
        }));
        // The packet is received before the module is enabled, so the lookup has to use the player
        // already in the list.
        ServerGuard.debugForce = true;
        m.setEnabled(true);
        try {
            List<String> chat = Console.chat("sidebar BED WARS|Red: ✓ YOU|Blue: ✓", "tick 2");
            // Requiring exactly one match also fails the test when the line repeats over the two
            // ticks.
            assertEquals(1, chat.stream().filter(l -> l.contains("Fancy_Nick → ") && l.contains("RealOne")).count(), chat.toString());
        } finally {
            m.setEnabled(false);
            ServerGuard.debugForce = null;
            Console.run("sidebar Lobby|", "tick");
        }
    }
}
