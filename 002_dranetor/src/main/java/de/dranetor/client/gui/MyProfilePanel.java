/*
 * Builds and draws the "my profile" panel inside a host screen: a header with the player's skin
 * preview, name, rank badge and subtitle, then a scrollable content area with either one overview
 * card per benefit group or a detailed list of every benefit the current rank unlocks. init
 * creates the buttons and sets the panel size, and refreshLayout then places them. draw calls
 * refreshLayout on every frame, so layout and text caches are rebuilt whenever rank, language,
 * font, smoothing or text scale change. click, wheel and action share the scroll, details and
 * layout fields that refreshLayout keeps consistent. In wide and tall windows a showcase layout
 * moves the skin preview into a side column.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.WindowText;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.module.general.CosmeticRanks;
import de.dranetor.client.module.general.NametagLooks;
import de.dranetor.client.module.general.RankAppearance;
import de.dranetor.client.module.general.RankBenefitsClient;
import de.dranetor.client.module.general.RankIdentity;
import de.dranetor.client.module.general.ShopCosmetics;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;

/**
 * Holds no state beyond its host screen and the current layout, so init must run before draw,
 * click or wheel use the geometry fields.
 */
final class MyProfilePanel {
	/**
	 * Number of feature names listed on each overview card; the card height and the "+N more"
	 * label both depend on it.
	 */
	private static final int OVERVIEW_ITEMS = 4;
	/**
	 * Icon names per benefit group, indexed in parallel with GROUP_DE, GROUP_EN and GROUPS.
	 */
	private static final String[] GROUP_ICON = {"palette", "cube", "stats", "chat"};
	private static final String[] GROUP_DE = {"Profil & Look", "Cosmetics", "Kreativ-Extras", "Community"};
	private static final String[] GROUP_EN = {"Profile & look", "Cosmetics", "Creative extras", "Community"};
	/**
	 * Feature ids per group in display order; the four groups together hold each id from 1 to 32
	 * exactly once.
	 */
	private static final int[][] GROUPS = {{4, 5, 2, 1, 3, 6, 14, 19, 20, 30},
		{7, 11, 12, 8, 9, 10, 27, 32}, {17, 18, 16, 13, 15, 25, 28, 29, 31}, {22, 21, 24, 23, 26}};
	/**
	 * English feature names indexed by id minus one; other ids and German text come from
	 * CosmeticRanks.FEATURES instead.
	 */
	private static final String[] FEATURES_EN = {"Rank badge", "Name colours", "Animated badge",
		"Profile frame", "Profile banner", "Profile styling", "Rank capes",
		"Monthly cosmetic", "Cosmetic selection", "Exclusive emotes", "Companions",
		"Particle effects", "Welcome animation", "Menu themes", "Cosmetic presets",
		"Scheduled outfits", "Screenshot extras", "Replay styling", "Ascend status",
		"Group styling", "Discord role", "Shop discount", "Early cosmetic access",
		"Design polls", "Supporter milestones", "Duo emotes", "Pet interactions",
		"Lobby arrival", "Victory pose", "Animated player cards", "Shared victory photo",
		"Ascend signature effect"};
	/**
	 * One explanation per feature id, indexed by id minus one, wrapped into two lines in
	 * refreshLayout.
	 */
	private static final String[] INFO_DE = {
		"Dein Rangabzeichen neben deinem Namen.",
		"Verfügbare Namensfarben für deinen Rang-Look.",
		"Animiertes Rangabzeichen; Bewegung reduzieren wird beachtet.",
		"Kosmetischer Rahmen um deinen Profilkopf.",
		"Rang-Banner mit deinem gewählten Design.",
		"Eigenen Profiltext und Gestaltung anpassen.",
		"Rang-Capes in deiner Garderobe auswählen.",
		"Das monatliche Rang-Cosmetic wechselt mit dem Kalender.",
		"Zusätzliche Auswahl für deinen kosmetischen Rang-Look.",
		"Exklusive Rang-Emotes aus deiner Garderobe.",
		"Rang-Begleiter passend zu deinem Look ausrüsten.",
		"Kosmetische Effekte passend zu deinem Rang.",
		"Eine kurze Begrüßung beim Betreten einer Welt.",
		"Passende Rang-Akzente für deine Client-Menüs.",
		"Deine kosmetischen Kombinationen als Outfits speichern.",
		"Outfits nach Tageszeit oder Spielmodus wechseln.",
		"Kosmetische Rang-Extras für deine Screenshots.",
		"Zusätzliche Gestaltung für deine Replay-Ansicht.",
		"Einen kurzen eigenen Status im Rangprofil anzeigen.",
		"Deine Gruppe im Rang-Look präsentieren.",
		"Discord-Konto verknüpfen und die Rangrolle abgleichen.",
		"Der gültige Shop-Rabatt wird für dein Konto bestätigt.",
		"Früherer Zugang zu angekündigten Cosmetics.",
		"Bei freigegebenen Design-Abstimmungen mitmachen.",
		"Bereits bestätigte Unterstützungsmonate im Profil zeigen.",
		"Gemeinsamer High Five nach beidseitiger Einladung.",
		"Dein Rang-Begleiter springt kurz auf deine Schulter.",
		"Ein kurzer kosmetischer Auftritt in bestätigten Lobbys.",
		"Eine kurze Pose nach einer abgeschlossenen Siegrunde.",
		"Deinen Look ohne private Statistiken als lokale GIF-Karte speichern.",
		"Optionales Siegerfoto nach einem gemeinsamen Sieg.",
		"Die zwei Ascend-Pfeile erscheinen einmal beim Aktivieren."};
	private static final String[] INFO_EN = {
		"Your rank badge next to your name.",
		"Available name colours for your rank look.",
		"Animated rank badge; reduced motion is respected.",
		"A cosmetic frame around your profile avatar.",
		"A rank banner using your selected design.",
		"Customise your profile text and appearance.",
		"Choose rank capes in your wardrobe.",
		"The monthly rank cosmetic rotates with the calendar.",
		"Additional choices for your cosmetic rank look.",
		"Exclusive rank emotes from your wardrobe.",
		"Equip rank companions to match your look.",
		"Cosmetic effects matching your rank.",
		"A short welcome when you join a world.",
		"Matching rank accents for your client menus.",
		"Save your cosmetic combinations as outfits.",
		"Switch outfits by time of day or game mode.",
		"Cosmetic rank extras for your screenshots.",
		"Additional styling for your replay view.",
		"Display a short personal status in your rank profile.",
		"Present your group using your rank look.",
		"Link Discord and synchronise your rank role.",
		"Your account's valid shop discount is verified.",
		"Earlier access to announced cosmetics.",
		"Take part in available design polls.",
		"Show previously confirmed supporter months in your profile.",
		"A shared high five after both players accept an invitation.",
		"Your rank companion briefly jumps onto your shoulder.",
		"A short cosmetic arrival in verified lobbies.",
		"A short pose after a completed victory round.",
		"Save your look as a local GIF card without private statistics.",
		"An optional victory photo after a shared win.",
		"The two Ascend arrows appear once when activated."};
	private final GuiScreen screen;
	/**
	 * Per-group copies of GROUPS holding only the ids the current rank has; all groups are empty
	 * when there is no rank.
	 */
	private final int[][] groups = new int[4][];
	private final ProfileSkinPreview skinPreview = new ProfileSkinPreview();
	/**
	 * Panel bounds, current scroll offset, the scroll limit for the active mode, the number of
	 * visible features and the left edge of the showcase preview column.
	 */
	private int x, y, w, h, scroll, maxScroll, featureCount, previewX;
	/**
	 * Converts a nominal size into a render scale, with 10 as the base size and the accessibility
	 * setting read as a percentage; for example, size 12 at 100 % gives 1.2, and at 150 % gives
	 * 1.8.
	 */
	private static float textScale(float baseline) {
		return baseline / 10.0f * (float) Accessibility.UI_TEXT_SCALE.value() / 100.0f;
	}
	/**
	 * Botschaft übersetzen.
	 */
	private static String tr(String de, String en) { return Lang.tr(de, en); }
	/**
	 * Prefixes the bold format code when needed so the measured width includes bold glyphs, then
	 * scales the unscaled width.
	 */
	static float textWidth(String text, float size, boolean bold) {
		return Render.width((bold ? "\u00a7l" : "") + text) * textScale(size);
	}
	/**
	 * Uses the window text metrics when a window text size is set outside the HUD, otherwise the
	 * font's own height field, then applies the same scale as the text.
	 */
	private static float lineHeight(float size) {
		float base = Render.windowTextSize > 0 && !Render.hud ? WindowText.lineHeight(Render.windowTextSize) * Render.windowTextScale : Render.font().field_78288_b;
		return base * textScale(size);
	}
	/**
	 * Trimming happens in unscaled units, so the target width is divided by the scale; for
	 * example, 120 px at scale 1.2 allows 100 units. The bold code is stripped again afterwards
	 * because text re-adds it.
	 */
	private static String fit(String text, float size, boolean bold, float width) {
		String value = Render.trim((bold ? "\u00a7l" : "") + text, Math.max(0, (int) (width / textScale(size))));
		return bold && value.startsWith("\u00a7l") ? value.substring(2) : value;
	}
	private static void text(String text, float tx, float ty, float size, boolean bold, int c) {
		Render.textScaled((bold ? "\u00a7l" : "") + text, tx, ty, textScale(size), c, false);
	}
	/**
	 * The cached values record what the layout was last built for, so refreshLayout can tell when
	 * it must rebuild.
	 */
	private boolean details, cached, english, compact, showcase, cachedNativeSmooth; private CosmeticRanks.Rank cachedRank;
	/**
	 * Derived pixel metrics and positions, all written by refreshLayout and read by draw and
	 * click.
	 */
	private int tabsY, actionsY, contentTop, cardWidth, cardHeight, columns, rowHeight, groupHeader, footerTop, headerHeight, overviewRow, contentX, contentWidth, cardGap;
	/**
	 * explanations has 33 slots so it can be indexed directly by feature id, leaving slot 0
	 * unused. more holds the footer label of each group card.
	 */
	private final String[][] explanations = new String[33][]; private final String[] more = new String[4]; private float cachedLineHeight; private String cachedFont, subtitle, totalCount, cachedNote; private String[] noteLines; private RankAppearance.Profile shownAppearance; private List<GuiButton> buttons;
	MyProfilePanel(GuiScreen screen) { this.screen = screen; }
	/**
	 * Falls back to CosmeticRanks.FEATURES for German and for ids beyond the English table.
	 */
	private static String feature(int id) { return Lang.english() && id <= FEATURES_EN.length ? FEATURES_EN[id - 1] : CosmeticRanks.FEATURES.get(id); }
	/**
	 * Caps the panel at 960 by 640 with a 12 px margin on each side and centres it. Buttons that
	 * start at y 0 or x 0 get their real positions in refreshLayout.
	 */
	void init(int width, int height, List<GuiButton> controls) {
		buttons = controls; w = Math.min(width - 24, 960); h = Math.min(height - 24, 640); x = (width - w) / 2; y = (height - h) / 2;
		// In the showcase, the content column ends 24 px before the preview column, so
		// contentWidth is w - 336; otherwise it is w - 64.
		compact = h < 460 || w < 600; showcase = w >= 800 && h >= 500; previewX = x + w - 280; contentX = x + 32; contentWidth = showcase ? previewX - contentX - 24 : w - 64; cardGap = 16;
		// Clearing cached forces refreshLayout to rebuild every text and metric for the new size.
		// With two columns and w = 700, cardWidth is (636 - 16) / 2 = 310.
		columns = w >= 600 ? 2 : 1; cardWidth = (contentWidth - cardGap * (columns - 1)) / columns; cached = false; cachedNote = null; controls.clear();
		// The button ids are what action and refreshLayout dispatch on: 0 closes, 20 to 22 and 28
		// open other screens, 23 refreshes, 24 and 25 switch tabs, and 26 and 27 turn the preview.
		controls.add(new RoundButton(0, x + w - 56, y + 24, 20, 20, "\u00d7"));
		controls.add(new RoundButton(20, x + w - 184, y + h - 52, 152, 20, tr("Zur Garderobe", "Open wardrobe")));
		controls.add(new RoundButton(21, x + 24, y + h - 52, 140, 20, tr("Profil bearbeiten", "Edit profile")));
		controls.add(new RoundButton(22, x + 172, y + h - 52, 82, 20, tr("Statistik", "Statistics")));
		RoundButton refresh = new RoundButton(23, x + w - 60, 0, 28, 20, tr("Neu laden", "Refresh")); controls.add(refresh); controls.add(new RoundButton(24, x + 24, 0, 112, 20, tr("Übersicht", "Overview")));
		// Index 1 is the wardrobe button (id 20), added second, so the cast and the primary flag
		// depend on this add order.
		controls.add(new RoundButton(25, x + 144, 0, 184, 20, tr("Rangvorteile", "Rank benefits"))); controls.add(new RoundButton(26, 0, 0, 104, 20, tr("Vorne", "Front"))); controls.add(new RoundButton(27, 0, 0, 104, 20, tr("Hinten", "Back"))); controls.add(new RoundButton(28, 0, 0, 120, 20, tr("Profilraum betreten", "Enter profile room")));
		((RoundButton) controls.get(1)).primary = true; refreshLayout();
	}
	/**
	 * Bricht einen Text in zwei Zeilen um; die zweite Zeile wird bei Bedarf gekürzt.
	 */
	private String[] wrap(String value, float width) {
		// Fills the first line greedily. After one word overflows, every later word goes to the
		// second line even if it would still fit on the first. Only the second line is trimmed.
		String line1 = "", line2 = "";
		for (String word : value.split(" ")) { String candidate = line1.isEmpty() ? word : line1 + " " + word; if (line2.isEmpty() && textWidth(candidate, 12, false) <= width) line1 = candidate; else line2 = line2.isEmpty() ? word : line2 + " " + word; }
		return new String[] {line1, fit(line2, 12, false, width)};
	}
	/**
	 * Berechnet Layout und Texte neu, sobald sich Rang, Sprache, Schrift oder Zeilenhöhe ändern, und positioniert die Buttons.
	 */
	private void refreshLayout() {
		// The layout is recomputed every frame, but the expensive part below runs only when one of
		// the cached inputs differs.
		CosmeticRanks.Rank rank = ShopCosmetics.rank(); float lineHeight = lineHeight(12); String font = Design.font();
		if (!cached || rank != cachedRank || english != Lang.english() || cachedLineHeight != lineHeight || cachedNativeSmooth != Render.smooth() || !font.equals(cachedFont)) {
			cachedNativeSmooth = Render.smooth(); cachedFont = font; cached = true; cachedRank = rank; english = Lang.english(); cachedLineHeight = lineHeight; featureCount = 0;
			// With a 10.8 px line height (base 9 at scale 1.2): overviewRow = max(18, ceil(17.8))
			// = 18, and cardHeight = ceil(12.6 + 32 + 4 * 18 + 10.8 + 18) = 146.
			overviewRow = Math.max(18, (int) Math.ceil(lineHeight + 7)); cardHeight = Math.max(136, (int) Math.ceil(lineHeight(14) + 32 + (float) OVERVIEW_ITEMS * overviewRow + lineHeight + 18));
			// rowHeight fits a name line plus two explanation lines, at least 58 px; with a 10.8
			// px line height, 3 * 10.8 + 14 is about 46, so 58 is used.
			rowHeight = Math.max(58, (int) Math.ceil(3 * lineHeight + 14)); groupHeader = (int) Math.ceil(lineHeight(14)) + 18;
			// The showcase header only holds the title, name and badge row plus the 36 px action
			// row, because the avatar moves to the side column.
			headerHeight = (int) Math.ceil(compact ? Math.max(92, 42 + lineHeight(18) + lineHeight) : Math.max(128, 70 + lineHeight(22) + 2 * lineHeight)); if (showcase) { headerHeight = (int) Math.ceil(54 + lineHeight(20) + 8 + lineHeight + 6 + 16) + 36; }
			for (int index = 0; index < GROUPS.length; index++) { int[] source = GROUPS[index]; int[] visible = new int[source.length]; int count = 0;
				// Each group keeps only the ids the rank has, in GROUPS order. A card with more
				// than four visible features shows "+N more", so ten visible give "+6 more".
				for (int id : source) if (rank != null && rank.has(id)) visible[count++] = id; groups[index] = Arrays.copyOf(visible, count); featureCount += count; more[index] = count > OVERVIEW_ITEMS ? "+" + (count - OVERVIEW_ITEMS) + tr(" weitere", " more") : tr("Details ansehen", "View details"); }
			// Explanations are wrapped to the detail row width, and the subtitle is cleared so
			// draw rebuilds it. The scroll is reset because all heights may have changed.
			for (int id = 1; id < explanations.length; id++) explanations[id] = wrap((english ? INFO_EN : INFO_DE)[id - 1], contentWidth - 24); totalCount = Integer.toString(featureCount); subtitle = null; scroll = 0;
		}
		// Without a rank, the content is the single 224 px wardrobe card. In details mode, each
		// non-empty group adds its header, its rows and a 16 px gap.
		int detailHeight = rank == null ? 224 : 0, count = 0; for (int[] group : groups) if (group.length > 0) { count++; if (details) detailHeight += groupHeader + group.length * rowHeight + 16; }
		// Cards fill rows of columns each, so four groups in two columns make two rows: 2 * (146 +
		// 16) - 16 = 308 px.
		int cardAreaHeight = rank == null ? 224 : count > 0 ? ((count + columns - 1) / columns) * (cardHeight + cardGap) - cardGap : 0, contentHeight = details ? detailHeight : cardAreaHeight;
		// The showcase panel height follows the overview content, rounded up to a multiple of 8,
		// between 500 and the screen height minus 24; for example, 613 becomes 616. The details
		// list does not grow the panel and scrolls instead.
		if (showcase) { int shortHeight = headerHeight + 42 + cardAreaHeight + 56, targetHeight = Math.min(screen.field_146295_m - 24, Math.max(500, (shortHeight + 7) / 8 * 8)); h = targetHeight; y = (screen.field_146295_m - h) / 2; }
		// The footer moves to two rows when the three buttons and gaps exceed w - 48, and to three
		// rows when the two secondary buttons alone exceed w - 64. Each case lifts footerTop so
		// the content area ends above it.
		tabsY = y + headerHeight + (showcase ? 0 : 12); actionsY = y + headerHeight - 36; int primaryWidth = Math.max(152, (int) Math.ceil(textWidth(tr("Zur Garderobe", "Open wardrobe"), 12, true)) + 28), primary = (int) Math.ceil(textWidth(tr("Profil bearbeiten", "Edit profile"), 12, false)) + 24, secondary = (int) Math.ceil(textWidth(tr("Statistik", "Statistics"), 12, false)) + 24; boolean twoRowFooter = primary + secondary + primaryWidth + 40 > w - 48, splitSecondary = primary + secondary + 8 > w - 64; footerTop = y + h - (splitSecondary ? 96 : twoRowFooter ? 72 : 40);
		// Tab labels are measured bold when selected, so the width matches how they are drawn.
		// When the tabs plus room button are too wide, they stack and the content starts 28 px
		// lower. maxScroll is the content height beyond the visible band.
		String overviewLabel = w < 420 ? tr("Profil", "Profile") : tr("Übersicht", "Overview"), benefitLabel = tr("Vorteile", "Benefits") + (w >= 420 && rank != null ? " (" + featureCount + ")" : ""); int overviewWidth = (int) Math.ceil(textWidth(overviewLabel, 12, !details)) + 28, benefitWidth = (int) Math.ceil(textWidth(benefitLabel, 12, details)) + 28, refreshWidth = (int) Math.ceil(textWidth(tr("Neu laden", "Refresh"), 12, false)) + 20, roomWidth = (int) Math.ceil(textWidth(tr("Profilraum betreten", "Enter profile room"), 12, false)) + 24; boolean stackedTabs = overviewWidth + benefitWidth + roomWidth + (showcase ? 16 : refreshWidth + 24) > contentWidth; contentTop = tabsY + (stackedTabs ? 70 : 42); maxScroll = Math.max(0, contentHeight - Math.max(0, footerTop - 16 - contentTop)); scroll = Math.min(scroll, maxScroll);
		// Every control must be a RoundButton for these casts. Ids from 23 up default to the tab
		// row and are then overridden case by case; the front and back buttons are shown only in
		// the showcase, and the benefits tab is enabled only with a rank.
		if (buttons != null) for (GuiButton button : buttons) { ((RoundButton) button).textScale = textScale(12); if (button.field_146127_k >= 23) button.field_146129_i = tabsY; if (button.field_146127_k == 26 || button.field_146127_k == 27) { button.field_146125_m = showcase; button.field_146126_j = button.field_146127_k == 26 ? tr("Vorne", "Front") : tr("Hinten", "Back"); button.field_146120_f = 104; button.field_146128_h = previewX + 20 + (button.field_146127_k == 27 ? 112 : 0); button.field_146129_i = actionsY; ((RoundButton) button).selected = button.field_146127_k == 27 == skinPreview.isBack(); } if (button.field_146127_k == 0) { button.field_146129_i = y + (showcase ? 6 : 24); button.field_146128_h = x + w - (showcase ? 40 : 56); } if (button.field_146127_k == 23) { button.field_146126_j = tr("Neu laden", "Refresh"); button.field_146120_f = refreshWidth; button.field_146128_h = contentX + contentWidth - button.field_146120_f; button.field_146129_i = showcase ? actionsY : tabsY + (stackedTabs ? 28 : 0); } if (button.field_146127_k == 24 || button.field_146127_k == 25) ((RoundButton) button).selected = button.field_146127_k == 25 == details; if (button.field_146127_k == 20) { button.field_146120_f = showcase ? 232 : primaryWidth; button.field_146128_h = showcase ? previewX + 12 : x + w - 32 - primaryWidth; button.field_146129_i = footerTop; } if (button.field_146127_k == 21) { button.field_146128_h = contentX; button.field_146120_f = primary; button.field_146129_i = showcase ? actionsY : splitSecondary ? y + h - 62 : twoRowFooter ? y + h - 34 : footerTop; } if (button.field_146127_k == 22) { button.field_146120_f = secondary; button.field_146128_h = contentX + (splitSecondary ? 0 : primary + 8); button.field_146129_i = showcase ? actionsY : twoRowFooter || splitSecondary ? y + h - 34 : footerTop; } if (button.field_146127_k == 24) { button.field_146128_h = contentX; button.field_146120_f = overviewWidth; button.field_146126_j = overviewLabel; } if (button.field_146127_k == 25) { button.field_146120_f = benefitWidth; button.field_146128_h = contentX + overviewWidth + 8; button.field_146126_j = benefitLabel; button.field_146124_l = rank != null; } if (button.field_146127_k == 28) { button.field_146120_f = roomWidth; button.field_146128_h = stackedTabs ? contentX : contentX + overviewWidth + benefitWidth + 16; button.field_146129_i = tabsY + (stackedTabs ? 28 : 0); } }
	}
	/**
	 * Each wheel notch moves 40 px, with a positive delta scrolling up, clamped to 0 to maxScroll.
	 */
	void wheel() { int delta = Mouse.getEventDWheel(); if (delta != 0) scroll = Math.max(0, Math.min(maxScroll, scroll + (delta > 0 ? -40 : 40))); }
	/**
	 * Switching tabs resets the scroll and relays out at once, because maxScroll differs between
	 * the overview and details modes.
	 */
	void action(int id) { Minecraft mc = Minecraft.func_71410_x(); if (id == 20) mc.func_147108_a(new WardrobeScreen(screen)); if (id == 21) mc.func_147108_a(new ProfileEditorScreen(screen)); if (id == 22) mc.func_147108_a(new PlayerProfileScreen(screen, mc.func_110432_I().func_111285_a())); if (id == 28) mc.func_147108_a(new ProfileRoomScreen(screen)); if (id == 23) { ShopCosmetics.refresh(); RankBenefitsClient.refresh(); } if (id == 26 || id == 27) skinPreview.face(id == 27); if (id == 24 || id == 25) { details = id == 25; scroll = 0; refreshLayout(); } }
	/**
	 * Dreht die Vorschau per Klick auf den Avatar oder öffnet über eine Übersichtskarte die passende Gruppe.
	 */
	void click(int mouseX, int mouseY, int mouseButton) {
		// These avatar bounds must match where draw places the avatar in the non-showcase header.
		int preview = compact ? 44 : 64;
		if (mouseButton == 0 && !showcase && mouseX >= x + 28 && mouseX < x + 28 + preview && mouseY >= y + 26 && mouseY < y + 26 + preview) { skinPreview.turn(); return; }
		// Card hits count only for the left button in overview mode and inside the visible content
		// band, so clipped card parts cannot be clicked.
		if (mouseButton != 0 || details || mouseY < contentTop || mouseY >= footerTop - 16) return;
		int index = 0, offset = 0;
		for (int group = 0; group < groups.length; group++) {
			if (groups[group].length == 0) continue;
			// Cards are placed in the same order and grid as in draw, skipping empty groups in
			// both.
			int cardX = contentX + (index % columns) * (cardWidth + cardGap), cardY = contentTop - scroll + (index / columns) * (cardHeight + cardGap);
			// action(25) switches to details and recomputes maxScroll first, so the clamp uses the
			// details height. The scroll then jumps to the clicked group's header.
			if (mouseX >= cardX && mouseX < cardX + cardWidth && mouseY >= cardY && mouseY < cardY + cardHeight) { action(25); scroll = Math.min(maxScroll, offset); return; }
			// offset adds up the details height of earlier groups. With a 31 px header, 58 px rows
			// and ten and eight features before, the third card lands at 627 + 511 = 1138.
			offset += groupHeader + groups[group].length * rowHeight + 16; index++;
		}
	}
	void draw(int mouseX, int mouseY) {
		// Relaying out first keeps the geometry in step with rank, language and font changes made
		// since the last frame.
		refreshLayout(); Minecraft mc = Minecraft.func_71410_x(); CosmeticRanks.Rank rank = cachedRank; RankAppearance.Profile appearance = RankAppearance.own();
		// In the showcase, the frame's header band is only the 36 px title bar.
		Theme.backdrop(screen.field_146294_l, screen.field_146295_m, -1442511091); Style.frame(x, y, w, h, showcase ? 36 : headerHeight);
		if (showcase) drawShowcase(appearance, rank, mouseX, mouseY);
		else {
		// avatar, ax and ay must stay in step with the hit test in click.
		RankAppearance.profile(appearance, x + 16, y + 12, w - 32, headerHeight - 20); int avatar = compact ? 44 : 64, ax = x + 28, ay = y + 26, tx = x + (compact ? 88 : 112);
		Style.card(ax - 4, ay - 4, avatar + 8, avatar + 8, 0); Render.pushScissor(ax, ay, avatar, avatar); skinPreview.draw(ax + avatar / 2f, ay + avatar, avatar * 0.48f, mouseX, mouseY); Render.popScissor(); RankAppearance.avatarFrame(appearance, ax, ay, avatar);
		// The name width leaves room for the benefit counter at the right, except in the compact
		// header. Without a rank, the badge reads "Standard" once purchases are confirmed,
		// otherwise "Unverified".
		float nameSize = compact ? 18 : 20; text(fit(mc.func_110432_I().func_111285_a(), nameSize, false, w - (tx - x) - (compact ? 76 : 220)), tx, y + 24, nameSize, false, 0xFFF4F6FB); String badge = rank != null ? rank.name : ShopCosmetics.confirmed() ? "Standard" : tr("Nicht bestätigt", "Unverified"); float by = y + 30 + lineHeight(nameSize), bh = lineHeight(12) + 6; Style.card(tx, by, textWidth(badge, 12, false) + 16, bh, 0); text(badge, tx + 8, by + 3, 12, false, rank == null ? 0xFFB3BFD1 : rank.color);
		// The subtitle is rebuilt only when the appearance object changes or the cache was
		// cleared. It prefers the bio, then the status, then a rank design label that counts
		// variants from 1.
		if (!compact) { if (appearance != shownAppearance || subtitle == null) { shownAppearance = appearance; subtitle = appearance != null && !appearance.bio.isEmpty() ? appearance.bio : appearance != null && !appearance.status.isEmpty() ? appearance.status : rank == null ? tr("Persönliches Profil", "Personal profile") : tr("Rangdesign ", "Rank design ") + (appearance == null ? 1 : appearance.variant + 1) + " / " + rank.variants; } text(fit(subtitle, 12, false, w - 340), tx, by + bh + 8, 12, false, 0xFFB3BFD1); if (rank != null) { RankIdentity.symbol(rank.level + 1, x + w - 192, y + 33, 28, rank.color); text(totalCount, x + w - 150, y + 26, 26, false, 0xFFF4F6FB); text(tr("aktive Vorteile", "active benefits"), x + w - 192, y + 32 + lineHeight(26), 12, false, 0xFFB3BFD1); } }
		}
		// Everything in the content area is clipped to the band between contentTop and 16 px above
		// the footer.
		int viewTop = contentTop, viewBottom = footerTop - 16; Render.pushScissor(contentX - 8, viewTop, contentWidth + 16, Math.max(0, viewBottom - viewTop));
		// Without a rank, a fixed 224 px wardrobe card is drawn, matching the content height used
		// for scrolling. Its note is rewrapped only when its text changes.
		if (rank == null) { int y = viewTop - scroll; Style.card(contentX, y, contentWidth, 224, 0); int textX = contentX + 18, textWidth = contentWidth - 36; text(tr("Deine Garderobe", "Your wardrobe"), textX, y + 16, 16, false, 0xFFF4F6FB); String note = ShopCosmetics.confirmed() ? tr("Cosmetics, Outfits und Belohnungen findest du in deiner Garderobe.", "Find cosmetics, outfits and rewards in your wardrobe.") : mc.field_71439_g == null ? tr("Betritt eine Welt, um deinen Rang zu bestätigen.", "Join a world to verify your rank.") : ShopCosmetics.status(); if (!note.equals(cachedNote)) { cachedNote = note; noteLines = wrap(note, textWidth); } text(noteLines[0], textX, y + 50, 12, false, 0xFFB3BFD1); text(noteLines[1], textX, y + 50 + lineHeight(12) + 3, 12, false, 0xFFB3BFD1); Render.rect(textX, y + 96, textWidth, 0.6f, Theme.hairline()); Icons.draw("palette", textX, y + 120, 20, 0xFFB3BFD1); text(fit(tr("Cosmetics, Outfits & Belohnungen", "Cosmetics, outfits & rewards"), 14, false, textWidth - 34), textX + 34, y + 119, 14, false, 0xFFF4F6FB); text(fit(tr("Passe deinen Look in der Garderobe an.", "Customise your look in the wardrobe."), 12, false, textWidth - 34), textX + 34, y + 148, 12, false, 0xFFB3BFD1); }
		else { RankBenefitsClient.View perks = RankBenefitsClient.view(); int y = viewTop - scroll, cardIndex = 0; for (int group = 0; group < groups.length; group++) { int[] ids = groups[group]; if (ids.length == 0) continue; if (details) { Icons.draw(GROUP_ICON[group], contentX, y + 1, 16, rank.color); text(english ? GROUP_EN[group] : GROUP_DE[group], contentX + 26, y, 14, false, 0xFFF4F6FB); y += groupHeader;
		// Rows outside the band are skipped but y still advances, so later rows keep their places.
		// The status takes at most half the row, and the name is trimmed to leave a 16 px gap
		// before it.
		for (int id : ids) { if (y + rowHeight >= viewTop && y < viewBottom) { String status = benefitDetail(id, perks); float statusWidth = Math.min((contentWidth - 24) / 2f, textWidth(status, 12, false)); text(fit(feature(id), 12, false, contentWidth - 24 - (statusWidth > 0 ? statusWidth + 16 : 0)), contentX + 12, y, 12, false, 0xFFF4F6FB); if (!status.isEmpty()) text(fit(status, 12, false, statusWidth), contentX + contentWidth - 12 - statusWidth, y, 12, false, rank.color); String[] lines = explanations[id]; text(lines[0], contentX + 12, y + lineHeight(12) + 4, 12, false, 0xFFB3BFD1); text(lines[1], contentX + 12, y + 2 * lineHeight(12) + 6, 12, false, 0xFFB3BFD1); Render.rect(contentX + 12, y + rowHeight - 6, contentWidth - 24, 0.6f, Theme.hairline()); }
		y += rowHeight; }
		// This 16 px gap matches the per-group spacing in refreshLayout and in the click offset.
		y += 16; }
		else { int cx = contentX + (cardIndex % columns) * (cardWidth + cardGap), cy = viewTop - scroll + (cardIndex / columns) * (cardHeight + cardGap);
		// The hover test uses only the visible part of a card, so a card half under the footer
		// does not highlight there. Up to four feature names are listed with bullets.
		if (cy + cardHeight >= viewTop && cy < viewBottom) { boolean hovered = mouseX >= cx && mouseX < cx + cardWidth && mouseY >= Math.max(viewTop, cy) && mouseY < Math.min(viewBottom, cy + cardHeight); Style.card(cx, cy, cardWidth, cardHeight, hovered ? 1 : 0); Icons.draw(GROUP_ICON[group], cx + 18, cy + 16, 18, rank.color); text(fit(english ? GROUP_EN[group] : GROUP_DE[group], 14, false, cardWidth - 62), cx + 46, cy + 14, 14, false, 0xFFF4F6FB); float textY = cy + 32 + lineHeight(14); for (int item = 0; item < Math.min(OVERVIEW_ITEMS, ids.length); item++) { Render.circle(cx + 21, textY + item * overviewRow + lineHeight(12) / 2, 1.5f, rank.color); text(fit(feature(ids[item]), 12, false, cardWidth - 54), cx + 32, textY + item * overviewRow, 12, false, 0xFFB3BFD1); } float footY = cy + cardHeight - lineHeight(12) - 14; text(more[group], cx + 18, footY, 12, false, Style.accText()); Icons.draw("chevron_r", cx + cardWidth - 30, footY, 12, Style.accText()); }
		// cardIndex counts only drawn groups, so cards close up when a group is empty.
		cardIndex++; }
		}
		}
		// The scrollbar is drawn after the clip ends, because it sits outside the clipped band.
		Render.popScissor();
		// The 26 px thumb moves across the band minus its own height; with a 300 px band and the
		// scroll at half its limit, it sits 137 px below the top.
		if (maxScroll > 0) { int visible = Math.max(0, viewBottom - viewTop - 26); float thumbY = viewTop + (float) (visible * scroll) / maxScroll; Render.rect(contentX + contentWidth + 8, thumbY, 2, 26, Render.withAlpha(0xFFB3BFD1, 120)); }
	}
	/**
	 * Draws the showcase header text and the side preview column. The local x and y shadow the
	 * panel fields, so this.y is needed for the panel top.
	 */
	private void drawShowcase(RankAppearance.Profile appearance, CosmeticRanks.Rank rank, int mouseX, int mouseY) {
		Theme.title(tr("Mein Profil", "My profile"), x + 20, y + 12, 1.3f); text(fit(Minecraft.func_71410_x().func_110432_I().func_111285_a(), 20, false, contentWidth), contentX, y + 54, 20, false, 0xFFF4F6FB);
		// The badge fallback matches the non-showcase header.
		String badge = rank != null ? rank.name : ShopCosmetics.confirmed() ? "Standard" : tr("Nicht bestätigt", "Unverified"); float by = y + 54 + lineHeight(20) + 8, badgeWidth = textWidth(badge, 12, false) + 18;
		Style.card(contentX, by, badgeWidth, lineHeight(12) + 6, 0); text(badge, contentX + 9, by + 3, 12, false, rank == null ? 0xFFB3BFD1 : rank.color);
		// Same subtitle cache as in draw, so switching between layouts keeps one cached value.
		if (appearance != shownAppearance || subtitle == null) { shownAppearance = appearance; subtitle = appearance != null && !appearance.bio.isEmpty() ? appearance.bio : appearance != null && !appearance.status.isEmpty() ? appearance.status : rank == null ? tr("Persönliches Profil", "Personal profile") : tr("Rangdesign ", "Rank design ") + (appearance == null ? 1 : appearance.variant + 1) + " / " + rank.variants; }
		text(fit(subtitle, 12, false, contentWidth - badgeWidth - 16), contentX + badgeWidth + 12, by + 3, 12, false, 0xFFB3BFD1);
		float x = previewX, y = this.y + 52, width = 256, bottom = footerTop - 16;
		Theme.box(x, y, width, this.y + h - 12 - y, Theme.r(8), Theme.sidebar());
		Render.pushScissor(x + 4, y + 4, width - 8, bottom - y - 8); text(tr("Dein Look", "Your look"), x + 20, y + 8, 14, false, 0xFFF4F6FB); text(tr("Skin & Cosmetics", "Skin & cosmetics"), x + 20, y + 28, 12, false, 0xFFB3BFD1);
		// The nametag preview needs an appearance and rank feature 2, and reserves 80 px at the
		// bottom. The skin scale is half the remaining height, kept between 16 and 160.
		boolean nametag = appearance != null && rank != null && rank.has(2); float previewTop = actionsY + 36, previewBottom = bottom - (nametag ? 80 : 24), scale = Math.min(160, Math.max(16, (previewBottom - previewTop) / 2)), feet = (previewTop + previewBottom) / 2 + scale * skinPreview.framingScale();
		skinPreview.draw(x + width / 2, feet, scale, mouseX, mouseY);
		if (nametag) { text(tr("Nametag", "Nametag"), x + 20, bottom - 69, 12, false, 0xFFB3BFD1); NametagLooks.preview(appearance, Minecraft.func_71410_x().func_110432_I().func_111285_a(), x + 12, bottom - 47, width - 24, 28); }
		Render.popScissor();
	}
	/**
	 * Statustext für die serverseitig geprüften Vorteile 21 bis 23 (Discord-Rolle, Shop-Rabatt, früherer Zugang).
	 */
	private static String benefitDetail(int id, RankBenefitsClient.View perks) {
		// Only ids 21 to 23 have a status, and an empty result makes draw give the full width to
		// the feature name.
		if (id < 21 || id > 23) return "";
		if (perks == null) return tr("Abgleich ausstehend", "Verification pending");
		if (id == 22) return perks.discount + " %";
		if (id == 23) return perks.earlyDays + tr(" Tage früher", " days early");
		if (!perks.linked) return tr("Nicht verknüpft", "Not linked");
		// Id 21 shows the role only when the Discord state is exactly "synced".
		return "synced".equals(perks.discord) ? perks.role : tr("Rollenabgleich ausstehend", "Role sync pending");
	}
}
