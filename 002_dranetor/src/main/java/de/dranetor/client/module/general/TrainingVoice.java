/*
 * Push-to-talk voice chat for shared training sessions, with the client and server halves in one
 * class. On each client tick an AudioSession is started or stopped. The session's capture thread
 * turns microphone PCM into one-byte-per-sample frames, and the tick sends them to the server as
 * Up packets. The server relays each frame as a Down packet, stamped with the sender's position,
 * to the other registered listeners. Receiving clients queue frames per speaker for a playback
 * thread that mixes them into stereo. The static session, status, listeners and serverWorld are
 * shared across threads, and init must register the channel before tick sends anything.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.SliderSetting;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public final class TrainingVoice extends Module {
	public static final KeyBinding KEY = new KeyBinding("Trainings-Sprachchat (halten)", 22, "Ascend");
	/**
	 * Hidden setting that holds the module's on/off state; init binds it to the module's enabled
	 * flag.
	 */
	static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
	static final BoolSetting PROXIMITY = new BoolSetting("proximity", "Entfernung & Richtung hören", true);
	static final SliderSetting VOLUME = new SliderSetting("volume", "Sprachlautstärke", 0.0, 100.0, 5.0, 70.0);
	static final SliderSetting RANGE = new SliderSetting("range", "Hörweite", 8.0, 64.0, 4.0, 32.0);
	private static SimpleNetworkWrapper network;
	/**
	 * Null whenever voice is inactive. It is read from the client thread and from both worker
	 * threads, which is why it is volatile.
	 */
	private static volatile AudioSession session;
	/**
	 * Empty means no message to show. Workers write it through AudioSession.status only while
	 * their session is still the current one.
	 */
	private static volatile String status = "";
	/**
	 * The heartbeat holds the time in milliseconds of the last join message. The sequence only
	 * ever increments and is never reset between sessions, so receivers' strictly-increasing check
	 * keeps passing after a restart.
	 */
	private long heartbeat, sequence;
	/**
	 * Server-side world that the listeners belong to; a packet from a different world clears the
	 * registry.
	 */
	private static volatile Object serverWorld;
	/**
	 * Server-side registry keyed by player UUID. It holds at most 8 entries, and entries expire
	 * after 30 seconds without an accepted packet.
	 */
	private static final Map<UUID, Listener> listeners = new ConcurrentHashMap<>();
	/**
	 * Mono input and stereo output share one rate, both 16-bit signed little-endian, so one output
	 * frame is 4 bytes, matching the layout that playback writes.
	 */
	private static final AudioFormat INPUT = new AudioFormat(VoiceCodec.RATE, 16, 1, true, false),
			OUTPUT = new AudioFormat(VoiceCodec.RATE, 16, 2, true, false);

	public TrainingVoice() {
		super("trainingvoice", "Trainings-Sprachchat", "Mit eingeladenen Freunden auf der Trainingsinsel sprechen",
				Category.SOZIAL);
	}

	@Override
	public void init() {
		bindEnabled(ON::get, ON::set);
		add(new SectionSetting("voice", "Sprachchat"));
		add(KeySetting.binding("talk", "Zum Sprechen halten", KEY).tab("Sprachchat"));
		add(PROXIMITY.tab("Sprachchat"));
		add(RANGE.suffix("m").visibleIf(PROXIMITY::on).sub().tab("Sprachchat"));
		add(VOLUME.suffix("%").tab("Sprachchat"));
		add(new InfoSetting("consent", "Mikrofon", () -> Arrays.asList(
				Lang.tr("Nur im gemeinsamen Training und nur beim Halten der Sprechtaste.",
						"Only in shared training, only while you hold the talk key."),
				Lang.tr("Andere eingeladene Teilnehmer können dich hören. Keine Speicherung.",
						"Other invited participants can hear you. No recordings are stored.")
		)).boxed().tab("Sprachchat"));
		add(new InfoSetting("status", "Status",
				() -> Collections.singletonList(
						status.isEmpty()
								? Lang.tr("Gemeinsame Trainingsinsel öffnen oder beitreten.",
										"Open or join a shared training island.")
								: status
				)
		).boxed().tab("Sprachchat"));
		// The HUD is visible only while ON is set and a training share is active; its lines come
		// from hud().
		addHud(new TextHud("trainingvoice", "Trainings-Sprachchat", 0.03f, .83f, TrainingVoice::hud,
				() -> Collections.singletonList(Lang.tr("Sprachchat bereit · U", "Voice ready · U")),
				() -> ON.on() && TrainingShare.active(), () -> 0xfff4f6fb, () -> true, () -> true));
		// Discriminator 0 carries Up to the server and 1 carries Down to clients; both ends must
		// agree on these.
		network = NetworkRegistry.INSTANCE.newSimpleChannel("ascendvoice");
		network.registerMessage(UpHandler.class, Up.class, 0, Side.SERVER);
		network.registerMessage(DownHandler.class, Down.class, 1, Side.CLIENT);
		SafeEvents.register(this);
	}

	/**
	 * For the local player this reports whether the talk key is being held (sending). For anyone
	 * else it reports whether a frame arrived within the last 300 ms. It is false when the module
	 * is off or the session belongs to another world.
	 */
	public static boolean speaking(UUID player) {
		AudioSession active = session;
		if (!ON.on() || active == null || active.world != Minecraft.func_71410_x().field_71441_e)
			return false;
		if (Minecraft.func_71410_x().field_71439_g != null
				&& player.equals(Minecraft.func_71410_x().field_71439_g.func_110124_au()))
			return active.sending;
		Speaker speaker = active.speakers.get(player);
		return speaker != null && System.currentTimeMillis() - speaker.lastAt < 300L;
	}

	/**
	 * The first line shows the speaking state, or the status or ready text. Then comes one line
	 * per speaker heard within 300 ms, named through a lookup in the current world or with a
	 * generic label when the player is not found.
	 */
	private static List<String> hud() {
		AudioSession active = session;
		if (active == null)
			return Collections.emptyList();
		List<String> lines = new ArrayList<>();
		lines.add(active.sending ? Lang.tr("Du sprichst", "You are speaking")
				: status.isEmpty() ? Lang.tr("Sprachchat bereit · ",
						"Voice ready · ") + KeySetting.name(KEY.func_151463_i()) : status);
		long now = System.currentTimeMillis();
		Minecraft mc = Minecraft.func_71410_x();
		for (Map.Entry<UUID, Speaker> entry : active.speakers.entrySet())
			if (now - entry.getValue().lastAt < 300L) {
				EntityPlayer player = mc.field_71441_e == null ? null : mc.field_71441_e.func_152378_a(entry.getKey());
				lines.add(Lang.tr("Spricht: ", "Speaking: ")
						+ (player == null ? Lang.tr("Freund", "Friend") : player.func_70005_c_()));
			}
		return lines;
	}

	@SubscribeEvent
	public void tick(TickEvent.ClientTickEvent event) {
		// Runs once per tick, on the END phase only.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// When FriendVoice is active this counts as disabled, so the two voice modules never run
		// sessions at the same time.
		boolean enabled = !FriendVoice.active() && ON.on() && TrainingShare.active() && mc.field_71439_g != null;
		// Stopping first means a world change tears down the old session, and the block below
		// builds a fresh one within the same tick.
		if (session != null && (!enabled || session.world != mc.field_71441_e))
			stop();
		if (!enabled)
			return;
		if (session == null) {
			session = new AudioSession(mc.field_71441_e);
			// Zero forces an immediate join message, because now minus 0 is always above 10
			// seconds.
			heartbeat = 0;
			status = "";
		}
		long now = System.currentTimeMillis();
		// A join every 10 seconds keeps the server entry under its 30-second expiry; kind 1 is the
		// only kind that can create that entry.
		if (now - heartbeat > 10_000L) {
			network.sendToServer(new Up(1, 0, new byte[0]));
			heartbeat = now;
		}
		AudioSession active = session;
		// The capture thread watches this flag to open or close the microphone.
		active.sending = mc.field_71462_r == null && mc.field_71415_G && KeySetting.down(KEY.func_151463_i());
		// Example: a slider at 70 with master at 0.5 gives a volume of 0.35.
		active.volume = (float) (VOLUME.value() / 100.0) * mc.field_71474_y.func_151438_a(SoundCategory.MASTER);
		for (Speaker speaker : active.speakers.values()) {
			double dx = speaker.x - mc.field_71439_g.field_70165_t, dy = speaker.y - mc.field_71439_g.field_70163_u,
					dz = speaker.z - mc.field_71439_g.field_70161_v, distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			double yaw = Math.toRadians(mc.field_71439_g.field_70177_z);
			// Example: with yaw 0 and a speaker at dx 5, dz 0, the pan is -(5·1)/5 = -1, so
			// playback weights are left 1 and right 0. Distances at or below 0.1 are centred to
			// avoid dividing by a near-zero distance.
			speaker.gain = PROXIMITY.on() ? VoiceCodec.attenuation(distance, RANGE.value()) : 1.0f;
			// Stereo pan from the speaker's offset projected onto the listener's sideways axis
			speaker.pan = PROXIMITY.on() && distance > .1
					? (float) Math.max(-1,
							Math.min(1, -(dx * Math.cos(yaw) + dz * Math.sin(yaw)) / distance))
						: 0;
		}
		Outgoing frame;
		// The queue is always drained. Frames older than 300 ms, or captured before the key was
		// released, are discarded. The pre-increment makes the first sequence 1, which satisfies
		// the receivers' sequence > 0 check.
		while ((frame = active.outgoing.poll()) != null)
			if (active.sending && now - frame.at < 300L)
				network.sendToServer(new Up(2, ++sequence, frame.data));
	}

	/**
	 * Clearing session first stops the old workers from writing the global status. The leave
	 * message is sent only while a training share is still active.
	 */
	private static void stop() {
		AudioSession old = session;
		session = null;
		if (old != null) {
			old.close();
			if (TrainingShare.active() && network != null)
				network.sendToServer(new Up(3, 0, new byte[0]));
		}
		status = "";
	}

	@Override
	protected void onDisable() {
		stop();
	}

	/**
	 * Resets the server-side relay state as well as the client session.
	 */
	static void trainingStopped() {
		stop();
		listeners.clear();
		serverWorld = null;
	}

	@SubscribeEvent
	public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Drops the departing player's relay registration.
		listeners.remove(event.player.func_110124_au());
	}

	@SubscribeEvent
	public void unload(WorldEvent.Unload event) {
		// A server world unload forgets every listener. A client session tied to the unloaded
		// world is stopped.
		if (event.world == serverWorld) {
			listeners.clear();
			serverWorld = null;
		}
		if (session != null && session.world == event.world)
			stop();
	}

	// kind: 1 = heartbeat/join, 2 = audio frame, 3 = leave
	public static final class Up implements IMessage {
		/**
		 * One unsigned byte on the wire.
		 */
		int kind;
		long sequence;
		/**
		 * Defaults to empty so that heartbeat and leave messages serialize a zero-length payload.
		 */
		byte[] data = new byte[0];

		public Up() {
		}

		public Up(int kind, long sequence, byte[] data) {
			this.kind = kind;
			this.sequence = sequence;
			this.data = data;
		}

		/**
		 * Layout: kind (1 byte), sequence (8 bytes), length (2 bytes), then the payload, giving an
		 * 11-byte header.
		 */
		public void toBytes(ByteBuf out) {
			out.writeByte(kind);
			out.writeLong(sequence);
			out.writeShort(data.length);
			out.writeBytes(data);
		}

		public void fromBytes(ByteBuf in) {
			if (in.readableBytes() < 11)
				throw new IllegalArgumentException("Voice header");
			kind = in.readUnsignedByte();
			sequence = in.readLong();
			int size = in.readUnsignedShort();
			// Only exact shapes pass. Audio must carry exactly SAMPLES bytes with a positive
			// sequence. Join and leave carry no payload, and no trailing bytes are allowed.
			if (kind < 1 || kind > 3 || size != (kind == 2 ? VoiceCodec.SAMPLES : 0)
					|| in.readableBytes() != size || kind == 2 && sequence <= 0)
				throw new IllegalArgumentException("Voice frame");
			data = new byte[size];
			in.readBytes(data);
		}
	}

	public static final class Down implements IMessage {
		UUID speaker;
		long sequence;
		double x, y, z;
		byte[] data = new byte[0];

		public Down() {
		}

		/**
		 * Records the sender's position at relay time. The payload array is the same one the Up
		 * packet holds.
		 */
		Down(EntityPlayerMP player, Up up) {
			speaker = player.func_110124_au();
			sequence = up.sequence;
			x = player.field_70165_t;
			y = player.field_70163_u;
			z = player.field_70161_v;
			data = up.data;
		}

		/**
		 * There is no length prefix; fromBytes instead relies on the fixed total of 16 + 8 + 24 +
		 * SAMPLES bytes.
		 */
		public void toBytes(ByteBuf out) {
			out.writeLong(speaker.getMostSignificantBits());
			out.writeLong(speaker.getLeastSignificantBits());
			out.writeLong(sequence);
			out.writeDouble(x);
			out.writeDouble(y);
			out.writeDouble(z);
			out.writeBytes(data);
		}

		public void fromBytes(ByteBuf in) {
			if (in.readableBytes() != 16 + 8 + 24 + VoiceCodec.SAMPLES)
				throw new IllegalArgumentException("Voice frame size");
			speaker = new UUID(in.readLong(), in.readLong());
			sequence = in.readLong();
			x = in.readDouble();
			y = in.readDouble();
			z = in.readDouble();
			// Non-finite positions are rejected because they would feed the distance and pan maths
			// in tick.
			if (sequence <= 0 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
				throw new IllegalArgumentException("Voice position");
			data = new byte[VoiceCodec.SAMPLES];
			in.readBytes(data);
		}
	}

	public static final class UpHandler implements IMessageHandler<Up, IMessage> {
		@Override
		public IMessage onMessage(Up packet, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			// Defers relay through func_152344_a on the player's world instead of running it
			// inline, and sends no reply.
			player.func_71121_q().func_152344_a(() -> relay(player, packet));
			return null;
		}
	}

	/**
	 * Drops packets from senders who are not admitted, senders outside a training world, and
	 * packets whose payload length does not fit their kind.
	 */
	private static void relay(EntityPlayerMP player, Up packet) {
		if (!TrainingShare.admitted(player.func_110124_au()) || !TrainingWorld.isTrainingWorld(player.field_70170_p)
				|| packet.data.length != (packet.kind == 2 ? VoiceCodec.SAMPLES : 0))
			return;
		if (serverWorld != player.field_70170_p) {
			serverWorld = player.field_70170_p;
			listeners.clear();
		}
		long now = System.currentTimeMillis();
		// Expiry runs before the lookup, so a sender silent for over 30 seconds must rejoin with
		// kind 1.
		listeners.entrySet().removeIf(entry -> now - entry.getValue().seen > 30_000L);
		UUID id = player.func_110124_au();
		Listener listener = listeners.get(id);
		if (listener == null) {
			// Only a join can register a sender, and only while fewer than 8 are registered.
			if (packet.kind != 1 || listeners.size() >= 8)
				return;
			listener = new Listener();
			listeners.put(id, listener);
		}
		// VoiceCodec.Budget receives the time, the sequence and whether the packet is audio. A
		// rejected packet neither refreshes seen nor gets relayed.
		if (!listener.budget.accept(now, packet.sequence, packet.kind == 2))
			return;
		listener.seen = now;
		if (packet.kind == 3) {
			listeners.remove(id);
			return;
		}
		if (packet.kind != 2)
			return;
		// One Down instance is built and sent to every eligible peer in the sender's world: each
		// must be registered, admitted and not the sender.
		Down message = new Down(player, packet);
		for (Object raw : player.field_70170_p.field_73010_i)
			if (raw instanceof EntityPlayerMP) {
				EntityPlayerMP peer = (EntityPlayerMP) raw;
				if (!peer.func_110124_au().equals(id) && listeners.containsKey(peer.func_110124_au())
						&& TrainingShare.admitted(peer.func_110124_au()))
					network.sendTo(message, peer);
			}
	}

	public static final class DownHandler implements IMessageHandler<Down, IMessage> {
		@Override
		public IMessage onMessage(Down packet, MessageContext context) {
			// Hands the packet to receive through the client's func_152344_a instead of handling
			// it on the calling thread.
			Minecraft.func_71410_x().func_152344_a(() -> receive(packet));
			return null;
		}
	}

	/**
	 * Ignores frames when no session is running, when the session is off-world, and when the frame
	 * is the player's own echo.
	 */
	private static void receive(Down packet) {
		AudioSession active = session;
		Minecraft mc = Minecraft.func_71410_x();
		if (active == null || !ON.on() || !TrainingShare.active() || active.world != mc.field_71441_e
				|| mc.field_71439_g == null || packet.speaker.equals(mc.field_71439_g.func_110124_au()))
			return;
		// Caps remote speakers at 7, which together with the local player matches the server's
		// limit of 8.
		if (!active.speakers.containsKey(packet.speaker) && active.speakers.size() >= 7)
			return;
		Speaker speaker = active.speakers.computeIfAbsent(packet.speaker, key -> new Speaker());
		// The sequence must strictly increase, so duplicate or reordered older frames are dropped.
		if (packet.sequence <= speaker.sequence)
			return;
		speaker.sequence = packet.sequence;
		speaker.lastAt = System.currentTimeMillis();
		speaker.x = packet.x;
		speaker.y = packet.y;
		speaker.z = packet.z;
		// The queue holds 3 frames. When it is full the oldest is discarded, which keeps latency
		// bounded.
		if (!speaker.frames.offer(packet.data)) {
			speaker.frames.poll();
			speaker.frames.offer(packet.data);
		}
	}

	private static final class Listener {
		final VoiceCodec.Budget budget = new VoiceCodec.Budget();
		long seen;
	}

	static final class Outgoing {
		final byte[] data;
		/**
		 * Stamped when the capture thread builds the frame; tick compares this time against the
		 * 300 ms limit.
		 */
		final long at = System.currentTimeMillis();

		Outgoing(byte[] data) {
			this.data = data;
		}
	}

	/**
	 * receive fills frames on the client thread and the playback thread drains them. Only playback
	 * touches current and offset, and only receive touches sequence.
	 */
	static final class Speaker {
		final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(3);
		volatile float gain = 1, pan;
		volatile double x, y, z;
		volatile long lastAt;
		long sequence;
		byte[] current;
		int offset;

		/**
		 * When the current frame is used up, the next one is pulled from the queue. An empty queue
		 * yields 0, so an idle speaker adds silence instead of blocking the mix.
		 */
		int sample() {
			if (current == null || offset >= current.length) {
				current = frames.poll();
				offset = 0;
			}
			return current == null ? 0 : VoiceCodec.decode(current[offset++]);
		}
	}

	/**
	 * The constructor starts two daemon threads, for capture and playback. Setting running to
	 * false makes both exit.
	 */
	static final class AudioSession {
		final Object world;
		final ArrayBlockingQueue<Outgoing> outgoing = new ArrayBlockingQueue<>(3);
		final ConcurrentHashMap<UUID, Speaker> speakers = new ConcurrentHashMap<>();
		volatile boolean running = true, sending;
		volatile float volume;
		volatile TargetDataLine microphone;
		volatile SourceDataLine output;
		private final Consumer<String> report;

		AudioSession(Object world) {
			this(world, null);
		}

		/**
		 * With a report consumer, messages go there. Otherwise they reach the global status only
		 * while this session is current.
		 */
		AudioSession(Object world, Consumer<String> report) {
			this.world = world;
			this.report = report;
			worker("Capture", this::capture);
			worker("Playback", this::playback);
		}

		void status(String text) {
			if (!running) {
				return;
			}
			if (report != null) {
				report.accept(text);
			} else if (session == this) {
				status = text;
			}
		}

		void worker(String name, Runnable job) {
			Thread thread = new Thread(job, "Ascend-Voice-" + name);
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * The microphone is open only while the key is held. After a failure the thread waits, and
		 * retries only once the key has been released and pressed again, because failed resets
		 * only when sending is false.
		 */
		void capture() {
			boolean failed = false;
			try {
				while (running) {
					if (!sending) {
						closeMic();
						failed = false;
						outgoing.clear();
						Thread.sleep(15);
						continue;
					}
					if (failed) {
						Thread.sleep(30);
						continue;
					}
					try {
						TargetDataLine line = AudioSystem.getTargetDataLine(INPUT);
						line.open(INPUT, 5120);
						synchronized (this) {
							// Re-checking inside the lock means a close() that races with the open
							// cannot leave a line assigned after closeMic has run.
							if (!running || !sending) {
								line.close();
								continue;
							}
							microphone = line;
						}
						line.start();
						byte[] pcm = new byte[VoiceCodec.SAMPLES * 2];
						while (running && sending) {
							int read = 0;
							while (running && sending && read < pcm.length) {
								// Masking to an even count means a read never splits a 16-bit
								// sample. Example: 7 bytes available with 100 needed gives a read
								// of 6.
								int available = Math.min(line.available(), pcm.length - read) & 0xfffffffe;
								if (available == 0) {
									Thread.sleep(5);
									continue;
								}
								read += line.read(pcm, read, available);
							}
							if (!running || !sending || read != pcm.length)
								break;
							byte[] encoded = new byte[VoiceCodec.SAMPLES];
							for (int i = 0; i < encoded.length; i++)
								encoded[i] = VoiceCodec
										.encode((short) ((pcm[i * 2] & 255) | (pcm[i * 2 + 1] << 8)));
							Outgoing next = new Outgoing(encoded);
							if (!outgoing.offer(next)) {
								outgoing.poll();
								outgoing.offer(next);
							}
						}
						// Clears any earlier error text once capture ends without failing.
						status("");
					} catch (Exception error) {
						failed = true;
						if (running)
							status(Lang.tr("Mikrofon nicht verfügbar – Gerätefreigabe prüfen.",
									"Microphone unavailable – check device permission."));
					} finally {
						closeMic();
					}
				}
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} finally {
				closeMic();
			}
		}

		/**
		 * The buffer holds 640 stereo frames at 4 bytes each, and the line's buffer is twice that
		 * size. Speakers silent for over 1 s are removed. Those silent for over 300 ms are flushed
		 * so stale audio never plays late.
		 */
		void playback() {
			byte[] pcm = new byte[640 * 4];
			long lastAudio = 0;
			try {
				while (running) {
					long now = System.currentTimeMillis();
					speakers.entrySet().removeIf(entry -> now - entry.getValue().lastAt > 1_000L);
					for (Speaker speaker : speakers.values()) {
						if (now - speaker.lastAt > 300L) {
							speaker.frames.clear();
							speaker.current = null;
							speaker.offset = 0;
						}
					}
					boolean ready = volume > 0 && speakers.values().stream().anyMatch(
							speaker -> speaker.current != null && speaker.offset < speaker.current.length
									|| !speaker.frames.isEmpty());
					if (ready)
						lastAudio = now;
					// The line stays open for 500 ms after the last audio, which avoids reopening
					// it between frames. It closes at once when volume is zero.
					if (!ready && (output == null || volume <= 0 || now - lastAudio > 500L)) {
						closeOutput();
						Thread.sleep(15);
						continue;
					}
					try {
						if (output == null) {
							SourceDataLine line = AudioSystem.getSourceDataLine(OUTPUT);
							line.open(OUTPUT, pcm.length * 2);
							synchronized (this) {
								if (!running) {
									line.close();
									return;
								}
								output = line;
							}
							line.start();
						}
						for (int i = 0; i < 640; i++) {
							int left = 0, right = 0;
							for (Speaker speaker : speakers.values()) {
								int sample = speaker.sample();
								float gain = speaker.gain * volume;
								// Equal-power panning: at pan 0 each side gets a weight of √0.5 ≈
								// 0.707. The sums are clamped to 16 bits below.
								left += sample * gain * Math.sqrt((1 - speaker.pan) * .5);
								right += sample * gain * Math.sqrt((1 + speaker.pan) * .5);
							}
							short l = VoiceCodec.clamp(left), r = VoiceCodec.clamp(right);
							pcm[i * 4] = (byte) l;
							pcm[i * 4 + 1] = (byte) (l >> 8);
							pcm[i * 4 + 2] = (byte) r;
							pcm[i * 4 + 3] = (byte) (r >> 8);
						}
						SourceDataLine line = output;
						if (line != null)
							line.write(pcm, 0, pcm.length);
					} catch (Exception error) {
						closeOutput();
						if (running)
							status(Lang.tr("Sprachausgabe nicht verfügbar – Audiogerät prüfen.",
									"Voice output unavailable – check audio device."));
						// Waits one second after a device failure before trying again.
						Thread.sleep(1_000L);
					}
				}
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} finally {
				closeOutput();
			}
		}

		/**
		 * Synchronized like the open blocks, so assigning a line and closing it never interleave.
		 */
		synchronized void closeMic() {
			TargetDataLine line = microphone;
			microphone = null;
			if (line != null) {
				line.stop();
				line.flush();
				line.close();
			}
		}

		synchronized void closeOutput() {
			SourceDataLine line = output;
			output = null;
			if (line != null) {
				line.stop();
				line.flush();
				line.close();
			}
		}

		/**
		 * sending is cleared first so that capture's inner read loops exit, and running ends both
		 * threads.
		 */
		void close() {
			sending = false;
			running = false;
			closeMic();
			closeOutput();
			outgoing.clear();
			speakers.clear();
		}
	}
}
