/*
 * Shows a timed HUD card with the player's own results on the current map and mode when a new
 * round starts, and a button opens the analytics screen. tick compares the detected round id with
 * the last one seen. On a change it clears the card, then fills it from the StatsInsights summary
 * if the round is complete, has a map and belongs to the local player. The HUD supplier shows
 * nothing in training or replay, when the module or card setting is off, or after the deadline.
 */
package de.dranetor.modern.game;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.AnalyticsScreen;
import de.dranetor.modern.replay.ReplaySession;

import java.util.Locale;

import net.minecraft.class_310;

public final class AnalyticsModule extends ModernModule {
	private final AscendClient client;
	private String round = "";
	private String mapText = "";
	/**
	 * A System.nanoTime deadline for the card; 0 keeps it hidden.
	 */
	private long until;
	public final ToggleSetting card = add(new ToggleSetting("mapCard", "Map-Wissen zum Rundenstart", true));
	public final SliderSetting seconds = add(new SliderSetting("seconds", "Anzeigedauer", 5.0, 40.0, 5.0, 15.0)
			.suffix(" s"));

	public AnalyticsModule(AscendClient client) {
		super("statspage", "Entwicklung & Maps", "Siegtrend, Kampfwerte und eigenes Map-Wissen", Category.STATS,
				true);
		this.client = client;
		add(new ButtonSetting("open", "Entwicklung öffnen", this::open));
		// The supplier is checked each time the HUD asks for text, so the card disappears once
		// nanoTime passes until.
		client.registry().add(new HudModule("mapcard", "Map-Wissen", "Eigene vollständige Runden auf dieser Karte", true,
				new HudLayout(0.5f, 0.22f, 0, 0),
				() -> isEnabled() && !client.training().active() && !ReplaySession.active()
						&& card.on() && System.nanoTime() < until ? mapText : "") {
		});
	}

	public String owner() {
		// Hyphens are removed so the id matches the 32-hex owner keys used by stats and events.
		return class_310.method_1551().method_1548().method_44717().toString().replace("-", "");
	}

	public StatsInsights.Summary summary() {
		return StatsInsights.compute(client.bedwars().stats().history(owner()), owner());
	}

	public void open() {
		class_310 mc = class_310.method_1551();
		mc.method_1507(new AnalyticsScreen(client, mc.field_1755));
	}

	public void tick() {
		RoundData current = client.bedwars().detector().current();
		String key = current == null ? "" : current.id;
		// The rest runs only when the round id changes, including a change to no round, which
		// clears the card.
		if (round.equals(key))
			return;
		round = key;
		until = 0;
		mapText = "";
		if (!isEnabled() || !card.on() || current == null || current.partial || current.map.isBlank()
				|| !current.owner.equals(owner()))
			return;
		for (StatsInsights.MapRow map : summary().maps())
			if (map.name().equalsIgnoreCase(current.map) && map.mode().equalsIgnoreCase(current.mode)) {
				mapText = map.name() + " · " + map.mode() + "\n" + map.rounds()
						+ " vollständige Runden · " + String.format(Locale.ROOT, "%.0f %% Siege", map.percent())
						+ "\n" + map.beds() + " Betten · " + map.finals() + " Finals · Stichprobe aus lokalem Verlauf";
				// At 15 seconds, the deadline is 15 * 1E09 = 15,000,000,000 ns after now.
				until = System.nanoTime() + (long) (seconds.value() * 1E09);
				break;
			}
	}
}
