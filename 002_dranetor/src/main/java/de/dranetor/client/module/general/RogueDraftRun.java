/*
 * Holds the rules of one seeded run as a state machine. start moves READY to PLAYING; finishRound
 * moves PLAYING to DEFEAT, VICTORY or CHOOSING; choose moves CHOOSING back to PLAYING; cancel sets
 * CANCELLED from any state. Offers are shuffled only with the run's own Random, so two runs with
 * the same seed and the same picks see the same offers. Mutators and list reads are synchronized,
 * while status, round and wins are volatile so other threads can read them without the lock.
 */
package de.dranetor.client.module.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Seeded rules for the local card-draft run.
 */
public final class RogueDraftRun {
    public static final int ROUNDS = 3;

    public enum Status { READY, PLAYING, CHOOSING, VICTORY, DEFEAT, CANCELLED }

    public enum Card {
        DOUBLE_JUMP("Doppelsprung", "Double jump", "Ein zusätzlicher Sprung in der Luft pro Absprung.", "One extra mid-air jump after leaving the ground."),
        IRON("Eisen-Vorrat", "Iron stash", "Starte jede neue Runde mit 32 zusätzlichem Eisen.", "Start each new round with 32 extra iron."),
        GOLD("Gold-Vorrat", "Gold stash", "Starte jede neue Runde mit 8 zusätzlichem Gold.", "Start each new round with 8 extra gold."),
        REGEN("Regeneration", "Regeneration", "Langsame Regeneration während der Kartenrunde.", "Slow regeneration during the draft round."),
        SPEED("Tempo", "Speed", "Tempo I während der Kartenrunde.", "Speed I during the draft round."),
        GUARD("Schutz", "Guard", "Resistenz I während der Kartenrunde.", "Resistance I during the draft round.");

        private final String de, en, deHint, enHint;
        Card(String de, String en, String deHint, String enHint) {
            this.de = de; this.en = en; this.deHint = deHint; this.enHint = enHint;
        }
        public String title(boolean english) { return english ? en : de; }
        public String hint(boolean english) { return english ? enHint : deHint; }
    }

    /**
     * Each card is held at most once, because offers are drawn only from cards not yet held.
     */
    private final EnumSet<Card> cards = EnumSet.noneOf(Card.class);
    private final Random random;
    /**
     * Holds up to three cards while CHOOSING and is emptied by choose and cancel.
     */
    private List<Card> offered = Collections.emptyList();
    private volatile Status status = Status.READY;
    /**
     * round starts at 1 and rises by one per choice, so while playing it equals wins + 1.
     */
    private volatile int round = 1, wins;

    public RogueDraftRun(long seed) { random = new Random(seed); }

    public Status status() { return status; }
    public int round() { return round; }
    public int wins() { return wins; }
    public synchronized boolean has(Card card) { return cards.contains(card); }
    /**
     * Returns copies, so callers can iterate without holding the lock.
     */
    public synchronized List<Card> cards() { return new ArrayList<>(cards); }
    public synchronized List<Card> offered() { return new ArrayList<>(offered); }

    public synchronized boolean start() {
        if (status != Status.READY) return false;
        status = Status.PLAYING;
        return true;
    }

    /** Returns whether a round in play was finished. */
    public synchronized boolean finishRound(boolean won) {
        if (status != Status.PLAYING) return false;
        if (!won) { status = Status.DEFEAT; return true; }
        // The third win ends in VICTORY with no offer, so a choice follows only wins 1 and 2.
        if (++wins == ROUNDS) { status = Status.VICTORY; return true; }
        List<Card> options = new ArrayList<>();
        // After win 1 all six cards are candidates, after win 2 five; the shuffle then keeps the
        // first three, and the min guards against fewer than three.
        for (Card card : Card.values()) if (!cards.contains(card)) options.add(card);
        Collections.shuffle(options, random);
        offered = new ArrayList<>(options.subList(0, Math.min(3, options.size())));
        status = Status.CHOOSING;
        return true;
    }

    public synchronized boolean choose(int index) {
        // An out-of-range index, such as 3 when three cards are offered, is rejected and leaves
        // the state unchanged.
        if (status != Status.CHOOSING || index < 0 || index >= offered.size()) return false;
        cards.add(offered.get(index));
        offered = Collections.emptyList();
        round++;
        status = Status.PLAYING;
        return true;
    }

    public synchronized void cancel() {
        // Clears cards and offers, but leaves round and wins as they are.
        status = Status.CANCELLED;
        cards.clear();
        offered = Collections.emptyList();
    }
}
