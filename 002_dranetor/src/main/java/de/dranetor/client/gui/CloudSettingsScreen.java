/*
 * Runs a single modal panel for backing up, comparing, restoring and deleting settings through
 * CloudSettings, switching among five views without opening new screens. The layout method
 * rebuilds every button for the current view from the cloud state and records the busy, enabled,
 * conflict and history values it used. The tick method reruns that layout whenever one of those
 * values changes, and returns to the parent if the game session is no longer the one captured at
 * construction. Click handlers call into CloudSettings and then rebuild the layout. Choosing a
 * version precomputes two summary cards and a differences line, which drawing only reads.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.general.CloudSettings;
import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.Session;

public final class CloudSettingsScreen extends GuiScreen {
	/**
	 * The current view decides which buttons the layout creates, which title and text lines are
	 * drawn, and what Escape or the back button does.
	 */
	private enum View {ACCOUNT, CONSENT, HISTORY, COMPARE, DELETE}
	private final GuiScreen parent;
	private final CloudSettings cloud;
	/**
	 * Session captured at construction and compared by reference in the tick and click handlers,
	 * so a session change closes the screen and clicks are ignored.
	 */
	private final Session owner;
	private View view;
	private JsonObject version;
	/**
	 * Five-entry arrays built by summary(); index 3 may be replaced by the first differing module
	 * value.
	 */
	private String[] localSummary, remoteSummary;
	private String differences = "";
	/**
	 * Cloud head at the moment a version was selected; the keep-local button stays enabled only
	 * while cloud.head() still equals it, and keepLocal receives this value.
	 */
	private String comparedHead;
	/**
	 * The history array the buttons were built from; the tick compares it by identity, and button
	 * ids from 10 upward index into it.
	 */
	private JsonArray shownHistory;
	/**
	 * The previous* flags are snapshots from the last layout, used only to detect changes in the
	 * tick.
	 */
	private boolean fromHistory, previousBusy, previousEnabled, previousConflict;
	private int x, y, w, h;

	public CloudSettingsScreen(GuiScreen parent, CloudSettings cloud) {
		this(parent, cloud, View.ACCOUNT);
	}

	private CloudSettingsScreen(GuiScreen parent, CloudSettings cloud, View view) {
		this.parent = parent; this.cloud = cloud; owner = Minecraft.func_71410_x().func_110432_I(); this.view = view;
	}

	public static CloudSettingsScreen consent(GuiScreen parent, CloudSettings cloud) {
		return new CloudSettingsScreen(parent, cloud, View.CONSENT);
	}

	public static CloudSettingsScreen compare(GuiScreen parent, CloudSettings cloud, JsonObject version) {
		CloudSettingsScreen screen = new CloudSettingsScreen(parent, cloud, View.COMPARE);
		// Selects with historical set to false, so leaving the comparison goes to ACCOUNT (or to a
		// main-menu parent), not to HISTORY.
		screen.select(version, false); return screen;
	}

	public static CloudSettingsScreen command(GuiScreen parent, String command) {
		CloudSettings cloud = CloudSettings.current(); CloudSettingsScreen screen = new CloudSettingsScreen(parent, cloud);
		// Accepts the German or English word. "load" opens the history view and starts a refresh,
		// "save" triggers an immediate save and stays on ACCOUNT, and any other command just shows
		// ACCOUNT.
		if ("laden".equals(command) || "load".equals(command)) { screen.view = View.HISTORY; cloud.refresh(); }
		else if ("speichern".equals(command) || "save".equals(command)) cloud.save(true);
		return screen;
	}

	/**
	 * Picks the English text when Lang reports English, otherwise the German one.
	 */
	private static String tr(String de, String en) { return Lang.english() ? en : de; }
	@Override public boolean func_73868_f() { return false; }

	@Override public void func_73866_w_() {
		// The panel is at most 464 wide and keeps 8 pixels free on each side. For example, a
		// screen width of 400 gives w=384 and x=8.
		w = Math.min(464, field_146294_l - 16); h = 188; x = (field_146294_l - w) / 2; y = (field_146295_m - h) / 2;
		// Buttons are cleared because this method runs again on every state change. The flags are
		// stored here so the tick can tell when a rebuild is due.
		field_146292_n.clear(); previousBusy = cloud.busy(); previousEnabled = cloud.enabled();
		previousConflict = cloud.conflict(); shownHistory = cloud.history();

		if (view == View.CONSENT) row(1, tr("Lokal lassen", "Keep local"), 2,
				tr("Sicherung einschalten", "Enable backup"), 112, true, true);
		else if (view == View.ACCOUNT) {
			// Button 1 toggles backup. Button 2 opens a comparison when there is a conflict and
			// otherwise saves; it is usable only while backup is on.
			row(1, cloud.enabled() ? tr("Sicherung ausschalten", "Turn backup off") : tr("Sicherung einschalten", "Enable backup"), 2,
					cloud.conflict() ? tr("Stände vergleichen", "Compare versions") : tr("Jetzt sichern", "Back up now"),
					52, cloud.available() && !cloud.busy(), cloud.enabled() && !cloud.busy());
			row(3, tr("Stand wiederherstellen", "Restore a version"), 4, tr("Cloud-Daten löschen", "Delete cloud data"), 80,
					cloud.available() && !cloud.busy(), cloud.available() && !cloud.busy());
		} else if (view == View.HISTORY) for (int i = 0; i < shownHistory.size(); i++) {
			JsonObject item = shownHistory.get(i).getAsJsonObject();
			button(10 + i, x + 12, y + 32 + 23 * i, w - 24, (i + 1) + " · " + date(item) + (i == 0 ? tr(" · Neuester Stand", " · Latest version") : ""), !cloud.busy());
		} else if (view == View.COMPARE) row(5, tr("Lokalen Stand sichern", "Back up local version"), 6, tr("Cloud-Stand laden", "Load cloud version"), 119,
				!fromHistory && cloud.enabled() && !cloud.busy() && cloud.head().equals(comparedHead), !cloud.busy());
		else if (view == View.DELETE) row(0, tr("Abbrechen", "Cancel"), 7, tr("Cloud-Daten löschen", "Delete cloud data"), 112, true, !cloud.busy() && !cloud.head().isEmpty());
		// CONSENT and DELETE get no separate back button, because their left button already fills
		// that role.
		if (view != View.CONSENT && view != View.DELETE) button(0, x + w - 88, y + 158, 76, tr("Zurück", "Back"), true);
	}

	private void row(int leftId, String left, int rightId, String right, int offset, boolean leftEnabled, boolean rightEnabled) {
		// The space after 12-pixel margins and an 8-pixel gap is split in two. For example, w=464
		// gives half=216, with buttons at x+12 and x+236.
		int half = (w - 32) / 2; button(leftId, x + 12, y + offset, half, left, leftEnabled); button(rightId, x + 20 + half, y + offset, half, right, rightEnabled);
	}

	private void button(int id, int left, int top, int buttonWidth, String text, boolean enabled) {
		GuiButton button = new RoundButton(id, left, top, buttonWidth, 20, text); button.field_146124_l = enabled; field_146292_n.add(button);
	}

	private void select(JsonObject item, boolean historical) {
		view = View.COMPARE; version = item; fromHistory = historical; comparedHead = cloud.head();
		JsonObject local = cloud.localSnapshot(), remote = item.getAsJsonObject("data");
		localSummary = summary(local, tr("Dieser PC", "This PC"), tr("Aktuell", "Current"));
		remoteSummary = summary(remote, tr("Cloud", "Cloud"), date(item));
		String[] settingChange = firstModuleChange(local, remote);
		if (settingChange != null) { localSummary[3] = settingChange[0]; remoteSummary[3] = settingChange[1]; }
		String[] keys = {"modules", "hud", "hudModes", "design", "themes", "collection"};
		String[] labels = {tr("Module", "Modules"), "HUD", tr("HUD-Profile", "HUD profiles"), "Design", "Themes", tr("Sammlung", "Collection")};
		StringJoiner changes = new StringJoiner(", ");
		// Top-level sections are compared by JSON equality, and a section missing on both sides
		// counts as equal.
		for (int i = 0; i < keys.length; i++) if (!Objects.equals(local.get(keys[i]), remote.get(keys[i]))) changes.add(labels[i]);
		differences = changes.length() == 0 ? tr("Gleiche Einstellungen", "Identical settings") : tr("Unterschiede · ", "Differences · ") + changes;
	}

	@Override public void func_73876_c() {
		// Leaves for the parent when the session changes. Otherwise the buttons are rebuilt only
		// when state they depend on has changed.
		if (field_146297_k.func_110432_I() != owner) field_146297_k.func_147108_a(parent);
		else if (previousBusy != cloud.busy() || previousEnabled != cloud.enabled()
				|| previousConflict != cloud.conflict() || shownHistory != cloud.history()) func_73866_w_();
	}

	@Override protected void func_146284_a(GuiButton button) {
		if (field_146297_k.func_110432_I() != owner) return;
		switch (button.field_146127_k) {
			case 0: back(); return;
			case 1:
				if (view == View.CONSENT) { cloud.consent(false); field_146297_k.func_147108_a(parent); return; }
				// Enabling outside the consent view always routes through CONSENT, while disabling
				// takes effect directly.
				if (cloud.enabled()) cloud.consent(false); else view = View.CONSENT;
				break;
			case 2:
				// After consenting from a main menu the screen returns there; otherwise it shows
				// the account view.
				if (view == View.CONSENT) { cloud.consent(true); if (parent instanceof GuiMainMenu || parent instanceof CustomMenus.MainMenu) { field_146297_k.func_147108_a(parent); return; } view = View.ACCOUNT; break; }
				// On a conflict, the newest history entry is compared. If the history is empty, it
				// falls back to saving.
				if (cloud.conflict() && cloud.history().size() > 0) select(cloud.history().get(0).getAsJsonObject(), false); else cloud.save(true);
				break;
			// Both views refresh the history, because both read it: the list, and the "no cloud
			// data" hint.
			case 3: case 4: view = button.field_146127_k == 3 ? View.HISTORY : View.DELETE; cloud.refresh(); break;
			case 5: cloud.keepLocal(comparedHead); view = View.ACCOUNT; break;
			case 6: cloud.restore(version); view = View.ACCOUNT; break;
			case 7: cloud.delete(cloud.head()); view = View.ACCOUNT; break;
			// Ids from 10 upward are history buttons; subtracting 10 gives the shownHistory index.
			default: select(shownHistory.get(button.field_146127_k - 10).getAsJsonObject(), true);
		}
		// Reached after every case except those that return early, so the buttons always match the
		// new view.
		func_73866_w_();
	}

	private void back() {
		// Back steps down a view instead of leaving, except at ACCOUNT or when the screen was
		// opened over a main menu. Declining consent there also records the refusal.
		if (view == View.ACCOUNT) field_146297_k.func_147108_a(parent);
		else if (view == View.CONSENT && (parent instanceof GuiMainMenu || parent instanceof CustomMenus.MainMenu)) { cloud.consent(false); field_146297_k.func_147108_a(parent); }
		else if (view == View.COMPARE && (parent instanceof GuiMainMenu || parent instanceof CustomMenus.MainMenu)) field_146297_k.func_147108_a(parent);
		else { view = view == View.COMPARE && fromHistory ? View.HISTORY : View.ACCOUNT; func_73866_w_(); }
	}

	/**
	 * Key code 1 is Escape in LWJGL, and it behaves like the back button.
	 */
	@Override protected void func_73869_a(char key, int code) throws IOException { if (code == 1) back(); }

	@Override public void func_73863_a(int mx, int my, float partialTicks) {
		Theme.backdrop(field_146294_l, field_146295_m, 0xA0000000); Theme.window(x, y, w, h, 12, 255);
		String title = tr("Konto · Cloud-Einstellungen", "Account · Cloud settings");
		if (view == View.CONSENT) title = tr("Einstellungen im Konto sichern?", "Back up settings to your account?");
		if (view == View.HISTORY) title = tr("Stand wiederherstellen", "Restore a version");
		if (view == View.COMPARE) title = tr("Einstellungen vergleichen", "Compare settings");
		if (view == View.DELETE) title = tr("Cloud-Daten löschen?", "Delete cloud data?");
		// The width is divided by the 1.15 scale so the enlarged title still fits inside the
		// 12-pixel margins.
		Theme.title(Render.trim(title, (int) ((w - 24) / 1.15F)), x + 12, y + 12, 1.15F);
		if (view == View.ACCOUNT) {
			line(cloud.enabled() ? tr("Automatische Sicherung ist an.", "Automatic backup is on.")
					: tr("Automatische Sicherung ist aus.", "Automatic backup is off."), 34);
			if (!cloud.available()) line(tr("Ein angemeldetes Minecraft-Konto ist nötig.", "A signed-in Minecraft account is required."), 111);
		} else if (view == View.CONSENT) {
			line(tr("Sichert Module, HUD, Fadenkreuz, Themes,", "Backs up modules, HUD, crosshair, themes,"), 44);
			line(tr("Sammlung, Sprache und Barrierefreiheit.", "collection, language and accessibility."), 59);
			line(tr("Dafür muss dein Ascend-Konto verknüpft sein.", "Requires a linked Ascend account."), 79);
		} else if (view == View.HISTORY && !cloud.busy() && shownHistory.size() == 0) line(tr("Keine gesicherten Stände gefunden.", "No backed-up versions found."), 53);
		else if (view == View.COMPARE) {
			int cardWidth = (w - 32) / 2; drawSummary(localSummary, x + 12, cardWidth); drawSummary(remoteSummary, x + 20 + cardWidth, cardWidth);
			line(differences, 146);
		} else if (view == View.DELETE) {
			line(tr("Alle Cloud-Stände werden dauerhaft gelöscht.", "All cloud versions will be permanently deleted."), 44);
			line(tr("Deine lokalen Einstellungen bleiben erhalten.", "Your local settings stay on this PC."), 60);
			if (!cloud.busy() && shownHistory.size() == 0) line(tr("Keine Cloud-Daten gefunden.", "No cloud data found."), 81);
		}
		// The compare view leaves out the status line because the differences line sits just above
		// it at offset 146.
		if (view != View.CONSENT && view != View.COMPARE) line(cloud.status(), 150);
		super.func_73863_a(mx, my, partialTicks);
	}

	private void line(String text, int offset) { Render.text(Render.trim(text, w - 24), x + 12, y + offset, 0xFFB3BFD1, false); }

	private void drawSummary(String[] summary, int left, int cardWidth) {
		Theme.box(left, y + 32, cardWidth, 79, 7, Theme.card());
		// Rows are 14 pixels apart from y+40. Rows 0 and 2 (label and theme) use the brighter
		// colour.
		for (int i = 0; i < summary.length; i++) Render.text(Render.trim(summary[i], cardWidth - 14), left + 7, y + 40 + 14 * i,
				i == 0 || i == 2 ? 0xFFF4F6FB : 0xFFB3BFD1, false);
	}

	private static String[] summary(JsonObject data, String label, String timestamp) {
		JsonObject design = data.getAsJsonObject("design");
		// A custom design name wins over the mood, and an empty or missing value shows a dash.
		String theme = design == null ? "—" : value(design, "designCustom", value(design, "designMood", "—"));
		JsonObject modules = data.getAsJsonObject("modules"); int count = 0;
		if (modules != null) for (Map.Entry<String, JsonElement> item : modules.entrySet()) {
			if (!item.getValue().isJsonObject()) continue;
			JsonObject module = item.getValue().getAsJsonObject();
			// Counts only module entries whose "e" is a primitive that reads as true.
			if (module.has("e") && module.get("e").isJsonPrimitive() && module.get("e").getAsBoolean()) count++;
		}
		String language = design == null ? "—" : value(design, "language", "—");
		return new String[]{label, timestamp, theme, count + tr(" aktive Module", " active modules"),
				tr("Sprache · ", "Language · ") + language};
	}

	private static String[] firstModuleChange(JsonObject local, JsonObject remote) {
		JsonObject localModules = object(local, "modules"), remoteModules = object(remote, "modules");
		// Returns null unless both sides hold a "modules" object, and then the caller keeps the
		// count line.
		if (localModules == null || remoteModules == null) return null;
		// Walks the registered modules in ModuleManager order, so JSON keys with no matching
		// module are ignored. The enabled flag is reported before any setting.
		for (Module module : ModuleManager.all()) {
			JsonObject a = object(localModules, module.id), b = object(remoteModules, module.id);
			if (a == null || b == null || a.equals(b)) continue;
			String name = Lang.t(module.name);
			String[] enabled = changedValue(a.get("e"), b.get("e"), name);
			if (enabled != null) return enabled;
			JsonObject aSettings = object(a, "s"), bSettings = object(b, "s");
			if (aSettings != null && bSettings != null) for (Setting<?> setting : module.settings()) {
				String[] change = changedValue(aSettings.get(setting.id), bSettings.get(setting.id), name + " · " + Lang.t(setting.name));
				if (change != null) return change;
			}
		}
		return null;
	}

	private static JsonObject object(JsonObject data, String key) {
		JsonElement value = data.get(key); return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	private static String[] changedValue(JsonElement local, JsonElement remote, String name) {
		// Only differing primitive values count; missing, nested or equal values return null.
		if (local == null || remote == null || !local.isJsonPrimitive() || !remote.isJsonPrimitive() || local.equals(remote)) return null;
		return new String[]{displayValue(local) + " · " + name, displayValue(remote) + " · " + name};
	}

	private static String displayValue(JsonElement value) {
		// Booleans read as On/Off. Other values have § and control characters removed before they
		// are drawn.
		return value.getAsJsonPrimitive().isBoolean() ? (value.getAsBoolean() ? tr("An", "On") : tr("Aus", "Off"))
				: value.getAsString().replaceAll("[§\\p{Cntrl}]", "");
	}

	private static String value(JsonObject data, String key, String fallback) {
		// An empty string also falls back, so blank design values show the fallback.
		if (data.has(key) && data.get(key).isJsonPrimitive()) { String text = data.get(key).getAsString(); return text.isEmpty() ? fallback : text; }
		return fallback;
	}

	private static String date(JsonObject item) {
		Locale locale = Lang.english() ? Locale.ENGLISH : Locale.GERMAN;
		// "at" is read as epoch milliseconds and formatted in the current language's locale.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(item.get("at").getAsLong()));
	}
}
