/*
 * Decides whether a player gets flagged, using three sources: the Blacklist, a nicked status, and
 * a smurf heuristic on the limits set in ModConfig. Each positive check is announced by chat and
 * by sound as configured. Flagged UUIDs are kept in an instance set until reset(), and isFlagged()
 * also counts any blacklisted name even when its UUID is not in that set.
 */
package de.dranetor.client.stats.feature;

import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.config.Blacklist;
import de.dranetor.client.stats.config.ModConfig;
import de.dranetor.client.stats.util.Chat;
import de.dranetor.client.stats.util.Fmt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.util.ResourceLocation;

/** Prueft Spieler gegen Blacklist, Genick und Smurf-Heuristik. */
public final class FlagChecker {

    private final Set<UUID> flagged = new HashSet<>();

    public void reset() {
        flagged.clear();
    }

    /** Markiert Spieler als geflaggt. */
    public void markFlagged(UUID uuid) {
        flagged.add(uuid);
    }

    public boolean isFlagged(UUID uuid, String name) {
        return flagged.contains(uuid) || Blacklist.getReason(name) != null;
    }

    /** stats kann null sein. Blacklist wirkt immer. */
    public void check(UUID uuid, String name, PlayerStats stats) {
        // Every reason that applies is collected, so one player can be reported for several at
        // once.
        List<String> reasons = new ArrayList<>();

        String blReason = Blacklist.getReason(name);
        if (blReason != null) reasons.add("Blacklist: " + blReason);

        if (ModConfig.flagNicks && stats != null && stats.status == PlayerStats.Status.NICKED)
            reasons.add("Genickt");

        if (ModConfig.flagSmurfs && stats != null && stats.isOk()) {
            double fkdr = stats.fkdr();
            // All three limits must hold: with the defaults, level 50 with FKDR 9.0 and 25 final
            // kills is flagged, but the same player with 19 final kills, or with FKDR exactly 8.0,
            // is not.
            if (stats.level < ModConfig.smurfMaxLevel && fkdr > ModConfig.smurfMinFkdr
                    && stats.finalKills >= ModConfig.smurfMinFinalKills)
                reasons.add("Hohe FKDR bei niedrigem Level (m\u00f6gl. Alt/Smurf)");
        }

        // With no reason nothing changes, so an earlier flag for this UUID from markFlagged or a
        // previous check stays in place.
        if (reasons.isEmpty()) return;
        flagged.add(uuid);

        if (ModConfig.flagChat) {
            // Level and FKDR show "?" when stats are null or not ok, e.g. for a Blacklist hit
            // without usable stats.
            String lvl = (stats != null && stats.isOk()) ? String.valueOf(stats.level) : "?";
            String fkdr = (stats != null && stats.isOk()) ? Fmt.two(stats.fkdr()) : "?";
            Chat.send("\u00a74\u00a7l[FLAG] \u00a7c" + name + " \u00a77\u2013 \u00a7e" + String.join(", ", reasons)
                    + " \u00a77\u2013 \u00a7fLvl " + lvl + ", FKDR " + fkdr);
        }
        if (ModConfig.flagSound) playSound();
    }

    public static void playSound() {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player entity a non-positional record is played with a fixed 1.0F argument,
        // and the configured soundVolume is not applied.
        if (mc.field_71439_g == null) {
            mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(new ResourceLocation(ModConfig.soundName), 1.0F));
            return;
        }
        // Volume is soundVolume read as a percentage, e.g. 100 gives 1.0F and 40 gives 0.4F, and
        // the sound is placed at coordinates read from the player entity.
        mc.func_147118_V().func_147682_a(new PositionedSoundRecord(new ResourceLocation(ModConfig.soundName),
                ModConfig.soundVolume / 100.0F, 1.0F,
                (float) mc.field_71439_g.field_70165_t, (float) mc.field_71439_g.field_70163_u, (float) mc.field_71439_g.field_70161_v));
    }
}
