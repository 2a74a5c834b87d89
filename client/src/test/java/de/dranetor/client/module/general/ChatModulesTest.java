/*
 * Tests the chat modules by putting lines into the chat, opening the chat screen and clicking at
 * window positions or on labels. The results are read from the clipboard, the screenshot folder,
 * the drawn chat lines or what the player sent. on() records the enabled module, so the AfterEach
 * hook can switch it off, close the screen and release the language even when an assertion fails.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.Console;
import de.dranetor.client.TestGame;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.ClientModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Chat modules: filter tabs, heads, copying a line, a line as a picture, macros. */
class ChatModulesTest {
    private final Minecraft mc = TestGame.get();
    private Module module;

    @AfterEach
    void off() {
        if (module != null) module.setEnabled(false);
        mc.func_147108_a(null);
        Lang.force(null);
    }

    private Module on(String id) {
        module = Console.module(id);
        module.setEnabled(true);
        return module;
    }

    /** A frame, then a left click at the window position with the keys held, then one tick. */
    private void click(int x, int y, int... keys) {
        // The frame comes first so the chat is drawn before the click; keys go down before the
        // mouse events and are released only after the tick has handled the click.
        Console.run("render");
        for (int key : keys) Keyboard.addEvent(key, '\0', true);
        Mouse.addEvent(0, true, x, y, 0);
        Mouse.addEvent(0, false, x, y, 0);
        Console.run("tick");
        for (int key : keys) Keyboard.addEvent(key, '\0', false);
        // The second tick handles the key releases, so no modifier stays held for the next test.
        Console.run("tick");
    }

    @SuppressWarnings("unchecked")
    private List<ChatLine> drawnLines() throws IllegalAccessException {
        GuiNewChat chat = mc.field_71456_v.func_146158_b();
        // The game's private list of drawn lines is read by reflection; the list object itself is
        // returned, so later calls see its current content.
        return (List<ChatLine>) ReflectionHelper.findField(GuiNewChat.class, "field_146253_i").get(chat);
    }

    @Test
    void filterTabShowsOnlyMatchingLines() throws IllegalAccessException {
        Lang.force(false);
        on("chatfilters");
        Console.run("receive an important message", "receive small talk");
        mc.func_147108_a(new GuiChat());
        String font = ClientModule.FONT_MENU.get();
        ClientModule.FONT_MENU.set("Minecraft");
        try {
            Console.run("click Wichtig");
            List<String> shown = new ArrayList<>();
            for (ChatLine line : ChatFilters.visible(drawnLines())) shown.add(line.func_151461_a().func_150260_c());
            assertEquals(List.of("an important message"), shown);
            Console.run("click Alles");
            // With "Alles" chosen, visible returns a list equal to all drawn lines.
            assertEquals(drawnLines(), ChatFilters.visible(drawnLines()));
        } finally {
            ClientModule.FONT_MENU.set(font);
        }
    }

    @Test
    void filterRulesKnowPrefixSuffixAlternativesAndOwnName() {
        // The prefix rule matches after the colour code is removed and ignores case, so "[Shop]"
        // fits "[shop]"; the text must start with it, as the next line shows.
        assertTrue(ChatFilters.matches("\u00a7a[Shop] Trade wool", "prefix:[shop]", "Me"));
        assertFalse(ChatFilters.matches("buy [shop]", "prefix:[shop]", "Me"));
        // "|" separates alternatives, and "!" alone satisfies the suffix rule.
        assertTrue(ChatFilters.matches("well played!", "suffix:!|gg", "Me"));
        // {me} stands for the name passed last, so "hi Me" matches and "hi you" does not.
        assertTrue(ChatFilters.matches("hi Me", "contains:{me}", "Me"));
        assertFalse(ChatFilters.matches("hi you", "contains:{me}", "Me"));
        // A blank rule matches any text.
        assertTrue(ChatFilters.matches("anything", " ", "Me"));
    }

    @Test
    void ctrlClickCopiesTheChatLine() {
        on("chatcopy");
        Console.run("receive copy me please");
        mc.func_147108_a(new GuiChat());
        // The click at 20,60 with left Control is expected to land on the received line and put
        // its plain text on the clipboard.
        click(20, 60, Keyboard.KEY_LCONTROL);
        assertEquals("copy me please", GuiScreen.func_146277_j());
    }

    @Test
    void ctrlShiftClickSavesTheLineAsPicture() throws InterruptedException {
        on("chatimage");
        Console.run("receive a picture of this");
        mc.func_147108_a(new GuiChat());
        File dir = new File(mc.field_71412_D, "screenshots/ascend-chat");
        // Files already in the folder are counted, so the check sees one new picture and not an
        // older one.
        int before = dir.isDirectory() ? dir.list().length : 0;
        click(20, 60, Keyboard.KEY_LCONTROL, Keyboard.KEY_LSHIFT);
        // The loop polls up to 50 × 100 ms, 5 seconds, until the folder holds a new file.
        for (int i = 0; i < 50 && (!dir.isDirectory() || dir.list().length == before); i++) Thread.sleep(100);
        assertEquals(before + 1, dir.list().length);
    }

    @Test
    void macroKeySendsItsText() {
        Module m = on("macros");
        // Binds the first macro slot to F6; finally sets it back to 0.
        Console.setting(m, "key0").set(Keyboard.KEY_F6);
        List<String> sent = new ArrayList<>();
        Consumer<String> old = EntityPlayerSP.printer;
        // lastPlay is saved and put back together with the sink and the binding, so later tests
        // start from the same values.
        String lastPlay = PlayAgain.lastPlay;
        EntityPlayerSP.printer = sent::add;
        try {
            Keyboard.addEvent(Keyboard.KEY_F6, '\0', true);
            Console.run("tick");
            Keyboard.addEvent(Keyboard.KEY_F6, '\0', false);
            Console.run("tick");
        } finally {
            EntityPlayerSP.printer = old;
            PlayAgain.lastPlay = lastPlay;
            Console.setting(m, "key0").set(0);
        }
        // The assertion runs after finally, so a failure still leaves the sink, lastPlay and
        // binding restored.
        assertEquals(List.of("/play bedwars_eight_one"), sent);
    }
}
