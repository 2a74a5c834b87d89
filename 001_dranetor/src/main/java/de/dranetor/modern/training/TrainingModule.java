/*
 * Runs local practice drills (bridging, beds, parkour, combat against bots and more) in a
 * singleplayer world that this module creates under a random name. create() asks the client to
 * make that world, and serverTick adopts the server whose level name matches, builds the selected
 * drill's layout and then judges success or failure every tick. Damage and death events count hits
 * and turn lethal blows into defeats or resets instead of real deaths. finish() turns the current
 * run into a result that is saved on the client thread, or queued for clientTick to retry. State
 * is shared between the client and server threads through volatile fields, and a non-null run
 * means a drill is underway.
 */
package de.dranetor.modern.training;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.HudLayout;
import de.dranetor.modern.core.HudModule;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.LegacyImportScreen;
import de.dranetor.modern.replay.ReplaySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1665;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2703;
import net.minecraft.class_2742;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_442;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7701;
import net.minecraft.class_7712;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

/**
 * Settings are read on the client thread in clientTick and copied into Controls, botStyle and
 * gear, which the server-side code then reads.
 */
public final class TrainingModule extends ModernModule {
    public final ModeSetting difficulty = add(new ModeSetting("difficulty", "Bot-Stärke", new String[]
            { "Anfänger", "Normal", "Stark" }, "Normal"));
    public final ModeSetting style = add(new ModeSetting("style", "Gegnerstil", new String[]
            { "Ausgewogen", "Rush", "Konter", "Defensiv" }, "Ausgewogen"));
    /**
     * Attack reach for the bots, from 1 to 3 in steps of 0.1, default 3.
     */
    public final SliderSetting reach = add(new SliderSetting("reach", "Reichweite", 1, 3, .1, 3));
    /**
     * Converted into a tick count in clientTick by dividing by 50 ms.
     */
    public final SliderSetting reaction = add(new SliderSetting("reaction", "Reaktionszeit", 100, 1000, 50, 300).suffix(" ms"));
    public final SliderSetting strafe = add(new SliderSetting("strafe", "Seitwärtsbewegung", 0, 100, 5, 60).suffix(" %"));
    public final ToggleSetting jump = add(new ToggleSetting("jump", "Sprünge", true));
    public final ModeSetting equipment = add(new ModeSetting("equipment", "Ausrüstung", new String[]
            { "Holz / Leder", "Stein / Kette", "Eisen", "Diamant" }, "Eisen"));
    private final AscendClient client;
    public final TrainingStore store;
    /**
     * Null until serverTick sees a server whose level name equals requestedWorld, and reset to
     * null in clientTick once the client leaves that server.
     */
    private volatile MinecraftServer server;
    private volatile String requestedWorld = "", owner = "";
    private volatile UUID playerId;
    private volatile TrainingRules.Drill selected = TrainingRules.Drill.SPARRING;
    /**
     * Placeholder until the first clientTick rebuilds it from the settings.
     */
    private volatile TrainingRules.Controls controls = new TrainingRules.Controls(3, .11, 6, 60, 30, true);
    private volatile TrainingRules.Run run;
    private volatile String status = "Training bereit", hud = "";
    private final List<TrainingBot> bots = new CopyOnWriteArrayList<>();
    /**
     * built records every position written through put(); an empty set makes serverTick build the
     * selected drill.
     */
    private final Set<class_2338> built = new HashSet<>(), changed = new HashSet<>();
    /**
     * Positions that decide the BEDBUILD, BEDBREAK, PRECISION and REACTION drills, and the gates
     * of SLALOM, which are taken in list order.
     */
    private final List<class_2338> targets = new ArrayList<>();
    private class_2338 goal = new class_2338(24, Y + 1, 0);
    /**
     * gate is the index of the next SLALOM gate the player must reach.
     */
    private int gate, initialWool;
    /**
     * Spawn of the current drill, stored by build so resetPlayers can put the player back there.
     */
    private double startX = -5, startY = Y + 1, startZ;
    private float startYaw = -90;
    /**
     * Results whose save failed, in order. They are only added and drained on the client thread,
     * and clientTick retries the head.
     */
    private final ArrayDeque<TrainingRules.Result> pending = new ArrayDeque<>();
    private long saveAfter, progressAfter;
    /**
     * UUIDs of bots beaten in this run. A defeated bot stays in bots but no longer counts as an
     * opponent or for hits.
     */
    private final Set<UUID> defeated = ConcurrentHashMap.newKeySet();
    private volatile int botStyle;
    /**
     * Bots whose death was cancelled in ALLOW_DEATH this tick, so that AFTER_DAMAGE does not count
     * the same hit twice. serverTick clears it every tick.
     */
    private final Set<UUID> lethalHandled = new HashSet<>();
    private int gear;
    private boolean entered;
    /**
     * Replay blocks with y relative to the arena floor. They are only placed when the REPLAY drill
     * is built.
     */
    private Map<class_2338, class_2680> scene = Map.of();
    private static final int Y = 80;

    /**
     * Registers buttons, a status line and a HUD module. It also hooks the server tick and two
     * entity events; every handler ignores servers that owns() rejects.
     */
    public TrainingModule(AscendClient client, Path directory) {
        super("training", "Trainingswelt & Bots", "Lokale Bedwars-Übungen, Trainingspartner und Bestwerte", Category.TRAINING, true);
        this.client = client; this.store = new TrainingStore(directory);
        add(new ButtonSetting("open", "Training öffnen", () -> client.openTraining(TrainingRules.Drill.SPARRING)));
        add(new ButtonSetting("import", "Altes 3D-Replay importieren", () -> class_310.method_1551().method_1507(new LegacyImportScreen(client, class_310.method_1551().field_1755))));
        add(new InfoSetting("status", "Status", () -> List.of(status, "Nur eigene Trainingswelt; keine Server-Eingaben.", "Treffer, Abklingzeit und Rückstoß nach Minecraft 1.21.11.")));
        // The HUD text stays empty unless active() holds, so it disappears in other worlds and
        // during replays.
        client.registry().add(new HudModule("traininghud", "Training", "Übung, Zeit und Treffer", true, new HudLayout(.36f, .05f, 0, 0), () -> active() ? hud : "") { });
        ServerTickEvents.END_SERVER_TICK.register(this::serverTick);
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, taken, blocked) -> {
            // Zero damage, blocked hits, foreign servers and the time between runs are not
            // counted.
            if (run == null || !owns(entity.method_73183().method_8503()) || taken <= 0 || blocked) return;
            // a lethal hit was already counted when its death was cancelled
            if (lethalHandled.remove(entity.method_5667())) return;
            // A bot hit counts for the player only if the bot is not yet defeated and
            // creditedAttack accepts the source. A hit on the player counts against them only when
            // the attacker is one of the bots.
            if (bots.contains(entity) && !defeated.contains(entity.method_5667()) && creditedAttack(source)) run.hit(true);
            else if (entity.method_5667().equals(playerId) && bots.contains(source.method_5529())) run.hit(false);
        });
        // Returning false cancels the death, so nobody in the training world really dies while a
        // run is on.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (run == null || !owns(entity.method_73183().method_8503())) return true;
            if (bots.contains(entity)) {
                // Marks the bot so the AFTER_DAMAGE call for this same blow returns early.
                lethalHandled.add(entity.method_5667());
                if (creditedAttack(source)) run.hit(true);
                // Aim and bow targets are healed and kept standing, so hits keep piling up toward
                // the 10 or 5 the drill needs.
                if (selected == TrainingRules.Drill.AIM || selected == TrainingRules.Drill.BOW) { entity.method_6033(entity.method_6063()); return false; }
                defeat((TrainingBot) entity, "Trainingspartner besiegt");
                return false;
            }
            // The player losing all health ends the run as lost. Health is restored and the player
            // and bots go back to their start positions.
            if (entity.method_5667().equals(playerId)) {
                if (bots.contains(source.method_5529())) run.hit(false);
                entity.method_6033(entity.method_6063()); finish(false, "Versuch beendet"); resetPlayers();
                return false;
            }
            return true;
        });
    }

    /**
     * True only while the client's integrated server is the adopted training server, a world is
     * loaded and no replay session runs.
     */
    public boolean active() {
        class_310 mc = class_310.method_1551();
        return server != null && mc.method_1576() == server && mc.field_1687 != null && !ReplaySession.active();
    }

    /**
     * Ties every action to the one world this module created. A server only matches if it is the
     * adopted one, fails the method_3860 check and still has the requested level name.
     */
    public boolean owns(MinecraftServer candidate) { return candidate != null && candidate == server && !candidate.method_3860() && candidate.method_27728().method_150().equals(requestedWorld); }
    public boolean running() { return run != null; }
    public TrainingRules.Controls controls() { return controls; }
    public String status() { return status; }
    /**
     * Bots consult this; with no run, or once defeated, a bot is out of the fight.
     */
    boolean fighting(UUID id) { return run != null && !defeated.contains(id); }
    int botStyle() { return botStyle; }
    /**
     * Credits only damage whose attacking entity is the player. In the BOW drill the direct source
     * must also be a class_1665, so melee hits do not count there.
     */
    private boolean creditedAttack(class_1282 source) { return source.method_5529() != null && source.method_5529().method_5667().equals(playerId) && (selected != TrainingRules.Drill.BOW || source.method_5526() instanceof class_1665); }

    public List<class_3222> opponents() { return bots.stream().filter(b -> !defeated.contains(b.method_5667())).map(b -> (class_3222) b).toList(); }

    public TrainingRules.Drill selected() { return selected; }
    /**
     * Looks the player up by UUID on every call, and returns null before a world exists or while
     * the player is not connected.
     */
    public class_3222 player() { return server == null || playerId == null ? null : server.method_3760().method_14602(playerId); }
    /**
     * Recomputed from the current session each call, in the same dash-free form that create stores
     * in the owner field.
     */
    public String owner() { return class_310.method_1551().method_1548().method_44717().toString().replace("-", ""); }

    /**
     * In an already adopted world this just starts the drill and closes the screen. Otherwise it
     * refuses while any world, server, connection or replay is open, and then requests a fresh
     * world.
     */
    public void create(TrainingRules.Drill drill) {
        class_310 mc = class_310.method_1551();
        if (!isEnabled()) { status = "Trainingsmodul ist ausgeschaltet"; return; }
        if (active()) { start(drill); mc.method_1507(null); return; }
        if (mc.field_1687 != null || mc.method_1576() != null || mc.method_1562() != null || ReplaySession.active()) { status = "Zum Training zuerst die laufende Spielwelt verlassen"; return; }
        // The session UUID becomes playerId, which the event handlers compare against, and its
        // dash-free form becomes the run owner.
        selected = drill; owner = mc.method_1548().method_44717().toString().replace("-", ""); playerId = mc.method_1548().method_44717();
        // The random suffix makes the level name unique, so owns() can tell this world from any
        // other by name.
        requestedWorld = "Ascend Training " + UUID.randomUUID(); status = "Trainingswelt wird erstellt …";
        class_1928 rules = new class_1928(class_7701.field_40183);
        rules.method_76186(class_1928.field_19390, false, null);
        rules.method_76186(class_1928.field_19396, false, null);
        rules.method_76186(class_1928.field_19389, true, null);
        rules.method_76186(class_1928.field_19409, false, null);
        class_1940 settings = new class_1940(requestedWorld, class_1934.field_9215, false, class_1267.field_5802, true, rules, class_7712.field_40260);
        // The save folder name gets its own random UUID. Nothing after this call runs the drill;
        // serverTick adopts the server and builds it once the world ticks.
        mc.method_41735().method_41895("ascend-training-" + UUID.randomUUID(), settings, new class_5285(12116, false, false), class_5317::method_64225, new class_442());
    }

    /**
     * Only stores the layout and selects REPLAY. The blocks appear on the next build of that
     * drill.
     */
    public void scene(Map<class_2338, class_2680> blocks) {
        // Caps the replay at 32768 blocks; larger maps throw and leave the previous scene
        // unchanged.
        if (blocks.size() > 32768) throw new IllegalArgumentException("Replay-Szene zu groß");
        scene = Map.copyOf(blocks); selected = TrainingRules.Drill.REPLAY;
    }

    /**
     * Can be called from the client thread. The build is posted to the server thread, and owns()
     * is checked again there in case the world changed in between.
     */
    public void start(TrainingRules.Drill drill) {
        MinecraftServer current = server;
        if (!owns(current)) { status = "Zuerst eine eigene Trainingswelt öffnen"; return; }
        // With 200 unsaved results queued, no new run starts, so the queue stops growing until
        // saving works again.
        if (pending.size() >= 200) { status = "Trainingsspeicher voll; zuerst ausstehende Ergebnisse speichern"; return; }
        selected = drill; current.execute(() -> { if (owns(current)) build(drill); });
    }

    /**
     * The finish is posted to the server thread, where run and bots are otherwise changed.
     */
    public void stopRun() { MinecraftServer current = server; if (owns(current)) current.execute(() -> finish(false, "Manuell beendet")); }

    /**
     * Runs every client tick. It resets state after leaving the training world, rebuilds Controls
     * from the settings and drives the delayed saving of progress and results.
     */
    public void clientTick() {
        class_310 mc = class_310.method_1551();
        // entered latches once the client has joined the adopted world. Without it the reset below
        // would fire while the world is still being created and the client is not yet inside.
        if (server != null && mc.method_1576() == server && mc.field_1687 != null) entered = true;
        // Leaving the world drops the server, the run, the bots and the built layout, so a later
        // world is never treated as a training world.
        if (entered && server != null && mc.method_1576() != server) { entered = false; server = null; run = null; bots.clear(); built.clear(); targets.clear(); requestedWorld = ""; hud = ""; }
        int level = difficulty.index();
        // Bot speed per difficulty: Anfänger .075, Normal .11, Stark .145.
        double speed = new double[] { .075, .11, .145 }[level];
        // Reaction in ticks, with two ticks less per difficulty step. For 300 ms: 6 at Normal, 8
        // at Anfänger, 4 at Stark. At 100 ms on Stark, 2 − 2 = 0 is raised to the floor of 2.
        int react = Math.max(2, (int) (reaction.value() / 50) + (1 - level) * 2);
        gear = equipment.index(); botStyle = style.index();
        // Jump chance comes from the table 10, 25 or 45 by difficulty, or 0 when jumps are off.
        // The last flag is false for AIM and BOW.
        controls = new TrainingRules.Controls(reach.value(), speed, react, (int) strafe.value(), jump.on() ? new int[] { 10, 25, 45 }[level] : 0,
                selected != TrainingRules.Drill.AIM && selected != TrainingRules.Drill.BOW);
        // Career progress is pushed at most once per second. A failed read only changes the status
        // and is tried again a second later.
        if (System.currentTimeMillis() > progressAfter) {
            progressAfter = System.currentTimeMillis() + 1000;
            try { settleProgress(); } catch (Exception e) { status = "Trainings-Karriere-XP warten auf Speicherung"; }
        }
        // Saves at most one queued result per tick, always the oldest. It is removed only after
        // the store and the event both succeed, so order is kept and failures wait 5 seconds
        // before the next try.
        if (!pending.isEmpty() && System.currentTimeMillis() > saveAfter) try {
            TrainingRules.Result saved = pending.getFirst(); store.save(saved); client.events().training(saved); pending.removeFirst();
        } catch (Exception e) { status = "Trainingsergebnis nicht speicherbar; Wiederholung folgt"; saveAfter = System.currentTimeMillis() + 5000; }
    }

    /**
     * Passes the owner's career total to the progression ledger, and does nothing when the total
     * is 0 or less.
     */
    private void settleProgress() throws IOException {
        int total = store.careerTotal(owner());
        if (total > 0) client.progression().ledger.training(store.careerSource(owner()), total);
    }

    /**
     * Runs on the server thread for every server, so each step that changes something is guarded
     * by owns().
     */
    private void serverTick(MinecraftServer candidate) {
        // Lethal markers live for one tick only: ALLOW_DEATH and the matching AFTER_DAMAGE happen
        // within the same tick.
        lethalHandled.clear();
        // Adopts the new server the first tick it appears with the requested name, and only while
        // none is adopted.
        if (server == null && !requestedWorld.isEmpty() && candidate.method_27728().method_150().equals(requestedWorld) && !candidate.method_3860()) server = candidate;
        if (!owns(candidate)) return;
        class_3222 player = player(); if (player == null) return;
        // The first tick with a player present builds the chosen drill; judging starts on the next
        // tick.
        if (built.isEmpty()) { build(selected); return; }
        if (run == null) return;
        // While a run is on, the player's food is set to 20 and the world time is fixed at 6000 on
        // every tick.
        run.tick(); player.method_7344().method_7580(20); candidate.method_30002().method_29199(6000L);
        // 36000 ticks at 50 ms per tick is a 30-minute limit.
        if (run.ticks() > 36000) { finish(false, "Zeitgrenze erreicht"); return; }
        // Falling 12 blocks below the arena floor ends the run and puts everyone back at the
        // start.
        if (player.method_23318() < Y - 12) { finish(false, "Plattform verlassen"); resetPlayers(); return; }
        // A bot 8 blocks below the floor counts as knocked off. If that defeat ended the run, the
        // loop stops, because the code below needs run.
        for (TrainingBot bot : bots) if (!defeated.contains(bot.method_5667()) && bot.method_23318() < Y - 8) { defeat(bot, "Trainingspartner von der Plattform gedrängt"); if (run == null) return; }
        // Success is checked every fifth tick, four times a second.
        if (run.ticks() % 5 == 0) {
            boolean success = false; class_3218 level = candidate.method_30002();
            // AIM needs 10 counted hits and BOW 5. BEDBREAK needs both bed halves gone. Target
            // drills need every target to hold field_10446. BLOCKIN needs x ≥ 4 with solid blocks
            // two above and on all four sides. MLG needs y below 83 and the two other player
            // checks. SLALOM advances gate by gate when the player comes within distance value 4
            // of the next one. The other non-combat drills need the player on the ground near
            // goal, and bridge drills also need connectedBridge.
            if (selected == TrainingRules.Drill.AIM) success = run.hits() >= 10;
            else if (selected == TrainingRules.Drill.BOW) success = run.hits() >= 5;
            else if (selected == TrainingRules.Drill.BEDBREAK) success = !level.method_8320(new class_2338(5, Y + 1, 0)).method_27852(class_2246.field_10069) && !level.method_8320(new class_2338(5, Y + 1, 1)).method_27852(class_2246.field_10069);
            else if (selected == TrainingRules.Drill.BEDBUILD || selected == TrainingRules.Drill.PRECISION || selected == TrainingRules.Drill.REACTION) success = targets.stream().allMatch(p -> level.method_8320(p).method_27852(class_2246.field_10446));
            else if (selected == TrainingRules.Drill.BLOCKIN) { class_2338 at = player.method_24515(); success = at.method_10263() >= 4 && level.method_8320(at.method_10086(2)).method_51366() && Stream.of(at.method_10095(), at.method_10072(), at.method_10078(), at.method_10067()).allMatch(p -> level.method_8320(p).method_51366()); }
            else if (selected == TrainingRules.Drill.MLG) success = player.method_23318() < 83 && player.method_5799() && player.method_6032() > 0;
            else if (selected == TrainingRules.Drill.SLALOM) { if (gate < targets.size() && player.method_73189().method_1025(class_243.method_24955(targets.get(gate))) < 4) gate++; success = gate >= targets.size(); }
            else if (!selected.combat()) success = player.method_24828() && player.method_73189().method_1025(class_243.method_24955(goal)) < 5 && (!selected.bridge() || connectedBridge());
            // On success each bot gets the same class_243.field_1353 velocity call used in
            // resetPlayers. REACTION fails after 200 ticks, ten seconds at 50 ms per tick.
            if (success) { finish(true, "Übung geschafft"); for (TrainingBot bot : bots) bot.method_18799(class_243.field_1353); }
            else if (selected == TrainingRules.Drill.REACTION && run.ticks() > 200) finish(false, "Zehn Sekunden abgelaufen");
        }
        // run is copied into a local first because finish may have set the field to null above.
        TrainingRules.Run current = run; if (current != null) hud = selected.title + " · " + ReplaySession.format(current.ticks() * 50L) + "\nTreffer " + current.hits() + " · erhalten " + current.taken();
    }

    /**
     * Coordinates are absolute. Drill layouts pass positions around the arena floor at Y = 80.
     */
    private void put(int x, int y, int z, class_2248 block) { put(new class_2338(x, y, z), block.method_9564()); }
    /**
     * Writes into the adopted server's main level and records an immutable copy of the position in
     * built.
     */
    private void put(class_2338 pos, class_2680 state) { server.method_30002().method_8652(pos, state, 3); built.add(pos.method_10062()); }
    private void floor(int x1, int x2, int z1, int z2, int y, class_2248 block) { for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) put(x, y, z, block); }

    /**
     * Any run in progress ends as lost first. The old bots and the whole area are then cleared,
     * the player's inventory is reset and the drill is built from scratch.
     */
    private void build(TrainingRules.Drill drill) {
        if (!owns(server) || player() == null) return; finish(false, "Andere Übung gewählt");
        class_3218 level = server.method_30002(); class_3222 player = player();
        for (TrainingBot bot : bots) {
            // Each bot's UUID is sent to the player in a class_7828 packet before the bot is
            // removed from the level.
            player.field_13987.method_14364(new class_7828(List.of(bot.method_5667())));
            level.method_18770(bot, class_1297.class_5529.field_26999);
        }
        bots.clear();
        // Clears x −17..48, z −17..24 and y 79..125, 66 × 42 × 47 = 130,284 positions, writing
        // only where the block is not already air.
        for (int x = -17; x <= 48; x++) for (int z = -17; z <= 24; z++) for (int y = Y - 1; y <= Y + 45; y++) {
            class_2338 pos = new class_2338(x, y, z); if (!level.method_8320(pos).method_26215()) level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        }
        // Per-run state is reset before the new layout fills built and targets again.
        built.clear(); targets.clear(); defeated.clear(); gate = 0; changed.clear();
        // Every drill gets the 7 × 7 spawn floor around the origin, and the goal defaults to (24,
        // 81, 0).
        floor(-3, 3, -3, 3, Y, class_2246.field_9978); goal = new class_2338(24, Y + 1, 0);
        player.method_7336(class_1934.field_9215); player.method_31548().method_5448(); player.method_6033(player.method_6063()); player.method_7344().method_7580(20);
        // All drills share hotbar slots 0–8 and one extra stack. TNT later replaces slot 8 and
        // LADDER replaces slot 0.
        player.method_31548().method_5447(0, new class_1799(class_1802.field_19044, 64)); player.method_31548().method_5447(1, new class_1799(class_1802.field_8371));
        player.method_31548().method_5447(2, new class_1799(class_1802.field_8403)); player.method_31548().method_5447(3, new class_1799(class_1802.field_8475)); player.method_31548().method_5447(4, new class_1799(class_1802.field_8868));
        player.method_31548().method_5447(5, new class_1799(class_1802.field_8705)); player.method_31548().method_5447(6, new class_1799(class_1802.field_8634, 16)); player.method_31548().method_5447(7, new class_1799(class_1802.field_8102));
        player.method_31548().method_5447(8, new class_1799(class_1802.field_49098, 64)); player.method_31548().method_7394(new class_1799(class_1802.field_8107, 64));
        // Default spawn is (0, 81, 0) with yaw −90. Drills below change these before they are
        // stored in startX and the related fields.
        double sx = 0, sy = Y + 1, sz = 0; float yaw = -90;
        // Combat drills and BOW use a 29 × 29 arena with a border ring of other blocks. The player
        // starts at x = −5 and the bots at x = 5, facing the player.
        if (drill.combat() || drill == TrainingRules.Drill.BOW) {
            floor(-14, 14, -14, 14, Y, class_2246.field_9978); floor(-15, 15, -15, -15, Y, class_2246.field_10314); floor(-15, 15, 15, 15, Y, class_2246.field_10514); floor(-15, -15, -14, 14, Y, class_2246.field_10205); floor(15, 15, -14, 14, Y, class_2246.field_10205);
            // Replay cells are lifted by Y, so a relative y of 1 lands at 81.
            if (drill == TrainingRules.Drill.REPLAY && !scene.isEmpty()) for (var cell : scene.entrySet()) put(cell.getKey().method_10069(0, Y, 0), cell.getValue());
            sx = -5;
            // DUO spawns two bots and every other drill one. Bot i stands at z = i × 3, the same
            // spots resetPlayers uses.
            int count = drill == TrainingRules.Drill.DUO ? 2 : 1;
            for (int i = 0; i < count; i++) {
                // Bots get the same gear tier as the player. The player-list packet is sent before
                // the bot is added to the level.
                TrainingBot bot = new TrainingBot(server, level, this, i); bot.method_5808(5, Y + 1, i * 3, 90, 0); equip(bot);
                player.field_13987.method_14364(class_2703.method_43886(List.of(bot))); level.method_18213(bot); bots.add(bot);
            }
            equip(player);
        } else if (drill.bridge()) {
            // DIAGONAL moves the goal platform to z = 20, STAIRBRIDGE raises it 8 blocks, and the
            // goal sits one block above it.
            int gz = drill == TrainingRules.Drill.DIAGONAL ? 20 : 0, gy = drill == TrainingRules.Drill.STAIRBRIDGE ? Y + 8 : Y;
            floor(22, 26, gz - 2, gz + 2, gy, class_2246.field_10205); goal = new class_2338(24, gy + 1, gz);
            // REPAIR pre-builds the bridge from x = 4 to 21 but leaves gaps where x is a multiple
            // of 5, at 5, 10, 15 and 20.
            if (drill == TrainingRules.Drill.REPAIR) for (int x = 4; x < 22; x++) if (x % 5 != 0) put(x, Y, 0, class_2246.field_10446);
            // BACKBRIDGE turns the player to face away from the goal.
            if (drill == TrainingRules.Drill.BACKBRIDGE) yaw = 90;
        } else switch (drill) {
            case TOWER -> { floor(3, 5, -1, 1, Y + 12, class_2246.field_10205); goal = new class_2338(4, Y + 13, 0); }
            // MLG spawns on a single block at y = 116, and success needs the player to end up
            // below 83 after the drop.
            case MLG -> { floor(-2, 2, -2, 2, Y, class_2246.field_10205); floor(0, 0, 0, 0, Y + 35, class_2246.field_9978); sy = Y + 36; }
            case PEARL -> floor(22, 26, -2, 2, Y, class_2246.field_10205);
            // Jump i sits at x = 3i, alternating z 1 and 0, and rises by i / 3 in whole numbers: i
            // 1–2 at 80, 3–5 at 81, 6–8 at 82. The last jump is at x = 24, under the goal.
            case PARKOUR -> { for (int i = 1; i <= 8; i++) floor(i * 3, i * 3, i % 2, i % 2, Y + i / 3, class_2246.field_9978); goal = new class_2338(24, Y + 3, 0); put(24, Y + 2, 0, class_2246.field_10205); }
            // Places both bed halves at z 0 and 1 and five target positions around them. BEDBUILD
            // is won by covering all five with field_10446. BEDBREAK fills them with field_10471
            // first, and is won once both bed halves are gone.
            case BEDBUILD, BEDBREAK -> { floor(-3, 10, -4, 5, Y, class_2246.field_9978); class_2680 bed = class_2246.field_10069.method_9564().method_11657(class_2244.field_11177, class_2350.field_11035); put(new class_2338(5, Y + 1, 0), bed); put(new class_2338(5, Y + 1, 1), bed.method_11657(class_2244.field_9967, class_2742.field_12560)); targets.addAll(List.of(new class_2338(4, Y + 1, 0), new class_2338(6, Y + 1, 0), new class_2338(5, Y + 1, -1), new class_2338(5, Y + 2, 0), new class_2338(5, Y + 1, 2))); if (drill == TrainingRules.Drill.BEDBREAK) for (class_2338 p : targets) put(p, class_2246.field_10471.method_9564()); }
            // The player spawns centred in a 3 × 3 ring of blocks three high and must get out to
            // the goal at x = 10.
            case TRAP -> { sx = sz = .5; floor(-3, 12, -3, 3, Y, class_2246.field_9978); for (int y = Y + 1; y <= Y + 3; y++) { floor(-1, 1, -1, -1, y, class_2246.field_10161); floor(-1, 1, 1, 1, y, class_2246.field_10161); put(-1, y, 0, class_2246.field_10161); put(1, y, 0, class_2246.field_10161); } goal = new class_2338(10, Y + 1, 0); put(10, Y, 0, class_2246.field_10205); }
            case TNT -> { floor(7, 12, -2, 2, Y + 2, class_2246.field_10205); goal = new class_2338(9, Y + 3, 0); put(1, Y + 1, 0, class_2246.field_10375); player.method_31548().method_5447(8, new class_1799(class_1802.field_8884)); }
            case WIND -> { floor(5, 9, -2, 2, Y + 6, class_2246.field_10205); goal = new class_2338(7, Y + 7, 0); }
            case BLOCKIN -> { floor(-3, 10, -3, 3, Y, class_2246.field_9978); put(5, Y, 0, class_2246.field_10205); }
            // A three-wide column from 81 to 92 leads to a platform at 92. Slot 0 is replaced with
            // 64 field_8121.
            case LADDER -> { for (int y = Y + 1; y <= Y + 12; y++) floor(5, 5, -1, 1, y, class_2246.field_10340); floor(4, 6, -1, 1, Y + 12, class_2246.field_10205); goal = new class_2338(4, Y + 13, 0); player.method_31548().method_5447(0, new class_1799(class_1802.field_8121, 64)); }
            // Floor holes at x 5..9 for PRECISION, or only x 5 for REACTION, become targets and
            // count once they are filled with field_10446.
            case PRECISION, REACTION -> { floor(-3, 12, -3, 3, Y, class_2246.field_10205); for (int i = 0; i < (drill == TrainingRules.Drill.REACTION ? 1 : 5); i++) { class_2338 p = new class_2338(5 + i, Y, 0); put(p, class_2246.field_10124.method_9564()); targets.add(p); } }
            // Three walls, each three high and across z −2..2, stand at x 5, 10 and 15. Each is
            // made of a different block, so the player has to get through them on the way to the
            // end block at x = 24.
            case TOOLRUN -> { floor(-3, 26, -2, 2, Y, class_2246.field_9978); for (int x : new int[] { 5, 10, 15 }) for (int y = Y + 1; y <= Y + 3; y++) floor(x, x, -2, 2, y, x == 5 ? class_2246.field_10446 : x == 10 ? class_2246.field_10161 : class_2246.field_10471); put(24, Y, 0, class_2246.field_10205); }
            // Six gates at x = 4i, alternating z −3 for odd i and +3 for even i. Each has a marker
            // block below and three-high posts two blocks to either side. Gates must be passed in
            // list order.
            case SLALOM -> { floor(-3, 30, -6, 6, Y, class_2246.field_9978); for (int i = 1; i <= 6; i++) { int z = i % 2 == 0 ? 3 : -3; targets.add(new class_2338(i * 4, Y + 1, z)); put(i * 4, Y, z, class_2246.field_10205); for (int y = Y + 1; y <= Y + 3; y++) { put(i * 4, y, z - 2, class_2246.field_10314); put(i * 4, y, z + 2, class_2246.field_10514); } } }
            // Start at 97 on a platform at 96. Step i covers x 3i..3i+1 at 96 − 2i, so step 8
            // lands at x 24–25 at y 80, under the goal.
            case DESCENT -> { sy = Y + 17; floor(-3, 3, -3, 3, Y + 16, class_2246.field_9978); for (int i = 1; i <= 8; i++) floor(i * 3, i * 3 + 1, -1, 1, Y + 16 - i * 2, class_2246.field_9978); goal = new class_2338(24, Y + 1, 0); put(24, Y, 0, class_2246.field_10205); }
            default -> { }
        }
        // Stored so resetPlayers returns the player to this drill's spawn instead of the default.
        startX = sx; startY = sy; startZ = sz; startYaw = yaw;
        // The player is teleported only after the whole layout exists. A new Run starts here,
        // which also resumes the success checks in serverTick.
        level.method_27910(6000, 0, false, false); player.method_48105(level, sx, sy, sz, Set.of(), yaw, 0, true); player.field_6017 = 0; run = new TrainingRules.Run(owner, drill, System.currentTimeMillis()); status = drill.title + " läuft"; hud = status;
    }

    /**
     * The equipment setting's index, 0 to 3, picks one sword and one full armour row. Player and
     * bots get the same tier.
     */
    private void equip(class_3222 player) {
        class_1792[] swords = { class_1802.field_8091, class_1802.field_8528, class_1802.field_8371, class_1802.field_8802 };
        class_1792[][] armor = { { class_1802.field_8370, class_1802.field_8570, class_1802.field_8577, class_1802.field_8267 }, { class_1802.field_8313, class_1802.field_8218, class_1802.field_8873, class_1802.field_8283 }, { class_1802.field_8660, class_1802.field_8396, class_1802.field_8523, class_1802.field_8743 }, { class_1802.field_8285, class_1802.field_8348, class_1802.field_8058, class_1802.field_8805 } };
        player.method_5673(class_1304.field_6173, new class_1799(swords[gear]));
        class_1304[] slots = { class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169 }; for (int i = 0; i < 4; i++) player.method_5673(slots[i], new class_1799(armor[gear][i]));
    }

    /**
     * The player goes back to the spawn stored for the drill. Bots are set out in list order at z
     * = 0, 3, …, defeated ones too, with full health.
     */
    private void resetPlayers() {
        class_3222 player = player(); if (player != null) { player.method_6033(player.method_6063()); player.field_6017 = 0; player.method_48105(server.method_30002(), startX, startY, startZ, Set.of(), startYaw, 0, true); }
        int i = 0; for (TrainingBot bot : bots) { bot.method_6033(bot.method_6063()); bot.method_5808(5, Y + 1, i++ * 3, 90, 0); bot.method_18799(class_243.field_1353); }
    }

    /**
     * Set.add returning false keeps a bot that is beaten twice in one tick, for example a fall and
     * a lethal hit, from counting twice.
     */
    private void defeat(TrainingBot bot, String reason) {
        // Defeated bots are parked outside the fight at x = −13, the first at z = 10 and the
        // second at z = 8.
        if (!defeated.add(bot.method_5667())) return; bot.method_6033(bot.method_6063()); bot.method_5808(-13, Y + 1, 12 - defeated.size() * 2, 0, 0); bot.method_18799(class_243.field_1353);
        // Once every bot is defeated the run is won and everyone is reset. In DUO the first defeat
        // only updates the status.
        if (defeated.size() >= bots.size()) { finish(true, reason); resetPlayers(); } else status = "Ein Gegner besiegt · zweiter Gegner noch aktiv";
    }

    // searches a walkable path of solid blocks with two free blocks above from the start platform to the goal
    private boolean connectedBridge() {
        // The search starts at (0, 80, 0), the centre of the spawn floor, and goes breadth-first.
        class_3218 level = server.method_30002(); ArrayDeque<class_2338> queue = new ArrayDeque<>(); HashSet<class_2338> visited = new HashSet<>(); queue.add(new class_2338(0, Y, 0));
        // The 15000-position cap limits the work of a single check, and is reached only on very
        // large builds.
        while (!queue.isEmpty() && visited.size() < 15000) {
            // Skips anything already visited, outside x −3..27, z −3..23 or y 80..88, not solid,
            // or without two non-solid blocks above it.
            class_2338 pos = queue.removeFirst(); if (!visited.add(pos) || pos.method_10263() < -3 || pos.method_10263() > 27 || pos.method_10260() < -3 || pos.method_10260() > 23 || pos.method_10264() < Y || pos.method_10264() > Y + 8 || !level.method_8320(pos).method_51366() || level.method_8320(pos.method_10084()).method_51366() || level.method_8320(pos.method_10086(2)).method_51366()) continue;
            // Reaching within distance value 2 of the block under the goal counts as a connected
            // bridge.
            if (pos.method_10262(goal.method_10074()) <= 2) return true;
            // Adds the 24 neighbours with a horizontal step of one block, each at the same height
            // or one up or down. Pure vertical moves are not taken.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (dx != 0 || dz != 0) for (int dy = -1; dy <= 1; dy++) { class_2338 next = pos.method_10069(dx, dy, dz); if (!visited.contains(next)) queue.add(next); }
        }
        return false;
    }

    /**
     * Sets run to null before anything else, so calls for the same run that come later, such as
     * defeat followed by resetPlayers, find nothing left to finish.
     */
    private void finish(boolean won, String reason) {
        // When Run.finish returns null, nothing is saved and the status stays as it was.
        TrainingRules.Run current = run; if (current == null) return; run = null; TrainingRules.Result result = current.finish(won, reason); if (result == null) return;
        status = (won ? "Geschafft: " : "Beendet: ") + selected.title + " · " + reason; hud = status;
        // Saving is posted to the client thread. A failure puts the result into pending, where
        // clientTick retries it.
        class_310.method_1551().execute(() -> {
            try { store.save(result); client.events().training(result); }
            catch (Exception e) { pending.addLast(result); status = "Ergebnis wartet auf Speicherung · " + pending.size() + " ausstehend"; }
        });
    }

    /**
     * Ends any run, then passes the "Training verlassen" text to the client call method_73360.
     */
    public void leave() { stopRun(); class_310.method_1551().method_73360(class_2561.method_43470("Training verlassen")); }
    /**
     * Only acts in the adopted training world; everywhere else there is no run to stop.
     */
    public void close() { if (owns(server)) stopRun(); }
    /**
     * Turning the module off also ends the current run as a manual stop.
     */
    @Override protected void onDisable() { stopRun(); }
}
