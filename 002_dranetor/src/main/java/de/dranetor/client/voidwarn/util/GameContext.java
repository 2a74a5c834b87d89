/*
 * Reads client game state: whether the sidebar scoreboard title names Bed Wars, and whether a
 * player entity's profile looks like an NPC.
 */
package de.dranetor.client.voidwarn.util;

import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.util.EnumChatFormatting;

public final class GameContext {
    private static final Pattern NPC_NAME =
            Pattern.compile("^[a-z0-9]{10}$");

    private GameContext() {}

    public static boolean isBedwars(Minecraft mc) {
        if (mc.field_71441_e == null) {
            return false;
        }
        // Display slot 1 is the sidebar; a world with no sidebar objective counts as not Bed Wars.
        ScoreObjective obj = mc.field_71441_e.func_96441_U().func_96539_a(1);
        if (obj == null) {
            return false;
        }
        // Formatting codes are stripped and the text is upper-cased with the ROOT locale, so
        // "§e§lbed wars" still matches.
        String title = EnumChatFormatting.func_110646_a(obj.func_96678_d());
        return title != null && title.toUpperCase(Locale.ROOT).contains("BED WARS");
    }

    /**
     * NPC check: {@code GameProfile.getId().version() == 2} and name matches {@code ^[a-z0-9]{10}$}.
     */
    public static boolean isNpc(EntityPlayer p) {
        GameProfile profile = p.func_146103_bH();
        if (profile == null) {
            return false;
        }
        UUID id = profile.getId();
        String name = profile.getName();
        // A null id or name gives false instead of throwing; with a version 2 UUID, "abc123defg"
        // passes but "ABC123DEFG" fails.
        return id != null && name != null && id.version() == 2 && NPC_NAME.matcher(name).matches();
    }
}
