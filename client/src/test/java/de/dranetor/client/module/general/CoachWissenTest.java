/*
 * Checks CoachWissen from two sides. A void death reviewed by JarvisReview gets the category
 * "void", which has a tip, and a known item price comes back in lower case. The wiki table parser
 * keeps only the rows that it can price.
 */
package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class CoachWissenTest {
    @Test
    void deathReviewGetsCategoryTipAndPrices() {
        AiCoach.RoundLog r = new AiCoach.RoundLog();
        r.deaths.add(new AiCoach.Death(50, "Void", "Steve", new int[4], false));
        List<JarvisReview.Stop> stops = JarvisReview.build(r, null);
        assertEquals("void", stops.get(0).category);
        assertFalse(CoachWissen.tipFor("void").isEmpty());
        assertEquals("3 emerald", CoachWissen.price("Diamond Sword", true, ""));
    }

    @Test
    void wikiPricesCountOnlyInTheKnownCurrency() {
        // Two table rows: Wool ends in "8 Iron" and Stone Sword in "3 Emeralds". Only Wool gets an
        // entry, lower-cased to "8 iron".
        String wikitext = "|-\n| Wool || 16 || 8 Iron\n|-\n| Stone Sword || 3 Emeralds\n|-";
        com.google.gson.JsonObject prices = CoachWissen.parse(CoachWissen.data(), wikitext);
        assertEquals("8 iron", prices.getAsJsonArray("Wool").get(0).getAsString());
        assertFalse(prices.has("Stone Sword"));
    }
}
