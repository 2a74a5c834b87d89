/*
 * Keeps one sharing-consent state per player and server in a JSON file, under the key uuid@server.
 * The file is parsed once into a cache, and writes then change that cache in place. choose()
 * records the user's wish as a pending state. acknowledge() applies the server's answer to it.
 * write() saves the whole object atomically and undoes the change in memory if saving fails.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.IOException;

/** Weekly sharing consent per player and server, kept in a JSON file; pending choices await the server's answer. */
final class WeeklyConsent {
    private final File file;
    /**
     * Parsed file contents. Only the synchronized methods touch it.
     */
    private JsonObject cached;

    WeeklyConsent(File file) {
        this.file = file;
    }

    enum Choice {
        UNSET, ALLOW_PENDING, ALLOWED, WITHDRAW_PENDING;

        /**
         * A pending allow already counts as sharing, but a pending withdrawal does not.
         */
        boolean shares() {
            return this == ALLOW_PENDING || this == ALLOWED;
        }
    }

    private JsonObject read() throws IOException {
        if (cached != null) return cached;
        try {
            cached = file.isFile()
                    ? new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject()
                    : new JsonObject();
            return cached;
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid weekly consent file", malformed);
        }
    }

    private static String key(String server, String uuid) {
        // Trailing slashes are dropped, so a server string with one or more final "/" gives the
        // same key as one without.
        return uuid + "@" + server.replaceFirst("/+$", "");
    }

    private static Choice choice(JsonObject saved, String key) {
        JsonElement value = saved.get(key);
        // A missing entry, a non-primitive value or an unknown name all read as UNSET, so an
        // edited file never throws here.
        if (value == null || !value.isJsonPrimitive()) return Choice.UNSET;
        try {return Choice.valueOf(value.getAsString());} catch (IllegalArgumentException unknown) {return Choice.UNSET;}
    }

    synchronized Choice get(String server, String uuid) throws IOException {
        return choice(read(), key(server, uuid));
    }

    synchronized void choose(String server, String uuid, boolean allowed) throws IOException {
        JsonObject saved = read();
        String key = key(server, uuid);
        Choice old = choice(saved, key);
        // Only a change in sharing writes anything. Allowing while ALLOW_PENDING or ALLOWED does
        // nothing, and so does withdrawing while UNSET or WITHDRAW_PENDING.
        if (allowed == old.shares()) return;
        write(saved, key, allowed ? Choice.ALLOW_PENDING : Choice.WITHDRAW_PENDING);
    }

    synchronized void acknowledge(String server, String uuid, Choice sent, boolean accepted) throws IOException {
        if (sent == Choice.UNSET || sent == Choice.ALLOWED && accepted) return;
        JsonObject saved = read();
        String key = key(server, uuid);
        // If the stored choice has moved on since the request was sent, the late answer is
        // ignored.
        if (choice(saved, key) != sent) return;
        if (sent == Choice.WITHDRAW_PENDING && accepted) return; // an accepted withdrawal stays pending
        // An accepted ALLOW_PENDING becomes ALLOWED. A rejected ALLOW_PENDING, WITHDRAW_PENDING or
        // ALLOWED clears the entry to UNSET.
        write(saved, key, sent == Choice.ALLOW_PENDING && accepted ? Choice.ALLOWED : Choice.UNSET);
    }

    private void write(JsonObject saved, String key, Choice next) throws IOException {
        JsonElement previous = saved.get(key);
        // UNSET is stored by removing the key, not by writing its name.
        if (next == Choice.UNSET) saved.remove(key);
        else saved.addProperty(key, next.name());
        try {
            JsonFiles.writeAtomic(file, saved.toString());
        } catch (IOException unavailable) {
            // After a failed write, the cached entry is restored so that memory still matches the
            // file.
            if (previous == null) saved.remove(key);
            else saved.add(key, previous);
            throw unavailable;
        }
    }
}
