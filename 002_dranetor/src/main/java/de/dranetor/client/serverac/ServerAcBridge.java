/*
 * Connects the client to a server-side anticheat plugin over the "ASCEND|AC" custom payload
 * channel and feeds the results into a ServerAcState. The client tick detects a new connection or
 * world, registers the channel, sends status requests and polls again while the status panel is
 * being viewed. Replies arrive in receive on the network side and pass to the tick through two
 * single-slot atomic mailboxes, so receive never touches the state object itself.
 * expectedRequestId ties a reply to the last request sent; zero means nothing is awaited and every
 * reply is dropped. statusLines turns the state into localized panel text.
 */
package de.dranetor.client.serverac;

import de.dranetor.anticheat.AcProtocol;
import de.dranetor.client.core.Lang;
import de.dranetor.client.stats.cheat.PacketListener;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.network.play.server.S3FPacketCustomPayload;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Stellt die AscendAC-Verbindung bereit. */
public final class ServerAcBridge {
	/**
	 * Single shared bridge; the settings rows and the tick handler all reach the same state
	 * through get().
	 */
	private static final ServerAcBridge INSTANCE = new ServerAcBridge();
	private final ServerAcState state = new ServerAcState();
	/**
	 * Volatile because receive reads this field and the two below from another thread than the
	 * tick that writes them.
	 */
	private volatile NetworkManager manager;
	private volatile long expectedRequestId;
	private volatile int expectedProtocolVersion;
	/**
	 * Holds at most one decoded reply; receive uses compareAndSet from null, so it keeps the first
	 * reply and drops later ones until the tick drains the slot.
	 */
	private final AtomicReference<Reply> inbox = new AtomicReference<Reply>();
	/**
	 * Channel that sent a reply that could not be decoded or had the wrong protocol version, kept
	 * until the next tick reports it.
	 */
	private final AtomicReference<Channel> malformed = new AtomicReference<Channel>();
	private World world;
	/**
	 * touchedAt and touched are set whenever statusLines builds the panel text. lastPoll and
	 * polled record the last status request.
	 */
	private long touchedAt;
	private long lastPoll;
	private boolean touched;
	private boolean polled;

	private ServerAcBridge() {}

	public static ServerAcBridge get() { return INSTANCE; }
	/**
	 * Advances the state's clock before handing it out, so callers see timeouts and freshness as
	 * of now.
	 */
	public ServerAcState state() { state.tick(System.nanoTime()); return state; }

	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent event) {
		// Runs once per tick by ignoring the START phase.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x();
		NetworkManager current = mc.func_147114_u() == null ? null : mc.func_147114_u().func_147298_b();
		// On any failed guard, such as singleplayer or a closed connection, all per-connection
		// data is cleared. Zeroing expectedRequestId makes receive drop late replies from the old
		// connection.
		if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_71356_B()
				|| current == null || !current.func_150724_d()) {
			if (state.connected()) state.disconnect();
			manager = null;
			world = null;
			polled = false;
			expectedRequestId = 0L;
			inbox.set(null);
			malformed.set(null);
			return;
		}
		long now = System.nanoTime();
		// A different network manager or world object is treated as a new session: the state
		// reconnects and all pending replies are discarded.
		if (manager != current || world != mc.field_71441_e) {
			manager = current; world = mc.field_71441_e; state.connect(); polled = false;
			expectedRequestId = 0L; inbox.set(null); malformed.set(null);
			PacketListener.inject(current);
			try {
				// Announces the channel name with a REGISTER payload, then asks for status right
				// away. A runtime failure while sending is reported to the state instead of
				// breaking the tick.
				mc.func_147114_u().func_147297_a((Packet) new C17PacketCustomPayload(
						"REGISTER",
						new PacketBuffer(Unpooled.wrappedBuffer(
								"ASCEND|AC".getBytes(StandardCharsets.UTF_8)))));
				refresh();
			} catch (RuntimeException ex) { state.sendFailed(); }
		}
		Reply reply = inbox.getAndSet(null);
		// A reply counts only if it came from the current manager's channel, so a reply queued by
		// a previous connection is ignored.
		if (reply != null && reply.source == manager.channel()) state.accept(reply.snapshot, now);
		Channel invalidSource = malformed.getAndSet(null);
		// A malformed reply only matters while a request is still pending.
		if (invalidSource == manager.channel() && state.pending() != null) state.invalidResponse();
		state.tick(now);
		// Once the state has nothing in flight, clearing the expected id makes receive reject any
		// late reply.
		if (state.pending() == null) expectedRequestId = 0L;
		if (state.needsLegacyFallback()) refresh();
		// Polls only if the panel was viewed within the last second (1e9 ns) and nothing is
		// pending. Then it needs no earlier poll, or an interval of 15 s without a snapshot or 3 s
		// with one. For example, with a snapshot and the panel open, a poll at t is followed by
		// one at t+3 s.
		if (touched && now - touchedAt < 1_000_000_000L && state.pending() == null
				&& (!polled || now - lastPoll >= (state.snapshot() == null ? 15_000_000_000L : 3_000_000_000L))) refresh();
	}

	/**
	 * Filters and decodes one incoming payload and hands the outcome to the tick through the
	 * atomic slots.
	 */
	public void receive(Channel source, S3FPacketCustomPayload packet) {
		if (!"ASCEND|AC".equals(packet.func_149169_c())) return;
		NetworkManager current = manager;
		// The volatile fields are read once into locals so all checks below use one consistent
		// pair.
		long wanted = expectedRequestId;
		if (current == null || current.channel() != source || wanted == 0L) return;
		PacketBuffer buffer = packet.func_180735_b();
		int length = buffer.readableBytes();
		// Rejects payloads outside 14 to 2048 bytes before any decoding is tried.
		if (length < 14 || length > 2048) return;
		byte[] copy = new byte[length];
		// Copies from the reader index without moving it, leaving the packet buffer as it was.
		buffer.getBytes(buffer.readerIndex(), copy);
		try {
			AcProtocol.Snapshot snapshot = AcProtocol.decodeSnapshot(copy);
			// A reply for a different request id is dropped silently. A matching id with the wrong
			// protocol version is marked malformed.
			if (snapshot.requestId == wanted) {
				if (snapshot.protocolVersion != expectedProtocolVersion)
					malformed.compareAndSet(null, source);
				else inbox.compareAndSet(null, new Reply(source, snapshot));
			}
		} catch (IOException ex) { malformed.compareAndSet(null, source); }
	}

	private static final class Reply {
		final Channel source;
		final AcProtocol.Snapshot snapshot;
		Reply(Channel source, AcProtocol.Snapshot snapshot) { this.source = source; this.snapshot = snapshot; }
	}

	/**
	 * The state decides whether a status request may be sent and returns null when it may not.
	 * Only a real request updates lastPoll.
	 */
	public void refresh() {
		long now = System.nanoTime();
		AcProtocol.Request request = state.requestStatus(now);
		if (request != null) { lastPoll = now; polled = true; send(request); }
	}
	public void alerts(boolean enabled) { send(state().requestAlerts(enabled, System.nanoTime())); }
	public void apply() { send(state().requestApply(System.nanoTime())); }
	public void revert() { state().revert(); }

	/**
	 * The expected id and version are stored before the packet goes out, so a fast reply is not
	 * dropped by receive. Any failure, including an encoding IOException or a changed connection,
	 * clears the id and reports sendFailed.
	 */
	private void send(AcProtocol.Request request) {
		if (request == null) return;
		Minecraft mc = Minecraft.func_71410_x();
		try {
			if (manager == null || mc.func_147114_u() == null
					|| mc.func_147114_u().func_147298_b() != manager)
				throw new IllegalStateException("Connection changed");
			expectedRequestId = request.requestId;
			expectedProtocolVersion = request.protocolVersion;
			mc.func_147114_u().func_147297_a((Packet) new C17PacketCustomPayload(
					"ASCEND|AC",
					new PacketBuffer(Unpooled.wrappedBuffer(AcProtocol.encodeRequest(request)))));
		}
		catch (IOException | RuntimeException ex) { expectedRequestId = 0L; state.sendFailed(); }
	}

	public List<String> statusLines() {
		// Building the panel marks it as viewed, which allows the tick to poll for the next
		// second.
		touchedAt = System.nanoTime(); touched = true;
		ServerAcState s = state();
		List<String> lines = new ArrayList<String>();
		switch (s.phase()) {
			case OFFLINE: lines.add(tr("Kein Mehrspieler-Server verbunden", "No multiplayer server connected")); break;
			case WAITING: lines.add(tr("Server-Anticheat wird angefragt …", "Waiting for server anti-cheat …")); break;
			case UNAVAILABLE: lines.add(tr("Kein kompatibles Plugin antwortet", "No compatible plugin is responding")); break;
			case STALE: lines.add(tr("Status veraltet · bitte aktualisieren", "Status outdated · please refresh")); break;
			case ERROR: lines.add(tr("Server-Verbindung fehlerhaft", "Server connection error")); break;
			// The connected branch reads the plugin version from the snapshot.
			default: lines.add(tr("Verbunden · AscendAC ", "Connected · AscendAC ") + s.snapshot().pluginVersion);
		}
		AcProtocol.Snapshot snapshot = s.snapshot();
		if (snapshot == null) {
			lines.add(tr("Benötigt AscendAC auf diesem Server.", "Requires AscendAC on this server."));
			lines.add(tr("Die Client-Erkennung bleibt unabhängig.", "Client detection works independently."));
		} else {
			// Admin outranks the alerts permission. The "(last confirmed)" suffix is added while
			// the snapshot is not fresh.
			lines.add(tr("Rechte: ", "Access: ") + (snapshot.admin ? tr("Administration", "Administrator")
					: snapshot.alertsPermission ? tr("Team-Meldungen", "Team alerts") : tr("Nur ansehen", "View only"))
					+ (!s.fresh() ? tr(" (zuletzt bestätigt)", " (last confirmed)") : ""));
			AcProtocol.Config c = snapshot.config;
			lines.add(tr("Server-Checks: ", "Server checks: ") + checks(c));
			if (s.extendedSupported()) {
				List<String> extended = new ArrayList<String>();
				if (c.noSlowEnabled) extended.add("NoSlow");
				if (c.velocityEnabled) extended.add("Velocity");
				if (c.placeReachEnabled) extended.add("PlaceReach");
				if (c.invalidRotationEnabled) extended.add("Rotation");
				lines.add(tr("Weitere Checks: ", "Additional checks: ")
						+ (extended.isEmpty() ? tr("Alle aus", "All disabled") : String.join(" / ", extended)));
			} else lines.add(tr("Legacy-Protokoll · zusätzliche Schalter nicht verfügbar", "Legacy protocol · additional controls unavailable"));
			lines.add(observation(snapshot));
			lines.add(tr("Warnmodus · keine automatischen Strafen", "Alert mode · no automatic punishments"));
			lines.add(tr("Client-Schalter gilt nur für lokale Checks.", "Client switch affects local checks only."));
		}
		// At most one footer line is shown, in priority order: pending write, then notice, then
		// unsaved draft.
		if (s.writing()) lines.add(tr("Warte auf Server-Bestätigung …", "Waiting for server confirmation …"));
		else if (s.notice() != ServerAcState.Notice.NONE) lines.add(notice(s.notice()));
		else if (s.dirty()) lines.add(tr("Entwurf · noch nicht übernommen", "Draft · not applied yet"));
		return lines;
	}
	private static String checks(AcProtocol.Config c) {
		List<String> names = new ArrayList<String>();
		if (c.speedEnabled) names.add("Speed");
		if (c.hoverEnabled) names.add("Hover");
		if (c.reachEnabled) names.add("Reach");
		// Enabled checks are joined in a fixed order; for example, speed and reach alone give
		// "Speed / Reach".
		return names.isEmpty() ? tr("Alle aus", "All disabled") : String.join(" / ", names);
	}
	private static String observation(AcProtocol.Snapshot s) {
		switch (s.observation) {
			case ACTIVE:
				return tr("Spieler mit aktuellen Messdaten: ", "Players with current data: ")
						+ s.observedPlayers + " / " + s.trackedPlayers;
			case MOVEMENT_PROTECTED:
				return tr("Eigene Bewegung vorübergehend geschützt", "Your movement is temporarily protected");
			case PROTECTED:
				return tr("Eigene Prüfungen vorübergehend pausiert", "Your checks are temporarily paused");
			case STALE:
				return tr("Messdaten noch nicht aktuell", "Observation data is outdated");
			default:
				return tr("Wartet auf Spielerbewegung", "Waiting for player movement");
		}
	}
	private static String notice(ServerAcState.Notice n) {
		switch (n) {
			case SAVED: return tr("Einstellungen vom Server bestätigt", "Settings confirmed by server");
			case ALERTS_SAVED: return tr("Melde-Einstellung vom Server bestätigt", "Alert preference confirmed by server");
			case TIMEOUT: return tr("Keine Server-Bestätigung erhalten", "No server confirmation received");
			case DENIED: return tr("Server hat die Änderung abgelehnt", "Server denied the change");
			case INVALID: return tr("Ungültige Daten · bitte aktualisieren", "Invalid data · please refresh");
			case CONFLICT: return tr("Server geändert · aktuelle Werte laden", "Server changed · reload current values");
			case THROTTLED: return tr("Bitte kurz warten und erneut versuchen", "Please wait briefly and try again");
			// The default covers every notice not listed above.
			default: return tr("Serverfehler · Änderung nicht bestätigt", "Server error · change not confirmed");
		}
	}
	private static String tr(String german, String en) { return Lang.tr(german, en); }
}
