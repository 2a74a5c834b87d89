package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pulls a profile name out of a Base64 JSON texture value when it differs from the shown name.
 * Every rejection or failure returns null.
 */
final class NickSkinHint {
    /**
     * Built once when the class loads. A missing or rejected resource leaves it empty, so nothing
     * is excluded.
     */
    private static final Set<String> PRESET_PROFILES = readPresets();

    static String parse(String value, String visibleName) {
        // Null or oversized input is rejected before any decoding.
        if (value == null || value.length() > 32768) return null;
        try {
            // Bad Base64, non-object JSON or a missing field throws a RuntimeException, which is
            // caught below and gives null.
            JsonObject root = new JsonParser().parse(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8)).getAsJsonObject();
            String name = root.get("profileName").getAsString();
            String uuid = root.get("profileId").getAsString().replace("-", "");
            // After dashes are stripped the id must be 32 hex digits, with 4 at position 13 and 8,
            // 9, a or b at position 17. A name equal to the shown one gives null.
            if (!name.matches("[A-Za-z0-9_]{1,16}") || name.equalsIgnoreCase(visibleName)
                    || !uuid.matches("[0-9a-fA-F]{12}4[0-9a-fA-F]{3}[89abAB][0-9a-fA-F]{15}")) return null;
            // Entries are stored lower-case, so both keys are lowered before lookup.
            if (PRESET_PROFILES.contains(name.toLowerCase(Locale.ROOT)) || PRESET_PROFILES.contains(uuid.toLowerCase(Locale.ROOT))) return null;
            return root.has("textures") && root.getAsJsonObject("textures").has("SKIN") ? name : null;
        } catch (RuntimeException invalid) { return null; }
    }

    private static Set<String> readPresets() {
        try (InputStream input = NickSkinHint.class.getResourceAsStream("/assets/bwclient/nick-skin-exclusions.json")) {
            if (input == null) return Collections.emptySet();
            Set<String> names = new HashSet<>();
            for (JsonElement element : new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray()) {
                String value = element.getAsString();
                // One malformed entry discards the whole list, not just that entry.
                if (!value.matches("[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{32}")) return Collections.emptySet();
                names.add(value.toLowerCase(Locale.ROOT));
                // More than 256 distinct entries also empties the set.
                if (names.size() > 256) return Collections.emptySet();
            }
            return Collections.unmodifiableSet(names);
        } catch (IOException | RuntimeException invalid) { return Collections.emptySet(); }
    }
}
