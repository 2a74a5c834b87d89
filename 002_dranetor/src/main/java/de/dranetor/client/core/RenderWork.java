/*
 * Paces chunk rebuilds and GPU uploads within a per-frame time budget and keeps running totals.
 * beginFrame resets the shared budget and the per-frame state of the other render helpers.
 * rebuildNear and uploads are the static targets the transformer puts in place of the dispatcher
 * calls. Film or studio export, or turning chunk pacing off, bypasses the budget.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.PerformanceModules;
import de.dranetor.client.module.general.StudioScenePlayer;
import de.dranetor.client.module.general.VideoRender;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunk;

public final class RenderWork {
    private static final ChunkFrameBudget BUDGET = new ChunkFrameBudget();
    /**
     * Running totals that only this class increments.
     */
    public static long synchronousBuilds, deferredBuilds, rejectedBuilds, uploadPasses;

    private RenderWork() {}

    public static void beginFrame() {
        BUDGET.reset();
        RenderCompatibility.beginFrame();
        EntityVisibilityCache.beginFrame();
        SceneOcclusion.beginFrame();
        WorldModelBuffers.beginFrame();
    }

    public static boolean rebuildNear(ChunkRenderDispatcher dispatcher, RenderChunk chunk) {
        // A build runs immediately during export, when pacing is off, or when the budget grants a
        // synchronous slot. Any other build goes through the second dispatcher call and is counted
        // as deferred.
        boolean immediate = VideoRender.filmExportActive() || StudioScenePlayer.exporting()
                || !PerformanceModules.chunkPacing() || BUDGET.takeSynchronous();
        long start = System.nanoTime();
        boolean accepted;
        try {
            accepted = immediate ? dispatcher.func_178505_b(chunk) : dispatcher.func_178507_a(chunk);
        } finally {
            if (immediate) {
                BUDGET.charge(System.nanoTime() - start);
            }
        }
        if (accepted) {
            // Accepted chunks have their flag cleared; rejected ones keep it set and stay queued
            // for a later frame.
            chunk.func_178575_a(false);
            // Only an immediate build changes the scene at once, so only that path invalidates
            // occlusion.
            if (immediate) {
                SceneOcclusion.invalidate();
            }
            if (immediate) {
                synchronousBuilds++;
            } else {
                deferredBuilds++;
            }
        } else {
            chunk.func_178575_a(true);
            rejectedBuilds++;
        }
        return accepted;
    }

    public static boolean uploads(ChunkRenderDispatcher dispatcher, long requested) {
        if (VideoRender.filmExportActive() || StudioScenePlayer.exporting()) {
            // Export ignores the requested deadline and allows uploads for 10 ms from now.
            return runUploads(dispatcher, System.nanoTime() + 10_000_000L);
        }
        if (!PerformanceModules.chunkPacing()) {
            return runUploads(dispatcher, requested);
        }
        long start = System.nanoTime();
        try {
            uploadPasses++;
            // The budget turns the requested deadline into a paced one, and the time spent is
            // charged afterwards.
            return runUploads(dispatcher, BUDGET.deadline(requested, start));
        } finally {
            BUDGET.charge(System.nanoTime() - start);
        }
    }

    private static boolean runUploads(ChunkRenderDispatcher dispatcher, long deadline) {
        // A true result means something was uploaded, so cached occlusion is invalidated.
        boolean changed = dispatcher.func_178516_a(deadline);
        if (changed) {
            SceneOcclusion.invalidate();
        }
        return changed;
    }
}
