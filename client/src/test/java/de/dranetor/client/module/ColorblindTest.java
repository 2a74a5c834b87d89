/*
 * With the colorblind module off, team colours are bare colour codes and team symbols are empty.
 * With it on, Bedwars.teamColor puts a shape before the colour (■ for R) and teamSymbol gives a
 * shape per team (● for B). The module is switched off in finally, so the last check sees the
 * plain result again.
 */
package de.dranetor.client.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranetor.client.Console;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Module;

import org.junit.jupiter.api.Test;

class ColorblindTest {
    @Test
    void teamColoursGetTheTeamsShape() {
        Module m = Console.module("colorblind");
        assertEquals("§c", Bedwars.teamColor('R'));
        m.setEnabled(true);
        try {
            assertEquals("§c■ §c", Bedwars.teamColor('R'));
            assertEquals("§9● ", Bedwars.teamSymbol('B'));
        } finally {
            m.setEnabled(false);
        }
        assertEquals("", Bedwars.teamSymbol('B'));
    }
}
