/*
 * Holds a fixed learning path of four named stages and sixteen chapters, four per stage. Each
 * chapter pairs German texts with one TrainingRules.Drill and a minimum medal value. passed reads
 * the medal that TrainingStore reports for an owner and that drill, and compares it with the
 * chapter's minimum. complete applies that test to every chapter of one stage, and both lists are
 * immutable List.of values.
 */
package de.dranetor.modern.training;

import java.util.List;

public final class Curriculum {
    /**
     * stage is an index into STAGES. minimum is compared with store.medal(owner, drill) in passed;
     * on the scale TrainingRules.medalName uses, 1 is Bronze, 2 Silber and 3 Gold.
     */
    public record Chapter(String id, int stage, String title, String knowledge, String tip,
            TrainingRules.Drill drill, int minimum) {}

    /**
     * The list order numbers the stages, so Bronze is 0 and Diamant is 3. complete rejects any
     * number outside 0 to STAGES.size() - 1.
     */
    public static final List<String> STAGES = List.of("Bronze", "Silber", "Gold", "Diamant");
    /**
     * Chapters are grouped by stage, and the minimum rises with it: 1 for stage 0, 2 for stage 1,
     * and 3 for stages 2 and 3. Only some drills have a chapter; PEARL, TRAP and TNT, for example,
     * do not, so medals in those drills never affect passed or complete.
     */
    public static final List<Chapter> CHAPTERS = List.of(
            new Chapter("b1", 0, "Das eigene Bett",
            "Ein verlorenes Bett macht den nächsten Tod endgültig. Schließe deine Verteidigung vollständig "
                    + "und halte die notwendigen Werkzeuge bereit.",
            "Prüfe Seiten und Dach, bevor du die Basis verlässt.", TrainingRules.Drill.BEDBUILD, 1),
            new Chapter("b2", 0, "Die erste Brücke",
            "Baue eine lückenlose Verbindung und komme sicher auf der anderen Seite an. "
                    + "Beginne langsam und steigere das Tempo erst, wenn der Ablauf zuverlässig sitzt.",
            "Ein Rückweg ist genauso wichtig wie der erste Rush.", TrainingRules.Drill.STRAIGHT, 1),
            new Chapter("b3", 0, "Werkzeuge wechseln",
            "Wolle, Holz und Endstein verlangen unterschiedliche Werkzeuge. "
                    + "Trainiere das Wechseln, bevor ein Gegner dich unter Druck setzt.",
            "Lege Schere, Axt und Spitzhacke auf vertraute Hotbar-Plätze.", TrainingRules.Drill.TOOLRUN, 1),
            new Chapter("b4", 0, "Ziele verfolgen",
            "Halte das Fadenkreuz auf der sichtbaren Trefferfläche eines bewegten Gegners. "
                    + "Normale Minecraft-Nahkampftreffer haben keinen pauschalen Kopfschussbonus.",
            "Trenne Zielen, Angriffsversuche und tatsächlich bestätigte Treffer.",
            TrainingRules.Drill.AIM, 1),
            new Chapter("s1", 1, "Diagonal verbinden",
            "Eine schräge Verbindung kann Wege verkürzen. "
                    + "Baue kontrolliert und überprüfe regelmäßig die verbleibenden Blöcke.",
            "Übe zuerst eine sichere Linie statt maximaler Geschwindigkeit.",
            TrainingRules.Drill.DIAGONAL, 2),
            new Chapter("s2", 1, "Höhe gewinnen",
            "Höhe verändert Sichtlinien und Zugang zur Verteidigung. "
                    + "Baue deinen Turm so, dass du auf dem Ziel sicher stehen kannst.",
            "Vermeide eine Landung mit unkontrolliertem Fallschaden.", TrainingRules.Drill.TOWER, 2),
            new Chapter("s3", 1, "Wasser-Rettung",
            "Eine sichere Wasserlandung braucht den passenden Zeitpunkt und einen erreichbaren Untergrund. "
                    + "Beobachte das Ziel während des Falls.",
            "Der Trainingsversuch endet bei einer tödlichen oder verfehlten Landung.",
            TrainingRules.Drill.MLG, 2),
            new Chapter("s4", 1, "Bogen und Bewegung",
            "Spanne den Bogen und führe bewegte Ziele vor. "
                    + "Nur echte Pfeiltreffer erfüllen diese Übung.",
            "Schätze die Flugzeit ein, statt auf die vergangene Position zu zielen.",
            TrainingRules.Drill.BOW, 2),
            new Chapter("g1", 2, "Bett öffnen",
            "Schaffe einen Zugang zur Verteidigung und benutze passende Werkzeuge. "
                    + "Ein geöffnetes Dach allein ist noch kein zerstörtes Bett.",
            "Prüfe, ob beide Bettteile tatsächlich entfernt sind.", TrainingRules.Drill.BEDBREAK, 3),
            new Chapter("g2", 2, "Verbindungen reparieren",
            "Eine beschädigte Brücke unterbricht Flucht- und Angriffswege. "
                    + "Ergänze die Lücken, bis wieder ein begehbarer Weg besteht.",
            "Sichere zuerst die Stelle, an der der nächste Schritt landen soll.", TrainingRules.Drill.REPAIR, 3),
            new Chapter("g3", 2, "Kontrolliert einbauen",
            "Ein Block-in schafft Deckung, wenn Seiten und Decke vollständig geschlossen sind. "
                    + "Plane zugleich, wie du den Raum wieder verlässt.",
            "Eine fehlende Seite ist eine offene Angriffslinie.", TrainingRules.Drill.BLOCKIN, 3),
            new Chapter("g4", 2, "Richtungswechsel",
            "Ein geplanter Richtungswechsel hält Bewegung und Blick kontrollierbar. "
                    + "Durchlaufe die Tore in der vorgesehenen Reihenfolge.",
            "Vermeide große Korrekturen unmittelbar vor dem Tor.", TrainingRules.Drill.SLALOM, 3),
            new Chapter("d1", 3, "Treppen-Bridge",
            "Verbinde Distanz und Höhe in einer begehbaren Strecke. "
                    + "Ein höheres Ziel hilft nur, wenn du sicher ankommst.",
            "Behalte Material und Rückweg im Blick.", TrainingRules.Drill.STAIRBRIDGE, 3),
            new Chapter("d2", 3, "Sprungfolge",
            "Mehrere kleine Sprünge verlangen einen ruhigen Rhythmus. "
                    + "Richte den nächsten Sprung schon während der Landung aus.",
            "Sauber landen bringt mehr als eine überhastete Folge.", TrainingRules.Drill.PARKOUR, 3),
            new Chapter("d3", 3, "Zwei Gegner",
            "Halte beide Gegner im Blick und vermeide eine Position zwischen ihnen. "
                    + "Die Runde endet erst, wenn beide Gegner besiegt sind.",
            "Die Angriffsabklingzeit dieser Welt folgt Minecraft 1.21.11; Server können andere Regeln verwenden.",
            TrainingRules.Drill.DUO, 3),
            new Chapter("d4", 3, "Kampf unter Kontrolle",
            "Vergleiche deine bestätigten Treffer mit den erhaltenen Treffern. "
                    + "Stärke, Reaktion, Seitwärtsbewegung und Gegnerstil lassen sich im Trainingsmenü anpassen.",
            "Übe einen konkreten Punkt aus dem Kampf-Coach und vergleiche die nächsten Versuche.",
            TrainingRules.Drill.SPARRING, 3));

    /**
     * Passes when the stored medal reaches the minimum, not only when it equals it. For s1 with
     * minimum 2, a medal of 2 or 3 passes and 1 fails.
     */
    public static boolean passed(Chapter chapter, TrainingStore store, String owner) {
        return store.medal(owner, chapter.drill()) >= chapter.minimum();
    }

    public static boolean complete(int stage, TrainingStore store, String owner) {
        // A bad stage number is an error rather than a false result, so stage 4 throws
        // IllegalArgumentException instead of being treated as an empty stage.
        if (stage < 0 || stage >= STAGES.size()) {
            throw new IllegalArgumentException("Lernstufe");
        }
        // allMatch stops at the first chapter that is not passed. On a stage with no chapters it
        // would return true, but every stage from 0 to 3 has four chapters in the list above.
        return CHAPTERS.stream().filter(c -> c.stage() == stage).allMatch(c -> passed(c, store, owner));
    }

    /**
     * Only static members are offered, so the class cannot be instantiated.
     */
    private Curriculum() {}
}
