/*
 * Plays short rank-gated cosmetic moments (pet interaction, lobby entry, victory pose, signature)
 * for the local player and mirrors the ones other players report. Preferences are a JSON string in
 * a hidden setting, parsed lazily and cached. The local moment lives in one State slot and remote
 * moments in a fixed 32-slot array. request, afterRound and the client tick start and cancel the
 * local moment; shared() publishes it as a serial, kind and age, and remote() rebuilds peer states
 * from those fields. The render hooks draw rings, arcs and chevrons at the position captured when
 * each moment began.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.HypixelLocation;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.module.Accessibility;
import de.dranetor.client.setting.TextSetting;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

// Short rank-gated cosmetic moments for the local player and for remote players.
public final class RankMoments {
    /**
     * Starts as "{}" and is capped at 1600 characters; preferences() reparses it only when the
     * stored text changes.
     */
    public static final TextSetting SAVED = (TextSetting) new TextSetting("rankMoments", "Rang-Momente", "{}")
            .maxLength(1600).hidden();
    /**
     * These strings serve as preference keys, as CosmeticRanks lookup keys, and as the kind values
     * sent to peers by shared().
     */
    private static final String PET = "pet-interactions", ENTRY = "lobby-entry", VICTORY = "victory-pose",
            SIGNATURE = "ascend-signature";
    /**
     * An empty kind means idle. serial orders updates from one owner; began and seen are
     * System.nanoTime stamps of the start and of the last receipt; x, y, z and yaw form the anchor
     * that begin() captures.
     */
    private static final class State {
        UUID owner; EntityPlayer player; String kind = "", pet = "";
        int serial = -1; long began, seen, poseToken; double x, y, z; float yaw;
        /**
         * Seconds since began; for example, began 1.5e9 ns ago gives 1.5F.
         */
        float age(long now) { return (now - began) / 1_000_000_000F; }
        /**
         * Only kind and poseToken are reset, so a peer slot keeps its owner, serial and seen;
         * stale serials stay rejected and the slot can still be reclaimed by age.
         */
        void clear() { kind = ""; poseToken = 0L; }
    }
    // Reused fixed buffers keep rendering allocation-free.
    private static final State OWN = new State();
    /**
     * When all 32 slots are busy and fresh, remote() drops events from players that have no slot.
     */
    private static final State[] PEERS = new State[32];
    /**
     * Filled by RankMomentMotion.pet: indices 0 to 2 are a translation and index 3 is an angle
     * about the z axis, as petAnchor applies them.
     */
    private static final double[] PET_POSE = new double[4];
    private static final double[] CIRCLE_X = new double[64], CIRCLE_Y = new double[64];
    static {
        // angle = index * PI / 32, so index 16 gives (0, 1) and index 32 gives (-1, 0); the 64
        // points close a full unit circle.
        for (int index = 0; index < CIRCLE_X.length; index++) {
            double angle = index * Math.PI / (CIRCLE_X.length / 2);
            CIRCLE_X[index] = Math.cos(angle);
            CIRCLE_Y[index] = Math.sin(angle);
        }
    }
    /**
     * Last raw text parsed; it starts as null so the first call always parses.
     */
    private static String parsed;
    private static JsonObject prefs = new JsonObject();
    private static String identity = "", pending = "";
    /**
     * Both are compared by reference only, to detect a new world or a different open screen.
     */
    private static Object world, pendingScreen;
    private static boolean started, arrivalConsumed;
    /**
     * lastPet and lastSignature drive the 10-second cooldowns in request; victoryAt is when tick
     * last saw the round looking won.
     */
    private static long pendingUntil, lastPet, lastSignature, victoryAt;
    private static AiCoach.RoundLog victoryRound, finishedRound;
    /**
     * Incremented on every own start and cancel and sent by shared(), so peers can discard older
     * or repeated updates.
     */
    private static int serial;

    private RankMoments() {}

    /**
     * The started flag keeps repeated calls from registering the handler twice.
     */
    public static void init() {
        if (started) return;
        started = true;
        SafeEvents.register(new RankMoments());
    }

    private static JsonObject preferences() {
        String raw = SAVED.get();
        // A parse failure, or JSON that is not an object, falls back to an empty object, so every
        // moment then reads as unselected.
        if (!raw.equals(parsed)) {
            parsed = raw;
            try { prefs = new JsonParser().parse(raw).getAsJsonObject(); }
            catch (RuntimeException broken) { prefs = new JsonObject(); }
        }
        return prefs;
    }

    private static boolean selected(String key) {
        // Only a JSON boolean true counts; a string "true" or the number 1 reads as off.
        JsonElement value = preferences().get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /**
     * An unknown key yields a feature of 0 or less and is unavailable; otherwise the rank must
     * exist, meet the moment's minimum level and own the feature.
     */
    public static boolean available(String key) {
        CosmeticRanks.Rank rank = ShopCosmetics.rank();
        int feature = CosmeticRanks.momentFeature(key);
        return feature > 0 && rank != null && rank.level >= CosmeticRanks.momentMinimum(key) && rank.has(feature);
    }

    public static boolean enabled(String key) { return available(key) && selected(key); }

    public static void setEnabled(String key, boolean value) {
        // Keys without a feature id are rejected before anything is written; valid keys are stored
        // and saved even when the value is unchanged.
        if (CosmeticRanks.momentFeature(key) <= 0) throw new IllegalArgumentException("moment");
        // Computed before the write, so only a real off-to-on switch of the signature triggers it.
        boolean changed = selected(key) != value;
        preferences().addProperty(key, value);
        SAVED.set(preferences().toString());
        ClientConfig.save();
        // Disabling a moment also stops it if it is running or pending.
        if (!value && OWN.kind.equals(key)) cancelOwn();
        if (!value && pending.equals(key)) pending = "";
        // This still goes through request, so the lobby, pending and cooldown checks can refuse
        // it; the result is ignored.
        if (changed && value && SIGNATURE.equals(key)) activateSignature();
        SharedCosmetics.changed();
    }

    public static boolean petInteraction() { return request(PET); }
    public static boolean activateSignature() { return request(SIGNATURE); }

    /**
     * Returns false when the moment is disabled, the lobby is unsafe, a pet interaction has no
     * equipped pet, another own moment is running or pending, or the last pet or signature start
     * was under 10 s ago. True only means the moment was queued.
     */
    private static boolean request(String kind) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.nanoTime();
        if (!enabled(kind) || !safeLobby(mc) || (PET.equals(kind) && equippedPet().isEmpty())
                || !OWN.kind.isEmpty() || !pending.isEmpty()
                || PET.equals(kind) && now - lastPet < 10_000_000_000L
                || SIGNATURE.equals(kind) && now - lastSignature < 10_000_000_000L) return false;
        // While a screen is open the moment waits for a later client tick.
        pending = kind;
        // tick keeps waiting while this same screen stays open and drops the request if a
        // different one appears.
        pendingScreen = mc.field_71462_r;
        // A queued request expires 30 s after it was made.
        pendingUntil = now + 30_000_000_000L;
        if (mc.field_71462_r == null) beginPending(mc, now);
        return true;
    }

    /**
     * Returns the first active cosmetic whose item slot is "pets", or an empty string when there
     * is none.
     */
    private static String equippedPet() {
        for (String id : ShopCosmetics.active()) {
            CosmeticRanks.Item item = CosmeticRanks.item(id);
            if (item != null && "pets".equals(item.slot)) return id;
        }
        return "";
    }

    /**
     * The player counts as moving when x or z changed by more than 0.015 or y by more than 0.025
     * since the previous tick; the local player also counts when any movement input is non-zero or
     * its boolean input flag is set.
     */
    private static boolean moving(EntityPlayer p) {
        return p.field_70165_t - p.field_70142_S > .015 || p.field_70142_S - p.field_70165_t > .015
                || Math.abs(p.field_70161_v - p.field_70136_U) > .015
                || Math.abs(p.field_70163_u - p.field_70137_T) > .025
                || p == Minecraft.func_71410_x().field_71439_g && p instanceof EntityPlayerSP
                && ((EntityPlayerSP) p).field_71158_b != null
                && (((EntityPlayerSP) p).field_71158_b.field_78900_b != 0F
                || ((EntityPlayerSP) p).field_71158_b.field_78902_a != 0F
                || ((EntityPlayerSP) p).field_71158_b.field_78901_c);
    }
    /**
     * A positive hurt or swing counter, an item in use, or, for the local player only, either of
     * two held key bindings counts as combat.
     */
    private static boolean combat(EntityPlayer p) {
        Minecraft mc = Minecraft.func_71410_x();
        return p.field_70737_aN > 0 || p.field_110158_av > 0 || p.func_71039_bw()
                || p == mc.field_71439_g && (mc.field_71474_y.field_74312_F.func_151470_d()
                || mc.field_71474_y.field_74313_G.func_151470_d());
    }
    /**
     * A null player is never safe; otherwise ground contact, movement, combat and one combined
     * blocked flag (dead, no health, spectator, sneaking or invisible) are handed to
     * RankMomentMotion.safe.
     */
    private static boolean safe(EntityPlayer p) {
        return p != null && RankMomentMotion.safe(true, p.field_70122_E, moving(p), combat(p),
                p.field_70128_L || p.func_110143_aJ() <= 0F || p.func_175149_v()
                        || p.func_70093_af() || p.func_82150_aj());
    }
    /**
     * Needs a loaded world in a lobby, no running Bedwars game, no replay playback and a safe
     * local player.
     */
    private static boolean safeLobby(Minecraft mc) {
        return mc.field_71441_e != null && HypixelLocation.lobby(mc) && !Bedwars.inGame(mc)
                && !EchtReplayPlayer.playing() && safe(mc.field_71439_g);
    }

    /**
     * pending is cleared before the recheck, so a request that fails here is dropped rather than
     * retried on the next tick.
     */
    private static void beginPending(Minecraft mc, long now) {
        String kind = pending;
        pending = "";
        if (!safeLobby(mc) || !enabled(kind) || PET.equals(kind) && equippedPet().isEmpty()) return;
        // Cooldown stamps below are set only when the moment actually starts.
        begin(OWN, mc.field_71439_g, kind, ++serial, now, now);
        if (PET.equals(kind)) lastPet = now;
        if (SIGNATURE.equals(kind)) lastSignature = now;
        SharedCosmetics.changed();
    }

    /**
     * startedAt can be earlier than receivedAt when a remote moment arrives part-way through; the
     * anchor captured here is what valid() measures drift against.
     */
    private static void begin(State state, EntityPlayer player, String kind, int sequenceValue,
                              long startedAt, long receivedAt) {
        state.owner = player.func_110124_au();
        state.player = player;
        state.kind = kind;
        state.serial = sequenceValue;
        state.began = startedAt;
        state.seen = receivedAt;
        state.x = player.field_70165_t;
        state.y = player.field_70163_u;
        state.z = player.field_70161_v;
        state.yaw = player.field_70761_aq;
        // Only the own state records the pet, so tick can cancel the interaction when the equipped
        // pet changes.
        state.pet = state == OWN ? equippedPet() : "";
        state.poseToken = 0L;
    }

    private static void cancelOwn() {
        // The emote is stopped only while it is still the one this moment started, so a later
        // emote keeps running.
        if (OWN.poseToken != 0L && Emotes.started == OWN.poseToken && Emotes.emote == 71)
            Emotes.stop();
        OWN.clear();
        // The serial moves on even when nothing was running, so the next shared() snapshot carries
        // a new serial with an empty kind and peers clear their copy.
        serial++;
        SharedCosmetics.changed();
    }

    // Starts the victory pose once per finished round when the win is confirmed.
    public static void afterRound(AiCoach.RoundLog round) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.nanoTime();
        // Each round object is handled once; a null round is ignored.
        if (round == null || round == finishedRound) return;
        finishedRound = round;
        // Beyond the RankMomentMotion.victory verdict, which also receives whether tick flagged
        // this round and how long ago, the pose needs the moment enabled, a safe player, no open
        // screen and the world that tick last recorded.
        if (!RankMomentMotion.victory(round.won(), round.confirmedResult, round.sim, round.abrupt,
                round == victoryRound, now - victoryAt)
                || !enabled(VICTORY) || !safe(mc.field_71439_g) || mc.field_71462_r != null
                || mc.field_71441_e != world) return;
        // The victory pose preempts any own moment and any queued request.
        if (!OWN.kind.isEmpty()) cancelOwn();
        pending = "";
        // If the emote refuses to start, the round is already marked finished, so it is not
        // retried.
        if (!Emotes.startRankMoment(71)) return;
        begin(OWN, mc.field_71439_g, VICTORY, ++serial, now, now);
        // Storing Emotes.started lets tick and cancelOwn detect when the pose emote was replaced.
        OWN.poseToken = Emotes.started;
        SharedCosmetics.changed();
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Everything below runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.nanoTime();
        String account = FriendsOnline.myUuid(mc);
        // A new world or account drops the own moment, the pending request, the arrival and
        // victory tracking, and every peer slot.
        if (mc.field_71441_e != world || !account.equals(identity)) {
            cancelOwn();
            world = mc.field_71441_e;
            identity = account;
            pending = "";
            arrivalConsumed = false;
            finishedRound = null;
            victoryRound = null;
            victoryAt = 0L;
            for (int index = 0; index < PEERS.length; index++) PEERS[index] = null;
        }
        // The reset above still runs when no player or world exists, so leaving a world clears
        // state.
        if (mc.field_71439_g == null || mc.field_71441_e == null) return;

        AiCoach.RoundLog current = AiCoach.currentRound();
        // A real Hypixel round at least 30 s long with only the own team left is flagged;
        // victoryAt is refreshed each tick while this holds.
        if (current != null && !current.sim && ServerGuard.isHypixel() && current.sec() >= 30
                && Bedwars.onlyOwnTeamLeft(mc)) {
            victoryRound = current;
            victoryAt = now;
        }
        if (!pending.isEmpty()) {
            // The request waits while the screen seen at request time stays open and starts as
            // soon as no screen is open.
            if (now >= pendingUntil || !safeLobby(mc) || !enabled(pending)
                    || mc.field_71462_r != null && mc.field_71462_r != pendingScreen) pending = "";
            else if (mc.field_71462_r == null) beginPending(mc, now);
        }

        boolean lobby = safeLobby(mc);
        // The lobby entry plays at most once per world, shortly after arrival, without touching cooldowns.
        if (!arrivalConsumed && mc.field_71439_g.field_70173_aa > 200) arrivalConsumed = true;
        if (!arrivalConsumed && lobby && mc.field_71462_r == null && mc.field_71439_g.field_70173_aa > 35) {
            // The arrival is consumed even when the entry is disabled or another moment is
            // running, so it never fires late.
            arrivalConsumed = true;
            if (enabled(ENTRY) && OWN.kind.isEmpty()) {
                begin(OWN, mc.field_71439_g, ENTRY, ++serial, now, now);
                SharedCosmetics.changed();
            }
        }
        // Victory is exempt from the lobby check because it plays after a game; its emote token
        // must still match.
        if (!OWN.kind.isEmpty() && (!enabled(OWN.kind) || !valid(OWN, now) || mc.field_71462_r != null
                || !VICTORY.equals(OWN.kind) && !lobby
                || PET.equals(OWN.kind) && !OWN.pet.equals(equippedPet())
                || VICTORY.equals(OWN.kind) && (Emotes.started != OWN.poseToken || Emotes.emote != 71)))
            cancelOwn();
        for (int index = 0; index < PEERS.length; index++) {
            State peer = PEERS[index];
            // Peers are cleared when display is off, the moment is invalid, or no update arrived
            // for 5 s; the slot itself stays for reuse.
            if (peer != null && (!SharedCosmetics.SHOW.on() || !SharedCosmetics.EFFECTS.on()
                    || !valid(peer, now) || now - peer.seen > 5_000_000_000L)) peer.clear();
        }
    }

    private static boolean valid(State state, long now) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = state.player;
        // The world lookup by UUID must return this same entity, the moment must still be within
        // its duration, and the player must stay within 0.2 blocks of the anchor (0.04 is the
        // squared distance).
        if (state.kind.isEmpty() || p == null || p.field_70170_p != mc.field_71441_e
                || mc.field_71441_e.func_152378_a(state.owner) != p || !safe(p)
                || !RankMomentMotion.live(state.age(now), RankMomentMotion.duration(state.kind))
                || p.func_70092_e(state.x, state.y, state.z) > .04) return false;
        // Rank ownership is checked on every call, so losing the rank ends a running moment.
        RankAppearance.Profile rank = RankAppearance.of(state.owner);
        return rank != null && rank.current() && rank.rank.level >= CosmeticRanks.momentMinimum(state.kind)
                && rank.rank.has(CosmeticRanks.momentFeature(state.kind));
    }

    public static JsonObject shared() {
        // Only a valid and enabled own moment is shared.
        JsonObject out = new JsonObject();
        // The serial is sent even while inactive, so peers receive an empty kind under the current
        // serial.
        out.addProperty("serial", serial);
        long now = System.nanoTime();
        boolean active = SharedCosmetics.SHARE.on() && !OWN.kind.isEmpty() && valid(OWN, now)
                && enabled(OWN.kind);
        out.addProperty("kind", active ? OWN.kind : "");
        // Clamped to 0 to 7999 ms, the same range remote() accepts.
        out.addProperty("ageMillis", active ? Math.min(7_999L, Math.max(0L,
                (now - OWN.began) / 1_000_000L)) : 0L);
        return out;
    }

    public static void remote(EntityPlayer player, JsonObject event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Events for the local player, for players in another world, or while display is off are
        // ignored.
        if (player == null || player == mc.field_71439_g || player.field_70170_p != mc.field_71441_e
                || !SharedCosmetics.SHOW.on() || !SharedCosmetics.EFFECTS.on()) return;
        // Serial, kind and age are validated together; rank ownership is then checked live per animation.
        int sequenceValue = SharedLook.integer(event, "serial", -1, 0, Integer.MAX_VALUE);
        int age = SharedLook.integer(event, "ageMillis", -1, 0, 7_999);
        JsonElement rawKind = event.get("kind");
        if (sequenceValue < 0 || age < 0 || rawKind == null || !rawKind.isJsonPrimitive()
                || !rawKind.getAsJsonPrimitive().isString()) return;
        String kind = rawKind.getAsString();
        // A non-empty kind whose duration is 0 or less is unknown and dropped.
        if (!kind.isEmpty() && RankMomentMotion.duration(kind) <= 0F) return;
        State state = state(player);
        long now = System.nanoTime();
        if (state == null) {
            // Takes a free slot, otherwise the oldest idle or stale one.
            if (kind.isEmpty()) return;
            int slot = -1;
            long oldest = Long.MAX_VALUE;
            for (int index = 0; index < PEERS.length; index++) {
                state = PEERS[index];
                if (state == null) { slot = index; break; }
                // Example: with two idle slots seen 3 s and 9 s ago, the one seen 9 s ago has the
                // smaller timestamp and is taken.
                if ((state.kind.isEmpty() || now - state.seen > 5_000_000_000L) && state.seen < oldest) {
                    oldest = state.seen;
                    slot = index;
                }
            }
            // Every slot is busy and fresh, so the event is dropped.
            if (slot < 0) return;
            state = new State();
            state.owner = player.func_110124_au();
            PEERS[slot] = state;
        }
        // A new state starts at serial -1, so any accepted serial passes; an older one is
        // discarded.
        if (sequenceValue < state.serial) return;
        state.seen = now;
        // An empty kind stops the peer's moment and records its serial.
        if (kind.isEmpty()) { state.serial = sequenceValue; state.clear(); return; }
        // Repeated samples of the same serial must not restart the animation.
        if (sequenceValue == state.serial) return;
        RankAppearance.Profile rank = RankAppearance.of(player.func_110124_au());
        // An age at or beyond the duration means the moment already ended on the sender's side.
        if (rank == null || !rank.current() || rank.rank.level < CosmeticRanks.momentMinimum(kind)
                || !rank.rank.has(CosmeticRanks.momentFeature(kind)) || !safe(player)
                || age >= RankMomentMotion.duration(kind) * 1_000F) return;
        // began is backdated by the reported age so playback resumes mid-way; an age of 1200 ms
        // makes age() return 1.2 immediately.
        begin(state, player, kind, sequenceValue, now - age * 1_000_000L, now);
    }

    private static State state(EntityPlayer player) {
        // The local player always maps to OWN; peers are found by a linear search on UUID.
        if (player == Minecraft.func_71410_x().field_71439_g) return OWN;
        for (int index = 0; index < PEERS.length; index++) {
            State state = PEERS[index];
            if (state != null && state.owner.equals(player.func_110124_au())) return state;
        }
        return null;
    }

    static void resetPeer(UUID owner) {
        // Every slot owned by this UUID is removed, not only the first.
        for (int index = 0; index < PEERS.length; index++)
            if (PEERS[index] != null && PEERS[index].owner.equals(owner)) PEERS[index] = null;
    }

    // Returns whether the pet transform for a running pet interaction was applied.
    static boolean petAnchor(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Previews are left untouched.
        if (WardrobePreview.thumbnail() || EquippedCosmeticPreview.isAvatar(event.entityPlayer)
                || event.entityPlayer == mc.field_71439_g && EmotePreview.current() != null) return false;
        if (event.entityPlayer != mc.field_71439_g
                && (!SharedCosmetics.SHOW.on() || !SharedCosmetics.EFFECTS.on())) return false;
        State state = state(event.entityPlayer);
        if (state == null || !valid(state, System.nanoTime()) || !PET.equals(state.kind)) return false;
        // PET_POSE is applied to the current matrix as a translation and then a rotation about z.
        RankMomentMotion.pet(state.age(System.nanoTime()), Accessibility.REDUCE_MOTION.on(), PET_POSE);
        GlStateManager.func_179137_b(PET_POSE[0], PET_POSE[1], PET_POSE[2]);
        GlStateManager.func_179114_b((float) PET_POSE[3], 0F, 0F, 1F);
        return true;
    }
    // Cheer strength for the player's pet while a victory pose runs.
    static float petCheer(EntityPlayer player) {
        // Remote pets cheer only while shared effects are shown; the local pet is not gated by
        // those toggles.
        if (player != Minecraft.func_71410_x().field_71439_g
                && (!SharedCosmetics.SHOW.on() || !SharedCosmetics.EFFECTS.on())) return 0F;
        State state = state(player);
        return state != null && VICTORY.equals(state.kind) && valid(state, System.nanoTime())
                ? RankMomentMotion.petCheer(state.age(System.nanoTime()),
                Accessibility.REDUCE_MOTION.on()) : 0F;
    }

    @SubscribeEvent
    public void render(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing is drawn with a screen open, in clean-visual capture, or while the game-settings
        // flag checked here is set.
        if (mc.field_71439_g == null || mc.field_71462_r != null || PovCapture.cleanVisuals()
                || mc.field_71474_y.field_74319_N) return;
        long now = System.nanoTime();
        // The own moment is drawn regardless of the shared display toggles.
        render(OWN, mc, event.partialTicks, now);
        if (!SharedCosmetics.SHOW.on() || !SharedCosmetics.EFFECTS.on()) return;
        for (int index = 0; index < PEERS.length; index++)
            if (PEERS[index] != null) render(PEERS[index], mc, event.partialTicks, now);
    }

    private static void render(State state, Minecraft mc, float partialTicks, long now) {
        // Pet interactions are drawn by petAnchor instead; remote moments also need the player
        // visible and in the local player's line of sight.
        if (!valid(state, now) || PET.equals(state.kind) || state.player != mc.field_71439_g
                && (!SharedCosmetics.visible(state.player) || !mc.field_71439_g.func_70685_l(state.player)))
            return;
        RankAppearance.Profile rank = RankAppearance.of(state.owner);
        if (rank == null) return;
        float age = state.age(now);
        boolean reduced = Accessibility.REDUCE_MOTION.on();
        int color = rank.color;
        // Attributes and matrix are pushed here and restored in finally, so the GL state changes
        // below never leak.
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_CURRENT_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_LINE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GlStateManager.func_179094_E();
        try {
            // The anchor is expressed relative to the render manager's viewer position.
            double dx = state.x - mc.func_175598_ae().field_78730_l;
            double dy = state.y - mc.func_175598_ae().field_78731_m;
            double dz = state.z - mc.func_175598_ae().field_78728_n;
            GlStateManager.func_179137_b(dx, dy, dz);
            // Rotating by the negative body yaw puts the offsets below in the player's frame, with
            // negative z behind the player.
            GlStateManager.func_179114_b(-state.yaw, 0F, 1F, 0F);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // Lines are depth-tested against the world but do not write depth.
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glLineWidth(2F);
            if (ENTRY.equals(state.kind)) {
                GlStateManager.func_179137_b(0D, 1.05D, -0.48D);
                // Radius and alpha both come from RankMomentMotion as functions of age.
                float radius = RankMomentMotion.ringRadius(age, reduced);
                color(color, RankMomentMotion.entryAlpha(age, reduced));
                GL11.glBegin(GL11.GL_LINE_LOOP);
                for (int index = 0; index < CIRCLE_X.length; index++)
                    GL11.glVertex3d(CIRCLE_X[index] * radius, CIRCLE_Y[index] * radius, 0D);
                GL11.glEnd();
            } else if (SIGNATURE.equals(state.kind)) {
                GlStateManager.func_179137_b(0D, 3.2D, -0.52D);
                float progress = RankMomentMotion.signatureProgress(age, reduced);
                drawSignature(progress, color, RankMomentMotion.signatureAlpha(age));
            } else if (VICTORY.equals(state.kind)) {
                // Partial arc behind the player that fades out towards the end.
                GlStateManager.func_179137_b(0D, 1.15D, -0.40D);
                // The smooth input is (4 - age) / 0.5, so it is 0.5 at age 3.75 and 0 at age 4.
                color(color, 0.65F * RankMomentMotion.smooth((4F - age) / 0.5F));
                GL11.glBegin(GL11.GL_LINE_STRIP);
                // Indices 4 to 28 span PI/8 to 7PI/8, a 135-degree upper arc of radius 0.94.
                for (int index = 4; index <= 28; index++)
                    GL11.glVertex3d(CIRCLE_X[index] * .94D, CIRCLE_Y[index] * .94D, 0D);
                GL11.glEnd();
            }
        } finally {
            GlStateManager.func_179121_F();
            GL11.glPopAttrib();
        }
    }

    private static void color(int color, float alpha) {
        // Unpacks 0xRRGGBB and ignores any higher byte; 0xFF5500 gives red 1, green about 0.333,
        // blue 0.
        GL11.glColor4f((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha);
    }

    /**
     * Draws two upward chevrons, the second 0.315 lower; each has a left arm rising to the tip at
     * (0, y) and a right arm falling from it.
     */
    private static void drawSignature(float progress, int color, float alpha) {
        color(color, alpha);
        // Overrides the width of 2 set in render; GL_LINE_BIT in the pushed attributes restores
        // it.
        GL11.glLineWidth(3F);
        GL11.glBegin(GL11.GL_LINES);
        for (int arrow = 0; arrow < 2; arrow++) {
            // Two strokes per chevron are drawn in order as progress grows.
            for (int arm = 0; arm < 2; arm++) {
                // Each arm grows over a quarter of progress; at progress 0.6 the value is 2.4, so
                // both arms of the first chevron are full, the second chevron's left arm is 0.4
                // drawn, and its right arm is skipped.
                float p = Math.max(0F, Math.min(1F, progress * 4F - arrow * 2 - arm));
                if (p <= 0F) continue;
                float sx = arm == 0 ? -0.42F : 0F;
                float ex = arm == 0 ? 0F : 0.42F;
                float sy = (arm == 0 ? -0.245F : 0F) - arrow * 0.315F;
                float ey = (arm == 0 ? 0F : -0.245F) - arrow * 0.315F;
                GL11.glVertex3f(sx, sy, 0F);
                GL11.glVertex3f(sx + (ex - sx) * p, sy + (ey - sy) * p, 0F);
            }
        }
        GL11.glEnd();
    }
}
