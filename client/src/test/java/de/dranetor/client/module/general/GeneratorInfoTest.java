package de.dranetor.client.module.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.client.core.Lang;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeneratorInfoTest {
    @Test
    void tiersAndUpgradesFollowPlayTime() {
        Lang.force(false);
        List<String> lines = GeneratorInfo.text(500);
        assertTrue(lines.get(0).startsWith("§bDiamant II "), lines.get(0));
        assertTrue(lines.get(0).endsWith("III in 9:40"), lines.get(0));
        assertTrue(lines.get(1).startsWith("§2Smaragd I "), lines.get(1));
        assertTrue(lines.get(1).endsWith("II in 3:40"), lines.get(1));
        assertTrue(!GeneratorInfo.text(1500).get(1).contains(" in "));
        Lang.force(null);
    }
}
