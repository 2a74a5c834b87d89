/*
 * Turns one recorded fight into a graded coaching report: `of` checks a fixed set of threshold
 * rules against the fight counters and adds a finding for each rule that matches. It then derives
 * a 0–100 score from the hit balance minus a penalty for every finding, maps that score to a
 * letter grade and keeps only the highest-priority findings. `lines` and `shortLine` render the
 * finished report as German text, and the static helpers format percentages, decimals, outcomes
 * and tip titles. A report must come from `of`, or be deserialized with `data` set, before either
 * rendering method is called, because both read `data.fight`.
 */
package de.dranetor.modern.coach;

import de.dranetor.modern.game.CombatTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Auswertung mit klar getrennten Beobachtungen und erklärbaren Belegen. */
public final class CoachReport {
    /**
     * Must stay 1 for CoachStore.validate to accept a stored report.
     */
    public int version = 1;
    public CoachRecorder.Record data;
    public int points;
    /**
     * Stay empty until `of` fills them; a fight without hits gets "—" here and no score.
     */
    public String grade = "", quality = "";
    public List<Finding> findings = new ArrayList<>();
    public List<String> strengths = new ArrayList<>();

    /**
     * Priority orders the findings for truncation and weights the score penalty, capped at 2.0 per
     * finding.
     */
    public record Finding(String key, String title, String evidence, String why, String how,
                          double priority) {}

    /**
     * Tips is clamped to 1..3 kept findings; every matching rule still lowers the score before
     * truncation.
     */
    public static CoachReport of(CoachRecorder.Record r, int tips) {
        CoachReport o = new CoachReport();
        o.data = r;
        CombatTracker.FightData f = r.fight;
        int given = f.given, taken = f.taken;
        // With no confirmed hits either way, return early: points stay 0 and findings and
        // strengths stay empty.
        if (given + taken == 0) {
            o.grade = "—";
            o.quality = "Keine bestätigten Nahkampftreffer; keine Note.";
            return o;
        }
        // Fires only when sprint hits are under 60 % of given hits, e.g. given 5, sprintHits 2: 3
        // non-sprint hits and 2 < 3.0.
        if (given >= 3 && given - f.sprintHits >= 2 && f.sprintHits < given * 0.60D) {
            o.add("sprint", "Sprint bewusst einsetzen", (given - f.sprintHits) + " / " + given + " Treffer ohne Sprintzustand.",
                    "Deine Bewegung beim Treffer war häufig ohne Sprint.",
                    "Im sicheren Trainingskampf Anlaufen, Abstand und Sprintwechsel üben. Die Rückstoßregeln hängen vom Server ab.", 1.3);
        }
        // Requires sprint hits at or above 60 %, the exact complement of the sprint rule, so these
        // two findings never appear together.
        if (r.followUps >= 4 && r.sprintResets == 0 && f.sprintHits >= given * 0.60D) {
            o.add("reset", "Sprintwechsel üben", r.followUps + " Combo-Fortsetzungen ohne beobachteten Vorwärts-Reset.",
                    "Du hast zwischen den Treffern die Vorwärtstaste nicht gelöst und erneut gesprintet.",
                    "W kurz lösen und kontrolliert wieder anlaufen. Vergleiche im Training, ob es auf diesem Server hilft.", 1.2);
        }
        if (r.sprintLost >= 2) {
            o.add("sprintLost", "Bewegung nach dem Treffer stabilisieren", r.sprintLost + " beobachtete Wechsel von Sprint zu Nicht-Sprint in Combos.",
                    "Dein Sprintzustand änderte sich während laufender Trefferfolgen.",
                    "Anlaufen und kurze Richtungswechsel üben; auch Hunger und Hindernisse prüfen.", 1.1);
        }
        if (given >= 3 && f.airHits >= given * 0.50D) {
            o.add("air", "Sprünge gezielt wählen", f.airHits + " / " + given + " Treffer im Luftzustand.",
                    "Viele Treffer kamen in der Luft; das belegt weder einen kritischen Treffer noch einen Fehler.",
                    "Bodenkämpfe und bewusst gesetzte Sprünge vergleichen. Am Brückenrand zuerst die sichere Position wählen.", 1.0);
        }
        // -1 marks "no clicks"; the clicks >= 8 guards below keep it from reaching either aim
        // rule.
        double target = f.clicks == 0 ? -1 : (f.clicks - f.misses) / (double) f.clicks;
        if (f.clicks >= 8 && target < 0.40D) {
            o.add("aim", "Zielverfolgung üben", pct(target) + " der erfassten Klicks hatten ein Spielerziel.",
                    "Das ist die Zielquote unter dem Fadenkreuz, keine Trefferquote.",
                    "Fadenkreuz ruhig am Gegner halten. Erst Genauigkeit, dann ein zum Server passendes Angriffstempo üben.",
                    Math.min(2.0D, 0.4D / Math.max(0.05D, target)));
        }
        // Only applies when the recorded rule set is exactly "Abklingzeit" and at least half of
        // the charge samples were early attempts.
        if (r.rules.equals("Abklingzeit") && r.strengthSamples >= 4 && r.earlyAttempts >= r.strengthSamples * 0.50D) {
            o.add("cooldown", "Angriffsleiste beachten", r.earlyAttempts + " / " + r.strengthSamples + " Versuche bei weniger als 90 % lokaler Aufladung.",
                    "Für diesen Kampf wurde Abklingzeit-Modus gewählt. Die Anzeige beweist nicht die Regeln eines übersetzten Servers.",
                    "Die Angriffsleiste beobachten und im passenden Trainingsmodus überwiegend aufgeladene Angriffe versuchen.", 1.5);
        }
        // Needs 60+ samples, strafe input under 12 % and taking at least as many hits as given,
        // e.g. 100 samples with 10 strafe ticks reads "10 %".
        if (r.samples >= 60 && f.strafeTicks < r.samples * 0.12D && taken >= 4 && taken >= given) {
            o.add("strafe", "Seitliche Bewegung üben", pct((double) f.strafeTicks / r.samples) + " Seitwärtstasten-Anteil.",
                    "Während der Beobachtung waren A/D selten gedrückt. Das misst Eingaben, nicht den tatsächlichen Weg.",
                    "Auf breitem Boden kurze A/D-Wechsel üben und das Ziel weiter verfolgen; auf schmalen Brücken vorsichtig bleiben.", 1.3);
        }
        if (r.samples >= 40 && r.retreatTicks >= r.samples * 0.35D) {
            o.add("retreat", "Rückzug bewusst planen", pct((double) r.retreatTicks / r.samples) + " der Beobachtung mit Rückwärtstaste.",
                    "Häufiges Rückwärtsgehen kann geplant sein; die Absicht ist nicht messbar.",
                    "Vergleiche kontrolliertes Ausweichen mit vollständigem Rückzug in Deckung. Vermeide unbewusstes Zurücklaufen an Kanten.", 1.1);
        }
        if (r.worstTakenStreak >= 4) {
            o.add("combo", "Trefferfolgen unterbrechen", r.worstTakenStreak + " erhaltene Nahkampftreffer ohne eigenen bestätigten Treffer.",
                    "In dieser Folge hast du keinen bestätigten Gegentreffer gelandet.",
                    "Distanz oder Deckung suchen, seitlich neu positionieren und erst dann wieder angreifen.", Math.min(2.0D, r.worstTakenStreak / 3.5D));
        }
        // Limited to streaks under 4, so it never overlaps the combo finding above.
        if (taken >= 4 && given >= 1 && r.counters == 0 && r.worstTakenStreak < 4) {
            o.add("counter", "Konterfenster üben", "Kein bestätigter Gegentreffer innerhalb von 500 ms nach einem erhaltenen Treffer.",
                    "Das ist ein beobachtetes Zeitfenster einschließlich Paketverzögerung, keine optimale Schlagzeit.",
                    "Im Trainingskampf nach einem Treffer das Ziel halten und Gegenangriffe bewusst timen; die Serverregeln beachten.", 1.0);
        }
        if (r.jumpChances >= 4 && r.jumpResponses == 0) {
            o.add("jump", "Sprungzeitpunkt beobachten", r.jumpChances + " Treffer am Boden ohne Sprungtaste im Fenster \u221250 bis +150 ms.",
                    "Die Taste wurde in diesem Fenster nicht beobachtet. Eine Rückstoßwirkung wird daraus nicht abgeleitet.",
                    "Sprungzeitpunkte auf sicherem Boden vergleichen; am Rand und auf Brücken keine unkontrollierten Sprünge.", 1.0);
        }
        if (r.voidDeath) {
            o.add("void", "Brückenkämpfe absichern", "Eigene Leere-Todesmeldung während dieses Kampfes.",
                    "Die Meldung belegt den Sturz, nicht dessen Ursache oder einen bestimmten Gegner.",
                    "Mehr Abstand zur Kante halten, Deckung setzen und riskante Brückenkämpfe vermeiden.", 1.8);
        }
        // Health is halved into hearts and printed with a German comma, e.g. 7.0 becomes "3,5
        // Herzen"; non-finite or negative values skip the rule.
        if (f.outcome.equals("LOSS") && Double.isFinite(r.healthStart) && r.healthStart >= 0 && r.healthStart <= 8) {
            o.add("health", "Mit mehr Leben in den Kampf", dec(r.healthStart / 2) + " Herzen beim ersten beobachteten Kontakt.",
                    "Du hast den erfassten Kampf mit wenig sichtbarem Leben begonnen.",
                    "Vor einem neuen Kampf möglichst heilen oder sichere Deckung suchen.", 1.4);
        }
        // A negative own armor value skips this rule.
        if (f.outcome.equals("LOSS") && r.armor >= 0 && r.opponentArmor > r.armor) {
            o.add("gear", "Sichtbare Ausrüstung vergleichen", "Rüstungswerte beim Kontakt: du " + r.armor + ", Gegner " + r.opponentArmor + ".",
                    "Der sichtbare Rüstungswert war höher. Verzauberungen, Teams und Servermodifikationen können die Wirkung ändern.",
                    "Vor dem nächsten Duell Ausrüstung und Team-Upgrades prüfen oder einen günstigeren Kampf wählen.", 1.2);
        }
        if (r.rules.equals("Abklingzeit") && r.shield && taken >= 5 && taken > given && f.blockTicks == 0) {
            o.add("shield", "Vorhandenen Schild bewusst nutzen", "Schild beobachtet, aber keine Blockhaltung während des Kampfes.",
                    "Die Verfügbarkeit und Wirkung hängen vom Spielmodus ab. Ein Schwert ersetzt keinen Schild.",
                    "Im passenden Trainingsmodus Blocken, Ausrichtung und Gegenangriff üben.", 1.0);
        }
        // Mean attempt distance over at least three samples, e.g. sum 9.0 over 3 gives 3.0 > 2.8.
        if (r.distanceSamples >= 3 && r.attemptDistanceSum / r.distanceSamples > 2.8D) {
            o.add("distance", "Abstand beim Angriff prüfen", dec(r.attemptDistanceSum / r.distanceSamples) + " Blöcke mittlerer Abstand zum Zielkörper bei Versuchen.",
                    "Paketverzögerung und Bewegung beeinflussen den Messwert; das ist keine Reichweitenprüfung.",
                    "Im Training etwas näher angreifen und prüfen, ob die bestätigten Treffer regelmäßiger werden.", 1.0);
        }
        // Strengths are independent of the findings and never affect the score; at most five can
        // be added.
        if (f.bestCombo >= 5) o.strengths.add("Starke bestätigte Combo: " + f.bestCombo + " Treffer.");
        if (given >= 4 && f.sprintHits >= given * 0.80D) o.strengths.add("Bei mindestens 80 % der eigenen Treffer im Sprintzustand.");
        if (r.sprintResets >= 3) o.strengths.add(r.sprintResets + " beobachtete Vorwärts-/Sprint-Resets in Combos.");
        if (r.counters >= 3) o.strengths.add(r.counters + " bestätigte Gegentreffer im beobachteten Konterfenster.");
        if (f.clicks >= 8 && target >= 0.80D) o.strengths.add("Ruhige Zielverfolgung: " + pct(target) + " Klicks mit Spielerziel.");

        // Base 70 plus three points per hit of difference, clamped to ±20: given 10, taken 4 gives
        // 70 + 18 = 88.
        double score = 70 + Math.max(-20, Math.min(20, (given - taken) * 3));
        // Continuing that example, findings with priorities 1.3 and 2.0 subtract 7.8 and 12,
        // leaving 68.2.
        for (Finding fnd : o.findings) score -= 6.0D * Math.min(2.0D, fnd.priority);
        // Rounded and clamped to 0..100, so 68.2 becomes 68, which grades as C.
        o.points = (int) Math.max(0L, Math.min(100L, Math.round(score)));
        o.grade = grade(o.points);
        // Sorting must come before truncation so the kept findings are the highest-priority ones;
        // the stable sort keeps insertion order among ties.
        o.findings.sort(Comparator.comparingDouble(Finding::priority).reversed());
        // Copies the sublist so the field holds an independent list rather than a view of the full
        // list.
        o.findings = new ArrayList<>(o.findings.subList(0, Math.min(Math.max(1, Math.min(3, tips)), o.findings.size())));
        // Appends a caveat for unassigned damage, for opponent switches and for outcomes other
        // than WIN or LOSS.
        o.quality = "Beobachtungsnote, keine objektive Spielstärke. "
                + (r.unknown > 0 ? r.unknown + " unzugeordnete Schadenereignisse. " : "")
                + (r.switches > 0 ? "Mehrere Gegner; Bewegungswerte können sich überlappen. " : "")
                + (f.outcome.equals("OPEN") ? "Ausgang offen." : f.outcome.equals("OTHER") ? "Anderer Spieler entschied den Kampf." : "");
        return o;
    }

    private void add(String key, String title, String evidence, String why, String how, double priority) {
        findings.add(new Finding(key, title, evidence, why, how, priority));
    }

    /**
     * Takes a double, so boundary scores land upward: 85 is A, 84 is B, 40 is D and 39 is E.
     */
    public static String grade(double p) {
        return p >= 85 ? "A" : p >= 70 ? "B" : p >= 55 ? "C" : p >= 40 ? "D" : "E";
    }

    /**
     * After `of` has sorted the findings, the first one is the highest-priority finding.
     */
    public String shortLine() {
        CombatTracker.FightData f = data.fight;
        return f.name + " · " + outcome(f.outcome) + " · Note " + grade
                + (findings.isEmpty() ? " · Keine klaren Übungspunkte" : " · " + findings.get(0).title);
    }

    public List<String> lines() {
        CombatTracker.FightData f = data.fight;
        List<String> out = new ArrayList<>();
        out.add(shortLine());
        // Duration is printed in seconds with one decimal, e.g. 6500 ms becomes "6,5 s".
        out.add("Beobachtung: " + points + " / 100 · " + dec(data.duration() / 1000.0) + " s · " + data.rules);
        out.add("Bestätigte Nahkampftreffer " + f.given + ":" + f.taken + " · Beste Combo " + f.bestCombo);
        out.add("Klicks " + f.clicks + " · ohne Spielerziel " + f.misses + " · Angriffsversuche " + f.attempts);
        out.add("Zielquote " + (f.clicks == 0 ? "—" : pct((f.clicks - f.misses) / (double) f.clicks))
                + " · kein Maß bestätigter Treffer");
        // Below 1.5 s no rate is shown; otherwise, e.g., 30 clicks in 6000 ms gives "5,0".
        out.add("Beobachtete CPS " + (data.duration() < 1500 ? "—" : dec(f.clicks * 1000.0 / data.duration()))
                + " · keine pauschale Zielvorgabe");
        out.add("Sprint-/Luftzustand bei Treffern " + f.sprintHits + " / " + f.airHits + " · Sprint-Resets " + data.sprintResets);
        out.add("Gegentreffer im 500-ms-Fenster " + data.counters + " · längste erhaltene Folge " + data.worstTakenStreak);
        out.add("Sprungtaste im Trefferfenster " + data.jumpResponses + " / " + data.jumpChances + " Gelegenheiten");
        out.add("Abschluss: " + data.reason);
        out.add(quality);
        out.add("Stärken");
        out.addAll(strengths.isEmpty() ? List.of("Noch keine ausreichend belegte Stärke.") : strengths);
        out.add("Übungspunkte");
        for (Finding fd : findings) {
            out.add(fd.title);
            out.add("Beobachtet: " + fd.evidence);
            out.add(fd.why);
            out.add("Übung: " + fd.how);
        }
        if (findings.isEmpty()) out.add("Keine klaren Übungspunkte aus den vorhandenen Daten.");
        return out;
    }

    /**
     * Has a case for each key that `of` passes to add, mapped to a shorter label; any other key
     * falls back to "Übungspunkt".
     */
    public static String tipTitle(String key) {
        return switch (key) {
            case "sprint" -> "Sprint bewusst einsetzen"; case "reset" -> "Sprintwechsel üben";
            case "sprintLost" -> "Bewegung stabilisieren"; case "air" -> "Sprünge gezielt wählen";
            case "aim" -> "Zielverfolgung"; case "cooldown" -> "Angriffsleiste";
            case "strafe" -> "Seitliche Bewegung"; case "retreat" -> "Rückzug";
            case "combo" -> "Trefferfolgen unterbrechen"; case "counter" -> "Konterfenster";
            case "jump" -> "Sprungzeitpunkt"; case "void" -> "Brückenkämpfe";
            case "health" -> "Leben vor Kampfbeginn"; case "gear" -> "Ausrüstung";
            case "shield" -> "Schild"; case "distance" -> "Abstand"; default -> "Übungspunkt";
        };
    }

    public static String outcome(String value) {
        // Any unrecognised value, including "OPEN", renders as "Offen".
        return switch (value) { case "WIN" -> "Sieg"; case "LOSS" -> "Niederlage"; case "OTHER" -> "Anderer Spieler"; default -> "Offen"; };
    }

    /**
     * Clamps to 0..1 before rounding, so 0.375 gives "38 %" and the -1 no-click marker would print
     * "0 %".
     */
    public static String pct(double value) { return Math.round(Math.max(0, Math.min(1, value)) * 100) + " %"; }
    /**
     * Uses the German locale, so the decimal separator is a comma.
     */
    public static String dec(double value) { return String.format(Locale.GERMANY, "%.1f", value); }
}
