/*
 * Checks the messages array of a friend-chat response in full and returns that same array,
 * throwing IllegalArgumentException at the first violation, so a caller receives either a fully
 * valid batch or nothing.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FriendChatHistory {
    private FriendChatHistory() {}

    public static JsonArray read(final JsonObject response) {
        if (response == null || !response.has("messages")
                || !response.get("messages").isJsonArray()) {
            throw new IllegalArgumentException("Chat history");
        }
        final JsonArray rows = response.getAsJsonArray("messages");
        // At most 200 rows are accepted; an empty array passes and is returned as is.
        if (rows.size() > 200) throw new IllegalArgumentException("Chat history size");
        final Set<String> ids = new HashSet<>();
        // Validate every message before accepting the batch.
        for (final JsonElement value : rows) {
            if (!value.isJsonObject()) throw new IllegalArgumentException("Chat message");
            final JsonObject row = value.getAsJsonObject();
            final String id = text(row, "id");
            final String sender = text(row, "from");
            final String name = text(row, "name");
            final String body = text(row, "text");
            final String reply = text(row, "reply");
            // id and from must be 32 lowercase hex characters, with ids unique within the batch;
            // name is 1 to 16 letters, digits or underscores; text is 1 to 500 characters with no
            // section sign and no control characters; reply is empty or a 32-hex id.
            if (!id.matches("[a-f0-9]{32}") || !ids.add(id)
                    || !sender.matches("[a-f0-9]{32}")
                    || !name.matches("[A-Za-z0-9_]{1,16}") || body.isEmpty()
                    || body.length() > 500 || body.indexOf(0x00a7) >= 0
                    || body.chars().anyMatch(Character::isISOControl)
                    || !(reply.isEmpty() || reply.matches("[a-f0-9]{32}"))) {
                throw new IllegalArgumentException("Chat message fields");
            }
            // reactions must be present as an object with at most two entries.
            if (!row.has("reactions") || !row.get("reactions").isJsonObject()
                    || row.getAsJsonObject("reactions").entrySet().size() > 2) {
                throw new IllegalArgumentException("Chat reactions");
            }
            for (final Map.Entry<String, JsonElement> reaction
                    : row.getAsJsonObject("reactions").entrySet()) {
                // Each reaction is keyed by a 32-hex id and its value must read as one of the six
                // listed names; a number value reads as digits and is therefore rejected.
                if (!reaction.getKey().matches("[a-f0-9]{32}")
                        || !reaction.getValue().isJsonPrimitive()
                        || !Arrays.asList("like", "love", "haha", "wow", "sad", "fire")
                        .contains(reaction.getValue().getAsString())) {
                    throw new IllegalArgumentException("Chat reaction fields");
                }
            }
        }
        return rows;
    }

    /**
     * Returns a required string field; a missing key, a JSON null, an object, an array, a number
     * or a boolean is rejected.
     */
    private static String text(final JsonObject row, final String key) {
        if (!row.has(key) || !row.get(key).isJsonPrimitive()
                || !row.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException("Chat text");
        }
        return row.get(key).getAsString();
    }
}
