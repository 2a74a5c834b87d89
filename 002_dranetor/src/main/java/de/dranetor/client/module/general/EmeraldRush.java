/*
 * Holds the score state of Emerald Rush for two sides, indexed 0 and 1. A shared generator stock,
 * capped at CAPACITY, refills by one emerald every GENERATOR_INTERVAL ticks. collect moves stock
 * into a side's carry, up to CAPACITY. deposit turns the carry into lives. loseLife drops the
 * carry and a life, then starts a respawn countdown that each advanceRespawn call shortens by one.
 * A side with no lives left or still respawning cannot collect, deposit or lose a life.
 */
package de.dranetor.client.module.general;

/**
 * Team and resource rules for Emerald Rush.
 */
final class EmeraldRush {

    static final int START_LIVES = 8, CAPACITY = 5, GENERATOR_INTERVAL = 60, RESPAWN_TICKS = 60;

    private final Side[] sides = {new Side(), new Side()};
    private int stock = CAPACITY;
    private long nextEmerald;

    private static final class Side {
        volatile int lives = START_LIVES, carried, respawn;
        int deposited;
    }

    int lives(int t) {
        return sides[t].lives;
    }

    int carried(int t) {
        return sides[t].carried;
    }

    int deposited(int t) {
        return sides[t].deposited;
    }

    void generate(long tick) {
        // Zero means not yet scheduled, so the first call only sets a time. For example, tick 100
        // schedules tick 160.
        if (nextEmerald == 0) {
            nextEmerald = tick + GENERATOR_INTERVAL;
        }
        if (tick >= nextEmerald) {
            stock = Math.min(CAPACITY, stock + 1);
            nextEmerald = tick + GENERATOR_INTERVAL;
        }
    }

    void collect(int t) {
        Side side = sides[t];
        if (side.lives == 0 || side.respawn != 0) {
            return;
        }
        // Takes only what fits. For example, stock 3 and carried 4 move 1 emerald.
        int moved = Math.min(stock, CAPACITY - side.carried);
        stock -= moved;
        side.carried += moved;
    }

    int deposit(int t) {
        Side side = sides[t];
        if (side.lives == 0 || side.respawn != 0) {
            return 0;
        }
        int points = side.carried;
        side.carried = 0;
        side.lives += points;
        side.deposited += points;
        return points;
    }

    boolean loseLife(int t) {
        Side side = sides[t];
        if (side.lives == 0 || side.respawn != 0) {
            return false;
        }
        side.carried = 0;
        // Losing the last life sets no respawn, so the side stays out for good.
        if (--side.lives > 0) {
            side.respawn = RESPAWN_TICKS;
        }
        return true;
    }

    boolean advanceRespawn(int t) {
        Side session = sides[t];
        return session.respawn > 0 && --session.respawn == 0;
    }

    boolean respawning(int t) {
        return sides[t].respawn > 0;
    }

    int respawnSeconds(int t) {
        int ticks = sides[t].respawn;
        // Rounds up, so 21 ticks show as 2 seconds and 60 as 3.
        return (ticks + 19) / 20;
    }
}
