/*
 * Gathers static helpers for the module package. They read round history through RoundHistory,
 * format epoch milliseconds as local day strings, pull int and boolean fields from round JSON with
 * fallbacks, play sounds, and draw text progress bars. They also check whether the player is
 * actively in a game.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;

/** Small shared helpers for round history, sounds and progress bars. */
final class NewHelp {

    private NewHelp() {
    }

    static List<JsonObject> history() {
        return RoundHistory.history();
    }

    /** YYYY-MM-DD in local time. */
    static String day(long whenMs) {
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe. It
        // formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(whenMs));
    }

    static String today() {
        return day(System.currentTimeMillis());
    }

    static int i(JsonObject o, String key) {
        // A missing key yields 0.
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static boolean won(JsonObject o) {
        // A round without "w" counts as not won.
        return o.has("w") && o.get("w").getAsBoolean();
    }

    static void sound(String id, float pitch) {
        try {
            // Runtime failures, such as an unknown sound id, are swallowed, so callers never see
            // an error.
            Minecraft.func_71410_x().func_147118_V()
                    .func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(id), pitch));
        } catch (RuntimeException ignored) {
        }
    }

    /** A filled-progress bar string, e.g. {@code ▰▰▰▱▱}. */
    static String bar(int have, int goal, int len) {
        // Filled cells are len·have/goal rounded and capped at len: bar(3, 5, 5) gives 3 filled
        // and 2 empty cells. A goal of 0 or less fills the whole bar.
        int n = goal <= 0 ? len : Math.min(len, Math.round((float) (len * have) / (float) goal));
        // The leading colour prefix changes once have reaches goal.
        StringBuilder b = new StringBuilder(have >= goal ? "§g" : "§e");
        for (int i = 0; i < len; i++) {
            // The second colour is inserted once, before the first empty cell; a full bar never
            // gets it.
            if (i == n) b.append("§8");
            b.append(i < n ? '▰' : '▱');
        }
        return b.toString();
    }

    /** True when in a Bedwars game and neither spectating nor flying. */
    static boolean busy(Minecraft mc) {
        return Bedwars.inGame(mc) && mc.field_71439_g != null
                && !mc.field_71439_g.func_175149_v()
                && !mc.field_71439_g.field_71075_bZ.field_75100_b;
    }
}
