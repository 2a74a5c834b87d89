/*
 * Keeps the per-session timers and counters of the menu gags and decides when each one fires.
 * Input handlers call search, wind, stick, sunClick, logoClick, coffee and perfect with the
 * current epoch time; each writes a start time into a public field only when its trigger is met
 * and the gag isn't already running. The drawing side passes those fields to active or sunset to
 * learn whether and how far an effect plays. open and close bracket one showing of the menu and
 * reset the coffee timer and a half-done sun click run.
 */
package de.dranetor.client.module.general;

import java.util.Locale;

/**
 * State of the hidden menu gags for one game session: when each gag fired and what it needs to
 * fire again. GagEffects draws from it; nothing here draws. Times are epoch milliseconds and -1
 * means the gag has not fired.
 */
public final class GagState {
    /** The state of the running session. */
    public static final GagState SESSION = new GagState();

    /** Ascy sticks in a screen corner for 1.5 s. */
    public long stickyAt = -1;
    /** The Matrix rain turns red for 3 s. */
    public long matrixAt = -1;
    /** The synthwave sun sets and rises again. */
    public long sunAt = -1;
    /** A Sakura wind gust, 2 s. */
    public long windAt = -1;
    /** Two chevrons fall into the logo, 2.4 s. */
    public long logoAt = -1;
    /** Ascy waves back, 2 s. */
    public long waveAt = -1;
    /** Direction and strength of the last gust in pixels. */
    public float windX, windY;

    /** Length of the sunset effect: 2.5 s down, 4 s below the horizon, 2.5 s up. */
    static final long SUN_DOWN = 2500, SUN_HOLD = 4000;
    /** Minutes of Kaffee mood until the cup is empty. */
    static final long COFFEE_MS = 5 * 60_000L;
    /** A gust needs a mouse speed above this many pixels per millisecond. */
    static final float GUST_SPEED = 2.5f;

    /**
     * True between open and close; it keeps repeated open calls from moving coffeeSince.
     */
    private boolean open;
    /**
     * Start of the current unbroken Kaffee stretch, -1 while none is running.
     */
    private long coffeeSince = -1;
    /**
     * Only ever set to true, so the cup empties at most once per instance.
     */
    private boolean coffeeEmpty;
    /**
     * Epoch time before which stick refuses; it starts at 0, so the first call with a non-negative
     * time always sticks.
     */
    private long stickCooldownUntil;
    /**
     * Time of the last sun click, -1 when no run is under way.
     */
    private long sunClickAt = -1;
    /**
     * Clicks counted in the current sun run.
     */
    private int sunClicks;
    /**
     * Round whose glow is tracked, and when its glow started (-1 for none).
     */
    private long perfectRound = -1, perfectAt = -1;
    /**
     * Whether the glow already fired for perfectRound; it is cleared whenever the round changes.
     */
    private boolean perfectSeen;

    /**
     * The menu is shown from {@code now}. Repeated calls while it stays open (a resize, the first
     * opening) change nothing.
     */
    public void open(long now) {
        // While the menu stays open the coffee stretch keeps its first start time.
        if (open) return;
        open = true;
        coffeeSince = now;
    }

    /** The menu closed: the unbroken coffee time and a half-done sun click run start over. */
    public void close() {
        open = false;
        coffeeSince = -1;
        sunClicks = 0;
        sunClickAt = -1;
    }

    /** True while a gag started at {@code at} is within its {@code duration}. */
    public static boolean active(long at, long duration, long now) {
        // Half-open window [at, at + duration); at = -1 means never fired, and a time before at
        // counts as inactive.
        return at >= 0 && now >= at && now - at < duration;
    }

    /**
     * How far the sun has sunk, 0 (normal) to 1 (fully below the horizon). It eases down, stays
     * below and eases back up; outside the effect it is 0.
     */
    public static float sunset(long sunAt, long now) {
        // The sun is normal when the gag never fired or before its start.
        if (sunAt < 0 || now < sunAt) return 0f;
        long t = now - sunAt;
        float f;
        // The whole effect lasts 9 s, after which 0 is returned. Example: 1250 ms in gives f = 0.5
        // and smoothstep 0.5; 500 ms in gives f = 0.2 and 0.04·2.6 = 0.104, slower than linear at
        // the start.
        if (t < SUN_DOWN) f = t / (float) SUN_DOWN;
        else if (t < SUN_DOWN + SUN_HOLD) f = 1f;
        else if (t < 2 * SUN_DOWN + SUN_HOLD) f = 1f - (t - SUN_DOWN - SUN_HOLD) / (float) SUN_DOWN;
        else return 0f;
        // smoothstep, so the sun starts and stops softly
        return f * f * (3 - 2 * f);
    }

    /**
     * Search text typed in the menu. A greeting makes Ascy wave; in the Matrix mood the red pill
     * turns the rain red. Returns true when a gag fired on this call.
     */
    public boolean search(String text, String mood, long now) {
        // Null counts as empty; trimming and ROOT lower case make " Red Pill" match "red pill".
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return false;
        // The mood name is compared case-sensitively. While the 3 s rain run is active the same
        // text falls through to the greeting check and returns false.
        if ("Matrix".equals(mood) && (q.equals("rote pille") || q.equals("red pill")) && !active(matrixAt, 3000, now)) {
            matrixAt = now;
            return true;
        }
        if ((q.equals("hallo ascy") || q.equals("hello ascy") || q.equals("hi ascy")) && !active(waveAt, 2000, now)) {
            waveAt = now;
            return true;
        }
        return false;
    }

    /** Mouse movement in the Sakura mood; a fast sweep starts a gust in its direction. */
    public void wind(float dx, float dy, long dt, long now) {
        // A dt of 0 or less would divide by zero or flip the speed's sign, so it is ignored; a
        // running gust is never replaced.
        if (dt <= 0 || active(windAt, 2000, now)) return;
        // Example: a sweep of 30 px right and 40 px down in 10 ms is 50/10 = 5 px/ms, above 2.5,
        // so a gust fires with windX 15 and windY 20.
        float speed = (float) Math.hypot(dx, dy) / dt;
        if (speed < GUST_SPEED) return;
        windAt = now;
        // The gust follows the sweep, at most 24 px on each axis.
        windX = Math.max(-24f, Math.min(24f, dx * 0.5f));
        windY = Math.max(-24f, Math.min(24f, dy * 0.5f));
    }

    /**
     * Called every frame with whether the Kaffee mood is shown. After five unbroken minutes the
     * cup is empty; true is returned once, at that moment.
     */
    public boolean coffee(boolean kaffee, long now) {
        // Leaving the mood breaks the stretch; the next frame with the mood shown starts counting
        // again.
        if (!kaffee) {
            coffeeSince = -1;
            return false;
        }
        // Starts the count when the mood appears after a break or a close, not only at open.
        if (coffeeSince < 0) coffeeSince = now;
        // Example: shown since 10 000, at 310 000 the gap is 300 000 = COFFEE_MS, so that frame
        // returns true and every later one false.
        if (coffeeEmpty || now - coffeeSince < COFFEE_MS) return false;
        coffeeEmpty = true;
        return true;
    }

    /** Whether the coffee ran out in this session. */
    public boolean coffeeAtTriggered() {
        return coffeeEmpty;
    }

    /** Ascy dragged into a corner sticks there; at most once every 10 s. */
    public boolean stick(long now) {
        // Example: a stick at 5 000 blocks until 15 000; a call at 14 999 is refused and leaves
        // stickyAt unchanged.
        if (now < stickCooldownUntil) return false;
        stickyAt = now;
        stickCooldownUntil = now + 10_000;
        return true;
    }

    /** Three clicks on the sun within 1.5 s make it set. */
    public boolean sunClick(long now) {
        // Clicks during the 9 s sunset are ignored and don't count toward the next run.
        if (sunset(sunAt, now) > 0f) return false;
        // The gap is measured to the previous click, not the first one, so clicks at 0, 1.4 s and
        // 2.8 s still set the sun; a slower click starts a new run at 1.
        sunClicks = sunClickAt >= 0 && now - sunClickAt < 1500 ? sunClicks + 1 : 1;
        sunClickAt = now;
        if (sunClicks < 3) return false;
        // The next sunset needs three fresh clicks.
        sunClicks = 0;
        sunAt = now;
        return true;
    }

    /** A click on the logo drops the chevrons, unless they are still falling. */
    public void logoClick(long now) {
        // Clicks during the 2.4 s fall are dropped instead of restarting it.
        if (!active(logoAt, 2400, now)) logoAt = now;
    }

    /**
     * Shown round in the round centre. The first time a perfect win is shown in this session its
     * view glows; {@code muted} or {@code simulated} rounds never glow.
     */
    public void perfect(long round, boolean perfectWin, boolean muted, boolean simulated, long now) {
        // Any change of round, including back to an earlier one, clears the glow state, so that
        // round can glow once.
        if (round != perfectRound) {
            perfectRound = round;
            perfectAt = -1;
            perfectSeen = false;
        }
        // Muted or simulated showings return before perfectSeen is set, so a later plain showing
        // of the same round can still glow.
        if (!perfectWin || muted || simulated || perfectSeen) return;
        perfectSeen = true;
        perfectAt = now;
    }

    /** Whether the perfect-win glow of that round is showing (3 s after it was first shown). */
    public boolean perfectVisible(long round, long now) {
        // A glow belongs to one round; asking about any other round answers false even inside the
        // 3 s.
        return round == perfectRound && active(perfectAt, 3000, now);
    }
}
