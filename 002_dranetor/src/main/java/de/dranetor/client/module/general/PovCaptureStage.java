package de.dranetor.client.module.general;

final class PovCaptureStage {

    /** Full normal HUD. */
    static final int WITH_HUD = 0;
    /** Captured before the HUD is drawn. */
    static final int BEFORE_HUD = 1;
    /** World only, before post-processing. */
    static final int WORLD_BEFORE_POST = 2;

    private PovCaptureStage() {}

    /**
     * The stage must be 0..2. When filming, the full-HUD stage is not allowed.
     */
    static boolean allowed(boolean film, int stage) {
        return stage >= WITH_HUD && stage <= WORLD_BEFORE_POST
                && (!film || stage >= BEFORE_HUD);
    }

    /** HUD-free only when every counted frame was captured at a clean stage. */
    static boolean hudFree(long beforeEvents, long cleanEvents) {
        // Zero counted frames never count as HUD-free.
        return beforeEvents > 0L && beforeEvents == cleanEvents;
    }

    /**
     * "world-before-post" applies only when every counted frame was also a world-stage frame.
     */
    static String name(long beforeEvents, long cleanEvents, long worldEvents) {
        return !hudFree(beforeEvents, cleanEvents) ? "with-hud"
                : beforeEvents == worldEvents ? "world-before-post" : "before-hud";
    }
}
