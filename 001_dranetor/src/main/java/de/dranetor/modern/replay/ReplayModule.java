/*
 * Records the current game into a replay archive and opens saved archives for playback. start
 * writes a time-0 snapshot of the world (scoreboard, loaded chunks, entities and a first frame).
 * After that, received and localBlock append filtered packets at the elapsed milliseconds, and
 * tick appends one frame per tick. Saving and opening run as futures that tick polls, turning
 * their results into status; busy() blocks new starts, opens and deletes while either future is
 * pending. tick also starts recording on its own when the Bedwars detector reports a new round,
 * skipping the round held in suppressed.
 */
package de.dranetor.modern.replay;

import com.mojang.datafixers.util.Pair;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.game.RoundData;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2626;
import net.minecraft.class_266;
import net.minecraft.class_2672;
import net.minecraft.class_268;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_2736;
import net.minecraft.class_2739;
import net.minecraft.class_2744;
import net.minecraft.class_2751;
import net.minecraft.class_2752;
import net.minecraft.class_2757;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2945;
import net.minecraft.class_310;
import net.minecraft.class_4282;
import net.minecraft.class_5900;
import net.minecraft.class_8646;
import net.minecraft.class_9011;

public final class ReplayModule extends ModernModule
{
	/**
	 * When on, tick starts a recording by itself for each newly detected round that is not
	 * suppressed.
	 */
	public final ToggleSetting automatic = add(new ToggleSetting("automatic", "Bedwars automatisch aufnehmen", true));
	/**
	 * tick multiplies the value by 60,000 and compares it with elapsed milliseconds, so 30 ends a
	 * recording once it passes 1,800,000 ms.
	 */
	public final SliderSetting minutes = add(new SliderSetting("minutes", "Aufnahmegrenze", 1, 60, 1, 30).suffix(" min"));
	private final AscendClient client;
	private final Path directory;
	/**
	 * Single daemon thread that runs archive verification off the game thread, so it cannot keep
	 * the JVM alive; close shuts it down.
	 */
	private final ExecutorService loader = Executors.newSingleThreadExecutor(task ->
	{
		Thread thread = new Thread(task, "Ascend-Replay-Prüfung");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Non-null exactly while recording; start sets it, and finishRecording and abort finish it and
	 * reset it to null.
	 */
	private ReplayArchive.Writer writer;
	private ReplayCodec codec;
	/**
	 * World object at recording start, compared by identity in tick and localBlock to detect a
	 * world change.
	 */
	private Object world;
	/**
	 * owner is the account UUID without dashes, round is the last round id seen by tick, and
	 * suppressed is a round id that automatic recording must skip.
	 */
	private String owner = "", round = "", suppressed = "", status = "Replay bereit";
	private long start;
	private CompletableFuture<ReplayArchive.Info> saving;
	private CompletableFuture<ReplayArchive.Opened> opening;
	private int tick;
	private boolean autoRecording;

	public ReplayModule(AscendClient client, Path config)
	{
		super("replay", "Replay-Aufnahme & Wiedergabe",
			"Lokale Aufnahmen in einer eigenen Minecraft-Welt ansehen", Category.STREAMER, true);
		this.client = client;
		directory = config.resolve("replays-1.21.11");
		add(new ButtonSetting("browser", "Aufnahmen ansehen", client::openReplays));
		add(new ButtonSetting("start", "Aufnahme starten", () -> start(class_310.method_1551(), "Manuelle Aufnahme")));
		add(new ButtonSetting("stop", "Aufnahme beenden", this::finishRecording));
		add(new ButtonSetting("marker", "Markierung setzen", () -> marker("Markierung")));
		add(new InfoSetting("state", "Status", () -> List.of(status())));
		add(new InfoSetting("local", "Lokale Daten", () -> List.of(
			"Speichert empfangene Weltdaten und eigene Bewegung; keine Videos.",
			"Nur Minecraft 1.21.11. Alte 1.8.9-Replays bleiben erhalten.",
			"Keine automatischen Löschungen, Uploads oder Spieleingaben.",
			"Zum Abspielen die laufende Spielwelt zuerst verlassen.")));
		client.registry().add(new HudModule("replayhud", "Replay-Aufnahme",
			"Zeigt die laufende Aufnahme", true, new HudLayout(0.85f, 0.08f, 0, 0),
			() -> writer == null ? "" : "Replay · Aufnahme " + ReplaySession.format(elapsed())) { });
	}

	public Path directory()
	{
		return directory;
	}

	public boolean recording()
	{
		return writer != null;
	}

	public boolean busy()
	{
		return saving != null || opening != null;
	}

	public String status()
	{
		return recording() ? "Aufnahme · " + ReplaySession.format(elapsed()) : status;
	}

	public void error(String message)
	{
		status = message;
		AscendClient.LOG.warn("{}", message);
	}

	/**
	 * Converts nanoseconds since start to milliseconds, clamped at 0; for example 2,500,000,000 ns
	 * gives 2500.
	 */
	private long elapsed()
	{
		return Math.max(0, (System.nanoTime() - start) / 1_000_000);
	}

	/**
	 * Refuses while recording, saving, opening or playing back, and also without a world, player
	 * and connection.
	 */
	public void start(class_310 mc, String title)
	{
		if (writer != null || busy() || ReplaySession.active())
		{
			error("Aufnahme oder Wiedergabe ist bereits aktiv");
			return;
		}
		if (!isEnabled() || mc.field_1687 == null || mc.field_1724 == null || mc.method_1562() == null)
		{
			error("Aufnahme benötigt eine geöffnete Spielwelt und ein aktives Replay-Modul");
			return;
		}
		try
		{
			codec = new ReplayCodec(mc.method_1562().method_29091());
			byte[] bootstrap = codec.bootstrap(mc);
			// Keyed by player id, so each player appears once in tab-list order; the local player
			// is added only if missing, with latency 0. Listed latencies are clamped to 0..60000.
			LinkedHashMap<UUID, ReplayArchive.Profile> profiles = new LinkedHashMap<>();
			mc.method_1562().method_2880().forEach(player -> profiles.put(player.method_2966().id(),
				new ReplayArchive.Profile(player.method_2966().id().toString(),
					player.method_2966().name(), player.method_2958().method_8379(),
					Math.clamp(player.method_2959(), 0, 60000))));
			profiles.putIfAbsent(mc.field_1724.method_5667(),
				new ReplayArchive.Profile(mc.field_1724.method_5667().toString(),
					mc.field_1724.method_7334().name(),
					mc.field_1761.method_2920().method_8379(), 0));
			ReplayArchive.Header header = new ReplayArchive.Header("1.21.11",
				UUID.randomUUID().toString(), clean(title, 100),
				mc.field_1724.method_5667().toString().replace("-", ""),
				mc.field_1724.method_7334().name(), System.currentTimeMillis(),
				mc.field_1724.method_5628(), List.copyOf(profiles.values()));
			// These fields must be set before the capture calls below, because capture writes
			// through writer and codec.
			start = System.nanoTime();
			world = mc.field_1687;
			owner = header.owner();
			writer = new ReplayArchive.Writer(directory, header, bootstrap);
			tick = 0;
			autoRecording = false;
			// Teams, objectives, scores and display slots are written at time 0 so playback starts
			// with the same scoreboard.
			class_269 board = mc.field_1687.method_8428();
			for (class_268 team : board.method_1159()) capture(class_5900.method_34172(team, true), 0);
			for (class_266 objective : board.method_1151())
			{
				capture(new class_2751(objective, 0), 0);
				for (class_9011 score : board.method_1184(objective))
					capture(new class_2757(score.comp_2127(), objective.method_1113(),
						score.comp_2128(), Optional.ofNullable(score.comp_2129()),
						Optional.ofNullable(score.comp_2130())), 0);
			}
			for (class_8646 slot : class_8646.values())
			{
				class_266 objective = board.method_1189(slot);
				if (objective != null) capture(new class_2736(slot, objective), 0);
			}
			class_1923 center = mc.field_1724.method_31476();
			capture(new class_4282(center.field_9181, center.field_9180), 0);
			// Radius is view distance plus 2, clamped to 2..32; a view distance of 10 gives 12, a
			// 25×25 square of positions.
			int radius = Math.min(32, Math.max(2,
				mc.field_1690.method_42503().method_41753().intValue() + 2));
			int chunks = 0;
			for (int x = center.field_9181 - radius; x <= center.field_9181 + radius; x++)
			{
				for (int z = center.field_9180 - radius; z <= center.field_9180 + radius; z++)
				{
					class_2818 chunk = mc.field_1687.method_2935().method_2857(x, z, class_2806.field_12803, false);
					// Unloaded positions are skipped; more than 4096 loaded chunks throws and
					// abandons the start.
					if (chunk == null) continue;
					if (++chunks > 4096) throw new IOException("Zu viele geladene Chunks für den Replay-Start");
					capture(new class_2672(chunk, mc.field_1687.method_22336(), null, null), 0);
				}
			}
			// Every entity except the local player is written at time 0 with its tracked data,
			// equipment for living entities and passengers if any; the local player is covered by
			// frames instead.
			for (class_1297 entity : mc.field_1687.method_18112())
			{
				if (entity == mc.field_1724) continue;
				capture(new class_2604(entity.method_5628(), entity.method_5667(),
					entity.method_23317(), entity.method_23318(), entity.method_23321(),
					entity.method_36455(), entity.method_36454(), entity.method_5864(), 0,
					entity.method_18798(), entity.method_5791()), 0);
				List<class_2945.class_7834<?>> data = entity.method_5841().method_46357();
				if (data != null && !data.isEmpty())
					capture(new class_2739(entity.method_5628(), data), 0);
				if (entity instanceof class_1309 living)
				{
					List<Pair<class_1304, class_1799>> gear = new ArrayList<>();
					for (class_1304 slot : class_1304.values())
						gear.add(Pair.of(slot, living.method_6118(slot).method_7972()));
					capture(new class_2744(entity.method_5628(), gear), 0);
				}
				if (!entity.method_5685().isEmpty())
					capture(new class_2752(entity), 0);
			}
			// Type 1 frame at time 0, so the archive holds a player frame before any later record.
			writer.append(0, 1, ReplayFrame.capture(mc, codec));
			status = "Aufnahme läuft";
		}
		catch (IOException | RuntimeException e)
		{
			// A partly started archive is marked and still finished. The current round is
			// suppressed so tick does not retry the failed start every tick.
			if (writer != null)
			{
				writer.abort("Replay-Start unvollständig: " + e.getMessage());
				saving = writer.finish();
				writer = null;
			}
			RoundData current = client.bedwars().detector().current();
			if (current != null) suppressed = current.id;
			error("Aufnahme nicht gestartet: " + e.getMessage());
		}
	}

	/**
	 * Only packets reaching the current connection's listener are recorded, and only while
	 * recording and not during playback.
	 */
	public void received(class_2596<?> packet, class_2547 listener)
	{
		if (writer == null || ReplaySession.active()) return;
		class_310 mc = class_310.method_1551();
		if (!mc.method_18854() || listener != mc.method_1562()) return;
		String name = ReplayPolicy.name(packet);
		if (!ReplayPolicy.visual(name)) return;
		try { capture(packet, elapsed()); }
		catch (IOException | RuntimeException e) { abort(e); }
	}

	// Record types: 0 = packet, 1 = frame, 2 = marker
	private void capture(class_2596<?> packet, long time) throws IOException
	{
		// Repeats the policy check because start passes its snapshot packets here directly.
		if (ReplayPolicy.visual(ReplayPolicy.name(packet)))
			writer.append(time, 0, codec.encode(packet));
	}

	/**
	 * Records a block change made by the client itself, but only while the recorded world is still
	 * the current one.
	 */
	public void localBlock(class_2338 pos, class_2680 state)
	{
		if (writer == null || ReplaySession.active()
			|| world != class_310.method_1551().field_1687) return;
		try { capture(new class_2626(pos, state), elapsed()); }
		catch (IOException | RuntimeException e) { abort(e); }
	}

	/**
	 * Writes a type 2 record holding the cleaned text, at most 100 characters, as UTF-8.
	 */
	public void marker(String text)
	{
		if (writer == null)
		{
			status = "Keine laufende Aufnahme";
			return;
		}
		try { writer.append(elapsed(), 2,
			clean(text, 100).getBytes(StandardCharsets.UTF_8)); }
		catch (IOException e) { abort(e); }
	}

	/**
	 * Removes § formatting codes, turns control characters into spaces, trims, then cuts to max
	 * characters; "§aHallo\n" becomes "Hallo".
	 */
	private static String clean(String text, int max)
	{
		return text.replaceAll("§[0-9a-fk-or]", "").replaceAll("[\\p{Cntrl}]", " ")
			.strip().substring(0, Math.min(max, text.replaceAll("§[0-9a-fk-or]", "")
				.replaceAll("[\\p{Cntrl}]", " ").strip().length()));
	}

	/**
	 * Keeps the data written so far by finishing the archive after marking it aborted, and
	 * suppresses the current round against automatic restart.
	 */
	private void abort(Exception e)
	{
		if (writer != null)
		{
			writer.abort(e.getMessage());
			saving = writer.finish();
			writer = null;
		}
		RoundData current = client.bedwars().detector().current();
		if (current != null) suppressed = current.id;
		error("Aufnahme unvollständig erhalten: " + e.getMessage());
	}

	public void finishRecording()
	{
		finishRecording(true);
	}

	/**
	 * With suppress true, the current round is suppressed; with no detected round, the last round
	 * seen by tick is suppressed. A round change in tick passes false, so the next round can still
	 * be recorded. The closing marker is best effort: if it fails, the archive is marked aborted
	 * but still finished.
	 */
	private void finishRecording(boolean suppress)
	{
		if (writer == null) return;
		RoundData current = client.bedwars().detector().current();
		if (suppress) suppressed = current == null ? round : current.id;
		try
		{
			writer.append(elapsed(), 2,
				"Aufnahme beendet".getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) { writer.abort(e.getMessage()); }
		saving = writer.finish();
		writer = null;
		status = "Aufnahme wird gespeichert …";
	}

	/**
	 * Futures are polled first, playback then takes over the tick, then recording stop checks run,
	 * and round detection runs last.
	 */
	public void tick(class_310 mc)
	{
		if (saving != null && saving.isDone())
		{
			try
			{
				ReplayArchive.Info info = saving.join();
				status = "Gespeichert: " + info.header().title() + " · "
					+ ReplaySession.format(info.duration());
			}
			catch (CompletionException e)
			{
				// Save failures arrive wrapped, so the message comes from the cause.
				error("Aufnahme unvollständig erhalten: " + e.getCause().getMessage());
			}
			saving = null;
		}
		if (opening != null && opening.isDone())
		{
			try
			{
				ReplayArchive.Opened opened = opening.join();
				// Creating the session starts playback, and ReplaySession.active() turns true.
				new ReplaySession(mc, opened);
				status = "Replay geöffnet";
			}
			catch (Exception e)
			{
				error("Replay nicht geöffnet: " + (e.getCause() == null
					? e.getMessage() : e.getCause().getMessage()));
			}
			opening = null;
		}
		if (ReplaySession.active())
		{
			ReplaySession.current().tick();
			return;
		}
		if (writer != null)
		{
			// Recording stops on a world change, a missing player, an account whose UUID differs
			// from the owner, the time limit, or a disabled module.
			if (world != mc.field_1687 || mc.field_1724 == null
				|| !owner.equals(mc.method_1548().method_44717().toString().replace("-", ""))
				|| elapsed() > minutes.value() * 60_000 || !isEnabled())
			{
				finishRecording();
				return;
			}
			try { writer.append(elapsed(), 1, ReplayFrame.capture(mc, codec)); }
			catch (IOException | RuntimeException e) { abort(e); }
		}
		RoundData current = client.bedwars().detector().current();
		String id = current == null ? "" : current.id;
		if (!id.equals(round))
		{
			// A round change ends only automatic recordings; manual ones continue into the next
			// round.
			if (writer != null && autoRecording) finishRecording(false);
			round = id;
		}
		if (writer == null && !busy() && isEnabled() && automatic.on()
			&& current != null && !current.id.equals(suppressed))
		{
			start(mc, "Bedwars · " + (current.map.isEmpty() ? "Karte unbekannt" : current.map));
			// Set only when start actually created a writer, since start can fail without
			// throwing.
			autoRecording = writer != null;
		}
	}

	/**
	 * Playback needs no world, integrated server or connection. owned must accept the path inside
	 * the replay directory, and verification then runs on loader for tick to pick up.
	 */
	public void open(Path file)
	{
		class_310 mc = class_310.method_1551();
		if (ReplaySession.active() || busy() || writer != null)
		{
			error("Zuerst laufende Aufnahme oder Wiedergabe beenden");
			return;
		}
		if (mc.field_1687 != null || mc.method_1576() != null || mc.method_1562() != null)
		{
			error("Zum Abspielen zuerst die laufende Spielwelt verlassen");
			return;
		}
		try
		{
			Path safe = ReplayArchive.owned(directory, file);
			status = "Replay wird geprüft …";
			opening = CompletableFuture.supplyAsync(() ->
			{
				try { return ReplayArchive.verify(safe); }
				catch (IOException failure) { throw new CompletionException(failure); }
			}, loader);
		}
		catch (IOException e) { error(e.getMessage()); }
	}

	public void cancelOpen()
	{
		if (opening != null)
		{
			// On a CompletableFuture, cancel does not interrupt the running verify task; its
			// result is simply dropped.
			opening.cancel(true);
			opening = null;
			status = "Replay-Prüfung abgebrochen; Datei bleibt erhalten";
		}
	}

	public List<ReplayArchive.Info> list()
	{
		try { return ReplayArchive.list(directory); }
		catch (IOException e) { error("Aufnahmeordner nicht lesbar"); return List.of(); }
	}

	/**
	 * Refuses while anything is recording, pending or playing back, and only deletes paths that
	 * owned accepts for the replay directory.
	 */
	public void delete(Path file)
	{
		try
		{
			if (writer != null || busy() || ReplaySession.active())
				throw new IOException("Replay ist noch in Benutzung");
			Files.delete(ReplayArchive.owned(directory, file));
			status = "Ausgewählte Aufnahme gelöscht";
		}
		catch (IOException e) { error("Aufnahme bleibt erhalten: " + e.getMessage()); }
	}

	public void folder()
	{
		try
		{
			// The directory is created here first because recording alone does not create it in
			// the code shown.
			Files.createDirectories(directory);
			Desktop.getDesktop().open(directory.toFile());
		}
		catch (Exception e) { error("Aufnahmeordner: " + directory); }
	}

	/**
	 * During playback the disconnect belongs to the replay session, so only recording is ended.
	 */
	public void disconnect() { if (!ReplaySession.active()) finishRecording(); }

	@Override
	protected void onDisable()
	{
		finishRecording();
	}

	public void close()
	{
		// Playback is closed and recording finished before waiting up to five seconds for the
		// save. A slow save is left running, and loader is then shut down.
		if (ReplaySession.active()) ReplaySession.current().close();
		finishRecording();
		if (saving != null)
		{
			try { saving.get(5, TimeUnit.SECONDS); }
			catch (Exception e)
			{
				error("Replay-Abschluss läuft; unvollständige Datei bleibt erhalten");
			}
		}
		if (opening != null) opening.cancel(true);
		loader.shutdownNow();
	}
}
