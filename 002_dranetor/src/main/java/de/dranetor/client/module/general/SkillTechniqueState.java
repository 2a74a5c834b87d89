/*
 * Records technique events from exercises and answers whether the criteria built from them are
 * met. Sets keyed by height, column or id make repeated reports count once. Some flags form chains
 * that need a fixed order: a defence opening from a known blast, then glass removal, then TNT
 * primed after that which removes original endstone. Another chain is a boosted blast, an egg
 * block, then a second boosted blast. All methods synchronize on the instance, and reset returns
 * everything to the starting values.
 */
package de.dranetor.client.module.general;

import java.util.HashSet;
import java.util.Set;

/** Tracks technique observations used by exercise criteria. */
final class SkillTechniqueState {
    private final Set<Integer> climbs = new HashSet<>();
    private final Set<Integer> bumps = new HashSet<>();
    private final Set<Integer> blasts = new HashSet<>();
    private final Set<Integer> checkedOpenings = new HashSet<>();
    private final Set<Integer> armedTnt = new HashSet<>();
    private int boosts;
    private int eggBlocks;
    private int rhythm;
    /**
     * Far in the past, although the first hit of a streak skips the timing check anyway.
     */
    private long lastHitTick = -1000;
    private boolean eggAfterBoost;
    private boolean secondBoostAfterEgg;
    private boolean defenceBlast;
    private boolean glass;
    private boolean explodedAfterGlass;

    synchronized void reset() {
        climbs.clear(); bumps.clear(); blasts.clear(); checkedOpenings.clear();
        armedTnt.clear(); rhythm = eggBlocks = boosts = 0;
        lastHitTick = -1000; defenceBlast = glass = explodedAfterGlass = eggAfterBoost = secondBoostAfterEgg = false;
    }

    synchronized void climb(int height) { climbs.add(height); }
    synchronized void bump(int column) { bumps.add(column); }
    synchronized int climbs() { return climbs.size(); }
    synchronized int bumps() { return bumps.size(); }

    synchronized void blast(int id, boolean boosted) {
        // A repeated blast id is ignored, so one blast cannot boost twice.
        if (!blasts.add(id)) return;
        if (boosted) {
            // Set only by a boost that follows an earlier boost and an egg block placed after it.
            if (boosts > 0 && eggAfterBoost) secondBoostAfterEgg = true;
            boosts++;
        }
    }

    synchronized void eggBlock() { eggBlocks++; if (boosts > 0) eggAfterBoost = true; }
    synchronized boolean boosted() { return boosts > 0; }
    synchronized boolean doubleJump() { return boosts >= 2 && secondBoostAfterEgg && eggBlocks > 0; }
    synchronized boolean eggBridge() { return eggBlocks > 0; }

    /** Marks a defence opening when a known blast removed original wool; each blast is checked once. */
    synchronized void confirmFireballOpening(int id, boolean removedOriginalWool) {
        if (blasts.contains(id) && checkedOpenings.add(id) && removedOriginalWool) defenceBlast = true;
    }
    synchronized boolean hasDefenceOpening() { return defenceBlast; }
    synchronized void glassRemoved() { if (defenceBlast) glass = true; }
    /**
     * Only TNT primed after the glass was removed can complete the chain.
     */
    synchronized void tntPrimed(int id) { if (glass) armedTnt.add(id); }
    synchronized void tntExploded(int id, boolean removedOriginalEndstone) {
        if (armedTnt.remove(id) && removedOriginalEndstone) explodedAfterGlass = true;
    }
    synchronized boolean explosiveReady() { return defenceBlast && glass && explodedAfterGlass; }

    /** Returns the current hit streak; every third hit must be made standing still, the others moving forward. */
    synchronized int zestap(long tick, boolean forward, boolean moving, double distance) {
        // Example: with rhythm 2, a hit 10 ticks after the last one, standing still at distance
        // 2.5, is valid and returns 3. A hit 30 ticks later resets the streak to 0.
        long elapsed = tick - lastHitTick;
        boolean timing = rhythm == 0 || elapsed >= 5 && elapsed <= 24;
        boolean movement = rhythm % 3 == 2 ? !moving : forward;
        boolean valid = timing && movement && distance >= 1.8 && distance <= 3.2;
        rhythm = valid ? rhythm + 1 : 0; lastHitTick = tick;
        return rhythm;
    }
}
