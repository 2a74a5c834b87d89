/*
 * Runs a wardrobe screen as a centred panel. Its right column is a stage that shows the player
 * model, a sword or flex preview, or a flat thumbnail, and the area to its left shows the active
 * tab's content. Tabs are indices relative to Wardrobe.slots().size(): below it each index is a
 * cosmetic slot, equal to it is Outfits, plus one Colours, plus three the shop, plus four the rank
 * panel and plus five rank cosmetics, while other indices fall to the custom model list. Every
 * frame clears hits, and the draw methods record each clickable rectangle with an action kind and
 * a value; the mouse handlers scan that list from the end and pass the winner to click, so the
 * rectangles drawn last win and a click acts on the previous frame's layout. preview, selectedItem
 * and adjusting form the try-on state that selectTab, Escape and many actions reset together.
 */
package de.dranetor.client.gui;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.Capes;
import de.dranetor.client.module.general.CosmeticPlacement;
import de.dranetor.client.module.general.CosmeticPurchases;
import de.dranetor.client.module.general.CosmeticRanks;
import de.dranetor.client.module.general.CustomCosmetics;
import de.dranetor.client.module.general.EmotePreview;
import de.dranetor.client.module.general.Emotes;
import de.dranetor.client.module.general.FlexItems;
import de.dranetor.client.module.general.Pets;
import de.dranetor.client.module.general.SharedCosmetics;
import de.dranetor.client.module.general.ShopCosmetics;
import de.dranetor.client.module.general.ShopItems;
import de.dranetor.client.module.general.SwordCosmetics;
import de.dranetor.client.module.general.Wardrobe;
import de.dranetor.client.module.general.WardrobePreview;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.IntBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.settings.GameSettings;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/** Wardrobe screen: cosmetics shop, outfits and colours beside a rotatable player preview. */
public final class WardrobeScreen extends GuiScreen {
	/**
	 * Screen shown again when Escape is pressed with nothing selected, or when click falls through
	 * to its default case, as the "Fertig" control does.
	 */
	private final GuiScreen parent;
	/**
	 * Picking a cosmetic in the rank panel runs tryRankCosmetic, and its second callback drops the
	 * try-on preview and the selected shop item together.
	 */
	private final RankWardrobePanel ranks = new RankWardrobePanel(this::tryRankCosmetic,
			() -> { preview = null; selectedItem = -1; });
	/**
	 * Start time in milliseconds; drawWardrobe derives the fade-in and the animation time t from
	 * it.
	 */
	private final long opened = System.currentTimeMillis();
	/**
	 * Index below Wardrobe.slots().size() is a slot; the others are offsets from that count (0
	 * Outfits, 1 Colours, 3 shop, 4 ranks, 5 rank cosmetics). Only the constructor, selectTab and
	 * the debug setters write it.
	 */
	private int tab;
	private int lastCosmeticTab;
	/**
	 * One page counter shared by slot options, outfits and custom models; click and the wheel move
	 * it without an upper bound, and each draw method clamps it to its own page count.
	 */
	private int variantPage;
	/**
	 * The four popup flags are cleared together by closeMenus; while any is set, keys other than
	 * Escape are dropped and a left click only reaches that popup's own hit kinds.
	 */
	private boolean categoriesOpen;
	private boolean moreOpen;
	private boolean filtersOpen;
	private boolean sharingOpen;
	/**
	 * Index into ShopItems.ALL of the chosen card, or -1; it is reset together with preview
	 * wherever the try-on ends.
	 */
	private int selectedItem = -1;
	/** When the current item was selected; emote previews play relative to this moment. */
	private long selectedAt = System.nanoTime();
	/**
	 * Anchor of the More menu, written by drawRight just before drawMenus reads it in the same
	 * frame; the visibility panel reuses moreY.
	 */
	private float moreX;
	private float moreY;
	/**
	 * Anchor of the purchase-filter menu, set by drawShop 24 pixels below the filter chip.
	 */
	private float filterX;
	private float filterY;
	/**
	 * Row of Wardrobe.COLORABLE edited on the Colours tab; right clicks and the category overlay
	 * set it.
	 */
	private int colorSlot;
	/**
	 * Turn of the preview in degrees; 20 faces front and 200 shows the back. yawVel is the
	 * per-frame spin left from a drag and decays by a factor of 0.9 per frame.
	 */
	private float yaw = 20, yawVel;
	/** Scissor rectangle scratch kept between GL state changes to avoid per-frame allocations. */
	private final IntBuffer playerClip =
			BufferUtils.createIntBuffer(16);

	// Kategorie-Menü im Cosmetics-Tab: nur Arten sind einzeln zu wählen –
	// "Schwerter" und "Flex" springen zu ihren eigenen Garderobe-Tabs.
	private String shopCategory = "";
	/**
	 * The empty string means all types; "swords" and "flex" filter nothing but switch to their
	 * slot tabs in selectCategory.
	 */
	private static final String[] SHOP_CATEGORIES = {
		"", "hats", "wings", "capes", "pets", "halo", "aura", "backsword", "swords",
		"flex", "tail", "orbit", "trail", "footprints", "emote", "spray", "victory",
		"badge"
	};
	/**
	 * Reduced list for the rank cosmetics tab; indices stored in hits refer to whichever array
	 * shopCategories returned when the frame was drawn.
	 */
	private static final String[] RANK_CATEGORIES = { "", "capes", "pets", "aura", "emote" };
	/**
	 * The rail, the overlay and selectCategory all read through this, so a stored index only holds
	 * while the tab stays the same.
	 */
	private String[] shopCategories() {
		return rankCosmeticsTab() ? RANK_CATEGORIES : SHOP_CATEGORIES;
	}
	/**
	 * Model scale factor, held between 0.7 and 1.4 by zoom(); key 0 and zoom control value 0 set
	 * it back to 1.
	 */
	private float zoom = 1;
	/**
	 * Outfit or item being tried on; while non-null it is entered as a scope around model and
	 * sword drawing, and case 34 can apply it.
	 */
	private WardrobePreview preview;
	/**
	 * Placement editor mode: the right panel shows sliders instead of tab content, arrow keys and
	 * Enter do nothing, and the model is drawn with placementDraft.
	 */
	private boolean adjusting;
	/**
	 * Thumbnail renderers built on first use, one per skin model, and reused by drawPlayer0 across
	 * frames.
	 */
	private CosmeticThumbnailPlayer thumbnailClassic;
	private CosmeticThumbnailPlayer thumbnailSlim;
	/**
	 * Key of the item whose size and position are edited; placementDraft is its unsaved copy,
	 * written to storage only by case 40.
	 */
	private String placementKey;
	private CosmeticPlacement.Values placementDraft;
	/**
	 * Thumbnail cache that paints through paintThumbnail; beginFrame starts each frame and close
	 * runs when the screen is left.
	 */
	private final CosmeticThumbnails thumbnails = new CosmeticThumbnails(this::paintThumbnail);
	/** Personal Ascy shown on its shop card. */
	private final AscyWidget personalAscy = new AscyWidget();
	/**
	 * True from a press on the stage until release; drag events then turn yaw by the mouse's x
	 * movement since lastMx.
	 */
	private boolean dragging;
	private int lastMx;
	private long lastDrag;
	/**
	 * Panel rectangle and stage column width, computed by the init override from the screen size.
	 */
	private int px, py, pw, ph, previewWidth; // Vorschau rechts, Liste links
	/**
	 * Built by drawShop and rebuilt there whenever its width or position changes; null until the
	 * shop is first drawn.
	 */
	private GuiTextField shopSearch;
	private int shopSearchWidth;
	/**
	 * Normalised query the match list was built for; null forces updateShopMatches to rebuild,
	 * since no string equals null.
	 */
	private String shopQuery;
	/** Shop items matching the current search, in shop order. Refilled when the text changes. */
	private final List<Integer> shopMatches = new ArrayList<>();
	/** Test hook: jump to the shop page holding this cosmetic once its matches are known. */
	private String debugPurchase;

	// (absolute rectangle, action, value)
	private final List<float[]> hits = new ArrayList<>();
	/**
	 * Message shown for six seconds after statusAt, always set through say.
	 */
	private String status = "";
	private long statusAt;
	/**
	 * Kind 11 is the hue bar, 12 the light bar and 38 a placement axis; the index is the colour
	 * row or the axis.
	 */
	private float[] dragBar; // (kind, index, trayX, trayWidth) while one is held

	/**
	 * Palette shown on the Colours tab as two rows of six; case 14 receives row * 100 + swatch
	 * index.
	 */
	private static final int[] SWATCHES = {
		0xFF5252, 0xFF9800, 0xFFEB3B, 0x66BB6A, 0x26C6DA, 0x42A5F5,
		0x7E57C2, 0xEC407A, 0xF5F5F5, 0x9E9E9E, 0x212121, 0x8D6E63
	};
	/**
	 * Current shop page; keys, wheel and pager only keep it at zero or above, and drawShop trims
	 * it to the last page.
	 */
	private int shopPage;

	/**
	 * Starts on the shop tab, slot count plus three.
	 */
	public WardrobeScreen(GuiScreen parent) {
		this.parent = parent;
		this.tab = Wardrobe.slots().size() + 3; // opens on the Cosmetics tab
	}

	/**
	 * Switches to the slot whose moduleId equals id; with no match the tab stays as it was.
	 */
	public WardrobeScreen showCategory(String id) {
		for (int i = 0; i < Wardrobe.slots().size(); ++i) {
			if (Wardrobe.slots().get(i).moduleId.equals(id)) {
				selectTab(i);
				break;
			}
		}
		return this;
	}

	/**
	 * Sets tab and turn directly, skipping every reset selectTab performs, and moves lastDrag a
	 * minute ahead.
	 */
	public WardrobeScreen debugTab(int t, float rot) {
		tab = t;
		yaw = rot;
		lastDrag = System.currentTimeMillis() + 60_000;
		return this;
	}

	/**
	 * Kept until the next drawShop, which turns to the page holding this item and then clears it.
	 */
	public WardrobeScreen debugShopItem(String id) {
		debugPurchase = id;
		return this;
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}

	/**
	 * Computes the layout: pw and ph are the two screen-size fields minus 24, capped at 1200 and
	 * 680, and px and py centre them; the stage takes 28 percent of pw, held between 106 and 340.
	 * A 854 by 480 screen gives pw 830, ph 456, px 12, py 12 and previewWidth 232.
	 */
	@Override
	public void func_73866_w_() {
		Keyboard.enableRepeatEvents(true);
		pw = Math.min(field_146294_l - 24, 1200);
		ph = Math.min(field_146295_m - 24, 680);
		// A drag in progress is dropped because the rectangle it refers to may have moved.
		dragging = false;
		dragBar = null;
		px = (field_146294_l - pw) / 2;
		py = (field_146295_m - ph) / 2;
		previewWidth = Math.min(340, Math.max(106, pw * 28 / 100));
		field_146292_n.clear(); // every button of this screen is custom-painted
	}

	/**
	 * Undoes the init override: releases the thumbnail cache, turns key repeat off and clears
	 * try-on, editor, popups and drags.
	 */
	@Override
	public void func_146281_b() {
		thumbnails.close();
		Keyboard.enableRepeatEvents(false);
		preview = null;
		selectedItem = -1;
		adjusting = false;
		closeMenus();
		dragging = false;
		// Placement bars (kind 38) only change the draft, so only a held colour bar has something
		// to save.
		if (dragBar != null && dragBar[0] != 38) ClientConfig.save(); // a held colour slider still saves
		dragBar = null;
	}

	/**
	 * Choosing the current tab only leaves the placement editor. Any other target clears try-on,
	 * popups, search focus, option page, category and shop page, and sets shopQuery to null so the
	 * matches are rebuilt, which matters because shop and rank cosmetics filter the catalogue
	 * differently.
	 */
	private void selectTab(int target) {
		if (target == tab) {
			adjusting = false;
			return;
		}
		preview = null;
		selectedItem = -1;
		adjusting = false;
		closeMenus();
		// Unfocusing keeps typed keys from landing in a field that is no longer shown.
		if (shopSearch != null) shopSearch.func_146195_b(false);
		variantPage = 0;
		categoriesOpen = false;
		tab = target;
		shopQuery = null;
		shopCategory = "";
		shopPage = 0;
		if (tab < Wardrobe.slots().size()) lastCosmeticTab = tab;
	}

	/** Cosmetics shop or the rank cosmetics tab. */
	private boolean shopTab() {
		// True on both catalogue tabs, so search, paging, filters and the category rail behave the
		// same on each.
		return tab == Wardrobe.slots().size() + 3 || rankCosmeticsTab();
	}

	private boolean rankCosmeticsTab() {
		return tab == Wardrobe.slots().size() + 5;
	}

	/** Index des Schwert-Slots, sonst -1. */
	private static int swordsTab() {
		// Linear search by moduleId; -1 when no slot has the id "swords".
		for (int i = 0; i < Wardrobe.slots().size(); ++i)
			if (Wardrobe.slots().get(i).moduleId.equals("swords")) return i;
		return -1;
	}

	/**
	 * Also true on the Colours tab while the chosen colour row is the swords one, so colour
	 * changes show on the sword preview.
	 */
	private boolean swordPreview() {
		return tab == swordsTab() ||
			(tab == Wardrobe.slots().size() + 1 && Wardrobe.COLORABLE[colorSlot][0].equals("swords"));
	}

	private static int flexTab() {
		for (int i = 0; i < Wardrobe.slots().size(); ++i)
			if (Wardrobe.slots().get(i).moduleId.equals("flex")) return i;
		return -1;
	}

	private boolean flexPreview() {
		// A flex slot tab shows the flex preview instead of the player model.
		return tab == flexTab();
	}

	/**
	 * Maps an index of the current tab's category array to its id. Swords and flex leave the shop
	 * through selectTab, which already closes popups and resets paging; other ids filter the cards
	 * starting from page 0.
	 */
	private void selectCategory(int index) {
		String id = shopCategories()[index];
		if (id.equals("swords")) { selectTab(swordsTab()); return; }
		if (id.equals("flex")) { selectTab(flexTab()); return; }
		shopCategory = id;
		shopPage = 0;
		closeMenus();
	}

	/**
	 * Jumps straight to rank cosmetics; clearing shopQuery makes the next draw rebuild the matches
	 * with the rank filter.
	 */
	public WardrobeScreen debugRankCosmetics() {
		tab = Wardrobe.slots().size() + 5;
		shopQuery = null;
		return this;
	}

	private boolean rankTab() { return tab == Wardrobe.slots().size() + 4; }

	/**
	 * Shows the rank panel with the given rank chosen, without the resets of selectTab.
	 */
	public WardrobeScreen debugRank(int rank) {
		tab = Wardrobe.slots().size() + 4;
		ranks.debugRank(rank);
		return this;
	}

	public WardrobeScreen debugRankPage(int page) {
		ranks.debugPage(page);
		return this;
	}

	/**
	 * Selects the shop item when its id is known and marks it in the rank panel.
	 */
	public WardrobeScreen debugRankCosmetic(String id) {
		tryRankCosmetic(id);
		ranks.debugItem(id);
		return this;
	}

	/**
	 * Unknown ids are ignored; a known one is selected by its position in ShopItems.ALL, the index
	 * every shop hit carries.
	 */
	private void tryRankCosmetic(String id) {
		ShopItems item = ShopItems.get(id);
		if (item != null) selectShopItem(ShopItems.ALL.indexOf(item));
	}

	/**
	 * Left edge of the stage column, which ends at the panel's right edge.
	 */
	private int previewLeft() { return px + pw - previewWidth; }

	private int previewTop() {
		// Short windows have no stage title, so the preview starts higher.
		return py + (ph < 300 ? 52 : 102);
	}

	/**
	 * With ph 456 and py 12 the stage ends at 420 when nothing is tried on and at 342 otherwise,
	 * leaving room for the selection panel.
	 */
	private int previewBottom() {
		// Item panels reserve extra room for the name and their action buttons.
		return py + ph - (preview == null && selectedItem < 0 ? 48 : 126);
	}

	/** Width of the permanent category column in the cosmetics shop. */
	private int categoryWidth() {
		// A 148-wide rail only on the catalogue tabs, outside the editor and when the panel is at
		// least 820 by 440; otherwise the category is a drop-down chip.
		return shopTab() && !adjusting && pw >= 820 && ph >= 440 ? 148 : 0;
	}

	/** Whether the mouse is over the character viewport. */
	private boolean overPreview(int mx, int my) {
		// Same rectangle the model is clipped to: 9 in from the column edge, 12 narrower, and
		// never of negative height.
		return in(mx, my, previewLeft() + 9, previewTop(),
				previewWidth - 12, Math.max(0, previewBottom() - previewTop()));
	}

	/**
	 * Passes the periodic update to the search field once it exists, so its cursor keeps blinking.
	 */
	@Override
	public void func_73876_c() {
		if (shopSearch != null) shopSearch.func_146178_a();
	}

	@Override
	protected void func_73869_a(char c, int key) throws IOException {
		// The rank panel sees keys first and may consume them.
		if (rankTab() && ranks.key(c, key)) return;
		// Escape closes in layers: placement, menus, preview, screen.
		if (adjusting && key == Keyboard.KEY_ESCAPE) { adjusting = false; dragBar = null; return; }
		if (adjusting && (key == Keyboard.KEY_LEFT || key == Keyboard.KEY_RIGHT || key == Keyboard.KEY_RETURN)) return; // arrows and Enter do nothing while adjusting
		// Open menus take Escape themselves and swallow all other keys.
		if ((categoriesOpen || moreOpen || filtersOpen || sharingOpen) && key == Keyboard.KEY_ESCAPE) {
			closeMenus();
			return;
		}
		// Keys are dropped while a popup is open so they cannot act behind it.
		if (categoriesOpen || moreOpen || filtersOpen || sharingOpen) return;
		// Shop keys apply only outside the editor and once the search field exists, which first
		// happens after the shop has been drawn.
		if (!adjusting && shopTab() && shopSearch != null) {
			// Ctrl+F focuses the search; page keys only work while the field is unfocused.
			if (func_146271_m() && key == Keyboard.KEY_F) {
				shopSearch.func_146195_b(true);
				return;
			}
			// A focused field takes every other key; Escape and Enter unfocus it instead of
			// closing the screen.
			if (shopSearch.func_146206_l()) {
				if (key == Keyboard.KEY_ESCAPE || key == Keyboard.KEY_RETURN) shopSearch.func_146195_b(false);
				else shopSearch.func_146201_a(c, key);
				return;
			}
			if (key == Keyboard.KEY_PRIOR || key == Keyboard.KEY_NEXT) {
				// Only the lower bound is kept here; drawShop trims shopPage to the last page on
				// the next frame.
				shopPage = Math.max(0, shopPage + (key == Keyboard.KEY_PRIOR ? -1 : 1));
				return;
			}
		}
		// Escape or the wardrobe key; the key != 0 test binds only to the second comparison, so an
		// unbound key code of 0 never counts.
		if (key == Keyboard.KEY_ESCAPE || key == Wardrobe.KEY.func_151463_i() && key != 0) {
			// A first press ends the try-on, a second returns to the parent screen.
			if (preview != null || selectedItem >= 0) {
				preview = null;
				selectedItem = -1;
			} else field_146297_k.func_147108_a(parent);
			return;
		}
		if (key == Keyboard.KEY_ADD || key == Keyboard.KEY_EQUALS) { // zoom in
			zoom(0.1f);
			return;
		}
		if (key == Keyboard.KEY_SUBTRACT || key == Keyboard.KEY_MINUS) { // zoom out
			zoom(-0.1f);
			return;
		}
		if (key == Keyboard.KEY_0 || key == Keyboard.KEY_NUMPAD0) { // 0 resets zoom
			zoom = 1;
			return;
		}
		// Left/right cycle through Cosmetics, Outfits and Rank cosmetics.
		if (key == Keyboard.KEY_LEFT || key == Keyboard.KEY_RIGHT) {
			int count = Wardrobe.slots().size();
			// Left and Right cycle shop, Outfits and rank cosmetics. With 6 slots main is {9, 6,
			// 11}; from Outfits (at 1) Left picks (1 + 2) % 3 = 0, the shop, and Right from 11
			// wraps to 9. A tab not in the list counts as position 0.
			int[] main = { count + 3, count, count + 5 };
			int at = 0;
			for (int i = 0; i < main.length; ++i) if (tab == main[i]) at = i;
			selectTab(main[(at + (key == Keyboard.KEY_LEFT ? main.length - 1 : 1)) % main.length]);
			return;
		}
	}

	/**
	 * Mouse press: super runs first and may switch screens, and the check below keeps stale hits
	 * from acting then. Right clicks lead to colour editing; left clicks go through popups, the
	 * rank panel, the search field, the recorded hits and finally start a stage drag.
	 */
	@Override
	protected void func_73864_a(int mx, int my, int button) throws IOException {
		super.func_73864_a(mx, my, button);
		if (field_146297_k.field_71462_r != this) return; // an action may have opened another screen
		if (button == 1) { // right click opens the colour editor of that cosmetic
			// With a popup open a right click only closes it.
			if (categoriesOpen || moreOpen || filtersOpen || sharingOpen) {
				closeMenus();
				return;
			}
			// Scans from the topmost hit; only the first rectangle containing the mouse is
			// considered, whether or not it maps to a colour row.
			for (int k = hits.size() - 1; k >= 0; --k) {
				float[] h = hits.get(k);
				if (!in(mx, my, h[0], h[1], h[2], h[3])) continue;
				// Shop cards are selected instead of opening colours.
				if (h[4] == 33) { selectShopItem((int) h[5]); return; }
				String id = null;
				// Option tiles map to the current slot, except the "Aus" tile with value -1; tab
				// buttons map only when their value is a slot index.
				if (h[4] == 1 && h[5] >= 0 && tab < Wardrobe.slots().size())
					id = Wardrobe.slots().get(tab).moduleId;
				if (h[4] == 0 && h[5] < Wardrobe.slots().size())
					id = Wardrobe.slots().get((int) h[5]).moduleId;
				if (h[4] == 22) id = "customcosmetics";
				// Shop hits use their item's slot id, so a colourable shop item opens the same
				// colour row as its slot tab.
				if (h[4] == 33 || h[4] == 23) id = ShopItems.ALL.get((int) h[5]).slot;
				// A negative colorIndex means the id has no colour row, and the click then does
				// nothing more.
				int index = id == null ? -1 : Wardrobe.colorIndex(id);
				if (index >= 0) {
					colorSlot = index;
					// colorSlot is set first; selectTab leaves it untouched, so the Colours tab
					// opens on that row.
					selectTab(Wardrobe.slots().size() + 1);
				}
				return;
			}
			return;
		}
		// Buttons other than left and right are ignored.
		if (button != 0) return;
		// Popups take only their own kinds (70 More, 27 filters, 71 visibility); a click anywhere
		// else closes every popup and does nothing more.
		if (moreOpen || filtersOpen || sharingOpen) {
			for (int k = hits.size() - 1; k >= 0; --k) {
				float[] h = hits.get(k);
				if ((moreOpen && h[4] == 70 || filtersOpen && h[4] == 27 || sharingOpen && h[4] == 71)
						&& in(mx, my, h[0], h[1], h[2], h[3])) {
					click((int) h[4], (int) h[5]);
					return;
				}
			}
			closeMenus();
			return;
		}
		// The category overlay takes slot tabs (30), colour rows (32) and shop categories (64);
		// any other click only closes it.
		if (categoriesOpen) {
			for (int k = hits.size() - 1; k >= 0; --k) {
				float[] h = hits.get(k);
				if ((h[4] == 30 || h[4] == 32 || h[4] == 64) && in(mx, my, h[0], h[1], h[2], h[3])) {
					// selectCategory itself switches tabs for swords and flex.
					if (h[4] == 64) selectCategory((int) h[5]);
					else if (h[4] == 32) colorSlot = (int) h[5];
					else selectTab((int) h[5]);
					categoriesOpen = false;
					return;
				}
			}
			categoriesOpen = false;
			return;
		}
		// The rank panel gets the click before the generic hits.
		if (rankTab() && ranks.click(mx, my, button)) return;
		if (!adjusting && shopTab() && shopSearch != null) {
			// Clicking the field focuses it, clicking elsewhere unfocuses it.
			boolean overSearch = in(mx, my, shopSearch.field_146209_f, shopSearch.field_146210_g,
					shopSearchWidth, 24f);
			// Focus follows every left click here, so clicking a card also leaves the field.
			shopSearch.func_146195_b(overSearch);
			// The 24-pixel height matches the field drawShop builds.
			if (overSearch) { shopSearch.func_146192_a(mx, my, button); return; }
		}
		// The last recorded hit is drawn on top, so it wins.
		for (int k = hits.size() - 1; k >= 0; --k) {
			float[] h = hits.get(k);
			// Same half-open test as in().
			if (mx >= h[0] && mx < h[0] + h[2] && my >= h[1] && my < h[1] + h[3]) {
				// Sliders follow the press instead of waiting for another click.
				if (h[4] == 11 || h[4] == 12 || h[4] == 38) {
					// Kind, index, tray x and tray width are kept so bar() can map later drag
					// positions without the hit.
					dragBar = new float[] { h[4], h[5], h[0], h[2] };
					bar(mx);
					return;
				}
				click((int) h[4], (int) h[5]);
				// Colour resets and swatches save at once; slider colours are saved on release.
				if (h[4] == 13 || h[4] == 14) ClientConfig.save();
				return;
			}
		}
		// Dragging over the preview rotates it.
		if (overPreview(mx, my)) {
			// A drag starts only when no hit took the click.
			dragging = true;
			lastMx = mx;
		}
	}

	/**
	 * Handles button ids 902, opening the bed design screen with this one as parent, and 901,
	 * opening the emote browser.
	 */
	@Override
	protected void func_146284_a(GuiButton b) {
		if (b.field_146127_k == 902) {
			field_146297_k.func_147108_a(new BedDesignScreen(this));
			return;
		}
		if (b.field_146127_k == 901) Emotes.browse();
	}

	/**
	 * Read by bottom() and drawShop, which show the text for six seconds from statusAt.
	 */
	private void say(String s) {
		status = s;
		statusAt = System.currentTimeMillis();
	}

	/** Applies the value of the held slider bar at the mouse position. */
	private void bar(int mx) {
		// Maps the mouse to 0..1 along the held tray: tray x 100, width 200 and mouse 175 give
		// 0.375.
		float f = Math.max(0, Math.min(1, (mx - dragBar[2]) / dragBar[3]));
		// Placement bars: axis 0 is size from 0.5 to 1.5 in steps of 0.05, the others are offsets
		// from -0.5 to 0.5 in steps of 0.025. With f 0.375 size becomes 0.875 and rounds to 0.9;
		// an offset axis gets -0.125.
		if (dragBar[0] == 38) {
			int axis = (int) dragBar[1];
			double value = axis == 0 ? 0.5 + f : -0.5 + f;
			double step = axis == 0 ? 0.05 : 0.025;
			placementDraft = placementDraft.with(axis, Math.round(value / step) * step);
			return;
		}
		// Colour bars read the row's current hue and light back, replace one of them and store the
		// result as RGB, so the other bar keeps its position.
		String id = Wardrobe.COLORABLE[(int) dragBar[1]][0];
		float[] hl = hueLight(id);
		if (dragBar[0] == 11) hl[0] = f; else hl[1] = f; // light runs dark -> colour -> white
		Wardrobe.setCustomColor(id, fromHueLight(hl[0], hl[1]));
	}

	private static float[] hueLight(String id) {
		// With no custom colour (a negative value) the bars start at hue 0.08 and light 0.5.
		int c = Wardrobe.customColor(id);
		if (c < 0) return new float[] { 0.08f, 0.5f };
		float[] hsb = Color.RGBtoHSB(c >> 16 & 255, c >> 8 & 255, c & 255, null);
		// Inverse of fromHueLight: fully saturated colours map to brightness / 2, so at most 0.5,
		// and paler ones to 0.5 plus half their missing saturation. Pure red gives 0.5, full
		// brightness with saturation 0.5 gives 0.75.
		float light = hsb[1] < 0.99f ? 0.5f + (1 - hsb[1]) / 2 : hsb[2] / 2;
		return new float[] { hsb[0], light };
	}

	private static int fromHueLight(float h, float l) {
		// Light up to 0.5 keeps full saturation and sets brightness to 2 * light, at least 0.04;
		// above 0.5 saturation falls to 0 at light 1 with brightness 1. Light 0.75 gives
		// saturation 0.5.
		float s = l <= 0.5f ? 1 : 1 - (l - 0.5f) * 2;
		float v = l <= 0.5f ? Math.max(0.04f, l * 2) : 1;
		// The alpha bits from HSBtoRGB are masked off so the stored value is plain RGB.
		return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
	}

	/**
	 * Runs the action of a hit's kind and value. Each case of the first switch returns, and any
	 * exception there becomes a status message; kinds it lacks go to the second switch, whose
	 * default returns to the parent screen.
	 */
	private void click(int kind, int i) {
		List<Wardrobe.Slot> slots = Wardrobe.slots();
		List<String> outfits = Wardrobe.outfitNames();
		try {
			switch (kind) {
				case 5: // Apply outfit
					preview = null;
					// The outfit is found by its position in the current outfitNames list, the
					// same list drawOutfits drew from.
					Wardrobe.applyOutfit(outfits.get(i));
					say("§gAngezogen: §f" + outfits.get(i));
					return;
				case 6: // Delete outfit
					Wardrobe.deleteOutfit(outfits.get(i));
					say("§7Gelöscht: " + outfits.get(i));
					return;
				case 7: // Share outfit: file in the folder plus text on the clipboard
					File f = Wardrobe.exportOutfit(outfits.get(i));
					say("§gGeteilt: §f" + f.getName() + " §7– Datei im Ordner, Text in der Zwischenablage");
					return;
				case 8: // Save current outfit under a new name
					// saveOutfit(null) yields the chosen name, which the message shows.
					say("§gGespeichert als §f" + Wardrobe.saveOutfit(null));
					return;
				case 9: // Import outfits from the folder or clipboard
					// n counts the outfits taken over; zero shows a hint instead.
					int n = Wardrobe.importOutfits();
					say(n > 0 ? "§g" + n + " Outfit" + (n == 1 ? "" : "s") + " übernommen"
							: "§7Nichts Neues – leg .bwoutfit-Dateien in den Ordner oder kopiere den Text");
					return;
				case 10: // Open the shared outfits folder
					// The folder is created first so opening it works the first time; desktop
					// failures land in the catch below.
					Wardrobe.shareDir().mkdirs();
					Desktop.getDesktop().open(Wardrobe.shareDir());
					return;
				case 13: // clear outfit colour back to the module style
					Wardrobe.setCustomColor(Wardrobe.COLORABLE[i][0], -1);
					return;
				case 14: // pick a predefined outfit colour from the palette
					// The value packs row and swatch: 305 is COLORABLE row 3 with SWATCHES[5].
					Wardrobe.setCustomColor(Wardrobe.COLORABLE[i / 100][0], SWATCHES[i % 100]);
					return;
				case 15: // choose the cosmetic to colour
					colorSlot = i;
					return;
				case 22: // preview a custom model
					preview = WardrobePreview.model(CustomCosmetics.names().get(i));
					return;
				case 23: { // choose a shop item directly
					preview = null;
					ShopItems item = ShopItems.ALL.get(i);
					ShopCosmetics.choose(item.id);
					return;
				}
				case 24: // reload the shop
					ShopCosmetics.refresh();
					return;
				case 25: // shop page
					// i is -1 or +1 from the pager; no upper bound here.
					shopPage = Math.max(0, shopPage + i);
					return;
				// The index follows PurchaseFilter's order OWNED, ALL, EQUIPPED.
				case 27:
					shopFilter = PurchaseFilter.values()[i];
					shopPage = 0;
					closeMenus();
					return;
				case 28: // face front / face back
					// Velocity is cleared so no leftover spin turns the model away again.
					yaw = i == 0 ? 20 : 200;
					yawVel = 0;
					lastDrag = System.currentTimeMillis() + 60_000;
					return;
				case 29: // open or close the category menu
					categoriesOpen = !categoriesOpen;
					return;
				case 31: // bed designs
					field_146297_k.func_147108_a(new BedDesignScreen(this));
					return;
				case 33: // select a shop item; owned wearables toggle right away
					// Owned wearable cards toggle on the first click; the others are only
					// selected.
					selectShopItem(i);
					if (ShopCosmetics.owns(ShopItems.ALL.get(i).id) &&
							wearable(ShopItems.ALL.get(i))) toggleSelected();
					return;
				case 34: // put the selected shop item on or take it off
					// A selected item is toggled; otherwise the preview is applied, and closed
					// only when apply reports success.
					if (selectedItem >= 0) toggleSelected();
					else if (preview != null && preview.apply()) {
						preview = null;
						say(Lang.tr("§gOutfit übernommen", "§gOutfit applied"));
					}
					return;
				case 35: // close the preview without applying
					preview = null;
					selectedItem = -1;
					adjusting = false;
					return;
				case 36: // zoom; 0 resets
					if (i == 0) zoom = 1; else zoom(i * 0.1f);
					return;
				case 37: // open the size and position editor for the selected or previewed item
					// A wearable selected item without a preview gets one so it has a placement
					// key; unsupported keys leave the editor closed.
					if (preview == null && selectedItem >= 0 && wearable(ShopItems.ALL.get(selectedItem)))
						preview = WardrobePreview.shop(ShopItems.ALL.get(selectedItem).id);
					if (preview != null && CosmeticPlacement.supported(preview.placementKey())) {
						placementKey = preview.placementKey();
						// The draft starts from the values stored locally for that key.
						placementDraft = CosmeticPlacement.local(placementKey);
						adjusting = true;
					}
					return;
				case 39: // reset position/size drafts
					// Only the draft changes; storage is untouched until Save.
					placementDraft = CosmeticPlacement.DEFAULT;
					return;
				case 40: // save size and position
					CosmeticPlacement.save(placementKey, placementDraft);
					adjusting = false;
					say(Lang.tr("Größe und Position gespeichert", "Size and position saved"));
					return;
				case 41: // leave the placement dialog
					adjusting = false;
					dragBar = null;
					return;
				case 42: { // axis nudge
					// i packs axis * 2 plus direction: 5 is axis 2 plus 0.025, 0 is size minus
					// 0.05.
					int axis = i / 2;
					double step = axis == 0 ? 0.05 : 0.025;
					placementDraft = placementDraft.with(axis, placementDraft.at(axis) + (i % 2 == 0 ? -step : step));
					return;
				}
				case 61: // open the shop page of the selected or previewed item
					// A selected item wins over a preview; a preview without a purchase id does
					// nothing.
					if (selectedItem >= 0) { openPurchase(ShopItems.ALL.get(selectedItem).id); return; }
					if (preview != null && preview.purchase() != null) openPurchase(preview.purchase());
					return;
				case 62: { // open an item's shop page
					openPurchase(ShopItems.ALL.get(i).id);
					return;
				}
				case 63: // achievements screen
					field_146297_k.func_147108_a(new ErfolgeScreen(this));
					return;
				case 64: // pick a shop category
					selectCategory(i);
					return;
				case 65: {
					// The state is remembered before closeMenus clears it, so the chip toggles the
					// overlay while closing other popups.
					boolean was = categoriesOpen;
					closeMenus();
					categoriesOpen = !was;
					return;
				}
				case 66: // clear all active filters at once
					// Emptying the field changes the query, so the next drawShop rebuilds the
					// matches and returns to page 0.
					if (shopSearch != null) shopSearch.func_146180_a("");
					shopCategory = "";
					shopFilter = PurchaseFilter.ALL;
					shopPage = 0;
					return;
				case 67: // open the emote browser
					if (field_146297_k.field_71439_g != null) Emotes.browse();
					return;
				case 68: {
					// Same toggle pattern as case 65, for the More menu and below for the filter
					// menu.
					boolean open = moreOpen;
					closeMenus();
					moreOpen = !open;
					return;
				}
				case 69: {
					boolean filter = filtersOpen;
					closeMenus();
					filtersOpen = !filter;
					return;
				}
				case 70: // Mehr
					closeMenus();
					// Indices follow the label order in drawMenus: colours, rewards, bed designs,
					// visibility, refresh, random outfit, remove all, emotes, remove cape, ranks.
					// Entries 5, 6 and 8 reuse kinds 2, 3 and 73 through click.
					if (i == 0) selectTab(Wardrobe.slots().size() + 1);
					else if (i == 1) field_146297_k.func_147108_a(new ErfolgeScreen(this));
					else if (i == 2) field_146297_k.func_147108_a(new BedDesignScreen(this));
					else if (i == 3) sharingOpen = true;
					else if (i == 4) ShopCosmetics.refresh();
					else if (i == 5) click(2, 0);
					else if (i == 6) click(3, 0);
					else if (i == 7) { if (field_146297_k.field_71439_g != null) Emotes.browse(); }
					else if (i == 8) click(73, 0);
					else if (i == 9) selectTab(Wardrobe.slots().size() + 4);
					return;
				case 73: // remove a worn cape directly
					// A cape preview or selection would show a cape again, so both are cleared.
					preview = null;
					selectedItem = -1;
					Capes.unequip();
					say(Lang.tr("§gCape abgelegt", "§gCape removed"));
					return;
				case 74: // toggle the personal Ascy
					// The state is read before the change so the message names what happened.
					boolean removeAscy = AscyIngame.equipped();
					// Equipping Ascy removes the other companions first.
					if (!removeAscy) Wardrobe.clearCompanions();
					AscyIngame.equip(!removeAscy);
					preview = null;
					selectedItem = -1;
					say(Lang.tr(removeAscy ? "§gAscy abgelegt" : "§gAscy angelegt",
							removeAscy ? "§gAscy removed" : "§gAscy equipped"));
					return;
				case 80: // show the rank that unlocks the selected cosmetic
					// Only items listed in CosmeticRanks lead anywhere; the panel then opens at
					// the item's level.
					if (selectedItem >= 0) {
						CosmeticRanks.Item item = CosmeticRanks.item(ShopItems.ALL.get(selectedItem).id);
						if (item != null) { selectTab(Wardrobe.slots().size() + 4); ranks.debugRank(item.level); }
					}
					return;
				case 81: // Schwert-Design ablegen
					// Selecting -1 on the swords slot removes the design, which is saved and
					// reported to the shared cosmetics.
					Wardrobe.slots().get(swordsTab()).select(-1);
					preview = null;
					ClientConfig.save();
					SharedCosmetics.changed();
					return;
				default:
					break;
			}
		} catch (Exception e) {
			// The message comes from the exception, and the second switch is skipped.
			say("§hDas ging nicht: " + e.getMessage());
			return;
		}
		// Actions without exception handling; unknown kinds reach the default.
		switch (kind) {
			case 0: // Main/option tab
				selectTab(i);
				break;
			case 1: // preview a basic option
				// Tries on option i of the current slot; capes turn to the back so the cape is
				// visible.
				preview = WardrobePreview.basic(slots.get(tab), i);
				if (slots.get(tab).moduleId.equals("capes")) { yaw = 200; yawVel = 0; }
				break;
			case 2: // Random
				preview = null;
				selectedItem = -1;
				Wardrobe.randomOutfit();
				ClientConfig.save();
				break;
			case 3: // All off
				preview = null;
				selectedItem = -1;
				Wardrobe.allOff();
				ClientConfig.save();
				break;
			case 26: // option/outfit page
				// Clamped later by the draw method of the active tab.
				variantPage += i;
				break;
			default: // Done
				// Also reached by the "Fertig" control (kind 4) and any other unlisted kind.
				field_146297_k.func_147108_a(parent);
				break;
		}
	}

	/**
	 * Drag events: a held slider follows the mouse and nothing else moves; otherwise a stage drag
	 * turns the model.
	 */
	@Override
	protected void func_146273_a(int mx, int my, int button, long time) {
		if (dragBar != null) {
			bar(mx);
			return;
		}
		if (dragging) {
			float d = mx - lastMx;
			// 1.6 degrees per pixel: a 10-pixel move turns 16 degrees and leaves yawVel at -16 for
			// the spin after release.
			yaw -= d * 1.6f;
			yawVel = -d * 1.6f;
			lastMx = mx;
			lastDrag = System.currentTimeMillis();
		}
	}

	/**
	 * Release ends the stage drag and saves once after a colour slider, never after a placement
	 * bar.
	 */
	@Override
	protected void func_146286_b(int mx, int my, int state) {
		dragging = false;
		if (dragBar != null && dragBar[0] != 38) ClientConfig.save();
		dragBar = null;
	}

	private void zoom(float delta) {
		// 1.35 plus 0.1 stays at 1.4; 0.75 minus 0.1 stays at 0.7.
		zoom = Math.max(0.7f, Math.min(1.4f, zoom + delta));
	}

	/**
	 * Wheel events: each step either closes popups, zooms over the stage or pages the content
	 * area.
	 */
	@Override
	public void func_146274_d() throws IOException {
		super.func_146274_d();
		int w = Mouse.getEventDWheel();
		if (w != 0) {
			// With a popup open any wheel step only closes it.
			if (categoriesOpen || moreOpen || filtersOpen || sharingOpen) { closeMenus(); return; }
			// Raw mouse coordinates are scaled to GUI units; y is flipped because LWJGL counts it
			// from the bottom, and the -1 keeps results between 0 and height - 1.
			int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
			int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
			// Scrolling down moves to the next page. Shop tabs page shopPage; Outfits, custom
			// models and slot tabs page variantPage; Colours and the rank panel ignore the wheel.
			if (overPreview(mx, my)) zoom(w > 0 ? 0.1f : -0.1f);
			else if (in(mx, my, px + categoryWidth(), py, pw - previewWidth - categoryWidth(), ph)) {
				if (shopTab()) {
					shopPage = Math.max(0, shopPage + (w < 0 ? 1 : -1));
				} else if (tab > Wardrobe.slots().size() && tab != Wardrobe.slots().size() + 2) return;
				else variantPage = Math.max(0, variantPage + (w < 0 ? 1 : -1));
			}
		}
	}

	@Override
	public void func_73863_a(int mx, int my, float pt) {
		// Draw without depth test and restore its previous state afterwards.
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		GlStateManager.func_179097_i();
		try {
			drawWardrobe(mx, my, pt);
		} finally {
			if (depth) GlStateManager.func_179126_j();
			else GlStateManager.func_179097_i();
		}
	}

	/**
	 * Order matters: panel and stage, then model, selection actions, right panel and popups last,
	 * so popup hits end the list and win the reverse scans in the mouse handlers.
	 */
	private void drawWardrobe(int mx, int my, float pt) {
		// Must come before any thumbnail call of this frame.
		thumbnails.beginFrame();
		// Seconds since opening; drives the fade and, unless motion is reduced, the model
		// animation.
		float t = (System.currentTimeMillis() - opened) / 1000f;
		boolean reduced = Accessibility.REDUCE_MOTION.on();
		// Fade in over a quarter second unless motion is reduced.
		float in = reduced ? 1 : Math.min(1, t / 0.25f);
		int accent = Theme.accent();

		int stageBottom = previewBottom();
		int stageTop = previewTop();
		int stageX = previewLeft();

		// Spin after release: yawVel 16 becomes 14.4, then 12.96 and so on; reduced motion freezes
		// it, and during a drag the handler sets yaw directly.
		if (!dragging && !reduced) {
			yawVel *= 0.9f;
			yaw += yawVel;
		}

		// Rebuilt every frame, so clicks act on the rectangles of the last drawn frame.
		hits.clear();
		// The panel body below fades in with a shared alpha multiplier.
		Theme.backdrop(field_146294_l, field_146295_m, Render.withAlpha(0xFF05070D, (int) (170 * in)));
		// The old Render.alpha is restored in finally, so the model drawn between the two faded
		// blocks uses the old value.
		float old = Render.alpha;
		Render.alpha = in;
		try {
		// The 36-pixel top bar is dropped in the editor, which uses the whole panel.
		Style.frame(px, py, pw, ph, adjusting ? 0 : 36);
		if (!adjusting) {
			// Top bar: title and "Fertig".
			Theme.title(Lang.tr("Umkleide", "Wardrobe"), px + 16, py + 12, 1.3f);
			// Kind 4 is not in click's first switch, so it reaches the default and returns to the
			// parent.
			control(px + pw - 86, py + 8, 72, 20, "Fertig", 4, 0, mx, my, Theme.button());
		}
		// Stage behind the preview.
		Theme.box(stageX + 4, py + 44, previewWidth - 14, ph - 54, 8, Theme.sidebar());
		// Stage title and front/back view buttons.
		if (ph >= 300) {
			// The title changes while a preview is tried on.
			Theme.title(Lang.tr(preview == null ? "Dein Look" : "Anprobe",
					preview == null ? "Your look" : "Try on"), stageX + 20, py + 54, 1.1f);
			// Two view buttons split the width minus 44 of margins and gap: a 232 column gives 94
			// each.
			float viewWidth = (previewWidth - 44) / 2f;
			control(stageX + 20, py + 76, viewWidth, 20, Lang.tr("Vorne", "Front"), 28, 0, mx, my, Theme.button());
			control(stageX + 24 + viewWidth, py + 76, viewWidth, 20, Lang.tr("Hinten", "Back"), 28, 1, mx, my, Theme.button());
		}
		// Permanent category rail, only when the window is large enough.
		if (categoryWidth() > 0) drawCategoryRail(mx, my, accent);
		} finally { Render.alpha = old; }

		// Emote items are shown as an animated player, not as a thumbnail.
		boolean emote = selectedItem >= 0 && ShopItems.ALL.get(selectedItem).emote >= 0;
		// Schwerter/Flex: eigene Vorschau statt des Spielermodells
		if (swordPreview() || flexPreview()) {
			// Clipped to the overPreview rectangle, at least 1 pixel high.
			Render.pushScissor(stageX + 9, stageTop, previewWidth - 12, Math.max(1, stageBottom - stageTop));
			// Either resource may be null, and try-with-resources skips closing a null one, so
			// draft and preview apply only when present.
			try (CosmeticPlacement.Scope place = adjusting
					? CosmeticPlacement.preview(placementKey, placementDraft) : null;
					WardrobePreview.Scope full = preview == null ? null : preview.enter()) {
				// Limited by 64 percent of the column width and 80 percent of the stage height;
				// flex items draw 1.7 times larger.
				float size = Math.min(previewWidth * 0.64f, (stageBottom - stageTop) * 0.8f);
				if (flexPreview()) FlexItems.preview(stageX + previewWidth / 2f,
						(stageTop + stageBottom) / 2f, size * zoom * 1.7f, yaw);
				else SwordCosmetics.preview(stageX + previewWidth / 2f,
						(stageTop + stageBottom) / 2f, size * zoom, yaw);
			} finally { Render.popScissor(); }
		} else if (selectedItem >= 0 && !wearable(ShopItems.ALL.get(selectedItem)) && !emote) {
			// Non-wearable, non-emote items get a square thumbnail at least 24 wide, centred in
			// the stage.
			float size = Math.max(24, Math.min(previewWidth - 36, stageBottom - stageTop - 8));
			thumbnails.shop(ShopItems.ALL.get(selectedItem), stageX + (previewWidth - size) / 2f,
					stageTop + (stageBottom - stageTop - size) / 2f, size);
		} else if (field_146297_k.field_71439_g != null) {
			// Player model centred in the stage; emotes use a smaller scale.
			int cx = stageX + (previewWidth + 6) / 2;
			// Emotes use 0.34 of the stage height, others 0.43, capped by 55 percent of the column
			// width and 180. A stage from 114 to 420 in a 232 column gives min(127.6, 300 * 0.43 =
			// 129) = 127.6.
			float scale = Math.min(180, Math.min(previewWidth * 0.55f, Math.max(10, (stageBottom - stageTop - 6) *
					(emote ? 0.34f : 0.43f))));
			// Clip the model to the stage so it never draws over the UI.
			boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
			// The current scissor state and box are saved so finally can restore them after the
			// model.
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
			ScaledResolution res = new ScaledResolution(field_146297_k);
			// GL scissor works in window pixels from the bottom-left, so GUI units are multiplied
			// by the scale factor and y counts up from the bottom: factor 2, stage bottom 420 and
			// a height of 960 give y 120.
			int factor = res.func_78325_e();
			IntBuffer previousScissor = playerClip;
			// clear resets position and limit so the query writes from index 0, where get(0) to
			// get(3) read the saved box back.
			previousScissor.clear();
			GL11.glGetInteger(GL11.GL_SCISSOR_BOX, previousScissor);
			GL11.glScissor((stageX + 9) * factor,
					field_146297_k.field_71440_d - stageBottom * factor,
					(previewWidth - 12) * factor, Math.max(1, stageBottom - stageTop) * factor);
			// Emote time runs from selectedAt, so selecting the same item again does not restart
			// it; -1 means no emote.
			try (EmotePreview animation = EmotePreview.enter(emote ? ShopItems.ALL.get(selectedItem).emote : -1,
					emote ? EmotePreview.time(ShopItems.ALL.get(selectedItem).emote, (System.nanoTime() - selectedAt) / 1e9f, reduced) : 0)) {
				// Reduced motion passes time 0, freezing idle movement and the companion's bob.
				drawPlayer(cx, stageBottom - 8, scale * zoom, yaw, reduced ? 0 : t);
			} finally {
				GL11.glScissor(previousScissor.get(0), previousScissor.get(1), previousScissor.get(2), previousScissor.get(3));
				if (!scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
			}
			// Aurora frame: name card above the player, following its placement.
			if (ShopCosmetics.equipped("aurora-frame") || preview != null && preview.matchesShop("aurora-frame")) {
				// While its own key is edited the frame uses the unsaved draft, so the card moves
				// with the sliders.
				CosmeticPlacement.Values frame = adjusting && "shop:aurora-frame".equals(placementKey) ? placementDraft
						: CosmeticPlacement.local("shop:aurora-frame");
				float turn = (float) Math.toRadians(yaw);
				// The x/z position is rotated by the model's turn: at yaw 0 the offset is frame.x,
				// at yaw 90 it is -frame.z, scaled like the model.
				float offset = (float) (frame.x * Math.cos(turn) - frame.z * Math.sin(turn)) * scale * zoom;
				float fx = cx + offset;
				// A larger frame.y lifts the card further above the stage top.
				float fy = stageTop + 10 - (float) frame.y * scale * zoom;
				GlStateManager.func_179094_E();
				try {
					GlStateManager.func_179109_b(fx, fy, 0);
					GlStateManager.func_179139_a(frame.size, frame.size, 1d);
					// After the translate the card is centred on x 0.
					Theme.box(-(previewWidth - 28) / 2f, 0, previewWidth - 28, 16, 6, Theme.card());
					Render.textCentered(Render.trim(field_146297_k.field_71439_g.func_70005_c_() +
							" · Supporter", previewWidth - 36), 0, 4, 0xFFF4F6FB);
				} finally {
					GlStateManager.func_179121_F();
				}
			}
		}

		// Drawn after the model and before the right panel.
		drawSelection(mx, my, accent);

		// Right panel (fades with the body, like all other panel content)
		Render.alpha = in;
		// Right panel and popups share the fade; popups are skipped in the editor.
		try {
		drawRight(mx, my, accent);
		if (!adjusting) drawMenus(mx, my);
		} finally { Render.alpha = old; }
		// Paints the standard button list, which the init override empties.
		super.func_73863_a(mx, my, pt);
	}

	/**
	 * Selects a catalogue index, turns the model for capes and emotes, and builds a try-on preview
	 * only for wearable items; placementKey follows that preview or becomes null.
	 */
	private void selectShopItem(int index) {
		// Emote animations restart only when a different item is selected.
		if (selectedItem != index) selectedAt = System.nanoTime();
		selectedItem = index;
		ShopItems item = ShopItems.ALL.get(index);
		// Capes are shown from behind, emotes from the front.
		if (item.slot.equals("capes") || item.emote >= 0) { yaw = item.emote >= 0 ? 20 : 200; yawVel = 0; }
		// Non-wearable items are shown as a thumbnail in the stage instead.
		preview = wearable(item) ? WardrobePreview.shop(item.id) : null;
		placementKey = preview == null ? null : preview.placementKey();
	}

	private void toggleSelected() {
		ShopItems item = ShopItems.ALL.get(selectedItem);
		// Confirmation names the cosmetic.
		boolean removed = ShopCosmetics.equipped(item.id);
		// equipped is read before choose so the message says whether it was put on or taken off;
		// when choose reports false nothing changes.
		if (!ShopCosmetics.choose(item.id)) return;
		// The preview is dropped once the real choice is in effect.
		preview = null;
		say(Lang.tr(removed ? "§gAbgelegt: " : "§gAngelegt: ", removed ? "§gRemoved: " : "§gEquipped: ")
				+ item.name);
	}

	private static boolean wearable(ShopItems item) {
		// Emote values of 15 and above count as wearable, lower non-negative ones do not; items
		// without an emote are wearable unless CosmeticPurchases.icon is true for them.
		return item.emote >= 15 || item.emote < 0 && !CosmeticPurchases.icon(item.id);
	}

	private void closeMenus() { categoriesOpen = moreOpen = filtersOpen = sharingOpen = false; }

	/** Label of a purchase filter. */
	private String filterName(PurchaseFilter filter) {
		// Any filter other than OWNED and EQUIPPED gets the "all" label.
		return filter == PurchaseFilter.OWNED ? Lang.tr("Meine Cosmetics", "Owned cosmetics")
				: filter == PurchaseFilter.EQUIPPED ? Lang.tr("Angelegte Cosmetics", "Equipped cosmetics")
				: Lang.tr("Alle Cosmetics", "All cosmetics");
	}

	/**
	 * Bottom of the stage column. Without a try-on it shows the flex key, sword removal or the
	 * Ascy toggle; with one it shows name and type, then the actions unless the editor is open.
	 */
	private void drawSelection(int mx, int my, int accent) {
		// Actions sit at the bottom of the preview column.
		int x = previewLeft() + 20, w = previewWidth - 36;
		if (preview == null && selectedItem < 0) {
			if (flexPreview()) {
				// Taste zum Auslösen des Flex
				Render.textCentered(Lang.tr("Taste: ", "Key: ")
						+ GameSettings.func_74298_c(FlexItems.KEY.func_151463_i()),
						x + w / 2, py + ph - 38, 0xFFB3BFD1);
				return;
			}
			if (swordPreview()) {
				// Schwert-Design ablegen
				if (((Wardrobe.Slot) Wardrobe.slots().get(swordsTab())).selected() >= 0)
					control(x, py + ph - 39, w, 24, Lang.tr("Schwert-Design ablegen",
							"Remove sword design"), 81, 0, mx, my, Theme.button());
				return;
			}
			// Otherwise offer to equip or remove Ascy.
			control(x, py + ph - 39, w, 24, Lang.tr(AscyIngame.equipped()
					? "Ascy ablegen" : "Ascy anlegen", AscyIngame.equipped()
					? "Remove Ascy" : "Equip Ascy"), 74, 0, mx, my, Theme.button());
			return;
		}
		ShopItems item = selectedItem < 0 ? null : ShopItems.ALL.get(selectedItem);
		// One of item and preview is set here, since the branch above returned when both were
		// empty.
		String name = item == null ? preview.label() : item.name;
		Render.text(Render.trim("§l" + name, w - 28), x, py + ph - 107, 0xFFF4F6FB, false);
		if (item != null) Render.text(Render.trim(itemType(item), w), x, py + ph - 96, 0xFFB3BFD1, false);
		// The placement editor replaces the actions.
		if (adjusting) return;
		// Preview ownership comes from canApply, item ownership from the shop.
		boolean owned = item == null ? preview.canApply() : ShopCosmetics.owns(item.id);
		// Order decides the label: not owned beats everything, then play for emotes, spray, and
		// remove or equip.
		String action = !owned ? Lang.tr("Im Shop", "View in shop")
				: item != null && item.slot.equals("emote") ? Lang.tr("Abspielen", "Play")
				: item != null && item.slot.equals("spray") ? Lang.tr("Sprühen", "Spray")
				: item != null && ShopCosmetics.equipped(item.id) || item == null && preview.removing()
				? Lang.tr("Ablegen", "Remove") : Lang.tr("Anlegen", "Equip");
		// Unowned rank cosmetics point to their rank instead of the shop.
		boolean rankOnly = !owned && item != null && CosmeticRanks.item(item.id) != null;
		if (rankOnly) action = Lang.tr("Rang ansehen", "View rank");
		// Owned items act through 34, rank-only items through 80 and all others open the shop page
		// through 61.
		control(x, py + ph - 77, w, 24, "§l" + action, owned ? 34 : rankOnly ? 80 : 61, 0, mx, my, Theme.button());
		// The × button ends the try-on through 35.
		smallButton(x + w - 20, py + ph - 113, 20, "×", 35, 0, mx, my, Theme.button());
		// Size and position editor for items that support it.
		if (preview != null && CosmeticPlacement.supported(preview.placementKey())
				|| selectedItem >= 0 && CosmeticPlacement.supported(placementKey))
			smallButton(x, py + ph - 43, w, Lang.tr("Anpassen", "Adjust"), 37, 0, mx, my, Theme.button());
	}

	private void drawMenus(int mx, int my) {
		if (moreOpen) {
			String[] labels = { Lang.t("Farben"), Lang.tr("Belohnungen", "Rewards"),
					Lang.tr("Bett-Designs", "Bed designs"), Lang.tr("Sichtbarkeit", "Visibility"),
					Lang.tr("Neu laden", "Refresh"), Lang.tr("Zufälliges Outfit", "Random outfit"),
					Lang.tr("Alles ablegen", "Remove all"), "Emotes", Lang.tr("Cape ablegen", "Remove cape"),
					Lang.tr("Ränge", "Ranks") };
			// Ten rows of 24 plus 12 give 252 pixels; x stays left of the panel's right edge and y
			// stays within the panel.
			float w = Math.min(190, pw - 24), h = labels.length * 24 + 12;
			// Menü unter seinem Auslöser, innerhalb des Fensters
			float x = Math.min(moreX, px + pw - w - 12), y = Math.max(py + 8, Math.min(moreY, py + ph - h - 8));
			menuSurface(x, y, w, h);
			for (int i = 0; i < labels.length; ++i)
				control(x + 6, y + 6 + i * 24, w - 12, 20, labels[i], 70, i, mx, my, Theme.button());
		} else if (filtersOpen) {
			// Three filters take 3 * 24 + 12 = 84 pixels; only the bottom is kept inside the
			// panel.
			float w = Math.min(172, pw - 24), h = 84, x = filterX, y = Math.min(filterY, py + ph - h - 8);
			menuSurface(x, y, w, h);
			for (int i = 0; i < PurchaseFilter.values().length; ++i)
				control(x + 6, y + 6 + i * 24, w - 12, 20, filterName(PurchaseFilter.values()[i]), 27, i, mx, my, Theme.button());
		} else if (sharingOpen) {
			// The visibility panel sits at the panel's right edge at the More anchor height and
			// draws only text.
			float w = Math.min(238, pw - 24), h = 84;
			float x = px + pw - w - 12, y = Math.max(py + 8, Math.min(moreY, py + ph - h - 8));
			menuSurface(x, y, w, h);
			Theme.title(Lang.tr("Sichtbarkeit", "Visibility"), x + 10, y + 10, 1.1f);
			Render.text(Render.trim(SharedCosmetics.connectionStatus(), (int) w - 20), x + 10, y + 29, 0xFFB3BFD1, false);
			Render.text(Render.trim(Lang.tr("Cosmetics werden immer geteilt.", "Cosmetics are always shared."), (int) w - 20), x + 10, y + 49, 0xFFF4F6FB, false);
			Render.text(Render.trim(Lang.tr("Ablegen über die Garderobe.", "Remove items in the wardrobe."), (int) w - 20), x + 10, y + 65, 0xFFB3BFD1, false);
		}
	}

	private void menuSurface(float x, float y, float w, float h) {
		// Shadow, outline, then an opaque background box.
		Render.shadow(x, y, w, h, 8, 10, 110);
		Render.outline(x, y, w, h, 8, Theme.line());
		Theme.box(x, y, w, h, 8, Render.withAlpha(Theme.bg(), 255));
	}

	/** Size and position editor with sliders and nudge buttons. */
	private void drawPlacement(float x, float y, float w, int mx, int my, int accent) {
		Theme.title(Lang.tr("Größe & Position", "Size & position"), x, y, 1.3f);
		Render.text(Render.trim(preview.label(), (int) w), x, y + 17, 0xFFB3BFD1, false);
		String[] labels = { Lang.tr("Größe", "Size"), Lang.tr("Links / rechts", "Left / right"),
				Lang.tr("Runter / hoch", "Down / up"), Lang.tr("Hinten / vorne", "Back / front") };
		// The four rows share the space above the action buttons.
		float row = Math.min(84f, (py + ph - 64 - y - 37) / 4f);
		// Rows split the space between header and action buttons, at most 84: ph 456, py 12 and y
		// 28 give (12 + 456 - 64 - 28 - 37) / 4 = 84.75, so 84.
		float top = y + 34f;
		for (int axis = 0; axis < 4; ++axis) {
			float ry = top + axis * row;
			double value = placementDraft.at(axis);
			Theme.box(x - 5, ry - 4f, w + 10, row - 3f, 6, Render.mix(Theme.card(), accent, 0.045f));
			Render.text(labels[axis], x, ry, 0xFFB4BCCB, false);
			// Size reads as a percent (0.9 shows 90%), offsets as signed three decimals such as
			// +0.125.
			String number = axis == 0 ? Math.round(value * 100) + "%" : String.format(Locale.ROOT, "%+.3f", value);
			Render.text(number, x + w - Render.width(number), ry, 0xFFB3BFD1, false);
			// Draggable bar between -/+ nudge buttons
			float bx = x + 24, bw = w - 48, by = ry + (row < 50f ? 13f : 28f);
			// Nudge buttons carry axis * 2 for minus and axis * 2 + 1 for plus, the packing case
			// 42 decodes.
			smallButton(x, by - 4f, 18, "-", 42, axis * 2, mx, my, Theme.card());
			smallButton(x + w - 18, by - 4f, 18, "+", 42, axis * 2 + 1, mx, my, Theme.card());
			// Size spans 0.5..1.5 and offsets -0.5..0.5 across the bar.
			float f = (float) (axis == 0 ? value - 0.5 : value + 0.5);
			Render.rounded(bx, by, bw, 5, 2, Theme.card());
			Render.rounded(bx, by, bw * f, 5, 2, accent);
			Render.circle(bx + bw * f, by + 2.5f, 4, 0xFFF4F6FB);
			// The hit spans 15 pixels starting 5 above the 5-pixel tray; kind 38 starts a drag.
			hits.add(new float[] { bx, by - 5, bw, 15, 38, axis });
		}
		// Three equal buttons with 5-pixel gaps across the width.
		float by = py + ph - 50, gap = 5, bw = (w - gap * 2) / 3f;
		smallButton(x, by, bw, Lang.tr("Zurücksetzen", "Reset"), 39, 0, mx, my, Theme.card());
		smallButton(x + bw + gap, by, bw, Lang.tr("Verwerfen", "Cancel"), 41, 0, mx, my, Theme.card());
		smallButton(x + 2 * (bw + gap), by, bw, Lang.tr("Speichern", "Save"), 40, 0, mx, my,
				Render.mix(Theme.card(), accent, 0.45f));
		String help = Lang.tr("Sichtbar für Ascend-Spieler · Für andere sichtbar aktivieren",
				"Visible to Ascend players · Enable Visible to others");
		Render.text(Render.trim(help, (int) w), x, py + ph - 22, 0xFFB3BFD1, false);
	}

	/**
	 * Content left of the stage and right of the rail. The editor replaces everything; otherwise
	 * three tab buttons and More come first, then the tab's content, and for slot tabs a paged
	 * grid of options with the "Aus" tile first.
	 */
	private void drawRight(int mx, int my, int accent) {
		List<Wardrobe.Slot> slots = Wardrobe.slots();
		int count = slots.size();
		// With pw 830, previewWidth 232 and the 148 rail, w is 830 - 232 - 148 - 36 = 414.
		float x = px + categoryWidth() + 18, y = py + 50, w = pw - previewWidth - categoryWidth() - 36;
		if (adjusting) {
			drawPlacement(x, py + 16, w, mx, my, accent);
			return;
		}
		// Main tabs and the "More" menu.
		float navWidth = Math.min(150f, (w - 82f) / 3f), moreWidth = 64f;
		// Tab buttons are kind 0 with the target tab; with w 414 navWidth is min(150, (414 - 82) /
		// 3) ≈ 110.7.
		control(x, y, navWidth, 20, "Cosmetics", 0, count + 3, mx, my, Theme.button());
		control(x + navWidth + 6, y, navWidth, 20, "Outfits", 0, count, mx, my, Theme.button());
		control(x + 2 * (navWidth + 6), y, navWidth, 20,
				Lang.tr("Rang-Cosmetics", "Rank cosmetics"), 0, count + 5, mx, my, Theme.button());
		// Written here and read by drawMenus later in the same frame.
		moreX = x + w - moreWidth; moreY = y + 24;
		control(moreX, y, moreWidth, 20, Lang.tr("Mehr …", "More …"), 68, 0, mx, my, Theme.button());
		y += 34;
		// Non-slot tabs draw their own content; indices matching none of the listed ones fall to
		// the custom model list.
		if (tab >= count) {
			if (tab == count) drawOutfits(x, y, w, mx, my, accent);
			else if (tab == count + 1) drawColors(x, y, w, mx, my, accent);
			else if (shopTab()) drawShop(x, y, w, mx, my, accent);
			else if (tab == count + 4) ranks.draw(x, y, w, py + ph - 58, mx, my);
			else drawCustom(x, y, w, mx, my, accent);
			bottom(x, w, mx, my, accent);
			return;
		}
		Wardrobe.Slot slot = slots.get(tab);
		// Category menu as an overlay: hidden by default, opened via the chip
		float categoryY = y;
		Theme.box(x, y, w, 24, 6, in(mx, my, x, y, w, 24) ? Theme.cardHover() : Theme.card());
		Render.text(Render.trim(Lang.tr("Kategorie: ", "Category: ") + Lang.t(slot.title), (int) w - 30),
				x + 9, y + 8, 0xFFF4F6FB, false);
		Render.text(categoriesOpen ? "-" : "+", x + w - 17, y + 8, 0xFFB3BFD1, false);
		// The chip's kind 29 toggles the overlay.
		hits.add(new float[] { x, y, w, 24, 29, 0 });
		y += 34;
		Render.text("§l" + Lang.t(slot.title), x, y, 0xFFF4F6FB, false);

		String[] opts = slot.options();
		// Columns need 144 including a 6 gap: a slot tab with w 562 gets 3 columns of (562 - 12) /
		// 3 ≈ 183.
		int cols = Math.max(1, (int) ((w + 6) / 144));
		// available is the height from the grid top to 57 above the panel bottom.
		float cw = (w - (cols - 1) * 6) / cols, available = py + ph - 57 - (y + 30);
		float ch = Math.min(76, available); // cap so few options stay compact instead of filling the panel
		// No rows when a tile would be too small to draw
		int rows = ch < 32 ? 0 : Math.max(0, (int) ((available + 6) / (ch + 6)));
		// Without room for one tile there is no grid; only the status line is drawn.
		int pageSize = rows * cols;
		if (pageSize == 0) {
			bottom(x, w, mx, my, accent);
			return;
		}
		// Counts the extra "Aus" tile: (n + pageSize) / pageSize is the ceiling of (n + 1) /
		// pageSize, so seven options fit one page of 8 and eight need two.
		int pages = (opts.length + pageSize) / pageSize;
		// Clamped here because click and the wheel move variantPage without bounds.
		variantPage = Math.max(0, Math.min(variantPage, pages - 1));
		// Hinweis nur, wenn neben der Seitenanzeige Platz ist
		String hint = flexPreview()
				? Lang.tr("Auswahlrad: ", "Wheel: ") +
						GameSettings.func_74298_c(FlexItems.KEY.func_151463_i())
				: Lang.tr("Rechtsklick: Farbe ändern", "Right click: change color");
		// The hint is left out when paging shows and it would not fit beside the 86-pixel pager.
		if (pages == 1 || Render.width(hint) + 86 <= w)
			Render.text(Render.trim(hint, (int) w), x, y + 12, 0xFFB3BFD1, false);
		if (pages > 1) {
			float navX = x + w - 80;
			if (variantPage > 0) smallButton(navX, y + 7, 20, "<", 26, -1, mx, my, Theme.card());
			Render.textCentered(variantPage + 1 + " / " + pages, navX + 40, y + 11, 0xFFB3BFD1);
			if (variantPage + 1 < pages) smallButton(navX + 60, y + 7, 20, ">", 26, 1, mx, my, Theme.card());
		}
		y += 30;
		int sel = slot.selected();
		// Page 0 starts at -1; with pageSize 8, page 1 covers options 7 to 14, so each page holds
		// pageSize tiles.
		int first = variantPage * pageSize - 1; // index -1 is the "Aus" tile
		for (int i = first; i < Math.min(opts.length, first + pageSize); ++i) {
			// k is the tile's place on the page, giving its column and row.
			int k = i - first;
			float cx = x + k % cols * (cw + 6), cy = y + k / cols * (ch + 6);
			// Stops before a tile would pass the bottom margin.
			if (cy + ch > py + ph - 57) break;
			// Selection follows the preview while one is open, otherwise the saved choice
			boolean on = preview != null && preview.matches(slot, i) || (preview == null && sel == i);
			boolean hov = in(mx, my, cx, cy, cw, ch);
			if (on) Render.outline(cx, cy, cw, ch, 8, accent);
			Theme.box(cx, cy, cw, ch, 8, on ? Render.mix(Theme.card(), accent, 0.25f)
					: hov ? Theme.cardHover() : Theme.card());
			String name = i < 0 ? "Aus" : opts[i];
			float imageSize = Math.min(52f, ch - 22f);
			thumbnails.basic(slot, i, cx + (cw - imageSize) / 2f, cy + 5, imageSize);
			// Locked options are still drawn and clickable; only the label gains " · Shop" and
			// dims.
			boolean locked = i >= 0 && !CosmeticPurchases.allowed(
					CosmeticPurchases.basic(slot.moduleId, name));
			Render.textCentered(Render.trim((i >= 0 && slot.moduleId.equals("swords")
					? SwordCosmetics.displayName(i) : Lang.t(name))
					+ (locked ? " · Shop" : ""), (int) cw - 12), cx + cw / 2f, cy + ch - 14,
					locked ? 0xFFB3BFD1 : 0xFFF4F6FB);
			// Kind 1 tries the option on; a right click maps it to the slot's colour row.
			hits.add(new float[] { cx, cy, cw, ch, 1, i });
		}
		bottom(x, w, mx, my, accent);
		// Drawn last so the overlay's hits lie above the grid.
		if (categoriesOpen) drawCategories(x, categoryY + 28, w, mx, my, accent);
	}

	/** Category menu as an overlay panel: opened via the chip, closed on selection. */
	private void drawCategories(float x, float y, float w, int mx, int my, int accent) {
		// On Colours it lists COLORABLE rows (kind 32), otherwise slots (kind 30). Rows round up:
		// 6 entries in 3 columns take 2 rows, 62 pixels, and the panel moves up if it would come
		// within 40 of the panel bottom.
		List<Wardrobe.Slot> slots = Wardrobe.slots();
		boolean colors = tab == slots.size() + 1;
		int count = colors ? Wardrobe.COLORABLE.length : slots.size();
		// Three columns from a width of 300, otherwise two.
		int cols = w >= 300 ? 3 : 2;
		float cw = (w - 12f) / cols;
		float menuHeight = (count + cols - 1) / cols * 25 + 12;
		y = Math.max(py + 8, Math.min(y, py + ph - 40 - menuHeight));
		Theme.box(x, y, w, menuHeight, 8, Render.withAlpha(Theme.bg(), 255));
		for (int i = 0; i < count; ++i) {
			float cx = x + 6 + i % cols * cw, cy = y + 6 + i / cols * 25;
			boolean selected = i == (colors ? colorSlot : tab);
			Theme.box(cx, cy, cw - 4, 21, 5, selected ? Render.mix(Theme.card(), accent, 0.3f)
					: in(mx, my, cx, cy, cw - 4, 21) ? Theme.cardHover() : Theme.card());
			Render.text(Render.trim(Lang.t(colors ? Wardrobe.COLORABLE[i][1] : slots.get(i).title), (int) cw - 19),
					cx + 6, cy + 6, 0xFFF4F6FB, false);
			// A green dot marks slots with a selected option.
			if (!colors && slots.get(i).selected() >= 0)
				Render.circle(cx + cw - 10, cy + 10, 2, 0xFF4ADE80);
			hits.add(new float[] { cx, cy, cw - 4, 21, colors ? 32 : 30, i });
		}
	}

	/**
	 * Order is used by position: case 27 and the filter menu index values(), and control compares
	 * ordinal.
	 */
	private enum PurchaseFilter { OWNED, ALL, EQUIPPED }

	/**
	 * Opens the item's shop page in the system browser; any failure becomes a status message.
	 */
	private void openPurchase(String id) {
		try { Desktop.getDesktop().browse(new URI("https://cosmetics-shop.example/shop?item=" + id)); }
		catch (Exception failure) { say(Lang.tr("Shop konnte nicht geöffnet werden.", "Could not open the shop.")); }
	}

	private PurchaseFilter shopFilter = PurchaseFilter.ALL;

	private static String itemType(ShopItems item) {
		// A slot with the item's slot id gives its translated title; otherwise fixed labels, and
		// last the raw slot id.
		for (Wardrobe.Slot slot : Wardrobe.slots()) if (slot.moduleId.equals(item.slot)) return Lang.t(slot.title);
		if (item.slot.equals("emote")) return "Emotes";
		if (item.slot.equals("spray")) return "Sprays";
		if (item.slot.equals("victory")) return Lang.tr("Siegesfeuerwerk", "Victory fireworks");
		if (item.slot.equals("badge")) return Lang.tr("Profilrahmen", "Profile frame");
		return item.slot;
	}

	/** Lower-case search text without diacritics, with ß written as ss. */
	private static String searchText(String value) {
		// "Größe" lower-cases, splits ö into o plus a combining mark, loses the mark and ends as
		// "grosse".
		return Normalizer.normalize(value.toLowerCase(Locale.ROOT),
				Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace("ß", "ss");
	}

	/**
	 * Rebuilds shopMatches only when the normalised query differs from the last one, and then
	 * returns to page 0.
	 */
	private void updateShopMatches() {
		String query = searchText(shopSearch.func_146179_b().trim());
		if (query.equals(shopQuery)) return;
		shopQuery = query;
		shopPage = 0;
		shopMatches.clear();
		// All words must occur in name, collection and type together. An empty query splits into
		// one empty word, which every text contains, so every item of the tab matches.
		String[] words = query.split("\\s+");
		for (int i = 0; i < ShopItems.ALL.size(); ++i) {
			ShopItems item = ShopItems.ALL.get(i);
			// Ausgemusterte Ascy-Einträge und Einträge des anderen Tabs überspringen.
			if (item.retiredAscy()) continue;
			// Items with a rank entry appear only on the rank cosmetics tab, all others only on
			// the shop tab.
			if ((CosmeticRanks.item(item.id) != null) != rankCosmeticsTab()) continue;
			String text = searchText(item.name + " " + item.collection + " " + itemType(item));
			boolean matches = true;
			for (String word : words) matches &= text.contains(word);
			if (matches) shopMatches.add(i);
		}
	}

	private String shopCategoryName(String id) {
		if (id.isEmpty()) return Lang.tr("Alle Arten", "All types");
		if (id.equals("swords")) return Lang.tr("Schwerter", "Swords");
		if (id.equals("flex")) return "Flex";
		// A category takes the type name of the first catalogue item in that slot; unknown ids
		// show as they are.
		for (ShopItems item : ShopItems.ALL) if (item.slot.equals(id)) return itemType(item);
		return id;
	}

	private void drawCategoryRail(int mx, int my, int accent) {
		float x = px + 12, w = 140, y = py + 114;
		// Rows share the rail height, at most 28: ph 456 with 18 shop categories gives (456 - 128)
		// / 18 ≈ 18.2 each.
		float row = Math.min(28f, (ph - 128f) / shopCategories().length);
		Theme.box(x, py + 84, w, ph - 96, 8, Theme.sidebar());
		Render.text(Lang.tr("§lKategorien", "§lCategories"), x + 10, py + 94, 0xFFB3BFD1, false);
		for (int i = 0; i < shopCategories().length; ++i) {
			float cy = y + i * row;
			boolean active = shopCategory.equals(shopCategories()[i]);
			boolean hover = in(mx, my, x + 4, cy, w - 8, row - 2);
			if (active || hover) Theme.box(x + 4, cy, w - 8, row - 2, 6,
					active ? Render.mix(Theme.card(), accent, 0.22f) : Theme.cardHover());
			if (active) Render.rect(x + 4, cy + 5, 2, row - 12, accent);
			Render.text(Render.trim(shopCategoryName(shopCategories()[i]), (int) w - 24), x + 12,
					cy + (row - 10) / 2f, active ? Style.accText() : 0xFFB4BCCB, false);
			// Kind 64 carries the index into shopCategories().
			hits.add(new float[] { x + 4, cy, w - 8, row - 2, 64, i });
		}
	}

	private void drawShopCategories(float x, float y, float w, int mx, int my, int accent) {
		// Three columns when wide or in short windows, otherwise two.
		int columns = w >= 420 || ph < 300 ? 3 : 2;
		// Rows round up: 18 categories in 2 columns take 9 rows, 9 * 24 + 12 = 228 pixels.
		float cell = (w - 16) / columns;
		float h = ((shopCategories().length + columns - 1) / columns) * 24 + 12;
		// Menü innerhalb des Fensters halten
		y = Math.max(py + 8, Math.min(y, py + ph - 40 - h));
		Render.shadow(x, y, w, h, 8, 10, 100);
		Render.outline(x, y, w, h, 8, Render.withAlpha(accent, 85));
		Theme.box(x, y, w, h, 8, Render.withAlpha(Theme.bg(), 255));
		for (int i = 0; i < shopCategories().length; ++i) {
			float cx = x + 6 + i % columns * cell, cy = y + 6 + i / columns * 24;
			boolean selected = shopCategory.equals(shopCategories()[i]);
			Theme.box(cx, cy, cell - 3, 21, 5, selected ? Render.mix(Theme.card(), accent, 0.28f)
					: in(mx, my, cx, cy, cell - 3, 21) ? Theme.cardHover() : Theme.card());
			Render.text(Render.trim(shopCategoryName(shopCategories()[i]), (int) cell - 15), cx + 6, cy + 6,
					selected ? 0xFFF4F6FB : 0xFFB3BFD1, false);
			hits.add(new float[] { cx, cy, cell - 3, 21, 64, i });
		}
	}

	/**
	 * Draws search field, filter chip and category control, filters the matches into visible, lays
	 * them out as cards or compact rows, then the current page and the footer.
	 */
	private void drawShop(float x, float y, float w, int mx, int my, int accent) {
		// Rebuild the search field when the layout moves it, keeping text and focus.
		int fieldWidth = (int) w;
		// Rebuilt on layout change; text and focus carry over so typing survives a resize.
		if (shopSearch == null || shopSearchWidth != fieldWidth
				|| shopSearch.field_146209_f != (int) x || shopSearch.field_146210_g != (int) y) {
			String previous = shopSearch == null ? "" : shopSearch.func_146179_b();
			boolean focused = shopSearch != null && shopSearch.func_146206_l();
			shopSearchWidth = fieldWidth;
			shopSearch = new RoundButton.Field(903, field_146289_q, (int) x, (int) y, fieldWidth, 24);
			// At most 72 characters.
			shopSearch.func_146203_f(72);
			shopSearch.func_146205_d(false);
			shopSearch.func_146180_a(previous);
			shopSearch.func_146195_b(focused);
		}
		shopSearch.func_146194_f();
		// Placeholder only while the field is empty and unfocused.
		if (shopSearch.func_146179_b().isEmpty() && !shopSearch.func_146206_l())
			Render.text(Render.trim(Lang.tr("Cosmetics suchen …", "Search cosmetics …"), fieldWidth - 12),
					x + 6, y + 8, 0xFFB3BFD1, false);
		// Filter chip; with the permanent rail the category is shown as plain text.
		y += 30;
		float typeWidth = Math.min(146f, w * 0.42f), filterWidth = Math.min(152f, w - typeWidth - 8);
		filterX = x; filterY = y + 24;
		control(x, y, filterWidth, 20, filterName(shopFilter) + " \u25bc", 69, 0, mx, my, Theme.button());
		float categoryY = y;
		// Without the rail the category is a drop-down chip (kind 65); with it, plain text.
		if (categoryWidth() == 0) control(x + w - typeWidth, y, typeWidth, 20,
				shopCategoryName(shopCategory) + (categoriesOpen ? " \u25b2" : " \u25bc"), 65, 0, mx, my, Theme.button());
		else Render.text(Render.trim(shopCategoryName(shopCategory), (int) (w - filterWidth - 16)),
				x + filterWidth + 12, y + 6, 0xFFB3BFD1, false);
		y += 28;

		// Must run before visible is built; it also makes shopQuery non-null for the Ascy test
		// below.
		updateShopMatches();
		// Pages are filled only from cards that pass category and filter.
		List<Integer> visible = new ArrayList<>();
		// Category and filter are applied every frame over the cached matches, so owning or
		// equipping something shows at once.
		for (int i : shopMatches) {
			ShopItems item = ShopItems.ALL.get(i);
			if (!shopCategory.isEmpty() && !shopCategory.equals(item.slot)) continue;
			if (shopFilter != PurchaseFilter.ALL
					&& !(shopFilter == PurchaseFilter.OWNED && ShopCosmetics.owns(item.id))
					&& !(shopFilter == PurchaseFilter.EQUIPPED && ShopCosmetics.equipped(item.id))) continue;
			visible.add(i);
		}
		// -1 and -2 below are card markers, not catalogue indices, and are handled before
		// ShopItems.ALL is read.
		boolean capeOff = shopCategory.equals("capes");
		if (capeOff) visible.add(0, -1); // "Kein Cape" tile comes first
		// Kostenloser Ascy als eigene Karte; -2 liegt außerhalb der Katalogindizes.
		boolean showAscy = !rankCosmeticsTab() && (shopCategory.isEmpty() || shopCategory.equals("pets"))
				&& (shopQuery.isEmpty() || searchText("Ascy Dein Begleiter Your companion").contains(shopQuery))
				&& (shopFilter != PurchaseFilter.EQUIPPED || AscyIngame.equipped());
		// Inserted at 0, so the Ascy card comes first; it needs all types or pets, so it never
		// shares the list with the no-cape card.
		if (showAscy) visible.add(0, -2);
		// Height between the controls and 44 above the panel bottom: 270 with py 12, ph 456 and y
		// 154.
		float available = py + ph - 44 - y;
		// Small spaces switch to compact list rows instead of large cards.
		boolean compact = available < 220 || w < 250;
		// Cards need about 150 width each, up to 3; compact rows use 2 columns from 360. w 414
		// with 270 available gives 2 card columns.
		int columns = compact ? w >= 360 ? 2 : 1 : Math.max(1, Math.min(3, (int) ((w + 8) / 150)));
		float cardWidth = (w - (columns - 1) * 8) / columns;
		// Compact rows take about 74, cards about 140 and at most 2 rows: 270 available gives (270
		// + 8) / 140 = 1 row of 210-high cards.
		int rows = available < 48 ? 0 : compact ? Math.max(1, (int) ((available + 8) / 74))
				: Math.max(1, Math.min(compact ? 1 : 2, (int) ((available + 8) / 140)));
		float cardHeight = rows == 0 ? 0 : Math.min(compact ? 76f : 210f, (available - (rows - 1) * 8) / rows);
		if (rows == 0) {
			Render.text(Render.trim(Lang.tr("Fenster vergrößern, um Cosmetics zu sehen.",
					"Enlarge the window to see cosmetics."), (int) w), x, y + 6, 0xFFB3BFD1, false);
			return;
		}
		int pageSize = rows * columns;
		// Ceiling division with at least one page, so an empty list still has page 1.
		int pages = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
		if (debugPurchase != null) {
			// Turns once to the page holding the requested item, then forgets the request.
			for (int row = 0; row < visible.size(); ++row)
				if (visible.get(row) >= 0 && debugPurchase.equals(ShopItems.ALL.get(visible.get(row)).id)) {
					shopPage = row / pageSize;
					break;
				}
			debugPurchase = null;
		}
		shopPage = Math.max(0, Math.min(shopPage, pages - 1));
		int start = shopPage * pageSize;
		// The message names why the list is empty; "Alle anzeigen" is kind 66, which clears
		// search, category and filter.
		if (visible.isEmpty()) {
			// Leere Liste: Hinweis und Knopf zum Zurücksetzen der Filter.
			String message = !shopQuery.isEmpty() ? Lang.tr("Keine passenden Cosmetics.", "No matching cosmetics.")
					: shopFilter == PurchaseFilter.EQUIPPED ? Lang.tr("Noch keine Cosmetics angelegt.", "No cosmetics equipped yet.")
					: Lang.tr("Hier erscheinen deine bestätigten Käufe.", "Your verified purchases appear here.");
			Render.text(Render.trim(message, (int) w), x, y + 10, 0xFFB3BFD1, false);
			smallButton(x, y + 29, Math.min(140, w), Lang.tr("Alle anzeigen", "Show all"), 66, 0, mx, my, Theme.cardHover());
		}
		for (int row = start; row < Math.min(visible.size(), start + pageSize); ++row) {
			// offset is the place on the page: column offset % columns, row offset / columns.
			int i = visible.get(row), offset = row - start;
			float tileX = x + offset % columns * (cardWidth + 8);
			float tileY = y + offset / columns * (cardHeight + 8);
			if (i == -2) { // free personal Ascy card
				// Ringed while Ascy is equipped.
				boolean on = AscyIngame.equipped();
				// Worn cards get a ring, hovered cards a lifted background.
				if (on) Render.outline(tileX, tileY, cardWidth, cardHeight, 8, Render.withAlpha(accent, 200));
				Style.card(tileX, tileY, cardWidth, cardHeight,
						in(mx, my, tileX, tileY, cardWidth, cardHeight) ? 0.65f : 0);
				float imageSize = Math.min(compact ? 48f : 86f, cardHeight - 30);
				// Compact rows put the image at the left, cards centre it.
				personalAscy.draw(compact ? tileX + 32 : tileX + cardWidth / 2f,
						tileY + cardHeight / 2f - 4, imageSize, -1, -1, false);
				if (compact) {
					Render.text(Render.trim(Lang.tr("§lDein Ascy", "§lYour Ascy"), (int) cardWidth - 74),
							tileX + 66, tileY + 12, 0xFFF4F6FB, false);
					Render.text(on ? Lang.tr("Ablegen", "Remove") : Lang.tr("Kostenlos · Anlegen", "Free · Equip"),
							tileX + 66, tileY + 30, 0xFFB3BFD1, false);
				} else {
					Render.text(on ? Lang.tr("Angelegt · Ablegen", "Equipped · Remove") : Lang.tr("Kostenlos · Anlegen", "Free · Equip"),
							tileX + 10, tileY + 8, on ? Style.accText() : 0xFFB3BFD1, false);
					Render.textCentered(Lang.tr("§lDein Ascy", "§lYour Ascy"), tileX + cardWidth / 2f,
							tileY + cardHeight - 19, 0xFFF4F6FB);
				}
				// Kind 74 toggles Ascy.
				hits.add(new float[] { tileX, tileY, cardWidth, cardHeight, 74, 0 });
			} else if (i < 0) {
				// Ringed when no cape is worn.
				boolean off = !Capes.worn();
				if (off) Render.outline(tileX, tileY, cardWidth, cardHeight, 8, Render.withAlpha(accent, 200));
				Style.card(tileX, tileY, cardWidth, cardHeight,
						in(mx, my, tileX, tileY, cardWidth, cardHeight) ? 0.65f : 0);
				float icon = Math.min(42f, cardHeight - 28);
				VectorIcons.draw("x", compact ? tileX + 10 : tileX + (cardWidth - icon) / 2f,
						tileY + (cardHeight - icon - 12) / 2f, icon, 0xFFB3BFD1);
				Render.textCentered(Lang.tr("§lKein Cape", "§lNo cape"), compact ? tileX + cardWidth * 0.65f
						: tileX + cardWidth / 2f, tileY + cardHeight - 19, 0xFFF4F6FB);
				// Removes the worn cape.
				hits.add(new float[] { tileX, tileY, cardWidth, cardHeight, 73, 0 });
			} else {
				ShopItems item = ShopItems.ALL.get(i);
				boolean owned = ShopCosmetics.owns(item.id);
				boolean on = ShopCosmetics.equipped(item.id);
				boolean looking = selectedItem == i || preview != null && preview.matchesShop(item.id);
				// Same position as tileX and tileY.
				float rx = x + offset % columns * (cardWidth + 8), ry = y + offset / columns * (cardHeight + 8);
				boolean hover = in(mx, my, rx, ry, cardWidth, cardHeight);
				// Same ring-and-lift treatment as the Ascy card.
				if (on || looking) Render.outline(rx, ry, cardWidth, cardHeight, 8, Render.withAlpha(accent, 200));
				Style.card(rx, ry, cardWidth, cardHeight, hover ? 0.65f : 0);
				// Kind 33 selects the item, and owned wearables also toggle.
				hits.add(new float[] { rx, ry, cardWidth, cardHeight, 33, i });
				// Prices are in cents: 499 shows as "4,99 €" in German and "4.99 €" in English;
				// owned items show no badge.
				String badge = on ? Lang.tr("Angelegt", "Equipped")
						: owned ? ""
						: String.format(Lang.english() ? Locale.ROOT : Locale.GERMANY,
								"%.2f €", CosmeticPurchases.price(item.id) / 100d);
				// Unowned rank cosmetics show the rank that unlocks them instead of a price.
				if (!owned && CosmeticRanks.item(item.id) != null)
					badge = CosmeticRanks.get(CosmeticRanks.item(item.id).rank).name;
				// Compact rows: image left, name and badge beside it.
				if (compact) {
					// Small image on the left, text beside it.
					float imageSize = Math.min(48f, cardHeight - 12);
					float textX = rx + imageSize + 16;
					thumbnails.shop(item, rx + 8, ry + 6, imageSize);
					Render.text(Render.trim("§l" + item.name, (int) (cardWidth - imageSize - 26)), textX, ry + 12,
							0xFFF4F6FB, false);
					if (!badge.isEmpty()) Render.text(badge, textX, ry + 30, on ? Style.accText() : 0xFFB3BFD1, false);
				} else {
					if (!badge.isEmpty()) Render.text(badge, rx + 10, ry + 8, on ? Style.accText() : 0xFFB3BFD1,
							false);
					float imageSize = Math.min(150f, Math.min(cardWidth - 20, cardHeight - 42));
					thumbnails.shop(item, rx + (cardWidth - imageSize) / 2f, ry + 14, imageSize);
					Render.textCentered(Render.trim("§l" + item.name, (int) cardWidth - 16), rx + cardWidth / 2f,
							ry + cardHeight - 19, 0xFFF4F6FB);
				}
			}
		}
		// Footer 31 above the panel bottom; the count leaves out the no-cape card.
		float foot = py + ph - 31;
		if (pages > 1) pageButtons(x, foot, shopPage, pages, 25, mx, my);
		// Item count once purchases are confirmed, otherwise the shop status; hidden while a message shows.
		String detail = ShopCosmetics.confirmed()
				? visible.size() - (capeOff ? 1 : 0) + " " + Lang.tr("Cosmetics", "cosmetics")
				: ShopCosmetics.status();
		// Room for the 120-pixel pager is left when there are several pages.
		int space = (int) w - (pages > 1 ? 120 : 0);
		// Hidden while a status younger than six seconds shows, since bottom() draws it on nearly
		// the same line.
		if (status.isEmpty() || System.currentTimeMillis() - statusAt >= 6_000) {
			String label = Render.trim(detail, space);
			Render.text(label, x + w - Render.width(label), foot + 6, 0xFFB3BFD1, false);
		}
		// Drawn last so its hits lie above the cards.
		if (categoriesOpen) drawShopCategories(x, categoryY + 30, w, mx, my, accent);
	}

	/**
	 * Previous and next carry -1 and +1 for the given kind and are hidden on the first and last
	 * page.
	 */
	private void pageButtons(float x, float y, int page, int pages, int kind, int mx, int my) {
		if (page > 0) smallButton(x, y, 24, "<", kind, -1, mx, my, Theme.card());
		Render.textCentered(page + 1 + " / " + pages, x + 52, y + 4, 0xFFB3BFD1);
		if (page + 1 < pages) smallButton(x + 80, y, 24, ">", kind, 1, mx, my, Theme.card());
	}

	private void bottom(float x, float w, int mx, int my, int accent) {
		// Shows the status while younger than six seconds, shifted 114 right when a pager (kind 25
		// or 26) sits in the lowest 60 pixels.
		if (!status.isEmpty() && System.currentTimeMillis() - statusAt < 6_000) {
			// Paging buttons sit in the bottom-left; never draw the status underneath them.
			boolean pages = false;
			for (float[] hit : hits) if ((hit[4] == 25 || hit[4] == 26) && hit[1] >= py + ph - 60) pages = true;
			float offset = pages ? 114 : 0;
			Render.text(Render.trim(status, Math.max(0, (int) (w - offset))), x + offset, py + ph - 23,
					0xFFF4F6FB, false);
		}
	}

	/**
	 * Three action buttons, then one 28-pixel row per outfit with apply, share and delete.
	 */
	private void drawOutfits(float x, float y, float w, int mx, int my, int accent) {
		Render.text("§lOutfits", x, y, 0xFFF4F6FB, false);
		Render.text(Render.trim(Lang.t("Komplettes Aussehen speichern und mit einem Klick wieder anziehen"), (int) w), x, y + 12, 0xFFB3BFD1, false);
		y += 28;
		float bw = (w - 12) / 3;
		button(x, y, bw, Lang.tr("Speichern", "Save"), 8, mx, my, Render.mix(Theme.card(), accent, 0.5f));
		button(x + bw + 6, y, bw, "Importieren", 9, mx, my, Theme.card());
		button(x + 2 * (bw + 6), y, bw, "Ordner", 10, mx, my, Theme.card());
		y += 28;
		List<String> names = Wardrobe.outfitNames();
		if (names.isEmpty()) {
			Render.text(Render.trim(Lang.tr("Noch keine gespeicherten Outfits.", "No saved outfits yet."), (int) w),
					x, y + 4, 0xFFB3BFD1, false);
			return;
		}

		// Rows fit between the list top and 57 above the bottom with 4 pixels of slack: 200 pixels
		// give (200 + 4) / 28 = 7.
		int rows = Math.max(0, (int) ((py + ph - 57 - y + 4) / 28));
		if (rows == 0) return;
		int pages = (names.size() + rows - 1) / rows;
		variantPage = Math.max(0, Math.min(variantPage, pages - 1));
		int start = variantPage * rows;
		float rh = 24f, actionWidth = Math.min(58f, w * 0.22f);
		for (int i = start; i < Math.min(names.size(), start + rows); ++i) {
			float ry = y + (i - start) * (rh + 4f);
			boolean hov = in(mx, my, x, ry, w, rh);
			Theme.box(x, ry, w, rh, 7, hov ? Theme.cardHover() : Theme.card());
			Render.rect(x + 4, ry + 5, 2, rh - 10, Render.withAlpha(accent, hov ? 220 : 100));
			Render.text(Render.trim(names.get(i), (int) (w - actionWidth * 2 - 30)), x + 10, ry + 8, 0xFFF4F6FB, false);
			// The name area (kind 5, apply) stops before the two action buttons, so their hits do
			// not overlap.
			hits.add(new float[] { x, ry, w - actionWidth * 2 - 12, rh, 5, i });
			// Share is kind 7 and delete kind 6, both with the outfit index.
			smallButton(x + w - actionWidth * 2 - 10, ry + 4, actionWidth, "Teilen", 7, i, mx, my, Theme.bg());
			smallButton(x + w - actionWidth - 5, ry + 4, actionWidth, "Löschen", 6, i, mx, my, Theme.bg());
		}
		if (pages > 1) pageButtons(x, py + ph - 65, variantPage, pages, 26, mx, my);
	}

	/**
	 * Same grid as slot options but without an "Aus" tile, so pages are a plain ceiling division.
	 */
	private void drawCustom(float x, float y, float w, int mx, int my, int accent) {
		Render.text("§l" + Lang.t("3D-Modelle"), x, y, 0xFFF4F6FB, false);
		Render.text(Render.trim(Lang.t("Besondere 3D-Cosmetics von Ascend – mehrere gleichzeitig möglich"), (int) w),
				x, y + 12, 0xFFB3BFD1, false);
		y += 30;
		List<String> names = CustomCosmetics.names();
		if (names.isEmpty()) {
			Render.text("§7" + Lang.t("Bald gibt es hier neue Modelle."), x, y + 4, 0xFFFFFFFF, false);
			return;
		}

		int cols = Math.max(1, (int) ((w + 6) / 144));
		float cw = (w - (cols - 1) * 6) / cols, ch = Math.min(76, py + ph - 57 - y);
		int rows = ch < 32 ? 0 : Math.max(0, (int) ((py + ph - 57 - y + 6) / (ch + 6)));
		if (rows == 0) return;
		int pageSize = rows * cols;
		int pages = (names.size() + pageSize - 1) / pageSize;
		variantPage = Math.max(0, Math.min(variantPage, pages - 1));
		int start = variantPage * pageSize;
		for (int i = start; i < Math.min(names.size(), start + pageSize); ++i) {
			int idx = i - start;
			float cx = x + idx % cols * (cw + 6), cy = y + idx / cols * (ch + 6);
			// Highlighted when the preview shows this model, otherwise when the model is active.
			boolean on = preview != null && preview.matchesModel(names.get(i))
					|| preview == null && CustomCosmetics.active(names.get(i));
			boolean hov = in(mx, my, cx, cy, cw, ch);
			if (on) Render.outline(cx, cy, cw, ch, 8, accent);
			Theme.box(cx, cy, cw, ch, 8, on ? Render.mix(Theme.card(), accent, 0.25f)
					: hov ? Theme.cardHover() : Theme.card());
			float imageSize = Math.min(52f, ch - 22f);
			thumbnails.model(names.get(i), cx + (cw - imageSize) / 2f, cy + 5, imageSize);
			boolean locked = !CosmeticPurchases.allowed(CosmeticPurchases.model(names.get(i)));
			// "Shop" markiert gesperrte Modelle.
			Render.textCentered(Render.trim(names.get(i) + (locked ? " · Shop" : ""),
					(int) cw - 12), cx + cw / 2f, cy + ch - 14, locked ? 0xFFB3BFD1 : 0xFFF4F6FB);
			// Kind 22 previews the model; a right click maps it to the custom cosmetics colour
			// row.
			hits.add(new float[] { cx, cy, cw, ch, 22, i });
		}
		if (pages > 1) pageButtons(x, py + ph - 65, variantPage, pages, 26, mx, my);
	}

	private void drawColors(float x, float y, float w, int mx, int my, int accent) {
		Render.text("§l" + Lang.t("Farben"), x, y, 0xFFF4F6FB, false);
		Render.text(Render.trim(Lang.tr("Rechtsklick auf ein Cosmetic öffnet seine Farbe", "Right click a cosmetic to edit its color"), (int) w), x, y + 12, 0xFFB3BFD1, false);
		y += 28;
		float categoryY = y;
		Theme.box(x, y, w, 24, 6, in(mx, my, x, y, w, 24) ? Theme.cardHover() : Theme.card());
		Render.text(Render.trim(Lang.t(Wardrobe.COLORABLE[colorSlot][1]), (int) w - 30), x + 9, y + 8, 0xFFF4F6FB, false);
		Render.text(categoriesOpen ? "-" : "+", x + w - 17, y + 8, 0xFFB3BFD1, false);
		hits.add(new float[] { x, y, w, 24, 29, 0 });
		y += 34;
		int i = colorSlot;
		String id = Wardrobe.COLORABLE[i][0];
		// Negative means the row follows its style colour; the "Stil" button (kind 13) returns it
		// to that.
		int c = Wardrobe.customColor(id);
		float ry = y;
		Render.rounded(x, ry - 1, 14, 12, 4, c < 0 ? Theme.cardHover() : 0xFF000000 | c);
		Render.text(Render.trim(c < 0 ? Lang.t("Farbe des Stils") : String.format("#%06X", c), (int) w - 80),
				x + 22, ry + 2, 0xFFB3BFD1, false);
		smallButton(x + w - 50, ry - 2, 50, "Stil", 13, i, mx, my, Theme.card());
		// Hue and light bars; light reaches from black over the colour to white.
		// A grabbed bar follows the mouse until it is released.
		float bx = x, bw = w * 0.62f, by = ry + 22;
		int seg = 24;
		// Hue bar as 24 slices, each 0.5 wider than its share so no seams show.
		for (int s = 0; s < seg; ++s)
			Render.rect(bx + bw * s / seg, by, bw / seg + 0.5f,
					7, 0xFF000000 | java.awt.Color.HSBtoRGB(s / (float) seg, 0.9f, 1));
		float[] hl = hueLight(id);
		// Markers appear only once a custom colour exists.
		if (c >= 0) Render.rect(bx + bw * hl[0] - 1, by - 2, 2, 11, 0xFFFFFFFF);
		hits.add(new float[] { bx, by - 3, bw, 13, 11, i });
		float ly = by + 13;
		for (int s = 0; s < seg; ++s)
			Render.rect(bx + bw * s / seg, ly, bw / seg + 0.5f,
					7, 0xFF000000 | fromHueLight(hl[0], s / (float) (seg - 1)));
		if (c >= 0) Render.rect(bx + bw * hl[1] - 1, ly - 2, 2, 11, 0xFFFFFFFF);
		hits.add(new float[] { bx, ly - 3, bw, 13, 12, i });
		// Swatches fill the width right of the bars, six per row, 11 pixels apart.
		float sx = bx + bw + 10, sw = (w - bw - 10) / 6;
		for (int k = 0; k < SWATCHES.length; ++k) {
			float cx = sx + k % 6 * sw, cy = by + k / 6 * 11;
			boolean hov = in(mx, my, cx, cy, sw - 2, 9);
			Render.rounded(cx, cy, sw - 2, 9, 3, hov ? Render.mix(0xFF000000 | SWATCHES[k], 0xFFFFFFFF, 0.3f) : 0xFF000000 | SWATCHES[k]);
			// Value i * 100 + k, which case 14 splits again.
			hits.add(new float[] { cx, cy, sw - 2, 9, 14, i * 100 + k });
		}
		if (categoriesOpen) drawCategories(x, categoryY + 28, w, mx, my, accent);
	}

	private void smallButton(float x, float y, float w, String label, int kind, int idx, int mx, int my, int color) {
		control(x, y, w, 20, label, kind, idx, mx, my, color);
	}

	private void button(float x, float y, float w, String label, int kind, int mx, int my, int color) {
		control(x, y, w, 20, label, kind, 0, mx, my, color);
	}

	/**
	 * Paints a rounded button and records its hit. The current tab's button and the chosen filter
	 * are bold and faintly lit, kinds 4, 34, 40 and 8 are bold, and hover lights a button fully.
	 */
	private void control(float x, float y, float w, float h, String label, int kind, int idx, int mx, int my, int fill) {
		// Active tabs, the active filter and primary actions are drawn bold.
		boolean selected = kind == 0 && idx == tab || kind == 27 && idx == shopFilter.ordinal();
		boolean primary = kind == 4 || kind == 34 || kind == 40 || kind == 8;
		RoundButton.paint(x, y, w, h, (selected || primary ? "§l" : "") + Lang.t(label),
				in(mx, my, x, y, w, h) ? 1 : selected ? 0.35f : 0, true);
		hits.add(new float[] { x, y, w, h, kind, idx });
	}

	private static boolean in(int mx, int my, float x, float y, float w, float h) {
		// Half-open: a point on the right or bottom edge is outside, so touching rectangles never
		// both match.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** Farbe eines Cosmetics anhand von Stichwörtern im Namen. */
	private static int swatch(String module, String name) {
		// Exact names come first, then names with "regenbogen" cycle hue every 3 seconds, then the
		// first keyword in map order found in the name: "goldkrone" gets gold's colour. No match
		// falls back to the theme accent.
		String n = name.toLowerCase();
		if (n.equals("froschmütze")) return 0xFF77C46E;
		if (n.equals("astronautenhelm")) return 0xFF60B3CC;
		if (n.contains("regenbogen")) return 0xFF000000 | java.awt.Color.HSBtoRGB(System.currentTimeMillis() % 3000 / 3000f, 0.8f, 1f);
		String[][] map = {
			{"gold", "FFC107"}, {"krone", "FFC107"}, {"feuer", "FF7043"}, {"flamm", "FF7043"},
			{"eis", "81D4FA"}, {"schnee", "E3F2FD"}, {"wasser", "42A5F5"}, {"smaragd", "43A047"},
			{"slime", "7CB342"}, {"drache", "5E35B1"}, {"schatten", "37474F"}, {"lila", "B388FF"},
			{"magie", "AB47BC"}, {"portal", "7E57C2"}, {"ender", "2E7D32"}, {"rot", "FF5252"},
			{"weiß", "F5F5F5"}, {"engel", "F5F5F5"}, {"geist", "ECEFF1"}, {"wolke", "ECEFF1"},
			{"biene", "FFCA28"}, {"bot", "90A4AE"}, {"herz", "EC407A"}, {"navy", "1E3A8A"},
			{"galax", "4527A0"}, {"schmetter", "F48FB1"}, {"cowboy", "8D6E63"}, {"wikinger", "9E9E9E"},
			{"hexe", "6A1B9A"}, {"weihnacht", "D32F2F"}, {"zylinder", "212121"}, {"party", "29B6F6"},
			{"noten", "26C6DA"}, {"funken", "FFEB3B"}, {"rune", "26C6DA"}, {"fledermaus", "4E342E"},
			{"phönix", "FF6F00"}, {"wolf", "9E9E9E"}, {"kitsune", "FF8A50"}, {"fuchs", "E8702A"},
			{"katze", "37373F"}, {"hase", "F8BBD0"}, {"teufel", "C62828"}, {"kopfhörer", "263238"},
			{"ozean", "1E88E5"}, {"gewitter", "5C6BC0"}, {"kirsch", "F48FB1"}, {"schuppen", "1B7A5A"},
			{"pinguin", "263238"}, {"mini-drache", "7E57C2"}};
		for (String[] m : map) if (n.contains(m[0])) return 0xFF000000 | Integer.parseInt(m[1], 16);
		return Theme.accent();
	}

	/** Paints the thumbnail of a cosmetic into a square cell. */
	private void paintThumbnail(WardrobePreview look, String category, float x, float y, float size) {
		// Saves the render manager flag and depth state, enables depth, and restores both in
		// finally, also after the early returns for swords and flex.
		boolean boxes = field_146297_k.func_175598_ae().func_178634_b();
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		field_146297_k.func_175598_ae().func_178629_b(false);
		GlStateManager.func_179126_j();
		// Back-facing categories (wings, capes, backsword, tail) turn 200 degrees, others 20; feet
		// sit at 91 percent of the cell and scale is 28 percent of its size.
		float scale = size * 0.28f, feet = y + size * 0.91f, cx = x + size * 0.5f,
				rot = category.equals("wings") || category.equals("capes") || category.equals("backsword")
				|| category.equals("tail") ? 200 : 20;
		try (WardrobePreview.Scope scope = look.enter()) {
			if (category.equals("swords")) {
				SwordCosmetics.preview(x + size / 2f, y + size / 2f, size * 0.85f, 20);
				return;
			}
			if (category.equals("flex")) {
				FlexItems.preview(x + size / 2f, y + size / 2f, size * 1.4f, 20);
				return;
			}
			// Copied into final locals for the lambda, as ints for drawPlayer0's position.
			int cx0 = (int) cx, cy0 = (int) feet;
			float s0 = scale, r0 = rot;
			// Aura thumbnails tilt 55 degrees, everything else 12.
			Capes.drawPreview(() -> drawPlayer0(cx0, cy0, s0, r0, 0,
					category.equals("aura") ? 55 : 12));
		} finally {
			field_146297_k.func_175598_ae().func_178629_b(boxes);
			if (depth) GlStateManager.func_179126_j();
			else GlStateManager.func_179097_i();
		}
	}

	private void drawPlayer(int x, int y, float scale, float rot, float t) {
		// Same save and restore as paintThumbnail, with the placement draft and the preview
		// entered around the model.
		boolean boxes = field_146297_k.func_175598_ae().func_178634_b();
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		GlStateManager.func_179126_j(); // the model needs depth testing
		field_146297_k.func_175598_ae().func_178629_b(false); // no debug outlines
		try (CosmeticPlacement.Scope edit = adjusting ? CosmeticPlacement.preview(placementKey, placementDraft) : null;
				WardrobePreview.Scope scope = preview == null ? null : preview.enter()) {
			Capes.drawPreview(() -> drawPlayer0(x, y, scale, rot, t, 12));
		} finally {
			field_146297_k.func_175598_ae().func_178629_b(boxes);
			if (depth) GlStateManager.func_179126_j();
			else GlStateManager.func_179097_i();
		}
	}

	/**
	 * Draws the client player at x, y. The entity's eight body, head and view angles are saved and
	 * zeroed so only rot turns it; it renders at full lightmap brightness, adds a companion, and
	 * puts every angle, render manager setting and GL state back in finally.
	 */
	private void drawPlayer0(int x, int y, float scale, float rot, float t, float tilt) {
		EntityPlayerSP p = field_146297_k.field_71439_g;

		GlStateManager.func_179142_g();
		GlStateManager.func_179094_E();
		// z 150 places the model in depth; the negative x scale and the 180-degree roll together
		// flip only y, so the model stands upright where GUI y grows downward.
		GlStateManager.func_179109_b(x, y, 150);
		GlStateManager.func_179152_a(-scale, scale, scale);
		GlStateManager.func_179114_b(180, 0, 0, 1);

		// give the entity no intrinsic rotation, so only our own turn moves it
		float bo = p.field_70761_aq, pbo = p.field_70760_ar, ya = p.field_70177_z,
				pya = p.field_70126_B, pi = p.field_70125_A, ppi = p.field_70127_C,
				hy = p.field_70759_as, phy = p.field_70758_at;
		// Lighting is set while turned 135 degrees and then turned back, so the light stays fixed
		// while the model spins.
		GlStateManager.func_179114_b(135, 0, 1, 0);
		RenderHelper.func_74519_b();
		GlStateManager.func_179114_b(-135, 0, 1, 0);
		GlStateManager.func_179114_b(-tilt, 1, 0, 0);
		GlStateManager.func_179114_b(rot, 0, 1, 0);
		// All eight angles are zero during the render; the values saved above are restored in
		// finally.
		p.field_70760_ar = p.field_70761_aq = p.field_70126_B = p.field_70177_z = p.field_70127_C = p.field_70125_A = p.field_70758_at = p.field_70759_as = 0;
		RenderManager rm = field_146297_k.func_175598_ae();
		float viewY = rm.field_78735_i, lightX = OpenGlHelper.lastBrightnessX,
				lightY = OpenGlHelper.lastBrightnessY;
		boolean shadow = rm.func_178627_a();
		// Brightness set to 240, 240 after lastBrightnessX and lastBrightnessY were saved.
		OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240, 240);
		// The value saved as viewY is set to 180 and the shadow flag turned off for this render.
		rm.func_178631_a(180);
		rm.func_178633_a(false);
		// PreviewPlayerState wraps the render as a resource and is closed before the finally block
		// runs.
		try (PreviewPlayerState state = new PreviewPlayerState(p)) {
			if (WardrobePreview.thumbnail()) {
				// Thumbnail renderer matching the player's skin model (classic or slim).
				boolean slim = "slim".equals(p.func_175154_l());
				// One renderer per skin model, created on first use and kept in the fields.
				CosmeticThumbnailPlayer renderer = slim ? thumbnailSlim : thumbnailClassic;
				if (renderer == null) {
					renderer = new CosmeticThumbnailPlayer(rm, slim);
					if (slim) thumbnailSlim = renderer;
					else thumbnailClassic = renderer;
				}
				renderer.func_76986_a(p, 0, 0, 0, 0, 1);
			} else if (EmotePreview.active()) EmotePreview.renderSteve(p);
			else rm.func_147940_a(p, 0, 0, 0, 0, 1);
			// Companion (personal Ascy or a classic pet) floating beside the player.
			boolean ascy = WardrobePreview.personalCompanion();
			// Ascy draws when the preview asks for it; a classic pet only when the shop reports no
			// companion.
			if (ascy || !ShopCosmetics.hasCompanion() && WardrobePreview.classicCompanion()) {
				GlStateManager.func_179094_E();
				// Beside the player, bobbing 0.05 with sin(t * 2.2), still when t is 0; the pets
				// placement then offsets and scales it.
				GlStateManager.func_179109_b(-0.55f, 1.85f + (float) Math.sin(t * 2.2) * 0.05f, -0.25f);
				CosmeticPlacement.Values placement = CosmeticPlacement.current(CosmeticPlacement.baseKey("pets"));
				GlStateManager.func_179137_b(placement.x, placement.y, placement.z);
				GlStateManager.func_179139_a(placement.size, placement.size, placement.size);
				if (ascy) AscyIngame.draw(t);
				else Pets.draw(WardrobePreview.companionIndex(), t);
				GlStateManager.func_179121_F();
			}
		} finally {
			// Restores the saved values in reverse order of setting them.
			rm.func_178633_a(shadow);
			rm.func_178631_a(viewY);
			OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
			p.field_70761_aq = bo;
			p.field_70760_ar = pbo;
			p.field_70177_z = ya;
			p.field_70126_B = pya;
			p.field_70125_A = pi;
			p.field_70127_C = ppi;
			p.field_70759_as = hy;
			p.field_70758_at = phy;
			// Pops the matrix pushed at the start, then lighting and both texture units go back to
			// their usual states.
			GlStateManager.func_179121_F();
			RenderHelper.func_74518_a();
			GlStateManager.func_179101_C();
			GlStateManager.func_179138_g(OpenGlHelper.field_77476_b);
			GlStateManager.func_179090_x();
			GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
			GlStateManager.func_179098_w();
		}
	}
}
