/*
 * Maps the products in the bundled shop-access.json onto the client's cosmetic settings, wardrobe
 * slots, custom models, sprays and victory fireworks. The static block builds three lookup tables
 * from that file once, and the other methods answer from those tables: who owns an entry, whether
 * it is worn, and how to put it on or take it off. Ownership comes from ShopCosmetics, and require
 * posts a shop toast when it is missing. choose, equipped and clearSlot read and write live
 * setting state through CosmeticView, Wardrobe, CustomCosmetics and VictoryParty.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.minecraft.client.Minecraft;

/** Shop products mapped onto the local cosmetic settings and equipment. */
public final class CosmeticPurchases {
    /**
     * Parsed root of shop-access.json, kept so price can read the optional "prices" object on each
     * call.
     */
    static final JsonObject DATA;
    /**
     * Custom model name to product id, taken from the "models" object.
     */
    private static final Map<String, String> MODELS = new HashMap<String, String>();
    /**
     * Keyed by setting key, a tab, then option value (for example "backitem.x\tv"), giving the
     * product id that unlocks that option.
     */
    private static final Map<String, String> BINDINGS = new HashMap<String, String>();
    /**
     * Product id to its raw entry, in file order, so entries() lists products as the file does; a
     * repeated id keeps the later entry.
     */
    private static final Map<String, JsonObject> ENTRIES = new LinkedHashMap<String, JsonObject>();

    static {
        try {
            // Any failure in opening, parsing or reading a required section escapes as
            // ExceptionInInitializerError, so the class cannot load with half-filled tables.
            Reader reader = new InputStreamReader(CosmeticPurchases.class.getResourceAsStream(
                    "/assets/bwclient/cosmetics/shop-access.json"), "UTF-8");
            try {
                DATA = new JsonParser().parse(reader).getAsJsonObject();
                for (Entry<String, JsonElement> model : DATA.getAsJsonObject("models").entrySet())
                    MODELS.put(model.getKey(), model.getValue().getAsString());
                for (JsonElement element : DATA.getAsJsonArray("bindings")) {
                    JsonObject binding = element.getAsJsonObject();
                    // The tab separator lets basic match the value with a plain suffix test and
                    // lets aliasEquipped split the key back into its two parts.
                    BINDINGS.put(text(binding, "key") + "\t" + text(binding, "value"), text(binding, "id"));
                }
                for (JsonElement element : DATA.getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    ENTRIES.put(text(entry, "id"), entry);
                }
            } finally {
                reader.close();
            }
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private CosmeticPurchases() { }

    /**
     * Returns "" for a missing field, so callers can compare with equals without null checks.
     */
    static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    static Collection<JsonObject> entries() {
        return ENTRIES.values();
    }

    /**
     * Returns 0 both when the file has no "prices" object and when the id has no price.
     */
    public static int price(String id) {
        JsonObject prices = DATA.getAsJsonObject("prices");
        return prices != null && prices.has(id) ? prices.get(id).getAsInt() : 0;
    }

    /**
     * True only for ids that have an entry in the file.
     */
    public static boolean legacy(String id) {
        return ENTRIES.containsKey(id);
    }

    public static String model(String id) {
        return MODELS.get(id);
    }

    /**
     * Scans every binding and returns the first id whose setting key starts with slot plus a dot
     * and whose value matches exactly. Iteration order is HashMap order, so if several settings of
     * one module bind the same value, which id wins is unspecified. Returns null when nothing
     * matches.
     */
    public static String basic(String slot, String value) {
        // "backsword" is looked up under the "backitem" settings.
        if (slot.equals("backsword"))
            slot = "backitem";
        for (Entry<String, String> binding : BINDINGS.entrySet()) {
            if (binding.getKey().startsWith(slot + ".") && binding.getKey().endsWith("\t" + value))
                return binding.getValue();
        }
        return null;
    }

    /** Stored ownership; a null id is always allowed. */
    public static boolean allowed(String id) {
        return id == null || ShopCosmetics.owns(id);
    }

    /**
     * Decides whether a module's enabledState flag may be switched on, based on the option its
     * mode settings currently show.
     */
    static boolean allowedFlag(BoolSetting state) {
        String key = CosmeticView.key(state);
        // Only keys ending in ".enabledState" are restricted; every other setting, or one
        // CosmeticView cannot name, passes.
        if (key == null || !key.endsWith(".enabledState")) return true;
        // The cape flag is let through while any cape reward is active, whatever cape option is
        // selected.
        if (state == Capes.ON && !Rewards.active("cape").isEmpty()) return true;
        // The prefix keeps the module name and its dot, so "capes.enabledState" yields "capes."
        // and only that module's settings are checked.
        String prefix = key.substring(0, key.indexOf('.') + 1);
        for (Entry<String, Setting<?>> setting : CosmeticView.SETTINGS.entrySet()) {
            if (!setting.getKey().startsWith(prefix) || !(setting.getValue() instanceof ModeSetting)) continue;
            // The first mode setting whose current value has a binding decides the result; if no
            // mode setting is bound, the flag is allowed.
            String id = BINDINGS.get(setting.getKey() + "\t" + setting.getValue().get());
            if (id != null) return allowed(id);
        }
        return true;
    }

    /**
     * Clips 0 to 11 become "classic-emote-0" to "classic-emote-11", clips 12 to 14 map to fixed
     * names, and larger clips go to CosmeticRanks. Negative clips give null.
     */
    public static String emote(int clip) {
        return clip < 0 ? null : clip < 12 ? "classic-emote-" + clip : clip == 12 ? "gg-emote" :
                clip == 13 ? "wave-emote" : clip == 14 ? "victory-emote" : CosmeticRanks.emote(clip);
    }

    /**
     * Gate for actions that need ownership: shows a German or English toast in the accent colour
     * and returns false when the id is not owned.
     */
    static boolean require(String id) {
        if (allowed(id)) return true;
        ToastHud.notice(Lang.tr("Dieses Cosmetic ist im Shop erhältlich.",
                "This cosmetic is available in the shop."), Theme.accent());
        return false;
    }

    /**
     * bindAll runs first so that CosmeticView.key can name each slot's mode setting. Returns the
     * slot whose mode key equals slotId, or null.
     */
    static Wardrobe.Slot slot(String slotId) {
        CosmeticView.bindAll();
        for (Wardrobe.Slot slot : Wardrobe.slots()) if (slotId.equals(CosmeticView.key(slot.mode()))) return slot;
        return null;
    }

    /**
     * Entries with a key preview the wardrobe option at the matching index. A key whose slot or
     * value is not found falls through to the model preview, and null is returned when neither
     * applies.
     */
    static WardrobePreview preview(String id) {
        JsonObject entry = ENTRIES.get(id);
        if (entry == null) return null;
        if (entry.has("key")) {
            Wardrobe.Slot slot = slot(text(entry, "key"));
            if (slot != null) {
                String value = text(entry, "value");
                for (int i = 0; i < slot.options().length; i++) if (slot.options()[i].equals(value))
                    return WardrobePreview.basic(slot, i);
            }
        }
        return entry.has("model") ? WardrobePreview.model(text(entry, "model")) : null;
    }

    /**
     * An unowned product always reports false, even if its option is selected.
     */
    public static boolean equipped(String id) {
        JsonObject entry = ENTRIES.get(id);
        if (entry == null || !allowed(id)) return false;
        if (entry.has("key")) {
            Wardrobe.Slot slot = slot(text(entry, "key"));
            // A cape option counts as worn only while the cape model part is visible and no cape
            // reward overrides it.
            if (slot != null && slot.moduleId.equals("capes") &&
                    (!Capes.modelPartVisible() || !Rewards.active("cape").isEmpty())) return false;
            // selected() below zero means nothing is chosen in the slot.
            return slot != null && slot.selected() >= 0 && slot.options()[slot.selected()].equals(text(entry, "value"));
        }
        // Model products need both the global custom cosmetics switch and the model itself to be
        // active.
        if (entry.has("model"))
            return CustomCosmetics.ON.on() && CustomCosmetics.active(text(entry, "model"));
        // Entries with neither key nor model count as worn only when they are fireworks and both
        // VictoryParty switches are on.
        return entry.has("firework") && VictoryParty.ON.on() && VictoryParty.FIREWORKS.on();
    }

    /**
     * Toggles the product: picking a worn product takes it off, otherwise it is put on. Returns
     * false when the entry is missing, not owned, or cannot be applied.
     */
    static boolean choose(String id) {
        JsonObject entry = ENTRIES.get(id);
        if (entry == null || !require(id)) return false;
        if (entry.has("key")) {
            Wardrobe.Slot slot = slot(text(entry, "key"));
            if (slot == null) return false;
            // Read before ShopCosmetics.clearSlot, which could otherwise change what equipped
            // reports.
            boolean selected = equipped(id);
            for (int i = 0; i < slot.options().length; i++) if (slot.options()[i].equals(text(entry, "value"))) {
                ShopCosmetics.clearSlot(slot.moduleId);
                // -1 deselects the slot when the product was already worn; otherwise the matching
                // option index is chosen. A value that matches no option falls through to the
                // branches below.
                slot.select(selected ? -1 : i);
                return true;
            }
        }
        if (entry.has("model")) {
            boolean selected = equipped(id);
            // Clearing the slot also drops this model if it was active, so toggling it back only
            // when it was not worn leaves it off on a second click.
            clearSlot(text(entry, "slot"));
            // For a model that was not worn, clearSlot has already removed it from the active
            // list, so this toggle adds it rather than removing it.
            if (!selected) CustomCosmetics.toggle(text(entry, "model"));
            return true;
        }
        // Sprays are fired at once rather than equipped; the current screen is set to null before
        // the spray number from the entry is passed on.
        if (entry.has("spray")) {
            Minecraft.func_71410_x().func_147108_a(null);
            Sprays.spray(entry.get("spray").getAsInt());
            return true;
        }
        // Fireworks switch VictoryParty on and flip only the fireworks flag, so a second choice
        // leaves VictoryParty on.
        if (entry.has("firework")) {
            VictoryParty.ON.set(true);
            VictoryParty.FIREWORKS.set(!VictoryParty.FIREWORKS.on());
            return true;
        }
        return false;
    }

    /**
     * Reports whether a product is in use through a custom model or a bound setting, without
     * checking ownership. A model counts only while custom cosmetics are switched on.
     */
    static boolean aliasEquipped(String id) {
        if (CustomCosmetics.ON.on()) for (Entry<String, String> model : MODELS.entrySet())
            if (model.getValue().equals(id) && CustomCosmetics.active(model.getKey())) return true;
        CosmeticView.bindAll();
        for (Entry<String, String> binding : BINDINGS.entrySet()) if (binding.getValue().equals(id)) {
            String[] key = binding.getKey().split("\t", 2);
            Setting<?> option = CosmeticView.SETTINGS.get(key[0]);
            BoolSetting state = (BoolSetting)CosmeticView.SETTINGS.get(
                    key[0].substring(0, key[0].indexOf('.')) + ".enabledState");
            // The option must currently hold the bound value and the module's enabledState must
            // pass CosmeticView.flag.
            if (option != null && option.get().equals(key[1]) && state != null &&
                    CosmeticView.flag(state, state.on())) return true;
        }
        return false;
    }

    /**
     * Removes everything in the slot named by alias: turns off the enabledState of the matching
     * wardrobe modules, drops active custom models assigned to that slot, then clears the shop's
     * own record.
     */
    static void clearSlot(String alias) {
        CosmeticView.bindAll();
        for (Wardrobe.Slot slot : Wardrobe.slots()) if (slot.moduleId.equals(alias)) {
            String key = CosmeticView.key(slot.mode());
            BoolSetting state = key == null ? null :
                    (BoolSetting)CosmeticView.SETTINGS.get(key.substring(0, key.indexOf('.')) + ".enabledState");
            if (state != null) state.set(false);
        }
        boolean enabled = CustomCosmetics.ON.on();
        List<String> names = new ArrayList<String>();
        // Models with no product mapping or no ShopItems entry are kept, since their slot cannot
        // be known.
        for (String name : CustomCosmetics.activeNames()) {
            ShopItems item = ShopItems.get(MODELS.get(name));
            if (item == null || !item.slot.equals(alias)) names.add(name);
        }
        // Writes the remaining names back, joined with '|'.
        CustomCosmetics.ACTIVE.set(String.join("|", names));
        // The switch stays on only if it was on before and some model is left, so emptying the
        // list also turns custom cosmetics off.
        CustomCosmetics.ON.set(enabled && !names.isEmpty());
        ShopCosmetics.clearSlot(alias);
    }

    /**
     * True for sprays and fireworks, the two entry kinds that are not worn in a slot.
     */
    public static boolean icon(String id) {
        JsonObject entry = ENTRIES.get(id);
        return entry != null && (entry.has("spray") || entry.has("firework"));
    }
}
