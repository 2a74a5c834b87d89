/*
 * Draws a HUD panel of inventory counts for four resource items and, optionally, the total of all
 * block items and of arrows, each row an item icon followed by its number. entries builds the rows
 * either from the player's main inventory or from fixed sample numbers in preview mode, filtered
 * by the hide-zero and blocks settings. The Hud class calls entries again in each of width, height
 * and render to size the panel and to stack rows vertically or in one horizontal line.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/**
 * Resource counter: a HUD panel with item icons and inventory counts.
 * Editable settings: layout orientation, hide-zero, optional block + arrow
 * counts and a low-block warning.
 */
public final class Resources extends Module {
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
	static final ModeSetting LAYOUT = new ModeSetting("layout", "Anordnung", new String[] {"Senkrecht", "Waagerecht"}, "Senkrecht");
	static final BoolSetting HIDE_ZERO = new BoolSetting("hideZero", "Leere ausblenden", true);
	static final BoolSetting BLOCKS = new BoolSetting("blocks", "Blöcke & Pfeile", true);
	/**
	 * A value of 0 switches the red low-block warning off, since text tests value() > 0.
	 */
	static final SliderSetting LOW_BLOCKS = new SliderSetting("lowBlocks", "Blöcke rot unter", 0, 64, 4, 16);

	private static final Item[] RES = {Items.field_151042_j, Items.field_151043_k, Items.field_151045_i, Items.field_151166_bC};

	public Resources() {
		super("resources", "Ressourcen-Zähler", "Eisen, Gold, Diamant, Smaragd, Blöcke und Pfeile im Inventar", Category.HUD);
	}

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(LAYOUT);
		add(HIDE_ZERO.desc("Ressourcen mit 0 nicht anzeigen"));
		add(BLOCKS.desc("Zusätzlich Anzahl aller Blöcke und Pfeile"));
		add(LOW_BLOCKS.desc("Blockzahl wird rot, wenn du weniger hast", "(0 = aus)").visibleIf(BLOCKS::on).sub());
		addHud(new Hud());
	}

	// row element = {ItemStack icon, int count, int kind}
	private static List<Object[]> entries(boolean preview) {
		// counts slots 0-3 follow RES, slot 4 counts every block item and slot 5 arrows; the slot
		// index is stored as the row's kind.
		List<Object[]> out = new ArrayList<>();
		int[] counts = new int[6];
		// Sample numbers let the panel be sized and drawn in the editor without reading the
		// player's inventory.
		if (preview) counts = new int[] {23, 8, 2, 1, 48, 7};
		else for (ItemStack s : Minecraft.func_71410_x().field_71439_g.field_71071_by.field_70462_a) {
			if (s == null) continue;
			for (int i = 0; i < RES.length; i++) if (s.func_77973_b() == RES[i]) counts[i] += s.field_77994_a;
			if (s.func_77973_b() instanceof ItemBlock) counts[4] += s.field_77994_a;
			else if (s.func_77973_b() == Items.field_151032_g) counts[5] += s.field_77994_a;
		}
		ItemStack[] icons = {new ItemStack(Items.field_151042_j), new ItemStack(Items.field_151043_k),
				new ItemStack(Items.field_151045_i), new ItemStack(Items.field_151166_bC),
				new ItemStack(Blocks.field_150325_L), new ItemStack(Items.field_151032_g)};
		int n = BLOCKS.on() ? 6 : 4;
		// With blocks on, the block row stays even at zero so the red warning can show. With
		// hide-zero on and counts {23,0,0,0,0,7}, the rows are iron, blocks and arrows.
		for (int i = 0; i < n; i++) if (!HIDE_ZERO.on() || counts[i] != 0 || (i == 4 && BLOCKS.on()))
			out.add(new Object[] {icons[i], counts[i], i});
		return out;
	}

	private static String text(Object[] e) {
		int c = (int) e[1], kind = (int) e[2];
		// Only the block row can turn red: with the threshold at 16, 12 blocks show red and 16
		// show white.
		boolean low = kind == 4 && LOW_BLOCKS.value() > 0 && c < LOW_BLOCKS.value();
		return (low ? "§c" : "§f") + c;
	}

	private static final class Hud extends HudElement {
		Hud() { super("resources", "Ressourcen-Zähler", 0.90f, 0.80f, 0, 0); }

		/**
		 * The panel is hidden when no row survives the filters; this live call reads the player's
		 * inventory directly.
		 */
		@Override public boolean shouldRender() { return ON.on() && GameHudModules.hudVisible() && !entries(false).isEmpty(); }
		@Override public boolean isEditable() { return ON.on(); }
		@Override public boolean hasBackground() { return true; }

		private static boolean horizontal() { return LAYOUT.index() == 1; }

		@Override
		public int width(boolean preview) {
			List<Object[]> l = entries(preview);
			if (horizontal()) {
				int w = 4;
				// Per row: a 20 px icon slot, the text width and 4 px of gap, plus 4 px of leading
				// padding, the same step render uses to advance cx.
				for (Object[] e : l) w += 20 + Render.width(text(e)) + 4;
				return w;
			}
			int w = 0;
			for (Object[] e : l) w = Math.max(w, Render.width(text(e)));
			// The 26 px covers the icon column and padding, and the widest number sets the rest.
			return 26 + w;
		}

		@Override
		public int height(boolean preview) {
			// Vertical rows take 17 px each plus 5 px padding, with at least one row's height even
			// for an empty list.
			return horizontal() ? 22 : Math.max(1, entries(preview).size()) * 17 + 5;
		}

		@Override
		public void render(float x, float y, boolean preview) {
			List<Object[]> l = entries(preview);
			panel(x, y, width(preview), height(preview), Theme.r(5), bg(130));
			float cx = x + 4, cy = y + 3;
			for (Object[] e : l) {
				String t = text(e);
				Render.item((ItemStack) e[0], (int) cx, (int) cy);
				Render.text(t, cx + 19, cy + 4, -1, true);
				if (horizontal()) cx += 20 + Render.width(t) + 4;
				else cy += 17;
			}
		}
	}
}
