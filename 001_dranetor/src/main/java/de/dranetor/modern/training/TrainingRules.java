/*
 * Defines the rules for single training attempts. Drill names each exercise with a German title,
 * category tests, help text and a lookup that falls back to SPARRING. A Run counts ticks, hits and
 * hits taken until finish turns it, once, into a validated Result. medal grades that Result from 0
 * to 3 against a gold time for each drill, and Controls validates the tuning values that
 * TrainingBot reads.
 */
package de.dranetor.modern.training;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class TrainingRules {
    /**
     * Result keeps the constant's name, and both its constructor and medal parse it back with
     * valueOf. Renaming a constant therefore makes results that carry the old name fail.
     */
    public enum Drill {
        SPARRING("Trainingspartner"),
        AIM("Zielverfolgung"),
        DUO("Zwei Gegner"),
        BEDBUILD("Bett einbauen"),
        BEDBREAK("Bett abbauen"),
        TOWER("Turm bauen"),
        DIAGONAL("Diagonal-Bridge"),
        MLG("Wasser-MLG"),
        PEARL("Perlen-Zielen"),
        BOW("Bogen-Training"),
        PARKOUR("Parkour-Strecke"),
        TRAP("Fallen-Ausbruch"),
        TNT("TNT-Sprung"),
        BLOCKIN("Block-in"),
        WIND("Windladungs-Sprung"),
        BACKBRIDGE("Rückwärts-Bridge"),
        STRAIGHT("Gerade Bridge"),
        STAIRBRIDGE("Treppen-Bridge"),
        LADDER("Leiter-Aufstieg"),
        PRECISION("Präzisionsbau"),
        REPAIR("Brücken-Reparatur"),
        TOOLRUN("Werkzeug-Parcours"),
        REACTION("Reaktionsbau"),
        SLALOM("Slalom-Sprint"),
        DESCENT("Abstiegs-Parcours"),
        REPLAY("Replay-Szene");

        public final String title;
        Drill(String title) {
            this.title = title;
        }

        /**
         * BOW is not a combat drill here; medal adds it to the hit-based grading separately.
         */
        public boolean combat() {
            return this == SPARRING || this == AIM || this == DUO || this == REPLAY;
        }

        public boolean bridge() {
            return this == STRAIGHT || this == BACKBRIDGE || this == DIAGONAL || this == STAIRBRIDGE
                    || this == REPAIR;
        }

        /**
         * The default branch covers exactly the five bridge() drills, none of which has a case of
         * its own.
         */
        public String help() {
            return switch (this) {
                case SPARRING, DUO, REPLAY -> "Besiege den Trainingspartner. Treffer und Rückstoß berechnet "
                        + "Minecraft 1.21.11.";
                case AIM -> "Triff den seitlich laufenden Partner zehnmal. Der Partner greift nicht an.";
                case BEDBUILD -> "Schließe beide Seiten, beide Stirnseiten und die Decke über dem vorderen Bettblock "
                        + "mit Wolle.";
                case BEDBREAK -> "Öffne die Verteidigung mit passenden Werkzeugen und baue das rote Bett ab.";
                case TOWER -> "Baue einen Turm und erreiche den goldenen Zielpunkt zwölf Blöcke höher.";
                case MLG -> "Springe vom Start und lande unten mit Wasser. Sichere Landung im Wasser zählt.";
                case PEARL -> "Nutze eine Enderperle, um die goldene Zielplattform zu erreichen.";
                case BOW -> "Triff den Trainingspartner fünfmal mit echten Pfeilen.";
                case PARKOUR -> "Springe über die Säulen bis zum goldenen Ziel.";
                case TRAP -> "Befreie dich aus dem Kasten und erreiche das goldene Ziel.";
                case TNT -> "Zünde das TNT, nutze den Rückstoß und erreiche die Zielplattform.";
                case BLOCKIN -> "Baue dich an der Zielmarkierung ein. Decke und vier Seiten müssen geschlossen sein.";
                case WIND -> "Nutze Windladungen für einen Sprung auf die höhere Zielplattform.";
                case LADDER -> "Platziere Leitern an der Wand und erreiche die obere Plattform.";
                case PRECISION -> "Ergänze die fünf goldumrahmten Baulücken mit Wolle.";
                case TOOLRUN -> "Wechsle zwischen Schere, Axt und Spitzhacke und durchbrich die drei Hindernisse.";
                case REACTION -> "Schließe die rote Baulücke, bevor die Zeit von zehn Sekunden abläuft.";
                case SLALOM -> "Laufe durch die Tore in ihrer Reihenfolge bis zum goldenen Ziel.";
                case DESCENT -> "Nutze die absteigenden Plattformen bis zum Ziel. Ein Sturz beendet den Versuch.";
                default -> "Baue eine durchgehende, begehbare Brücke zur goldenen Zielplattform und komme sicher an.";
            };
        }

        /**
         * Upper-casing with Locale.ROOT maps "mlg" to MLG under any default locale. An unknown
         * name or a null key throws a RuntimeException, and the catch turns it into SPARRING.
         */
        public static Drill key(String key) {
            try {
                return valueOf(key.toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return SPARRING;
            }
        }
    }

    public record Result(String id, String owner, String drill, long started, long elapsed, boolean success, int hits,
            int taken, int bestCombo, String reason) {
        /**
         * id must be 36 lowercase hex digits or dashes, and owner must be 32 lowercase hex digits.
         * elapsed may be at most 3,600,000 ms, and drill must name a Drill constant.
         */
        public Result {
            if (!id.matches("[a-f0-9-]{36}") || !owner.matches("[a-f0-9]{32}") || elapsed < 0 || elapsed > 3_600_000
                    || hits < 0 || taken < 0 || bestCombo < 0) {
                throw new IllegalArgumentException("Trainingsergebnis");
            }
            Drill.valueOf(drill);
        }
    }

    /**
     * Holds the mutable state of one attempt; once finish has run, tick and hit change nothing.
     */
    public static final class Run {
        public final String id = UUID.randomUUID().toString();
        public final String owner;
        public final Drill drill;
        public final long started;
        private int ticks;
        private int hits;
        private int taken;
        private int combo;
        private int best;
        private boolean finished;

        public Run(String owner, Drill drill, long started) {
            if (!owner.matches("[a-f0-9]{32}")) {
                throw new IllegalArgumentException("Trainingskonto");
            }
            this.owner = owner;
            this.drill = Objects.requireNonNull(drill);
            this.started = started;
        }

        public void tick() {
            if (!finished) {
                // The cap of 72,000 ticks becomes 3,600,000 ms in finish, exactly the ceiling that
                // Result accepts.
                ticks = Math.min(72_000, ticks + 1);
            }
        }

        /**
         * An outgoing hit extends the combo and a taken hit resets it: out, out, in, out gives
         * hits 3, taken 1 and best combo 2.
         */
        public void hit(boolean outgoing) {
            if (finished) {
                return;
            }
            if (outgoing) {
                hits++;
                combo++;
                best = Math.max(best, combo);
            } else {
                taken++;
                combo = 0;
            }
        }

        public int ticks() {
            return ticks;
        }

        public int hits() {
            return hits;
        }

        public int taken() {
            return taken;
        }

        public Result finish(boolean won, String reason) {
            if (finished) {
                // A second call returns null, so each run yields at most one Result.
                return null;
            }
            finished = true;
            // Each tick counts as 50 ms, so 400 ticks become 20,000 ms. A null reason is stored as
            // empty, and a longer one is cut to 160 characters.
            return new Result(id, owner, drill.name(), started, ticks * 50L, won, hits, taken, best,
                    reason == null ? "" : reason.substring(0, Math.min(160, reason.length())));
        }
    }

    public record Controls(double reach, double speed, int reaction, int strafe, int jump, boolean attacks) {
        /**
         * An invalid profile throws instead of being clamped, and NaN or infinity fails the
         * isFinite checks. TrainingBot treats reaction as ticks and strafe as a percentage.
         */
        public Controls {
            if (!Double.isFinite(reach) || reach < 1 || reach > 4 || !Double.isFinite(speed) || speed < 0
                    || speed > 0.3 || reaction < 0 || reaction > 40 || strafe < 0 || strafe > 100 || jump < 0
                    || jump > 100) {
                throw new IllegalArgumentException("Trainingsprofil");
            }
        }
    }

    public static int medal(Result result) {
        if (!result.success()) {
            return 0;
        }
        Drill drill = Drill.valueOf(result.drill());
        // gold is in seconds; the thresholds below scale it by 1000, 1350 and 1800 to get
        // milliseconds.
        double gold = switch (drill) {
            case SPARRING, AIM, BOW, REPLAY -> 30;
            case DUO -> 45;
            case BEDBUILD, SLALOM, PRECISION -> 12;
            case STRAIGHT, BACKBRIDGE, REPAIR -> 11;
            case DIAGONAL, STAIRBRIDGE -> 16;
            case REACTION -> 6;
            default -> 25;
        };
        if (drill.combat() || drill == Drill.BOW) {
            // Combat and bow results need at least one hit, and after that any success earns at
            // least 1, with hits taken capping the grade. SPARRING in 35,000 ms with 1 hit taken
            // is over 30,000 but within 40,500, so it gives 2.
            if (result.hits() == 0) {
                return 0;
            }
            return result.elapsed() <= gold * 1000 && result.taken() <= 2 ? 3
                    : result.elapsed() <= gold * 1350 && result.taken() <= 5 ? 2 : 1;
        }
        // Other drills are graded on time alone and can still get 0. STRAIGHT, with gold 11, gives
        // 3 up to 11,000 ms, 2 up to 14,850 and 1 up to 19,800.
        return result.elapsed() <= gold * 1000 ? 3
                : result.elapsed() <= gold * 1350 ? 2 : result.elapsed() <= gold * 1800 ? 1 : 0;
    }

    /**
     * 0, and any value outside 1 to 3, reads as ohne Medaille.
     */
    public static String medalName(int medal) {
        return switch (medal) {
            case 1 -> "Bronze";
            case 2 -> "Silber";
            case 3 -> "Gold";
            default -> "ohne Medaille";
        };
    }

    private TrainingRules() {}
}
