/*
 * Keeps named cosmetic outfits as JSON objects in one outfits.json file, loading it once in the
 * constructor and rewriting the whole file on each change. save and delete build a deep copy of
 * the in-memory object, change it and hand it to write, which swaps the in-memory copy only after
 * the file move has succeeded. Outfits travel as pretty-printed text or .bwoutfit files, and
 * validate guards both save and import. If the file fails to load, the store is read-only for the
 * session.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

public final class OutfitStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    /**
     * Maps outfit name to outfit object; stays empty when the file is missing or could not be
     * parsed.
     */
    private JsonObject outfits = new JsonObject();
    /**
     * Cleared when loading fails; write then refuses, so a file that could not be read is never
     * overwritten with the empty map.
     */
    private boolean writable = true;

    public OutfitStore(Path directory) {
        this.file = directory.resolve("outfits.json");
        if (!Files.exists(file)) return;
        try {
            // Malformed JSON or a non-object root throws a runtime exception, which the catch
            // handles the same way as a read error.
            outfits = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            writable = false;
        }
    }

    public boolean writable() { return writable; }
    /**
     * Returns an immutable copy of the current names, so callers can keep iterating while save or
     * delete replaces the map.
     */
    public List<String> names() { return List.copyOf(outfits.keySet()); }
    public JsonObject get(String name) {
        // Hands out a deep copy so callers can edit the result without touching stored data;
        // missing names and non-object entries give null.
        return outfits.has(name) && outfits.get(name).isJsonObject() ? outfits.getAsJsonObject(name).deepCopy() : null;
    }

    public String save(String name, JsonObject outfit) throws IOException {
        name = name.strip();
        if (name.isEmpty()) {
            // A blank name takes the first free number: with "Outfit 1" and "Outfit 2" stored, the
            // new name is "Outfit 3".
            int number = 1;
            while (outfits.has("Outfit " + number)) ++number;
            name = "Outfit " + number;
        }
        if (name.length() > 64 || name.chars().anyMatch(Character::isISOControl)) throw new IOException("Ungültiger Outfit-Name");
        validate(outfit);
        // Changes go into a copy so a failed write leaves the in-memory outfits untouched.
        JsonObject next = outfits.deepCopy();
        // JsonObject.add replaces an entry with the same key, so saving under an existing name
        // overwrites that outfit.
        next.add(name, outfit.deepCopy());
        write(next);
        return name;
    }

    public void delete(String name) throws IOException {
        JsonObject next = outfits.deepCopy();
        // Deleting an unknown name still rewrites the file with unchanged content.
        next.remove(name);
        write(next);
    }

    public String exportText(String name) throws IOException {
        JsonObject outfit = get(name);
        if (outfit == null) throw new IOException("Outfit fehlt");
        // The name is added only to the exported copy; importText reads it back as the suggested
        // name.
        outfit.addProperty("name", name);
        return GSON.toJson(outfit);
    }

    public String importText(String text) throws IOException {
        if (text.length() > 65_536) throw new IOException("Outfit ist zu groß");
        try {
            JsonObject imported = JsonParser.parseString(text).getAsJsonObject();
            validate(imported);
            // Both sides are compared with "name" removed, so re-importing an exported outfit
            // returns its existing name instead of storing a duplicate.
            for (String existing : names()) {
                JsonObject old = get(existing);
                old.remove("name");
                JsonObject incoming = imported.deepCopy();
                incoming.remove("name");
                if (old.equals(incoming)) return existing;
            }
            // Picks the first unused name: with "Import" and "Import 2" taken, the result is
            // "Import 3".
            String base = imported.has("name") ? imported.get("name").getAsString().strip() : "Import";
            if (base.isEmpty()) base = "Import";
            String name = base;
            int number = 2;
            while (outfits.has(name)) name = base + " " + number++;
            return save(name, imported);
        } catch (RuntimeException e) {
            throw new IOException("Kein gültiges Ascend-Outfit", e);
        }
    }

    /**
     * Writes a shareable copy into the outfit-share folder next to outfits.json.
     */
    public Path exportFile(String name) throws IOException {
        String json = exportText(name);
        Path directory = file.getParent().resolve("outfit-share");
        Files.createDirectories(directory);
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // e.g. "Mein Outfit!" gives "Mein_Outfit_".
        String clean = name.replaceAll("[^\\p{L}\\p{N}_-]", "_");
        if (clean.isBlank()) clean = "Outfit";
        if (clean.length() > 64) clean = clean.substring(0, 64);
        // CREATE_NEW fails when the file exists, so earlier exports are kept and the next suffix
        // is tried: name.bwoutfit, then name_1.bwoutfit, up to name_999.
        for (int number = 0; number < 1_000; ++number) {
            Path target = directory.resolve(clean + (number == 0 ? "" : "_" + number) + ".bwoutfit");
            try {
                Files.writeString(target, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                return target;
            } catch (FileAlreadyExistsException ignored) {}
        }
        throw new IOException("Zu viele Exporte mit diesem Namen");
    }

    public static void validate(JsonObject outfit) throws IOException {
        // getAsString can throw a runtime exception for a non-string format value, which
        // importText converts to an IOException.
        if (!outfit.has("format") || !"bwclient-outfit-1".equals(outfit.get("format").getAsString()) || !outfit.has("slots") || !outfit.get("slots").isJsonObject()) {
            throw new IOException("Unbekanntes Outfit-Format");
        }
        // Slots must form an object of at most 100 string values of up to 200 characters each;
        // colors and models are optional but limited when present.
        if (outfit.getAsJsonObject("slots").size() > 100) throw new IOException("Zu viele Outfit-Felder");
        for (Map.Entry<String, JsonElement> slot : outfit.getAsJsonObject("slots").entrySet()) {
            if (!slot.getValue().isJsonPrimitive() || !slot.getValue().getAsJsonPrimitive().isString() || slot.getValue().getAsString().length() > 200) {
                throw new IOException("Ungültiger Slot");
            }
        }
        if (outfit.has("colors") && (!outfit.get("colors").isJsonPrimitive() || !outfit.get("colors").getAsJsonPrimitive().isString()
                || outfit.get("colors").getAsString().length() > 500)) throw new IOException("Ungültige Farben");
        if (outfit.has("models")) {
            if (!outfit.get("models").isJsonArray() || outfit.getAsJsonArray("models").size() > 100) throw new IOException("Ungültige Modelle");
            for (JsonElement model : outfit.getAsJsonArray("models")) {
                if (!model.isJsonPrimitive() || !model.getAsJsonPrimitive().isString() || model.getAsString().length() > 200) {
                    throw new IOException("Ungültiges Modell");
                }
            }
        }
    }

    private void write(JsonObject next) throws IOException {
        if (!writable) throw new IOException("outfits.json ist beschädigt; Original bleibt erhalten");
        Files.createDirectories(file.getParent());
        // The temp file sits in the target directory so the move stays on one file system and can
        // replace the file atomically where supported.
        Path temp = Files.createTempFile(file.getParent(), "outfits-", ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(next), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Without atomic move support the file is still replaced, just not in one step.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Assigned only after the move, so any earlier exception leaves the in-memory state
            // matching the old file.
            outfits = next;
        } finally {
            // After a successful move the temp path no longer exists; after a failure this removes
            // the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
