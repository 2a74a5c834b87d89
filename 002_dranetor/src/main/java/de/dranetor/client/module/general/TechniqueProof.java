/*
 * Collects evidence that a technique was really performed. Callers reset it with the required
 * action bits, a minimum block count and an airborne requirement, report actions as they happen,
 * then call settle each tick until it returns true.
 */
package de.dranetor.client.module.general;

/**
 * Tracks whether a technique's required actions actually happened.
 */
final class TechniqueProof {
    /**
     * Bit flags combined with OR; has and settle need every requested bit to be set.
     */
    static final int BLOCK = 1, LADDER = 2, WATER = 4, PEARL = 8, LAUNCHED = 16, BLAST = 32;

    private int required, used, blocks, minimumBlocks, stable, lastTick;
    private boolean needsAir, airborne;

    synchronized void reset(int required, int minimumBlocks, boolean needsAir) {
        this.required = required;
        this.minimumBlocks = minimumBlocks;
        this.needsAir = needsAir;
        this.stable = 0;
        this.used = 0;
        this.blocks = 0;
        this.lastTick = Integer.MIN_VALUE;
        this.airborne = false;
    }

    synchronized void used(int action) { used |= action; }
    synchronized void block() { used |= BLOCK; blocks++; }
    synchronized void airborne() { airborne = true; }
    synchronized boolean has(int action) { return (used & action) == action; }

    /** Returns true once the proof has held for at least six consecutive ticks. */
    synchronized boolean settle(int tick, boolean supported) {
        boolean valid = supported && (!needsAir || airborne)
                && (used & required) == required && blocks >= minimumBlocks;
        if (!valid) {
            stable = 0;
            lastTick = tick;
            return false;
        }
        if (lastTick != tick) stable = lastTick == tick - 1 ? stable + 1 : 1;
        lastTick = tick;
        return stable >= 6;
    }
}
