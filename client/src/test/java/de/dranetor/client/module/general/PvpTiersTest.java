/*
 * PvpTiers.parse reads a tier list profile and returns a label; the second argument asks for one
 * category, or "" for the best one.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The tier label that PvP-Tiers shows in the tab list and over heads, from the tier list's profile answer. */
class PvpTiersTest {
    @Test
    void bestTierWinsAndRetiredTiersRankLast() {
        // With no category asked for, sword (tier 2, pos 0) must win as HT2. nethop is tier 1 but
        // retired, so it must rank below sword, and asking for it gives RLT1. bad-key, though tier
        // 1, must not win, and uhc (tier 7) gives an empty label.
        String profile = "{\"rankings\":{\"sword\":{\"tier\":2,\"pos\":0},\"nethop\":{\"tier\":1,\"pos\":1,\"retired\":true},"
                + "\"axe\":{\"tier\":2,\"pos\":1},\"bad-key\":{\"tier\":1,\"pos\":0},\"uhc\":{\"tier\":7,\"pos\":0}}}";
        assertEquals("HT2 sword", PvpTiers.parse(new JsonParser().parse(profile).getAsJsonObject(), ""));
        assertEquals("RLT1 nethop", PvpTiers.parse(new JsonParser().parse(profile).getAsJsonObject(), "nethop"));
        assertEquals("", PvpTiers.parse(new JsonParser().parse(profile).getAsJsonObject(), "uhc"));
    }
}
