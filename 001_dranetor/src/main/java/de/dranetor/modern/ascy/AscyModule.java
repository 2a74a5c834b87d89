/*
 * Runs the Ascy planet pet inside the client: it holds the module's settings and owns the weather,
 * journal, daily and arcade stores, and turns chat lines and per-tick world checks into pet
 * reactions and round evidence. A round starts in roundStarted, which records the starting kill
 * and death counters, the private owner and the evidence. message and worldTick update it while it
 * runs. completed builds an AscyDaily.Round from the differences, passes it to progression, daily
 * and events, and then resets the evidence. Callers read line() and appearance() to draw the pet,
 * while react, click and show push expressions both to reactions and to the shared callback.
 */
package de.dranetor.modern.ascy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.ascy.AscyProgress;
import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.arcade.ArcadeStore;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.cosmetic.RewardStore;
import de.dranetor.modern.gui.AscendScreen;
import de.dranetor.modern.gui.AscyScreen;
import de.dranetor.modern.gui.AscyStoryScreen;
import de.dranetor.modern.gui.WeatherScreen;

import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_1294;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_442;

/**
 * Fields in the long declaration lines below are shared between the round phases, so resetting one
 * in a phase without its partners leaves the round data inconsistent.
 */
public final class AscyModule extends ModernModule {
    public final ToggleSetting menu = add(new ToggleSetting("menu", "Im Menü", true));
    public final SliderSetting size = add(new SliderSetting("size", "Größe im Menü", 70, 160, 5, 100));
    /**
     * appearance reads this by index: 0 ("Aus") hides the pet in the world, and 1 ("Nur Lobby")
     * hides it only while a round runs.
     */
    public final ModeSetting ingame = add(new ModeSetting("ingame", "Ascy im Spiel", new String[]{"Aus", "Nur Lobby", "Immer"}, "Nur Lobby"));
    public final ToggleSetting lines = add(new ToggleSetting("lines", "Sprüche", true)), pauseHint = add(new ToggleSetting("pauseHint", "Pausen-Hinweis", true));
    public final AscyState state;
    private final RewardStore rewards;
    public final ToggleSetting young = add(new ToggleSetting("ascyJungHalten", "Ascy jung halten", false));
    public final ToggleSetting weatherOn = add(new ToggleSetting("echtesWetter", "Echtes Wetter", false));
    public final AscyWeather weather;
    public final AscyJournal journal;
    public final AscyDaily daily;
    public final ArcadeStore arcade;
    private final HypixelMapProbe mapProbe = new HypixelMapProbe();
    public final AscyRoundEvidence evidence = new AscyRoundEvidence();
    /**
     * These start values let the first checks pass. lastDeathAt makes the first spectator switch
     * count as a death, morseLast lets the first morse start right away, morseAt of -1 means no
     * morse is playing, and greetingMinute of -1 makes the first menu minute greet.
     */
    private int observedDeaths; private long lastDeathAt = -10_000L; private long morseAt = -1, morseLast = -600_001; private boolean dreamed; private long greetingMinute = -1;
    private boolean wasSpectator;
    private String waitingMap = "";
    /**
     * roundAt is in now() milliseconds and is only used for durations. roundStarted is the
     * caller's timestamp and is passed on to progression unchanged.
     */
    private long roundAt, roundStarted;
    /** Besitzer der laufenden privaten Runde; leer außerhalb. */
    private String roundOwner = "";
    /** Zählerstände zu Rundenbeginn, um Kills/Tode dieser Runde von der Sitzung zu trennen. */
    private int roundKills, roundDeaths;
    /**
     * Returns 0 outside a round, so callers can treat 0 as "no running round".
     */
    public long runningStart() { return inRound() ? roundStarted : 0; }
    /**
     * firstBed holds the seconds from roundAt to the first bed broken under the player's own name,
     * and stays -1 until that happens. bedLost is set when the player's own bed is destroyed.
     */
    private int firstBed=-1; private boolean bedLost;
    /**
     * world holds the last seen field_1687 reference, so worldTick can spot a world change by
     * identity. stillSince, lastX and lastZ drive the AFK detection.
     */
    private final AscyReactions reactions = new AscyReactions(); private long growAt, stillSince; private int lastStage; private boolean hungryShown, afk; private double lastX, lastZ; private Object world;
    /**
     * Opacity of the pet in the world. worldTick eases it toward 0.22 when another player is close
     * and back toward 1 otherwise.
     */
    private float alpha = 1f;
    private final AscyChatter chatter = new AscyChatter(System.nanoTime());
    /**
     * A no-op until shared(sender) installs a receiver for (expression, duration) pairs.
     */
    private BiConsumer<Integer, Integer> shared = (e, d) -> {};

    public AscyModule(AscyState state, RewardStore rewards, Runnable open) { super("ascy", "Ascy", "Dein Planet: füttern, streicheln, entwickeln und ausrüsten", Category.KOSMETIK, true);
        this.state = state; this.rewards = rewards; add(new ButtonSetting("open", "Ascy öffnen", open));

        // All four stores share the same config subdirectory. The weather store gets mc::execute
        // as its executor for its callbacks.
        final var mc = class_310.method_1551();
        final var directory = FabricLoader.getInstance().getConfigDir().resolve("ascend-1.21.11");
        weather = new AscyWeather(directory, mc::execute); journal = new AscyJournal(directory); daily = new AscyDaily(directory, state); arcade = new ArcadeStore(directory, state);
        // Seeding lastStage with the current stage stops worldTick from firing a stage-up reaction
        // on the first tick.
        lastStage = state.stage(); stillSince = now();
        add(new ButtonSetting("weatherCity", "Wetter-Ort wählen", () -> mc.method_1507(new WeatherScreen(AscendClient.get(), mc.field_1755))));
        weatherOn.onChange(weather::enabledChanged);
    }

    /**
     * Monotonic milliseconds used for every relative timer in this class. Wall-clock times come
     * from System.currentTimeMillis for the journal and the history.
     */
    private static long now() { return System.nanoTime() / 1_000_000; }
    /**
     * Two separate try blocks, so a failed settlement still lets the journal session start. Both
     * failures are only logged.
     */
    public void startSession() { try { daily.settle(); arcade.settle(); } catch (IOException failedSettlement) { AscendClient.LOG.warn("Offene Ascy-Tagesbelohnung nicht gespeichert"); } try { journal.start(System.currentTimeMillis()); } catch (IOException failure) { AscendClient.LOG.warn("Ascy-Tagebuch nicht gespeichert"); } }
    /**
     * After 20 s idle, the morse signal restarts if it is unsolved and more than 10 minutes have
     * passed since the last start. After 30 s idle on the player's own screen with no bubble
     * showing, a single dream line is said once per module lifetime, because dreamed is never
     * reset. It takes the maximums from modernHistory entries whose id is within 7 days
     * (604,800,000 ms) and checks the rules in order. For example, beds 1, finals 3 and kills 5
     * gives "3 Finals in einer Runde".
     */
    public void menuIdle(long idle, boolean own) { final var currentTime = now(); if (idle >= 20_000 && !journal.morseSolved() && currentTime - morseLast > 600_000) { morseAt = currentTime; morseLast = currentTime; } if (own && idle >= 30_000 && !dreamed && reactions.bubble(currentTime).isEmpty()) { dreamed = true; final var history = daily.history(); var success = "Von den nächsten Runden …"; var bedRecord = 0; var finalRecord = 0; var killRecord = 0; if (history.has("modernHistory")) for (JsonElement earlierElement : history.getAsJsonArray("modernHistory")) { final JsonObject earlier = earlierElement.getAsJsonObject(); if (System.currentTimeMillis() - JsonStore.number(earlier, "id", 0) > 604_800_000d) continue; bedRecord = Math.max(bedRecord, (int) JsonStore.number(earlier, "beds", 0)); finalRecord = Math.max(finalRecord, (int) JsonStore.number(earlier, "finals", 0)); killRecord = Math.max(killRecord, (int) JsonStore.number(earlier, "kills", 0)); } if (bedRecord >= 2) success = bedRecord + " Betten in einer Runde"; else if (finalRecord >= 2) success = finalRecord + " Finals in einer Runde"; else if (killRecord >= 3) success = killRecord + " Kills in einer Runde"; reactions.say(success, 5_000, currentTime); } }
    public void whisper() { final var morse = class_3414.method_47908(class_2960.method_60655("bwclient", "ascy_whisper")); class_310.method_1551().method_1483().method_4873(class_1109.method_4757(morse, 0.9f, 0.4f)); }
    /**
     * A negative journal.morse value means no signal for that elapsed time, and the glow falls
     * back to 1, as it does when no morse has started.
     */
    public float antennaGlow() { return morseAt < 0 ? 1 : journal.morse(now() - morseAt) < 0 ? 1 : journal.morse(now() - morseAt); }
    public boolean inRound() { return AscendClient.get() != null && AscendClient.get().roundRunning(); }
    /**
     * The welcome reaction takes priority. The hunger hint shows at most once per module lifetime
     * and needs hunger below 60 with at least one of the four food slots stocked.
     */
    public void opened() { if (state.welcome()) react("zurueck"); else if (!hungryShown && state.hunger() < 60 && IntStream.range(0, 4).anyMatch(index -> state.food(index) > 0)) { hungryShown = true; react("hungrig"); } }
    /**
     * After the reaction is queued, the resulting pose's expression is forwarded to the shared
     * receiver for 2600 ms.
     */
    public void react(String trigger) { final var mc = class_310.method_1551(); reactions.react(trigger, mc.method_1548().method_1676(), now()); final var pose = reactions.pose(now(), true); shared.accept(pose.expression(), 2600); }
    public void click() { final var mc = class_310.method_1551(); reactions.click(mc.method_1548().method_1676(), now()); final var pose = reactions.pose(now(), true); shared.accept(pose.expression(), 2600); }
    public void hold(boolean start, long duration) { reactions.hold(start, duration, class_310.method_1551().method_1548().method_1676(), now()); }
    public void message(String text) {
        // Removes each § code together with the character after it, so "§aYour Bed" becomes "Your
        // Bed".
        final var plain = text.replaceAll("§.", "").strip();
        final var client = AscendClient.get();
        if (client != null && client.bedwars().active()) {
            if (plain.startsWith("BED DESTRUCTION") && plain.contains("Your Bed")) { bedLost = true; react("eigenes_bett_weg"); }
            // Only the first bed broken by the player's own name sets firstBed, in whole seconds
            // since roundAt. The name is matched as the " by <name>!" suffix.
            if (firstBed < 0 && plain.startsWith("BED DESTRUCTION >") && plain.endsWith(" by " + class_310.method_1551().method_53462().name() + "!")) firstBed = (int) ((now() - roundAt) / 1000);
            if (plain.startsWith("BED DESTRUCTION >") && plain.endsWith(" by " + class_310.method_1551().method_53462().name() + "!")) evidence.bed(class_310.method_1551().field_1724.method_6059(class_1294.field_5905));
            // 14 is the length of "You purchased ", and a trailing ! or . is dropped. The German
            // form removes the 8-character "Du hast " and the 9-character " gekauft!".
            if (plain.startsWith("You purchased ")) evidence.purchase(plain.substring(14).replaceAll("[!.]$", ""), now()); else if (plain.startsWith("Du hast ") && plain.endsWith(" gekauft!")) evidence.purchase(plain.substring(8, plain.length() - 9), now());
            // A death is found by the bedwars death counter rising, not by the text. The text only
            // decides whether it was a void death. lastDeathAt stops worldTick from counting the
            // same death again through the spectator switch.
            if (client.bedwars().deaths() > observedDeaths) { final var lower = plain.toLowerCase(Locale.ROOT); evidence.ownDeath(lower.contains("void") || lower.contains("leere"), true); observedDeaths = client.bedwars().deaths(); lastDeathAt = now(); }
        }
        // Trap lines trigger a reaction even when bedwars is not active.
        if (plain.equals("It's a trap!") || plain.equals("Your trap has been triggered!")) react("falle_ausgeloest");
    }
    public void worldTick(class_310 mc) {
        final var currentTime = now();
        // A new field_1687 reference means a new world, so the evidence, the waiting map, the map
        // probe, AFK tracking and alpha all start fresh.
        if (world != mc.field_1687) { world = mc.field_1687; evidence.reset(); waitingMap = ""; mapProbe.reset(hypixel(mc), currentTime); stillSince = currentTime; afk = false; alpha = 1; if (mc.field_1724 != null) { lastX = mc.field_1724.method_23317(); lastZ = mc.field_1724.method_23321(); } }
        if (mc.field_1724 != null && mc.field_1687 != null) {
            // Sends the "locraw" command whenever the probe says a query is due. Its reply comes
            // back through location().
            if (mapProbe.due(currentTime) && mc.method_1562() != null) mc.method_1562().method_45730("locraw");
            // A sidebar line "Map: Lighthouse" sets waitingMap to "Lighthouse". Both the English
            // and German prefixes are accepted.
            for (var line : AscendClient.get().bedwars().sidebar()) if (line.startsWith("Map: ") || line.startsWith("Karte: ")) { waitingMap = line.substring(line.indexOf(':') + 1).strip(); evidence.map(waitingMap); }
            if (evidence.active()) {
                // below is the block position half a block under the player's feet.
                evidence.inventory(inventory(mc)); var open = true; final var below = class_2338.method_49637(mc.field_1724.method_23317(), mc.field_1724.method_23318() - 0.5, mc.field_1724.method_23321());
                // open stays true only while method_26215 holds for each of the four blocks under
                // below, and the loop stops at the first one where it does not.
                for (var offset = 1; offset <= 4 && open; offset++) open = mc.field_1687.method_8320(below.method_10087(offset)).method_26215();
                evidence.bridge(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), mc.field_1724.method_24828(), open, mc.field_1724.method_31549().field_7479 || mc.field_1724.method_7325(), (float) mc.field_1724.field_6017);
                // The switch into spectator counts as a death only if no chat-detected death came
                // in the last 2000 ms. wasSpectator is updated every tick so that only the
                // transition counts.
                if (mc.field_1724.method_7325() && !wasSpectator && currentTime - lastDeathAt > 2000) evidence.ownDeath(false, false); wasSpectator = mc.field_1724.method_7325();
            }
        }
        // The screens on which the pet counts as being in a menu, for the weather and the
        // greeting.
        final var menu = mc.field_1755 instanceof AscyScreen || mc.field_1755 instanceof class_442 || mc.field_1755 instanceof AscendScreen || mc.field_1755 instanceof WeatherScreen;
        // The weather store ticks even when the module is disabled, and then receives false as its
        // enabled flag.
        weather.menuTick(isEnabled() && weatherOn.on(), menu);
        if (!isEnabled()) return; final var minute = System.currentTimeMillis() / 60_000;
        // Greets at most once per wall-clock minute while a menu screen is open. An empty greeting
        // is skipped, and journal I/O errors are ignored.
        if (menu && greetingMinute != minute) { greetingMinute = minute; try { final var greeting = journal.greeting(System.currentTimeMillis()); if (!greeting.isEmpty()) reactions.say(greeting, 5_000, currentTime); } catch (IOException ignored) {} }
        // Stories open only outside a round, when method_18506 is null, and only on the title,
        // Ascend or Ascy screen, not the weather screen.
        if (!inRound() && mc.method_18506() == null && (mc.field_1755 instanceof class_442 || mc.field_1755 instanceof AscendScreen || mc.field_1755 instanceof AscyScreen)) try { final var type = journal.pending(System.currentTimeMillis()); if (type != null) { final var story = journal.open(type, System.currentTimeMillis(), mc.method_53462().name(), storyStats()); if (story != null) mc.method_1507(new AscyStoryScreen(AscendClient.get(), mc.field_1755, story)); } } catch (IOException ignored) {}
        // growAt starts the grow animation that appearance plays over 1.2 s.
        if (state.stage() > lastStage) { lastStage = state.stage(); growAt = currentTime; react("stufe_aufgestiegen"); }
        // Any open screen counts as activity and clears AFK.
        if (mc.field_1724 == null) return; if (mc.field_1755 != null) { stillSince = currentTime; afk = false; }
        // Danger means another living, visible player that is not method_5722-related to the
        // player and whose method_5858 value is below 36. alpha moves 20% of the way to its target
        // each tick, for example 1 to 0.844 to 0.719 toward 0.22.
        final var danger = mc.field_1687.method_18456().stream().anyMatch(player -> player != mc.field_1724 && player.method_5805() && !player.method_5767() && !mc.field_1724.method_5722(player) && player.method_5858(mc.field_1724) < 36); alpha += ((danger ? 0.22f : 1) - alpha) * 0.2f;
        // Movement above 0.05 in summed X and Z distance resets the idle timer. Leaving AFK shows
        // expression 0 for 1 ms to replace the AFK face.
        if (Math.abs(mc.field_1724.method_23317() - lastX) + Math.abs(mc.field_1724.method_23321() - lastZ) > 0.05) { lastX = mc.field_1724.method_23317(); lastZ = mc.field_1724.method_23321(); stillSince = currentTime; if (afk) { afk = false; reactions.show(0, 1, currentTime); } }
        else if (!afk && currentTime - stillSince >= 60_000) { afk = true; react("afk"); reactions.show(5, 600_000, currentTime); }
    }
    /**
     * Drops a trailing port, so "mc.hypixel.net:25565" becomes "mc.hypixel.net" and matches as a
     * subdomain. It is false whenever method_1496 is true or there is no server entry.
     */
    private static boolean hypixel(class_310 mc) { if (mc.method_1496() || mc.method_1558() == null) return false; final var address = mc.method_1558().field_3761.toLowerCase(Locale.ROOT).replaceAll(":\\d+$", ""); return address.equals("hypixel.net") || address.endsWith(".hypixel.net"); }
    /**
     * Ignored while evidence is active, so a repeated start does not reset the counters. An empty
     * map falls back to the map read from the sidebar or locraw.
     */
    public void roundStarted(long startedAt, String map) { if (evidence.active()) return; final var mc = class_310.method_1551(); final var client = AscendClient.get(); world = mc.field_1687; evidence.start(hypixel(mc), now(), inventory(mc), map.isEmpty() ? waitingMap : map); observedDeaths = client.bedwars().deaths(); wasSpectator = mc.field_1724.method_7325(); roundAt = now(); roundStarted = startedAt;
        /* Besitzer zu Rundenbeginn festhalten; eine ungültige Angabe gilt als kein Besitzer. */
        try { roundOwner = client.friends().privateOwner(); } catch (RuntimeException invalid) { roundOwner = ""; }
        // Kill and death counters are recorded so that completed can take this round's share.
        // Progression tracking starts only for rounds that have an owner.
        roundKills = client.bedwars().kills(); roundDeaths = client.bedwars().deaths(); firstBed = -1; bedLost = false; if (!roundOwner.isEmpty()) client.progression().start(roundStarted); }
    /**
     * Adds up the stack counts of four item types across slots 0 to 35. Each result index matches
     * the items array, and all four are 0 when field_1724 is null.
     */
    private static int[] inventory(class_310 mc) { final var result = new int[4]; if (mc.field_1724 == null) return result; final var items = new class_1792[]{class_1802.field_8620, class_1802.field_8695, class_1802.field_8477, class_1802.field_8687}; for (var slot = 0; slot < 36; slot++) { final var stack = mc.field_1724.method_31548().method_5438(slot); for (var item = 0; item < 4; item++) if (stack.method_31574(items[item])) result[item] += stack.method_7947(); } return result; }
    /**
     * Totals are written as whole-number strings and default to "0". map_count is the number of
     * seenMaps entries, and the returned map is immutable.
     */
    public Map<String, String> storyStats() { final var history = daily.history(); final var totals = JsonStore.object(history, "modernTotals"); final var values = new LinkedHashMap<String, String>(); for (var key : List.of("beds_saved", "finals", "voids", "beds_broken")) values.put(key, String.valueOf((long) JsonStore.number(totals, key, 0))); values.put("feeds", String.valueOf((long) JsonStore.number(state.snapshot(), "fed", 0))); values.put("map_count", String.valueOf(JsonStore.object(history, "seenMaps").size())); return Map.copyOf(values); }
    /**
     * Returns false when the probe does not accept the chat line, so the caller can keep handling
     * that message.
     */
    public boolean location(String chatMessage) { if (!mapProbe.accept(chatMessage, now())) return false; waitingMap = mapProbe.map(); evidence.map(waitingMap); return true; }
    /**
     * Kills and deaths are the counter differences clamped at 0, so a start of 9 and an end of 12
     * kills gives 3. The owner is kept only when evidenceSnapshot.complete() is empty; otherwise
     * the round is stored without an owner and progression evidence is reset. If an IOException
     * propagates, evidence is not reset.
     */
    public void completed(String receipt, boolean won, int beds, int finals) throws IOException { final var client = AscendClient.get(); final var evidenceSnapshot = evidence.snapshot(client.preferences().palette.get()); final var round = new AscyDaily.Round(won, Math.max(0, client.bedwars().kills() - roundKills), Math.max(0, client.bedwars().deaths() - roundDeaths), beds, finals, (int) Math.max(0L, (now() - roundAt) / 1000), firstBed, bedLost); final var completedOwner = evidenceSnapshot.complete().isEmpty() ? "" : roundOwner; if (!completedOwner.isEmpty()) client.progression().completed(receipt, completedOwner, roundStarted, round, evidenceSnapshot.map()); else client.progression().evidence.reset(); daily.round(receipt, round, evidenceSnapshot, roundStarted, completedOwner); if (!completedOwner.isEmpty() && completedOwner.equals(client.progression().owner())) client.events().round(receipt, round, evidenceSnapshot); client.friends().savePrivateRounds(); evidence.reset(); }
    public void close() { weather.close(); }
    public void shared(BiConsumer<Integer, Integer> sender) { shared = sender; }
    /**
     * The equipped line reward is passed to the chatter only if it is unlocked, otherwise an empty
     * string is passed.
     */
    public void tick(boolean bedwars) { if (!isEnabled()) return; final var data = state.progress(); final var lineReward = AscyProgress.find(data.equipped("line")); chatter.tick(System.nanoTime(), bedwars, lines.on(), pauseHint.on(), data.unlocked(lineReward) ? data.line(lineReward, false) : ""); }
    public String line() {
        if (!isEnabled()) return "";
        // A pending reaction bubble takes precedence over chatter. With lines off, only
        // chatter.text can supply text.
        final var reaction = lines.on() ? reactions.bubble(now()) : "";
        return reaction.isEmpty() ? chatter.text(System.nanoTime(), lines.on(), pauseHint.on()) : reaction;
    }
    /**
     * Only expressions 0 to 22 are accepted. Anything else is dropped and not shared.
     */
    public void show(int expression, int duration) { if (expression < 0 || expression > 22) return; reactions.show(expression, duration, now()); shared.accept(expression, duration); }
    /**
     * Returns false without a reaction when the state refuses the feed. report can still throw
     * after the state has changed.
     */
    public boolean feed(int type) throws IOException { if (!state.feed(type)) return false; react("gefuettert"); show(2, 2_500); report(); return true; }
    public boolean pet() throws IOException { if (!state.pet()) return false; react("gestreichelt"); show(1, 2_000); report(); return true; }
    /**
     * Pushes five counters to the reward store, each read from the state snapshot with 0 as the
     * default.
     */
    public void report() throws IOException { final var snapshot = state.snapshot(); rewards.report("ascy_fed", JsonStore.number(snapshot, "fed", 0)); rewards.report("ascy_pets", JsonStore.number(snapshot, "pets", 0)); rewards.report("ascy_food_types", JsonStore.object(snapshot, "types").size()); rewards.report("ascy_fed_streak_days", JsonStore.number(snapshot, "fedStreak", 0)); rewards.report("ascy_stage", state.stage()); }

    public AscyAppearance appearance(boolean inWorld, boolean round) {
        // The in-world checks come first: the pet is hidden when the shop has a companion, when
        // the in-game mode is "Aus", or when it is "Nur Lobby" during a round. Menu rendering
        // ignores the in-game mode.
        if (!isEnabled()) return null; else if (inWorld && AscendClient.get() != null && AscendClient.get().shop() != null && AscendClient.get().shop().hasCompanion()) return null; else if (inWorld && ingame.index() == 0) return null; else if (inWorld && ingame.index() == 1 && round) return null;
        final var equipped = new LinkedHashMap<String, String>(); for (var slot : List.of("ascy_hut", "ascy_ring", "ascy_mond", "ascy_antenne", "ascy_skin", "ascy_spur")) equipped.put(slot, rewards.active(slot));
        final var progress = state.progress(); final var ring = style(progress, "ring"); final var hat = style(progress, "hat"); var trail = style(progress, "trail"); final var snapshot = state.snapshot(); JsonStore.object(snapshot, "acc");
        // Maps accessory names to renderer indices, with unknown names giving 0.
        final var head = switch (state.accessory("kopf")) { case "hexenhut" -> 1; case "muetze" -> 2; case "sonnenbrille" -> 3; case "wintermuetze" -> 4; default -> 0; };
        final var moon = switch (state.accessory("mond")) { case "kuerbismond" -> 1; case "schneeballmond" -> 2; case "wasserballmond" -> 3; default -> 0; };
        final var ringSkin = switch (state.accessory("ring")) { case "ring_halloween" -> 1; case "morsering" -> 2; default -> 0; };
        // An unlocked trail style from progress wins. The sternenspur accessory is only a fallback
        // that gives 1.
        if (trail == 0 && state.accessory("spur").equals("sternenspur")) trail = 1;
        final var reduced = AscendClient.get() != null && AscendClient.get().preferences().reducedMotion.on();
        final var pose = reactions.pose(now(), !reduced);
        // Live weather is only used outside the world, and a null step turns all weather inputs
        // off.
        final var step = inWorld ? null : weather.conditions(weatherOn.on());
        // The grow factor rises from 0 to 1 over 1200 ms after a stage-up, for example 0.5 after
        // 600 ms. A growAt of 0 means no growth has happened, so the factor is 1.
        final var dynamic = new AscyDynamics(pose.previous(),
                pose.blend(), pose.spin(), pose.yaw(), inWorld ? alpha : 1f,
                growAt == 0 ? 1 : Math.min(1f, (now() - growAt) / 1_200f), step == null ? 0 : step.category(), step != null && step.warm(),
                step != null && !step.day(), journal.cosmos(), journal.old(System.currentTimeMillis(), young.on()), journal.friday(LocalDate.now()), false, pose.red(), pose.petGlow());
        // Stars are capped at 12, and both theme colours are masked to RGB, dropping the alpha
        // byte.
        return new AscyAppearance(state.stage(), state.path(), head, moon, ringSkin, ring, hat, trail, Math.min(12, AscyProgress.stars(progress.highestLevel())), equipped, pose.expression(),
                state.hunger(), state.mood(), !reduced, MenuTheme.acc & 0xFFFFFF, MenuTheme.acc2 & 0xFFFFFF, dynamic);
    }
    /**
     * Returns 0 when the equipped reward for the slot is not unlocked.
     */
    private static int style(AscyProgress progress, String slot) { final var reward = AscyProgress.find(progress.equipped(slot)); return progress.unlocked(reward) ? reward.style : 0; }
}
