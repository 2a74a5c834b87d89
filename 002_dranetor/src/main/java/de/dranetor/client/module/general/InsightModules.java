package de.dranetor.client.module.general;

import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.rivalen.util.Tab;

import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

/** Shared helpers for the kill-tracking modules. */
public final class InsightModules
{
    private InsightModules()
    {
    }

    /** Message without formatting codes, or "" for null. */
    static String plain(ClientChatReceivedEvent e)
    {
        String text = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        // Trimmed so end-anchored patterns such as BED ignore trailing spaces.
        return text == null ? "" : text.trim();
    }

    /** The kill on the line, or null — the shared {@link KillParser} against the tab list. */
    static KillParser.Kill kill(Minecraft mc, String plain)
    {
        // The name resolver returns your own name for yourself, the tab profile's name otherwise,
        // and null for names not in the tab list.
        return KillParser.parse(plain, n -> {
            if (Tab.isSelf(mc, n)) return mc.field_71439_g.func_70005_c_();
            GameProfile p = Tab.find(mc, n);
            return p != null ? p.getName() : null;
        });
    }

    /** A player's team letter, or '?' without a network connection. */
    static char team(String name)
    {
        Minecraft mc = Minecraft.func_71410_x();
        // Checked first because the player lookup below needs a connection.
        if (mc.func_147114_u() == null) return '?';
        NetworkPlayerInfo info = mc.func_147114_u().func_175104_a(name);
        return Bedwars.teamOf(info);
    }

    /** "&lt;teamcolour&gt;name" — the name prefixed with its team colour. */
    static String colored(String name)
    {
        return Bedwars.teamColor(team(name)) + name;
    }

    static String itemName(ItemStack s)
    {
        // An empty hand is reported as the fist.
        if (s == null) return "Faust";
        Item i = s.func_77973_b();
        if (i == Items.field_151048_u) return "Diamantschwert";
        if (i == Items.field_151040_l) return "Eisenschwert";
        if (i == Items.field_151052_q) return "Steinschwert";
        if (i == Items.field_151041_m) return "Holzschwert";
        if (i == Items.field_151055_y) return "Rückstoß-Stock";
        if (i == Items.field_151031_f) return "Bogen";
        return s.func_82833_r();
    }

    /** Matches {@code "BED DESTRUCTION > Yellow Bed was destroyed by X!"}. */
    static final Pattern BED = Pattern.compile("BED DESTRUCTION > (\\w+) Bed .* by (\\w+)!?$");

    /**
     * Eight team names, in this fixed order.
     */
    static final String[] BED_TEAMS =
            {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
}
