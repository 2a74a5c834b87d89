/*
 * Builds the Ascy hub screen: a rotatable 3D preview of Ascy on the left, and on the right one of
 * eleven tabs with care, rewards, adventures, collection, legacy import, accessories, journal,
 * daily task, arcade, history and weather/emote links. Every state change goes through action(),
 * which runs the operation, puts any failure message into status and rebuilds the widgets, so the
 * labels always show fresh values. Tab and page are kept as fields across rebuilds. render draws
 * the static text and the preview around the rebuilt widgets. Mouse handlers share dragging, moved
 * and heldAt to tell a click, a drag-rotate and a long-press pet apart.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.ascy.AscyProgress;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyDaily;
import de.dranetor.modern.ascy.AscyRenderer;
import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.cosmetic.RewardStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1068;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1299;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ascy hub with a rotatable preview on the left and paged tabs on the right.
 */
public final class AscyScreen extends class_437 {
	private final AscendClient client;
	private final class_437 back;
	private final AscyMenuSecrets secrets;
	/**
	 * Counts scroll-downs past the last journal page; it is only ever incremented, never reset.
	 */
	private int extraScroll;
	/**
	 * Tab index 0..10, current page in the tab's list, x offset where the right column starts, and
	 * list rows that fit on screen; right and rows are recomputed on every init.
	 */
	private int tab, page, right, rows;
	/**
	 * Preview yaw in degrees, changed only by dragging.
	 */
	private float rotation = 155F;
	/**
	 * dragging is true between a press inside the preview and the release; moved records whether
	 * that press travelled more than one pixel.
	 */
	private boolean dragging, moved;
	/**
	 * Press time in milliseconds, used for the hold duration in tick and for the click/long-press
	 * split on release.
	 */
	private long heldAt;
	/**
	 * Text typed into the journal and legacy fields, kept here so the inputs keep their content
	 * when the widgets are rebuilt; slot is the collection slot being browsed.
	 */
	private String solution = "", status = "", path = "", slot = "ascy_hut";

	public AscyScreen(AscendClient client, class_437 back) {
		super(class_2561.method_43470("Ascy"));
		this.client = client;
		this.back = back;
		// The secrets helper gets the first look at left clicks and is told about every mouse,
		// scroll and key input.
		secrets = new AscyMenuSecrets(client);
		client.ascy().opened();
	}

	/**
	 * Opens straight on a tab; floorMod wraps any int into 0..10, so for example -1 gives 10 and
	 * 12 gives 1.
	 */
	public AscyScreen(AscendClient client, class_437 back, int category) {
		this(client, back);
		tab = Math.floorMod(category, 11);
	}

	/**
	 * Creates a 20-pixel-high button, registers it as a widget and returns it, so callers can set
	 * active or a tooltip on it.
	 */
	private AscendButton button(int x, int y, int w, String text, Runnable action) {
		return method_37063(new AscendButton(x, y, w, 20, class_2561.method_43470(text),
				(button) -> action.run()));
	}

	/**
	 * Wraps a state change: IOException and runtime failures do not escape, and their message (or
	 * a fallback when it is null) lands in status; the rebuild afterwards refreshes every label.
	 */
	private void action(Operation operation) {
		try {
			operation.run();
		} catch (IOException | RuntimeException exception) {
			status = exception.getMessage() == null ? "Nicht gespeichert" : exception.getMessage();
		}

		method_41843();
	}

	@Override
	protected void method_25426() {
		// Layout example: width 480 and height 300 give right = 160, rows = (300 - 133) / 24 = 6
		// and w = 296 for the right column; the 110 and 1 minimums keep tiny windows usable.
		right = Math.max(110, field_22789 / 3);
		rows = Math.max(1, (field_22790 - 133) / 24);
		int w = field_22789 - right - 24;
		// Going back uses floorMod so tab 0 wraps to 10; going forward can use plain % because tab
		// + 1 is never negative. Every tab switch resets page to 0.
		button(right + 8, 37, 24, "‹", () -> {
			tab = Math.floorMod(tab - 1, 11);
			page = 0;
			method_41843();
		});
		String[] tabs = {"Pflege", "Ascy-Belohnungen", "Abenteuer", "Sammlung", "1.8.9 übernehmen",
				"Accessoires", "Tagebuch", "Wetter & Emotes", "Ascy fragt", "Spielhalle", "Geschichte"};
		button(right + 36, 37, w - 56, tabs[tab], () -> {
			tab = (tab + 1) % 11;
			page = 0;
			method_41843();
		});
		button(field_22789 - 44, 37, 24, "›", () -> {
			tab = (tab + 1) % 11;
			page = 0;
			method_41843();
		});
		// Tab 7 has no branch of its own and falls through to the final else, which shows the
		// weather and emote links.
		if (tab == 0)
			care(w);
		else if (tab == 1)
			progress(w);
		else if (tab == 2)
			adventure(w);
		else if (tab == 3)
			collection(w);
		else if (tab == 4)
			legacy(w);
		else if (tab == 5)
			accessories(w);
		else if (tab == 6)
			journal(w);
		else if (tab == 8)
			daily(w);
		else if (tab == 9) {
			// The arcade entry is disabled while a round is running.
			button(right + 8, 76, w, "Ascy-Spielhalle öffnen",
					() -> field_22787.method_1507(new AscyArcadeHubScreen(client, this))
			).field_22763 = !client.ascy().inRound();
		} else if (tab == 10) {
			button(right + 8, 76, w, "Versiegeltes Buch",
					() -> field_22787.method_1507(new AscySealsScreen(client, this)));
			button(right + 8, 102, w, "Erfasste Runden",
					() -> field_22787.method_1507(new AscyHistoryScreen(client, this)));
		} else {
			button(right + 8, 76, w, "Wetter & Ort",
					() -> field_22787.method_1507(new WeatherScreen(client, this)));
			button(right + 8, 102, w, "Emote-Rad",
					() -> field_22787.method_1507(new EmoteWheelScreen(client, this)));
		}

		// The pet button sits under the preview and reports whether petting had an effect.
		button(16, field_22790 - 32, right - 28, "Streicheln",
				() -> action(() -> status = client.ascy().pet() ? "Ascy freut sich!" : "Ascy ist schon zufrieden")
		);
		// The Garderobe and Fertig buttons split the right column in half; Fertig closes through
		// method_25419, which also ends any hold.
		button(right + 8, field_22790 - 32, Math.max(40, (w - 4) / 2), "Garderobe",
				() -> field_22787.method_1507(new WardrobeScreen(client, this)));
		button(right + 12 + (w - 4) / 2, field_22790 - 32, (w - 4) / 2, "Fertig",
				this::method_25419);
	}

	private void care(int w) {
		// Lays out the four food buttons as a 2x2 grid (column i % 2, row i / 2); with w = 296 the
		// columns start at right + 8 and right + 158, each 146 wide.
		for (int i = 0; i < 4; i++) {
			int kind = i;
			AscendButton button = button(right + 8 + (i % 2) * (w + 4) / 2, 76 + (i / 2) * 25,
					(w - 4) / 2, AscyState.FOOD_NAMES[i] + " · " + client.ascy().state.food(i),
					() -> action(() -> status = client.ascy().feed(kind) ?
							"Gefüttert · Fortschritt gespeichert" : "Kein Futter vorrätig"));
			// Feeding needs writable state and at least one item of that food.
			button.field_22763 = client.ascy().state.writable() && client.ascy().state.food(i) > 0;
		}

		// Cycles the development path through 0..3 and wraps back to 0; the choice is only enabled
		// from stage 3 onward.
		button(right + 8, 131, w,
				"Entwicklungsweg: " + new String[]{"Keiner", "Krieger", "Baumeister", "Stratege"}[client
						.ascy().state.path()],
				() -> action(() -> client.ascy().state.path((client.ascy().state.path() + 1) % 4))).field_22763 = client
				.ascy().state.stage() >= 3;
		button(right + 8, 156, (w - 4) / 2, "Ascy-Einstellungen",
				() -> field_22787.method_1507(new ModuleSettingsScreen(client, client.ascy(), this)));
		button(right + 12 + (w - 4) / 2, 156, (w - 4) / 2, "Cosmetics teilen",
				() -> field_22787.method_1507(new ModuleSettingsScreen(client, client.sync(), this)));
	}

	/**
	 * Clamps page to the last valid index and adds prev/next buttons; for example 13 items at
	 * capacity 6 give last = 2, and 0 items give (−1) / 6 = 0 because Java division truncates.
	 */
	private void pages(int w, int count, int capacity) {
		int last = Math.max(0, (count - 1) / capacity);
		page = Math.min(page, last);
		button(right + 8, field_22790 - 59, 35, "←",
				() -> {
					page--;
					method_41843();
				}).field_22763 = page > 0;
		button(right + 48, field_22790 - 59, 35, "→",
				() -> {
					page++;
					method_41843();
				}).field_22763 = page < last;
	}

	/**
	 * Lists the Ascy rewards a page at a time. The requirement text is the dust cost if there is
	 * one, else the path mastery round count for its tier, else the level.
	 */
	private void progress(int w) {
		AscyProgress progress = client.ascy().state.progress();
		List<AscyProgress.Reward> rewards = AscyProgress.rewards();
		pages(w, rewards.size(), rows);
		for (int i = page * rows; i < Math.min(rewards.size(), (page + 1) * rows); i++) {
			AscyProgress.Reward reward = rewards.get(i);
			boolean owned = progress.unlocked(reward);
			boolean selected = reward.id.equals(progress.equipped(reward.slot));
			String requirement = reward.cost > 0 ? reward.cost + " Staub" :
					reward.path > 0 ? "Weg · " + AscyProgress.MASTERY[reward.tier - 1] + " Runden" :
					"Level " + reward.level;
			AscendButton button = button(right + 8, 76 + (i % rows) * 24, w,
					(selected ? "● " : owned ? "" : "🔒 ") + reward.name(false) +
					(owned ? "" : " · " + requirement), () -> action(() -> {
						if (reward.slot.equals("pose")) {
							client.ascy().show(reward.expression, 3500);
							status = "Ascy-Pose gestartet";
						} else if (!owned)
							status = client.ascy().state.buy(reward.id) ?
									"Mit Sternenstaub freigeschaltet" : "Nicht genügend Sternenstaub";
						else {
							client.ascy().state.equip(reward.id);
							status = "Ascy-Ausrüstung gespeichert";
						}
					}));
			// A locked reward is clickable only when it has a dust price that the current dust
			// covers; level or path rewards stay disabled until unlocked.
			button.field_22763 = client.ascy().state.writable() &&
					(owned || reward.cost > 0 && progress.dust() >= reward.cost);
			// Tooltip: owned line rewards show their line, other owned rewards an equip hint,
			// locked ones the requirement.
			button.method_47400(class_7919.method_47407(class_2561.method_43470(owned ?
					reward.slot.equals("line") ? progress.line(reward, false) : "Anlegen oder ablegen" :
					requirement)));
		}
	}

	/**
	 * Three weekly adventures with progress against their goals; one availability check on the
	 * Berlin date enables or disables all three buttons together.
	 */
	private void adventure(int w) {
		AscyProgress p = client.ascy().state.progress();
		String[] names = {"5 echte Runden", "3 Betten zerstören", "2 Siege"};
		for (int i = 0; i < 3; i++) {
			int choice = i;
			AscendButton b = button(right + 8, 76 + i * 26, w,
					(p.chosenAdventure() == i ? "● " : "") + names[i] + " · " + p.adventureCount(i) + "/" +
					AscyProgress.ADVENTURE_GOALS[i], () -> action(() -> status = client.ascy().state.adventure(choice) ?
							"Abenteuer gewählt" : "Abenteuer für diese Woche bereits abgeschlossen"));
			b.field_22763 = p.adventureAvailable(LocalDate.now(
					ZoneId.of("Europe/Berlin")).toEpochDay());
		}
	}

	/**
	 * Browsable slots are the distinct reward slots starting with "ascy_" plus "cape". The slot
	 * button moves to the next one, and if the current slot is not in the list, indexOf gives -1,
	 * so it jumps to the first.
	 */
	private void collection(int w) {
		List<String> slots = RewardStore.REWARDS.stream().map(RewardStore.Reward::slot)
				.filter((value) -> value.startsWith("ascy_") || value.equals("cape")).distinct().toList();
		button(right + 8, 66, w, "Platz: " + slot, () -> {
			slot = slots.get((slots.indexOf(slot) + 1) % slots.size());
			page = 0;
			method_41843();
		});
		List<RewardStore.Reward> rewards = RewardStore.REWARDS.stream()
				.filter((reward) -> reward.slot().equals(slot)).toList();
		// One row is left free because the slot selector takes the top line, so the list starts
		// lower, at y 91.
		int capacity = Math.max(1, rows - 1);
		pages(w, rewards.size(), capacity);
		for (int i = page * capacity; i < Math.min(rewards.size(), (page + 1) * capacity); i++) {
			RewardStore.Reward reward = rewards.get(i);
			boolean unlocked = client.rewards().unlocked(reward.id());
			// Locked secret rewards hide both name ("???") and condition.
			String name = reward.secret() && !unlocked ? "???" : reward.name();
			String label = (reward.id().equals(client.rewards().active(slot)) ? "● " : unlocked ? "" : "🔒 ") + name;
			AscendButton button = button(right + 8, 91 + (i % capacity) * 24, w, label, () -> action(() -> {
				// Emote rewards are only played through expression(); other slots are equipped,
				// and equipping a cape also turns on cape display in the wardrobe.
				if (slot.equals("ascy_emote"))
					client.ascy().show(expression(reward.id()), 3500);
				else if (client.rewards().equip(slot, reward.id())) {
					if (slot.equals("cape"))
						client.wardrobe().enable("capes", true);
					status = "Belohnung angelegt";
				}
			}));
			button.field_22763 = unlocked && client.rewards().writable();
			button.method_47400(class_7919.method_47407(class_2561.method_43470(reward.secret() && !unlocked ? "Geheime Belohnung" :
					unlocked ? reward.description() : "Freischalten: " + reward.condition())));
		}
	}

	/**
	 * Maps the collection emote ids to Ascy expression numbers for show(); any id not listed gives
	 * 0.
	 */
	public static int expression(String id) {
		return switch (id) {
			case "secret_ascy" -> 8;
			case "freund_add" -> 9;
			case "kartenhaus" -> 10;
			case "doppel" -> 11;
			case "rueckendeckung" -> 12;
			case "ablenkung" -> 13;
			case "hoehenangst" -> 14;
			case "wanzen" -> 15;
			case "heimvorteil" -> 16;
			case "bestwert" -> 17;
			case "kopf_hoch" -> 18;
			case "zeitlupe" -> 19;
			case "gruppenbild" -> 20;
			case "ascy_pet" -> 21;
			case "duellant" -> 22;
			default -> 0;
		};
	}

	/**
	 * One button per accessory type; each click cycles that type. Entries in AscyState.ACCESSORIES
	 * are read as [id, type, display name], and an id with no match shows "Keine".
	 */
	private void accessories(int w) {
		int row = 0;
		for (String type : List.of("kopf", "mond", "ring", "spur")) {
			String id = client.ascy().state.accessory(type);
			String name = Arrays.stream(AscyState.ACCESSORIES)
					.filter((accessory) -> accessory[0].equals(id)).map((accessory) -> accessory[2])
					.findFirst().orElse("Keine");
			AscendButton button = button(right + 8, 76 + (row++) * 25, w, type + ": " + name,
					() -> action(() -> client.ascy().state.cycleAccessory(type)));
			// Enabled only when state is writable and the player owns at least one accessory of
			// that type.
			button.field_22763 = client.ascy().state.writable() &&
					Arrays.stream(AscyState.ACCESSORIES).anyMatch((a) -> a[1].equals(type) &&
							client.ascy().state.owns(a[0]));
			button.method_47400(class_7919.method_47407(class_2561.method_43470("Eigene Event-Accessoires; aus 1.8.9 übernehmbar")));
		}
	}

	/**
	 * The first button has an empty action and only shows the full task text as its tooltip. The
	 * second button can only be pressed for an honor task not yet done; auto tasks only show how
	 * they are detected.
	 */
	private void daily(int w) {
		AscyDaily.Task task = client.ascy().daily.today();
		String text = task.text();
		button(right + 8, 76, w, task.auto() ? "Automatische Tagesaufgabe" : "Ehrensache", () -> {
		}).method_47400(class_7919.method_47407(class_2561.method_43470(text)));
		AscendButton b = button(right + 8, 105, w,
				client.ascy().daily.done() ? "Heute geschafft" :
						task.auto() ? (AscyDaily.supported(task.check()) ?
								"Zählt bei bestätigtem Rundenende" : "Erkennung folgt mit dem Spielmodul") :
								"Geschafft · +1 Smaragd",
				() -> action(() -> status = client.ascy().daily.honor() ? "Geschafft · +1 Smaragd" :
						"Noch nicht bestätigt"));
		b.field_22763 = !task.auto() && !client.ascy().daily.done();
	}

	private void journal(int w) {
		// A failed diary read is ignored so the tab still opens with whatever pages are loaded.
		try {
			client.ascy().journal.readDiary();
		} catch (IOException ignored) {
		}

		class_342 input = method_37063(new class_342(field_22793, right + 8, 68, w - 54,
				20, class_2561.method_43470("Lösungswort")));
		input.method_1880(100);
		input.method_1852(solution);
		input.method_47404(class_2561.method_43470("Lösungswort"));
		input.method_1863((value) -> solution = value);
		// Checks the typed word against today's Berlin date; if it solves the morse seal as well,
		// the morse reward is granted in the same action.
		button(field_22789 - 70, 68, 50, "Prüfen", () -> action(() -> {
			boolean solved = client.ascy().journal.solve(solution,
					LocalDate.now(ZoneId.of("Europe/Berlin")));
			if (solved && client.ascy().journal.morseSolved())
				client.ascy().state.grantMorse();
			status = solved ? "Siegel gelöst" : "Noch kein passendes Wort";
		}));
		List<String> pages = client.ascy().journal.pages();
		// One row is reserved for the input line at y 68, so pages start at y 94; clicking a
		// trimmed page puts its full text into status.
		int capacity = Math.max(1, rows - 1);
		pages(w, pages.size(), capacity);
		for (int i = page * capacity; i < Math.min(pages.size(), (page + 1) * capacity); i++) {
			String text = pages.get(i);
			AscendButton button = button(right + 8, 94 + (i % capacity) * 24, w,
					field_22793.method_27523(text, w - 12), () -> status = text);
			button.method_47400(class_7919.method_47407(class_2561.method_43470(text)));
		}
	}

	@Override
	public void method_25393() {
		// While the preview is held, reports the hold duration in milliseconds on every tick.
		if (dragging)
			client.ascy().hold(true, System.nanoTime() / 1_000_000L - heldAt);
	}

	/**
	 * Imports old data from a folder the user types in. The path is stripped and one leading and
	 * one trailing double quote are removed, so a pasted "C:\x" becomes C:\x.
	 */
	private void legacy(int w) {
		class_342 input = method_37063(new class_342(field_22793, right + 8, 92, w, 20,
				class_2561.method_43470("1.8.9-Datenordner")));
		input.method_1880(500);
		input.method_1852(path);
		input.method_47404(class_2561.method_43470("…\\config\\ascend"));
		input.method_1863((value) -> path = value);
		button(right + 8, 117, w, "Fortschritt übernehmen · vorher sichern", () -> action(() -> {
			Path source = Path.of(path.strip().replaceAll("^\"|\"$", ""));
			// A missing folder throws, and action turns the message into the status line.
			if (!Files.isDirectory(source))
				throw new IOException("Datenordner fehlt");

			// Ascy state is only imported when ascy.json exists; rewards, journal, weather, daily
			// and arcade importers always run. The journal import comes before the morse check so
			// an imported solution grants the morse reward.
			if (Files.exists(source.resolve("ascy.json")))
				client.ascy().state.importLegacy(source);

			client.rewards().importLegacy(source);
			client.ascy().journal.importLegacy(source);
			client.ascy().weather.importLegacy(source);
			client.ascy().daily.importLegacy(source);
			client.ascy().arcade.importLegacy(source);
			if (client.ascy().journal.morseSolved())
				client.ascy().state.grantMorse();

			client.ascy().journal.readDiary();
			client.ascy().report();
			status = "Übernommen · 1.8.9-Dateien unverändert";
		}));
	}

	/**
	 * Draw order matters: background, header and stats first, then the preview and tab-specific
	 * text, then status (at most two wrapped lines), then the widgets via super, and the secrets
	 * overlay last so it sits on top.
	 */
	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		client.preferences().updatePalette();
		graphics.method_25294(0, 0, field_22789, field_22790, 0xFF0B1220);
		graphics.method_25294(12, 12, field_22789 - 12, field_22790 - 10, MenuTheme.bg0);
		graphics.method_25294(12, 12, field_22789 - 12, 14, MenuTheme.acc);
		graphics.method_51433(field_22793, "Ascy", 20, 22, MenuTheme.TEXT, false);
		String info = "Stufe " + client.ascy().state.stage() + " · Level " + client.ascy().state.level() +
				" · " + client.ascy().state.progress().dust() + " Staub";
		graphics.method_51433(field_22793, field_22793.method_27523(info, field_22789 - right - 22), right + 8, 22,
				MenuTheme.DESC, false);
		preview(graphics, client, 16, 48, right - 12, field_22790 - 82, rotation);
		AscyState state = client.ascy().state;
		graphics.method_51433(field_22793, "Satt: " + (int) state.hunger() + "% · Laune: " +
				(int) state.mood() + "%", 18, field_22790 - 76, MenuTheme.DESC, false);
		// The daily tab shows up to three wrapped lines of the task text below its buttons.
		if (tab == 8) {
			AscyDaily.Task task = client.ascy().daily.today();
			List<class_5481> text = field_22793.method_1728(class_2561.method_43470(task.text()), field_22789 - right - 24);
			for (int i = 0; i < Math.min(3, text.size()); i++)
				graphics.method_51430(field_22793, text.get(i), right + 8, 135 + i * 10, MenuTheme.DESC, false);
		}
		if (tab == 0)
			graphics.method_51433(field_22793, "Futter", right + 8, 65, MenuTheme.TEXT, false);
		if (tab == 2)
			for (int i = 0; i < 2; i++)
				graphics.method_51433(field_22793, i == 0 ? "Echte Runden zählen automatisch." : "Abschluss: 120 XP + 30 Sternenstaub",
						right + 8, 161 + i * 11, MenuTheme.DESC, false);
		if (tab == 4)
			graphics.method_51433(field_22793, field_22793.method_27523("Nur lesen: ascy.json, erfolge.json, belohnungen.json",
					field_22789 - right - 24), right + 8, 72, MenuTheme.DESC, false);
		List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(status), Math.max(60, right - 30));
		for (int i = 0; i < Math.min(2, lines.size()); i++)
			graphics.method_51430(field_22793, lines.get(i), 18, field_22790 - 61 + i * 10, MenuTheme.acc, false);
		super.method_25394(graphics, mouseX, mouseY, delta);
		secrets.draw(graphics, this, field_22789, field_22790, mouseX, mouseY);
	}

	/**
	 * Renders Ascy into the rectangle (x1,y1)-(x2,y2). The state is built first, and a rectangle
	 * with no width or height draws nothing.
	 */
	public static void preview(class_332 graphics, AscendClient client, int x1, int y1, int x2, int y2, float rotation) {
		class_310 mc = class_310.method_1551();
		AscyRenderer.Preview state = new AscyRenderer.Preview();
		state.field_58171 = class_1299.field_6097;
		state.field_53520 = class_1068.method_4648(mc.method_1548().method_44717());
		state.field_53528 = -12111;
		state.field_53329 = 2F;
		state.field_53330 = 2F;
		state.field_53331 = 1F;
		state.field_61820 = 15728880;
		state.field_53333 = true;
		state.field_53461 = true;
		// A counter that advances every 50 ms (nanoTime / 50,000,000) and wraps at 100,000.
		state.field_53328 = (System.nanoTime() / 50_000_000L) % 100_000L;
		state.ascy = client.ascy().appearance(false, false);
		if (x2 <= x1 || y2 <= y1)
			return;

		// The model is scaled to the smaller side divided by 2.6; for example 144 by 170 pixels
		// gives about 55.4. It is turned by π around Z and then by rotation degrees around Y.
		float scale = Math.min((x2 - x1) / 2.6F, (y2 - y1) / 2.6F);
		graphics.method_70856(state, scale, new Vector3f(0, .75F, 0),
				new Quaternionf().rotationZ((float) Math.PI).rotateY((float) Math
						.toRadians(rotation)), null, x1, y1, x2, y2);
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		// Left clicks go to the secrets helper first; if it takes the click, nothing else sees it.
		if (event.method_74245() == 0 && secrets.click(this, event.comp_4798(), event.comp_4799(), field_22789, field_22790))
			return true;

		secrets.input();
		// A left press inside the preview area (the same bounds that render passes to preview)
		// starts a hold/drag and stores the press time instead of reaching widgets.
		if (event.method_74245() == 0 && event.comp_4798() > 16 && event.comp_4798() < right - 12 && event
				.comp_4799() > 48 && event.comp_4799() < field_22790 - 82) {
			dragging = true;
			moved = false;
			heldAt = System.nanoTime() / 1_000_000L;
			return true;
		}

		return super.method_25402(event, doubleClick);
	}

	@Override
	public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
		if (dragging) {
			// Each horizontal pixel dragged turns the preview 1.5 degrees; a total move over one
			// pixel marks the press as a drag.
			rotation += (float) deltaX * 1.5F;
			moved |= Math.abs(deltaX) + Math.abs(deltaY) > 1;
			return true;
		}

		return super.method_25403(event, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		if (dragging) {
			// Decides on release: under 600 ms without movement counts as a click on Ascy, 600 ms
			// or more pets through action (moved or not), and a short moved drag does neither. The
			// hold is always ended.
			long duration = System.nanoTime() / 1_000_000L - heldAt;
			if (!moved && duration < 600)
				client.ascy().click();

			if (duration >= 600)
				action(() -> client.ascy().pet());
			client.ascy().hold(false, 0);
		}

		dragging = false;
		return super.method_25406(event);
	}

	@Override
	public boolean method_25401(double x, double y, double horizontal, double vertical) {
		secrets.input();
		// On the journal tab, scrolling down while on the last page counts into extraScroll; from
		// the second such scroll on, each one reveals journal page 4. The counter is only
		// incremented when the earlier conditions hold, and the scroll is consumed even if loading
		// fails.
		if (tab == 6 && vertical < 0
				&& page >= Math.max(0, (client.ascy().journal.pages().size() - 1) / Math.max(1, rows - 1))
				&& ++extraScroll >= 2) {
			try {
				client.ascy().journal.page(4);
				status = "Eine Tagebuchseite gefunden";
			} catch (IOException ignored) {
			}
			return true;
		}

		return super.method_25401(x, y, horizontal, vertical);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		secrets.input();
		return super.method_25404(event);
	}

	@Override
	public void method_25419() {
		// Ends any running hold before returning to the previous screen, so closing mid-press does
		// not leave Ascy held.
		client.ascy().hold(false, 0);
		field_22787.method_1507(back);
	}

	@Override
	public boolean method_25421() {
		// The game keeps running while this screen is open.
		return false;
	}

	/**
	 * Lets actions throw IOException so action() can report it as status.
	 */
	private interface Operation {
		void run() throws IOException;
	}
}
