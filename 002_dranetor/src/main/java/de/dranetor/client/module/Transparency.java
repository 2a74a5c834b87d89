/*
 * Builds a settings page describing which outside services the client contacts and what each
 * receives, followed by the usage-data consent controls and a legal section. Everything is
 * registered in init through add: boxed info blocks whose lines come from lambdas or a method
 * reference, section headings, and buttons whose actions open site paths or call the data deletion
 * routine. The consent toggle is the shared static Telemetry.CONSENT setting, so this page only
 * places it here with two extra description lines.
 */
package de.dranetor.client.module;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.Telemetry;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;

import java.util.Arrays;

/** Welche Daten die Internetdienste bekommen und Eckdaten zum Client. */
public final class Transparency extends Module {

    public Transparency() {
        super("privacy", "Datenschutz & Verbindungen",
                "Welche Daten der Client wohin schickt", Category.CLIENT);
    }

    @Override public String icon() { return "shield"; }

    @Override
    public void init() {
        // The lines are plain text with § color codes (§f white, §7 gray, §8 dark gray) and are
        // supplied by a lambda; they control no connection, so a change in network code must be
        // mirrored here by hand, for example the Modrinth and CurseForge line that covers the
        // requests made by TexturePacks.
        add(new InfoSetting("list", "Verbindungen", () -> Arrays.asList(
                "§fapi.hypixel.net §7– Stats (nur mit API-Key; geschickt: UUIDs der Spieler in der Tab-Liste; nur wenn Tab-Stats an)",
                "§fapi.bordic.xyz §7– Stats ohne Key (geschickt: Spieler-UUIDs; abschaltbar: Tab-Stats → „Stats ohne API-Key“)",
                "§fapi.mojang.com / sessionserver.mojang.com §7– Name → UUID und Köpfe in Ranglisten (geschickt: Spielernamen)",
                "§fapi.urchin.gg / api.seraph.si §7– Cheater-Datenbanken (nur mit deinem Key und Cheat-Gedächtnis an; geschickt: UUIDs deiner Mitspieler)",
                "§fAscend-Server §7– Freunde, Web-Profil, Replays, Live, Ranglisten, Training, Turniere, Setups"
                        + " (je Funktion nur, wenn sie an ist; geschickt: deine UUID, dein Name, die Daten der Funktion)",
                "§fapi.github.com / github.com §7– Updates, nur vom offiziellen Ascend-Projekt und nur mit"
                        + " gültiger Signatur (höchstens alle 6 Stunden)",
                "§fgithub.com / huggingface.co §7– Jarvis lädt einmalig Stimme (Piper) und Spracherkennung (Whisper);"
                        + " danach alles offline",
                "§fgyan.dev §7– einmalig ffmpeg für Videos (nur wenn du ein Video erstellst)",
                "§fapi.modrinth.com / api.curseforge.com §7– Suche nach Texturenpaketen und Mods (nur in der Suche)",
                "§fhypixel.fandom.com §7– Bedwars-Wissen für Jarvis, einmal pro Woche (nichts Persönliches)",
                "§flocalhost:11434 §7– KI (Ollama auf deinem PC, nichts geht ins Internet)",
                "§fDiscord §7– Status über Discords lokale Schnittstelle (nur wenn an)",
                "§7Fällt ein Dienst aus, fehlen nur dessen Daten – das Spiel läuft weiter.",
                "§fAscend-Server (Nutzungsdaten) §7– nur wenn du es unten einschaltest: einmal am Tag"
                        + " anonyme Nutzungsdaten",
                "§gKeine Werbung. Nutzungsdaten nur freiwillig (Standard: aus).",
                "§7Deine Daten (Einstellungen, Verlauf, Notizen) liegen in §fconfig/ascend§7."
        )).boxed());

        add(new SectionSetting("secTelemetry", "Nutzungsdaten"));
        // desc attaches two description lines to the shared consent setting and returns it for
        // add, the same pattern CF_KEY.desc follows in TexturePacks.
        add(Telemetry.CONSENT.desc("Hilft Mika zu sehen, welche Versionen laufen und wo Ascend abstürzt",
                "Anonym: zufällige Kennung, jeden Monat neu – kein Name, keine UUID, keine IP"));
        // The example text comes from Telemetry::example, so what appears here follows that method
        // rather than text kept in this class.
        add(new InfoSetting("telemetryExample", "Was wird gesendet?", Telemetry::example).boxed());
        // The fragment points at the usage-data section of the privacy page that the next buttons
        // also open.
        add(new ButtonSetting("telemetryInfo", "Mehr dazu in der Datenschutzerklärung",
                () -> AscendWeb.openPath("/datenschutz#nutzungsdaten")));

        add(new SectionSetting("secLegal", "Über Ascend"));
        // Fixed strings; the release text here is kept separately from the UA constant in
        // TexturePacks and has to be changed in both places.
        add(new InfoSetting("notofficial", "Hinweis", () -> Arrays.asList(
                "§7Ascend 9.47.319",
                "§8NOT AN OFFICIAL MINECRAFT PRODUCT. NOT APPROVED BY OR ASSOCIATED WITH MOJANG OR MICROSOFT.",
                "§8Kein offizielles Minecraft-Produkt. Nicht von Mojang oder Microsoft genehmigt oder mit ihnen verbunden.",
                "§8Nicht mit Hypixel verbunden."
        )).boxed());
        // These three buttons only open a site path through AscendWeb.openPath and pass no data
        // from this class.
        add(new ButtonSetting("imprint", "Impressum", () -> AscendWeb.openPath("/impressum")));
        add(new ButtonSetting("privacyPage", "Datenschutzerklärung", () -> AscendWeb.openPath("/datenschutz")));
        add(new ButtonSetting("licenses", "Lizenzen", () -> AscendWeb.openPath("/lizenzen")));
        // The action is a method reference to AscendWeb.deleteMyData, and confirm() is chained on
        // this button only, unlike the plain link buttons above it.
        add(new ButtonSetting("deleteData", "Meine Daten auf dem Ascend-Server löschen",
                AscendWeb::deleteMyData)
                .confirm()
                .desc("Profil, Clips, Replays, Videos, Runden, Training, Heatmaps, Cloud, Duelle und Problemmeldungen",
                        "Danach sind Freunde online, öffentliches Profil und Werte teilen aus"));
    }
}
