package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.core.Lang;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class GearCompareTest {
    @Test
    void comparesGearAndListsSeenExtras() {
        Lang.force(false);
        // Enemy: diamond armour, wooden sword; you: chain armour, iron sword.
        List<String> lines = GearCompare.text("Gegner", 4 | 1 << 3, 2 | 3 << 3, 2 | 8, Collections.singletonList("§7rusht"));
        assertEquals("§7Rüstung §cDiamant §8· §7Schwert §aHolz", lines.get(1));
        assertEquals("§7Gesehen: §6Feuerball §cTNT", lines.get(2));
        assertEquals("§7rusht", lines.get(3));
        Lang.force(null);
    }
}
