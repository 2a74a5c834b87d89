/*
 * Periodically exchanges this player's public cosmetic state with a remote sync server and feeds
 * the replies into a peer table that other code queries per player entity. tick runs on the game
 * thread and builds a JSON body from nearby players, an optional round scene, the look, the emote
 * pose, queued ascy events and the chosen cape. It hands an immutable Request to a single daemon
 * I/O thread, and the busy flag keeps at most one exchange in flight. exchange uploads cape
 * frames, posts the sync, then returns to the game thread to trim acknowledged events and update
 * peers. Finally it downloads a few cape frames of visible peers. Replies are applied only while
 * the peers epoch captured in the request still matches.
 */
package de.dranetor.modern.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.cosmetic.Emotes;
import de.dranetor.modern.cosmetic.RoleCape;
import de.dranetor.modern.game.RoundDetector;
import de.dranetor.modern.lobby.LobbyModule;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CosmeticSync extends ModernModule {
	/**
	 * Captures the alphanumeric token that follows a leading date such as "12/03/24 m123A", giving
	 * "m123A" as group 1.
	 */
	private static final Pattern SCENE = Pattern.compile("^\\d{2}/\\d{2}/\\d{2,4}\\s+([A-Za-z0-9]+)");
	public final ToggleSetting share = add(new ToggleSetting("share", "Für andere sichtbar", true));
	public final ToggleSetting show = add(new ToggleSetting("show", "Andere Cosmetics anzeigen", true));
	public final ToggleSetting effects = add(new ToggleSetting("effects", "Andere Effekte anzeigen", true));
	public final TextSetting server = add(new TextSetting("server", "Ascend-Server", "https://sync-server.example").maxLength(200));
	/**
	 * Generated tokens are 40 hex characters, and legacy tokens of 16 to 64 characters are
	 * accepted, so both fit this limit.
	 */
	private final TextSetting token = add(new TextSetting("token", "Ascend-Verbindungsschlüssel", "").maxLength(64));
	/**
	 * Holds the undashed account id the token belongs to, so credentials can drop the token when a
	 * different account logs in.
	 */
	private final TextSetting owner = add(new TextSetting("owner", "Minecraft-Konto", "").maxLength(32));
	private final AscendClient client;
	private final CosmeticPeers peers = new CosmeticPeers();
	/**
	 * A single thread runs leave and exchange in order, so ioScope, http, uploaded, capeKey and
	 * capeImages are only touched there.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
		Thread t = new Thread(task, "ascend-modern-cosmetics"); t.setDaemon(true); return t;
	});
	/**
	 * True from submission until exchange finishes; tick skips syncing while it is set.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();
	/**
	 * Ascy events wait here, capped at 16, and are resent with every sync until the server
	 * acknowledges their seq.
	 */
	private final ArrayDeque<JsonObject> events = new ArrayDeque<>();
	/**
	 * world and scope detect a world or identity change; nextAt is a System.nanoTime deadline;
	 * sequence numbers ascy events from 1 after each invalidate.
	 */
	private Object world; private String scope = "", session = UUID.randomUUID().toString().replace("-", ""); private long nextAt; private int sequence;
	/**
	 * Written from both threads and read by the status InfoSetting lambda.
	 */
	private volatile String status = "Nicht verbunden";
	private String ioScope = "", capeKey = ""; private CosmeticHttp http; private List<CosmeticImages.Encoded> capeImages = List.of();
	private final Set<String> uploaded = new HashSet<>();
	/**
	 * The most recent request, kept so leave can send a farewell with that request's credentials
	 * and session.
	 */
	private Request last;

	public CosmeticSync(AscendClient client) {
		super("sharedcosmetics", "Cosmetics teilen", "Gemeinsame Optik mit Ascend 1.8.9 und 1.21.11", Category.KOSMETIK, true);
		this.client = client; token.hidden(); owner.hidden();
		add(new InfoSetting("status", "Verbindung", () -> List.of(status, "Öffentliche Kosmetik; keine privaten Ascy-/App-Daten.")));
		// owner is not listed because credentials writes it; changing any listed setting starts a
		// fresh session.
		share.onChange(this::invalidate); show.onChange(this::invalidate); effects.onChange(this::invalidate); server.onChange(this::invalidate); token.onChange(this::invalidate);
	}
	public String status() { return status; }
	/**
	 * toString is fixed text, so printing an Account never shows the token.
	 */
	public record Account(String server, String uuid, String token, String name, CosmeticHttp.Proof proof) {
		public CosmeticHttp transport() { return new CosmeticHttp(server, uuid, token, name, proof); }
		public String key() { return server + ":" + uuid + ":" + token; }
		@Override public String toString() { return "Ascend account connection"; }
	}
	/**
	 * Built from the current settings without calling credentials, so it may contain an empty
	 * token before the first sync.
	 */
	public String accountKey(net.minecraft.class_310 mc) { return server.get() + ":" + mc.method_1548().method_44717().toString().replace("-", "") + ":" + token.get(); }
	public Account account(net.minecraft.class_310 mc) {
		// Runs the server check first, which tick treats as throwing IllegalArgumentException for
		// an unaccepted address, then makes sure a token exists for this account.
		CosmeticHttp.server(server.get()); credentials(mc);
		net.minecraft.class_320 user = mc.method_1548(); com.mojang.authlib.GameProfile profile = mc.method_53462();
		com.mojang.authlib.minecraft.MinecraftSessionService sessions = mc.method_73361().comp_837();
		// No proof is attached when the value from method_1674 is shorter than 20 characters;
		// otherwise each challenge is answered through joinServer.
		CosmeticHttp.Proof proof = user.method_1674().length() < 20 ? null : challenge -> sessions.joinServer(profile.id(), user.method_1674(), challenge);
		return new Account(server.get(), profile.id().toString().replace("-", ""), token.get(), profile.name(), proof);
	}
	public CosmeticPeers peers() { return peers; }
	/**
	 * Queues an ascy event only while sharing. The duration is clamped to 1000..5000, so 200
	 * becomes 1000 and 9000 becomes 5000. Setting nextAt to 0 lets the next non-busy tick send it
	 * at once.
	 */
	public void ascy(int expression, int duration) {
		if (!isEnabled() || !share.on()) return;
		JsonObject event = new JsonObject(); event.addProperty("seq", ++sequence); event.addProperty("kind", "ascy");
		event.addProperty("expression", expression); event.addProperty("duration", Math.max(1000, Math.min(5000, duration)));
		events.addLast(event); while (events.size() > 16) events.removeFirst(); nextAt = 0;
	}
	public void invalidate() {
		// A new session id and a sequence reset to 0 make the server see a fresh session, whose
		// first event is seq 1.
		peers.clear(); events.clear(); SharedTextures.clear(); session = UUID.randomUUID().toString().replace("-", ""); sequence = 0; nextAt = 0;
	}
	/**
	 * leave runs before invalidate so the farewell still carries the old session.
	 */
	@Override protected void onDisable() { leave(); invalidate(); status = "Ausgeschaltet"; }
	/**
	 * leave is queued before shutdown, and shutdown still runs already queued tasks, so the
	 * farewell is sent.
	 */
	public void close() { leave(); peers.clear(); SharedTextures.clear(); io.shutdown(); }
	// Tells the server the previous session ended, so others stop showing this player's look.
	private void leave() {
		// Clearing last first stops a second call from resending; nothing is queued after
		// shutdown, because the executor would reject it.
		Request prior = last; last = null; if (prior == null || io.isShutdown()) return;
		// Reuses the prior request's transport and session with share false, leave true and empty
		// lists; any failure is ignored.
		io.execute(() -> { try { CosmeticHttp transport = transport(prior); JsonObject body = transport.auth(); body.addProperty("protocol", 1); body.addProperty("session", prior.body.get("session").getAsString()); body.addProperty("share", false); body.addProperty("leave", true); body.add("visible", new JsonArray()); body.add("events", new JsonArray()); body.add("pose", new JsonObject()); body.add("look", new JsonObject()); transport.post("/api/cosmetics/sync", body); } catch (Exception ignored) {} });
	}
	// Resets the token on account change, reuses a legacy token when it belongs to the same server, otherwise generates one.
	private void credentials(net.minecraft.class_310 mc) {
		String id = mc.method_1548().method_44717().toString().replace("-", "");
		// A stored owner that differs from the current account invalidates the token.
		if (!owner.get().isEmpty() && !owner.get().equals(id)) token.set("");
		if (token.get().isEmpty()) {
			Path legacy = mc.field_1697.toPath().resolve("config/ascend/settings.json");
			try { if (Files.isRegularFile(legacy)) {
				// Reads modules.friendsonline.settings from the legacy file; any read or parse
				// error just falls through to generation.
				JsonObject settings = JsonStore.object(JsonStore.object(JsonStore.object(JsonStore.read(legacy), "modules"), "friendsonline"), "settings");
				String existing = JsonStore.text(settings, "token", ""), base = JsonStore.text(settings, "server", "");
				// The legacy token is reused only if it is 16 to 64 characters long and its server
				// normalizes to the same value as the current one.
				if (existing.length() >= 16 && existing.length() <= 64 && CosmeticHttp.server(base).equals(CosmeticHttp.server(server.get()))) token.set(existing);
			} } catch (IOException | RuntimeException ignored) {}
			// One full undashed UUID (32 hex) plus 8 hex of another gives a 40-character token.
			if (token.get().isEmpty()) token.set(UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
		}
		if (!owner.get().equals(id)) owner.set(id);
	}
	public void tick(net.minecraft.class_310 mc) {
		// Any change of account, server, the three toggles or the enabled state yields a new
		// identity string.
		String identity = mc.method_1548().method_44717().toString().replace("-", "") + "@" + server.get() + ":" + share.on() + ":" + show.on() + ":" + effects.on() + ":" + isEnabled();
		// The old session gets its farewell before invalidate replaces the session.
		if (world != mc.field_1687 || !scope.equals(identity)) { leave(); world = mc.field_1687; scope = identity; invalidate(); }
		if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null || mc.method_1562() == null) { status = isEnabled() ? "Keine Spielwelt" : "Ausgeschaltet"; return; }
		if (mc.method_1496() && (mc.method_1576() == null || !mc.method_1576().method_3860())) { status = "Einzelspieler · nur lokale Kosmetik"; return; }
		// Peers are refreshed every tick, but a sync waits for the deadline and for any running
		// exchange.
		long now = System.nanoTime(); peers.all(now); if (now < nextAt || busy.get()) return;
		// An unaccepted server clears peers and leaves nextAt unchanged, so the check repeats on
		// the next tick.
		try { CosmeticHttp.server(server.get()); } catch (IllegalArgumentException e) { status = "HTTPS oder lokaler Testserver erforderlich"; peers.clear(); return; }
		// Sync at most every 750 ms.
		credentials(mc); nextAt = now + 750000000L;
		// Other live players with method_5767 false and a method_5858 value up to 4096, nearest
		// first, at most 48.
		List<? extends net.minecraft.class_1657> visible = mc.field_1687.method_18456().stream()
			.filter(player -> player != mc.field_1724 && player.method_5805() && !player.method_5767() && player.method_5858(mc.field_1724) <= 4096)
			.sorted(java.util.Comparator.comparingDouble(player -> player.method_5858(mc.field_1724))).limit(48).toList();
		JsonObject body = new JsonObject(); String uuid = mc.method_1548().method_44717().toString().replace("-", "");
		body.addProperty("uuid", uuid); body.addProperty("token", token.get()); body.addProperty("protocol", 1);
		body.addProperty("session", session); body.addProperty("share", share.on());
		body.addProperty("entity", mc.field_1724.method_5667().toString().replace("-", ""));
		// loaded keeps the dashed UUIDs in the same order for matching the reply's peers.
		JsonArray ids = new JsonArray(); Set<UUID> loaded = new LinkedHashSet<>(); for (var p : visible) { ids.add(p.method_5667().toString().replace("-", "")); loaded.add(p.method_5667()); } body.add("visible", ids);
		// The sidebar's date line carries the server id; its hash groups players of the same round.
		if (LobbyModule.hypixel(mc)) for (String line : client.bedwars().sidebar()) {
			Matcher match = SCENE.matcher(RoundDetector.clean(line)); if (!match.find()) continue;
			JsonObject scene = new JsonObject();
			// Only the hex of JsonStore.sha over "hypixel:" plus the lowercased token is sent,
			// never the raw token.
			scene.addProperty("scope", java.util.HexFormat.of().formatHex(JsonStore.sha(("hypixel:" + match.group(1).toLowerCase(java.util.Locale.ROOT)).getBytes(StandardCharsets.UTF_8))));
			scene.addProperty("actor", mc.field_1724.method_5628());
			// Maps each visible player's undashed UUID to its method_5628 value.
			JsonObject actors = new JsonObject(); for (var p : visible) actors.addProperty(p.method_5667().toString().replace("-", ""), p.method_5628());
			scene.add("visible", actors); body.add("scene", scene); break;
		}
		body.add("look", share.on() ? new PublicLook(client.wardrobe().publicLook(client.ascy().appearance(true, client.bedwars().active()))).json() : new JsonObject());
		JsonObject pose = new JsonObject(); Emotes.Playback playback = share.on() ? client.emotes().snapshot(client.preferences().reducedMotion.on()) : null;
		// clip is -1 without playback; age is milliseconds capped at one hour, so a time of 2.5
		// gives 2500.
		pose.addProperty("clip", playback == null ? -1 : playback.clip()); pose.addProperty("serial", client.emotes().serial());
		pose.addProperty("age", playback == null ? 0L : Math.min(3600000L, (long) (playback.time() * 1000))); body.add("pose", pose);
		// Deep copies keep the I/O thread from sharing objects with the game-thread deque; the
		// originals stay until acknowledged.
		JsonArray pending = new JsonArray(); if (share.on()) events.forEach(event -> pending.add(event.deepCopy())); body.add("events", pending);
		// A role cape wins; otherwise a catalog or custom cape is used only when capes are
		// enabled, no cape reward is active and a studio cape model is worn.
		Cape cape = null; String roleCape = client.wardrobe().roleCapeModel();
		if (share.on() && !roleCape.isEmpty()) {
			cape = new Cape(roleCape, roleCape, null);
		} else if (share.on() && client.wardrobe().enabled("capes") && client.rewards().active("cape").isEmpty() && client.wardrobe().appearance().models().stream().anyMatch(m -> m.model().startsWith("studio/Client-Cape-Capes-"))) {
			String design = client.wardrobe().variant("capes", "design");
			if (design.equals("Eigenes Bild")) try {
				Path custom = client.wardrobe().customCape();
				// The key includes the file's modification time and size, so editing the image
				// changes the key and forces re-encoding.
				cape = new Cape("custom:" + Files.getLastModifiedTime(custom) + ":" + Files.size(custom), "", custom);
			} catch (IOException ignored) {}
			else { String key = CosmeticCatalogKey.cape(design); cape = new Cape(key, key, null); }
		}
		com.mojang.authlib.GameProfile profile = mc.method_53462(); net.minecraft.class_320 user = mc.method_1548(); com.mojang.authlib.minecraft.MinecraftSessionService sessions = mc.method_73361().comp_837();
		CosmeticHttp.Proof proof = user.method_1674().length() < 20 ? null : challenge -> sessions.joinServer(profile.id(), user.method_1674(), challenge);
		// scope plus token decides when the I/O thread needs a new transport; visible and loaded
		// are snapshots; download follows show.
		Request request = new Request(peers.epoch(), scope + ":" + token.get(), server.get(), uuid, token.get(), profile.name(), proof, body, cape, Set.copyOf(loaded), SharedTextures.loaded(), show.on());
		// busy is set before submission and cleared in finally, so a failed exchange cannot block
		// later ticks.
		last = request; busy.set(true); io.execute(() -> { try { exchange(request); } finally { busy.set(false); } });
	}
	public CosmeticPeers.Peer peer(net.minecraft.class_11890 entity) {
		var mc = net.minecraft.class_310.method_1551();
		// Returns null unless display is on and the entity is another live, not method_5767,
		// nearby player in the current world that still owns its UUID there.
		if (!isEnabled() || !show.on() || mc.field_1724 == null || mc.field_1687 == null || entity == mc.field_1724 || !entity.method_5805() || entity.method_5767() || entity.method_73183() != mc.field_1687 || entity.method_5858(mc.field_1724) > 4096 || mc.field_1687.method_18470(entity.method_5667()) != entity) return null;
		return peers.get(entity.method_5667(), System.nanoTime());
	}
	private CosmeticHttp transport(Request request) {
		// A new scope means a new account or server, so the upload and cape caches restart empty.
		if (!ioScope.equals(request.scope)) { ioScope = request.scope; http = new CosmeticHttp(request.server, request.uuid, request.token, request.name, request.proof); uploaded.clear(); capeKey = ""; capeImages = List.of(); }
		return http;
	}
	private void exchange(Request request) {
		try {
			CosmeticHttp transport = transport(request);
			String key = request.cape == null ? "" : request.cape.key;
			// Frames are re-encoded only when the cape key changes.
			if (!key.equals(capeKey)) { capeImages = encodeCape(request.cape); capeKey = key; }
			// Upload at most two missing cape frames per exchange.
			int uploads = 0; for (CosmeticImages.Encoded image : capeImages) if (!uploaded.contains(image.id()) && uploads++ < 2) {
				JsonObject put = transport.auth(); put.addProperty("id", image.id()); put.addProperty("png", image.png());
				if (JsonStore.bool(transport.post("/api/cosmetics/asset/put", put), "ok")) uploaded.add(image.id());
			}
			JsonObject body = request.body.deepCopy(); JsonObject look = JsonStore.object(body, "look"); JsonArray frames = new JsonArray();
			// Frames are announced only once all are uploaded; until then the cape carries an
			// empty frame list.
			if (capeImages.stream().allMatch(encoded -> uploaded.contains(encoded.id()))) capeImages.forEach(encoded -> frames.add(encoded.id()));
			JsonObject cape = new JsonObject(); cape.add("frames", frames); look.add("cape", cape); body.add("look", look);
			JsonObject response = transport.post("/api/cosmetics/sync", body); long received = System.nanoTime();
			// Ids the server reports missing are forgotten, so later exchanges upload them again.
			for (JsonElement missing : PublicLook.array(response, "missing")) if (missing.isJsonPrimitive()) uploaded.remove(missing.getAsString());
			net.minecraft.class_310.method_1551().execute(() -> {
				// Replies from an older epoch or arriving after disabling are dropped.
				if (request.epoch != peers.epoch() || !isEnabled()) return;
				int ack = JsonStore.integer(response, "ack", 0, 0, Integer.MAX_VALUE);
				while (!events.isEmpty() && events.getFirst().get("seq").getAsInt() <= ack) events.removeFirst();
				if (!show.on()) { peers.clear(); status = "Verbunden · Anzeige ausgeschaltet"; }
				else { if (peers.accept(request.epoch, response, request.visible, UUID.fromString(request.uuid.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")), received))
					status = "Verbunden · " + peers.all(received).size() + " Spieler"; }
			});
			if (!request.download) return;
			// Download at most two unknown cape frames of visible peers per exchange.
			int downloads = 0;
			for (JsonElement raw : PublicLook.array(response, "peers")) {
				if (!raw.isJsonObject()) continue; JsonObject peer = raw.getAsJsonObject(); String owner = JsonStore.text(peer, "uuid", "");
				if (!owner.matches("[a-f0-9]{32}") || !request.visible.contains(CosmeticPeers.uuid(owner))) continue;
				for (String hash : new PublicLook(JsonStore.object(peer, "look")).capeFrames) {
					// Each attempt counts toward the two, even when it fails, and frames already
					// loaded at request time are skipped.
					if (downloads >= 2) break; if (request.loaded.contains(hash)) continue;
					JsonObject get = transport.auth(); get.addProperty("owner", owner); get.addProperty("id", hash); downloads++;
					try { JsonObject image = transport.post("/api/cosmetics/asset/get", get); byte[] png = CosmeticImages.decode(hash, JsonStore.text(image, "png", ""));
						// A texture is installed only if the epoch is unchanged and the module and
						// display are still on.
						net.minecraft.class_310.method_1551().execute(() -> { if (request.epoch == peers.epoch() && isEnabled() && show.on()) try { SharedTextures.install(hash, png); } catch (IOException ignored) {} });
					} catch (IOException ignored) {}
				}
			}
		} catch (Exception failure) { net.minecraft.class_310.method_1551().execute(() -> { if (request.epoch == peers.epoch()) { status = "Cosmetics-Verbindung nicht verfügbar · erneuter Versuch folgt"; nextAt = System.nanoTime() + 5000000000L; } }); }
	}
	private static List<CosmeticImages.Encoded> encodeCape(Cape cape) throws IOException {
		// A role cape always gives exactly one image; no cape gives an empty list.
		if (cape != null) { String role = RoleCape.role(cape.design); if (!role.isEmpty()) return List.of(CosmeticImages.encode(RoleCape.image(role))); }
		if (cape == null) return List.of(); List<CosmeticImages.Encoded> images = new ArrayList<>();
		// Catalog capes read design_0 to design_7 and stop at the first missing frame; images that
		// cannot be decoded are skipped.
		if (cape.custom == null) for (int frame = 0; frame < 8; frame++) try (var in = CosmeticSync.class.getResourceAsStream("/assets/bwclient/cosmetics/capes/" + cape.design + "_" + frame + ".png")) {
			if (in == null) break; BufferedImage image = javax.imageio.ImageIO.read(in); if (image != null) images.add(CosmeticImages.encode(image));
		} else { BufferedImage image = javax.imageio.ImageIO.read(cape.custom.toFile()); if (image != null) images.add(CosmeticImages.encode(image)); }
		return List.copyOf(images);
	}
	/**
	 * Looks the design name up among the first slot's variants and strips the studio cape prefix
	 * from its model, or returns empty when nothing matches.
	 */
	private static final class CosmeticCatalogKey { static String cape(String name) { var slot = de.dranetor.modern.cosmetic.CosmeticCatalog.SLOTS.getFirst(); return slot.variants().stream().filter(v -> v.name().equals(name)).findFirst().map(v -> v.model().substring("studio/Client-Cape-Capes-".length())).orElse(""); } }
	private record Cape(String key, String design, Path custom) {}
	/**
	 * An immutable snapshot that carries everything the I/O thread needs, so it never reads live
	 * settings.
	 */
	private record Request(long epoch, String scope, String server, String uuid, String token, String name, CosmeticHttp.Proof proof, JsonObject body, Cape cape, Set<UUID> visible, Set<String> loaded, boolean download) {}
}
