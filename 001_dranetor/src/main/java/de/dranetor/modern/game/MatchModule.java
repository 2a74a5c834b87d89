/*
 * Adds an always-on settings entry to the STATS category. Its button calls client.openStatistics,
 * and its info rows show three fixed notes about recording plus the live status text from
 * client.bedwars().
 */
package de.dranetor.modern.game;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;

import java.util.List;

/** Settings entry for the local Bedwars round recording; always active. */
public final class MatchModule extends ModernModule {
    public MatchModule(AscendClient client) {
        super("bedwarsstats", "Bedwars-Runden & Kämpfe",
                "Eigene Runden, Kampfereignisse und lokale Statistiken", Category.STATS, true);
        add(new ButtonSetting("open", "Runden & Statistiken öffnen", client::openStatistics));
        add(new InfoSetting("privacy", "Aufzeichnung", () -> List.of(
                "Nur lokale Runden- und Kampfwerte; keine Replay-Datei.",
                "Treffer benötigen eine bekannte Spielerquelle vom Server.",
                "Keine zusätzlichen Netzwerkanfragen und keine automatischen Eingaben.")));
        // A supplier is used instead of a fixed list, so status() is read when InfoSetting calls
        // it, not once at construction.
        add(new InfoSetting("state", "Speicher", () -> List.of(client.bedwars().status())));
    }
    @Override public boolean toggleable() { return false; }
}
