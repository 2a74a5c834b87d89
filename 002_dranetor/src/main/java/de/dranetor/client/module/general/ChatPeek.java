/*
 * Shows the chat expanded while a key is held in game; expanded answers whether to show it, given
 * whether the chat is already open natively.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/** Klappt den Chat auf, solange die Taste im Spiel gehalten wird. */
public final class ChatPeek extends Module {
    /**
     * Default key Y; the KeySetting added in init edits this same binding.
     */
    public static final KeyBinding KEY = new KeyBinding("Chat ansehen (halten)", Keyboard.KEY_Y, "Ascend");
    private static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();

    public ChatPeek() { super("chatpeek", "Chat ansehen",
        "Y halten: den Chat lesen und dabei weiterspielen", Category.CHAT); }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(KeySetting.binding("holdKey", "Chat ansehen (halten)", KEY));
    }

    public static boolean expanded(boolean nativeOpen) {
        if (nativeOpen) return true;
        Minecraft mc = Minecraft.func_71410_x();
        // Besides the module being on and KEY held, these client checks must pass: field_71441_e
        // non-null, field_71462_r null, field_71415_G set and field_74319_N clear.
        return ON.on() && mc.field_71441_e != null && mc.field_71462_r == null
            && mc.field_71415_G && !mc.field_71474_y.field_74319_N && KEY.func_151470_d();
    }
}
