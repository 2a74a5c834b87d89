/*
 * Builds a filtered copy of a player's public look from a JSON object by checking each section
 * against a catalog read once from a bundled resource, and keeps only entries whose keys, types,
 * ranges or ids fit. The results are stored as unmodifiable collections, two accent colors and a
 * rebuilt internal ascy object. The appearance and ascy methods turn these fields into render
 * descriptions, reading settings through enabled, text and number with fallbacks. json writes the
 * fields back in the input's shape.
 */
package de.dranetor.modern.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.modern.ascy.AscyAppearance;
import de.dranetor.modern.ascy.AscyDynamics;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.cosmetic.CosmeticCatalog;
import de.dranetor.modern.cosmetic.Wardrobe;
import de.dranetor.modern.shop.ShopItems;
import de.dranetor.modern.shop.ShopVisuals;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Validates untrusted profile fields against the bundled shared catalog. */
public final class PublicLook {
	/**
	 * Read once, at class initialisation, and shared by every instance for validation.
	 */
	private static final JsonObject SCHEMA = load();
	/**
	 * Values are only Boolean, String or Double, because the constructor stores nothing else; json
	 * relies on this.
	 */
	public final Map<String, Object> settings;
	public final Map<String, Integer> colors;
	public final List<String> models;
	public final List<String> capeFrames;
	public final List<String> shop;
	public final Map<String, String> rewards;
	public final int accent, accent2;
	private final JsonObject ascy;

	private static JsonObject load() {
		// A missing resource makes requireNonNull throw, and read errors are rethrown unchecked,
		// so either one fails class initialisation.
		try (InputStream input = PublicLook.class.getResourceAsStream("/assets/bwclient/cosmetics/shared-catalog.json")) {
			return JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public PublicLook(JsonObject data) {
		var validSettings = new LinkedHashMap<String, Object>();
		var selectedSettings = JsonStore.object(data, "settings");
		// Only keys named in the catalog are read, so unknown keys in the input are ignored. A
		// value whose JSON type does not match its spec is dropped: with min 0 and max 200, a
		// number 250 is rejected, and NaN or infinity fail the isFinite test.
		for (var entry : SCHEMA.getAsJsonObject("settings").entrySet()) {
			var spec = entry.getValue().getAsJsonObject();
			var element = selectedSettings.get(entry.getKey());
			if (element == null || !element.isJsonPrimitive()) continue;
			JsonPrimitive value = element.getAsJsonPrimitive();
			var type = spec.get("type").getAsString();
			if (type.equals("boolean") && value.isBoolean()) validSettings.put(entry.getKey(), value.getAsBoolean());
			if (type.equals("enum") && value.isString() && contains(spec.getAsJsonArray("values"), value.getAsString())) validSettings.put(entry.getKey(), value.getAsString());
			if (type.equals("number") && value.isNumber()) {
				var number = value.getAsDouble();
				if (Double.isFinite(number) && number >= spec.get("min").getAsDouble() && number <= spec.get("max").getAsDouble()) validSettings.put(entry.getKey(), number);
			}
		}
		// Map.copyOf does not keep the LinkedHashMap insertion order.
		settings = Map.copyOf(validSettings);

		var validColors = new LinkedHashMap<String, Integer>();
		var selectedColors = JsonStore.object(data, "colors");
		for (var id : List.of("wings", "tail", "orbit")) {
			// -1 is passed as the fallback, and only results of 0 or more are stored, so a color
			// the input lacks never appears in the map.
			var value = JsonStore.integer(selectedColors, id, -1, 0, 0xffffff);
			if (value >= 0) validColors.put(id, value);
		}
		colors = Map.copyOf(validColors);

		var selectedModels = new ArrayList<String>();
		// Accepts at most 8 distinct string ids that appear in the catalog's models list. Rejected
		// items do not count toward the cap.
		for (var item : array(data, "models")) if (selectedModels.size() < 8 && string(item) && contains(SCHEMA.getAsJsonArray("models"), item.getAsString()) && !selectedModels.contains(item.getAsString())) selectedModels.add(item.getAsString());
		models = List.copyOf(selectedModels);

		var validRewards = new LinkedHashMap<String, String>();
		var selectedRewards = JsonStore.object(data, "rewards");
		var rewardSchema = SCHEMA.getAsJsonObject("rewards");
		// A fixed list of slots is checked. A slot must also exist in the catalog's rewards, or
		// getAsJsonArray would return null.
		for (var slot : List.of("cape", "ascy_hut", "ascy_ring", "ascy_mond", "ascy_antenne", "ascy_skin", "ascy_spur", "effekt_kill", "effekt_final", "effekt_bett", "sieg_feier")) {
			var value = selectedRewards.get(slot);
			if (string(value) && rewardSchema.has(slot) && contains(rewardSchema.getAsJsonArray(slot), value.getAsString())) validRewards.put(slot, value.getAsString());
		}
		rewards = Map.copyOf(validRewards);

		var validShop = new ArrayList<String>();
		// The first 12 string entries are collected without a catalog check; ShopItems.equipment
		// produces the final list.
		for (var item : array(data, "shop")) if (validShop.size() < 12 && string(item)) validShop.add(item.getAsString());
		shop = ShopItems.equipment(validShop);
		accent = JsonStore.integer(data, "accent", 0x9ed9e5, 0, 0xffffff);
		accent2 = JsonStore.integer(data, "accent2", 0xaac4ed, 0, 0xffffff);
		var hashes = new ArrayList<String>();
		// Keeps up to 8 frames of exactly 64 lowercase hex characters, so uppercase hashes are
		// rejected.
		for (var item : array(JsonStore.object(data, "cape"), "frames")) if (hashes.size() < 8 && string(item) && item.getAsString().matches("[a-f0-9]{64}")) hashes.add(item.getAsString());
		capeFrames = List.copyOf(hashes);
		var selectedAscy = JsonStore.object(data, "ascy");
		// Rebuilt from scratch with only the listed keys, so extra input fields are never stored
		// or echoed by json.
		ascy = new JsonObject();
		for (var flag : List.of("cosmos", "old", "friday", "aura")) ascy.addProperty(flag, JsonStore.bool(selectedAscy, flag));
		ascy.addProperty("enabled", JsonStore.bool(selectedAscy, "enabled"));
		// stage uses default and minimum 1 with maximum 5. path and moonSkin top out at 3, head at
		// 4, ringSkin at 2, stars at 12 and trail at 1. The three progress values reach 32, and
		// every key other than stage defaults to 0.
		for (var key : List.of("stage", "path", "head", "moonSkin", "ringSkin", "progressRing", "progressHat", "progressTrail", "stars", "trail")) ascy.addProperty(key, JsonStore.integer(selectedAscy, key, key.equals("stage") ? 1 : 0, key.equals("stage") ? 1 : 0, key.equals("stage") ? 5 : key.equals("path") || key.equals("moonSkin") ? 3 : key.equals("head") ? 4 : key.equals("ringSkin") ? 2 : key.equals("stars") ? 12 : key.equals("trail") ? 1 : 32));
	}

	private static boolean string(JsonElement value) { return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString(); }

	/**
	 * A missing or non-array key yields a new empty array, so callers simply loop zero times.
	 */
	public static JsonArray array(JsonObject object, String key) { return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray(); }

	/**
	 * Linear scan in which non-string catalog entries never match.
	 */
	private static boolean contains(JsonArray array, String value) {
		for (var item : array) if (string(item) && item.getAsString().equals(value)) return true;
		return false;
	}

	/**
	 * Reads the "<id>.enabledState" setting; a missing or non-boolean value counts as disabled.
	 */
	public boolean enabled(String id) { return Boolean.TRUE.equals(settings.get(id + ".enabledState")); }

	/**
	 * A value of another type falls back, as it does in number.
	 */
	public String text(String key, String fallback) { Object value = settings.get(key); return value instanceof String text ? text : fallback; }

	public double number(String key, double fallback) { Object value = settings.get(key); return value instanceof Number number ? number.doubleValue() : fallback; }

	public Wardrobe.Appearance appearance(boolean reduced, boolean effects) {
		var selected = new ArrayList<Wardrobe.ModelSelection>();
		for (CosmeticCatalog.Slot slot : CosmeticCatalog.SLOTS) {
			// The backsword slot is read under the backitem settings prefix. Capes are skipped
			// here because the cape is chosen after the loop.
			var id = slot.id().equals("backsword") ? "backitem" : slot.id();
			if (id.equals("capes") || !enabled(id)) continue;
			var name = text(id + "." + slot.setting(), slot.initial());
			// A stored variant name that the slot does not offer skips the slot entirely.
			var variant = slot.variants().stream().filter(option -> option.name().equals(name)).findFirst().orElse(null);
			if (variant == null) continue;
			if (id.equals("orbit")) {
				// One part per sword, indexed from 0. The count is truncated, so orbit.count 2.7
				// gives parts 0 and 1.
				for (int sword = 0; sword < (int) number("orbit.count", 3); sword++) selected.add(new Wardrobe.ModelSelection("studio/OrbitPart-" + name, colors.getOrDefault("orbit", -1), 1, sword));
				continue;
			}
			// wings.size is a percentage, so 150 scales the model by 1.5. A missing color passes
			// -1.
			if (!variant.model().isEmpty()) { selected.add(new Wardrobe.ModelSelection(variant.model(), colors.getOrDefault(id, -1), id.equals("wings") ? (float) number("wings.size", 100) / 100 : 1, 0)); continue; }
			// A halo variant without a model uses the accent color for "Akzent" and -2 for any
			// other name.
			if (id.equals("halo")) selected.add(new Wardrobe.ModelSelection("studio/Atelier-Halo-Gold", name.equals("Akzent") ? accent : -2, 1, 0));
		}
		if (enabled("customcosmetics")) for (var model : models) selected.add(new Wardrobe.ModelSelection(model, -1, 1, 0));
		// A reward cape wins. The navy cape is added only when frames exist and no reward cape is
		// set.
		var skin = rewards.getOrDefault("cape", "");
		if (!skin.isEmpty()) selected.add(new Wardrobe.ModelSelection("studio/Client-Cape-Reward-" + skin + "-cape", -1, 1, 0));
		else if (!capeFrames.isEmpty()) selected.add(new Wardrobe.ModelSelection("studio/Client-Cape-Capes-Navy", -1, 1, 0));
		// Receives the mutable list before it is copied into the appearance.
		ShopVisuals.merge(selected, shop);
		// The aura style is empty unless effects are requested and the aura setting is enabled.
		return new Wardrobe.Appearance(List.copyOf(selected), effects && enabled("aura") ? text("aura.style", "Ring") : "", text("aura.color", "Akzent"), accent, reduced, capeFrames);
	}

	public AscyAppearance ascy(boolean reducedMotion, int expression) {
		// Returns null when ascy is disabled or any shop item sits in the "pets" slot.
		if (!JsonStore.bool(ascy, "enabled") || shop.stream().anyMatch(id -> ShopItems.get(id).slot.equals("pets"))) return null;
		// Expression is clamped to 0..22 in both places, so 30 becomes 22 and -1 becomes 0.
		return new AscyAppearance(ascy.get("stage").getAsInt(), ascy.get("path").getAsInt(), ascy.get("head").getAsInt(), ascy.get("moonSkin").getAsInt(), ascy.get("ringSkin").getAsInt(), ascy.get("progressRing").getAsInt(), ascy.get("progressHat").getAsInt(), ascy.get("progressTrail").getAsInt(), ascy.get("stars").getAsInt(), rewards, Math.max(0, Math.min(22, expression)), 100, 100, !reducedMotion, accent, accent2, new AscyDynamics(Math.max(0, Math.min(22, expression)), 1, 0, 0, 1, 1, 0, false, false, JsonStore.bool(ascy, "cosmos"), JsonStore.bool(ascy, "old"), JsonStore.bool(ascy, "friday"), JsonStore.bool(ascy, "aura"), 0, -1));
	}

	public JsonObject json() {
		var value = new JsonObject();
		var settings = new JsonObject();
		// The final branch casts to String, which holds because settings only ever contain
		// Boolean, Double or String.
		this.settings.forEach((key, setting) -> { if (setting instanceof Boolean flag) settings.addProperty(key, flag); else if (setting instanceof Number number) settings.addProperty(key, number); else settings.addProperty(key, (String) setting); });
		value.add("settings", settings);
		var colorValue = new JsonObject();
		colors.forEach(colorValue::addProperty);
		value.add("colors", colorValue);
		var modelValue = new JsonArray();
		models.forEach(modelValue::add);
		value.add("models", modelValue);
		var rewardValue = new JsonObject();
		rewards.forEach(rewardValue::addProperty);
		value.add("rewards", rewardValue);
		value.addProperty("accent", accent);
		value.addProperty("accent2", accent2);
		// A deep copy, so edits to the returned object cannot reach this instance's ascy state.
		value.add("ascy", ascy.deepCopy());
		var cape = new JsonObject();
		var frames = new JsonArray();
		capeFrames.forEach(frames::add);
		cape.add("frames", frames);
		value.add("cape", cape);
		// Decals are always written as an empty array.
		value.add("decals", new JsonArray());
		var shopValue = new JsonArray();
		shop.forEach(shopValue::add);
		value.add("shop", shopValue);
		return value;
	}
}
