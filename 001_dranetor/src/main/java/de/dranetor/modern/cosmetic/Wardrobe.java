/*
 * Stores the wardrobe's cosmetic choices in config modules and settings, and turns them into
 * outfit JSON, a render appearance and a public look. Each catalog slot gets one module per slot
 * id, which holds the enabled flag, plus one mode setting per slot key for the variant. Two hidden
 * text settings hold colour overrides and custom model names. Changes run inside config.batch, and
 * outfits round-trip through current() and apply(). The rewards, shop and role sources are
 * attached through setters after construction, and until then the null checks skip them.
 */
package de.dranetor.modern.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.ascy.AscyAppearance;
import de.dranetor.modern.core.ModernConfig;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ModuleRegistry;
import de.dranetor.modern.shop.ShopCollection;
import de.dranetor.modern.shop.ShopVisuals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class Wardrobe {
    /**
     * The model is the model path. The tint is an RGB value from color(), or the -1 and -2 values
     * passed below. The ordinal numbers repeated orbit parts from 0 to count-1.
     */
    public record ModelSelection(String model, int tint, float size, int ordinal) {}
    public record Appearance(List<ModelSelection> models, String aura, String auraColor, int accent, boolean reducedMotion,
                             List<String> capeFrames) {
        /**
         * This five-argument form sets capeFrames to an empty list.
         */
        public Appearance(List<ModelSelection> models, String aura, String color, int accent, boolean reduced) {
            this(models, aura, color, accent, reduced, List.of());
        }
        /**
         * List.copyOf stores unmodifiable copies, and it throws NullPointerException for a null
         * list or a null element.
         */
        public Appearance { models = List.copyOf(models); capeFrames = List.copyOf(capeFrames); }
    }

    /**
     * Keyed by slot id, and several slots may share one id, so computeIfAbsent below keeps one
     * module per id. The modes map, in contrast, is keyed by slot key.
     */
    private final Map<String, ModernModule> modules = new LinkedHashMap<>();
    private final Map<String, ModeSetting> modes = new LinkedHashMap<>();
    private final ModernConfig config;
    private RewardStore rewards;
    /**
     * Used by the role-cape checks until confirmedRole(...) supplies the real role.
     */
    private Supplier<String> confirmedRole = () -> "";
    private ShopCollection shop;
    private final Path customCape;
    public void confirmedRole(Supplier<String> role) { confirmedRole = role; }
    public boolean roleCapeAvailable() { return !RoleCape.model(confirmedRole.get()).isEmpty(); }
    /**
     * Yields a model only while the first catalog slot is enabled with "Rollen-Cape" selected,
     * because selected() returns "-" for a disabled module.
     */
    public String roleCapeModel() { return selected(CosmeticCatalog.SLOTS.getFirst()).equals("Rollen-Cape") ? RoleCape.model(confirmedRole.get()) : ""; }
    /**
     * A role cape takes precedence: a reward cape counts only when rewards are attached, the capes
     * module is on and roleCapeModel() yields no model.
     */
    private String effectiveRewardCape() { return rewards != null && enabled("capes") && roleCapeModel().isEmpty() ? rewards.active("cape") : ""; }
    public void shop(ShopCollection shop) { this.shop = shop; }
    public void rewards(RewardStore rewards) { this.rewards = rewards; }
    /**
     * An unknown id makes modules.get return null, so this throws NullPointerException.
     */
    public void enable(String id, boolean on) { modules.get(id).enabled.set(on); }
    /**
     * "Rollen-Cape" depends on the confirmed role. Other variants are available when unlocked, or
     * when the reward store reports that cape as unlocked.
     */
    public boolean available(CosmeticCatalog.Variant variant) { if (variant.name().equals("Rollen-Cape")) return roleCapeAvailable(); return !variant.locked() || rewards != null && rewards.capeUnlocked(variant.name()); }
    public Path customCape() { return customCape; }
    public boolean hasCustomCape() { return Files.isRegularFile(customCape); }
    /**
     * Holds pairs of the form "id=rrggbb;", which color(...) reads and rewrites.
     */
    private final TextSetting colors = new TextSetting("customColors", "Eigene Farben", "").maxLength(500);
    /**
     * Holds model names joined with '|'.
     */
    private final TextSetting active = new TextSetting("active", "Aktive Modelle", "").maxLength(4000);
    private final SliderSetting wingSize = new SliderSetting("size", "Größe", 50, 150, 10, 100);
    public final SliderSetting trailAmount = new SliderSetting("amount", "Menge", 1, 5, 1, 2);
    private final SliderSetting orbitCount = new SliderSetting("count", "Anzahl", 1, 6, 1, 3);
    private final BooleanSupplier reducedMotion;
    private final IntSupplier accent;
    public final OutfitStore outfits;

    /**
     * Falls back to reduced motion off and an accent of 0x22B8E6.
     */
    public Wardrobe(ModuleRegistry registry, ModernConfig config, Path directory, Runnable open) { this(registry, config, directory, open, () -> false, () -> 0x22B8E6); }
    public Wardrobe(ModuleRegistry registry, ModernConfig config, Path directory, Runnable open, BooleanSupplier reducedMotion, IntSupplier accent) {
        this.reducedMotion = reducedMotion; this.accent = accent;
        this.config = config; outfits = new OutfitStore(directory); customCape = directory.resolve("custom-cape.png");
        // The mode options are the variant names of each slot, in catalog order.
        for (var slot : CosmeticCatalog.SLOTS) {
            var module = modules.computeIfAbsent(slot.id(), id -> registry.add(
                new ModernModule(id, slot.title(), "Persönliche Kosmetik · Garderobe", Category.KOSMETIK, false)));
            var mode = module.add(new ModeSetting(slot.setting(), slot.title(),
                slot.variants().stream().map(CosmeticCatalog.Variant::name).toArray(String[]::new), slot.initial()));
            modes.put(slot.key(), mode);
        }
        // These ids must exist among the catalog slots, or get(...) returns null and construction
        // fails.
        modules.get("wings").add(wingSize);
        modules.get("trail").add(trailAmount);
        modules.get("orbit").add(orbitCount);
        // Put into the modules map after the slot loop, so it also gets the button and allOff()
        // disables it.
        var own = registry.add(new ModernModule("eigene", "3D-Modelle", "Originalmodelle aus dem Ascend-Atelier", Category.KOSMETIK, false));
        own.add(active.hidden());
        modules.put("eigene", own);
        // Kept out of the modules map, so allOff() never touches it, and it cannot be toggled.
        var wardrobe = registry.add(new ModernModule("wardrobe", "Garderobe", "Kosmetik, Vorschau und Outfits", Category.KOSMETIK, true) {
            @Override public boolean toggleable() { return false; }
        });
        wardrobe.add(colors.hidden());
        wardrobe.add(new ButtonSetting("open", "Garderobe öffnen", open));
        for (var module : modules.values()) module.add(new ButtonSetting("wardrobe", "Garderobe öffnen", open));
    }

    /**
     * "-" stands for "nothing selected" throughout and is what select() treats as "disable".
     */
    public String selected(CosmeticCatalog.Slot slot) {
        return modules.get(slot.id()).isEnabled() ? modes.get(slot.key()).get() : "-";
    }
    public boolean enabled(String id) { return modules.get(id).isEnabled(); }
    /**
     * Reads the mode even when the module is disabled, and throws NoSuchElementException if no
     * slot matches both id and setting.
     */
    public String variant(String id, String setting) {
        var slot = CosmeticCatalog.SLOTS.stream().filter(s -> s.id().equals(id) && s.setting().equals(setting)).findFirst().orElseThrow();
        return modes.get(slot.key()).get();
    }
    /**
     * The first valid pair wins. For "wings=ff0000;tail=zz", color("wings") gives 0xFF0000, while
     * color("tail") gives -1 because "zz" is not six hex digits.
     */
    public int color(String id) {
        for (String pair : colors.get().split(";")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(id) && parts[1].matches("[0-9a-fA-F]{6}")) return Integer.parseInt(parts[1], 16);
        }
        return -1;
    }
    /**
     * Rebuilds the string without blank pairs and without the old entry for the id, then appends
     * the new one. For example, color("orbit", 0x1234) appends "orbit=001234;". A negative rgb
     * only removes the override.
     */
    public void color(String id, int rgb) {
        if (!Set.of("wings", "tail", "orbit").contains(id)) throw new IllegalArgumentException("No color override for " + id);
        StringBuilder value = new StringBuilder();
        for (String pair : colors.get().split(";")) if (!pair.isBlank() && !pair.startsWith(id + "=")) value.append(pair).append(';');
        if (rgb >= 0) value.append(id).append('=').append(String.format(Locale.ROOT, "%06x", rgb & 0xffffff)).append(';');
        colors.set(value.toString());
    }
    /**
     * Returns false for an unknown or unavailable variant, and for "Eigenes Bild" in capes when no
     * custom cape file exists. Otherwise it sets the mode and enables the module in one batch.
     */
    public boolean select(CosmeticCatalog.Slot slot, String name) {
        if (name.equals("-")) { modules.get(slot.id()).enabled.set(false); return true; }
        var variant = slot.variants().stream().filter(v -> v.name().equals(name)).findFirst().orElse(null);
        if (variant == null || !available(variant) || slot.id().equals("capes") && name.equals("Eigenes Bild") && !hasCustomCape()) return false;
        config.batch(() -> { modes.get(slot.key()).set(name); modules.get(slot.id()).enabled.set(true); });
        return true;
    }

    public List<String> activeModels() {
        // Drops names not in the catalog and duplicates, keeping the first occurrence.
        return Arrays.stream(active.get().split("\\|")).filter(CosmeticCatalog.MODELS::contains).distinct().toList();
    }
    /**
     * Removes the name if present and appends it otherwise. The "eigene" module is enabled exactly
     * when the resulting list is non-empty.
     */
    public void toggleModel(String name) {
        if (!CosmeticCatalog.MODELS.contains(name)) throw new IllegalArgumentException("Unknown model");
        Set<String> names = new LinkedHashSet<>(activeModels());
        if (!names.remove(name)) names.add(name);
        config.batch(() -> { active.set(String.join("|", names)); modules.get("eigene").enabled.set(!names.isEmpty()); });
    }
    /**
     * Disables every slot module and "eigene", and clears the shop selection if a shop is
     * attached.
     */
    public void allOff() { config.batch(() -> { modules.values().forEach(m -> m.enabled.set(false)); if (shop != null) shop.clearSelection(); }); }

    public void randomize(Random random) {
        config.batch(() -> {
        for (var slot : CosmeticCatalog.SLOTS) {
            // Uses the same filters that select() applies, so every pick succeeds. If a slot has
            // no option, nextInt(0) throws IllegalArgumentException.
            var options = slot.variants().stream().filter(v -> available(v) && (!v.name().equals("Eigenes Bild") || hasCustomCape())).toList();
            select(slot, options.get(random.nextInt(options.size())).name());
        }
        });
    }

    /**
     * Disabled slots are written as "-", and models are included only while "eigene" is enabled,
     * so apply() can restore the same state.
     */
    public JsonObject current() {
        JsonObject data = new JsonObject(), slots = new JsonObject();
        for (var slot : CosmeticCatalog.SLOTS) slots.addProperty(slot.key(), selected(slot));
        data.add("slots", slots);
        data.addProperty("colors", colors.get());
        data.addProperty("format", "bwclient-outfit-1");
        JsonArray models = new JsonArray(); if (enabled("eigene")) activeModels().forEach(models::add);
        data.add("models", models); data.addProperty("wingSize", wingSize.value());
        if (shop != null) data.addProperty("shopSelection", shop.selection());
        return data;
    }
    public int apply(JsonObject data) throws IOException {
        // Validation runs before any change. skipped is an array so the batch lambda can increment
        // it.
        OutfitStore.validate(data); int[] skipped = {0};
        config.batch(() -> {
            var slots = data.getAsJsonObject("slots");
            if (shop != null && data.has("shopSelection") && data.get("shopSelection").isJsonPrimitive() && data.get("shopSelection").getAsJsonPrimitive().isString()) shop.selection(data.get("shopSelection").getAsString());
            // Modules that several slots share stay enabled if any of those slots picks a variant
            Set<String> selectedModules = new HashSet<>();
            // The first pass records modules that some slot gives a real variant. In the second
            // pass a "-" for such a module is ignored: if two slots share id X and one says "-", X
            // stays enabled, whatever the order.
            for (var slot : CosmeticCatalog.SLOTS) if (slots.has(slot.key()) && !slots.get(slot.key()).getAsString().equals("-")) selectedModules.add(slot.id());
            for (var slot : CosmeticCatalog.SLOTS) if (slots.has(slot.key())) {
                String name = slots.get(slot.key()).getAsString();
                // A "-" for an unshared module disables it through select(). Rejected names count
                // as skipped.
                if (name.equals("-") && selectedModules.contains(slot.id()) || select(slot, name)) continue;
                skipped[0]++;
            }
            // Copied verbatim, and color() later ignores malformed pairs.
            if (data.has("colors")) colors.set(data.get("colors").getAsString());
            if (data.has("models")) {
                List<String> names = new ArrayList<>();
                // The list replaces the current models. Each unknown name is skipped and counted.
                for (JsonElement n : data.getAsJsonArray("models")) if (CosmeticCatalog.MODELS.contains(n.getAsString())) names.add(n.getAsString()); else skipped[0]++;
                active.set(String.join("|", names)); modules.get("eigene").enabled.set(!names.isEmpty());
            }
            // A non-numeric wingSize leaves the slider unchanged.
            if (data.has("wingSize") && data.get("wingSize").isJsonPrimitive() && data.get("wingSize").getAsJsonPrimitive().isNumber()) wingSize.fromJson(data.get("wingSize"));
        });
        return skipped[0];
    }

    public Appearance appearance() {
        List<ModelSelection> models = new ArrayList<>();
        for (var slot : CosmeticCatalog.SLOTS) {
            String name = selected(slot);
            // For a matching available variant, orbit adds one part per orbitCount (truncated to
            // int). Other slots add their model, with wings scaled by size/100 (for example 120
            // gives 1.2F). A modelless halo adds the gold halo, tinted with the accent only for
            // "Akzent".
            for (var v : slot.variants()) if (v.name().equals(name) && available(v)) {
                // continue skips the later branches, so the role cape is never added twice.
                if (name.equals("Rollen-Cape")) { String roleCape = roleCapeModel(); if (!roleCape.isEmpty()) models.add(new ModelSelection(roleCape, -1, 1, 0)); continue; }
                if (slot.id().equals("orbit")) for (int i = 0; i < (int) orbitCount.value(); i++) models.add(new ModelSelection("studio/OrbitPart-" + name, color("orbit"), 1, i));
                else if (!v.model().isEmpty() && (!name.equals("Eigenes Bild") || hasCustomCape())) models.add(new ModelSelection(v.model(), color(slot.id()), slot.id().equals("wings") ? (float) wingSize.value() / 100F : 1, 0));
                else if (slot.id().equals("halo")) models.add(new ModelSelection("studio/Atelier-Halo-Gold", name.equals("Akzent") ? accent.getAsInt() & 0xFFFFFF : -2, 1, 0));
            }
        }
        // Custom models follow the slot models, with tint -1.
        if (enabled("eigene")) for (var name : activeModels()) models.add(new ModelSelection(name, -1, 1, 0));
        // A reward cape replaces any client cape model
        String cape = effectiveRewardCape(); if (enabled("capes") && !cape.isEmpty()) { models.removeIf(m -> m.model.startsWith("studio/Client-Cape-")); models.add(new ModelSelection("studio/Client-Cape-Reward-" + cape + "-cape", -1, 1, 0)); }
        // Shop visuals merge last, after the reward cape replacement.
        if (shop != null) ShopVisuals.merge(models, shop.active());
        // The aura style is empty while aura is disabled, but its colour is read either way. The
        // accent is masked to 24 bits.
        return new Appearance(List.copyOf(models), enabled("aura") ? variant("aura", "style") : "",
            variant("aura", "color"), accent.getAsInt() & 0xFFFFFF, reducedMotion.getAsBoolean());
    }

    /**
     * Builds the look sent to others: slot states and variants (capes excluded, "backsword"
     * reported as "backitem"), sizes, set colour overrides, at most eight custom models, reward
     * picks, accents, ascy data and active shop items.
     */
    public JsonObject publicLook(AscyAppearance ascy) {
        JsonObject root = new JsonObject(), settings = new JsonObject(), tint = new JsonObject();
        for (var slot : CosmeticCatalog.SLOTS) {
            if (slot.id().equals("capes")) continue;
            String id = slot.id().equals("backsword") ? "backitem" : slot.id();
            settings.addProperty(id + ".enabledState", enabled(slot.id()));
            settings.addProperty(id + "." + slot.setting(), variant(slot.id(), slot.setting()));
        }
        settings.addProperty("wings.size", wingSize.value()); settings.addProperty("orbit.count", orbitCount.value()); settings.addProperty("trail.amount", trailAmount.value());
        settings.addProperty("customcosmetics.enabledState", enabled("eigene"));
        root.add("settings", settings);
        // Only ids with an override (color() at least 0) are written.
        for (String id : List.of("wings", "tail", "orbit")) if (color(id) >= 0) tint.addProperty(id, color(id));
        root.add("colors", tint);
        JsonArray own = new JsonArray(); if (enabled("eigene")) activeModels().stream().limit(8).forEach(own::add);
        root.add("models", own);
        JsonObject selected = new JsonObject();
        // The cape entry uses effectiveRewardCape(), so it names no cape while a role cape is
        // active or capes are off.
        if (rewards != null) for (String slot : List.of("cape", "ascy_hut", "ascy_ring", "ascy_mond", "ascy_antenne", "ascy_skin", "ascy_spur", "effekt_kill", "effekt_final", "effekt_bett", "sieg_feier")) selected.addProperty(slot, slot.equals("cape") ? effectiveRewardCape() : rewards.active(slot));
        root.add("rewards", selected);
        root.addProperty("accent", accent.getAsInt() & 0xFFFFFF); root.addProperty("accent2", MenuTheme.acc2 & 0xFFFFFF);
        // "enabled" tells receivers whether the ascy fields that follow are present.
        JsonObject a = new JsonObject(); a.addProperty("enabled", ascy != null);
        if (ascy != null) { a.addProperty("stage", ascy.stage()); a.addProperty("path", ascy.path()); a.addProperty("head", ascy.head()); a.addProperty("moonSkin", ascy.moonSkin()); a.addProperty("ringSkin", ascy.ringSkin()); a.addProperty("progressRing", ascy.progressRing()); a.addProperty("progressHat", ascy.progressHat()); a.addProperty("progressTrail", ascy.progressTrail()); a.addProperty("stars", ascy.stars()); a.addProperty("cosmos", ascy.dynamics().cosmos()); a.addProperty("old", ascy.dynamics().old()); a.addProperty("friday", ascy.dynamics().friday()); }
        root.add("ascy", a);
        JsonArray purchased = new JsonArray(); if (shop != null) shop.active().forEach(purchased::add); root.add("shop", purchased);
        return root;
    }
}
