/*
 * Binds the game's drop key to P, a key the QuickPlay key also has. The keyconflicts list must
 * show exactly that one shared key, with Schnellstart among its users. A fresh KeyConflicts at
 * tick 100 must then move QuickPlay to a key nothing else uses and report the move in two chat
 * lines. finally restores the chat printer and rebinds both keys.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.module.general.QuickPlay;
import de.dranetor.client.setting.InfoSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class KeyConflictsTest {
    @Test
    void listsSharedKeysAndMovesAnAscendKeyOffAKeyTheGameUses() {
        Minecraft mc = TestGame.get();
        KeyBinding drop = mc.field_71474_y.field_74316_C;
        drop.func_151462_b(Keyboard.KEY_P);
        KeyBinding.func_74508_b();
        List<String> told = new ArrayList<>();
        Consumer<String> chat = GuiNewChat.printer;
        try {
            List<String> listed = ((InfoSetting) (Object) Console.setting(Console.module("keyconflicts"), "list")).lines();
            assertEquals(1, listed.size(), listed.toString());
            // Each line reads key, colon, then the actions sharing it; the line for P must include
            // Schnellstart.
            assertTrue(listed.get(0).startsWith("§eP§7: §f") && listed.get(0).contains("Schnellstart"), listed.get(0));
            // the check runs once per start, on the 100th tick after joining (a fresh instance: the registered one is done)
            mc.field_71439_g.field_70173_aa = 100;
            GuiNewChat.printer = line -> told.add(EnumChatFormatting.func_110646_a(line));
            new KeyConflicts().onTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // moved to a spare key that nothing else uses, and the move is told
            int moved = QuickPlay.KEY.func_151463_i();
            assertNotEquals(Keyboard.KEY_P, moved);
            // After the move no shared key is left, so the conflict list is empty.
            assertEquals(List.of(), KeyConflicts.conflicts());
            assertEquals(2, told.size(), told.toString());
            // The second line reports the move itself, from P to the name of the new key.
            assertEquals("  Schnellstart-Menü: P → " + Keyboard.getKeyName(moved), told.get(1));
        } finally {
            GuiNewChat.printer = chat;
            drop.func_151462_b(drop.func_151469_h());
            QuickPlay.KEY.func_151462_b(QuickPlay.KEY.func_151469_h());
            KeyBinding.func_74508_b();
        }
    }
}
