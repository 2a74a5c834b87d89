/*
 * Connects BingoLedger to the running client. It loads the signed-in account's ledger from
 * bingo/<id>.json, keeps the current week's card, and marks tasks from finished rounds, chat, item
 * use and time spent in the training world. The Forge event handlers delegate to static
 * synchronized methods, so they share one class lock with the public getters. Almost every entry
 * point first goes through load(), which swaps state when the account changes, and current(),
 * which rolls over to a new card at the week boundary. Changes set dirty, and save() writes them
 * either at once or through the debounce in the tick handler.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.rivalen.util.Tab;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.entity.player.PlayerUseItemEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Account and world integration for completed Bingo challenges.
 * <p>
 * Progress is only recorded on Hypixel outside of replays and singleplayer. Every ledger is
 * stored per account UUID, so saved progress does not leak into another Minecraft account.
 */
public final class BingoProgress {

    /**
     * Matches a whole chat line made of optional bracketed prefixes of up to 24 characters, a name
     * of 1 to 16 letters, digits or underscores, a colon, and gg with an optional . or !, ignoring
     * case; "[A] Abc_1: GG!" captures Abc_1.
     */
    private static final Pattern GG = Pattern.compile("^(?:\\[[^\\]]{1,24}\\]\\s*)*([A-Za-z0-9_]{1,16}):\\s*gg[.!]?$",
                                                     Pattern.CASE_INSENSITIVE);
    /**
     * loadedId is the 32-digit hex account id whose ledger is in memory; loadedSession is the
     * session object seen when that id was checked, compared by identity.
     */
    private static String loadedId;
    private static Object loadedSession;
    private static File file;
    private static BingoLedger ledger;
    private static BingoLedger.Card current;
    private static final Set<String> themes = new LinkedHashSet<>();
    private static boolean dirty;
    /**
     * flushAt is the earliest time the tick handler may save again; lastTrainingTick is when
     * training time last grew.
     */
    private static long flushAt;
    /**
     * The time the last counted round ended, which opens a 30-second window for the gg task; the
     * starting value 0 keeps the window shut.
     */
    private static long lastEnded;
    private static long lastTrainingTick;
    /**
     * Identifies the round that apples counts for, compared by identity.
     */
    private static AiCoach.RoundLog foodRound;
    private static int apples;
    /**
     * Client ticks since the last training second; reset on a new card and whenever training
     * pauses.
     */
    private static int trainingTicks;

    private BingoProgress() {
    }

    public static void init() {
        SafeEvents.register(new BingoProgress());
    }

    private static boolean load() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || ClientConfig.dir() == null) return false;
        final Object session = mc.func_110432_I();
        // The same session object means nothing changed, so the earlier result is reused without
        // retrying, and a failed load keeps returning false.
        if (session == loadedSession) return ledger != null;
        final String id = FriendsOnline.myUuid(mc);
        // Only a 32-digit lowercase hex id is accepted, which current() later splits into the two
        // UUID halves.
        if (!id.matches("[a-f0-9]{32}")) return false;
        // A new session for the same account keeps the loaded ledger and only records the session.
        if (id.equals(loadedId)) {
            loadedSession = session;
            return ledger != null;
        }
        // Unsaved progress of the previous account must be written first; if that fails, the
        // switch is abandoned and the old ledger stays loaded.
        if (dirty && !save()) return false;
        loadedId = id;
        loadedSession = session;
        file = ClientConfig.dataFile("bingo/" + id + ".json");
        // Per-account state is cleared so that counters and the cached card of one account never
        // carry over to another.
        current = null;
        themes.clear();
        foodRound = null;
        trainingTicks = 0;
        apples = 0;
        lastTrainingTick = 0L;
        lastEnded = 0L;
        try {
            if (!file.isFile()) {
                // No file yet means a fresh empty ledger, which is written only once something
                // sets dirty.
                ledger = new BingoLedger();
                return true;
            }
            // Files above 1 MiB are refused before parsing; this and any parse or validation error
            // leave ledger null.
            if (file.length() > 1024 * 1024L) throw new IOException("Bingo storage limit");
            final JsonObject json = new JsonParser()
                    .parse(JsonFiles.read(file)).getAsJsonObject();
            ledger = BingoLedger.read(json.getAsJsonArray("cards"));
            for (final JsonElement value: json.getAsJsonArray("themes"))
                themes.add(value.getAsString());
            return true;
        } catch (final Exception e) {
            ledger = null;
            BwLog.LOG.warn("Bingo-Verlauf nicht geladen", e);
            return false;
        }
    }

    private static boolean save() {
        // A clean or unloaded ledger needs no write and counts as success.
        if (!dirty || ledger == null) return true;
        try {
            final JsonObject json = new JsonObject();
            // Every card is stored with its training seconds, unlike the 52 cards that mirror()
            // returns.
            json.add("cards", ledger.json(Integer.MAX_VALUE, true));
            final JsonArray history = new JsonArray();
            for (final String theme: themes) history.add(new JsonPrimitive(theme));
            json.add("themes", history);
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                throw new IOException("Could not create Bingo directory");
            JsonFiles.writeAtomic(file, json.toString());
            // dirty is cleared only after the atomic write succeeds, so a failed save is retried
            // by later calls.
            dirty = false;
            return true;
        } catch (final IOException e) {
            BwLog.LOG.warn("Bingo-Verlauf nicht gespeichert", e);
            return false;
        }
    }

    /**
     * Returns null when no ledger is loaded; otherwise fetches or draws the card for the
     * Monday-based week of now in the system time zone.
     */
    private static BingoLedger.Card current(final long now) {
        if (!load()) return null;
        final LocalDate week = BingoLedger.week(now, ZoneId.systemDefault());
        if (current == null || !week.equals(current.week)) {
            // Each 16-digit hex half of loadedId becomes one UUID half, parsed as unsigned because
            // its top bit may be set.
            final UUID account = new UUID(Long.parseUnsignedLong(loadedId.substring(0, 16), 16),
                                          Long.parseUnsignedLong(loadedId.substring(16), 16));
            current = ledger.card(account, week);
            trainingTicks = 0;
            // A freshly drawn card is saved immediately, so the week's card is on disk before any
            // progress is made.
            dirty = true;
            save();
        }
        return current;
    }

    public static synchronized BingoLedger.Card card() {
        return current(System.currentTimeMillis());
    }

    public static synchronized List<BingoLedger.Card> history() {
        // Calls current() first so that the running week's card is part of the history.
        return current(System.currentTimeMillis()) == null ? Collections.<BingoLedger.Card>emptyList() :
                ledger.history();
    }

    public static synchronized int stickers() {
        return load() ? ledger.stickers() : 0;
    }

    public static synchronized int goldenStickers() {
        return load() ? ledger.goldenStickers() : 0;
    }

    public static String hubLine() {
        final BingoLedger.Card card = card();
        return card == null ? Lang.tr("Deine Wochenkarte", "Your weekly card") :
                card.completed() + "/9 " + Lang.tr("Aufgaben erledigt", "tasks complete");
    }

    public static synchronized void mark(final String id) {
        final BingoLedger.Card card = current(System.currentTimeMillis());
        if (card != null && card.mark(id)) {
            dirty = true;
            save();
        }
    }

    public static synchronized void theme(final String previous, final String next) {
        if (previous.equals(next) || !load()) return;
        themes.add(previous);
        // previous is recorded quietly, and only a next theme not seen before counts; dirty is set
        // so the theme list is saved even when the theme task is absent or already done.
        if (!themes.add(next)) return;
        dirty = true;
        mark("theme");
        save();
    }

    static synchronized JsonObject mirror() {
        final JsonObject result = new JsonObject();
        // An empty object means no ledger; otherwise the newest 52 cards are mirrored without
        // training seconds.
        if (current(System.currentTimeMillis()) == null) return result;
        result.addProperty("current", current.week.toString());
        result.addProperty("stickers", ledger.stickers());
        result.addProperty("gold", ledger.goldenStickers());
        result.add("cards", ledger.json(52, false));
        return result;
    }

    private static boolean hypixel(final Minecraft mc) {
        return mc.field_71439_g != null && !mc.func_71356_B() && !EchtReplayPlayer.playing() &&
                ServerGuard.isHypixel();
    }

    /** Evaluates a finished round; simulated or aborted rounds are ignored. */
    static synchronized void round(final AiCoach.RoundLog result) {
        final Minecraft mc = Minecraft.func_71410_x();
        final long now = System.currentTimeMillis();
        // Simulated, abrupt and non-qualifying rounds return before current(), so they also do not
        // open the gg window.
        if (result.sim || result.abrupt || !hypixel(mc)) return;
        final BingoLedger.Card card = current(now);
        if (card == null) return;
        // lastEnded is set before the week check, so gg still counts after a round that started in
        // the previous week.
        lastEnded = now;
        // A round that started before this week's Monday, such as one begun late on Sunday and
        // finished after midnight, marks nothing on the new card.
        if (!card.week.equals(BingoLedger.week(result.startMillis(), ZoneId.systemDefault()))) return;
        boolean friend = false;
        for (final String name: result.mates)
            if (FriendsOnline.confirmedFriend(name)) {
                friend = true;
                break;
            }
        // collected[3] is the count that Card.round compares with 5.
        if (card.round(result.kills, result.beds, result.collected[3], result.won, result.durationSec, friend)) {
            dirty = true;
            save();
        }
    }

    static boolean ownGg(final String line, final String own, final String visibleName) {
        // Null lines and lines over 160 characters are rejected before the regex runs.
        if (line == null || line.length() > 160) return false;
        final Matcher m = GG.matcher(line.trim());
        // The captured name may match either the player's own name or the name Tab.selfName
        // returns, ignoring case.
        return m.matches() && (m.group(1).equalsIgnoreCase(own) || m.group(1).equalsIgnoreCase(visibleName));
    }

    @SubscribeEvent
    public void chat(final ClientChatReceivedEvent event) {
        chatLocked(event);
    }

    private static synchronized void chatLocked(final ClientChatReceivedEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        final long now = System.currentTimeMillis();
        if (event.type == 2 || event.message == null || !hypixel(mc) || !load()) return;
        // Only chat within 30 seconds after lastEnded counts; a negative difference, from a clock
        // that moved back, is rejected too.
        if (now - lastEnded < 0 || now - lastEnded > 30_000) return;
        if (ownGg(event.message.func_150260_c(), mc.field_71439_g.func_70005_c_(), Tab.selfName(mc)))
            mark("gg");
    }

    @SubscribeEvent
    public void consume(final PlayerUseItemEvent.Finish event) {
        consumeLocked(event);
    }

    private static synchronized void consumeLocked(final PlayerUseItemEvent.Finish event) {
        final Minecraft mc = Minecraft.func_71410_x();
        final AiCoach.RoundLog round = AiCoach.currentRound();
        if (!hypixel(mc) || event.entityPlayer != mc.field_71439_g || event.item == null ||
                round == null || round.sim || !Bedwars.inGame(mc) || !load()) return;
        // A different round object resets the apple count, so the threshold of three applies per
        // round.
        if (foodRound != round) {
            foodRound = round;
            apples = 0;
        }
        // The third and every later use of this item tries the mark; mark() ignores repeats once
        // the square is done.
        if (event.item.func_77973_b() == Items.field_151153_ao && ++apples >= 3) mark("goldapfel");
        if (event.item.func_77973_b() != Items.field_151068_bn) return;
        final List<PotionEffect> effects = Items.field_151068_bn.func_77832_l(event.item);
        // Potion effects are read from the consumed stack, and each matching effect id marks its
        // own task.
        if (effects == null) return;
        for (final PotionEffect effect: effects) {
            if (effect.func_76456_a() == Potion.field_76441_p.field_76415_H) mark("unsichtbar");
            if (effect.func_76456_a() == Potion.field_76430_j.field_76415_H) mark("sprungtrank");
        }
    }

    @SubscribeEvent
    public void tick(final TickEvent.ClientTickEvent event) {
        tickLocked(event);
    }

    private static synchronized void tickLocked(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.func_71410_x();
        final long now = System.currentTimeMillis();
        // Training time accrues only while the player exists, TrainingWorld is active and
        // func_147113_T is false; otherwise the partial tick count is dropped.
        if (mc.field_71439_g == null || !TrainingWorld.active() || mc.func_147113_T()) {
            trainingTicks = 0;
        } else if (++trainingTicks >= 20) {
            trainingTicks = 0;
            final BingoLedger.Card card = current(now);
            if (card != null && card.train(1)) {
                dirty = true;
                lastTrainingTick = now;
                // Reaching the 300-second cap saves at once instead of waiting for the debounce.
                if (card.training() == 300) save();
            }
        }
        // Debounced flush: while training keeps adding seconds, saving waits until 15 s past
        // flushAt; once additions stop for 1.5 s, it saves on the next tick after flushAt, and
        // each save pushes flushAt 5 s ahead.
        if (dirty && now >= flushAt && (now - lastTrainingTick > 1_500 || now - flushAt >= 15_000)) {
            save();
            flushAt = now + 5_000;
        }
    }
}
