/*
 * Holds a tentative cosmetic choice and lets rendering code see it as if it were equipped. The
 * choice is a base wardrobe slot with an option index, a custom model name, or a shop item id. The
 * constructor builds a map of setting overrides, and enter() builds the equipment and model lists
 * and makes the preview current for the calling thread. The returned Scope restores the previous
 * preview when closed, and the static lookups return null when no preview is current. apply()
 * turns the preview into real selections when allowed, then saves the config and signals shared
 * cosmetics.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class WardrobePreview {

	/**
	 * Per-thread current preview, set by enter() and restored by Scope.close(), so nested scopes
	 * unwind last-in-first-out.
	 */
	private static final ThreadLocal<WardrobePreview> CURRENT = new ThreadLocal<>();

	private final Wardrobe.Slot basic;
	/**
	 * Option -1 means the slot is switched off; basic() only accepts -1 up to options().length -
	 * 1.
	 */
	private final int option;
	private final String model;
	private final String shop;
	/**
	 * Fixed at construction: true when the model is already active and custom cosmetics are on, so
	 * applying this preview switches the model off.
	 */
	private final boolean removeModel;
	private final boolean thumbnail;
	/**
	 * Base time for emoteTime(), so an emote clip loops from the moment the preview is created.
	 */
	private final long opened = System.nanoTime();
	/**
	 * Identity map keyed by setting instance and read by value(); a setting that is absent from
	 * the map has no override.
	 */
	private final Map<Setting<?>, Object> values = new IdentityHashMap<>();
	private List<String> equipment, models;

	private WardrobePreview(Wardrobe.Slot basic, int option, String model, String shop) {
		this(basic, option, model, shop, false);
	}

	private WardrobePreview(Wardrobe.Slot basic, int option, String model, String shop, boolean thumbnail) {
		this.basic = basic;
		this.option = option;
		this.model = model;
		this.shop = shop;
		this.thumbnail = thumbnail;
		this.removeModel = !thumbnail && model != null && CustomCosmetics.ON.on() && CustomCosmetics.active(model);
		// Thumbnails start from a neutral base: every enabledState is false and every mode setting
		// is at its first option, so only the previewed cosmetic shows.
		if (thumbnail) {
			CosmeticView.bindAll();
			for (Map.Entry<String,Setting<?>> entry : CosmeticView.SETTINGS.entrySet())
				if (entry.getKey().endsWith(".enabledState")) values.put(entry.getValue(), false);
				else if (entry.getValue() instanceof ModeSetting) values.put(entry.getValue(), ((ModeSetting) entry.getValue()).options[0]);
		}
		if (basic != null) {
			CosmeticView.bindAll();
			if (basic.moduleId.equals("flex")) {
				values.put(FlexItems.ON, option >= 0);
				if (option >= 0) values.put(FlexItems.STYLE, basic.options()[option]);
			}
			String key = CosmeticView.key(basic.mode());
			if (key != null) {
				// The enabled flag is found by prefix, so a mode key such as "x.style" maps to
				// "x.enabledState"; it is true unless the option is -1.
				values.put(CosmeticView.SETTINGS.get(key.substring(0, key.indexOf('.')) + ".enabledState"), option >= 0);
				if (option >= 0) values.put(basic.mode(), basic.options()[option]);
				if (thumbnail && basic.mode() == Aura.STYLE && option >= 5) values.put(Aura.COLOR, "Stilfarbe");
			}
		}
		if (model != null) values.put(CustomCosmetics.ON, true);
	}

	public static WardrobePreview basic(Wardrobe.Slot basic, int option) {
		// -1 is accepted and means removal; any other index outside the option array throws.
		if (option < -1 || option >= basic.options().length) throw new IllegalArgumentException("variant");
		return new WardrobePreview(basic, option, null, null);
	}

	public static WardrobePreview model(String model) {
		return new WardrobePreview(null, 0, model, null);
	}

	public WardrobePreview forThumbnail() {
		return new WardrobePreview(basic, option, model, shop, true);
	}

	public static boolean thumbnail() {
		WardrobePreview current = CURRENT.get();
		return current != null && current.thumbnail;
	}

	public static WardrobePreview shop(String itemId) {
		ShopItems item = ShopItems.get(itemId);
		if (item == null) throw new IllegalArgumentException("preview item");
		WardrobePreview legacy = CosmeticPurchases.preview(itemId);
		// A shop item with a legacy preview keeps its slot, option and model but also keeps the
		// shop id, so purchase() and apply() take the shop path.
		return legacy == null ? new WardrobePreview(null, 0, null, itemId)
				: new WardrobePreview(legacy.basic, legacy.option, legacy.model, itemId);
	}

	public boolean matches(Wardrobe.Slot slot, int option) {
		return basic == slot && this.option == option;
	}

	public boolean matchesModel(String modelId) {
		return modelId.equals(model);
	}

	public boolean matchesShop(String itemId) {
		return itemId.equals(shop);
	}

	public String label() {
		// Removal gets the " · Aus" suffix, sword options use their display name, and a bare shop
		// preview falls back to the item name.
		return basic != null ? (option < 0 ? basic.title + " · Aus"
				: basic.moduleId.equals("swords") ? SwordCosmetics.displayName(option) : basic.options()[option])
				: model != null ? model : ShopItems.get(shop).name;
	}

	public String placementKey() {
		// Removal has no placement, and neither does a legacy shop item with no slot; a base key
		// is looked up inside enter(), so CosmeticPlacement sees this preview as current.
		if (basic != null && option < 0) return null;
		if (model != null) return CosmeticPlacement.modelKey(model);
		if (shop != null && basic == null && !CosmeticPurchases.legacy(shop)) return CosmeticPlacement.shopKey(shop);
		if (basic == null) return null;
		try (Scope ignored = enter()) { return CosmeticPlacement.baseKey(basic.moduleId); }
	}

	public String purchase() {
		return shop != null ? shop : model != null ? CosmeticPurchases.model(model)
				: basic != null && option >= 0 ? CosmeticPurchases.basic(basic.moduleId, basic.options()[option]) : null;
	}

	public boolean canApply() {
		// Thumbnails never apply; removal needs no purchase check, and everything else must pass
		// CosmeticPurchases.allowed for purchase().
		return !thumbnail && (removing() || CosmeticPurchases.allowed(purchase()));
	}

	public boolean removing() {
		return basic != null ? option < 0 : model != null && removeModel;
	}

	public boolean apply() {
		if (canApply()) {
			// Legacy shop items go through ShopCosmetics even when a slot is set; if the item is
			// neither equipped nor choosable, the method returns false before saving.
			if (shop != null && CosmeticPurchases.legacy(shop)) {
				if (!ShopCosmetics.equipped(shop) && !ShopCosmetics.choose(shop)) return false;
			}
			else if (basic != null) {
				ShopCosmetics.clearSlot(basic.moduleId);
				basic.select(option);
			} else if (model != null) {
				// If the model is kept and already active, custom cosmetics are just switched on;
				// otherwise it is toggled only when its active state differs from the target, e.g.
				// removeModel with an active model toggles it off.
				if (!removeModel && CustomCosmetics.active(model)) CustomCosmetics.ON.set(true);
				else if (CustomCosmetics.active(model) != !removeModel) CustomCosmetics.toggle(model);
			}
			else if (!ShopCosmetics.equipped(shop) && !ShopCosmetics.choose(shop)) return false;
			ClientConfig.save();
			SharedCosmetics.changed();
			return true;
		}
		return false;
	}

	/**
	 * Clears the preview so code inside the scope sees real equipment; closing the scope puts it
	 * back.
	 */
	static Scope equipped() {
		WardrobePreview old = CURRENT.get();
		CURRENT.remove();
		return new Scope(old);
	}

	public Scope enter() {
		WardrobePreview old = CURRENT.get();
		// The old preview is removed while the lists are built so that ShopCosmetics and
		// CustomCosmetics report real state; finally restores it even if building throws.
		CURRENT.remove();
		try {
			List<String> ids = new ArrayList<>(thumbnail ? Collections.emptyList() : ShopCosmetics.active());
			String slot = basic != null ? basic.moduleId : shop != null ? ShopItems.get(shop).slot : null;
			// Active items in the previewed slot are replaced; a non-legacy shop item joins the
			// list only when it is not an emote, because emotes are played through emoteClip()
			// instead.
			if (slot != null) ids.removeIf(id -> ShopItems.get(id).slot.equals(slot));
			if (shop != null && basic == null && !CosmeticPurchases.legacy(shop) && ShopItems.get(shop).emote < 0) ids.add(shop);
			equipment = Collections.unmodifiableList(ids);
			List<String> names = new ArrayList<>(thumbnail ? Collections.emptyList() : CustomCosmetics.activeNames());
			names.removeIf(name -> {
				ShopItems item = ShopItems.get(CosmeticPurchases.model(name));
				return item != null && item.retiredAscy();
			});
			if (model != null) {
				names.remove(model);
				// A model being removed stays visible only while its placement is being edited.
				if (!removeModel || CosmeticPlacement.editing(CosmeticPlacement.modelKey(model))) names.add(model);
			}
			models = Collections.unmodifiableList(names);
		} finally {
			if (old != null) CURRENT.set(old);
		}
		// Set after the finally block, so the Scope returned here restores old on close.
		CURRENT.set(this);
		return new Scope(old);
	}

	public static final class Scope implements AutoCloseable {
		private final WardrobePreview previous;

		private Scope(WardrobePreview previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	static WardrobePreview current() { return CURRENT.get(); }

	static Object value(Setting<?> setting) {
		WardrobePreview current = current();
		return current == null ? null : current.values.get(setting);
	}

	static List<String> equipment() {
		WardrobePreview current = current();
		return current == null ? null : current.equipment;
	}

	static List<String> models() {
		WardrobePreview current = current();
		return current == null ? null : current.models;
	}

	/**
	 * Returns the cape option for the capes slot, -1 for thumbnails that show no shop cape, and
	 * Integer.MIN_VALUE, which no option can equal, otherwise.
	 */
	int capeOption() {
		return basic != null && basic.moduleId.equals("capes") ? option
				: thumbnail && !shopCape() ? -1 : Integer.MIN_VALUE;
	}

	boolean shopCape() {
		return shop != null && !CosmeticPurchases.legacy(shop) && ShopItems.get(shop).slot.equals("capes");
	}

	public static boolean classicCompanion() { return CosmeticView.flag(Pets.ON, Pets.ON.on()); }

	public static boolean personalCompanion() {
		WardrobePreview current = current();
		// No personal companion while previewing a thumbnail, the pets slot or a pets shop item.
		if (current != null && (current.thumbnail || current.basic != null && current.basic.moduleId.equals("pets")
				|| current.shop != null && ShopItems.get(current.shop).slot.equals("pets"))) return false;
		return AscyIngame.equipped() && !ShopCosmetics.hasCompanion();
	}

	public static int companionIndex() { return CosmeticView.index(Pets.PET); }

	static int emoteClip() {
		WardrobePreview current = current();
		return current != null && current.shop != null ? ShopItems.get(current.shop).emote : -1;
	}

	/**
	 * Seconds since opened, wrapped to the clip duration (at least 1) and offset by 0.15; e.g. 3.4
	 * s after opening with duration 2 gives 1.55.
	 */
	static float emoteTime() {
		WardrobePreview current = current();
		int clip = emoteClip();
		return current == null || clip < 0 ? 0.0F
				: 0.15F + (float) ((System.nanoTime() - current.opened) / 1_000_000_000D
						% Math.max(1F, EmoteAnimation.DURATION[clip]));
	}
}
