/*
 * Watches for setting changes during a measured run. start stores the expected Parameters and
 * registers one tick listener the first time. At the end of every client tick that listener
 * rebuilds the current fingerprint, and a mismatch sets a flag that stays set even if the settings
 * are restored. end returns that flag and clears both fields, so start and end must be called in
 * pairs around each run.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.SafeEvents;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Flags changes to sensitivity and bindings while a benchmark run is in progress. */
final class LearningBenchmarkWatch {
    private static boolean registered, changed;
    private static LearningBenchmark.Parameters expected;

    static void start(LearningBenchmark.Parameters parameters) {
        if (!registered) { registered = true; SafeEvents.register(new LearningBenchmarkWatch()); }
        expected = parameters; changed = false;
    }

    static boolean end() {
        boolean result = changed; expected = null; changed = false; return result;
    }

    /**
     * Does nothing outside a run, because end() sets expected back to null.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || expected == null) return;
        if (!expected.equals(LearningBenchmarkScreen.parameters(Minecraft.func_71410_x())))
            changed = true;
    }
}
