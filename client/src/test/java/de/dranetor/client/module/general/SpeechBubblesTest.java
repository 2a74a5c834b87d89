/*
 * Checks that speechbubbles draws a player's public chat line when that player is rendered. A
 * player Alex is added to the world under entity id 4711, and chat events are posted on the Forge
 * bus. The rendered helper captures the text printed while a RenderPlayerEvent.Post for Alex is
 * posted. Nothing is drawn before any chat. A type 0 line becomes the bubble, a server message and
 * a guild line leave it unchanged, and nothing is drawn once the module is off and the entity
 * removed.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.ModuleManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class SpeechBubblesTest {
    @Test
    void publicChatShowsAboveTheSpeaker() {
        Minecraft mc = TestGame.get();
        EntityOtherPlayerMP alex = new EntityOtherPlayerMP(mc.field_71441_e, new GameProfile(UUID.randomUUID(), "Alex"));
        // The same id 4711 is used to remove Alex in finally, so the two must stay equal.
        mc.field_71441_e.func_73027_a(4711, alex);
        ModuleManager.byId("speechbubbles").setEnabled(true);
        try (ConsoleRun.Restore fonts = ConsoleRun.gameFonts()) {
            assertEquals(List.of(), rendered(alex));
            // Players' chat comes as type 0 (the start's "receive" sends server messages, type 1).
            MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent((byte) 0, new ChatComponentText("[VIP] Alex: rush mid now")));
            List<String> drawn = rendered(alex);
            assertEquals(1, drawn.size(), String.join("\n", drawn));
            assertTrue(drawn.get(0).endsWith(": rush mid now"), drawn.get(0));
            // Server messages and guild chat are no speech.
            ConsoleRun.run("receive Alex: gg");
            MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent((byte) 0, new ChatComponentText("Guild > Alex: secret")));
            // The bubble still ends with the first line, so neither later message replaced it.
            assertTrue(rendered(alex).get(0).endsWith(": rush mid now"));
        } finally {
            ModuleManager.byId("speechbubbles").setEnabled(false);
            mc.field_71441_e.func_73028_b(4711);
        }
        assertEquals(List.of(), rendered(alex));
    }

    /** The text drawn when the game renders the player. */
    private static List<String> rendered(EntityOtherPlayerMP player) {
        List<String> drawn = new java.util.ArrayList<>();
        // The static printer is swapped for one that collects the lines and put back in finally,
        // so a failing render still leaves the original printer in place.
        var printer = net.minecraft.client.gui.FontRenderer.printer;
        net.minecraft.client.gui.FontRenderer.printer = drawn::add;
        try {
            // Only the player and a partial tick of 1.0 are given; the renderer is null and the
            // position is zero.
            MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, null, 1.0F, 0, 0, 0));
        } finally {
            net.minecraft.client.gui.FontRenderer.printer = printer;
        }
        return drawn;
    }
}
