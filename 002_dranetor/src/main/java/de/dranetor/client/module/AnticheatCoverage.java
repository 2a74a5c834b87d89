/*
 * Fills a settings page with three fixed information boxes, all on the Prüfumfang tab, describing
 * what the client checks and the server checks cover. The caller supplies the consumer that adds a
 * setting, so the same boxes can be attached to any module's page. Each box builds its lines
 * through a supplier, so the text follows the language chosen when it is shown rather than when it
 * is added.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Lang;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.Setting;

import java.util.Arrays;
import java.util.function.Consumer;

/** Shared description of what the client checks and the server checks cover. */
public final class AnticheatCoverage {
    /**
     * Only static members are used, so instances are not allowed.
     */
    private AnticheatCoverage() {}

    /**
     * The boxes are handed to add in this order: client observation, hints and limits, then the
     * own server.
     */
    public static void addTo(Consumer<Setting<?>> add) {
        // Each tr pair gives German first and English second.
        add.accept(new InfoSetting("acCoverageClient", "Mitspieler beobachten", () -> Arrays.asList(
                tr("Auch auf Hypixel: lokale Beobachtung, kein Server-Plugin nötig.",
                        "Works on Hypixel through local observation; no server plugin needed."),
                tr("Prüft sichtbare Bewegungen, Treffer, Rückstoß und Bauaktionen.",
                        "Checks visible movement, hits, knockback and block placement."),
                tr("Erkennung einschalten und den Bedwars-Filter beachten.",
                        "Enable detection and check the Bed Wars filter."),
                tr("Fehlende Daten, Lag und unklare Treffer begrenzen die Prüfung.",
                        "Missing data, lag and ambiguous hits limit the checks."))).boxed().tab("Prüfumfang"));
        add.accept(new InfoSetting("acCoverageHints", "Hinweise und Grenzen", () -> Arrays.asList(
                tr("Ziel- und Klickmuster liefern Hinweise, keinen Vape-Nachweis.",
                        "Aim and click patterns provide hints, not proof of Vape."),
                tr("FakeLag/Backtrack können wie normale Verzögerung aussehen.",
                        "FakeLag/Backtrack can look like ordinary network delay."),
                tr("WTap und HitSelect können auch manuell gespielt werden.",
                        "WTap and HitSelect can also be performed manually."),
                tr("ESP, NameTags und Fullbright sind auf fremden PCs nicht einsehbar.",
                        "ESP, NameTags and Fullbright are not visible on other players' PCs."),
                tr("Ein fehlender Alarm beweist keine Cheat-Freiheit.",
                        "The absence of an alert does not prove a player is cheat-free."))).boxed()
                .tab("Prüfumfang"));
        add.accept(new InfoSetting("acCoverageServer", "Eigener Server", () -> Arrays.asList(
                tr("AscendAC 0.5.0: Speed, Hover, Reach, NoSlow, Rückstoß,",
                        "AscendAC 0.5.0: speed, hover, reach, item-use slowdown, knockback,"),
                tr("Bau-Reichweite und ungültige Blickwinkel.", "placement reach and invalid pitch."),
                tr("Diese zusätzlichen Server-Prüfungen laufen nur auf deinem Server.",
                        "These additional server checks run only on your server."),
                tr("Der lokale Vape-Dateicheck prüft nur deinen eigenen PC.",
                        "The local Vape fingerprint check scans only your own PC."))).boxed()
                .tab("Prüfumfang"));
    }

    /**
     * Shortens the many Lang.tr calls below; the argument order is German, then English.
     */
    private static String tr(String de, String en) { return Lang.tr(de, en); }
}
