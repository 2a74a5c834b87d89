/*
 * Drives a held-weapon animation for three weapon families, chosen by an integer style. A state
 * machine moves between rest, a one-shot equip motion and cycling inspect choreographies. Sampling
 * turns the current mode and elapsed time into a Pose of angles, offsets and a presentation
 * weight. Each frame the caller passes update the current world, item, slot and flags, then calls
 * pose to fill a reused Pose. Inspect motions are keyframe tracks on a shared time grid, read back
 * by cubic Hermite interpolation, while the equip motion uses closed-form easing.
 */
package de.dranetor.client.module.general;

final class SwordMotion {
    /**
     * Mode values held in mode; REST means no timeline, so sample leaves the pose cleared and
     * inactive.
     */
    static final int REST = 0;
    static final int EQUIP = 1;
    static final int INSPECT = 2;
    /**
     * Base timeline lengths in seconds; duration picks the ring pair for karambit styles and the
     * other pair for every other style.
     */
    static final double EQUIP_SECONDS = 0.85;
    static final double INSPECT_SECONDS = 2.1;
    static final double RING_DRAW_SECONDS = 0.65;
    static final double RING_INSPECT_SECONDS = 1.55;

    /**
     * Shared keyframe grid of 14 normalized positions from 0 to 1; every track below and in CLIPS
     * has one value per entry, since curve and tangent index both arrays with the same i.
     */
    private static final float[] TIMES = {0f, .07f, .18f, .24f, .34f, .41f, .49f, .60f, .68f, .77f,
            .82f, .86f, .91f, 1f};
    /**
     * Default tracks of the first butterfly clip; the first two keys are equal and the trailing
     * keys repeat, so motion starts flat and settles on a held value.
     */
    private static final float[] BLADE = {0, 0, -150, -180, -335, -360, -365, -515, -540, -690,
            -720, -720, -720, -720};
    private static final float[] HANDLE = {0, 0, 145, 180, 25, 0, 5, 150, 180, 30, 0, 0, 0, 0};
    private static final float[] ROLLOVER = {0, 0, 0, 0, 0, 0, -10, -120, -270, -355, -360, -360,
            -360, -360};
    private static final float[] GRIP = {0, -4, -12, -18, -8, 0, -12, -32, -38, -14, 5, -3, 0, 0};
    private static final float[] WRIST = {0, -14, 22, 12, -18, 8, -20, 24, 12, -18, 12, -5, 0, 0};
    private static final float[] YAW = {0, 10, -18, 26, 34, 10, -14, 32, 42, -18, 8, -3, 0, 0};
    private static final float[] PITCH = {0, 7, -12, 15, 19, 5, -10, 18, 22, -12, 6, -3, 0, 0};
    /**
     * Vertical offset track applied to every inspect clip, whatever the family or variant.
     */
    private static final float[] LIFT = {0, -.006f, .020f, .026f, .012f, 0, -.008f, .018f, .030f,
            .008f, -.010f, .004f, 0, 0};
    /**
     * Spin track of the first karambit clip.
     */
    private static final float[] SPIN = {0, 0, -150, -360, -360, -375, -520, -700, -720, -720, -720,
            -720, -720, -720};
    /**
     * Alternate tracks used only by the second clip of the third family.
     */
    private static final float[] K_GRIP = {0, 8, 24, 34, 34, 16, -8, -28, -34, -12, 6, -4, 0, 0};
    private static final float[] K_WRIST = {0, 14, -22, 10, 18, 8, -18, 25, 12, -20, 14, -5, 0, 0};
    private static final float[] K_YAW = {0, 12, 24, 38, 42, 20, -12, 30, 38, -20, 10, -4, 0, 0};
    private static final float[] K_PITCH = {0, 8, -14, 18, 22, 10, -12, 18, 20, -14, 8, -3, 0, 0};
    /**
     * Ring tracks shared by several karambit clips; they settle to zero one key earlier than the
     * other families' tracks.
     */
    private static final float[] RING_GRIP = {0, 6, 20, 24, -8, -22, -30, -34, -28, -8, 2, 0, 0, 0};
    private static final float[] RING_WRIST = {0, -12, 22, 14, -6, 12, -18, 24, 14, -6, 2, 0, 0, 0};
    private static final float[] RING_YAW = {
            0, -10, 28, 42, 18, -12, -28, -38, 12, 8, -2, 0, 0, 0};
    private static final float[] RING_PITCH = {0, 5, -12, 18, 8, -10, 16, 22, 8, -5, 2, 0, 0, 0};
    /**
     * Extra cant track for karambit inspects, one row per karambit clip, picked with the same
     * wrapped variant index; every row is zero outside keys 2 to 7.
     */
    private static final float[][] RING_CANT = {
            {0, 0, 8, 16, 8, -10, -18, -8, 0, 0, 0, 0, 0, 0},
            {0, 0, -12, -18, -8, 8, 18, 10, 0, 0, 0, 0, 0, 0},
            {0, 0, 6, 14, 18, 8, -10, -16, 0, 0, 0, 0, 0, 0},
            {0, 0, 12, 18, -12, -18, 14, 8, 0, 0, 0, 0, 0, 0},
            {0, 0, -10, -18, 12, 18, -12, -8, 0, 0, 0, 0, 0, 0},
            {0, 0, 8, 14, -14, -18, 10, 16, 0, 0, 0, 0, 0, 0},
            {0, 0, -8, -14, 16, 18, -12, -6, 0, 0, 0, 0, 0, 0},
            {0, 0, 10, 16, 8, -16, -18, 10, 0, 0, 0, 0, 0, 0},
            {0, 0, 12, 18, -8, -14, 16, -10, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Equals the karambit clip count and the RING_CANT row count, the largest of the three
     * families (6, 9 and 3 clips).
     */
    static final int MAX_VARIANTS = 9;

    /**
     * Flat track for channels a clip leaves still; its length follows TIMES, so curve reads zero
     * at every u.
     */
    private static final float[] ZERO = new float[TIMES.length];

    /**
     * One inspect choreography with a track per Pose channel it drives, each indexed like TIMES;
     * lift and cant come from LIFT and RING_CANT instead.
     */
    private static final class Clip {
        final float[] blade, handle, spin, grip, roll, yaw, pitch;

        Clip(float[] blade, float[] handle, float[] spin, float[] grip, float[] roll, float[] yaw,
                float[] pitch) {
            this.blade = blade;
            this.handle = handle;
            this.spin = spin;
            this.grip = grip;
            this.roll = roll;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    // Inspect choreographies per weapon family (butterfly, karambit, other); the variant counter
    // cycles through them.
    private static final Clip[][] CLIPS = {
            {
                    new Clip(BLADE, HANDLE, ROLLOVER, GRIP, WRIST, YAW, PITCH),
                    new Clip(new float[] {0, 0, -115, -190, -305, -360, -380, -500, -565, -680, -720,
                            -720, -720, -720}, new float[] {0, 0, 110, 25, 120, 0, 15, 115, 20, 105, 0,
                                    0, 0, 0}, ZERO, GRIP, new float[] {0, -10, 18, -16, 20, 6, -14, 18,
                                            -12, 22, 12, -5, 0, 0}, new float[] {0, -8, 14, 18, -12, 8,
                                                    18, -10, 15, 22, 8, -3, 0, 0}, new float[] {0, 5, 14,
                                                            -9, 12, 3, 10, -12, 14, 8, 6, -3, 0, 0}),
                    new Clip(new float[] {0, 0, -145, -180, -180, -180, -180, -180, -160, -25, 0, 0, 0,
                            0}, new float[] {0, 0, 145, 180, 180, 180, 180, 180, 155, 25, 0, 0, 0, 0},
                            new float[] {0, 0, 0, 0, 95, 170, 230, 320, 360, 360, 360, 360, 360, 360},
                            GRIP, new float[] {0, 12, -18, -10, 16, 20, 8, -18, 15, -16, 12, -5, 0, 0},
                            new float[] {0, 8, 22, 34, 38, 28, 6, -18, -12, 18, 8, -3, 0, 0}, PITCH),
                    new Clip(new float[] {0, 0, 115, 190, 305, 360, 380, 500, 565, 680, 720, 720, 720,
                            720}, new float[] {0, 0, -110, -25, -120, 0, -15, -115, -20, -105, 0, 0, 0, 0},
                            ZERO, GRIP, WRIST, YAW, PITCH),
                    new Clip(new float[] {0, 0, -145, -180, -180, -180, -180, -180, -160, -25, 0, 0, 0,
                            0}, new float[] {0, 0, 145, 180, 180, 180, 180, 180, 155, 25, 0, 0, 0, 0},
                            new float[] {0, 0, 0, 0, -95, -170, -230, -320, -360, -360, -360, -360, -360,
                                    -360}, GRIP, WRIST, YAW, PITCH),
                    new Clip(new float[] {0, 0, -150, -180, -335, -360, -365, -200, -180, -30, 0, 0, 0,
                            0}, new float[] {0, 0, 145, 180, 25, 0, -5, -150, -180, -30, 0, 0, 0, 0},
                            ZERO, GRIP, WRIST, YAW, PITCH)
            }, {
                    new Clip(ZERO, ZERO, SPIN, RING_GRIP, RING_WRIST, RING_YAW, RING_PITCH), new Clip(
                            ZERO, ZERO, new float[] {0, 0, 150, 360, 360, 345, 190, 20, 0, 0, 0, 0, 0, 0},
                            RING_GRIP, new float[] {0, 10, -20, 16, 8, -12, 20, -22, 14, -6, 2, 0, 0, 0},
                            new float[] {0, 12, -24, -38, -16, 12, 34, 42, 10, -6, 2, 0, 0, 0},
                            RING_PITCH), new Clip(ZERO, ZERO, new float[] {0, 0, -150, -180, -180, -180,
                                    -210, -345, -360, -360, -360, -360, -360, -360}, RING_GRIP,
                                    new float[] {0, 10, -18, -10, 12, 18, 6, -20, 14, -5, 2, 0, 0, 0},
                                    new float[] {0, 10, 28, 40, 44, 14, -30, -38, 12, -6, 2, 0, 0, 0},
                                    RING_PITCH), new Clip(ZERO, ZERO,
                                            new float[] {0, 0, -180, -360, -520, -720, -860, -1035,
                                                    -1080, -1080, -1080, -1080, -1080, -1080},
                                            RING_GRIP, new float[] {0, -10, 24, -12, 20, -18, 24, -14,
                                                    14, -6, 2, 0, 0, 0},
                                            new float[] {0, -10, 24, 38, -14, -32, 20, 40, 10, -6, 2, 0,
                                                    0, 0}, RING_PITCH),
                    new Clip(ZERO, ZERO, new float[] {0, 0, -110, -180, 60, 180, -60, -180, 0, 0, 0, 0,
                            0, 0}, RING_GRIP, new float[] {0, 12, -20, 16, -16, 22, -20, 18, 14, -6, 2, 0,
                                    0, 0}, new float[] {0, 12, -28, 36, 18, -26, -38, 24, 10, -6, 2, 0, 0, 0},
                            RING_PITCH),
                    new Clip(ZERO, ZERO, new float[] {0, 0, -180, -180, -180, -180, -180, -300, -360,
                            -360, -360, -360, -360, -360}, RING_GRIP, new float[] {0, 8, -12, -8, 12, 18,
                                    6, -18, 14, -5, 2, 0, 0, 0},
                            new float[] {0, 10, 28, 42, -32, -42, 25, 38, 10, -4, 0, 0, 0, 0}, RING_PITCH),
                    new Clip(ZERO, ZERO, new float[] {0, 0, 140, 340, 360, 390, 540, 705, 720, 720, 720,
                            720, 720, 720}, RING_GRIP, RING_WRIST, RING_YAW, RING_PITCH),
                    new Clip(ZERO, ZERO, new float[] {0, 0, 140, 180, 80, -180, -400, -680, -720, -720,
                            -720, -720, -720, -720}, RING_GRIP, RING_WRIST, RING_YAW, RING_PITCH),
                    new Clip(ZERO, ZERO, new float[] {0, 0, -180, -360, -540, -540, -540, -700, -720,
                            -720, -720, -720, -720, -720}, RING_GRIP, RING_WRIST, RING_YAW, RING_PITCH)
            }, {
                    new Clip(ZERO, ZERO, new float[] {0, 0, 140, 180, 180, 180, 180, 310, 360, 360, 360,
                            360, 360, 360}, GRIP, WRIST, YAW, PITCH), new Clip(ZERO, ZERO, new float[] {0,
                                    0, -90, -180, -180, -180, -180, -350, -360, -360, -360, -360, -360,
                                    -360}, K_GRIP, K_WRIST, K_YAW, K_PITCH), new Clip(ZERO, ZERO, ZERO,
                                            GRIP, new float[] {0, -8, 12, 18, 22, 8, -12, -20, -14, 18, 12,
                                                    -5, 0, 0}, new float[] {0, 8, 28, 42, 45, 20, -20, -42,
                                                            -38, -10, 8, -3, 0, 0}, PITCH)
            }
    };
    /**
     * Identity of the tracked weapon, compared by reference in matches, so an equal but distinct
     * object counts as a change.
     */
    private Object world, item;
    /**
     * -1 means nothing is tracked; mode is one of REST, EQUIP or INSPECT.
     */
    private int slot = -1, style = -1, mode;
    /**
     * variant is the clip now playing; nextVariant is the one the next inspect takes.
     */
    private int variant, nextVariant;
    /**
     * Rises when a timeline starts, ends or is canceled, so a reader holding an older value can
     * tell the current timeline differs.
     */
    private int serial;
    /**
     * Start of the current timeline on the same clock as now; elapsed divides the difference by
     * 1e9, so both are nanoseconds.
     */
    private long started;
    /**
     * Override for when update ends an inspect; zero or below falls back to duration.
     */
    private double inspectSeconds;

    /**
     * Returns this for chaining; it only changes when update ends an inspect, since sample still
     * scales time by duration.
     */
    SwordMotion inspectSeconds(double seconds) {
        inspectSeconds = seconds;
        return this;
    }

    /**
     * Example: started 1_000_000_000 and now 1_850_000_000 give 0.85 seconds, the non-ring equip
     * length.
     */
    double elapsed(long now) {
        return (now - started) / 1_000_000_000.0;
    }

    /**
     * Family tests behind every per-style choice; a style in neither set falls into the third
     * family.
     */
    static boolean butterfly(int style) {
        return style == 0 || style == 1 || style == 4 || style == 5;
    }

    static boolean karambit(int style) {
        return style == 2 || style == 3 || style == 7;
    }

    /**
     * Clip count for the style's family: 6 for butterfly, 9 for karambit, 3 otherwise; inspect
     * variants wrap modulo this.
     */
    static int variants(int style) {
        return CLIPS[butterfly(style) ? 0 : karambit(style) ? 1 : 2].length;
    }

    /**
     * Bounded by the mesh table, so a supported style that is neither butterfly nor karambit uses
     * the third family.
     */
    static boolean supported(int style) {
        return style >= 0 && style < SwordMesh.ALL.length;
    }

    /**
     * Horizontal pivot offset per family; pivotY and modelScale make the same karambit-first
     * choice.
     */
    static float pivotX(int style) {
        return karambit(style) ? .035f : butterfly(style) ? -.045f : 0f;
    }

    static float pivotY(int style) {
        return karambit(style) ? -.42f : -.29f;
    }

    static float modelScale(int style) {
        return karambit(style) ? .65f : .8f;
    }

    /**
     * Karambit takes the shorter ring timings, e.g. a 0.65 s draw against 0.85 s for other styles.
     */
    static double duration(int style, int mode) {
        return mode == EQUIP ? (karambit(style) ? RING_DRAW_SECONDS : EQUIP_SECONDS)
                : karambit(style) ? RING_INSPECT_SECONDS : INSPECT_SECONDS;
    }

    /**
     * Turns pose channels into small arm rotations; e.g. roll 20 and grip -10 give 20×0.08 −
     * 10×0.03 = 1.3.
     */
    static float armRoll(Pose pose) {
        return pose.roll * .08f + pose.grip * .03f;
    }

    static float armYaw(Pose pose) {
        return pose.yaw * .05f;
    }

    static float armPitch(Pose pose) {
        return pose.pitch * .06f;
    }

    /**
     * Counter-scales the arm by the model scale: 0.0416/0.65 = 0.064 for karambit, 0.0416/0.8 =
     * 0.052 otherwise.
     */
    static float armScale(int style) {
        return .0416f / modelScale(style);
    }

    // Karambit hands sit further out to account for the finger ring.
    static float handX(int style, boolean narrow) {
        // Example: karambit, not narrow, gives finger = 2×0.064 − 0.018 = 0.11 and 0.035 + 0.11 +
        // 0.064 = 0.209; a narrow butterfly gives −0.045 + 0 + 0.026 = −0.019.
        float scale = armScale(style);
        float finger = !karambit(style) ? 0f : (narrow ? 1.5f : 2f) * scale - .018f;
        return pivotX(style) + finger + (narrow ? .5f : 1f) * scale;
    }

    /**
     * Example: non-karambit gives −0.29 − 8×0.052 = −0.706; karambit gives −0.42 − 10×0.064 +
     * 0.018 = −1.042.
     */
    static float handY(int style) {
        return pivotY(style) - (!karambit(style) ? 8 : 10) * armScale(style)
                + (karambit(style) ? .018f : 0f);
    }

    /**
     * Reused output of sample; each sample call clears it first, so values from an earlier frame
     * never leak into an inactive result.
     */
    static final class Pose {
        boolean active;
        /**
         * presentation is the 0 to 1 fade weight; channels the current mode does not drive stay
         * zero.
         */
        float blade, handle, roll, yaw, pitch, lift, spin, grip, cant, presentation;

        void clear() {
            active = false;
            blade = handle = roll = yaw = pitch = lift = spin = grip = cant = presentation = 0f;
        }
    }

    int mode() {
        return mode;
    }

    int variant() {
        return variant;
    }

    int serial() {
        return serial;
    }

    int style() {
        return style;
    }

    long started() {
        return started;
    }

    double inspectSeconds() {
        return inspectSeconds;
    }

    /**
     * Reference equality for world and item, value equality for slot and style.
     */
    boolean matches(Object world, Object item, int slot, int style) {
        return this.world == world && this.item == item && this.slot == slot && this.style == style;
    }

    /**
     * Invalidates only an active timeline; an already-canceled one does not advance the serial.
     */
    void cancel() {
        // Returning to REST keeps nextVariant, so the next inspect continues the cycle.
        if (mode != REST)
            serial++;
        mode = REST;
    }

    /**
     * Also forgets the tracked weapon, so the next eligible update counts as a change and restarts
     * the equip.
     */
    void reset() {
        cancel();
        world = item = null;
        style = slot = -1;
        nextVariant = variant = 0;
    }

    /**
     * Overload that always plays the equip motion when the weapon changes.
     */
    void update(long now, Object world, Object item, int slot, int style, boolean eligible,
            boolean busy, boolean held) {
        update(now, world, item, slot, style, eligible, busy, held, true);
    }

    void update(long now, Object world, Object item, int slot, int style, boolean eligible,
            boolean busy, boolean held, boolean equip) {
        // Ineligible or unsupported input drops all state, including the variant cycle.
        if (!eligible || !supported(style)) {
            reset();
            return;
        }
        // Identity is compared before it is stored, and stored before the busy check, so a busy
        // frame does not make the same weapon look new later.
        boolean changed = !matches(world, item, slot, style);
        this.world = world;
        this.item = item;
        this.slot = slot;
        this.style = style;
        if (busy) {
            cancel();
            return;
        }
        // A new weapon starts a fresh timeline: the serial moves if an equip begins or a running
        // timeline is cut off, and the inspect cycle restarts at variant 0.
        if (changed) {
            if (equip || mode != REST)
                serial++;
            mode = equip ? EQUIP : REST;
            nextVariant = variant = 0;
            started = now;
            // Returning keeps an equip from being replaced by an inspect in the same call; without
            // equip, a held input starts an inspect at once below.
            if (equip)
                return;
        }
        // Only an inspect may use the inspectSeconds override; equip always uses duration.
        double limit = mode == INSPECT && inspectSeconds > 0.0 ? inspectSeconds
                : duration(style, mode);
        // Expiry and a new inspect can happen in one call, so holding through the end of one
        // inspect starts the next variant at once.
        if (mode != REST && elapsed(now) >= limit) {
            mode = REST;
            serial++;
        }
        // Example: a butterfly style with 6 clips plays variants 0 to 5, then 0 again as
        // nextVariant wraps.
        if (mode == REST && held) {
            serial++;
            mode = INSPECT;
            variant = nextVariant;
            nextVariant = (nextVariant + 1) % variants(style);
            started = now;
        }
    }

    /**
     * Samples with the stored style, mode and variant; in REST this yields an inactive pose.
     */
    void pose(long now, Pose out) {
        sample(style, mode, elapsed(now), variant, out);
    }

    /**
     * Samples variant 0.
     */
    static void sample(int style, int mode, double t, Pose out) {
        sample(style, mode, t, 0, out);
    }

    static void sample(int style, int mode, double t, int variant, Pose out) {
        out.clear();
        // Negative t counts as not started; the pose stays cleared and inactive.
        if (!supported(style) || mode == REST || t < 0)
            return;
        double duration = duration(style, mode);
        // u is normalized time; at or past 1 the timeline is over and the pose stays inactive.
        float u = (float) (t / duration);
        if (u >= 1f)
            return;
        // Example for the fade below: u = 0.08 gives smooth(0.5) × smooth(1) = 0.5 × 1 = 0.5.
        out.active = true;
        // Fades in over the first 16% and out over the last 18% of the timeline.
        out.presentation
                = smooth(Math.min(1f, u / .16f)) * smooth(Math.min(1f, (1f - u) / .18f));
        if (mode == EQUIP) {
            // Smootherstep 6u⁵ − 15u⁴ + 10u³, 0 at u = 0 and 1 at u = 1 with flat ends; u = 0.5
            // gives 0.5, so a butterfly blade sits at 270 and its handle at 90 midway.
            float q = u * u * u * (u * (u * 6f - 15f) + 10f);
            if (butterfly(style)) {
                out.blade = 180f + 180f * q;
                out.handle = 180f * (1f - q);
                out.roll = -14f * (float) Math.sin(Math.PI * u);
                out.yaw = 12f * (float) Math.sin(Math.PI * u);
            } else if (karambit(style)) {
                // ride reaches 1 at u = 0.78; catchAt then runs from 0 to 1 over the last 22%,
                // adding a small roll bump after spin has settled at 0.
                float ride = Math.min(1f, u / .78f);
                float catchAt = Math.max(0f, (u - .78f) / .22f);
                out.spin = -360f * (1f - smooth(ride));
                out.roll = -18f * (float) Math.sin(Math.PI * ride)
                        + 5f * (float) Math.sin(Math.PI * catchAt);
                out.yaw = 18f * (float) Math.sin(Math.PI * u);
                out.pitch = -12f * (float) Math.sin(Math.PI * u);
                out.cant = 14f * (float) Math.sin(Math.PI * ride);
            } else {
                out.spin = 180f * (1f - q);
                out.roll = 10f * (float) Math.sin(Math.PI * u);
                out.pitch = -12f * (float) Math.sin(Math.PI * u);
            }
            out.lift = .025f * (float) Math.sin(Math.PI * u);
        } else {
            // floorMod wraps the variant, so a negative or too-large value still picks a clip;
            // karambit cant uses the same index into RING_CANT.
            Clip c = CLIPS[butterfly(style) ? 0 : karambit(style) ? 1 : 2][Math.floorMod(variant,
                    variants(style))];
            out.blade = curve(c.blade, u);
            out.handle = curve(c.handle, u);
            out.spin = curve(c.spin, u);
            out.grip = curve(c.grip, u);
            out.roll = curve(c.roll, u);
            out.yaw = curve(c.yaw, u);
            out.pitch = curve(c.pitch, u);
            out.lift = curve(LIFT, u);
            if (karambit(style))
                out.cant = curve(RING_CANT[Math.floorMod(variant, variants(style))], u);
        }
    }

    /**
     * Slope at key i as the harmonic mean of the two neighbouring segment slopes, or zero at the
     * ends and where the slopes differ in sign or one is flat, which also avoids dividing by zero.
     * Example on BLADE at i = 2: left −150/0.11 ≈ −1363.6, right −30/0.06 = −500, giving
     * 2×1363.6×500/(−1863.6) ≈ −731.7.
     */
    private static float tangent(float[] values, int i) {
        if (i == 0 || i == values.length - 1)
            return 0f;
        float left = (values[i] - values[i - 1]) / (TIMES[i] - TIMES[i - 1]);
        float right = (values[i + 1] - values[i]) / (TIMES[i + 1] - TIMES[i]);
        return left * right <= 0f ? 0f : 2f * left * right / (left + right);
    }

    /**
     * Smoothstep 3v² − 2v³ for v in 0 to 1; v = 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        return value * value * (3f - 2f * value);
    }

    /**
     * Cubic Hermite interpolation over TIMES: walks to the first segment whose end is at or past
     * u, capped at the last segment, then blends its two keys with their tangents scaled by the
     * span. Example: u = 0.5 stops at i = 6 (0.49 to 0.60), so t = 0.01/0.11 ≈ 0.09.
     */
    private static float curve(float[] values, float u) {
        int i = 0;
        while (i < TIMES.length - 2 && u > TIMES[i + 1])
            i++;
        float span = TIMES[i + 1] - TIMES[i];
        float t = (u - TIMES[i]) / span, tt = t * t, ttt = tt * t;
        float m0 = tangent(values, i), m1 = tangent(values, i + 1);
        // At t = 0 this returns values[i] and at t = 1 values[i+1], so every keyframe is hit
        // exactly.
        return (2f * ttt - 3f * tt + 1f) * values[i] + (ttt - 2f * tt + t) * span * m0
                + (-2f * ttt + 3f * tt) * values[i + 1] + (ttt - tt) * span * m1;
    }
}
