package de.dranetor.client.module.general;

/** Replaces a short all-black run (up to two frames) with the last usable pixels. */
final class PovFrameRepair {

    private byte[] previous;
    private boolean hasPrevious;
    int blackFrames;
    long repaired;

    /**
     * The buffer is kept, but it is marked stale so it cannot be reused after a reset.
     */
    void reset() { hasPrevious = false; blackFrames = 0; }

    /** @return whether {@code frame} should be written and counted. */
    boolean accept(byte[] frame, int width, int height, boolean trustedStage) {
        /* Frames from trusted stages are not checked. */
        if (trustedStage) { blackFrames = 0; return true; }
        if (PovFrameQuality.usable(frame, width, height)) {
            // The copy buffer is reallocated only when the frame size changes.
            if (previous == null || previous.length != frame.length) previous = new byte[frame.length];
            System.arraycopy(frame, 0, previous, 0, frame.length);
            hasPrevious = true; blackFrames = 0; return true;
        }
        // Up to two black frames in a row are replaced with the last usable frame. A third is
        // dropped, and so is any black frame with no usable frame before it.
        if (++blackFrames <= 2 && hasPrevious) {
            System.arraycopy(previous, 0, frame, 0, frame.length); repaired++; return true;
        }
        return false;
    }
}
