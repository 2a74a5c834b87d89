/*
 * Tracks achievement progress and equipped cosmetic rewards in two JsonStore files and joins them
 * with reward definitions bundled as resources. REWARDS is built once at class load by pairing
 * each reward entry with its achievement definition. report and round raise counters inside an
 * achievements update and then run evaluate, which stamps unlock times for rewards whose condition
 * is met. unlocked, active, equip and capeUnlocked read those snapshots back, and importLegacy
 * copies older files and derives cape unlock flags from other legacy progress files.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RewardStore {
    /**
     * slot comes from the reward's typ, condition is the definition's bedingung text that evaluate
     * parses, and secret mirrors the definition's geheim flag.
     */
    public record Reward(String id, String slot, String name, String description, String condition, boolean secret) {}

    /** Achievement rewards loaded from the bundled definitions; hidden texts are decoded on load. */
    public static final List<Reward> REWARDS = load();

    private final JsonStore achievements;
    private final JsonStore equipped;

    public RewardStore(Path directory) {
        // Each store gets a root check naming the sub-objects its readers expect: vals and
        // unlocked for progress, equip for equipped rewards.
        achievements = new JsonStore(directory.resolve("erfolge.json"), root -> JsonStore.requireObject(root, "vals", "unlocked"));
        equipped = new JsonStore(directory.resolve("belohnungen.json"), root -> JsonStore.requireObject(root, "equip"));
    }

    private static JsonObject resource(String name) throws IOException {
        try (InputStream input = RewardStore.class.getResourceAsStream("/assets/bwclient/erfolge/" + name + ".json")) {
            // A missing resource makes requireNonNull throw, which load does not catch, so class
            // initialization fails.
            return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Base64-decodes the value, reverses the decoded bytes in place by swapping from both ends
     * toward the middle, then reads them as UTF-8.
     */
    private static String reveal(String value) {
        byte[] bytes = Base64.getDecoder().decode(value);
        for (int i = 0, j = bytes.length - 1; i < j; ++i, --j) {
            byte temporary = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = temporary;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Runs during static initialization; an IOException is rethrown unchecked, so a loading error
     * makes the class unusable instead of yielding an empty list.
     */
    private static List<Reward> load() {
        try {
            Map<String, JsonObject> definitions = new LinkedHashMap<>();
            for (JsonElement element : resource("erfolge").getAsJsonArray("erfolge")) {
                JsonObject object = element.getAsJsonObject();
                // Definitions are keyed by id so each reward can find its achievement through its
                // erfolg field; a repeated id keeps the later entry.
                definitions.put(object.get("id").getAsString(), object);
            }
            List<Reward> result = new ArrayList<>();
            for (JsonElement element : resource("belohnungen").getAsJsonArray("belohnungen")) {
                JsonObject reward = element.getAsJsonObject();
                String id = reward.get("erfolg").getAsString();
                JsonObject definition = definitions.get(id);
                // The reward's verdeckt flag governs name and description, while the definition's
                // flag governs only the condition.
                boolean hiddenText = JsonStore.bool(reward, "verdeckt");
                boolean hidden = JsonStore.bool(definition, "verdeckt");
                // Name falls back to the achievement id, and description and condition fall back
                // to empty strings.
                String name = JsonStore.text(reward, "name_de", id);
                String description = JsonStore.text(reward, "beschreibung_de", "");
                String condition = JsonStore.text(definition, "bedingung", "");
                result.add(new Reward(id, reward.get("typ").getAsString(), hiddenText ? reveal(name) : name,
                        hiddenText ? reveal(description) : description, hidden ? reveal(condition) : condition,
                        JsonStore.bool(definition, "geheim")));
            }
            // Immutable, and in the order of the bundled reward list.
            return List.copyOf(result);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean writable() { return achievements.writable() && equipped.writable(); }
    /**
     * evaluate stores the unlock time in milliseconds, so any stamped id is above zero; absent ids
     * default to 0 and count as locked.
     */
    public boolean unlocked(String id) { return JsonStore.number(JsonStore.object(achievements.snapshot(), "unlocked"), id, 0.0) > 0.0; }

    public String active(String slot) {
        String id = JsonStore.text(JsonStore.object(equipped.snapshot(), "equip"), slot, "");
        // A stored id that names no unlocked reward for this slot reads as nothing equipped,
        // without changing the file.
        return REWARDS.stream().anyMatch(reward -> reward.id.equals(id) && reward.slot.equals(slot) && unlocked(id)) ? id : "";
    }

    public boolean equip(String slot, String id) throws IOException {
        // An empty id always passes and means unequip; any other id must be an unlocked reward of
        // this slot, or false is returned without writing.
        if (!id.isEmpty() && REWARDS.stream().noneMatch(reward -> reward.id.equals(id) && reward.slot.equals(slot) && unlocked(id))) return false;
        equipped.update(root -> {
            JsonObject map = JsonStore.ensure(root, "equip");
            // Equipping the id already in the slot removes it, so a second equip call acts as a
            // toggle.
            if (id.isEmpty() || id.equals(JsonStore.text(map, slot, ""))) map.remove(slot); else map.addProperty(slot, id);
        });
        return true;
    }

    public void report(String key, double value) throws IOException {
        // Bad keys, NaN, infinities and negative values are dropped silently.
        if (!key.matches("[a-z0-9_]+") || !Double.isFinite(value) || value < 0.0) return;
        achievements.update(root -> {
            JsonObject values = JsonStore.ensure(root, "vals");
            // Values only grow: with 5 stored, reporting 3 keeps 5 and reporting 7 stores 7.
            values.addProperty(key, Math.max(value, JsonStore.number(values, key, 0.0)));
            evaluate(root);
        });
    }

    /**
     * Accepts a key, a comparison and a non-negative decimal, e.g. "wins >= 10"; a condition in
     * any other form never unlocks anything.
     */
    private static final Pattern CONDITION = Pattern.compile("^\\s*([a-z0-9_]+)\\s*(>=|<=|==|>|<)\\s*(\\d+(?:\\.\\d+)?)\\s*$");

    private static void evaluate(JsonObject root) {
        JsonObject values = JsonStore.ensure(root, "vals");
        JsonObject unlocked = JsonStore.ensure(root, "unlocked");
        for (Reward reward : REWARDS) {
            // Turns the named ranked tiers into numbers so the pattern can match, e.g.
            // "ranked_tier>=gold" becomes "ranked_tier>=2".
            String condition = reward.condition.replace("ranked_tier>=gold", "ranked_tier>=2")
                    .replace("ranked_tier>=diamond", "ranked_tier>=4")
                    .replace("ranked_tier>=top", "ranked_tier>=6");
            Matcher matcher = CONDITION.matcher(condition);
            // Skips rewards whose key has no value yet and rewards already unlocked, so the first
            // unlock time is kept.
            if (matcher.matches() && values.has(matcher.group(1)) && !unlocked.has(reward.id)) {
                double value = JsonStore.number(values, matcher.group(1), Double.NaN);
                double target = Double.parseDouble(matcher.group(3));
                boolean result = switch (matcher.group(2)) {
                    case ">=" -> value >= target;
                    case ">" -> value > target;
                    case "<=" -> value <= target;
                    case "<" -> value < target;
                    // Only "==" reaches this branch, because the pattern admits just five
                    // operators.
                    default -> value == target;
                };
                // Example: with vals.wins = 10, the condition "wins>=10" stores the current time
                // under the reward id in unlocked.
                if (result) unlocked.addProperty(reward.id, System.currentTimeMillis());
            }
        }
    }

    public void importLegacy(Path root) throws IOException {
        Path legacyAchievements = root.resolve("erfolge.json");
        Path legacyEquipped = root.resolve("belohnungen.json");
        // Each legacy file is imported only if it exists; the cape flags below are derived from
        // the other legacy files independently.
        if (Files.exists(legacyAchievements)) achievements.importLegacy(legacyAchievements);
        if (Files.exists(legacyEquipped)) equipped.importLegacy(legacyEquipped);
        // Derive cape unlocks from the progress stored in the legacy files.
        Map<String, Boolean> derived = new LinkedHashMap<>();
        Path training = root.resolve("trainingslager.json");
        Path career = root.resolve("karriere.json");
        Path halloween = root.resolve("halloween2026.json");
        Path settings = root.resolve("settings.json");
        // Thresholds as checked here: at least 3 clutchmix medals, a non-empty daily wonDay, and
        // at least 24 pumpkins.
        if (Files.exists(training) && JsonStore.number(JsonStore.object(JsonStore.read(training), "medals"), "clutchmix", 0) >= 3) {
            derived.put("Clutch-Meister", true);
        }
        if (Files.exists(career) && !JsonStore.text(JsonStore.object(JsonStore.read(career), "daily"), "wonDay", "").isEmpty()) {
            derived.put("Tagessieger", true);
        }
        if (Files.exists(halloween) && JsonStore.number(JsonStore.read(halloween), "pumpkins", 0) >= 24) {
            derived.put("Gruselwoche", true);
        }
        // Drill medals are stored as semicolon-separated key=value pairs; any
        // straight drill (straight, straight0, ...) with a value of at least 3 counts.
        if (Files.exists(settings)) {
            // Walks modules.trainingdrills.settings in settings.json; e.g. medals
            // "straight=3;straight2=1" sets Brückenbauer through the straight entry, while tokens
            // without "=" or with non-numeric values are skipped.
            JsonObject bridge = JsonStore.object(JsonStore.object(JsonStore.object(JsonStore.read(settings), "modules"), "trainingdrills"), "settings");
            String medals = JsonStore.text(bridge, "medals", "");
            for (String token : medals.split(";")) {
                String[] parts = token.split("=", 2);
                if (parts.length != 2 || !parts[0].matches("straight\\d*")) continue;
                try {
                    if (Double.parseDouble(parts[1]) >= 3.0) derived.put("Brückenbauer", true);
                } catch (NumberFormatException ignored) {}
            }
        }
        // The equipped store is written only when at least one flag was derived, and this method
        // only ever adds true flags.
        if (!derived.isEmpty()) equipped.update(store -> {
            JsonObject earned = JsonStore.ensure(store, "modernCapeUnlocks");
            derived.forEach(earned::addProperty);
        });
    }

    /** Capes unlocked either by achievement counters or by migrated legacy records. */
    public boolean capeUnlocked(String cape) {
        JsonObject values = JsonStore.object(achievements.snapshot(), "vals");
        // Three capes come from achievement counters; any other name is looked up as a flag
        // written by importLegacy.
        return switch (cape) {
            case "Saison-Cape (Ranked)" -> JsonStore.number(values, "ranked_placed", 0.0) > 0.0;
            case "Turnier-Champion" -> JsonStore.number(values, "tournament_wins", 0.0) > 0.0;
            case "Wegbereiter" -> JsonStore.number(values, "invites_installed", 0.0) >= 3.0;
            default -> JsonStore.bool(JsonStore.object(equipped.snapshot(), "modernCapeUnlocks"), cape);
        };
    }

    /** Counts a finished round once per receipt. */
    public void round(String receipt, boolean win, int beds, int finals) throws IOException {
        achievements.update(root -> {
            // When claim returns false, the lambda ends before touching vals, so no counter
            // changes and evaluate does not run.
            if (!JsonStore.claim(root, "modernRoundReceipts", receipt, 128)) return;
            JsonObject values = JsonStore.ensure(root, "vals");
            values.addProperty("games", JsonStore.number(values, "games", 0.0) + 1.0);
            if (win) values.addProperty("wins", JsonStore.number(values, "wins", 0.0) + 1.0);
            // Negative counts are clamped, e.g. beds = -2 adds 0; games grows by one per counted
            // round, and wins grows only on a win.
            values.addProperty("beds", JsonStore.number(values, "beds", 0.0) + Math.max(0, beds));
            values.addProperty("finals", JsonStore.number(values, "finals", 0.0) + Math.max(0, finals));
            // Runs inside the same update so unlocks are stored together with the new counters.
            evaluate(root);
        });
    }
}
