/*
 * Keeps this client's cosmetic state in sync with other players through a sync server, and applies
 * what those players share while they are drawn. The client tick builds a JSON request into a
 * volatile Packet. A single daemon thread polls with a 100 ms delay but sends at most once per 750
 * ms: it uploads pending images, posts the sync request, fetches a few peer images, and hands the
 * reply back to the client thread through func_152344_a. accept then rebuilds PEERS, which peer()
 * reads during rendering while begin and finish push and pop each player's look on a fixed-depth
 * stack. An epoch counter, bumped whenever the world, account or identity changes, lets stale
 * packets and replies be dropped.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.ascy.AscyPath;
import de.dranetor.client.ascy.AscyPose;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.rivalen.util.Tab;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.Setting;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Shares the player's cosmetics with other Ascend players in the same game and shows theirs. */
public final class SharedCosmetics extends Module {
    /**
     * Each of these four flags is built by always() with a getter that yields true and a setter
     * that ignores its value, and is marked hidden and not saved.
     */
    public static final BoolSetting ON = always("enabledState", "Aktiv");
    public static final BoolSetting SHARE = always("share", "Für andere sichtbar");
    public static final BoolSetting SHOW = always("show", "Andere Cosmetics anzeigen");
    public static final BoolSetting EFFECTS = always("effects", "Andere Effekte anzeigen");
    /**
     * Shared factory for the four fixed flags above; only the id and the display name differ
     * between them.
     */
    private static BoolSetting always(String id, String name) {
        return (BoolSetting) new BoolSetting(id, name, () -> true, v -> {}).hidden().noSave();
    }

    /**
     * Remote players from the latest sync replies, keyed by player UUID. accept() rebuilds it,
     * tick() drops entries unseen for more than 6 seconds, and it is touched only from tick, the
     * render handlers and tasks queued through func_152344_a, never from the IO thread.
     */
    static final Map<UUID, Peer> PEERS = new LinkedHashMap<>();
    /**
     * Per-remote-player state: the last look received, the session id used to detect a restarted
     * client, the team tag, nanoTime stamps for the last reply and pose start, the highest event
     * id applied, and presence objects that accept() feeds.
     */
    static final class Peer {
        final UUID uuid; SharedLook look; String session = ""; String teamTag = ""; long seen; long poseStarted; long lastEvent; net.minecraft.entity.player.EntityPlayer entity;
        boolean drawEffects, placed, left; double lastX, lastZ; long ascyStarted; int clip = -1;
        final AscyPose ascy = new AscyPose(); long ascyUntil; int ascyExpression; final FlexPresence flex = new FlexPresence(); final SwordPresence sword = new SwordPresence();
        Peer(UUID id) { uuid = id; }
        /**
         * Seconds since the peer's pose began; accept backdates poseStarted by the reported age,
         * so a pose reported as 1500 ms old gives about 1.5 right after the reply arrives.
         */
        float age() { return (System.nanoTime() - poseStarted) / 1_000_000_000f; }
    }

    /**
     * A request built on the client thread for the IO thread to send; the epoch, world and
     * identity captured here let current() reject replies that arrive after the context has
     * changed.
     */
    private static final class Packet {
        final long epoch; final String server; final JsonObject body;
        final Map<String, SharedImages.Bundle> bundles; final Set<String> loaded; final Object world; final Object identity;
        Packet(long e, String s, JsonObject b, Map<String, SharedImages.Bundle> m, Set<String> l) {
            epoch = e; server = s; body = b; bundles = m; loaded = l;
            // Captured at construction, which happens on the client thread, so current() can later
            // compare these objects by identity.
            world = net.minecraft.client.Minecraft.func_71410_x().field_71441_e;
            identity = net.minecraft.client.Minecraft.func_71410_x().func_110432_I();
        }
    }
    /**
     * One daemon thread does all network work, so exchanges never overlap and the thread does not
     * keep the JVM alive on exit.
     */
    private static final java.util.concurrent.ScheduledExecutorService IO = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ascend-cosmetics"); t.setDaemon(true); return t;
    });
    /**
     * Image bundles to upload, keyed by name such as "cape"; capture() and Sprays.sharedDecals
     * fill it, and tick copies the map (not the bundles) into each Packet so the IO thread
     * iterates its own map.
     */
    private static final Map<String, SharedImages.Bundle> BUNDLES = new LinkedHashMap<>();
    /**
     * Outgoing one-shot events awaiting acknowledgment; every body resends all of them until the
     * server's ack reaches their seq, and at most 16 are kept.
     */
    private static final Deque<JsonObject> EVENTS = new ArrayDeque<>();
    /**
     * Shared between the client thread and the IO thread, hence volatile.
     */
    private static volatile Packet packet; private static volatile long epoch, nextRequest;
    /**
     * Makes the next tick build a packet at once instead of waiting for the next tenth tick.
     */
    private static volatile boolean urgent = true;
    private static volatile String status = "Noch nicht verbunden";
    private static volatile String lastFailure = "";
    /**
     * Last seen world, identity and account; a change in any of them resets all sharing state in
     * tick.
     */
    private static Object world, identity; private static String account = "";
    /**
     * Random 32-hex-digit id, regenerated on each reset, so a receiving client can tell a restart
     * apart and clear its per-session state for this player, as accept does with nextSession.
     */
    private static String session = UUID.randomUUID().toString().replace("-", "");
    /**
     * sequence numbers outgoing events; capeRevision of -1 makes the next capture rebuild the cape
     * bundle.
     */
    private static int ticks, sequence; private static long capeRevision = -1;
    /**
     * Render nesting stack with one slot per open RenderPlayerEvent.Pre, holding the value
     * CosmeticView.enter returned so finish can hand it back to leave; 16 levels at most.
     */
    private static final SharedLook[] STACK = new SharedLook[16];
    private static int depth;
    /**
     * Parallel to STACK, remembering which entity and peer each level belongs to so peer() can
     * skip its checks for the entity being drawn.
     */
    private static final net.minecraft.entity.Entity[] RENDER_ENTITIES = new net.minecraft.entity.Entity[STACK.length];
    private static final Peer[] RENDER_PEERS = new Peer[STACK.length];
    /**
     * Keeps exchange from being scheduled twice if init runs more than once.
     */
    private static boolean started;
    public SharedCosmetics() { super("sharedcosmetics", "Cosmetics teilen", "Cosmetics, Emotes und Effekte für andere Ascend-Spieler im selben Spiel", Category.KOSMETIK); }
    @Override public String icon() { return "star"; }
    /**
     * Registers the status lines, binds the cosmetic views and starts the exchange loop once; its
     * first run comes 100 ms later.
     */
    @Override public void init() {
        add(new InfoSetting("connection", "Verbindung",
                () -> Arrays.asList(connectionStatus(),
                        "Nur öffentliche Optik; private App-Daten werden nicht übertragen.",
                        "Verwendet deinen Ascend-Server und die bestehende Minecraft-Kontoprüfung.")));
        CosmeticView.bindAll(); de.dranetor.client.module.general.SharedEffects.init(); SafeEvents.register(this);
        if (!started) { started = true; IO.scheduleWithFixedDelay(SharedCosmetics::exchange, 100, 100, java.util.concurrent.TimeUnit.MILLISECONDS); }
    }
    /**
     * Asks for an immediate rebuild and send: urgent skips the ten-tick wait in tick, and
     * nextRequest = 0 lifts the 750 ms throttle in exchange.
     */
    public static void changed() { urgent = true; nextRequest = 0; }
    /**
     * Gives the first reason sharing is inactive, in this order of precedence, and otherwise the
     * status kept by tick, accept and the failure handler.
     */
    public static String connectionStatus() {
        if (!ON.on()) return Lang.tr("Cosmetics teilen ist aus", "Cosmetic sharing is off");
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return Lang.tr("Im Spiel verbinden", "Connect while playing");
        if (!connectedWorld(mc)) return Lang.tr("Einzelspieler · nicht geteilt", "Singleplayer · not shared");
        return status;
    }
    /**
     * A WrongToken failure points the user to sign-in; every other exception is reported as a
     * connection failure being retried.
     */
    static String failureStatus(Exception failure) {
        return failure instanceof FriendsOnline.WrongToken
                ? Lang.tr("Minecraft-Anmeldung prüfen", "Check Minecraft sign-in")
                : Lang.tr("Verbindung fehlgeschlagen · neuer Versuch", "Connection failed · retrying");
    }
    /**
     * True once three client fields and func_147114_u() are non-null, field_70173_aa of
     * field_71439_g exceeds 20, and either func_71356_B() is false or func_71401_C() exists and
     * its func_71344_c() is true; tick stops sharing whenever this fails.
     */
    private static boolean connectedWorld(net.minecraft.client.Minecraft mc) {
        return mc.field_71439_g != null && mc.field_71441_e != null && mc.func_147114_u() != null
                && mc.field_71439_g.field_70173_aa > 20
                && (!mc.func_71356_B() || (mc.func_71401_C() != null
                        && mc.func_71401_C().func_71344_c()));
    }
    /**
     * Needs a fresh peer for the entity and a func_70068_e value within
     * PerformanceModules.cosmeticRangeSquared(), a bound applied on top of the fixed 4096 limit in
     * peer().
     */
    public static boolean visible(net.minecraft.entity.Entity entity) {
        return peer(entity) != null && entity.func_70068_e(net.minecraft.client.Minecraft.func_71410_x().field_71439_g) <= PerformanceModules.cosmeticRangeSquared();
    }
    /**
     * Returns the Peer whose look should be drawn for an entity, or null; outside the fast path
     * the entity must pass the filters below, be the instance the world maps to its UUID, and have
     * been seen within 6 seconds.
     */
    static Peer peer(net.minecraft.entity.Entity e) {
        // Reuse the lookup already made for the player currently being rendered.
        if (depth > 0 && RENDER_ENTITIES[depth - 1] == e) return RENDER_PEERS[depth - 1];
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Rejects the local player, entities of another world, non-players, entities for which
        // func_98034_c is true or field_70128_L is set, and any with a func_70068_e value above
        // 4096 (64 squared).
        if (!ON.on() || !SHOW.on() || mc.field_71439_g == null || e == null
                || e == mc.field_71439_g || e.field_70170_p != mc.field_71441_e
                || !(e instanceof net.minecraft.client.entity.AbstractClientPlayer) || e.func_98034_c(mc.field_71439_g)
                || e.field_70128_L || e.func_70068_e(mc.field_71439_g) > 64.0 * 64.0) return null;
        // Guards against another entity carrying the same UUID: only the instance func_152378_a
        // returns for that id qualifies.
        if (mc.field_71441_e.func_152378_a(e.func_110124_au()) != e) return null;
        Peer p = PEERS.get(e.func_110124_au());
        // 6_000_000_000 ns is 6 seconds, the same cutoff tick uses to prune PEERS, so a peer stops
        // being drawn as soon as it is due for pruning.
        return p == null || System.nanoTime() - p.seen >= 6_000_000_000L ? null : p;
    }
    /**
     * Builds the suffix shown after a name, e.g. teamTag "AB" gives " §r§7[AB]§r"; empty when the
     * id, world, visible peer or tag is missing.
     */
    public static String teamSuffix(UUID id) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        if (id == null || mc.field_71441_e == null) return "";
        Peer p = peer(mc.field_71441_e.func_152378_a(id));
        return p == null || p.teamTag.isEmpty() ? "" : " §r§7[" + p.teamTag + "]§r";
    }
    /** Supplies a cape texture only for currently visible peers. */
    static net.minecraft.util.ResourceLocation cape(UUID id) {
        if (!ON.on() || !SHOW.on()) return null;
        Peer p = PEERS.get(id);
        if (p == null || net.minecraft.client.Minecraft.func_71410_x().field_71441_e == null
                || !visible(net.minecraft.client.Minecraft.func_71410_x().field_71441_e.func_152378_a(id))) return null;
        long now = System.currentTimeMillis();
        // A texture from ShopCapes takes priority; otherwise SharedImages derives one from the
        // peer's look, both at the current wall-clock time.
        net.minecraft.util.ResourceLocation paid = ShopCapes.texture(p.look.shop, now, RewardEffects.motion());
        return paid != null ? paid : SharedImages.cape(p.look, now);
    }
    /**
     * Runs first among Pre handlers so the peer's look is in place before other handlers and
     * rendering see it; past 16 nested levels it only clears the view and pushes nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public void begin(RenderPlayerEvent.Pre e) {
        if (depth >= STACK.length) { CosmeticView.clear(); return; }
        // A null peer still pushes a level with a null look, so each Pre is matched one to one by
        // the pop in canceled or end.
        Peer p = peer(e.entityPlayer); RENDER_ENTITIES[depth] = e.entityPlayer; RENDER_PEERS[depth] = p;
        STACK[depth++] = CosmeticView.enter(p == null ? null : p.look);
    }
    /**
     * Runs last and also sees canceled events: Forge skips rendering and its Post event for a
     * canceled Pre, so the level pushed by begin is popped here instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true) public void canceled(RenderPlayerEvent.Pre e) {
        if (e.isCanceled()) finish();
    }
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true) public void end(RenderPlayerEvent.Post e) { finish(); }
    /**
     * Pops one level and hands the stored value back to CosmeticView.leave; with an empty stack it
     * just clears the view, so an unmatched Post leaves no look behind.
     */
    private static void finish() {
        if (depth > 0) {
            SharedLook old = STACK[--depth]; STACK[depth] = null; RENDER_ENTITIES[depth] = null; RENDER_PEERS[depth] = null; CosmeticView.leave(old);
        } else CosmeticView.clear();
    }
    /** Unwinds any render state still open at the end of a frame. */
    @SubscribeEvent(priority = EventPriority.LOWEST) public void frame(TickEvent.RenderTickEvent e) {
        // Only the END phase matters: anything still open, e.g. depth 2 after two lost Posts, is
        // unwound and the view cleared before the next frame.
        if (e.phase != TickEvent.Phase.END) return;
        while (depth > 0) finish();
        CosmeticView.clear();
    }
    /**
     * Client-thread driver: resets on context changes, queues a leave message when sharing stops,
     * prunes peers, and on every tenth tick or on demand builds the next Packet for exchange.
     */
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        String currentAccount = FriendsOnline.myUuid(mc);
        // Reference comparison catches a new world or identity object even when it looks equal;
        // any change bumps epoch so in-flight packets and replies are discarded by exchange and
        // current().
        if (world != mc.field_71441_e || !account.equals(currentAccount) || identity != mc.func_110432_I()) {
            world = mc.field_71441_e; account = currentAccount; identity = mc.func_110432_I(); epoch++; packet = null;
            session = UUID.randomUUID().toString().replace("-", "");
            // Peer, event, bundle, effect and image state all belong to the old context and are
            // dropped together.
            PEERS.clear(); EVENTS.clear(); BUNDLES.clear(); de.dranetor.client.module.general.SharedEffects.clear(); SharedImages.clear();
            capeRevision = -1; sequence = 0; status = Lang.tr("Verbinde Cosmetics …", "Connecting cosmetics …"); lastFailure = ""; changed();
        }
        if (!ON.on() || !connectedWorld(mc)) {
            // Builds one leave message with only uuid and token plus empty lists, reusing the last
            // server; the leave-flag check stops it being rebuilt each tick, and exchange clears
            // packet after sending it.
            if (packet != null && !SharedLook.bool(packet.body, "leave")) {
                Packet old = packet; JsonObject leave = auth(old.body); leave.addProperty("protocol", 1);
                leave.addProperty("leave", true); leave.addProperty("session", session); leave.addProperty("share", false);
                leave.add("visible", new JsonArray()); leave.add("pose", new JsonObject()); leave.add("events", new JsonArray());
                packet = new Packet(epoch, old.server, leave, Collections.emptyMap(), Collections.emptySet());
            }
            PEERS.clear(); de.dranetor.client.module.general.SharedEffects.clear(); return;
        }
        // Prunes peers whose last reply is more than 6 seconds old, e.g. after the server stops
        // listing them.
        long now = System.nanoTime(); PEERS.values().removeIf(p -> now - p.seen > 6_000_000_000L);
        de.dranetor.client.module.general.SharedEffects.tick(mc);
        // Builds a packet on every tenth tick, twice a second at the usual 20 ticks per second,
        // unless urgent asks for one now; exchange still limits real sends to one per 750 ms.
        if (++ticks % 10 != 0 && !urgent) return;
        urgent = false;
        // server() returns null for anything but HTTPS or loopback HTTP; then nothing is sent and
        // peers are cleared.
        String server = server(FriendsOnline.SERVER.get());
        if (server == null) {
            packet = null;
            status = "Cosmetics benötigen HTTPS oder einen lokalen Testserver"; PEERS.clear(); return;
        }
        // A token shorter than 16 characters is replaced by 40 random hex characters (32 from one
        // UUID plus the first 8 of another) and saved.
        if (FriendsOnline.TOKEN.get().length() < 16) {
            FriendsOnline.TOKEN.set(UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().substring(0, 8));
            ClientConfig.save();
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", currentAccount); body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("protocol", 1); body.addProperty("session", session);
        body.addProperty("share", SHARE.on());
        body.addProperty("entity", mc.field_71439_g.func_110124_au().toString().replace("-", ""));
        JsonArray ids = new JsonArray();
        java.util.List<net.minecraft.entity.player.EntityPlayer> players = new java.util.ArrayList<>();
        // Candidates are filtered as in peer(): not the local player, func_98034_c false,
        // field_70128_L unset, and a func_70068_e value of at most 4096.
        for (net.minecraft.entity.player.EntityPlayer p : mc.field_71441_e.field_73010_i)
            if (p != mc.field_71439_g && !p.func_98034_c(mc.field_71439_g) && !p.field_70128_L
                    && p.func_70068_e(mc.field_71439_g) <= 64.0 * 64.0) players.add(p);
        // Sorted nearest first so the cap of 48 below keeps the closest; with 60 candidates the 12
        // farthest are not listed.
        players.sort(java.util.Comparator.comparingDouble(p -> p.func_70068_e(mc.field_71439_g)));
        JsonObject actors = new JsonObject();
        for (int i = 0; i < Math.min(48, players.size()); i++) {
            net.minecraft.entity.player.EntityPlayer p = players.get(i);
            String id = p.func_110124_au().toString().replace("-", ""); ids.add(new JsonPrimitive(id));
            // actors maps each listed dashless UUID to its func_145782_y value for the scene
            // block.
            actors.addProperty(id, p.func_145782_y());
        }
        body.add("visible", ids);
        String instance = Tab.serverId(mc);
        // The scene block is added only when ServerGuard matches and Tab yields an instance id;
        // scope is SharedImages.hex over the UTF-8 bytes of the prefixed id, lower-cased so case
        // differences do not change it.
        if (ServerGuard.isHypixel() && instance != null) {
            JsonObject scene = new JsonObject();
            scene.addProperty("scope", SharedImages.hex(("hypixel:" + instance.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)));
            scene.addProperty("actor", mc.field_71439_g.func_145782_y()); scene.add("visible", actors);
            body.add("scene", scene);
        }
        // With SHARE off these parts go out empty while interaction and the visible list are still
        // sent.
        body.add("moments", SHARE.on() ? RankMoments.shared() : new JsonObject());
        body.add("interaction", RankInteractions.shared());
        body.add("flex", SHARE.on() ? FlexItems.shared() : new JsonObject());
        body.add("sword", SHARE.on() ? SwordCosmetics.shared() : new JsonObject());
        body.add("look", SHARE.on() ? capture() : new JsonObject());
        // clip is -1 unless sharing is on and an emote is active; age is elapsed emote time in
        // whole milliseconds, e.g. time() of 2.35 gives 2350.
        JsonObject pose = new JsonObject(); pose.addProperty("clip", SHARE.on() && Emotes.active() ? Emotes.emote : -1);
        pose.addProperty("serial", Emotes.sharedSerial); pose.addProperty("age", Emotes.active() ? Math.max(0L, (long)(Emotes.time() * 1000)) : 0L);
        body.add("pose", pose);
        // All unacknowledged events are resent each time; accept removes them once the server's
        // ack covers their seq.
        JsonArray events = new JsonArray(); for (JsonObject event : EVENTS) events.add(event); body.add("events", events);
        // The bundle map is copied so later capture() edits do not change the map the IO thread
        // iterates.
        packet = new Packet(epoch, server, body, new LinkedHashMap<>(BUNDLES), SharedImages.loaded());
    }

    /**
     * Builds the public look JSON: primitive view settings, custom colours, up to 8 model names,
     * reward slots, theme accents, avatar state, the cape bundle reference and decals.
     */
    private static JsonObject capture() {
        JsonObject look = new JsonObject(); JsonObject settings = new JsonObject(); JsonObject colors = new JsonObject(); JsonObject rewards = new JsonObject();
        look.add("rankStyle", RankAppearance.shared());
        for (Map.Entry<String, Setting<?>> e : CosmeticView.SETTINGS.entrySet()) {
            Object value = e.getValue().get();
            // Only Boolean, Number and String values are shared; settings of any other type are
            // left out.
            if (value instanceof Boolean) settings.addProperty(e.getKey(), (Boolean) value);
            else if (value instanceof Number) settings.addProperty(e.getKey(), (Number) value);
            else if (value instanceof String) settings.addProperty(e.getKey(), (String) value);
        }
        look.add("settings", settings); look.add("placements", CosmeticPlacement.shared());
        // A negative customColor means no custom colour, so only colours that are set are sent.
        for (String[] c : Wardrobe.COLORABLE) { int rgb = Wardrobe.customColor(c[0]); if (rgb >= 0) colors.addProperty(c[0], rgb); }
        look.add("colors", colors);
        JsonArray models = new JsonArray();
        // The loop keeps running but stops adding once 8 names are in.
        for (String name : CustomCosmetics.activeNames()) if (models.size() < 8) models.add(new JsonPrimitive(name));
        look.add("models", models); look.add("shop", ShopCosmetics.shared());

        boolean paidCape = ShopItems.hasAttachment(ShopCosmetics.active(), "capes");
        // The cape reward slot is sent empty when Capes is off or a shop cape is attached; every
        // other slot sends Rewards.active as is.
        for (String slot : new String[] { "cape", "ascy_hut", "ascy_ring", "ascy_mond", "ascy_antenne", "ascy_skin", "ascy_spur", "effekt_kill", "effekt_final", "effekt_bett", "sieg_feier" })
            rewards.addProperty(slot, slot.equals("cape") && (!Capes.ON.on() || paidCape) ? "" : Rewards.active(slot));
        look.add("rewards", rewards);
        // & 0xFFFFFF drops the top byte, e.g. 0xFF3366CC becomes 0x3366CC.
        look.addProperty("accent", Theme.accent() & 0xFFFFFF); look.addProperty("accent2", Theme.accent2() & 0xFFFFFF);
        // A fresh AscyPose filled by AscyState supplies the avatar fields below without touching
        // any peer's pose.
        AscyPose ascy = new AscyPose(); AscyState.applyTo(ascy);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("enabled", AscyIngame.active() && !ShopCosmetics.hasCompanion());
        avatar.addProperty("stage", AscyState.stage());
        avatar.addProperty("path", AscyPath.current(AscyState.stage()));
        avatar.addProperty("head", ascy.head);
        avatar.addProperty("moonSkin", ascy.moonSkin);
        avatar.addProperty("ringSkin", ascy.ringSkin);
        avatar.addProperty("trail", ascy.trail);
        avatar.addProperty("progressRing", ascy.progressRing);
        avatar.addProperty("progressHat", ascy.progressHat);
        avatar.addProperty("progressTrail", ascy.progressTrail);
        avatar.addProperty("stars", ascy.ascyStars);
        avatar.addProperty("aura", Career.prestigeAura()); avatar.addProperty("cosmos", Geheim.allSealsBroken());
        avatar.addProperty("old", Geheim.isOldAscy()); avatar.addProperty("friday", Geheim.isFriday13());
        look.add("ascy", avatar);
        // An image cape is shared only with no shop cape, Capes on and allowed, and no reward
        // cape; a new Bundle is made only when Capes.sharedRevision() changes or none exists, not
        // on every capture.
        if (!paidCape && Capes.ON.on() && CosmeticPurchases.allowedFlag(Capes.ON) && Rewards.active("cape").isEmpty()) {
            if (capeRevision != Capes.sharedRevision() || !BUNDLES.containsKey("cape")) {
                BUNDLES.put("cape", new SharedImages.Bundle(Capes.sharedFrames())); capeRevision = Capes.sharedRevision();
            }
            // Only the bundle name goes into the body; exchange swaps it for the uploaded frame
            // ids.
            JsonObject cape = new JsonObject(); cape.addProperty("bundle", "cape"); look.add("cape", cape);
        } else { BUNDLES.remove("cape"); look.add("cape", new JsonObject()); }
        look.add("decals", Sprays.sharedDecals(BUNDLES));
        return look;
    }

    /**
     * Queues a one-shot avatar expression event for other clients; ignored when sharing is off.
     */
    public static void ascy(int expression, long duration) {
        if (!ON.on() || !SHARE.on()) return; JsonObject e = new JsonObject();
        e.addProperty("kind", "ascy"); e.addProperty("expression", expression); e.addProperty("duration", duration); enqueue(e);
    }

    /**
     * With a bed, coordinates point at the block's horizontal centre, 1.2 above its base: a bed at
     * (10, 64, -3) gives (10.5, 65.2, -2.5).
     */
    static void effect(int type, String id, net.minecraft.util.BlockPos bed) {
        if (!ON.on() || !SHARE.on()) return; JsonObject e = new JsonObject();
        e.addProperty("kind", "effect"); e.addProperty("type", type); e.addProperty("effect", id);
        if (bed != null) { e.addProperty("x", bed.func_177958_n() + 0.5); e.addProperty("y", bed.func_177956_o() + 1.2); e.addProperty("z", bed.func_177952_p() + 0.5); }
        enqueue(e);
    }
    /**
     * Stamps a rising seq, keeps only the newest 16 so a 17th drops the oldest even if
     * unacknowledged, and forces a prompt send.
     */
    private static void enqueue(JsonObject e) { e.addProperty("seq", ++sequence); EVENTS.addLast(e); while (EVENTS.size() > 16) EVENTS.removeFirst(); changed(); }
    /**
     * Minimal authenticated body holding only uuid and token, the base for leave, asset upload and
     * asset download requests.
     */
    private static JsonObject auth(JsonObject body) {
        JsonObject o = new JsonObject(); o.add("uuid", body.get("uuid")); o.add("token", body.get("token")); return o;
    }
    /**
     * Normalises the configured address: rejects user info, query or fragment, allows https to any
     * host but http only to loopback names, and drops one trailing slash; a null or unparsable
     * value gives null.
     */
    static String server(String raw) {
        try {
            URI u = new URI(raw.trim()); String host = u.getHost(); if (host == null || u.getUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) return null;
            boolean loop = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]");
            if (!"https".equalsIgnoreCase(u.getScheme()) && !(loop && "http".equalsIgnoreCase(u.getScheme()))) return null;
            String value = u.toString(); return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Runs on the IO thread: sends the latest Packet if its epoch still matches and the throttle
     * allows, uploading at most two images first, then syncs and downloads at most two peer
     * images, passing results to the client thread.
     */
    private static void exchange() {
        Packet send = packet; long now = System.currentTimeMillis();
        // nextRequest is set before the attempt, so even a failing one waits 750 ms, and the
        // failure handler then extends that to 5 seconds.
        if (send == null || send.epoch != epoch || now < nextRequest) return; nextRequest = now + 750;
        try {
            int uploads = 0;
            // uploads counts attempts, successful or not, so at most two uploads happen per run;
            // images not marked uploaded are retried on later runs.
            for (SharedImages.Bundle bundle : send.bundles.values()) {
                bundle.prepare();
                for (SharedImages.Encoded image : bundle.encoded) if (!image.uploaded && uploads < 2) {
                    JsonObject put = auth(send.body); put.addProperty("id", image.id); put.addProperty("png", image.png);
                    JsonObject ok = FriendsOnline.post(send.server, "/api/cosmetics/asset/put", put);
                    if (SharedLook.bool(ok, "ok")) image.uploaded = true;
                    uploads++;
                }
            }
            // Reparsing the JSON text makes a deep copy, so the rewrite below leaves the packet's
            // own body intact in case it is sent again.
            JsonObject body = new com.google.gson.JsonParser().parse(send.body.toString()).getAsJsonObject();
            JsonObject look = SharedLook.object(body, "look"); JsonObject cape = SharedLook.object(look, "cape");
            JsonArray frames = new JsonArray(); SharedImages.Bundle cb = send.bundles.get("cape");
            // Frame ids are listed only once the bundle is ready; until then the cape goes out
            // with an empty frame list.
            if (cb != null && cb.ready()) for (SharedImages.Encoded e : cb.encoded) frames.add(new JsonPrimitive(e.id));
            cape.remove("bundle"); cape.add("frames", frames); look.add("cape", cape);
            JsonArray decals = new JsonArray();
            for (com.google.gson.JsonElement e : SharedLook.array(look, "decals")) {
                JsonObject d = e.getAsJsonObject(); String asset = d.has("asset") ? d.get("asset").getAsString() : "";
                // An asset starting with "@" names a local bundle and is replaced by its first
                // encoded image id; decals whose bundle is not ready are left out this round.
                if (asset.startsWith("@")) {
                    SharedImages.Bundle b = send.bundles.get(asset.substring(1));
                    if (b == null || !b.ready() || b.encoded.isEmpty()) continue; d.addProperty("asset", b.encoded.get(0).id);
                }
                decals.add(d);
            }
            look.add("decals", decals); body.add("look", look);
            // requested and received bracket the call in nanoTime, for RankInteractions and as the
            // peers' receive stamp.
            long requested = System.nanoTime();
            JsonObject response = FriendsOnline.post(send.server, "/api/cosmetics/sync", body); long received = System.nanoTime();
            // A reply without ok or with a protocol other than 1 is treated like a network failure
            // and reaches the catch below.
            if (!SharedLook.bool(response, "ok") || SharedLook.integer(response, "protocol", -1, 1, 1) != 1)
                throw new IllegalStateException("protocol");
            // Ids the server reports as missing are flagged so later runs upload them again.
            for (com.google.gson.JsonElement missing : SharedLook.array(response, "missing")) {
                if (!missing.isJsonPrimitive()) continue;
                for (SharedImages.Bundle bundle : send.bundles.values()) if (bundle.encoded != null)
                    for (SharedImages.Encoded image : bundle.encoded) if (image.id.equals(missing.getAsString())) image.uploaded = false;
            }
            // Applied on the client thread, where PEERS and EVENTS live; the image map passed is
            // empty because downloads are installed separately below.
            net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> accept(send, response, Collections.emptyMap(), requested, received));
            Map<String, java.awt.image.BufferedImage> images = new LinkedHashMap<>();
            if (SHOW.on()) for (com.google.gson.JsonElement e : SharedLook.array(response, "peers")) {
                JsonObject p = e.getAsJsonObject(); JsonObject pl = SharedLook.object(p, "look"); java.util.List<String> wanted = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement f : SharedLook.array(SharedLook.object(pl, "cape"), "frames")) wanted.add(f.getAsString());
                for (com.google.gson.JsonElement d : SharedLook.array(pl, "decals")) { com.google.gson.JsonElement h = d.getAsJsonObject().get("asset"); if (h != null && !h.getAsString().isEmpty()) wanted.add(h.getAsString()); }
                // Only 64-hex-digit ids not already loaded when the packet was built are fetched,
                // at most two per run across all peers; the rest wait for later runs.
                for (String hash : wanted) if (images.size() < 2 && hash.matches("[a-f0-9]{64}") && !send.loaded.contains(hash) && !images.containsKey(hash)) {
                    JsonObject get = auth(send.body); get.addProperty("owner", p.get("uuid").getAsString()); get.addProperty("id", hash);
                    try {
                        JsonObject image = FriendsOnline.post(send.server, "/api/cosmetics/asset/get", get);
                        if (SharedLook.bool(image, "ok") && image.has("png")) images.put(hash, SharedImages.decode(hash, image.get("png").getAsString()));
                    } catch (IOException retry) {
                        // a failed download is skipped; the remaining images are still tried
                    }
                }
            }
            // Installs the downloaded images on the client thread unless the context changed or
            // sharing was switched off in the meantime.
            net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> { if (current(send) && ON.on() && SHOW.on()) for (Map.Entry<String, java.awt.image.BufferedImage> e : images.entrySet()) SharedImages.install(e.getKey(), e.getValue()); });
            // A leave packet is sent once: it is cleared here unless tick has already replaced it.
            if (SharedLook.bool(send.body, "leave") && packet == send) packet = null;
        } catch (Exception failure) {
            // Handled on the client thread: stale failures are ignored, the status is updated, the
            // next try waits 5 seconds, and each exception class is logged once until it changes
            // or a success resets lastFailure.
            net.minecraft.client.Minecraft.func_71410_x().func_152344_a(() -> {
                if (!current(send)) return; status = failureStatus(failure); nextRequest = System.currentTimeMillis() + 5_000;
                String kind = failure.getClass().getSimpleName();
                if (!kind.equals(lastFailure)) { lastFailure = kind; BwLog.LOG.warn("Cosmetic sharing failed: " + kind + "; retry scheduled"); }
            });
        }
    }
    /**
     * A reply applies only while the packet's epoch, world and identity match the current ones and
     * its uuid is a string equal to the current account.
     */
    private static boolean current(Packet sent) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x(); com.google.gson.JsonElement owner = sent.body.get("uuid");
        return sent.epoch == epoch && sent.world != null && sent.world == mc.field_71441_e && sent.identity == mc.func_110432_I()
                && owner != null && owner.isJsonPrimitive() && owner.getAsJsonPrimitive().isString() && owner.getAsString().equals(FriendsOnline.myUuid(mc));
    }
    /**
     * Rebuilds PEERS from the first 48 listed peers, refreshing each one's look, team tag, session
     * state, presences, moments, pose and new events; peers not listed are dropped.
     */
    private static void accept(Packet sent, JsonObject response, Map<String, java.awt.image.BufferedImage> images, long requested, long received) {
        // ack defaults to 0, so a reply without it removes nothing; with ack 5, events with seq 1
        // to 5 leave the queue.
        if (!current(sent) || !ON.on()) return; lastFailure = ""; RankInteractions.accept(response, requested, received); int ack = SharedLook.integer(response, "ack", 0, 0, Integer.MAX_VALUE);
        while (!EVENTS.isEmpty() && EVENTS.peekFirst().get("seq").getAsInt() <= ack) EVENTS.removeFirst();
        // With SHOW off no peer data is kept even though the connection works.
        if (!SHOW.on()) { PEERS.clear(); status = Lang.tr("Verbunden · Anzeige anderer aus", "Connected · other cosmetics hidden"); return; }
        for (Map.Entry<String, java.awt.image.BufferedImage> e : images.entrySet()) SharedImages.install(e.getKey(), e.getValue());
        Set<UUID> present = new HashSet<>(); int count = 0;
        for (com.google.gson.JsonElement item : SharedLook.array(response, "peers")) {
            // count rises for every entry, skipped ones included, so only the first 48 entries are
            // examined.
            if (count++ >= 48) break; JsonObject in = item.getAsJsonObject(); String id = in.has("uuid") ? in.get("uuid").getAsString() : "";
            // Only 32 lower-case hex digits are accepted, regrouped 8-4-4-4-12 with dashes to
            // parse as a UUID.
            if (!id.matches("[a-f0-9]{32}")) continue; UUID uuid = UUID.fromString(id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-" + id.substring(16, 20) + "-" + id.substring(20)); present.add(uuid);
            Peer p = PEERS.get(uuid); if (p == null) { p = new Peer(uuid); PEERS.put(uuid, p); }
            JsonObject look = SharedLook.object(in, "look"); String signature = look.toString();
            // The look's JSON text is its signature; a new SharedLook is built only when it
            // changes, while seen is refreshed on every reply.
            if (p.look == null || !p.look.signature.equals(signature)) p.look = new SharedLook(look); p.seen = received;
            String tag = in.has("teamTag") && in.get("teamTag").isJsonPrimitive() ? in.get("teamTag").getAsString() : "";
            // Tags must be 2 to 5 upper-case letters or digits; anything else clears the tag.
            p.teamTag = tag.matches("[A-Z0-9]{2,5}") ? tag : "";
            if (!p.teamTag.isEmpty()) de.dranetor.client.module.general.PingTabOverlay.install(net.minecraft.client.Minecraft.func_71410_x());
            String nextSession = in.has("session") ? in.get("session").getAsString() : "";
            // A different session means that client restarted or reset, so per-session state
            // starts over; lastEvent of 0 lets its new low event ids through.
            if (!p.session.equals(nextSession)) {
                RankMoments.resetPeer(uuid);
                p.lastEvent = 0; p.ascyUntil = 0; p.flex.clear(); p.sword.clear(); p.session = nextSession;
            }
            p.flex.accept(SharedLook.object(in, "flex"), received);
            p.sword.accept(SharedLook.object(in, "sword"), received);
            net.minecraft.entity.player.EntityPlayer loaded = net.minecraft.client.Minecraft.func_71410_x().field_71441_e == null ? null
                    : net.minecraft.client.Minecraft.func_71410_x().field_71441_e.func_152378_a(uuid);
            if (loaded != null) RankMoments.remote(loaded, SharedLook.object(in, "moments"));
            // clip is read within -1 and the last emote index, age within 0 and 3 600 000 ms;
            // poseStarted is backdated by age, e.g. age 1500 puts it 1.5 s before received.
            JsonObject pose = SharedLook.object(in, "pose"); p.clip = SharedLook.integer(pose, "clip", -1, -1, EmoteAnimation.IDS.length - 1);
            int age = SharedLook.integer(pose, "age", 0, 0, 3_600_000); p.poseStarted = received - age * 1_000_000L;
            for (com.google.gson.JsonElement event : SharedLook.array(in, "events")) {
                // Each event is applied once, in order: ids at or below lastEvent were already
                // handled, so a repeated reply does not replay them.
                JsonObject e = event.getAsJsonObject(); long n = e.has("id") ? e.get("id").getAsLong() : 0; if (n <= p.lastEvent) continue;
                p.lastEvent = n; de.dranetor.client.module.general.SharedEffects.event(p, e, received);
            }
        }
        // Drops every peer absent from this reply, then reports the count, e.g. three peers give
        // "Connected · 3 Ascend players" in English.
        PEERS.keySet().retainAll(present); status = Lang.tr("Verbunden · ", "Connected · ") + PEERS.size() + Lang.tr(" Ascend-Spieler", " Ascend players");
    }
}
