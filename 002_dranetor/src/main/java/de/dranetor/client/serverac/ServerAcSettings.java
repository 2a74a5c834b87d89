/*
 * Builds the "Server" tab rows that show server anticheat status and edit a draft of the server's
 * configuration held in ServerAcState. Rows are not saved locally. Each edit rebuilds a whole
 * Config from the current draft with one value replaced and passes it to the state. Nothing
 * reaches the server until the apply button sends the draft through the bridge. Admin rows are
 * visible only to admins and are locked without current data. Rows for the extended checks also
 * need a server that supports them.
 */
package de.dranetor.client.serverac;

import de.dranetor.anticheat.AcProtocol;
import de.dranetor.client.core.Lang;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Serververwaltung als explizite Zeilenaktionen statt impliziter Speicherung. */
public final class ServerAcSettings {
	private static final ServerAcBridge BRIDGE = ServerAcBridge.get();
	/**
	 * Fallback shown when no draft exists, so the getters below never dereference null. It uses
	 * the seven-argument constructor without the extended flags.
	 */
	private static final AcProtocol.Config EMPTY =
			new AcProtocol.Config(false, false, false, 8.0, 4.0, 1000, 1000);

	private ServerAcSettings() {}

	public static void addTo(Consumer<Setting<?>> add) {
		add.accept(new SectionSetting("serverSection", "Server").noSave().tab("Server"));
		// Each call of the supplier marks the panel as viewed, which is what lets the bridge keep
		// polling.
		add.accept(new InfoSetting("serverStatus", "Server-Status", BRIDGE::statusLines)
				.boxed().tab("Server"));
		// Locked while disconnected or while a request is in flight, so status requests never
		// overlap.
		add.accept(new ButtonSetting("serverRefresh", "Status aktualisieren", BRIDGE::refresh)
				.tab("Server").lockedIf(() -> !s().connected() || s().pending() != null,
						"Benötigt eine freie Server-Verbindung"));

		// Reads the server-confirmed snapshot instead of the draft and sends at once, so the
		// switch only flips after the server replies.
		add.accept(new ServerBool("serverAlerts", "Team-Meldungen für mich",
				() -> s().snapshot() != null && s().snapshot().alertsEnabled, BRIDGE::alerts)
				.noSave().tab("Server")
				.lockedIf(() -> !s().canAlerts(), "Benötigt aktuelle Daten und das Melderecht")
				.desc("Persönliche Server-Meldungen; die Server-Prüfungen laufen unabhängig weiter.",
						"Wirksam erst nach Bestätigung des Servers."));

		// Each setter passes all seven base fields from the draft and replaces only its own one.
		admin(add, new ServerBool("serverSpeed", "Speed prüfen",
				() -> draft().speedEnabled,
				v -> edit(v, draft().hoverEnabled, draft().reachEnabled,
						draft().maxSpeedBps, draft().maxReach,
						draft().hoverMillis, draft().cooldownMillis)));
		admin(add, new ServerBool("serverHover", "Hover prüfen",
				() -> draft().hoverEnabled,
				v -> edit(draft().speedEnabled, v, draft().reachEnabled,
						draft().maxSpeedBps, draft().maxReach,
						draft().hoverMillis, draft().cooldownMillis)));
		admin(add, new ServerBool("serverReach", "Reach prüfen",
				() -> draft().reachEnabled,
				v -> edit(draft().speedEnabled, draft().hoverEnabled, v,
						draft().maxSpeedBps, draft().maxReach,
						draft().hoverMillis, draft().cooldownMillis)));
		extended(add, new ServerBool("serverNoSlow", "NoSlow prüfen",
				() -> draft().noSlowEnabled,
				v -> editExtended(v, draft().velocityEnabled,
						draft().placeReachEnabled, draft().invalidRotationEnabled))
				.desc("Prüft anhaltend schnelle Bodenbewegung bei bestätigter Item-Nutzung."));
		extended(add, new ServerBool("serverVelocity", "Impulsreaktion prüfen",
				() -> draft().velocityEnabled,
				v -> editExtended(draft().noSlowEnabled, v,
						draft().placeReachEnabled, draft().invalidRotationEnabled))
				.desc("Prüft wiederholt ausbleibende Reaktion auf deutliche Impulse im freien Raum.",
						"Keine Messung von Knockback-Prozenten."));
		extended(add, new ServerBool("serverPlaceReach", "Baureichweite prüfen",
				() -> draft().placeReachEnabled,
				v -> editExtended(draft().noSlowEnabled, draft().velocityEnabled,
						v, draft().invalidRotationEnabled))
				.desc("Prüft wiederholt weit entfernte Blockplatzierungen; schnelles Brückenbauen allein zählt nicht."));
		extended(add, new ServerBool("serverInvalidRotation",
				"Ungültige Blickwinkel prüfen", () -> draft().invalidRotationEnabled,
				v -> editExtended(draft().noSlowEnabled, draft().velocityEnabled,
						draft().placeReachEnabled, v))
				.desc("Prüft wiederholt unzulässige vertikale Blickwinkel; kein AimAssist-Nachweis."));

		// Limit ranges from 8 to 40 blocks per second in steps of 0.5.
		admin(add, new ServerSlider("serverSpeedLimit", "Speed-Grenze", 8, 40, 0.5,
				() -> draft().maxSpeedBps,
				v -> edit(draft().speedEnabled, draft().hoverEnabled, draft().reachEnabled,
						v, draft().maxReach, draft().hoverMillis, draft().cooldownMillis))
				.suffix(" Bl./s").desc("Konservative horizontale Grenze auf dem Server."));
		admin(add, new ServerSlider("serverReachLimit", "Reach-Grenze", 4, 8, 0.05,
				() -> draft().maxReach,
				v -> edit(draft().speedEnabled, draft().hoverEnabled, draft().reachEnabled,
						draft().maxSpeedBps, v, draft().hoverMillis, draft().cooldownMillis))
				.suffix(" Bl.").desc("Tolerante Reichweite einschließlich Server-Verzögerungen."));
		// The draft stores milliseconds while the slider shows seconds: 2.25 s becomes 2250 ms.
		// Rounding keeps a product like 999.9999 from truncating to 999.
		admin(add, new ServerSlider("serverHoverDuration", "Hover-Dauer", 1, 10, 0.25,
				() -> draft().hoverMillis / 1000.0,
				v -> edit(draft().speedEnabled, draft().hoverEnabled, draft().reachEnabled,
						draft().maxSpeedBps, draft().maxReach,
						(int) Math.round(v * 1000.0), draft().cooldownMillis))
				.format(v -> String.format(Lang.english() ? Locale.US : Locale.GERMANY, "%.2f s", v)));
		// Pause from 1 to 120 s, stored in milliseconds like the hover duration.
		admin(add, new ServerSlider("serverCooldown", "Server-Alarm-Pause", 1, 120, 1,
				() -> draft().cooldownMillis / 1000.0,
				v -> edit(draft().speedEnabled, draft().hoverEnabled, draft().reachEnabled,
						draft().maxSpeedBps, draft().maxReach, draft().hoverMillis,
						(int) Math.round(v * 1000.0))).suffix(" s"));

		add.accept(new ButtonSetting("serverApply", "Auf Server übernehmen", BRIDGE::apply)
				.tab("Server").visibleIf(() -> s().adminVisible())
				.lockedIf(() -> !s().canApply(), "Benötigt einen aktuellen, geänderten Entwurf")
				.desc("Übernimmt diesen Entwurf für alle Spieler auf dem Server.",
						"Erfolg wird erst nach Server-Bestätigung angezeigt."));
		// Usable only with fresh data, no write in flight, and either local changes or a conflict
		// with the server.
		add.accept(new ButtonSetting("serverRevert", "Aktuelle Server-Werte laden",
				BRIDGE::revert).tab("Server").visibleIf(() -> s().adminVisible())
				.lockedIf(() -> !s().fresh() || s().writing()
						|| (!s().dirty() && !s().conflict()), "Kein geänderter Entwurf vorhanden")
				.desc("Verwirft den Entwurf und lädt die zuletzt bestätigten Server-Werte."));
	}

	private static void admin(Consumer<Setting<?>> add, Setting<?> row) {
		add.accept(row.noSave().tab("Server").visibleIf(() -> s().adminVisible())
				.lockedIf(() -> !s().canEdit(), "Benötigt aktuelle Daten und Administratorrechte"));
	}
	/**
	 * Same lock as admin rows, but also hidden when the server lacks extended support.
	 */
	private static void extended(Consumer<Setting<?>> add, Setting<?> row) {
		add.accept(row.noSave().tab("Server")
				.visibleIf(() -> s().adminVisible() && s().extendedSupported())
				.lockedIf(() -> !s().canEdit(),
						"Benötigt aktuelle Daten und Administratorrechte"));
	}
	private static ServerAcState s() { return BRIDGE.state(); }
	private static AcProtocol.Config draft() {
		return s().draft() == null ? EMPTY : s().draft();
	}
	/**
	 * Keeps the four extended flags from the current draft, so editing a base value never resets
	 * them.
	 */
	private static void edit(boolean speed, boolean hover, boolean reach, double speedLimit,
			double reachLimit, int hoverMs, int cooldownMs) {
		AcProtocol.Config current = draft();
		s().edit(new AcProtocol.Config(speed, hover, reach, speedLimit, reachLimit,
				hoverMs, cooldownMs, current.noSlowEnabled, current.velocityEnabled,
				current.placeReachEnabled, current.invalidRotationEnabled));
	}
	/**
	 * Ignored when the server lacks extended support, so a legacy server's draft never gets
	 * extended flags.
	 */
	private static void editExtended(boolean noSlow, boolean velocity,
			boolean placeReach, boolean rotation) {
		AcProtocol.Config c = draft();
		if (s().extendedSupported())
			s().edit(new AcProtocol.Config(c.speedEnabled, c.hoverEnabled,
					c.reachEnabled, c.maxSpeedBps, c.maxReach, c.hoverMillis,
					c.cooldownMillis, noSlow, velocity, placeReach, rotation));
	}
	/**
	 * Reset does nothing and the row never reports a change, so a generic reset cannot change
	 * server values. The same holds for the slider below.
	 */
	private static final class ServerBool extends BoolSetting {
		ServerBool(String id, String name, Supplier<Boolean> getter, Consumer<Boolean> setter) {
			super(id, name, getter, setter);
		}
		@Override public void reset() {}
		@Override public boolean changed() { return false; }
	}
	private static final class ServerSlider extends SliderSetting {
		ServerSlider(String id, String name, double min, double max, double step,
				Supplier<Double> getter, Consumer<Double> setter) {
			super(id, name, min, max, step, getter, setter);
		}
		@Override public void reset() {}
		@Override public boolean changed() { return false; }
	}
}
