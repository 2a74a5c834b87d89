/*
 * Keeps the camera keyframes of one replay in sync with a JSON file through a JsonStore. The
 * constructor loads the stored keys into path. add() and remove() change path first and then call
 * save(), which writes the whole key list. If that write fails, load() rebuilds path from the
 * store's snapshot, so memory and file agree again. validate() is handed to the store as the shape
 * check for the document.
 */
package de.dranetor.modern.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.module.general.CameraPath;
import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The camera keys of one replay, kept beside it in "<id>.camera.json" as arrays of t, x, y, z,
 * yaw, pitch, roll, fov. Every change is saved at once; an unreadable file is never overwritten.
 */
public final class CameraTrack {
    /** Two keys closer than this many milliseconds are one key. */
    private static final double SAME_TIME = 50;
    private static final int MAX_KEYS = 256;
    public final CameraPath path = new CameraPath();
    private final JsonStore store;
    private final long duration;

    public CameraTrack(Path file, long durationMs) {
        duration = durationMs;
        // The validator is given to the store alongside the file, so the check runs before the
        // content is used.
        store = new JsonStore(file, CameraTrack::validate, 256 * 1024);
        load();
    }

    private static void validate(JsonObject root) {
        // A missing keys member passes and means no keys. A present one must be an array of at
        // most 256 entries.
        if (root.has("keys") && (!root.get("keys").isJsonArray() || root.getAsJsonArray("keys").size() > MAX_KEYS))
            throw new IllegalArgumentException("Kamerapunkte");
        for (JsonElement key : root.has("keys") ? root.getAsJsonArray("keys") : new JsonArray()) {
            // Each key needs exactly eight numbers, matching the t, x, y, z, yaw, pitch, roll, fov
            // order that load() reads by index.
            if (!key.isJsonArray() || key.getAsJsonArray().size() != 8) throw new IllegalArgumentException("Kamerapunkt");
            for (JsonElement value : key.getAsJsonArray())
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Double.isFinite(value.getAsDouble()))
                    throw new IllegalArgumentException("Kamerapunkt");
        }
    }

    /**
     * Clearing first makes load() a full reset, which is how save() undoes an unsaved change.
     */
    private void load() {
        path.clear();
        // load() reads by index and converts with getAsDouble, so it depends on the snapshot
        // having the shape that validate() checks.
        for (JsonElement key : store.snapshot().has("keys") ? store.snapshot().getAsJsonArray("keys") : new JsonArray()) {
            JsonArray k = key.getAsJsonArray();
            path.add(k.get(0).getAsDouble(), k.get(1).getAsDouble(), k.get(2).getAsDouble(), k.get(3).getAsDouble(),
                k.get(4).getAsDouble(), k.get(5).getAsDouble(), k.get(6).getAsDouble(), k.get(7).getAsDouble(), SAME_TIME);
        }
    }

    public boolean writable() { return store.writable(); }

    public void add(long t, double x, double y, double z, float yaw, float pitch, float roll, int fov) throws IOException {
        // One sum tests all three coordinates: a NaN or infinite value in any of them makes x + y
        // + z non-finite.
        if (t < 0 || t > duration || !Double.isFinite(x + y + z)) throw new IOException("Kamerapunkt außerhalb des Replays");
        // The same 256 limit as validate(), so a saved path is always one validate() accepts.
        if (path.size() >= MAX_KEYS) throw new IOException("Höchstens " + MAX_KEYS + " Kamerapunkte");
        // The key is added before saving, so save() writes it, and a failed save removes it again
        // through load().
        path.add(t, x, y, z, yaw, pitch, roll, fov, SAME_TIME);
        save();
    }

    public void remove(int index) throws IOException {
        path.remove(index);
        save();
    }

    /** On a failed save the path goes back to what the file holds. */
    private void save() throws IOException {
        JsonArray keys = new JsonArray();
        // Every key is written as the full double array held by path, in path's order.
        for (double[] key : path.keys) {
            JsonArray k = new JsonArray();
            for (double value : key) k.add(value);
            keys.add(k);
        }
        try { store.update(root -> root.add("keys", keys)); }
        catch (IOException | RuntimeException e) { load(); throw e instanceof IOException io ? io : new IOException("Kamerapunkte nicht gespeichert", e); }
    }
}
