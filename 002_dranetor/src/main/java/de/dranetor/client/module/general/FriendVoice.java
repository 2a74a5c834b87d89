/*
 * Runs a push-to-talk group call between friends. connect asks the friends server, through the api
 * closure that adds credentials to every body, to create or join a room. On the client thread it
 * then wires a TrainingVoice.AudioSession to a FriendVoiceRelay, whose incoming frames go through
 * received into per-speaker queues. The end-of-tick handler drives the call: it stops on a closed
 * relay or an account or server switch, sets the send flag and volumes, places each speaker with
 * VoiceSpatial and drains captured audio into the relay. State lives in static volatile fields
 * shared with background threads; stop resets them and bumps generation so a connect still in
 * flight gives its room back.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.gui.ChoiceScreen;
import de.dranetor.client.gui.FriendActionScreen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Private group voice call between friends, relayed through the friends server. */
public final class FriendVoice extends Module {

    public static final KeyBinding KEY = new KeyBinding("Freundes-Sprachchat: sprechen", 0, "Ascend");
    static final SliderSetting VOLUME = new SliderSetting("volume", "Sprachlautstärke", 0.0, 100.0, 5.0, 70.0);
    static final BoolSetting DEAF = new BoolSetting("deafen", "Alle stummschalten", false);
    static final BoolSetting PROXIMITY = new BoolSetting("proximity", "Näherungsmodus in deiner Welt", false);
    static final SliderSetting RANGE = new SliderSetting("range", "Hörweite", 8.0, 96.0, 4.0, 32.0);
    /**
     * A non-null relay that is not closed means a call is up (see active); stop sets it to null
     * before closing the old one.
     */
    private static volatile FriendVoiceRelay relay;
    private static volatile TrainingVoice.AudioSession audio;
    /**
     * Empty room means no call. owner and service are captured at connect and later compared with
     * the current values to detect an account or server switch.
     */
    private static volatile String room = "", status = "", owner = "", service = "";
    /**
     * host is true only when this client created the room and may invite; starting blocks a second
     * connect while a request is in flight.
     */
    private static volatile boolean host, starting;
    /**
     * Request counter: connect stamps each attempt with ++generation and stop increments it, so a
     * reply whose stamp no longer matches is stale.
     */
    private static long generation;

    public FriendVoice() {
        super("friendvoice", "Freundes-Sprachchat", "Privater Gruppenanruf auch auf normalen Minecraft-Servern", Category.SOZIAL);
    }

    @Override public void init() {
        add(KeySetting.binding("talk", "Zum Sprechen halten", KEY));
        add(VOLUME);
        add(DEAF);
        add(PROXIMITY);
        add(RANGE.suffix("m").visibleIf(PROXIMITY::on));
        add(new InfoSetting("spatialHelp", "Näherungsmodus", () -> Collections.singletonList(Lang.tr(
                "Hört nur Freunde, deren Spieler in deiner geladenen Welt stehen. Ohne Positionsübertragung. Aus: normaler Anruf über alle Server.",
                "Hear only friends whose players are in your loaded world. No position upload. Off: normal call across all servers.")))
                .boxed());
        // The status box prefers the connecting text while starting is set, then the last notice,
        // then a no-call text.
        add(new InfoSetting("status", "Anruf", () -> Collections.singletonList(starting
                ? Lang.tr("Verbinde …", "Connecting …") : status.isEmpty()
                ? Lang.tr("Kein Anruf aktiv.", "No active call.") : status)).boxed());
        add(new ButtonSetting("start", "Privaten Anruf öffnen", FriendVoice::start));
        add(new ButtonSetting("invite", "Freunde zum Anruf einladen", FriendVoice::inviteScreen));
        add(new ButtonSetting("leave", "Anruf verlassen", FriendVoice::stop));
        add(new InfoSetting("consent", "Mikrofon", () -> Collections.singletonList(Lang.tr(
            "Nur im bewusst beigetretenen Anruf und beim Halten der Sprechtaste. Keine Aufnahme. Trainings-Sprachchat pausiert während des Anrufs.",
            "Only in a call you deliberately joined and while holding the talk key. No recording. Training voice pauses during the call."))).boxed());
        // The HUD shows lines() while active() holds, with the two fixed strings as its preview.
        addHud(new TextHud("friendvoice", "Freundes-Sprachchat", .02F, .32F, FriendVoice::lines,
                () -> Arrays.asList(Lang.tr("Anruf aktiv", "Call active"),
                        Lang.tr("Sprechtaste halten", "Hold talk key")),
                FriendVoice::active, () -> 0xFFF4F6FB, () -> true, () -> false));
        SafeEvents.register(this);
    }

    public static boolean active() { return relay != null && !relay.closed(); }
    /**
     * A player counts as speaking when a frame from them arrived within the last 300 ms; false
     * when no audio session exists or the id never sent.
     */
    public static boolean speaking(UUID id) {
        TrainingVoice.AudioSession current = audio;
        TrainingVoice.Speaker speaker = current == null ? null : current.speakers.get(id);
        return speaker != null && System.currentTimeMillis() - speaker.lastAt < 300L;
    }

    private static List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add(Lang.tr("Anruf aktiv · ", "Call active · ") + InventoryOverlay.keyName(KEY.func_151463_i()));
        TrainingVoice.AudioSession current = audio;
        if (current != null) {
            if (current.sending) out.add(Lang.tr("Du sprichst", "You are speaking"));
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, TrainingVoice.Speaker> member : current.speakers.entrySet()) {
                // Same 300 ms window as speaking, so the HUD and speaking agree on who is talking.
                if (now - member.getValue().lastAt >= 300L) continue;
                // Names come from the player list of the current connection; a speaker missing
                // from it, or no connection, shows the generic friend label.
                NetworkPlayerInfo info = Minecraft.func_71410_x().func_147114_u() == null
                        ? null : Minecraft.func_71410_x().func_147114_u().func_175102_a(member.getKey());
                out.add(Lang.tr("Spricht: ", "Speaking: ")
                        + (info == null ? Lang.tr("Freund", "Friend") : info.func_178845_a().getName()));
            }
        }
        return out;
    }

    /**
     * Network calls run on daemon threads so they neither block the client thread nor keep the JVM
     * alive on exit.
     */
    private static void async(String name, Runnable job) {
        Thread thread = new Thread(job, "Ascend-Call-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static JsonObject packet(String op, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("room", code);
        return body;
    }

    /**
     * Every request body gets the account id and token before it is posted to /api/voice-room; the
     * relay reuses this closure for all of its own messages.
     */
    private static FriendVoiceRelay.Api api(String actor, String server, String token) {
        return body -> {
            body.addProperty("uuid", actor);
            body.addProperty("token", token);
            return FriendsOnline.post(server, "/api/voice-room", body);
        };
    }

    public static void start() { connect("", true); }

    /**
     * create true opens a new room and sends an empty room code; false joins the given code and
     * expects a peer id in the reply.
     */
    private static void connect(String invited, boolean create) {
        if (starting || active()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) { notice(Lang.tr("Öffne zuerst eine Welt oder einen Server.", "Join a world or server first.")); return; }
        owner = FriendsOnline.myUuid(mc);
        service = FriendsOnline.serverAddress();
        // With no friends-server address it returns before starting is set, so a later attempt can
        // still run.
        if (service.isEmpty()) return;
        String actor = owner, server = service, token = FriendsOnline.ensureToken();
        // Stamps this attempt; stop or a newer connect changes generation and makes the reply
        // below stale.
        long request = ++generation;
        starting = true;
        async("Connect", () -> {
            try {
                FriendVoiceRelay.Api api = api(actor, server, token);
                JsonObject result = api.call(packet(create ? "create" : "join", invited));
                // A missing room or peer field throws here and lands in the catch, which reports
                // the call as unavailable.
                String code = create ? result.get("room").getAsString() : invited;
                String peer = create ? "" : result.get("peer").getAsString();
                mc.func_152344_a(() -> {
                    // Account, server or request changed meanwhile: give the room back
                    if (request != generation || !actor.equals(FriendsOnline.myUuid(mc))
                            || !server.equals(FriendsOnline.serverAddress())) {
                        // The server already holds the room, so a stale reply still closes it
                        // (creator) or leaves it (joiner) in the background, ignoring failures.
                        async("Cancel", () -> { try { api.call(packet(create ? "close" : "leave", code)); } catch (Exception ignored) {} });
                        return;
                    }
                    room = code;
                    host = create;
                    starting = false;
                    // The receive callback is bound to this exact session, so frames delivered
                    // after a later stop or reconnect are dropped in received.
                    TrainingVoice.AudioSession captured = new TrainingVoice.AudioSession(null, FriendVoice::notice);
                    audio = captured;
                    FriendVoiceRelay next = new FriendVoiceRelay(api, code, actor, create,
                            (from, frame) -> received(captured, from, frame));
                    // Published before start launches the relay threads; a guest passes the peer
                    // id from the join reply, a host passes an empty string.
                    relay = next; next.start(peer);
                    notice(Lang.tr("Anruf aktiv. Mikrofon nur mit Sprechtaste.", "Call active. Microphone only with talk key."));
                    if (create) inviteScreen();
                });
            } catch (Exception error) {
                // Only the latest attempt clears starting and reports; a failure of an abandoned
                // request stays silent.
                if (request == generation) {
                    starting = false;
                    notice(Lang.tr("Anruf nicht verfügbar. Anmeldung, Verbindung und Freunde-Server prüfen.",
                            "Call unavailable. Check sign-in, connection and friends server."));
                }
            }
        });
    }

    /**
     * Only the room's creator may invite, matching the host check in invite.
     */
    public static void inviteScreen() {
        if (!host || !active()) { notice(Lang.tr("Öffne zuerst einen privaten Anruf.", "Open a private call first.")); return; }
        Minecraft.func_71410_x().func_147108_a(new FriendActionScreen(Minecraft.func_71410_x().field_71462_r,
                Lang.tr("Zum Anruf einladen", "Invite to call"), FriendVoice::invite));
    }

    private static void invite(String name) {
        // Snapshots call state on the calling thread so a stop during the request cannot change
        // the room or credentials it uses.
        String code = room, actor = owner, server = service, token = FriendsOnline.ensureToken();
        if (code.isEmpty() || !host) return;
        async("Invite", () -> {
            try {
                JsonObject input = packet("invite", code); input.addProperty("to", name);
                api(actor, server, token).call(input); notice(Lang.tr("Anruf-Einladung gesendet.", "Call invitation sent."));
            } catch (Exception failure) {
                notice(Lang.tr("Einladung konnte nicht gesendet werden.", "Could not send invitation."));
            }
        });
    }

    /**
     * Returns false for text without the [VOICE] prefix so other handlers may take it, and true
     * for any prefixed text; a malformed code or missing player is swallowed without output.
     */
    public static boolean receive(String name, String text) {
        if (!text.startsWith("[VOICE] ")) return false;
        String code = text.substring(8).trim();
        Minecraft mc = Minecraft.func_71410_x();
        // Codes must be exactly 12 letters, digits, underscores or dashes; review checks the same
        // pattern.
        if (!code.matches("[A-Za-z0-9_-]{12}") || mc.field_71439_g == null) return true;
        ChatComponentText message = SignalText.component(
                "§b[" + Lang.tr("Anruf", "Call") + "] §f" + name + " ");
        ChatComponentText link = SignalText.component("[" + Lang.tr("Einladung ansehen", "Review invitation") + "]");
        link.func_150256_b().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client voicejoin " + code));
        mc.field_71439_g.func_145747_a(message.func_150257_a(link));
        return true;
    }

    public static void review(String code) {
        if (!code.matches("[A-Za-z0-9_-]{12}")) return;
        MenuOpener.openNextTick(new ChoiceScreen(Minecraft.func_71410_x().field_71462_r,
                Lang.tr("Anruf-Einladung", "Call invitation"), Lang.tr("Mikrofon nur beim Halten der Sprechtaste",
                        "Microphone only while holding the talk key")) {
            // The only row joins as a guest and then returns to the screen that was open before
            // the dialog.
            @Override protected void collect() { all.add(new Row(Lang.tr("Anruf bewusst beitreten", "Join call"),
                    Lang.tr("Deine aktuelle Spielwelt bleibt geöffnet", "Your current world stays open"),
                    () -> { FriendVoice.connect(code, false); field_146297_k.func_147108_a(parent); })); }
        });
    }

    /**
     * Called on relay threads for each delivered frame; frame is the full 1304-byte packet, header
     * included.
     */
    private static void received(TrainingVoice.AudioSession expected, String actor, byte[] frame) {
        TrainingVoice.AudioSession current = audio;
        // Drops frames for a replaced or ended session, everything while deafened, and frames
        // carrying this account's own id.
        if (current != expected || current == null || DEAF.on() || actor.equals(owner)) return;
        // The relay reports speakers as 32 hex digits; the regex inserts dashes in 8-4-4-4-12
        // groups so UUID.fromString accepts it.
        UUID id = UUID.fromString(actor.replaceFirst("(........)(....)(....)(....)(............)", "$1-$2-$3-$4-$5"));
        // At most seven speakers are tracked; a new id beyond that is ignored while known ones
        // keep playing.
        if (current.speakers.size() >= 7 && !current.speakers.containsKey(id)) return;
        TrainingVoice.Speaker speaker = current.speakers.computeIfAbsent(id, key -> {
            // With proximity on, a new speaker starts silent until the next tick computes its gain
            // from distance.
            TrainingVoice.Speaker created = new TrainingVoice.Speaker(); created.gain = PROXIMITY.on() ? 0F : 1F; return created; });
        long seq = FriendVoiceRelay.sequence(frame);
        // Repeats and out-of-order frames are dropped, since sequences rise per sender.
        if (seq <= speaker.sequence) return;
        speaker.sequence = seq; speaker.lastAt = System.currentTimeMillis();
        // Skips the 24-byte header (16 bytes id, 8 bytes sequence) to keep the 1280 sample bytes.
        byte[] samples = Arrays.copyOfRange(frame, 24, frame.length);
        // A full speaker queue loses its oldest entry, favouring fresh audio over a growing delay.
        if (!speaker.frames.offer(samples)) { speaker.frames.poll(); speaker.frames.offer(samples); }
    }

    /**
     * Notices only replace the status text shown in the settings box; nothing goes to chat.
     */
    private static void notice(String message) { status = message; }

    /**
     * Also runs with no call active: it still resets state and sets the ended status, but contacts
     * the server only when a room code was set.
     */
    public static void stop() {
        // Snapshots room, account, server and token before clearing them, since the leave request
        // runs after the reset.
        String code = room, actor = owner, server = service, token = FriendsOnline.TOKEN.get();
        // Bumping generation makes any pending connect reply stale.
        boolean wasHost = host; generation++; starting = false; room = ""; host = false;
        FriendVoiceRelay old = relay; relay = null; if (old != null) old.close();
        TrainingVoice.AudioSession current = audio; audio = null; if (current != null) current.close();
        status = Lang.tr("Anruf beendet.", "Call ended.");
        if (code.isEmpty()) return;
        async("Leave", () -> { try { api(actor, server, token).call(packet(wasHost ? "close" : "leave", code)); } catch (Exception ignored) {} });
    }

    /**
     * Runs once per client tick at END, and only while an audio session exists.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        TrainingVoice.AudioSession current = audio;
        if (current == null) return;
        // Ends the call when the relay has closed, the player is gone, or the account or friends
        // server differs from the values captured at connect.
        if (!active() || mc.field_71439_g == null || !owner.equals(FriendsOnline.myUuid(mc))
                || !service.equals(FriendsOnline.serverAddress())) { stop(); return; }
        // The microphone sends only while not deafened, with no screen open, with the
        // field_71415_G flag set and the talk key held.
        current.sending = !DEAF.on() && mc.field_71462_r == null && mc.field_71415_G
                && KeySetting.down(KEY.func_151463_i());
        // Playback volume is the slider fraction times the MASTER sound level; slider 70 with a
        // level of 0.5 gives 0.7 × 0.5 = 0.35, and deafen forces 0.
        current.volume = DEAF.on() ? 0F : (float) (VOLUME.value() / 100D)
                * mc.field_71474_y.func_151438_a(SoundCategory.MASTER);
        // Gain and pan per speaker come from VoiceSpatial.mix, using the offset from the local
        // player to that friend's entity (zero when it is not in the loaded world), the local yaw
        // in radians and the range.
        for (Map.Entry<UUID, TrainingVoice.Speaker> member : current.speakers.entrySet()) {
            EntityPlayer player = mc.field_71441_e == null ? null : mc.field_71441_e.func_152378_a(member.getKey());
            float[] mix = VoiceSpatial.mix(PROXIMITY.on(), player != null,
                    player == null ? 0 : player.field_70165_t - mc.field_71439_g.field_70165_t,
                    player == null ? 0 : player.field_70163_u - mc.field_71439_g.field_70163_u,
                    player == null ? 0 : player.field_70161_v - mc.field_71439_g.field_70161_v,
                    Math.toRadians(mc.field_71439_g.field_70177_z), RANGE.value());
            member.getValue().gain = mix[0]; member.getValue().pan = mix[1];
        }
        TrainingVoice.Outgoing frame;
        // Drains every captured frame each tick but forwards only while sending and only frames
        // under 300 ms old, so audio queued before a key press or during a stall is discarded.
        while ((frame = current.outgoing.poll()) != null)
            if (current.sending && System.currentTimeMillis() - frame.at < 300L) relay.send(frame.data);
        // Deafen also empties the speaker map, so nobody shows as speaking, and received keeps it
        // empty.
        if (DEAF.on()) current.speakers.clear();
    }
}
