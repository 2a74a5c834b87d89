/*
 * Keeps one JSON object in memory and mirrors it to a file, with a byte limit and a
 * caller-supplied validator that rejects documents by throwing. The constructor loads and
 * validates any existing file; if that fails, the store starts empty and refuses every later
 * write, so the unreadable file stays as it was. `update` and `importLegacy` both build a new
 * document, validate it, write it through a temporary file and an atomic move where possible, and
 * only then replace `data`. Instance methods are synchronized and share `data` and `writable`. The
 * static helpers read typed values with fallbacks and are usable on any `JsonObject`.
 */
package de.dranetor.modern.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.Consumer;

/** Atomic, size-limited JSON document store that never overwrites unreadable user data. */
public final class JsonStore {
    /**
     * Pretty-printing Gson shared by all instances and used only for writing.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final int maxBytes;
    /**
     * Runs on load, on the copy inside `update` and on imported documents; any `RuntimeException`
     * it throws rejects the document.
     */
    private final java.util.function.Consumer<JsonObject> validate;
    /**
     * The last document that was loaded or written; it is replaced only after a successful write.
     */
    private JsonObject data = new JsonObject();
    /**
     * Becomes false only in the constructor and never returns to true for this object.
     */
    private boolean writable = true;

    public JsonStore(Path file, java.util.function.Consumer<JsonObject> validate) {
        // The default limit is 2 × 1024 × 1024 = 2,097,152 bytes.
        this(file, validate, 2 * 1024 * 1024);
    }

    public JsonStore(Path file, java.util.function.Consumer<JsonObject> validate, int maxBytes) {
        // Allowed limits run from 1 byte to 16 × 1024 × 1024 = 16,777,216 bytes.
        if (maxBytes < 1 || maxBytes > 16 * 1024 * 1024) throw new IllegalArgumentException("Datengrößenlimit");
        this.file = file;
        this.validate = validate;
        this.maxBytes = maxBytes;
        // With no file, the store stays empty and writable, and the first write creates the file.
        if (Files.exists(file)) {
            // Read errors, an oversized file, a non-object root and validator rejection all land
            // in the catch.
            try { data = parse(bytes(file, maxBytes)); validate.accept(data); }
            catch (IOException | RuntimeException e) { data = new JsonObject(); writable = false; }
        }
    }

    public synchronized boolean writable() { return writable; }
    /**
     * Returns a deep copy, so callers cannot change stored state except through `update`.
     */
    public synchronized JsonObject snapshot() { return data.deepCopy(); }
    public synchronized boolean bool(String key) { return bool(data, key); }
    public synchronized String text(String key, String fallback) { return text(data, key, fallback); }
    /**
     * A missing or non-object value yields a fresh empty object.
     */
    public synchronized JsonObject object(String key) { return object(data, key).deepCopy(); }

    public synchronized void update(java.util.function.Consumer<JsonObject> operation) throws IOException {
        if (!writable) throw new IOException(file.getFileName() + " ist nicht lesbar; Original bleibt erhalten");
        // The operation edits a copy, so if it or the validator throws, `data` and the file are
        // untouched.
        JsonObject copy = data.deepCopy();
        operation.accept(copy);
        validate.accept(copy);
        // An operation that changes nothing causes no disk write.
        if (copy.equals(data)) return;
        write(copy);
        // Assigned after `write`, so a failed write leaves the previous state in memory.
        data = copy;
    }

    public synchronized boolean importLegacy(Path source) throws IOException {
        if (!writable) throw new IOException("Beschädigte Zieldatei bleibt erhalten");
        // Compared only when the target exists; importing a file onto itself is refused.
        if (Files.exists(file) && Files.isSameFile(file, source)) throw new IOException("Quell- und Zieldatei sind gleich");
        // The source uses the fixed 2 MiB limit, not this store's `maxBytes`.
        byte[] raw = bytes(source);
        JsonObject imported = parse(raw);
        validate.accept(imported);
        // The hash covers the raw bytes. Importing the same unchanged file a second time matches
        // the stored `modernImportHash` and returns false without writing.
        String hash = HexFormat.of().formatHex(sha(raw));
        if (hash.equals(text(data, "modernImportHash", ""))) return false;
        // Saves the current file under a name ending in `System.nanoTime()` before it is replaced,
        // because the import discards all existing content.
        if (Files.exists(file)) Files.copy(file, file.resolveSibling(file.getFileName() + ".before-import-" + System.nanoTime() + ".json"));
        // The hash is added after validation and is stored in the document for the next
        // comparison.
        imported.addProperty("modernImportHash", hash);
        write(imported);
        data = imported;
        return true;
    }

    /**
     * Reads without any validator, under the default 2 MiB limit.
     */
    public static JsonObject read(Path file) throws IOException { return parse(bytes(file)); }
    private static byte[] bytes(Path file) throws IOException { return bytes(file, 2 * 1024 * 1024); }
    /**
     * Reads at most one byte past the limit, so an oversized file is detected without loading all
     * of it. For example, with a limit of 10 and an 11-byte file, `readNBytes(11)` returns 11
     * bytes, which is more than 10, so the method throws.
     */
    private static byte[] bytes(Path file, int maxBytes) throws IOException { try (InputStream input = Files.newInputStream(file)) { byte[] bytes = input.readNBytes(maxBytes + 1); if (bytes.length > maxBytes) throw new IOException("Datendatei ist zu groß"); return bytes; } }
    /**
     * Syntax errors and a non-object root, where `getAsJsonObject` throws, both become one
     * `IOException`.
     */
    private static JsonObject parse(byte[] bytes) throws IOException { try { return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException e) { throw new IOException("Ungültige JSON-Datei", e); } }

    private void write(JsonObject copy) throws IOException {
        // The serialized size is checked before anything touches the disk.
        byte[] bytes = JSON.toJson(copy).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) throw new IOException("Datendatei ist zu groß");
        Files.createDirectories(file.getParent());
        // The temporary file sits in the target directory, so the move stays on one file store and
        // can replace the target atomically.
        Path temp = Files.createTempFile(file.getParent(), "ascend-", ".tmp");
        // Falls back to a plain replace when the file system cannot move atomically. The `finally`
        // block removes the temporary file if the write or the move failed.
        try { Files.write(temp, bytes); try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); } }
        finally { Files.deleteIfExists(temp); }
    }

    /**
     * Returns the live child when present; the empty fallback is detached, so writes to it never
     * reach `root`.
     */
    public static JsonObject object(JsonObject root, String key) { return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject(); }
    /**
     * Adds an empty object only when the key is absent, then returns the child stored under it.
     */
    public static JsonObject ensure(JsonObject root, String key) { if (!root.has(key)) root.add(key, new JsonObject()); return root.getAsJsonObject(key); }
    public static String text(JsonObject root, String key, String fallback) { JsonElement value = root.get(key); return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : fallback; }
    /**
     * A non-primitive value makes `getAsJsonPrimitive` throw, which falls back. NaN and infinite
     * values also give the fallback.
     */
    public static double number(JsonObject root, String key, double fallback) { try { JsonPrimitive value = root.getAsJsonPrimitive(key); double n = value != null && value.isNumber() ? value.getAsDouble() : fallback; return Double.isFinite(n) ? n : fallback; } catch (RuntimeException e) { return fallback; } }
    /**
     * Accepts only whole numbers in [min, max]. For example, with min 1 and max 5, the value 3.5
     * or 7 returns the fallback.
     */
    public static int integer(JsonObject root, String key, int fallback, int min, int max) { double n = number(root, key, fallback); return n >= min && n <= max && n == Math.rint(n) ? (int) n : fallback; }
    /**
     * True only for a real JSON `true`; the string "true" gives false.
     */
    public static boolean bool(JsonObject root, String key) { JsonElement value = root.get(key); return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean(); }
    /**
     * Absent keys pass; only a present value that is not an object is rejected.
     */
    public static void requireObject(JsonObject root, String... keys) { for (String key : keys) if (root.has(key) && !root.get(key).isJsonObject()) throw new IllegalArgumentException("Ungültiger Datenblock: " + key); }

    /**
     * Records a receipt once in a bounded array and returns false if the receipt is already
     * listed.
     */
    public static boolean claim(JsonObject root, String key, String receipt, int maximum) {
        // Receipts must be 32 to 36 characters made of lowercase hex digits and hyphens.
        if (!receipt.matches("[a-f0-9-]{32,36}")) throw new IllegalArgumentException("Receipt");
        // A missing value, or one that is not an array, counts as an empty list and is
        // overwritten.
        JsonArray list = root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
        for (JsonElement e : list) if (e.isJsonPrimitive() && receipt.equals(e.getAsString())) return false;
        JsonArray next = new JsonArray();
        // Keeps the newest `maximum - 1` entries and then appends the receipt. For example, with
        // maximum 3 and [a,b,c,d], the start index is max(0, 4-3+1) = 2, giving [c,d,receipt].
        for (int i = Math.max(0, list.size() - maximum + 1); i < list.size(); i++) next.add(list.get(i));
        next.add(receipt);
        root.add(key, next);
        return true;
    }

    public static byte[] sha(byte[] data) {
        // Every Java platform must provide SHA-256, so a missing algorithm is treated as
        // impossible.
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
}
