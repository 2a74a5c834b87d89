/*
 * Counts training attempts and successes and tracks the current run of consecutive successes,
 * which any failed attempt sets back to zero; reset clears all three.
 */
package de.dranetor.client.module.general;

final class TrainingAttemptStats {
    private int attempts;
    private int successes;
    private int streak;

    void reset() {
        attempts = successes = streak = 0;
    }

    void record(boolean success) {
        attempts++;
        if (success) {
            successes++;
            streak++;
        } else streak = 0;
    }

    int attempts() {
        return attempts;
    }

    int successes() {
        return successes;
    }

    int streak() {
        return streak;
    }
}
