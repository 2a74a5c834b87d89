package de.dranetor.client.coach.fight;

/**
 * Live-Beobachtung eines Duells — der Rohstoff, aus dem das Coaching gerechnet
 * wird. Alles Pro-Tick-Gezaehle passiert hier nebenbei (Ausweichen, Blocken,
 * Strafen, Combo-Verlauf); Scoring und Tipps arbeiten erst auf dem
 * abgeschlossenen Protokoll.
 */
public final class Fight {
    /** Ergebnis des Kampfs. */
    public enum Result {
        WIN("\u00a7gGewonnen"),
        LOSS("\u00a7hVerloren"),
        OPEN("\u00a77Offen");

        public final String label;

        Result(String label) {
            this.label = label;
        }
    }

    public final int opponentId;
    public final String opponentName;
    public final long startMs;
    public long lastHitMs;
    public long endMs;

    public float healthStart;
    public float healthEnd;

    public Result result = Result.OPEN;

    // ---- Rohzaehler ---------------------------------------------------------

    public int clicks;
    /** Klicks ohne Treffer. */
    public int missClicks;
    public int hitsGiven;
    public int hitsTaken;

    public int combo;
    public int bestCombo;

    /** Eigene Treffer bis 500 ms nach einem erhaltenen Treffer. */
    public int counterHits;

    public int hitsSprinting;
    public int hitsAir;
    /** Abstands-Summe ueber alle Treffer (fuer den Durchschnitt). */
    public double distanceSum;

    /** Weitere eigene Treffer, solange die eigene Combo laeuft. */
    public int comboFollowUps;
    /** Davon: nach Loslassen von Vorwaerts wieder sprintend getroffen. */
    public int sprintResets;
    /** Davon: seit dem letzten Treffer nicht mehr gesprintet und ohne Sprint getroffen. */
    public int sprintLost;

    // Ausweich-, Block- und Strafe-Verhalten in Ticks.
    public int ticks;
    public int retreatTicks;
    public int blockTicks;
    public int strafeTicks;

    public int jumpResetChances;
    public int jumpResets;

    /** Schlimmste Treffer-Strecke in Folge (ohne eigenen Treffer dazwischen). */
    public int worstTakenStreak;
    private int takenStreak;

    public boolean voidDeath;

    // ---- Ausruestung (eigene und gegnerische) ---------------------------------

    public int ownArmor;
    public int oppArmor;
    public int ownSword;
    public int oppSword;

    // ---- interne Combo-/Kontakt-Zustaende -------------------------------------

    private boolean hadHit;
    private boolean comboRunning;
    private boolean sprintSeenSinceHit;
    private boolean forwardReleasedSinceHit;
    private long lastTakenMs;

    /**
     * lastHitMs starts at the start time, and healthEnd equals healthStart until it is updated.
     */
    Fight(int opponentId, String opponentName, long now, float health) {
        this.opponentId = opponentId;
        this.opponentName = opponentName;
        this.startMs = now;
        this.lastHitMs = now;
        this.healthStart = health;
        this.healthEnd = health;
    }

    /** Einmal pro Tick waehrend des Kampfs. */
    void tick(boolean sprinting, boolean forwardLow, boolean retreating, boolean blocking, boolean strafing) {
        ticks++;
        if (strafing) {
            strafeTicks++;
        }
        if (retreating) {
            retreatTicks++;
        }
        if (blocking) {
            blockTicks++;
        }
        // Sprint and forward release are tracked only after the first own hit. Every own hit
        // resets both flags, so they cover the time since the last own hit.
        if (hadHit) {
            if (sprinting) {
                sprintSeenSinceHit = true;
            }
            // Losgelassenes Vorwaerts nach einem Treffer gilt als Beginn eines Sprint-Resets.
            if (forwardLow) {
                forwardReleasedSinceHit = true;
            }
        }
    }

    // ---- Treffer-Registrierung ------------------------------------------------

    /** Momentaufnahme beim eigenen Treffer. */
    public static final class HitSnapshot {
        final boolean sprinting;
        final boolean inAir;
        final double distance;

        HitSnapshot(boolean sprinting, boolean inAir, double distance) {
            this.sprinting = sprinting;
            this.inAir = inAir;
            this.distance = distance;
        }
    }

    void onHitGiven(HitSnapshot s, long now) {
        hitsGiven++;
        lastHitMs = now;
        if (s.sprinting) {
            hitsSprinting++;
        }
        if (s.inAir) {
            hitsAir++;
        }
        distanceSum += s.distance;

        // Only a hit that extends a running combo (no hit taken since the previous own hit) counts
        // as a follow-up. A reset needs forward released at some tick since the last hit and
        // sprinting now. A lost sprint needs no sprint tick since then and no sprint now.
        if (hadHit && comboRunning) {
            comboFollowUps++;
            if (forwardReleasedSinceHit && s.sprinting) {
                sprintResets++;
            }
            if (!sprintSeenSinceHit && !s.sprinting) {
                sprintLost++;
            }
        }
        hadHit = true;
        comboRunning = true;
        // Die Reset-Beobachtungsfenster starten frisch mit diesem Treffer.
        sprintSeenSinceHit = false;
        forwardReleasedSinceHit = false;

        combo++;
        bestCombo = Math.max(bestCombo, combo);
        // A value of 0 means no hit has been taken yet. Example: with a hit taken at 1000 ms, an
        // own hit at 1500 ms counts, but one at 1501 ms does not.
        if (lastTakenMs > 0 && now - lastTakenMs <= 500) {
            counterHits++;
        }
        // An own hit ends the streak of hits taken, while worstTakenStreak keeps the peak.
        takenStreak = 0;
    }

    void onHitTaken(long now) {
        hitsTaken++;
        lastHitMs = now;
        lastTakenMs = now;
        // A hit taken breaks the own combo, so the next own hit starts fresh instead of counting
        // as a follow-up.
        combo = 0;
        comboRunning = false;

        takenStreak++;
        worstTakenStreak = Math.max(worstTakenStreak, takenStreak);
    }

    // ---- Abgeleitetes ---------------------------------------------------------

    public int totalHits() {
        return hitsGiven + hitsTaken;
    }

    public long durationMs() {
        // If endMs lies before startMs (for example, it is still 0), the result is 0.
        return Math.max(0, endMs - startMs);
    }

    /** Trefferquote dieses Protokolls (Klicks ohne Treffer ziehen sie herunter); -1 ohne Klicks. */
    public double accuracy() {
        // Example: 20 clicks with 5 misses give 0.75.
        return clicks == 0 ? -1 : (clicks - missClicks) / (double) clicks;
    }

    public double avgDistance() {
        return hitsGiven == 0 ? 0 : distanceSum / hitsGiven;
    }

    public double retreatShare() {
        return ticks == 0 ? 0 : (double) retreatTicks / ticks;
    }

    public double blockShare() {
        return ticks == 0 ? 0 : (double) blockTicks / ticks;
    }

    public double strafeShare() {
        return ticks == 0 ? 0 : (double) strafeTicks / ticks;
    }

    /** Klick-Takt; unter 1.5 s Kampfdauer nicht aussagekraeftig. */
    public double cps() {
        final double s = durationMs() / 1000.0;
        // Example: 30 clicks over 3000 ms give 10.0, while anything under 1500 ms gives 0.
        return s < 1.5 ? 0 : clicks / s;
    }

    /** -1.0 wenn es keine Gelegenheit gab. */
    public double jumpResetShare() {
        // -1 separates "no chance" from a real share of 0, so callers should check for a negative
        // value.
        return jumpResetChances == 0 ? -1.0 : jumpResets / (double) jumpResetChances;
    }
}
