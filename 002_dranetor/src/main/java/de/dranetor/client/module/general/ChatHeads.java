/*
 * Draws a player's skin head in front of chat lines whose opening names a sender found in the
 * client's player list. decorate puts four spaces before such messages as room for the head. draw
 * later spots those spaces, resolves the sender again through info, and paints the head before
 * drawing the text.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.setting.BoolSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import org.lwjgl.opengl.GL11;

/**
 * Skin-Köpfe direkt im Chat: steht am Zeilenanfang ein Spielername des
 * Servers, wird sein Kopf vor die Nachricht gezeichnet.
 */
public final class ChatHeads extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /** Absender am Zeilenanfang, optional nach [Rang]-Präfixen: "<Name>" oder "Name:". */
    private static final Pattern SENDER = Pattern.compile(
        "^(?:\\[[^\\]]{1,40}\\]\\s*)*(?:<([A-Za-z0-9_]{1,16})>|([A-Za-z0-9_]{1,16}):)\\s*");

    public ChatHeads() { super("chatheads", "Köpfe im Chat", "Skin-Köpfe neben erkannten Chat-Absendern", Category.CHAT); }

    @Override public void init() { bindEnabled(ON::get, ON::set); }

    /**
     * Strips formatting and trims before matching, so the four spaces added by decorate do not
     * block the match. Example: "[VIP] [Pro] Abc_1: hi" yields Abc_1 from the second group,
     * "<Abc_1> hi" yields it from the first, and text with neither form at its start gives null.
     */
    public static String sender(String text) {
        Matcher matcher = SENDER.matcher(EnumChatFormatting.func_110646_a(text).trim());
        return matcher.find() ? matcher.group(1) == null ? matcher.group(2) : matcher.group(1) : null;
    }

    /**
     * Returns null without a sender, without a network handler, or when no listed player's profile
     * name equals the sender exactly, case included. The list is scanned linearly on every call.
     */
    private static NetworkPlayerInfo info(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        String name = sender(text);
        if (name == null || mc.func_147114_u() == null) return null;
        for (NetworkPlayerInfo candidate : mc.func_147114_u().func_175106_d())
            if (name.equals(candidate.func_178845_a().getName())) return candidate;
        return null;
    }

    /** Stellt Nachrichten bekannter Absender vier Leerzeichen als Platz für den Kopf voran. */
    public static IChatComponent decorate(IChatComponent original) {
        // Null messages and unknown senders come back untouched; a decorated message holds the
        // original's func_150259_f result after the four spaces.
        return ON.on() && original != null && info(original.func_150260_c()) != null
            ? new ChatComponentText("    ").func_150257_a(original.func_150259_f()) : original;
    }

    /** Zeichnet den Kopf über die vier führenden Leerzeichen und danach den Text. */
    public static int draw(FontRenderer font, String text, float x, float y, int color) {
        // Only lines that start with four spaces after stripping are candidates; if the sender is
        // no longer listed, the spaces stay blank.
        if (ON.on() && EnumChatFormatting.func_110646_a(text).startsWith("    ")) {
            NetworkPlayerInfo info = info(text);
            if (info != null) {
                // Pushing all attributes and popping them in finally restores the GL colour and
                // other state, even if binding the texture throws.
                GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
                try {
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(info.func_178837_g());
                    // Head alpha follows the top byte of color, so 0x80FFFFFF gives 128/255, about
                    // 0.5, and a fading line fades its head too.
                    GL11.glColor4f(1F, 1F, 1F, (color >>> 24) / 255F);
                    // Two 8×8 regions of the 64×64 skin texture, at u 8 and u 40, are drawn on top
                    // of each other at the text position.
                    Gui.func_152125_a((int) x, (int) y, 8F, 8F, 8, 8, 8, 8, 64F, 64F);
                    Gui.func_152125_a((int) x, (int) y, 40F, 8F, 8, 8, 8, 8, 64F, 64F);
                } finally {
                    GL11.glPopAttrib();
                }
            }
        }
        // The text is drawn whether or not a head was, and the font call's return value is passed
        // back.
        return font.func_175063_a(text, x, y, color);
    }
}
