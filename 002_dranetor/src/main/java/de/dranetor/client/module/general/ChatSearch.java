/*
 * Opens a search screen over either the chat messages or the player's own sent inputs, from two
 * setting buttons or from a shortcut in the chat screen. A chosen result can then be scrolled back
 * into view. lines reads the chat GUI's private line lists by reflection. jump reopens the chat
 * and uses the wrapped list to find and scroll to the chosen message.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ChatSearchScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;

/** Durchsuchbarer Chat-Verlauf und durchsuchbare eigene Eingabehistorie. */
public final class ChatSearch extends Module {

    private static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    public ChatSearch() {
        super("chatsearch", "Chat durchsuchen",
                "Strg+F findet Nachrichten; Strg+R findet eigene Befehle", Category.CHAT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(new ButtonSetting("messages", "Nachrichten suchen", () -> open(false, "")));
        add(new ButtonSetting("history", "Eigene Eingaben suchen", () -> open(true, "")));
        SafeEvents.register(this);
    }

    /**
     * wrapped selects the list of drawn, line-wrapped entries instead of the full messages. Either
     * way the caller gets a new ArrayList of the current entries, so changing it leaves the chat's
     * own list alone.
     */
    public static List<ChatLine> lines(boolean wrapped) {
        GuiNewChat chat = Minecraft.func_71410_x().field_71456_v.func_146158_b();
        List<ChatLine> source = wrapped
                ? ReflectionHelper.getPrivateValue(GuiNewChat.class, chat, "drawnChatLines", "field_146253_i")
                : ReflectionHelper.getPrivateValue(GuiNewChat.class, chat, "chatLines", "field_146252_h");
        return new ArrayList<>(source);
    }

    /**
     * The current screen is handed to ChatSearchScreen together with the mode and the starting
     * query.
     */
    private static void open(boolean sent, String query) {
        Minecraft.func_71410_x().func_147108_a(
                new ChatSearchScreen(Minecraft.func_71410_x().field_71462_r, sent, query));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void key(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        // Acts only on key presses in the chat screen while the GuiScreen.func_146271_m check
        // passes; F searches messages and R searches own inputs.
        if (!ON.on() || !(event.gui instanceof GuiChat)
                || !Keyboard.getEventKeyState() || !GuiScreen.func_146271_m()) {
            return;
        }
        int code = Keyboard.getEventKey();
        if (code != Keyboard.KEY_F && code != Keyboard.KEY_R) {
            return;
        }
        GuiTextField field = CommandSuggest.field((GuiChat) event.gui);
        // The event is canceled so the chat screen does not also take the key. Text already typed
        // becomes the query, or an empty query when no text field is found.
        event.setCanceled(true);
        open(code == Keyboard.KEY_R, field == null ? "" : field.func_146179_b());
    }

    /**
     * Reopens the chat prefilled with query, then finds the first drawn line whose func_74540_b
     * value equals the target's and whose text is contained in the target's text. Containment is
     * used because a wrapped line holds only part of a long message.
     */
    public static void jump(ChatLine target, String query) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(new GuiChat(query));
        List<ChatLine> drawn = lines(true);
        int match = -1;
        for (int i = 0; i < drawn.size(); i++) {
            if (drawn.get(i).func_74540_b() == target.func_74540_b()
                    && target.func_151461_a().func_150260_c().contains(drawn.get(i).func_151461_a().func_150260_c())) {
                match = i;
                break;
            }
        }
        // func_146240_d is called even when nothing matched; func_146229_b only receives the index
        // of a found line.
        mc.field_71456_v.func_146158_b().func_146240_d();
        if (match >= 0) mc.field_71456_v.func_146158_b().func_146229_b(match);
    }
}
