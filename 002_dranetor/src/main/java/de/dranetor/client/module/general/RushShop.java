/*
 * Keeps a set of chosen starting items for a practice round and makes sure their summed prices fit
 * in two separate budgets, one in iron and one in gold. The price and currency of each choice come
 * from the SimShop offer with that choice's id. Callers change the selection with toggle. left and
 * available recompute the remaining budget from the current selection on every call instead of
 * storing it. equip then writes a fixed item into slot 0 and each chosen offer into the player's
 * item array at the slot stored on that choice.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.RushShopScreen;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Start-Loadout für die Übung, gedeckelt auf das Budget von 24 Eisen / 4 Gold.
 */
public final class RushShop {

	public static final int IRON = 24, GOLD = 4;

	/**
	 * Each constant holds a SimShop offer id, a German and an English label, and the slot it fills
	 * in equip. SWORD uses slot 0, the same slot equip fills with the fixed start item, so
	 * choosing it replaces that item.
	 */
	public enum Choice {
		WOOL("wool", "16 Wolle", "16 wool", 1), SWORD("stonesword", "Steinschwert", "Stone sword", 0),
		SHEARS("shears", "Schere", "Shears", 2), AXE("axe", "Holzaxt", "Wooden axe", 3),
		APPLE("gapple", "Goldapfel", "Golden apple", 4), TNT("tnt", "TNT", "TNT", 5);

		private final String id, german, en;
		private final int slot;

		Choice(String id, String german, String en, int slot) {
			this.id = id; this.german = german; this.en = en; this.slot = slot;
		}

		public String title() { return Lang.english() ? en : german; }
		public int price() { return SimShop.offer(id).price; }
		/**
		 * An offer whose res equals 1 counts against the gold budget; any other res value counts
		 * against iron.
		 */
		public boolean gold() { return SimShop.offer(id).res == 1; }
	}

	private final EnumSet<Choice> selected = EnumSet.noneOf(Choice.class);

	public static void open(GuiScreen parent) {
		Minecraft.func_71410_x().func_147108_a(new RushShopScreen(parent));
	}

	/** Öffnet den Shop nur in einer aktiven, gerade nicht beschäftigten Trainingswelt. */
	public static void openFromIsland() {
		if (TrainingWorld.active() && !TrainingWorld.busy()) open(null);
	}

	public boolean selected(Choice choice) { return selected.contains(choice); }

	/**
	 * Starts from the full budget of the requested currency and subtracts the price of every
	 * selected choice in that currency. For example, if WOOL cost 4 iron and SHEARS 20 iron,
	 * selecting both would leave 24 - 4 - 20 = 0 iron.
	 */
	public int left(boolean gold) {
		int left = gold ? GOLD : IRON;
		for (Choice choice : selected) if (choice.gold() == gold) left -= choice.price();
		return left;
	}

	public boolean available(Choice choice) {
		// A choice that is already selected always counts as available, so it stays toggleable
		// even when the budget is used up.
		return selected(choice) || left(choice.gold()) >= choice.price();
	}

	public void toggle(Choice choice) {
		// remove returns false only when the choice was absent. Only then is it added, and only if
		// its price fits the remaining budget of its currency. A call on a selected choice
		// therefore just deselects it.
		if (!selected.remove(choice) && available(choice)) selected.add(choice);
	}

	RushShop copy() {
		// The copy gets its own EnumSet filled with the same choices, so later toggles on either
		// instance do not affect the other.
		RushShop copy = new RushShop();
		copy.selected.addAll(selected);
		return copy;
	}

	/** Legt das Start-Item und alle gewählten Angebote in die Slots des Spielers. */
	void equip(ReplayPractice.Actor player) {
		// Slot 0 is filled before the loop, so a selected SWORD overwrites it.
		player.items[0] = new ItemStack(Items.field_151041_m);
		for (Choice choice : selected) {
			SimShop.Offer offer = SimShop.offer(choice.id);
			player.items[choice.slot] = new ItemStack(offer.item, offer.amount, offer.meta);
		}
	}
}
