/*
 * Holds a fixed catalogue of new or improved client modules, keyed by module id, and tracks per
 * user which of these notices have been seen. A static block fills the catalogue once at class
 * load, in source order, and the first line for an id wins. The seen state lives in the
 * ClientModule.NEW_SEEN setting as a comma-separated list of "id@version" keys. unseen and
 * markSeen read that setting afresh on every call, and markSeen writes it back. unseenCount adds
 * the changelog count to the number of current-major-version entries whose module is registered
 * and still unseen.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.Changelog;
import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Neue und verbesserte Module je Version, mit kurzer Beschreibung. Pro Modul zählt nur der
 * erste Eintrag; gesehene Einträge werden als „id@version“ gemerkt.
 */
public final class NewModules {

    /**
     * Immutable notice for one module id: the version that introduced it, a German note to
     * display, and whether the module was added or only improved.
     */
    public static final class Entry {
        public final String version, note;
        public final boolean added; // neu vs. nur verbessert
        /**
         * Package-private, so entries come only from add and up in this class.
         */
        Entry(String version, boolean added, String note) { this.version = version; this.added = added; this.note = note; }
    }

    /**
     * Map from module id to its single notice. A LinkedHashMap keeps the order of the static
     * block, so modules() and unseenCount walk ids in the order they were first written below, not
     * sorted by version.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /**
     * Records an id as newly added, but only when the id has no entry yet. A later add or up for
     * the same id is silently dropped.
     */
    private static void add(String version, String id, String note) {
        if (!ENTRIES.containsKey(id)) ENTRIES.put(id, new Entry(version, true, note));
    }

    /**
     * Same first-wins rule as add, but marks the entry as an improvement (added = false).
     * Whichever of add or up runs first decides the flag for that id.
     */
    private static void up(String version, String id, String note) {
        if (!ENTRIES.containsKey(id)) ENTRIES.put(id, new Entry(version, false, note));
    }

    static {
        // Order matters here because of first-wins. The newest lines come first, so each id keeps
        // its most recent notice. For example, "trainingdrills" keeps 9.46.35 and its later
        // 5.65.0, 5.62.0 and 4.28.0 lines are ignored.
        add("9.47.204", "hitglow", "Getroffene Spieler leuchten in deiner Wunschfarbe");
        add("9.47.188", "nofog", "No Fog: Umgebungsnebel mit einem eigenen Schalter ausschalten");
        add("9.47.158", "autogl", "Wünscht vor jeder Runde automatisch gl");
        up("9.47.158", "autogg", "Deutsche und englische Rundenmeldungen; keine doppelten Nachrichten");
        add("9.47.34", "freelook", "Linkes Alt halten: frei umsehen, ohne die Laufrichtung zu ändern");
        up("9.47.34", "wardrobe", "Rechtsklick öffnet die eigene Farbe für jede Cosmetic-Art");
        up("9.47.34", "wings", "Flügelschlag geglättet; Färben behält das Modell");
        up("9.47.34", "ping", "Weiße Werte auch in der Statuszeile; Einheit ms ausblendbar");
        up("9.47.34", "anticheat", "Statistischer Triggerbot-Verdacht aus wiederholten Zielwechseln");
        add("9.46.39", "erfolge", "Sammlung: zu jedem Erfolg eine Belohnung und ein Titel fürs Profil – auch rückwirkend");
        add("9.46.37", "events", "Event-System mit Kalender – als Erstes der Winterzauber: Winter-Pass, Adventskalender, Neujahrs-Countdown, Ascy-Wintermütze");
        add("9.46.35", "trainingdrills", "Neue Trainingsinsel: dunkler Tempelberg, vier Bereichs-Inseln und für jede Übung eine Plattform mit schwebender Einstellungs-Tafel");
        add("9.46.32", "kampfmodi", "Fünf neue Kampfmodi: Bow Fight, Pearl Fight, Bed Bridge Fight, Bed Rush und Resource Collect – der Bot zielt mit dem Bogen, perlt zurück, baut dein Bett ab und sammelt Eisen");
        // Ignored: "kampfmodi" was already stored from 9.46.32 on the line above, so this 9.46.31
        // note is never shown.
        add("9.46.31", "kampfmodi", "Flat, Ground, Void und Stick Fight und Block Sumo gegen deinen Trainingspartner – wer zuerst 3 Runden gewinnt");
        add("9.46.30", "bewegungstechniken", "Bridging-Läufe bis 140 Blöcke (gerade, halb-diagonal, diagonal), Jump Around, Broken Wall Run, Bridge Start, Safe Tower mit Bot, Bed Burrow");
        add("9.46.29", "clutchtechniken", "Acht Clutch-Übungen wie auf Bedwars-Practice-Servern: Speed, Hit Block, High Block, Wall Block, Side, Ladder und Knockback-Clutch mit Bot – Zeit, Medaillen, Rangliste");
        add("9.46.27", "trainingspartner", "Sparring gegen einen echten Bot-Spieler, den du selbst einstellst: Reichweite, CPS, Zielen, W-Tap, Blockhit, Skin, Ausrüstung – Anfänger bis Hacker");
        // Because this up for "ascendweb" runs before its add at 6.0.0, the stored entry is 8.62.0
        // with added = false.
        up("8.62.0", "ascendweb", "Caster-Overlay: Live-Runde und Turnier als Overlay für OBS – Teams mit Betten, Stats, Ereignisse, Turnier-Tabelle");
        up("8.61.0", "teamlink", "Team-Ranked: feste 2er- und 4er-Teams mit gemeinsamer Wertung aus echten Runden, Rangliste auf der Website (/teams)");
        up("8.59.0", "aicoach", "Replays zeigen, wo die Runde kippte: Wendepunkt (Stern) und Fehler (rote Marken) mit Erklärung, T springt hin");
        add("8.58.0", "kiduell", "KI-Duell: 1 gegen 1 gegen einen Gegner, der sich an dein Niveau anpasst und deine Gewohnheiten lernt");
        up("8.57.0", "capes", "Erfolgs-Capes: Clutch-Meister, Brückenbauer und Tagessieger – nur fürs Können, nicht zu kaufen");
        up("8.56.0", "aicoach", "Heatmaps: wo du auf welcher Map stirbst und warum – Brennpunkte auf der Taktik-Tafel, /client heatmap und auf der Website");
        up("8.55.0", "trainingcamp", "Clutch-Mix: 12 Prüfungen in drei Stufen – Stöße, Feuerbälle und Wasser-MLG aus der Höhe, eigene Station auf der Trainings-Insel");
        up("8.54.0", "career", "Tagesübung: jeden Tag dieselbe Strecke für alle, Tages-Rangliste, Serie und vier neue Abzeichen");
        up("8.53.0", "hudprofiles", "Eigenes HUD je Modus: BedWars, SkyWars und Duels merken sich je ein Layout und wechseln es von selbst");
        add("8.52.0", "swranked", "SkyWars-Ranked: eigene RP und Ränge aus deinen SkyWars-Runden, Vorschau in der Runde, Rang auf deinem Web-Profil");
        add("8.51.0", "duelslive", "Duels-Live: Gegner-Check beim Duellstart, Sieg/Niederlage und Serie deiner Sitzung");
        up("4.15.0", "ironhud", "Ziel-Rahmen und Visier bewegen sich weich");
        up("4.14.0", "jarvis", "Wissensdatenbank: lernt aus deinen Runden, was wirklich hilft");
        up("4.13.0", "wings", "Neu gestaltet: Federn, richtige Position, Flügelschlag");
        up("4.13.0", "trainingarena", "Blöcke werden gelöscht, Ziel bleibt heil, alles einstellbar");
        // Never stored: "ascendweb" already holds its 8.62.0 entry.
        add("6.0.0", "ascendweb", "Ascend-Web: dein Profil mit Rang, Karte und Clips als Webseite – und eine öffentliche Rangliste");
        up("5.74.0", "fpsboost", "Hinter Wänden ausblenden, dynamische Sichtweite und Startzeit-Analyse");
        add("5.73.0", "teamlink", "Team-Modus: Mitspieler mit Ascend teilen Position, Ressourcen und Gegner – Mini-Karte, Pings, Team-Rückblick");
        add("5.72.0", "jarvis2", "Jarvis 2.0: Top-3-Momente nach der Runde mit Replay-Tour, neue Sprachbefehle, Live-Calls im Kampf");
        add("5.71.0", "trainingcamp", "Trainingslager: Clutch-Training, Bridge-Parcours mit Geistern deiner Freunde, Bett gegen 2er-Rush, Insel-Editor");
        add("5.70.0", "ranked", "Ranked: eigene Wertung aus deinen Runden – Bronze bis Ascendant, Saisons, Liga mit Freunden, Saison-Cape");
        up("5.69.0", "friendsonline", "Zusammen stärker: mit wem du am besten spielst – Siegquote zusammen gegen ohne (/client zusammen)");
        add("5.68.0", "enemyupgrades", "Schutz, Schärfe, Federfall und Eile der anderen Teams – mit Vergleich zu dir");
        up("5.67.0", "friendsonline", "Spielerkarte: deine Karte (Karriere → Spielerkarte, /client karte) und die deiner Freunde, als Bild speicherbar");
        add("5.66.0", "killcam", "Nach dem Tod: die letzten 5 s in 3D aus Sicht deines Killers (Taste G)");
        up("5.65.0", "trainingdrills", "Aufwärmen: 5 Übungen in ~5 Minuten, danach deine Tagesform und mit einem Klick zu Hypixel");
        up("5.63.0", "friendsonline", "Kopf an Kopf: du gegen einen Freund – Duell-Balken, Spielstand und Fazit (Klick auf einen Namen)");
        up("5.62.0", "trainingdrills", "Neue Übung Rückwärts-Bridge und Medaillen (Bronze/Silber/Gold) für alle Übungen");
        up("5.60.0", "beddefense", "Bett-Check: schwächste Stelle mit Abbauzeit, Weg orange markiert und Tipp, was fehlt");
        add("5.58.0", "weeklygoals", "Persönliche Wochenziele: Siegquote, Finals, Tode, frühe Rüstung – mit Lob");
        up("5.57.0", "deathrecap", "Mini-Karte der letzten 10 s: dein Weg, der des Killers und wo du gestorben bist");
        up("5.56.0", "buyadvisor", "Countdown bis zum Sparziel aus deinem Tempo – z.B. Kettenrüstung in ~0:35");
        up("5.55.0", "gearcompare", "Blick-Info: typische Züge aus deinen Aufnahmen und gesehene Extras des anvisierten Gegners");
        add("5.54.0", "autogif", "Dein bester Moment jeder Runde als GIF – automatisch");
        add("5.46.0", "stutter", "Erkennt Ruckler, sagt warum und was hilft");
        add("5.43.0", "cleanlook", "Wie Badlion: klares Glas, Scoreboard ohne Zahlen, Badlion-Look mit einem Klick");
        add("5.41.0", "rushwarning", "Countdown, bis Gegner auf dieser Map meist an deinem Bett sind");
        add("5.41.0", "lobbythreats", "Beim Rundenstart: bekannte, gefährliche Gegner aus deinen Aufnahmen");
        add("5.41.0", "livebests", "Deine Zeiten und Kills neben deinem Rekord, Meldung bei neuem Bestwert");
        add("5.34.0", "snaplock", "Direkt in F5 von hinten – per Taste, ohne die Ansicht von vorne");
        add("5.23.0", "recap", "Nach dem Spielen: Bilanz, häufigster Fehler mit Tipp, Vergleich zur letzten Sitzung");
        add("5.22.0", "enemygear", "Rüstung, Schwert und Extras der anderen Teams auf einen Blick");
        add("4.32.0", "backsword", "Schwert schräg auf dem Rücken – 5 Varianten");
        add("4.32.0", "tail", "Fuchs-, Katzen-, Drachen- oder Teufelsschwanz");
        add("4.32.0", "orbit", "Leuchtende Kristalle kreisen um dich");
        add("4.32.0", "footprints", "Verblassende Fußspuren hinter dir");
        add("4.28.0", "trainingdrills", "10 Übungen: Bett einbauen/abbauen, Turm, MLG, Perlen, Bogen, Parkour, Falle, TNT-Sprung");
        add("4.23.0", "kbtrainer", "Jump-Reset auf den Tick genau, Sprint-Treffer und Trainingspartner");
        add("4.22.0", "gamesense", "Trainiert Entscheidungen: Situationen aus deinen Runden und typische Bedwars-Lagen");
        add("4.12.0", "statspage", "Deine Entwicklung als Diagramme + Map-Wissen");
        add("4.12.0", "partycenter", "Party-Mitglieder, Befehle und Ansagen per Klick");
        add("4.12.0", "trainingarena", "Bridge-, Clutch- und Ziel-Training mit Bestwerten");
        add("4.11.0", "wardrobe", "Alle Cosmetics mit 3D-Vorschau");
        add("4.11.0", "pets", "Begleiter über deiner Schulter");
        add("4.11.0", "aura", "Leuchtender Kreis unter deinen Füßen");
        up("4.10.0", "jarvis", "Lagebeurteilung aus deiner echten Lage, Mikrofon-Auswahl – und ein geheimer Kampfmodus");
        up("4.9.1", "ping", "Zeigt den echten Ping statt 0 ms – selbst gemessen");
        add("4.9.0", "pcopt", "PC-Optimierer: Höchstleistung, Game Bar aus, Maus, Netzwerkkarte, Ping-Bremsen, Aufräumen");
        add("4.9.0", "glguard", "Findet und repariert Grafikfehler automatisch, Selbsttest nach Updates");
        add("4.8.1", "chatpos", "Chat frei verschieben – im HUD-Editor ziehen");
        add("4.8.0", "smoothpack", "20 Effekte, die das Spiel flüssiger wirken lassen");
        add("4.7.0", "kilearning", "Bewertungen, die aus deinen Runden und Kämpfen lernen");
        up("4.6.0", "jarvis", "Lernt aus deinen Runden, 8 Stimmen zur Wahl");
        up("4.6.0", "ironhud", "Anzug-Instrumente: Kurs, Höhe, Tempo, Neigung, Energie");
        add("4.5.0", "teammarkers", "Mitspieler-Marker durch Wände mit Name, Entfernung, Leben und Randpfeilen");
        add("4.4.0", "ironhud", "Sicht wie im Iron-Man-Anzug mit Zielerfassung sichtbarer Gegner");
        // Like the 4.3.0 line below, ignored: "jarvis" was first written as an improvement at
        // 4.14.0.
        add("4.4.0", "jarvis", "Neural-Stimme Thorsten, Whisper-Spracherkennung und echte KI (Ollama)");
        add("4.3.0", "jarvis", "Neu: Sprachbefehle (Taste X), Taktik-Ansagen, Gegner-Intel, Lobby-Analyse, Ziel- und Kauf-Tipps");
        up("4.2.0", "sniperwarn", "Party-Mitglieder zählen nie als Sniper");
        add("4.1.2", "cheatmemory", "Cheater-Datenbank: Urchin & Seraph markieren Cheater und Sniper in der Tab-Liste");
        add("4.1.0", "dailygoals", "Neue Kategorie Fortschritt: eigene Tagesziele");
        add("4.1.0", "achievements", "18 Erfolge zum Freischalten");
        add("4.1.0", "personalbests", "Deine Rekorde – mit Meldung bei neuem Bestwert");
        add("4.1.0", "eyebreak", "Neue Kategorie Gesundheit: 20-20-20-Augenpause");
        add("4.1.0", "hydrate", "Trink- und Bewegungs-Erinnerung in Spielpausen");
        add("4.1.0", "playlimit", "Eigenes Tageslimit mit freundlichen Hinweisen");
        add("4.1.0", "hideserverid", "Neue Kategorie Streamer: Server-Nummer verstecken");
        add("4.1.0", "sniperwarn", "Warnt vor Spielern, die dir in jede Runde folgen");
        add("4.1.0", "obsexport", "Session-Stats als Textdateien für OBS");
        up("4.1.0", "comboholder", "Zest-Tap nach Tutorial: W-Rhythmus, höchster Punkt, A/D-Wechsel, Low-Ping-Variante");
        up("4.1.0", "client", "Moderne Vektor-Symbole, weichere Kanten, runde Knöpfe überall");
        up("4.0.0", "aicoach", "Rundenzentrale (alle Runden) und 3D-Replay mit allen Spielern");
        up("4.0.0", "client", "Neues Menü 4.0 – unter Menü-Design auf Klassisch umstellbar");
        up("4.0.0", "playernotes", "Spieler-Profile: /profil <name> oder Spieler anschauen + H");
        up("4.0.0", "anticheat", "Alarme werden je Spieler gemerkt (im Spieler-Profil)");
        up("3.36.0", "comboholder", "Zest-Tap richtig: 3-Treffer-Rhythmus, 3. Treffer beim Fallen");
        add("3.35.0", "network", "Pakete bevorzugt senden, Ping und Schwankung messen");
        up("3.35.0", "aicoach", "Replay der Runde mit Gegnern, fremden Kills und Betten");
        up("3.35.0", "killfx", "Zeigt jetzt auch, wenn andere Teams ihr Bett verlieren");
        up("3.35.0", "comboholder", "Tasten-Hinweis: wann du S bzw. W drücken solltest");
        up("3.35.0", "client", "Glatte Schrift mit sauberen Umlauten, runde Ecken");
        up("3.35.0", "anticheat", "Weniger Fehlalarme, Velocity-Statistik");
        up("3.33.0", "comboholder", "Tap-Trainer für Zest-Tap (S) und W-Tap");
        add("3.32.0", "comboholder", "Abstands-Balken, warum deine Combo gerissen ist, Ton pro Treffer");
        // These three 8.41.0 ids sit after 3.x lines, but they are their only entries, so their
        // position only affects iteration order, not which note is kept.
        add("8.41.0", "accuracy", "Wie viele deiner Schwerthiebe im Kampf treffen");
        add("8.41.0", "reaction", "Wie schnell du auf einen Gegner in der Nähe reagierst");
        add("8.41.0", "damagenumbers", "Schadens-Zahlen über dem Gegner nach jedem Treffer");
        up("3.31.0", "anticheat", "6 neue Checks gegen Hack-Clients wie Raven, leise Reach per Statistik");
        up("3.31.0", "teamopacity", "Rüstung wird jetzt auch durchsichtig");
        add("3.31.0", "lagnotice", "Zeigt, ob ein Hänger vom Server, der Verbindung oder deinem PC kommt");
        add("3.31.0", "hypixelsafe", "Pausiert Grauzonen-Module auf Hypixel automatisch");
        // Ignored: the 3.31.0 up for "teamopacity" came first, so its entry is 3.31.0, not added.
        add("3.30.0", "teamopacity", "Mitspieler halbdurchsichtig, Deckkraft einstellbar");
        up("3.29.0", "aicoach", "Tode auf der Karte am richtigen Ort (rotes Kreuz), Zeit auf der Zeitleiste");
        up("3.29.0", "voidwarn", "Genauere Erkennung, \"Gegensteuern!\", wahlweise Ring ums Fadenkreuz");
        up("3.29.0", "buildlimit", "Höhe wird zuverlässiger erkannt, wahlweise kompakte Anzeige");
        up("3.29.0", "statsoverlay", "Nicht mehr in der Hauptlobby, mit Tab jederzeit, zeigt Laden an");
        up("3.28.0", "profiles", "HUD aus Lunar oder Badlion übernehmen");
        up("3.28.0", "aicoach", "Karte der Runde von oben in der Analyse");
        up("3.28.0", "coach", "Gewonnene/verlorene Kämpfe werden richtig erkannt");
        up("3.27.0", "client", "Eigene Hotbar und eigenes Inventar im Client-Design");
        add("3.26.0", "nopumpkin", "Freie Sicht mit Kürbis auf dem Kopf");
        add("3.26.0", "nowateroverlay", "Keine Wasser-Textur vor den Augen");
        add("3.26.0", "noblockoverlay", "Keine Block-Textur beim Ersticken");
        add("3.26.0", "noportal", "Kein Portal-Wabern");
        add("3.26.0", "noshadows", "Keine runden Schatten – mehr FPS");
        add("3.26.0", "noclouds", "Keine Wolken");
        add("3.26.0", "texturepacks", "Texturenpakete suchen und mit einem Klick laden");
        // Ignored: "hudprofiles" already holds the 8.53.0 improvement.
        add("3.24.0", "hudprofiles", "Anzeigen je nach Lobby/Spiel/Tot, F4 = Fokus-Modus");
        add("3.24.0", "statsoverlay", "Alle Spieler mit Stats, sortiert nach Gefahr");
        add("3.24.0", "tabping", "Ping als Zahl in der Tab-Liste");
        add("3.24.0", "utilcount", "Feuerbälle, TNT, Perlen … mit Symbol");
        add("3.24.0", "hitmarker", "Markierung bei jedem Treffer");
        add("3.24.0", "playagain", "Schnell die nächste Runde starten");
        add("3.24.0", "colorblind", "Teams zusätzlich mit Symbolen");
        add("3.24.0", "subtitles", "Wichtige Geräusche als Text");
        add("3.24.0", "crashguard", "Startet nach einem Absturz ohne das schuldige Modul");
        add("3.24.0", "perfmonitor", "Welche Anzeige wie viel Leistung kostet");
        add("3.24.0", "keyconflicts", "Warnt bei doppelt belegten Tasten");
    }

    /**
     * Static-only holder; no instances.
     */
    private NewModules() {}

    /**
     * Returns the stored notice for an id, or null when the id has no entry. Callers must handle
     * null.
     */
    public static Entry get(String id) { return ENTRIES.get(id); }

    /**
     * Resolves the catalogue to registered module objects in catalogue order. The result is a
     * fresh list, so callers may change it without touching ENTRIES.
     */
    public static List<Module> modules() {
        List<Module> out = new ArrayList<>();
        for (String id : ENTRIES.keySet()) {
            // Ids with no registered module are skipped, so the list can be shorter than the
            // number of entries.
            Module m = ModuleManager.byId(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    /** Gesehene Meldungen als "id@version". */
    private static Set<String> seen() {
        // A LinkedHashSet drops duplicate keys but keeps their stored order, so markSeen writes
        // the list back in the same order with any duplicates removed.
        Set<String> out = new LinkedHashSet<>();
        // Read on every call, so a change made through markSeen shows up in the next unseen check.
        String v = ClientModule.NEW_SEEN.get();
        // A null setting yields an empty set. Blank pieces are skipped and the rest are trimmed,
        // so ",a@1, ,b@2" gives {"a@1", "b@2"}.
        if (v != null) for (String s : v.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /**
     * True only for an id that has an entry and whose current "id@version" key is absent from the
     * seen set.
     */
    public static boolean unseen(String id) {
        Entry e = ENTRIES.get(id);
        return e != null && !seen().contains(id + "@" + e.version);
    }

    /**
     * Adds the id's current "id@version" key to the stored seen list. Unknown ids do nothing.
     */
    public static void markSeen(String id) {
        Entry e = ENTRIES.get(id);
        if (e == null) return;
        Set<String> s = seen();
        // Set.add returns false when the key is already present, so repeated calls for an already
        // seen notice skip the rebuild and the write.
        if (s.add(id + "@" + e.version)) {
            StringBuilder sb = new StringBuilder();
            // Joins with a comma between elements only. The separator is chosen from the builder's
            // length, so the first key gets no leading comma: {"a@1", "b@2"} becomes "a@1,b@2".
            for (String x : s) sb.append(sb.length() == 0 ? "" : ",").append(x);
            // Stores the full rebuilt list, not just the new key, so keys read in seen() are kept.
            // syncDraft is called only after this set, and only when a key was added.
            ClientModule.NEW_SEEN.set(sb.toString());
            ClientModule.NEW_SEEN.syncDraft();
        }
    }

    /** Anzahl ungesehener Neuigkeiten: Changelog-Versionen plus Modul-Einträge. */
    public static int unseenCount() {
        // Starts from the changelog part: Changelog.unseenVersions gets the raw NEWS_SEEN value,
        // which is separate from the NEW_SEEN module list.
        int n = Changelog.unseenVersions(ClientModule.NEWS_SEEN.get());
        // nur Einträge der aktuellen Hauptversion zählen
        String major = "9.47.319".split("\\.")[0] + ".";
        // The major prefix comes from a fixed version string: "9.47.319".split("\\.")[0] is "9",
        // so major is "9.". The trailing dot makes "9.47.204" match while "8.62.0" or a version
        // like "90.1.0" does not. An entry counts only if it passes all three checks: its stored
        // version has this prefix, its module is registered, and it is unseen. With the current
        // table, 16 ids have a "9." version, so this loop adds at most 16. unseen re-reads the
        // seen setting for each entry that reaches it.
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet())
            if (e.getValue().version.startsWith(major) && ModuleManager.byId(e.getKey()) != null && unseen(e.getKey())) n++;
        return n;
    }
}
