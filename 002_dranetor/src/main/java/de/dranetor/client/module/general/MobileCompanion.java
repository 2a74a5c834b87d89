/*
 * Keeps a per-player JSON file that mirrors data from a mobile companion and sends the client's
 * own progress back. add writes recent own rounds, ranked progress, bingo, Ascy state and theme
 * into an outgoing body; received handles the response by tracking the linked account, applying
 * food grants, removing color codes from notes and storing the mirror. The cached object reloads
 * whenever the player UUID changes, and the mirror is read only while the feature is on, an
 * account is linked and the stored owner matches the current UUID and server. A tick checks the
 * mirrored goal plan once a second and celebrates it once.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.ascy.AscyPath;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.ascy.AscyWidget;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.ClientModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Privaten Handy-Spiegel sammeln und Notizen lokal anzeigen. */
public final class MobileCompanion {
    private static final MobileCompanion INSTANCE = new MobileCompanion();
    private static JsonObject local;
    private static String uuid = "";
    /**
     * Account named by the last response; cleared on every reload, so the mirror stays inactive
     * until a response names one again.
     */
    private static String linked = "";
    private static boolean registered;
    /**
     * False while the device id is freshly generated and unsaved; add then sends an empty device.
     */
    private static boolean devicePersisted;
    private static long checked;

    private MobileCompanion() { }
    /**
     * Registers the tick handler at most once.
     */
    public static void init() { if (!registered) { registered = true; SafeEvents.register(INSTANCE); } }

    private static String currentUuid() { return FriendsOnline.myUuid(Minecraft.func_71410_x()); }
    private static String owner() { return currentUuid() + "@" + FriendsOnline.SERVER.get().trim(); }
    /**
     * Returns the cache for the current UUID, or loads handy-<uuid>.json, where a missing or
     * unparsable file gives an empty object. A device id that is not 32 lowercase hex digits is
     * replaced by a random UUID without hyphens, which stays unsaved until save runs.
     */
    private static JsonObject data() {
        String current = currentUuid();
        if (local != null && current.equals(uuid)) return local;
        uuid = current; linked = "";
        try {
            File dataFile = ClientConfig.dataFile("handy-" + uuid + ".json");
            local = dataFile.isFile() ? new JsonParser().parse(JsonFiles.read(dataFile)).getAsJsonObject()
                    : new JsonObject();
        } catch (Exception e) { local = new JsonObject(); }
        devicePersisted = local.has("device") && text(local, "device").matches("[a-f0-9]{32}");
        if (!devicePersisted) local.addProperty("device", UUID.randomUUID().toString().replace("-", ""));
        return local;
    }
    private static void save() {
        try {
            JsonFiles.writeAtomic(ClientConfig.dataFile("handy-" + uuid + ".json"), data().toString());
            devicePersisted = true;
        } catch (Exception e) { BwLog.LOG.warn("Private Handy-Daten nicht gespeichert", e); }
    }
    /**
     * Missing or mistyped keys read as 0 or empty instead of throwing.
     */
    private static long number(JsonObject o, String key) { try { return o.get(key).getAsLong(); } catch (Exception e) { return 0; } }
    private static String text(JsonObject o, String key) { try { return o.get(key).getAsString(); } catch (Exception e) { return ""; } }
    /**
     * Missing or non-object values give a fresh, detached empty object.
     */
    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }
    private static boolean active() {
        return FriendsOnline.MOBILE.on() && !linked.isEmpty() && owner().equals(text(data(), "owner"));
    }

    /**
     * Whether the feature is on is always sent; the rest only while active.
     */
    public static void add(JsonObject body) {
        body.addProperty("mobileEnabled", FriendsOnline.MOBILE.on());
        if (!active()) return;
        JsonObject payload = new JsonObject();
        JsonObject mirror = object(data(), "mirror");
        payload.addProperty("device", devicePersisted ? text(data(), "device") : "");
        payload.addProperty("foodAck", text(data(), "foodAck"));
        long oldest = number(mirror, "oldest"), newest = number(mirror, "newest");
        // Erst neue Runden lückenlos nachreichen; danach alte Lücken je Lauf schrittweise heilen.
        List<RoundArchive.Entry> own = new ArrayList<>();
        // Candidates are rounds from the last 90 days, neither simulated nor shared by someone
        // else, sorted newest first.
        long limit = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000;
        for (RoundArchive.Entry r : RoundArchive.list()) if (!r.sim && r.sharedBy.isEmpty() && r.id >= limit) own.add(r);
        own.sort((a, b) -> Long.compare(b.id, a.id));
        Set<Long> taken = new HashSet<>();
        List<RoundArchive.Entry> batch = new ArrayList<>();
        // At most 60 rounds: those newer than the newest mirrored id, then those older than the
        // oldest mirrored one, or all of them when nothing is mirrored yet.
        for (RoundArchive.Entry r : own) if (r.id > newest && batch.size() < 60) { batch.add(r); taken.add(r.id); }
        for (RoundArchive.Entry r : own) if ((oldest == 0 || r.id < oldest) && batch.size() < 60 && taken.add(r.id)) batch.add(r);
        // While space remains, the three newest rounds are added again if not already taken.
        for (int i = 0; i < Math.min(3, own.size()) && batch.size() < 60; i++) {
            RoundArchive.Entry r = own.get(i); if (taken.add(r.id)) batch.add(r);
        }
        // Ranked games of every season are indexed by id so each round can carry its rating and
        // change.
        Map<Long, Ranked.Game> games = new HashMap<>();
        Ranked.State rank = Ranked.get();
        if (rank != null) {
            for (Ranked.Season s : rank.seasons) for (Ranked.Game g : s.games) games.put(g.id, g);
            if (!rank.seasons.isEmpty()) payload.addProperty("seasonStart", rank.current().begins());
        }
        JsonArray rounds = new JsonArray();
        for (RoundArchive.Entry r : batch) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id); o.addProperty("won", r.won); o.addProperty("seconds", r.durationSec);
            o.addProperty("kills", r.kills); o.addProperty("deaths", r.deaths);
            o.addProperty("beds", r.beds); o.addProperty("finals", r.finals); o.addProperty("map", r.map);
            Ranked.Game g = games.get(r.id);
            if (g != null) { o.addProperty("rp", g.after); o.addProperty("delta", g.delta); }
            rounds.add(o);
        }
        payload.add("rounds", rounds);
        if (rank != null && !rank.seasons.isEmpty()) {
            JsonObject discord = new JsonObject();
            discord.addProperty("season", rank.current().number);
            if (rank.placed()) discord.addProperty("rp", rank.rating);
            // With no estimate the wins and next fields are left out.
            int[] estimate = Ranked.winsToTier(rank);
            if (estimate != null) { discord.addProperty("wins", estimate[0]); discord.addProperty("next", estimate[1]); }
            payload.add("discordRank", discord);
        }
        payload.add("bingo", BingoProgress.mirror());
        JsonObject ascy = new JsonObject();
        ascy.addProperty("stage", AscyState.stage());
        ascy.addProperty("path", AscyPath.current());
        ascy.addProperty("level", AscyState.level());
        ascy.addProperty("hunger", AscyState.hunger());
        ascy.addProperty("mood", AscyState.mood());
        ascy.addProperty("iron", AscyState.food(0));
        ascy.addProperty("gold", AscyState.food(1));
        ascy.addProperty("diamond", AscyState.food(2));
        ascy.addProperty("emerald", AscyState.food(3));
        payload.add("ascy", ascy);
        // Accent color as six hex digits, so 0xff61d6ec becomes 61d6ec, followed by "|" and the
        // menu theme setting.
        payload.addProperty("theme", String.format(Locale.ROOT, "%06x", MenuTheme.acc & 0xFFFFFF)
                + "|" + ClientModule.MENU_THEME.get());
        body.add("mobile", payload);
    }

    /**
     * A change of linked account, including the first response naming one after a reload, drops
     * the old mirror and food acknowledgement and stamps the current owner before anything else.
     */
    public static void received(JsonObject response) {
        JsonObject d = data(); String account = text(response, "account");
        if (!account.equals(linked)) { linked = account; d.remove("mirror"); d.remove("foodAck");
            d.addProperty("owner", owner()); save(); }
        if (!FriendsOnline.MOBILE.on() || linked.isEmpty()) return;
        JsonObject mobile = object(response, "companion");
        // Nothing more is applied unless the companion object has enabled set to true.
        if (!mobile.has("enabled") || !mobile.get("enabled").getAsBoolean()) return;
        JsonObject food = object(mobile, "grant"); String foodId = text(food, "id");
        int foodAmount = (int) number(food, "count");
        // A grant is acknowledged when acceptMobileFood returns zero or more, so its id goes back
        // in the next add; a toast shows only when something was applied.
        if (!foodId.isEmpty()) {
            int applied = AscyState.acceptMobileFood(foodId, foodAmount);
            if (applied >= 0) d.addProperty("foodAck", foodId);
            if (applied > 0) ToastHud.notice(Lang.tr("Futter-Paket abgeholt: ", "Food package collected: ")
                    + applied + Lang.tr(" Eisen", " iron"), 0xffd8dce2);
        }
        JsonObject notes = object(mobile, "notes");
        // Farbcodes aus den Notizen entfernen, bevor der Spiegel gespeichert wird.
        for (Map.Entry<String, JsonElement> entry : notes.entrySet())
            if (entry.getValue().isJsonObject()) { JsonObject n = entry.getValue().getAsJsonObject();
                n.addProperty("text", text(n, "text").replaceAll("§.", "")); }
        // The whole companion object replaces the stored mirror.
        d.add("mirror", mobile); save();
        JsonObject plan = object(mobile, "plan"); long created = number(plan, "created");
        // Each plan is announced once, keyed by its created time.
        if (created > 0 && created != number(d, "announced")) {
            d.addProperty("announced", created); save();
            ToastHud.notice(Lang.tr("Dein Ziel: ", "Your goal: ") + number(plan, "target")
                    + ("wins".equals(text(plan, "kind"))
                    ? Lang.tr(" Siege", " wins") : Lang.tr(" Minuten Rundenzeit", " minutes in games")), 0xff61d6ec);
        }
    }

    /**
     * Text of the note stored under the round id, or empty when inactive or absent.
     */
    public static String note(long round) {
        if (!active()) return "";
        JsonObject notes = object(object(data(), "mirror"), "notes");
        JsonObject n = object(notes, String.valueOf(round));
        return text(n, "text");
    }

    /** Prüfen, ob zur Runde eine Sprachnotiz vorliegt. */
    public static boolean voice(long round) {
        return active() && object(object(object(data(), "mirror"), "notes"), String.valueOf(round)).has("mime");
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !FriendsOnline.MOBILE.on()
                || System.currentTimeMillis() - checked < 1000L) return;
        // checked is set before the active test, so even an inactive mirror is checked at most
        // once a second.
        checked = System.currentTimeMillis(); if (!active()) return;
        JsonObject d = data(); JsonObject plan = object(object(d, "mirror"), "plan");
        long created = number(plan, "created"), target = number(plan, "target");
        // Skips when there is no plan or it was already celebrated.
        if (created <= 0 || target <= 0 || created == number(d, "celebrated")) return;
        List<long[]> rounds = new ArrayList<>();
        // A round counts if it ended at or after the plan's creation, taking its id as start time
        // in milliseconds; each row holds id, seconds and won as 1 or 0.
        for (RoundArchive.Entry r : RoundArchive.list())
            // Simulationen und geteilte Runden zählen nicht zum eigenen Ziel.
            if (!r.sim && r.sharedBy.isEmpty() && r.id + Math.max(0, r.durationSec) * 1000L >= created)
                rounds.add(new long[] { r.id, r.durationSec, r.won ? 1 : 0 });
        long progress = MobileGoal.progress(text(plan, "kind"), created, rounds,
                BedwarsModules.RoundStats.get().start, checked, Ranked.roundRunning());
        // The plan is marked and saved before the toast, so each plan is celebrated only once.
        if (progress >= target) {
            d.addProperty("celebrated", created); save();
            String line = Lang.tr("Ziel geschafft, gönn dir eine Pause!", "Goal reached, enjoy a break!");
            ToastHud.notice(line, 0xff61d6ec); AscyWidget.MENU.brain.say(line, 5000);
        }
    }
}
