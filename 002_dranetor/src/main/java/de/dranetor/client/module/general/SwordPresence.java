/*
 * Keeps the latest remote sword state from JSON snapshots: accept() takes only newer serials and
 * back-dates the start by the reported age, and elapsed() gives seconds since that start until the
 * state passes MAX_AGE_MS and is dropped.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Remote sword state, read from a JSON snapshot. */
final class SwordPresence {

    static final int MAX_AGE_MS = 5000;

    int serial = -1, mode, variant;
    boolean normal;
    long started;

    void accept(JsonObject raw, long received) {
        int next = SharedLook.integer(raw, "serial", -1, 0, Integer.MAX_VALUE);
        if (next < 0) {
            mode = 0;
            return;
        }
        // Older serials are ignored, but an equal serial still reaches the inactive check below,
        // so it can end the state.
        if (next < serial) return;

        int newMode = SharedLook.integer(raw, "mode", -1, 0, 2);
        int newVariant = SharedLook.integer(raw, "variant", -1, 0, 15);
        int age = SharedLook.integer(raw, "age", -1, 0, MAX_AGE_MS);
        // An inactive or incomplete snapshot ends the current state.
        if (newMode <= 0 || newVariant < 0 || age < 0) {
            mode = 0;
            serial = next;
            return;
        }
        // A snapshot with an already accepted serial changes nothing.
        if (next == serial) return;

        JsonElement n = raw.get("normal");
        serial = next;
        mode = newMode;
        variant = newVariant;
        normal = n != null && n.isJsonPrimitive() && n.getAsJsonPrimitive().isBoolean() && n.getAsBoolean();
        // age is in milliseconds and received in nanoseconds: an age of 200 puts started
        // 200,000,000 ns earlier.
        started = received - age * 1_000_000L;
    }

    void clear() {
        serial = -1;
        mode = 0;
    }

    double elapsed(long now) {
        if (mode <= 0) return -1;
        double s = (now - started) / 1_000_000_000d;
        // For example, 5.2 s gives 5200 > 5000, so mode is cleared and -1 returned.
        if (s < 0 || s * 1000 > MAX_AGE_MS) {
            mode = 0;
            return -1;
        }
        return s;
    }
}
