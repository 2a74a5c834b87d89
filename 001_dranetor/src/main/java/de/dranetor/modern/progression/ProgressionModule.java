/*
 * Connects the round lifecycle to the ranked ledger and keeps a cached ranked state for one
 * account. start records a baseline and opens a RankedEvidence round. message and tick feed it
 * chat, tab-list teams and sidebar lines. completed turns the evidence into an entry that
 * ProgressLedger stores, then refresh recomputes the state. refresh rebuilds the cached state only
 * when the account, the ledger revision or the day changes, and it reports unlock counters from
 * that state. While a round is tracked, tick also recomputes an Elo preview for a win and for a
 * loss.
 */
package de.dranetor.modern.progression;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyDaily;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ProgressionModule extends ModernModule {
	private final AscendClient client;
	public final ProgressLedger ledger;
	public final RankedEvidence evidence = new RankedEvidence();
	public final ToggleSetting share = add(new ToggleSetting("share", "Rang & Karrierelevel teilen", false));
	public final ToggleSetting result = add(new ToggleSetting("result", "Rundenergebnis anzeigen", true));
	public final ToggleSetting previewOn = add(new ToggleSetting("preview", "Elo-Vorschau in der Runde", true));
	/**
	 * Starts from the state computed over no entries, so rankLine and the getters work before the
	 * first refresh.
	 */
	private RankedRules.State state = RankedRules.compute(java.util.List.of(), null, System.currentTimeMillis());
	/**
	 * Account the cached state belongs to, empty until the first refresh; it is compared with
	 * owner() so the state of another account is not shown or shared.
	 */
	private String owner = "";
	/**
	 * Error text the info setting shows instead of rankLine while it is non-empty; a refresh whose
	 * unlock reports all succeed clears it.
	 */
	private String status = "";
	private String preview = "";
	private Object world;
	/**
	 * next is a System.nanoTime deadline that throttles tick; version and day start at -1 so the
	 * first non-forced refresh never matches the cache.
	 */
	private long next, version = -1L, day = -1L;
	/**
	 * Bedwars counters at round start; updatePreview subtracts them so the preview counts only
	 * this round's kills, finals and deaths.
	 */
	private int startKills, startFinals, startDeaths;

	public ProgressionModule(AscendClient client, Path directory) {
		super("rankedcareer", "Ranked & Karriere", "Elo, Saisonregeln und Karriere-XP", Category.FORTSCHRITT, true);
		this.client = client;
		ledger = new ProgressLedger(directory);
		add(new ButtonSetting("open", "Fortschritt öffnen", client::openProgression));
		add(new InfoSetting("state", "Stand", () -> java.util.List.of(status.isEmpty() ? rankLine() : status)));
	}

	@Override
	public boolean toggleable() {
		return false;
	}

	public void bindDaily() throws java.io.IOException {
		client.ascy().daily.career(ledger::daily);
	}

	public String owner() {
		return client.friends().privateOwner();
	}

	public RankedRules.State state() {
		return state;
	}

	public String status() {
		return status;
	}

	public String rankLine() {
		// Before placement, Math.min caps the shown count of rated rounds at 5.
		return state.placed()
				? RankedRules.rankName(state.rating) + " · " + state.rating + " Elo"
				: "Platzierung " + Math.min(5, state.rated) + " / 5 · " + state.rating + " Elo";
	}

	public String preview() {
		return preview;
	}

	public boolean paused() {
		return ledger.paused(owner());
	}

	public void pause(boolean value) throws java.io.IOException {
		ledger.paused(owner(), value, client.roundRunning());
	}

	public void goal() throws java.io.IOException {
		ledger.cycleGoal(owner(), state, System.currentTimeMillis());
		refresh(true);
	}

	/**
	 * Recording the world here keeps the next tick from treating the round's own world as a world
	 * change and resetting the fresh evidence. The evidence is marked paused when progress is
	 * paused or the module is disabled, and that later makes the entry unrated.
	 */
	public void start(long started) {
		world = class_310.method_1551().field_1687;
		client.lobby().startRound();
		client.jarvis().startRound();
		evidence.start(started, paused() || !isEnabled());
		startKills = client.bedwars().kills();
		startFinals = client.bedwars().finals();
		startDeaths = client.bedwars().deaths();
	}

	public void message(String text) {
		evidence.message(text, System.currentTimeMillis());
	}

	/**
	 * Stores a finished round only when scope matches the current account and evidence is active.
	 * The rating and placement from before storing are kept so jarvis can compare old and new. A
	 * RuntimeException from the ledger sets status and is rethrown as an IOException. The message
	 * appears only if the ledger reports a change, results are on and the smokeTest system
	 * property is not set.
	 */
	public void completed(String receipt, String scope, long started, AscyDaily.Round round, String map)
			throws java.io.IOException {
		// Rounds of another account are not ranked for the current owner
		if (scope.isEmpty() || !scope.equals(owner())) {
			evidence.reset();
			preview = "";
			return;
		}
		// Without a tracked round there is no evidence to rank, so nothing is stored.
		if (!evidence.active())
			return;
		var input = evidence.finish(started, round.won(), round.kills(), round.finals(), round.beds(), round.deaths(),
				round.seconds(), map);
		input.lobby = client.lobby().rankedLobby();
		int previous = state.rating;
		boolean wasPlaced = state.placed();
		boolean changed;
		try {
			changed = ledger.round(receipt, scope, input, evidence.paused());
		} catch (RuntimeException invalid) {
			status = "Runde nicht gewertet · Fortschritt prüfen";
			throw new java.io.IOException("Ranked-Eintrag nicht gespeichert", invalid);
		}
		evidence.reset();
		refresh(true);
		if (changed)
			client.jarvis().result(input, previous, wasPlaced);
		if (changed && result.on() && !Boolean.getBoolean("ascend.smokeTest")) {
			var last = state.last();
			// Unrated rounds show only the career XP gained. Rated ones show the rank line plus
			// the signed Elo change of the last entry, such as +12 Elo or -8 Elo.
			String text = input.unrated
					? "Ranked: " + (paused() ? "Pause" : "Platz unbekannt") + " · +"
							+ ProgressLedger.roundXp(input) + " Karriere-XP"
					: last == null
							? rankLine()
							: rankLine() + " · " + (last.delta >= 0 ? "+" : "") + last.delta + " Elo";
			class_310.method_1551().field_1705.method_1758(class_2561.method_43470(text), false);
		}
	}

	/**
	 * With force false the call does nothing while the account, the ledger revision and the
	 * RankedRules.dayOf day are unchanged. The day check lets date-dependent results update
	 * without new rounds.
	 */
	public void refresh(boolean force) throws java.io.IOException {
		long now = System.currentTimeMillis();
		String current = owner();
		long today = RankedRules.dayOf(now);
		if (!force && current.equals(owner) && version == ledger.revision() && day == today)
			return;
		// Switching from one known account to another drops the old account's evidence and
		// preview; the first assignment from an empty owner does not.
		if (!owner.isEmpty() && !current.equals(owner)) {
			evidence.reset();
			preview = "";
		}
		owner = current;
		state = ledger.ranked(current, now);
		ledger.rewards(current, state, now);
		version = ledger.revision();
		day = today;
		// Only the unlock reports sit inside the try, so an IOException there keeps the new state
		// and rewards and only sets status.
		try {
			if (state.placed())
				client.rewards().report("ranked_placed", 1.0);
			if (state.bestTier() >= 0)
				client.rewards().report("ranked_tier", state.bestTier());
			// Counts seasons numbered 1 or higher that had at least one round and are finished at
			// now.
			long finished = state.seasons.stream().filter(s -> s.number >= 1 && s.rounds > 0 && s.finished(now))
					.count();
			client.rewards().report("seasons_finished", finished);
			client.rewards().report("games_ranked_paused", ledger.pausedRounds(current));
			status = "";
		} catch (java.io.IOException optional) {
			status = "Elo und XP gespeichert · Freischaltungen noch offen";
		}
	}

	public void tick(class_310 mc) {
		// A world change ends any round that is still being tracked
		if (world != mc.field_1687) {
			if (world != null)
				evidence.reset();
			world = mc.field_1687;
		}
		if (Boolean.getBoolean("ascend.smokeTest"))
			return;
		// The rest runs at most once per second, because next is pushed one second ahead each time
		// it passes.
		if (System.nanoTime() < next)
			return;
		next = System.nanoTime() + 1_000_000_000L;
		try {
			refresh(false);
			// Team data is read only while a round is tracked and the world, the player and the
			// network handler all exist; otherwise the preview is cleared.
			if (evidence.active() && mc.field_1687 != null && mc.field_1724 != null && mc.method_1562() != null) {
				var players = new LinkedHashMap<String, Character>();
				var board = mc.field_1687.method_8428();
				for (var info : mc.method_1562().method_2880()) {
					String name = info.method_2966().name();
					var team = board.method_1164(name);
					// Players without a scoreboard team, or whose team prefix is not a single team
					// letter, get '?'.
					players.put(name, team == null ? '?'
							: RankedEvidence.prefix(team.method_1144().getString()));
				}
				String self = mc.method_53462().name();
				var friends = new HashSet<String>();
				// Only mutual friends count, and they are lowercased to match the lookup in
				// RankedEvidence.players.
				for (var f : client.friends().session().friends(System.nanoTime()))
					if (f.mutual())
						friends.add(f.name().toLowerCase(java.util.Locale.ROOT));
				evidence.players(players, self, friends);
				evidence.sidebar(client.bedwars().sidebar(),
						players.getOrDefault(self, '?'));
				updatePreview();
			} else
				preview = "";
		} catch (java.io.IOException | RuntimeException failure) {
			status = "Fortschritt nicht gespeichert · Erneut öffnen";
		}
	}

	/**
	 * Shows no preview when it is off, before placement or while paused. Both simulated entries
	 * use the running round start as id, the counter deltas since start and zero seconds. Both are
	 * computed against the owner's stored entries from the ledger snapshot, and only the last
	 * result of each computation is used.
	 */
	private void updatePreview() {
		if (!previewOn.on() || !state.placed() || paused()) {
			preview = "";
			return;
		}
		// Simulates the current round as a win and as a loss to show the Elo change of both outcomes
		var win = evidence.finish(client.ascy().runningStart(), true,
				Math.max(0, client.bedwars().kills() - startKills),
				Math.max(0, client.bedwars().finals() - startFinals), client.roundBeds(),
				Math.max(0, client.bedwars().deaths() - startDeaths), 0, "");
		win.lobby = client.lobby().rankedLobby();
		java.util.ArrayList<RankedRules.Entry> rows = new java.util.ArrayList<>();
		var snapshot = ledger.snapshot();
		if (snapshot.has("entries"))
			for (var raw : snapshot.getAsJsonArray("entries")) {
				var r = raw.getAsJsonObject();
				if (owner.equals(JsonStore.text(r, "owner", "")))
					rows.add(ProgressLedger.entry(r, System.currentTimeMillis()));
			}
		var won = RankedRules.compute(rows, win, System.currentTimeMillis()).last();
		var lost = evidence.finish(win.id, false, win.kills, win.finals, win.beds, win.deaths, 0, "");
		lost.lobby = win.lobby;
		// A loss with unknown place would be unrated, so the loss part reads Platz unbekannt, as
		// in Bei Sieg +15 Elo · Platz unbekannt.
		var loss = lost.unrated ? null
				: RankedRules.compute(rows, lost, System.currentTimeMillis()).last();
		preview = "Bei Sieg " + (won.delta >= 0 ? "+" : "") + won.delta + " Elo"
				+ (loss == null
						? " · Platz unbekannt"
						: " · jetzt " + (loss.delta >= 0 ? "+" : "") + loss.delta);
	}

	/**
	 * Adds data only when the cached state belongs to the current account, so a previous account's
	 * state is not sent before the next refresh.
	 */
	public void enrichMobile(JsonObject mobile) {
		if (owner.equals(owner()))
			ProgressLedger.enrichMobile(mobile, state);
	}

	/**
	 * When sharing is on, the level is always added, but Elo and the season number only once
	 * placed.
	 */
	public void addStats(JsonObject stats) {
		if (!share.on() || !owner.equals(owner()))
			return;
		stats.addProperty("lvl", ProgressLedger.displayLevel(ledger.level()[0]));
		if (state.placed()) {
			stats.addProperty("elo", state.rating);
			stats.addProperty("rseason", state.current().number);
		}
	}

	/**
	 * Imports into the current account and forces a refresh so the imported rounds count at once.
	 */
	public void importLegacy(Path directory) throws java.io.IOException {
		ledger.importLegacy(directory, owner());
		refresh(true);
	}
}
