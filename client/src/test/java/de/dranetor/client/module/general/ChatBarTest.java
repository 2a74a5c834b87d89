/*
 * Each test enables one chat-bar module and drives it with ConsoleRun lines or queued LWJGL key
 * events. It then checks the outcome, and in finally closes any open screen, disables the module
 * and releases a forced language. ConsoleRun.run returns the lines it reports, and several tests
 * compare these with what went to the server.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.ChatSearchScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

/** The modules of the chat bar: channel tabs, search, command suggestions, peeking and translating. */
class ChatBarTest {
    @Test
    void aChannelTabSendsTheLineThroughItsCommand() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("chattabs").setEnabled(true);
        try {
            mc.func_147108_a(new GuiChat());
            ConsoleRun.run("click Party");
            // With the Party tab chosen, plain text is sent through /pc; after the Allchat click
            // below, text goes out unchanged.
            assertEquals(List.of("[to server] /pc hello team"), ConsoleRun.run("chat hello team"));
            // A typed command is sent as it is.
            assertEquals(List.of("[to server] /lobby"), ConsoleRun.run("chat /lobby"));
            mc.func_147108_a(new GuiChat());
            ConsoleRun.run("click Allchat");
            assertEquals(List.of("[to server] hello all"), ConsoleRun.run("chat hello all"));
        } finally {
            mc.func_147108_a(null);
            ModuleManager.byId("chattabs").setEnabled(false);
            Lang.force(null);
        }
    }

    @Test
    void ctrlFSearchesTheChatForTheTypedText() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("chatsearch").setEnabled(true);
        try {
            // The search screen must open on top of the chat in which "bed" was typed.
            ConsoleRun.run("key T", "type bed", "key LCONTROL+F");
            assertTrue(mc.field_71462_r instanceof ChatSearchScreen);
        } finally {
            mc.func_147108_a(null);
            ModuleManager.byId("chatsearch").setEnabled(false);
        }
    }

    @Test
    void tabCompletesAKnownCommand() {
        Minecraft mc = TestGame.get();
        ModuleManager.byId("cmdsuggest").setEnabled(true);
        try {
            GuiChat chat = new GuiChat("/rejo");
            mc.func_147108_a(chat);
            // A frame is rendered before TAB is pressed; the field's text is trimmed so a trailing
            // space after the completed command does not matter.
            ConsoleRun.run("render", "key TAB");
            assertEquals("/rejoin", CommandSuggest.field(chat).func_146179_b().trim());
        } finally {
            mc.func_147108_a(null);
            ModuleManager.byId("cmdsuggest").setEnabled(false);
        }
    }

    @Test
    void holdingYOpensTheChatWhilePlaying() {
        TestGame.get();
        ModuleManager.byId("chatpeek").setEnabled(true);
        try {
            assertFalse(ChatPeek.expanded(false));
            Keyboard.addEvent(Keyboard.KEY_Y, 'y', true);
            ConsoleRun.run("tick");
            // One tick with Y held is enough to expand the chat.
            assertTrue(ChatPeek.expanded(false));
        } finally {
            // The release runs in finally so Y is never left held for later tests, and the
            // assertion after the block checks that the chat collapses again.
            Keyboard.addEvent(Keyboard.KEY_Y, 'y', false);
            ConsoleRun.run("tick");
            ModuleManager.byId("chatpeek").setEnabled(false);
        }
        assertFalse(ChatPeek.expanded(false));
    }

    @Test
    void altClickTranslatesOnlyWithTheLocalAi() {
        Minecraft mc = TestGame.get();
        Lang.force(false);
        ModuleManager.byId("translator").setEnabled(true);
        try {
            ConsoleRun.run("receive Bonjour tout le monde");
            mc.func_147108_a(new GuiChat());
            // Left Alt is held during the click on the line; without the local AI the hint is the
            // only line reported.
            Keyboard.addEvent(Keyboard.KEY_LMENU, '\0', true);
            // The newest chat line sits just above the input line.
            List<String> shown = ConsoleRun.run("click Bonjour tout le monde");
            assertEquals(List.of("§hÜbersetzen braucht die lokale KI: Menü → Training → KI-Coach → 'Echte KI'."), shown);
        } finally {
            Keyboard.addEvent(Keyboard.KEY_LMENU, '\0', false);
            mc.func_147108_a(null);
            ModuleManager.byId("translator").setEnabled(false);
            Lang.force(null);
        }
    }
}
