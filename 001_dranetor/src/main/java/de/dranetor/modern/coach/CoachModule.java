/*
 * Connects game events to a CoachRecorder and turns each finished fight into a CoachReport that is
 * shown, kept for the current round and saved through CoachStore. Every event entry point first
 * calls sync, which decides whether recording is allowed and restarts the recorder when the
 * account, world object or scope key changes. The recorder hands finished records back through
 * completed. That method queues them in pending and flushes them to the store, and tick retries
 * failed writes every five seconds. Two HUD modules pull their text from live and cardText, and
 * roundFinished turns the collected round list into one chat summary.
 */
package de.dranetor.modern.coach;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.game.RoundData;
import de.dranetor.modern.replay.ReplaySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Aktivierbares lokales Kampflernmodul. */
public final class CoachModule extends ModernModule {

	public final ToggleSetting onlyBedwars = add(new ToggleSetting("onlyInBedwars", "Nur in Bedwars", true));
	/**
	 * Both minimum and timeout are cast to int and pushed into the recorder on every sync, so
	 * slider changes take effect on the next event or tick.
	 */
	public final SliderSetting minimum = add(new SliderSetting("minimum", "Min. bestätigte Treffer", 1, 20, 1, 3));
	public final SliderSetting timeout = add(new SliderSetting("timeout", "Kampfende nach", 1, 30, 1, 4).suffix(" s"));
	/**
	 * The selected rule name is part of the scope key in sync, so switching it during a fight ends
	 * the running record.
	 */
	public final ModeSetting rules = add(new ModeSetting("rules", "Kampfregeln",
		new String[] { "Serverabhängig", "Abklingzeit", "Schnelle Angriffe" }, "Serverabhängig"));
	/**
	 * Index 1 adds one chat line per fight, index 2 prints every report line, and index 0 shows
	 * only the card.
	 */
	public final ModeSetting reportMode = add(new ModeSetting("reportMode", "Auswertung zeigen",
		new String[] { "Nur Karte", "Karte + 1 Zeile", "Ausführlich im Chat" }, "Nur Karte"));
	public final ToggleSetting showCard = add(new ToggleSetting("showCard", "Auswertungs-Karte", true));
	public final SliderSetting cardSeconds = add(new SliderSetting("cardSeconds", "Karte anzeigen für", 2, 15, 1, 6).suffix(" s"));
	public final SliderSetting tips = add(new SliderSetting("tips", "Tipps pro Kampf", 1, 3, 1, 2));
	public final ToggleSetting summary = add(new ToggleSetting("roundSummary", "Rundenzusammenfassung", true));
	public final ToggleSetting showHud = add(new ToggleSetting("showHud", "Combo-Anzeige", true));
	private final AscendClient client;
	private final CoachStore store;
	/**
	 * The recorder reports finished fights back through completed; the callback only runs later,
	 * after the constructor has set store.
	 */
	private final CoachRecorder recorder = new CoachRecorder(this::completed);
	/**
	 * Reports that are not yet written to the store; completed caps this queue at 8 and counts
	 * each overflow in lost.
	 */
	private final ArrayDeque<CoachReport> pending = new ArrayDeque<>();
	/**
	 * Reports of the current round, trimmed to the newest 120 and cleared by roundFinished or by
	 * an account, world or context change.
	 */
	private final List<CoachReport> round = new ArrayList<>();
	/**
	 * The empty starting values make the first sync with a non-empty account id take the reset
	 * branch.
	 */
	private String owner = "", scope = "", contextId = "", status = "Coach speichert lokal";
	/**
	 * world is compared by reference, retry is the earliest time for the next flush attempt, and
	 * cardUntil is when the card stops showing.
	 */
	private Object world; private boolean recording; private int lost; private long retry, cardUntil;
	private CoachReport card;

	public CoachModule(AscendClient client, Path directory) {
		super("coach", "Kampf-Coach", "Kampfnote, Stärken, Übungstipps und langfristige Auswertung", Category.TRAINING, true);
		this.client = client;
		store = new CoachStore(directory);
		keybind.hidden().noSave();
		rules.desc("Serverabhängig: keine Abklingzeit-Empfehlung.", "Abklingzeit nur bei passenden Serverregeln wählen.",
			"Keine 1.8-Schwert-Blockhits oder pauschalen CPS-Vorgaben.");
		add(new ButtonSetting("open", "Coach-Fenster öffnen (Taste K)", client::openCoach));
		add(new ButtonSetting("last", "Letzte Auswertung im Chat", this::last));
		add(new InfoSetting("storage", "Speicher", () -> List.of(status())));
		add(new InfoSetting("scope", "Beobachtung", () -> List.of("Nur bestätigte Nahkampf-Spielerquellen; keine geratenen Treffer.",
			"Note und Hinweise sind lokale Beobachtungen, keine Anticheat-Urteile.",
			"Löschen mit Bestätigung im Coach-Fenster oder /coach reset confirm.")));
		// Both HUD modules get their text from method references, and an empty string means
		// nothing is drawn.
		client.registry().add(new HudModule("coachhud", "Kampf-Coach: Combo",
			"Aktuelle bestätigte Nahkampftreffer", true, new HudLayout(0.03F, 0.72F, 0, 0), this::live) { });
		client.registry().add(new HudModule("coachcard", "Kampf-Coach: Auswertung",
			"Kurze Karte nach dem Kampf", true, new HudLayout(0.03F, 0.83F, 0, 0), this::cardText) { });
	}

	public CoachStore store() { return store; }
	public CoachRecorder recorder() { return recorder; }
	/**
	 * The account UUID string with its dashes removed, so "1234-abcd" becomes "1234abcd"; stored
	 * reports are matched against this value.
	 */
	public String owner() { return class_310.method_1551().method_1548().method_44717().toString().replace("-", ""); }

	/**
	 * With a writable store, 2 pending reports and 1 lost report, this gives "Coach speichert
	 * lokal · 2 ungespeichert · 1 Auswertungen verloren (Speicher voll)".
	 */
	public String status() {
		return (store.writable() ? status : "Coach-Datei nicht lesbar; Original bleibt erhalten")
			+ (pending.isEmpty() ? "" : " · " + pending.size() + " ungespeichert")
			+ (lost == 0 ? "" : " · " + lost + " Auswertungen verloren (Speicher voll)");
	}

	/**
	 * Decides whether the current state may be recorded and keeps the recorder in step with it,
	 * returning that decision to every caller.
	 */
	private boolean sync(class_310 mc) {
		long now = System.currentTimeMillis(); String id = owner();
		RoundData current = client.bedwars().detector().current(); String context = current == null ? "PvP" : current.id;
		// The method_29504 check blocks starting a recording but not continuing one, because it is
		// skipped while recording is true.
		boolean eligible = isEnabled() && !ReplaySession.active() && !client.training().active() && mc.field_1724 != null
			&& mc.field_1687 != null && mc.method_1562() != null && !mc.field_1724.method_7325()
			&& (!mc.field_1724.method_29504() || recording)
			&& (!onlyBedwars.on() || client.bedwars().detector().participating());
		// The scope key looks like "PvP/Abklingzeit/false"; any change to it closes the current
		// record.
		String next = context + "/" + rules.get() + "/" + onlyBedwars.on();
		if (!id.equals(owner) || world != mc.field_1687 || !scope.equals(next) || !eligible) {
			// A running record is ended with a reason instead of being dropped, so it still
			// reaches completed.
			if (recording) recorder.end("Kontext beendet; keine Entscheidung geraten", now);
			recording = false;
			if (!id.equals(owner) || world != mc.field_1687) { card = null; round.clear(); }
			// contextId is compared before it is updated, so the round list is cleared when the
			// round id changes even if the account and world stay the same.
			if (!contextId.equals(context)) round.clear(); owner = id; world = mc.field_1687; scope = next; contextId = context;
		}
		if (eligible && !recording) {
			// Outside a detected round, a fixed label takes the place of the map name.
			recorder.begin(owner, current == null ? "PvP außerhalb Bedwars" : current.map, rules.get(), now);
			recording = true;
		}
		recorder.configure((int) timeout.value(), (int) minimum.value());
		return eligible;
	}

	public void tick(class_310 mc) {
		// The recorder only ticks while sync allows recording, but the flush retry below runs in
		// every state.
		if (sync(mc)) recorder.tick(frame(mc, null), System.currentTimeMillis());
		// Throttles write retries to one attempt every 5000 ms; because retry starts at 0, the
		// first attempt happens at once.
		if (System.currentTimeMillis() >= retry && !pending.isEmpty()) { retry = System.currentTimeMillis() + 5000L; flush(); }
	}

	public void click(class_310 mc, class_1657 target) {
		// The short-circuit means sync is only reached when a player exists and method_29504 is
		// false, so clicks never start a recording on their own.
		if (mc.field_1724 != null && !mc.field_1724.method_29504() && sync(mc))
			recorder.click(target == null ? null : target.method_5667().toString(),
				target == null ? "" : target.method_7334().name(), System.currentTimeMillis());
	}

	public void attack(class_310 mc, class_1657 target) {
		String held = ""; float charge = 0F;
		if (mc.field_1724 != null && !mc.field_1724.method_29504() && sync(mc)) {
			// charge and held are only filled in when the guard passes; the defaults set above are
			// never used.
			charge = mc.field_1724.method_7261(0F); held = mc.field_1724.method_6047().method_7964().getString();
			recorder.attack(target.method_5667().toString(), target.method_7334().name(), distance(mc, target), charge, held,
				frame(mc, target), System.currentTimeMillis());
		}
	}

	public void damage(class_310 mc, class_1657 target, boolean given) {
		// Unlike click and attack, this only checks sync before passing the hit on, along with its
		// direction flag.
		if (sync(mc)) recorder.damage(given, target.method_5667().toString(), target.method_7334().name(), distance(mc, target),
			frame(mc, target), System.currentTimeMillis());
	}

	/**
	 * Events that come in while nothing is recording are ignored.
	 */
	public void unknown() { if (recording) recorder.unknown(); }

	private static double distance(class_310 mc, class_1657 player) {
		// Measures from the eye point to the nearest point of the target box by clamping each
		// axis. For an eye x of 5 and a box spanning 1 to 3, the x term is 2; an axis inside the
		// box adds 0.
		class_243 eye = mc.field_1724.method_33571(); class_238 box = player.method_5829();
		return Math.sqrt(Math.pow(eye.field_1352 - Math.clamp(eye.field_1352, box.field_1323, box.field_1320), 2.0)
			+ Math.pow(eye.field_1351 - Math.clamp(eye.field_1351, box.field_1322, box.field_1325), 2.0)
			+ Math.pow(eye.field_1350 - Math.clamp(eye.field_1350, box.field_1321, box.field_1324), 2.0));
	}

	/**
	 * Takes a snapshot of the player's state and key presses for the recorder; with no opponent,
	 * -1 stands in for the opponent's method_6096 value.
	 */
	private static CoachRecorder.Frame frame(class_310 mc, class_1657 opponent) {
		class_746 p = mc.field_1724;
		return new CoachRecorder.Frame(p.method_5624(), !p.method_24828(),
			mc.field_1690.field_1894.method_1434(), mc.field_1690.field_1881.method_1434(),
			mc.field_1690.field_1913.method_1434() || mc.field_1690.field_1849.method_1434(),
			p.method_6039(), mc.field_1690.field_1903.method_1434(), p.method_6032(), p.method_6096(),
			opponent == null ? -1 : opponent.method_6096(),
			p.method_6047().method_31574(class_1802.field_8255) || p.method_6079().method_31574(class_1802.field_8255));
	}

	public void kill(String victim, String killer, String self, boolean voidDeath) {
		if (recording) recorder.kill(victim, killer, self, voidDeath, System.currentTimeMillis());
	}

	/** Erkennt außerhalb von Bedwars Kills und eigene Tode aus Chatnachrichten. */
	public void message(class_310 mc, String message, KillParser.Kill direct) {
		// Only checked while recording, because kills outside a fight have nothing to attach to.
		if (!recording || mc.field_1724 == null) return; String self = mc.field_1724.method_7334().name();
		KillParser.Kill kill = direct;
		// Parses the text itself only when no kill was passed in, the Bedwars-only option is off
		// and no Bedwars game is active.
		if (kill == null && !onlyBedwars.on() && !client.bedwars().active()) {
			// Strips § colour codes so the patterns below see plain text.
			String clean = message.replaceAll("§[0-9a-fk-or]", "").strip();
			// Needs a name of up to 16 characters followed by a death verb, so "Steve was slain by
			// Alex" passes. The next line rejects social messages such as party or friend invites.
			if (clean.matches("(?i)^[A-Za-z0-9_]{1,16} (?:was|wurde|ist|got|fell|met|took|couldn't|didn't|has|tried|bit|tasted|went) .*")
				&& !clean.matches("(?i).*\\b(invited|invitation|friend request|party|guild|joined|connected|disconnected|eingeladen|Freundschaftsanfrage)\\b.*")) {
				// Names are looked up case-insensitively in the player list, which returns the
				// list's spelling or null when no player matches.
				kill = KillParser.parse(clean, n -> mc.method_1562().method_2880().stream().map(i -> i.method_2966().name())
					.filter(n::equalsIgnoreCase).findFirst().orElse(null));
			}
			// A plain death message about this player produces a kill with no killer.
			if (kill == null && clean.matches("(?i)" + Pattern.quote(self) + " (?:fell into the void|died|ist gestorben|fiel in die Leere|ist in die Leere gefallen)\\.")) {
				kill = new KillParser.Kill(self, "", false);
			}
		}
		// The void flag is checked against the raw lower-cased message for "void" or "leere".
		if (kill != null) kill(kill.victim, kill.killer, self, message.toLowerCase(Locale.ROOT).matches(".*(?:void|leere).*"));
	}

	/**
	 * Runs when the recorder closes a record, with the tip count from the slider.
	 */
	private void completed(CoachRecorder.Record record) {
		CoachReport report = CoachReport.of(record, (int) tips.value());
		// Once 8 reports are queued, the new report is counted in lost instead, but it is still
		// added to the round list.
		if (pending.size() < 8) pending.add(report); else lost++; round.add(report); if (round.size() > 120) round.removeFirst();
		// Only the current account's fights update the card; with 6 seconds set, the card shows
		// until now plus 6000 ms.
		flush(); if (!record.owner.equals(owner())) return; card = report; cardUntil = System.currentTimeMillis() + (long) cardSeconds.value() * 1000L;
		if (reportMode.index() == 1) chat(report.shortLine());
		else if (reportMode.index() == 2) report.lines().forEach(CoachModule::chat);
	}

	/**
	 * Writes in queue order and removes a report only after store.add succeeds. The first failure
	 * stops the loop, so that report stays at the head for the next attempt.
	 */
	private void flush() {
		while (!pending.isEmpty()) try { store.add(pending.getFirst()); pending.removeFirst(); status = "Coach speichert lokal"; }
			catch (IOException | RuntimeException error) { status = "Coach nicht speicherbar; vorhandene Datei bleibt erhalten"; break; }
	}

	public void roundFinished(RoundData result) {
		recorder.end("Rundenende: " + result.outcome, System.currentTimeMillis()); recording = false;
		// Outcomes other than "WIN" and "LOSS" count as fights but appear in neither tally, and
		// the average of all report points is converted by CoachReport.grade.
		if (isEnabled() && summary.on() && !round.isEmpty() && result.owner.equals(owner())) {
			double avg = round.stream().mapToInt(r -> r.points).average().orElse(0.0);
			long wins = round.stream().filter(r -> r.data.fight.outcome.equals("WIN")).count();
			long losses = round.stream().filter(r -> r.data.fight.outcome.equals("LOSS")).count();
			chat("Runde: " + round.size() + " Kämpfe · " + wins + " Siege / " + losses + " Niederlagen · Ø Beobachtungsnote "
			+ CoachReport.grade(avg) + (result.partial ? " · ab Beitritt erfasst" : "") + " · /coach");
		}
		// Cleared even when no summary was printed, so every round starts empty.
		round.clear();
	}

	public String live() {
		if (!isEnabled() || client.training().active() || ReplaySession.active() || !showHud.on() || !recording || recorder.active().isEmpty()) return "";
		// Shows the last active record, so with 5 given and 3 taken the line reads "Treffer 5:3".
		CoachRecorder.Record r = recorder.active().getLast();
		return "Kampf-Coach · " + r.fight.name + "\nTreffer " + r.fight.given + ":" + r.fight.taken
			+ " · Combo " + r.fight.combo + " · Beste " + r.fight.bestCombo;
	}

	public String cardText() {
		// Hidden once cardUntil has passed or when the card belongs to another account.
		if (!isEnabled() || client.training().active() || ReplaySession.active() || !showCard.on() || card == null
			|| !card.data.owner.equals(owner()) || System.currentTimeMillis() > cardUntil) return "";
		return "Kampf-Coach · Note " + card.grade + " · " + CoachReport.outcome(card.data.fight.outcome)
			+ "\n" + (card.findings.isEmpty() ? "Keine klaren Übungspunkte" : card.findings.getFirst().title())
			+ "\nDetails: K oder /coach";
	}

	public void last() {
		// Prints the first report that store.history returns for this account.
		List<CoachReport> reports = store.history(owner());
		if (reports.isEmpty()) chat("Noch kein Kampf ausgewertet.");
		else reports.getFirst().lines().forEach(CoachModule::chat);
	}

	public void info() {
		// Missing totals count as 0 and are cast to long before printing.
		JsonObject totals = store.totals(owner());
		chat("Kämpfe " + (long) JsonStore.number(totals, "fights", 0.0) + " · Siege "
			+ (long) JsonStore.number(totals, "win", 0.0) + " / Niederlagen "
			+ (long) JsonStore.number(totals, "loss", 0.0) + " · /coach");
	}

	public void reset() {
		// store.reset runs first, so if it throws, the queue, round list and recorder are left as
		// they were. Only this account's queued reports are removed.
		try { String id = owner(); store.reset(id); pending.removeIf(r -> r.data.owner.equals(id)); recorder.discard(); recording = false; round.clear(); card = null;
			chat("Coach-Daten dieses Kontos gelöscht; Bedwars-Statistiken bleiben erhalten."); }
		catch (IOException | RuntimeException error) { status = "Coach konnte nicht gelöscht werden; Datei bleibt erhalten"; chat(status); }
	}

	public static void chat(String message) {
		class_310 mc = class_310.method_1551();
		// Does nothing when there is no player to receive the message.
		if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("[Kampf-Coach] " + message), false);
	}

	/** Modul aus: laufenden Kampf verwerfen. */
	@Override protected void onDisable() { recorder.discard(); recording = false; card = null; round.clear(); }
	/**
	 * Ends a running fight with a reason and then flushes at once, without waiting for the retry
	 * timer.
	 */
	public void close() { if (recording) recorder.end("Spiel verlassen", System.currentTimeMillis()); recording = false; flush(); }
}
