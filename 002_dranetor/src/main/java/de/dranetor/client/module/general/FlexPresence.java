/*
 * Tracks one remote presence entry read from JSON. accept validates the fields and applies only
 * newer serials, storing a catalog index, action, variant and start times back-dated from ages
 * reported in milliseconds. clear resets the entry, and age and actionAge turn the stored start
 * times into seconds.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class FlexPresence {
    int index = -1;
    int serial = -1;
    int action;
    int variant;
    int heard = -1;
    long started;
    long actionStarted;

    /**
     * received must use the same nanosecond clock as the later now arguments. Any field
     * SharedLook.integer returns as negative marks the entry invalid. An older serial is ignored,
     * an empty id hides the entry but still records its serial, and a repeated serial keeps the
     * current state.
     */
    void accept(JsonObject raw, long received) {
        int next = SharedLook.integer(raw, "serial", -1, 0, Integer.MAX_VALUE);
        if (next < 0) {
            index = -1;
            return;
        }
        if (next < serial) return;
        JsonElement value = raw.get("id");
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            index = -1;
            return;
        }
        String id = value.getAsString();
        int chosen = FlexCatalog.index(id);
        int age = SharedLook.integer(raw, "age", -1, 0, 600000);
        int actionAge = SharedLook.integer(raw, "actionAge", -1, 0, 600000);
        int kind = SharedLook.integer(raw, "action", -1, 0, 2);
        int v = SharedLook.integer(raw, "variant", -1, 0, 255);
        if (id.isEmpty()) {
            index = -1;
            serial = next;
            return;
        }
        if (chosen < 0 || age < 0 || actionAge < 0 || kind < 0 || v < 0) {
            index = -1;
            return;
        }
        if (next == serial) return;
        serial = next;
        index = chosen;
        action = kind;
        variant = v;
        // An age of 1500 puts started 1,500,000,000 ns before received, so age(received) returns
        // 1.5.
        started = received - age * 1_000_000L;
        actionStarted = received - actionAge * 1_000_000L;
    }

    void clear() {
        index = -1;
        serial = -1;
    }

    float age(long now) {
        return Math.max(0F, (now - started) / 1_000_000_000F);
    }

    float actionAge(long now) {
        return Math.max(0F, (now - actionStarted) / 1_000_000_000F);
    }
}
