/*
 * Keeps the client in touch with a configurable friends server. Every 45 seconds a client tick
 * builds a JSON heartbeat and a daemon thread posts it to /api/beat. The heartbeat carries the
 * account id, token, status line, friend names and optional stats. The worker parses the reply
 * into fresh maps that replace the volatile snapshots (friends, friendStats, friendCapes, clan).
 * Chat notices, invites and other per-account handlers run later through func_152344_a, and only
 * if the server setting and account still match. The busy flag stops onTick from starting a second
 * worker while one runs, and setting nextBeat to 0 forces the next tick to send. Every request
 * goes through post, which on a "wrong token" reply re-proves the account once through reclaim and
 * then retries.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.NotificationHistory;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.gui.FriendsCompareScreen;
import de.dranetor.client.gui.LeaderboardScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.TogetherScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** "Wer ist online" über einen Freunde-Server. Ein regelmäßiges POST teilt Status und
 *  Freundesliste mit und holt Online-Status und Einladungen zurück. Ohne eingetragene
 *  Server-Adresse wird nichts gesendet. */
public final class FriendsOnline extends Module {
    /**
     * Hidden backing flag for the module's on/off state; init binds the module toggle to it, and
     * the accessors below check it before exposing any server data.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Used as the setting's default and placeholder, as the value written by the one-time
     * migration in onTick, and as the fallback base for invite links.
     */
    public static final String DEFAULT_SERVER = "https://friends-server.example";

    /**
     * Every reader trims this value, and an empty result means the feature is off: onTick returns
     * before building a body and the buttons hide.
     */
    static final TextSetting SERVER = new TextSetting("server", "Freunde-Server", DEFAULT_SERVER)
            .maxLength(120).placeholder(DEFAULT_SERVER);
    // Einmalige Umstellung: ein leeres Server-Feld bekommt beim ersten Tick den Standard-Server.
    static final BoolSetting SERVER_MIGRATED = (BoolSetting) new BoolSetting("serverMigrated", "Server-Adresse umgestellt", false).hidden();
    /**
     * When off, myStatus reports the plain word "online" instead of the current activity.
     */
    static final BoolSetting SHARE = new BoolSetting("share", "Was ich mache mitteilen", true);
    static final BoolSetting NOTIFY = new BoolSetting("notify", "Melden, wenn Freunde online kommen", true);
    static final BoolSetting SHARE_STATS = new BoolSetting("shareStats", "Meine Werte zum Vergleich teilen", true);
    static final BoolSetting MOBILE = new BoolSetting("mobileSync", "Private Handy-App synchronisieren", false);
    /**
     * When on, each heartbeat also carries FriendsBoard.payload() under "rounds".
     */
    static final BoolSetting BOARD = new BoolSetting("board", "Runden für bestehende Dienste teilen", true);
    /** Wochen-Rangliste mit Freunden; die Wahl gilt pro Konto und wird nicht in der Konfiguration gespeichert. */
    public static final BoolSetting WEEKLY = (BoolSetting) new BoolSetting("weeklyOptIn",
            "Freiwillige Freundes-Rangliste", FriendsBoard::sharingForCurrentAccount,
            FriendsBoard::chooseForCurrentAccount).noSave();
    static final BoolSetting BOARD_VOICE = new BoolSetting("boardVoice", "Jarvis sagt Wochensieger an", true);
    static final TextSetting BOARD_SEEN = (TextSetting) new TextSetting("boardSeen", "Angesagte Woche", "").maxLength(12).hidden();
    static final TextSetting CHALLENGE_DONE = (TextSetting) new TextSetting("challengeDone", "Challenge gefeiert", "").maxLength(12).hidden();
    /** Vergleichswerte der Freunde aus der letzten Serverantwort. */
    private static volatile Map<String, JsonObject> friendStats = new LinkedHashMap<>();
    /**
     * Holds the 40-character token made by ensureToken; it is sent with every request and re-bound
     * to the account by reclaim.
     */
    static final TextSetting TOKEN = (TextSetting) new TextSetting("token", "Token", "").maxLength(64).hidden();
    /**
     * Name of the inviting player, set once by join; it is sent as "ref" until REF_DONE is set.
     */
    static final TextSetting REF = (TextSetting) new TextSetting("refBy", "Eingeladen von", "").maxLength(16).hidden();
    /**
     * Set when the server reports a known referrer or stops accepting referral reports; from then
     * on "ref" is no longer sent.
     */
    static final BoolSetting REF_DONE = (BoolSetting) new BoolSetting("refDone", "Einladung gemeldet", false).hidden();
    /**
     * Values follow one rule: a status text means online, "" means mutual friend but offline, and
     * null means the player has not added you back.
     */
    private static volatile Map<String, String> friends; // null = noch keine Serverantwort
    /**
     * The "server:uuid" pair the current friends map belongs to; it is written only inside the
     * client-thread task that applies a reply.
     */
    private static String friendOwner = "";

    /** Nur Spieler aus der letzten bestätigten Antwort dieses Servers für dieses Konto. */
    static boolean confirmedFriend(String name) {
        // Reads the volatile field once, so a reply swapped in by the worker cannot change the map
        // halfway through the scan.
        Map<String, String> snapshot = friends;
        // Returns false unless the module is on, the last beat did not fail with a network error,
        // and the stored map was fetched from the same server for the same account now in use.
        if (!ON.on() || offline || snapshot == null
                || !friendOwner.equals(SERVER.get().trim() + ":" + myUuid(Minecraft.func_71410_x()))) return false;
        // The name match ignores case, and null values are skipped, so only players who have also
        // listed this account count.
        for (Map.Entry<String, String> entry : snapshot.entrySet())
            if (entry.getValue() != null && entry.getKey().equalsIgnoreCase(name)) return true;
        return false;
    }
    /**
     * Previous online flag per friend name, used to detect offline-to-online changes; only
     * received reads and writes it, and names are never removed.
     */
    private static final Map<String, Boolean> WAS_ONLINE = new HashMap<>();
    /**
     * Empty after a successful beat; otherwise holds the last failure message, which the info box
     * shows and capes() uses to hide capes.
     */
    private static volatile String error = "";
    /**
     * Set true for any exception except IllegalStateException, so a server-side error or an
     * unreadable reply counts as reachable but failing.
     */
    private static volatile boolean offline; // Netzausfall statt Serverfehler?
    /** Eingetragener Server nicht erreichbar; ein leerer Host zählt nicht. */
    public static boolean serverOffline() { return offline && !SERVER.get().trim().isEmpty(); }
    /** UUID → Cape-ID der Freunde aus der letzten Antwort; gilt höchstens 90 s. */
    private static volatile Map<String, String> friendCapes = Collections.emptyMap();
    /**
     * Time of the last successful beat; after 90 s without one, capes() hides the map even if no
     * error was recorded.
     */
    private static volatile long capeBeat;
    /**
     * Returns the empty map whenever the module is off, the last beat failed, or the data is 90 s
     * or more old. For example, a reply at 10 000 ms is still served at 99 999 ms but not at 100
     * 000 ms.
     */
    static Map<String, String> capes() {
        return ON.on() && !offline && error.isEmpty()
                && System.currentTimeMillis() - capeBeat < 90_000 ? friendCapes : Collections.<String, String>emptyMap();
    }
    /**
     * Wall-clock millisecond time before which onTick sends nothing; refreshNow, join and the
     * debug helpers set it to 0 to force a beat on the next tick.
     */
    private static long nextBeat;
    /**
     * Set on the tick thread before a worker starts and cleared in that worker's finally block, so
     * a beat or withdrawal never overlaps another started by onTick.
     */
    private static volatile boolean busy;
    private static volatile int trophies;

    public FriendsOnline() {
        super("friendsonline", "Freunde online", "Wer gerade spielt und was er macht \u2013 mit eigenem Freunde-Server",
                Category.SOZIAL);
    }

    @Override
    public String icon() { return "star"; }

    @Override
    public void init() {
        // The module's enabled switch reads and writes ON, so every ON.on() check in this class
        // follows the toggle.
        bindEnabled(ON::get, ON::set);
        // The boxed info setting calls infoLines each time it is drawn, so it reflects the newest
        // reply or error.
        add(new InfoSetting("list", "Freunde", FriendsOnline::infoLines).boxed());
        add(SERVER.desc("Adresse des Freunde-Servers (Standard: die Ascend-Website)",
                "Leer = aus, es wird nichts gesendet"));
        add(SERVER_MIGRATED);
        add(SHARE.desc("Aus: Freunde sehen nur \"online\""));
        add(NOTIFY);
        add(MOBILE.desc("Eigene Runden, Ziele und Notizen mit dem verkn\u00fcpften Konto synchronisieren",
                "Diese Daten sind nicht \u00f6ffentlich"));
        MobileCompanion.init();
        MobileSocial.init();
        // Screens are opened through MenuOpener.openNextTick; this button and the others that need
        // the server hide while the address is empty.
        add(new ButtonSetting("leaderboard", "Wochen-Rangliste",
                () -> MenuOpener.openNextTick(new LeaderboardScreen(null)))
                .desc("Siege, Finals, Betten der Woche \u2013 du gegen deine Freunde")
                .visibleIf(() -> !SERVER.get().trim().isEmpty()));
        add(WEEKLY.desc("Teilt nur Wochenzahlen mit teilnehmenden gegenseitigen Freunden"));
        add(new InfoSetting("weeklyAwards", "Wochen-Abzeichen", FriendsBoard::awards).boxed());
        add(BOARD.desc("Rundendaten f\u00fcr bisherige Clan-, Turnier- und App-Funktionen"));
        add(BOARD_VOICE.desc("Montags: Wochensieger als Ansage, unterwegs: wenn du jemanden \u00fcberholst"));
        add(BOARD_SEEN);
        add(CHALLENGE_DONE);
        add(SHARE_STATS.desc("Runden, Siegquote, Finals, Rush- und R\u00fcstungszeit \u2013 sehen nur gegenseitige Freunde"));
        add(new ButtonSetting("compare", "Mit Freunden vergleichen",
                () -> MenuOpener.openNextTick(new FriendsCompareScreen(null)))
                .desc("Deine Werte neben denen deiner Freunde").visibleIf(() -> !SERVER.get().trim().isEmpty()));
        add(new ButtonSetting("together", "Zusammen st\u00e4rker",
                () -> MenuOpener.openNextTick(new TogetherScreen(null)))
                .desc("Mit wem du am besten spielst: Siegquote zusammen gegen ohne \u2013 aus deinen Runden"));
        // The invite text is picked by tr when the button is pressed, so it follows the language
        // in use at that moment.
        add(new ButtonSetting("inviteAll", "Online-Freunde einladen",
                () -> inviteAll(tr("Komm Bedwars spielen!", "Come play Bed Wars!")))
                .desc("Schickt eine kurze Einladung an alle Freunde, die gerade online sind")
                .visibleIf(() -> !SERVER.get().trim().isEmpty()));
        add(TOKEN);
        // The first supplier gives the live lines; the second gives fixed sample lines. The HUD
        // shows only when the module is on and at least one reply has arrived.
        addHud(new TextHud("friendsonline", "Freunde online", 0.01F, 0.55F, FriendsOnline::hudLines,
                () -> Arrays.asList("\u00a7lFreunde online \u00a782",
                        "\u00a7aBen \u00a78\u00b7 \u00a77Simulator", "\u00a7aLena \u00a78\u00b7 \u00a77Hypixel \u2013 Bedwars"),
                () -> ON.on() && friends != null, () -> -1, () -> true, () -> true));
        // Registers onTick for client tick events.
        SafeEvents.register(this);
    }

    /**
     * Picks the English or German text from Lang.english() at call time.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /** Eigene Vergleichswerte; null, solange weniger als 3 Runden erfasst sind. */
    public static JsonObject myStats() {
        // The stats fall back to null when no book exists, so callers must handle a missing
        // "stats" block.
        StatsBook.Book b = StatsBook.get();
        // With fewer than 3 rounds the beat carries neither "stats" nor "fav".
        if (b == null || b.all.rounds < 3) return null;
        JsonObject o = new JsonObject();
        o.addProperty("rounds", b.all.rounds);
        o.addProperty("win", b.all.winPct());
        // Rounds averages to two decimals: 1.2345 becomes 123.45, rounds to 123 and is divided
        // back to 1.23.
        o.addProperty("finals", Math.round(b.all.avg(b.all.finals) * 100.0) / 100.0);
        o.addProperty("kills", Math.round(b.all.avg(b.all.kills) * 100.0) / 100.0);
        o.addProperty("score", b.all.avgScore());
        double[] me = RivalPatterns.profile("ich");
        // "rush" and "armor" are ratios of profile entries, added only when the divisor is
        // positive, so an empty profile adds no key instead of dividing by zero.
        if (me != null && me[3] > 0.0) o.addProperty("rush", Math.round(me[2] / me[3]));
        if (me != null && me[7] > 0.0) o.addProperty("armor", Math.round(me[6] / me[7]));
        o.addProperty("lvl", Career.level()[0]);
        o.addProperty("badges", Career.obj("badges").entrySet().size());
        int[] md = TrainingDrills.medalCount();
        o.addProperty("gold", md[0]);
        o.addProperty("silver", md[1]);
        o.addProperty("bronze", md[2]);
        o.addProperty("streak", b.bestStreak);
        o.addProperty("rating", (int) Career.rating());
        // Ranked and RessourcenRegen add their own fields to the same object before it is
        // returned.
        Ranked.addStats(o);
        RessourcenRegen.addStats(o);
        return o;
    }

    /**
     * Returns the live snapshot reference; it is replaced wholesale on each successful beat and is
     * not copied here.
     */
    public static Map<String, JsonObject> friendStats() { return friendStats; }

    private static String mastersOwner = "";
    private static String mastersNotice = "";
    private static boolean mastersCape;

    /**
     * The cape flag counts only if it came from the server now configured and for the account now
     * in use; ON and offline are checked too.
     */
    static boolean mastersCape() {
        return ON.on() && !offline && mastersCape
                && mastersOwner.equals(serverAddress() + ":" + myUuid(Minecraft.func_71410_x()));
    }

    /** Masters-Cape und Saison-Einladung aus der Serverantwort; jede Einladung wird nur einmal gemeldet. */
    private static void masters(JsonObject response, String server, String owner) {
        // The owner is recorded before anything else, so a later server or account change
        // invalidates mastersCape() at once.
        mastersOwner = server + ":" + owner;
        // A missing "mastersCape" key clears the flag rather than keeping the old value.
        mastersCape = response.has("mastersCape") && response.get("mastersCape").getAsBoolean();
        if (!response.has("mastersNotice") || !response.get("mastersNotice").isJsonObject()) return;
        JsonObject notice = response.getAsJsonObject("mastersNotice");
        Minecraft mc = Minecraft.func_71410_x();
        // Without a season, with field_71439_g null or with an empty AscendWeb.base(), the notice
        // is skipped and not remembered, so a later reply can still show it.
        if (!notice.has("season") || mc.field_71439_g == null || AscendWeb.base().isEmpty()) return;
        int season = notice.get("season").getAsInt();
        // The id joins owner, season and deadline, so season 4 with deadline 123 for one owner is
        // shown once, while a new deadline or account shows it again.
        String id = mastersOwner + ":" + season + ":" + notice.get("deadline").getAsLong();
        // Only the latest id is remembered; a notice that differs from the previous one is shown
        // again.
        if (id.equals(mastersNotice)) return;
        mastersNotice = id;
        ChatComponentText message = new ChatComponentText("\u00a78\u00bb \u00a76Ascend Masters \u00a77\u00b7 \u00a7f"
                + tr("Einladung f\u00fcr Saison ", "Invitation for season ") + season + " \u00a7a\u00a7n"
                + tr("Ansehen", "View"));
        // Clicking the chat line opens the season page under AscendWeb.base().
        message.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL,
                AscendWeb.base() + "/masters/" + season));
        mc.field_71439_g.func_145747_a(message);
    }

    /**
     * Trophy count from the last reply that contained "trophies"; debugTrophies can overwrite it.
     */
    static int trophies() { return trophies; }
    // Clan als {tag, name, #rrggbb} oder null; nur zur Anzeige.
    private static volatile String[] clan;
    static String[] clan() { return clan; }
    /** Clan-Wappen als rohes JSON aus der Serverantwort. */
    private static volatile String clanCrest = "";
    private static volatile int refs, refWait;     // geworbene Freunde gezählt / spielen noch
    private static volatile boolean refOpen;       // nimmt der Server noch eine Einladungs-Meldung an?
    /** Ab 3 geworbenen Freunden gibt es das Wegbereiter-Cape, ab 10 golden. */
    public static final int REF_CAPE = 3;

    /**
     * The crest is hidden whenever no clan is set, even if a crest string remains from an earlier
     * reply.
     */
    public static String clanCrest() { return clan == null ? "" : clanCrest; }
    /** Anzeige "[TAG] Name"; leer ohne Clan. */
    public static String clanLabel() {
        // Local copy so the array cannot be replaced between the null check and the two reads.
        String[] c = clan;
        return c == null ? "" : "[" + c[0] + "] " + c[1];
    }
    /** Selbsttest: Clan samt Wappen setzen. */
    public static void debugClan(String tag, String name, String color, String crest) {
        // Replaces tag, name, colour and crest together, as a reply with a clan object would.
        clan = new String[]{tag, name, color};
        clanCrest = crest;
    }
    /** Selbsttest: Clan setzen oder löschen (tag null = kein Clan). */
    public static void debugClan(String tag, String name, String color) {
        clan = tag == null ? null : new String[]{tag, name, color};
    }
    /**
     * Counts every listed name, including offline and not-mutual friends; it is 0 before the first
     * reply.
     */
    public static int friendCount() { return friends == null ? 0 : friends.size(); }
    /**
     * Counts only entries with a non-empty status, meaning friends online right now.
     */
    public static int activeFriendCount() {
        Map<String, String> f = friends;
        if (f == null) return 0;
        int n = 0;
        for (String v : f.values()) if (v != null && !v.isEmpty()) n++;
        return n;
    }
    /**
     * Returns a new list in reply order each call, so callers may change it freely.
     */
    public static List<String> allFriendNames() {
        Map<String, String> f = friends;
        return f == null ? new ArrayList<String>() : new ArrayList<>(f.keySet());
    }
    /**
     * Takes at most max online names in reply order; a max of 0 or less gives an empty list.
     */
    public static List<String> activeFriendNames(int max) {
        List<String> out = new ArrayList<>();
        Map<String, String> f = friends;
        if (f == null) return out;
        for (Map.Entry<String, String> e : f.entrySet())
            if (e.getValue() != null && !e.getValue().isEmpty() && out.size() < max) out.add(e.getKey());
        return out;
    }
    /**
     * Number of referred friends the server counts, from the last reply that carried "refs";
     * inviteInfo and refNotice show it.
     */
    public static int refs() { return refs; }
    /** Selbsttest: Werbestand setzen. */
    public static void debugRefs(int n) { refs = n; }

    /**
     * Selftest helper that overwrites the trophy count directly.
     */
    public static void debugTrophies(int n) { trophies = n; }
    /** Selbsttest: Server und Freund setzen und sofort einen Beat auslösen. */
    public static void debugServer(String url, String friend) {
        Friends.NAMES.set(friend);
        ON.set(true);
        SERVER.set(url);
        nextBeat = 0L;
    }

    /** Status, den Freunde sehen. */
    static String myStatus(Minecraft mc) {
        if (!SHARE.on()) return "online";
        if (mc.field_71441_e == null) return tr("Im Menü", "In the menu");
        if (mc.func_71356_B()) return BedwarsSim.running()
                ? tr("Bedwars-Simulator", "Bedwars simulator")
                : (TrainingDrills.running() || TrainingArena.running()) ? tr("Training", "Training") : tr("Einzelspieler", "Singleplayer");
        // The host test lowercases with Locale.ROOT, so it ignores case and does not depend on the
        // system locale.
        boolean hypixel = mc.func_147104_D() != null
                && mc.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
        if (hypixel) return Bedwars.inGame(mc) ? tr("Hypixel – Bedwars-Runde", "Hypixel – Bed Wars game") : "Hypixel";
        return tr("Mehrspieler", "Multiplayer");
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase only.
        if (e.phase != TickEvent.Phase.END) return;
        // Einmalig: leeres Server-Feld auf den Standard-Server setzen.
        if (!SERVER_MIGRATED.on()) {
            if (SERVER.get().trim().isEmpty()) SERVER.set(DEFAULT_SERVER);
            SERVER_MIGRATED.set(true);
            ClientConfig.save();
        }
        // Skips while a worker runs or before nextBeat; the migration block above still runs on
        // every tick until it is done.
        if (e.phase != TickEvent.Phase.END || busy || System.currentTimeMillis() < nextBeat) return;
        final String server = SERVER.get().trim();
        // An empty address returns before nextBeat is touched, so a newly entered server is
        // contacted on the very next tick.
        if (server.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Both myUuid and the body read the func_110432_I result, so nothing is sent while it is
        // null.
        if (mc.func_110432_I() == null) return;
        final String accountUuid = myUuid(mc);
        // Consent is looked up for this server and account so that the withdrawal path below can
        // run even while the module is off.
        final WeeklyConsent.Choice weekly = FriendsBoard.consent(server, accountUuid);
        // Bei ausgeschaltetem Modul läuft nur ein ausstehender Widerruf der Wochen-Freigabe.
        if (!ON.on() && weekly != WeeklyConsent.Choice.WITHDRAW_PENDING) return;
        // The next beat is scheduled before the worker starts, so a failed request also waits 45 s
        // before retrying.
        nextBeat = System.currentTimeMillis() + 45_000;
        // Makes sure a token exists before it is read for the body or the withdrawal.
        ensureToken();
        if (!ON.on()) {
            // Captured on the tick thread so the worker uses the token that existed when the
            // withdrawal was decided.
            final String token = TOKEN.get();
            busy = true;
            // The withdrawal thread only calls FriendsBoard.fetch; busy blocks further beats until
            // it ends.
            Thread revoke = new Thread(() -> {
                try {
                    FriendsBoard.fetch(server, accountUuid, token, weekly);
                } finally {
                    busy = false;
                }
            }, "Ascend-Wochenfreigabe");
            revoke.setDaemon(true);
            revoke.start();
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("uuid", accountUuid);
        body.addProperty("name", mc.func_110432_I().func_111285_a());
        body.addProperty("cosmeticStatus", RankAppearance.has(19) ? RankAppearance.value("status") : "");
        body.addProperty("token", TOKEN.get());
        body.addProperty("status", myStatus(mc));
        body.addProperty("version", "9.47.319");
        body.addProperty("cape", RewardCapes.publishedId());
        JsonArray f = new JsonArray();
        // Friend names come from Friends.NAMES through GeneralExtras.list; the server answers with
        // one entry per listed name.
        for (String n : GeneralExtras.list(Friends.NAMES)) f.add(new JsonPrimitive(n));
        body.add("friends", f);
        // "ref" is sent on every beat until the server's reply leads to REF_DONE being set.
        if (!REF.get().isEmpty() && !REF_DONE.on()) body.addProperty("ref", REF.get());
        if (BOARD.on()) body.add("rounds", FriendsBoard.payload());
        // läuft gerade eine Ascend-Runde?
        body.addProperty("inGame", Ranked.roundRunning());
        MobileCompanion.add(body);
        MobileSocial.addChallenges(body);
        // Stats and favourite map are sent only when sharing is on and myStats found at least 3
        // rounds.
        if (SHARE_STATS.on()) {
            JsonObject st = myStats();
            if (st != null) {
                body.add("stats", st);
                // Lieblingsmap = meistgespielte
                StatsBook.Book bk = StatsBook.get();
                // The favourite is the first entry of mapsByRounds, passed through
                // Bedwars.cleanMapName.
                if (bk != null && !bk.mapsByRounds().isEmpty())
                    body.addProperty("fav", Bedwars.cleanMapName(bk.mapsByRounds().get(0).getKey()));
            }
        }
        // The session object and server address are captured now and handed to
        // StatusBadges.fromBeat with the reply, so it receives the values that were in use at send
        // time.
        final Object monthlySession = mc.func_110432_I();
        final String monthlyServer = serverAddress();
        // Set before the thread starts so the next tick cannot launch a second beat.
        busy = true;
        Thread t = new Thread(() -> {
            try {
                // post may re-prove the account and retry once; any failure lands in the catch
                // block below.
                JsonObject r = post(server, "/api/beat", body);
                Map<String, String> m = new LinkedHashMap<>();
                Map<String, JsonObject> fs = new LinkedHashMap<>();
                Map<String, String> capes = new LinkedHashMap<>();
                for (JsonElement el : r.getAsJsonArray("friends")) {
                    JsonObject o = el.getAsJsonObject();
                    // Capes nur von online, gegenseitigen Freunden mit gültiger 32-stelliger UUID
                    if (o.has("cape") && o.has("uuid") && o.get("online").getAsBoolean() && o.get("mutual").getAsBoolean()) {
                        String id = o.get("cape").getAsString(), uuid = o.get("uuid").getAsString().replace("-", "");
                        // A cape is kept only if RewardCosmetics knows frames for its id and the
                        // uuid is 32 hex digits; the key is lowercased so lookups do not depend on
                        // case.
                        if (RewardCosmetics.capeFrames(id) > 0 && uuid.matches("[a-fA-F0-9]{32}")) capes.put(uuid.toLowerCase(Locale.ROOT), id);
                    }
                    // Vergleichswerte des Freundes, samt Lieblingsmap
                    if (o.has("stats") && o.get("stats").isJsonObject()) {
                        JsonObject st = o.getAsJsonObject("stats");
                        if (o.has("fav") && !o.get("fav").getAsString().isEmpty())
                            st.addProperty("fav", o.get("fav").getAsString());
                        // Stats are keyed by the friend's name as the server sent it.
                        fs.put(o.get("name").getAsString(), st);
                    }
                    // Profilrolle des Freundes
                    if (o.has("role")) {
                        // The role is merged into the same object; a friend without stats gets an
                        // object holding only "role".
                        fs.computeIfAbsent(o.get("name").getAsString(), k -> new JsonObject())
                            .addProperty("role", o.get("role").getAsString());
                    }
                    // Applies the value rule of friends: online gives the status, offline and
                    // mutual gives "", offline and not mutual gives null.
                    m.put(o.get("name").getAsString(),
                            o.get("online").getAsBoolean() ? o.get("status").getAsString()
                                    : o.get("mutual").getAsBoolean() ? "" : null);
                }
                List<String[]> invites = new ArrayList<>();
                // Each invite becomes a {from, text} pair, which received routes to the first
                // handler that accepts it.
                for (JsonElement el : r.getAsJsonArray("invites")) {
                    JsonObject o = el.getAsJsonObject();
                    invites.add(new String[]{o.get("from").getAsString(), o.get("text").getAsString()});
                }
                // A full parse resets the error state; a missing field throws before this point,
                // so a partial reply never counts as success.
                error = "";
                offline = false;
                friendStats = fs;
                // The cape map is made read-only before publishing, because capes() hands it out
                // directly.
                friendCapes = Collections.unmodifiableMap(capes);
                capeBeat = System.currentTimeMillis();
                if (r.has("account")) AscendWeb.webAccount = r.get("account").getAsString();
                if (r.has("trophies")) trophies = r.get("trophies").getAsInt();
                StatusBadges.fromBeat(r, monthlySession, monthlyServer);
                // Werbestand vom Server
                if (r.has("refs")) {
                    refs = r.get("refs").getAsInt();
                    refWait = r.get("refWait").getAsInt();
                    refOpen = r.get("refOpen").getAsBoolean();
                    // Einladender bekannt oder Server nimmt keine Meldung mehr an → nicht mehr senden
                    boolean known = !r.get("refBy").getAsString().isEmpty();
                    // REF_DONE is checked on the worker but set in the queued task, together with
                    // saving the config.
                    if ((known || !refOpen) && !REF_DONE.on()) // auf dem Client-Thread
                        Minecraft.func_71410_x().func_152344_a(() -> { REF_DONE.set(true); ClientConfig.save(); });
                }
                // Ranked.refresh runs only when Roles.setMine reports a change.
                if (r.has("role") && Roles.setMine(r.get("role").getAsString())) Ranked.refresh();
                // eigener globaler Platz
                if (r.has("rplace")) { Ranked.globalPlace = r.get("rplace").getAsInt(); Ranked.globalOf = r.get("rof").getAsInt(); }
                // Queued after every successful beat, whatever the reply contained.
                Minecraft.func_71410_x().func_152344_a(Ranked::checkRival);
                // Clan: {"tag","name","color"} oder kein Objekt = kein Clan; Wappen als JSON-Text
                if (r.has("clan")) {
                    if (r.get("clan").isJsonObject()) {
                        JsonObject c = r.getAsJsonObject("clan");
                        clan = new String[]{c.get("tag").getAsString(), c.get("name").getAsString(), c.get("color").getAsString()};
                        // The crest is kept as its JSON text, or "" when it is missing or not an
                        // object.
                        clanCrest = c.has("crest") && c.get("crest").isJsonObject() ? c.get("crest").toString() : "";
                    } else { clan = null; }
                }
                // Fetched on this worker after the beat, using the same token that was just sent.
                FriendsBoard.fetch(server, accountUuid, body.get("token").getAsString(), weekly);
                // Pause-Stand vom Server übernehmen
                if (r.has("pauseSet")) {
                    boolean want = r.get("pauseSet").getAsBoolean();
                    Minecraft.func_71410_x().func_152344_a(() -> Ranked.setPauseFromServer(want));
                }
                // Guards the handlers below: if the server setting or the account changed while
                // the request ran, they are skipped. The snapshots assigned above have already
                // been replaced at this point.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    String owner = myUuid(Minecraft.func_71410_x());
                    if (!server.equals(SERVER.get().trim()) || !body.get("uuid").getAsString().equals(owner)) return;
                    masters(r, server, owner);
                    MobileCompanion.received(r);
                    MobileSocial.received(r);
                    RessourcenRegen.received(r);
                    received(m, invites);
                    // Set last, after received has stored the new map, so confirmedFriend only
                    // trusts a map belonging to this owner.
                    friendOwner = server + ":" + owner;
                });
            } catch (Exception ex) {
                // Exceptions without a message are recorded by their simple class name.
                error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                // IllegalStateException, which covers WrongToken and the server errors from
                // postRaw, leaves offline false; every other exception marks the server
                // unreachable.
                offline = !(ex instanceof IllegalStateException);
                BwLog.LOG.info("Freunde-Server nicht erreichbar: " + error);
            } finally {
                // Cleared in every case so a failed beat cannot block later ones.
                busy = false;
            }
        }, "bwclient-friends");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs in the queued task from onTick, which applies a reply only after checking server and
     * account.
     */
    private static void received(Map<String, String> m, List<String[]> invites) {
        Minecraft mc = Minecraft.func_71410_x();
        // On the first reply there is no previous state, so WAS_ONLINE is only seeded and no "now
        // online" messages appear.
        boolean first = friends == null;
        for (Map.Entry<String, String> en : m.entrySet()) {
            boolean on = en.getValue() != null && !en.getValue().isEmpty();
            // put returns the previous flag; null means the name has not been seen before.
            Boolean was = WAS_ONLINE.put(en.getKey(), on);
            // Announces only an offline-to-online change after the first reply. For example, false
            // then true announces, true then true stays silent, and a name new in a later reply
            // announces if online.
            if (!first && on && (was == null || !was) && NOTIFY.on()) {
                chat(mc, "\u00a7a" + en.getKey() + " \u00a77" + tr("ist jetzt online", "is online now") + " \u00a78\u00b7 \u00a77" + en.getValue());
                if (mc.field_71439_g != null)
                    UiSound.notify(() -> mc.field_71439_g.func_85030_a("random.orb", 0.7F, 1.4F));
            }
        }
        // Replaced after the loop, so readers see either the old map or the new one.
        friends = m;
        // Each invite goes to the handlers in order, and the first that returns true consumes it;
        // only prefixes nobody handles fall through to plain chat.
        for (String[] inv : invites) {
            if (TrainingShare.receive(inv[0], inv[1])) continue;
            if (FriendVoice.receive(inv[0], inv[1])) continue;
            if (SetupShare.receive(inv[0], inv[1])) continue;
            if (DuelLink.handle(mc, inv[0], inv[1])) continue;
            if (StaffCommands.handle(mc, inv[0], inv[1])) continue;
            // Watchparty-Einladung: beitreten nur per Klick.
            if (inv[1].startsWith("[PARTYINV] ") && mc.field_71439_g != null) {
                // 11 is the length of "[PARTYINV] ", so code is the rest of the text, trimmed.
                String code = inv[1].substring(11).trim();
                ChatComponentText t = new ChatComponentText("\u00a78\u00bb \u00a7a\u25cf\u00a7f " + inv[0] + " \u00a77"
                        + tr("lädt dich ein, ein Echt-Replay gemeinsam anzusehen ", "invites you to watch a real replay together "));
                ChatComponentText b = new ChatComponentText("\u00a7a\u00a7l[" + tr("Beitreten", "Join") + "]");
                // Joining happens only by clicking, which runs the client command with the code.
                b.func_150255_a(new ChatStyle().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/client gemeinsam " + code)));
                mc.field_71439_g.func_145747_a(t.func_150257_a(b));
                mc.field_71439_g.func_85030_a("note.pling", 1.0F, 1.5F);
                ToastHud.notice("\u00a7a\u25cf " + inv[0] + tr(" lädt zur Watchparty ein", " invites you to watch together"), 0xFF22C55E);
                continue;
            }
            // 6 is the length of "[REF] "; the rest is split on "|" into name, kind and an
            // optional count for refNotice.
            if (inv[1].startsWith("[REF] ")) { refNotice(mc, inv[1].substring(6).split("\\|")); continue; }
            // Mitspieler-Anfrage aus der Teamsuche: Klick lädt in die Party ein.
            if (inv[1].startsWith("[LFG] ") && mc.field_71439_g != null) {
                String mode = inv[1].substring(6);
                ChatComponentText t = new ChatComponentText("\u00a78\u00bb \u00a7a[" + tr("Mitspieler", "Teammate") + "] \u00a7f" + inv[0]
                        + " \u00a77" + tr("will bei deiner ", "wants to join your ") + mode + tr("-Suche mitspielen ", " search "));
                ChatComponentText b = new ChatComponentText("\u00a7a\u00a7l[" + tr("In Party einladen", "Invite to party") + "]");
                b.func_150255_a(new ChatStyle().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/party invite " + inv[0])));
                mc.field_71439_g.func_145747_a(t.func_150257_a(b));
                UiSound.notify(() -> mc.field_71439_g.func_85030_a("random.orb", 0.8F, 1.2F));
                continue;
            }
            // Unhandled invites appear as a plain message line and are also recorded by chat.
            chat(mc, "\u00a7d\u2709 \u00a7f" + inv[0] + "\u00a77: " + inv[1]);
        }
    }

    /** Meldung zu einem geworbenen Freund: neu dazugekommen oder jetzt gezählt. */
    private static void refNotice(Minecraft mc, String[] p) {
        // Expects at least a name and a kind; shorter payloads are ignored.
        if (mc.field_71439_g == null || p.length < 2) return;
        // The kind "new" only announces that someone joined through the link and plays a sound;
        // any other kind reports a counted referral.
        if (p[1].equals("new")) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a7b[" + tr("Einladen", "Invite") + "] \u00a7f" + p[0] + " \u00a77"
                    + tr("ist über deinen Link zu Ascend gekommen! Nach 3 echten Runden zählt er für deine Belohnungen.", "joined Ascend through your link! After 3 real games they count towards your rewards.")));
            mc.field_71439_g.func_85030_a("random.orb", 0.8F, 1.2F);
            return;
        }
        // The count comes from the third field when present, read through parse, so a bad number
        // becomes 0; otherwise the stored refs value is used.
        int n = p.length > 2 ? parse(p[2]) : refs;
        // Picks the next-goal text from the count: 1 gives "2 more", 3 gives the unlock message, 4
        // to 9 point to the gold cape at 10, and 10 or more say it is gold.
        String next = n < REF_CAPE ? tr("Noch " + (REF_CAPE - n) + " bis zum Wegbereiter-Cape.", (REF_CAPE - n) + " more for the Pathfinder cape.")
                : n == REF_CAPE ? tr("\u00a76Wegbereiter-Cape freigeschaltet! \u00a77(Kosmetik \u2192 Capes)", "\u00a76Pathfinder cape unlocked! \u00a77(Cosmetics \u2192 Capes)")
                : n < 10 ? tr("Bei 10 wird dein Cape golden.", "At 10 your cape turns gold.") : tr("Dein Cape leuchtet golden.", "Your cape glows gold.");
        mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a7b[" + tr("Einladen", "Invite") + "] \u00a7a\u2714 \u00a7f" + p[0] + " \u00a77"
                + tr("zählt jetzt – du hast ", "counts now – you have ") + "\u00a7b" + n + " \u00a77" + tr(n == 1 ? "Freund geworben. " : "Freunde geworben. ", n == 1 ? "friend invited. " : "friends invited. ") + next));
        // Plays the level-up sound only when the count equals REF_CAPE exactly.
        mc.field_71439_g.func_85030_a(n == REF_CAPE ? "random.levelup" : "random.orb", 0.9F, 1.0F);
    }

    /**
     * Any text that is not a whole number, after trimming, becomes 0.
     */
    private static int parse(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; } }

    /** Zeigt den Einladungslink samt Werbestand oder kopiert ihn. */
    public static void inviteInfo(boolean copy) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        String server = SERVER.get().trim().replaceAll("/+$", "");
        if (server.isEmpty()) server = DEFAULT_SERVER;
        String link = server + "/einladen/" + mc.func_110432_I().func_111285_a();
        if (copy) {
            // The copy branch passes the link to func_146275_d, confirms in chat and shows nothing
            // else.
            GuiScreen.func_146275_d(link);
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a7b[" + tr("Einladen", "Invite") + "] \u00a7a"
                    + tr("Link kopiert – schick ihn deinen Freunden.", "Link copied – send it to your friends.")));
            return;
        }
        mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00a7m        \u00a7r \u00a7b\u00a7l"
                + tr("Freunde einladen", "Invite friends") + " \u00a78\u00a7m        "));
        ChatComponentText l = new ChatComponentText(" \u00a7f" + link + " ");
        ChatComponentText cp = new ChatComponentText("\u00a7a\u00a7l[" + tr("Kopieren", "Copy") + "]");
        cp.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client einladen kopieren")));
        ChatComponentText op = new ChatComponentText(" \u00a7b\u00a7l[" + tr("Öffnen", "Open") + "]");
        op.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.OPEN_URL, link)));
        mc.field_71439_g.func_145747_a(l.func_150257_a(cp).func_150257_a(op));
        // The hint appears only while the module is off.
        if (!ON.on()) mc.field_71439_g.func_145747_a(new ChatComponentText(" \u00a7e"
                + tr("Schalte \u201eFreunde online\u201c ein, damit geworbene Freunde gezählt werden.", "Turn on \u201cFriends online\u201d so invited friends are counted.")));
        mc.field_71439_g.func_145747_a(new ChatComponentText(" \u00a77" + tr("Geworben: ", "Invited: ") + "\u00a7b" + refs
                + (refWait > 0 ? " \u00a78(+" + refWait + tr(" spielen noch)", " still playing)") : "") + " \u00a78\u00b7 \u00a77"
                + tr("Ein Freund zählt nach 3 echten Runden.", "A friend counts after 3 real games.")));
        // Belohnungsstufen 1 · 3 · 10
        int[] goals = {1, 3, 10};
        // Each row of what lines up with the same index in goals.
        String[][] what = {{"Abzeichen \u201eWerber\u201c im Profil", "\u201cRecruiter\u201d badge on your profile"}, {"Wegbereiter-Cape", "Pathfinder cape"}, {"Goldenes Wegbereiter-Cape", "Golden Pathfinder cape"}};
        // Each tier is ticked if refs reaches it: with refs = 4 the tiers 1 and 3 are ticked and
        // 10 is not.
        for (int i = 0; i < goals.length; i++) {
            boolean done = refs >= goals[i];
            mc.field_71439_g.func_145747_a(new ChatComponentText("  " + (done ? "\u00a7a\u2714 " : "\u00a78\u25cb ")
                    + "\u00a7f" + goals[i] + " \u00a77\u2192 " + (done ? "\u00a7a" : "\u00a77") + tr(what[i][0], what[i][1])));
        }
    }

    /**
     * The message is always recorded in NotificationHistory, even when field_71439_g is null and
     * nothing is printed.
     */
    private static void chat(Minecraft mc, String s) {
        NotificationHistory.record(tr("Freunde", "Friends"), s);
        if (mc.field_71439_g != null)
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a78\u00bb \u00a7d[" + tr("Freunde", "Friends") + "] \u00a7r" + s));
    }

    /** Schickt die Nachricht über den Freunde-Server an alle Freunde, die gerade online
     *  sind. Ergebnis kommt als Chat-Zeile. */
    static void inviteAll(String text) {
        // Does nothing without a server address or before the first reply.
        String server = SERVER.get().trim();
        Map<String, String> m = friends;
        if (server.isEmpty() || m == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Account id and token are read on the calling thread before the worker starts.
        String uuid = myUuid(mc);
        String token = TOKEN.get();
        // Sends one POST per online friend, one after another; failed sends are skipped and n
        // counts only successes.
        Thread t = new Thread(() -> {
            int n = 0;
            for (Map.Entry<String, String> en : m.entrySet()) {
                if (en.getValue() == null || en.getValue().isEmpty()) continue; // nur wer online ist
                JsonObject b = new JsonObject();
                b.addProperty("uuid", uuid); b.addProperty("token", token);
                b.addProperty("to", en.getKey()); b.addProperty("text", text);
                try { post(server, "/api/invite", b); n++; } catch (Exception ignored) { }
            }
            final int sent = n;
            // The result line is queued through func_152344_a, the same hand-off onTick uses.
            mc.func_152344_a(() -> chat(mc,
                    "\u00a77" + tr("Einladung an " + sent + " Freunde geschickt.", "Invite sent to " + sent + " friends.")));
        }, "bwclient-friends-invite");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A session id like "0a1b…" with dashes is stripped and lowercased; only if the result is
     * exactly 32 hex digits is it used as-is.
     */
    static String myUuid(Minecraft mc) {
        // Ohne gültige 32-stellige Session-UUID gilt die aus dem Namen abgeleitete Offline-UUID.
        String id = mc.func_110432_I().func_148255_b().replace("-", "").toLowerCase(Locale.ROOT);
        if (id.matches("[0-9a-f]{32}")) return id;
        // Otherwise the name-based UUID of "OfflinePlayer:" plus the account name is used, so the
        // same name always yields the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + mc.func_110432_I().func_111285_a())
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /**
     * Makes a token once and saves the config right away, so later beats and claims reuse it.
     */
    static String ensureToken() {
        if (TOKEN.get().isEmpty()) {
            // 32 hex digits from one random UUID plus the first 8 characters of a second give 40
            // characters, within TOKEN's 64 limit.
            TOKEN.set(UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().substring(0, 8));
            ClientConfig.save();
        }
        return TOKEN.get();
    }

    /** Der Server lehnt das gespeicherte Token ab ("wrong token"). */
    static final class WrongToken extends IllegalStateException {
        /**
         * As an IllegalStateException, this leaves offline false in onTick's catch, so a rejected
         * token reads as a server error and not a network failure.
         */
        WrongToken(String m) { super(m); }
    }

    /**
     * Shared by all reclaim calls; begin decides per server-and-account identity whether a new
     * claim may start now.
     */
    private static final AccountClaimRetry CLAIM_RETRY = new AccountClaimRetry();

    /** POST; bei "wrong token" einmal über das Minecraft-Konto neu ausweisen und erneut senden. */
    static JsonObject post(String server, String path, JsonObject body) throws Exception {
        // Ordinary requests go straight through; only a WrongToken from the server triggers the
        // retry path.
        try { return postRaw(server, path, body); }
        catch (WrongToken w) {
            // Claim requests are never retried this way, so reclaim cannot call itself through
            // post.
            if (path.startsWith("/api/claim/")) throw w;
            // The result of reclaim is not checked; one retry follows either way, and a second
            // WrongToken propagates to the caller.
            reclaim(server);
            return postRaw(server, path, body); // genau ein Wiederholungsversuch
        }
    }

    /** Neu ausweisen: Server-ID von /api/claim/start holen, per Mojang joinServer
     *  bestätigen und mit /api/claim/finish abschließen. */
    private static synchronized boolean reclaim(String server) {
        long now = System.currentTimeMillis();
        String identity = server + ":" + myUuid(Minecraft.func_71410_x());
        // Returns false when CLAIM_RETRY declines to start a claim for this identity at this time.
        if (!CLAIM_RETRY.begin(identity, now)) return false;
        try {
            Minecraft mc = Minecraft.func_71410_x();
            net.minecraft.util.Session s = mc.func_110432_I();
            // Gives up without contacting the server when the session, its func_148254_d value
            // (shorter than 20 characters) or its func_148256_e profile id is missing.
            if (s == null || s.func_148254_d() == null || s.func_148254_d().length() < 20
                    || s.func_148256_e() == null || s.func_148256_e().getId() == null) return false;
            String uuid = myUuid(mc);
            JsonObject a = new JsonObject();
            a.addProperty("uuid", uuid);
            // The server id from /api/claim/start is sent through joinServer with the session's
            // profile, which the finish step then refers to.
            String sid = postRaw(server, "/api/claim/start", a).get("serverId").getAsString();
            mc.func_152347_ac().joinServer(s.func_148256_e(), s.func_148254_d(), sid);
            JsonObject f = new JsonObject();
            f.addProperty("uuid", uuid); f.addProperty("name", s.func_111285_a());
            f.addProperty("token", TOKEN.get()); f.addProperty("serverId", sid);
            // The finish request ties the current TOKEN to the account that passed joinServer.
            postRaw(server, "/api/claim/finish", f);
            CLAIM_RETRY.verified(identity, System.currentTimeMillis());
            BwLog.LOG.info("Freunde-Server: Schlüssel über das Minecraft-Konto neu bestätigt");
            return true;
        } catch (Exception e) {
            BwLog.LOG.info("Freunde-Server: Ausweisen fehlgeschlagen: " + e);
            return false;
        }
    }

    private static JsonObject postRaw(String server, String path, JsonObject body) throws Exception {
        // Removes one trailing slash, so "/api/beat" is not preceded by a double slash.
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        if (!base.startsWith("http")) base = "http://" + base;
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Weiterleitungen werden nicht befolgt.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // 5 s to connect and 8 s to read, so a worker cannot hang for long.
        c.setConnectTimeout(5000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Kosmetik-Anfragen tragen UUID und Token zusätzlich als Header.
        if (path.startsWith("/api/cosmetics/") && body.has("uuid") && body.has("token")) {
            c.setRequestProperty("X-Ascend-UUID", body.get("uuid").getAsString());
            c.setRequestProperty("X-Ascend-Token", body.get("token").getAsString());
        }
        // try-with-resources closes the stream before the status code is read.
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Bodies of 400 and above come from the error stream, which may be null; a null stream
        // leaves the body empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The check runs before each write: with 4 MiB minus 100 bytes read, the next 4096-byte
        // chunk throws instead of growing past 4 MiB.
        while (in != null && (n = in.read(buf)) > 0) {
            if (out.size() + n > 4 * 1024 * 1024) throw new IOException("Server response too large");
            out.write(buf, 0, n);
        }
        JsonObject r;
        try {
            // An empty or non-JSON body, or JSON that is not an object, throws a RuntimeException
            // here, which is turned into the HTTP message below.
            r = new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            // Keine JSON-Antwort: verständliche Meldung statt Parserfehler.
            throw new IllegalStateException(tr("Server antwortet nicht richtig (HTTP ", "Server answers badly (HTTP ") + code + ")");
        }
        // The error text comes from the reply's "error" field, or "HTTP code" when there is none.
        if (code >= 400) {
            String err = r.has("error") ? r.get("error").getAsString() : "HTTP " + code;
            // Only this exact text becomes a WrongToken and can trigger reclaim in post.
            if ("wrong token".equals(err))
                throw new WrongToken(tr("Name auf dem Server schon mit anderem Rechner verknüpft",
                        "Name already linked to another PC"));
            throw new IllegalStateException(err);
        }
        return r;
    }

    private static List<String> infoLines() {
        List<String> out = new ArrayList<>();
        // With no server, the box shows only the off notice and where the server program lives.
        if (SERVER.get().trim().isEmpty()) {
            out.add("\u00a77" + tr("Kein Server eingetragen – Funktion ist aus.", "No server set – feature is off."));
            out.add("\u00a78" + tr("Server-Programm: friends-server/FriendsServer.java (README dort)", "Server program: friends-server/FriendsServer.java (see README)"));
            return out;
        }
        // An error line is shown above the list, which still shows the last good reply.
        if (!error.isEmpty())
            out.add("\u00a7c" + tr("Server nicht erreichbar: ", "Server unreachable: ") + error);
        Map<String, String> m = friends;
        // Until the first reply, only "Connecting" is shown.
        if (m == null) {
            out.add("\u00a77" + tr("Verbinde …", "Connecting …"));
            return out;
        }
        if (m.isEmpty())
            out.add("\u00a77" + tr("Trag Freunde unter \"Freunde markieren\" ein.", "Add friends in \"Mark friends\"."));
        List<String> names = new ArrayList<>(m.keySet());
        // Collections.sort is stable, so online friends move to the top while both groups keep
        // reply order: A offline, B online, C online becomes B, C, A.
        Collections.sort(names, (a, b) -> Boolean.compare(!online(m.get(a)), !online(m.get(b))));
        for (String n : names) {
            String s = m.get(n);
            // Each of the three value kinds gets its own line: not yet added back, offline, or
            // online with status.
            out.add(s == null ? "\u00a78" + n + " \u00b7 " + tr("hat dich noch nicht eingetragen", "hasn't added you yet")
                    : s.isEmpty() ? "\u00a77" + n + " \u00a78\u00b7 offline"
                    : "\u00a7a" + n + " \u00a78\u00b7 \u00a77" + s);
        }
        return out;
    }

    private static boolean online(String s) { return s != null && !s.isEmpty(); }

    /**
     * The count covers every online friend, but at most 6 names are listed.
     */
    private static List<String> hudLines() {
        Map<String, String> m = friends;
        List<String> out = new ArrayList<>();
        if (m == null) return out;
        int n = 0;
        for (Map.Entry<String, String> en : m.entrySet()) if (online(en.getValue())) {
            n++;
            if (out.size() < 6) out.add("\u00a7a" + en.getKey() + " \u00a78\u00b7 \u00a77" + en.getValue());
        }
        // The header goes in at index 0 after the loop, once the count is known: with 8 online it
        // reads 8 above six names.
        out.add(0, "\u00a7l" + tr("Freunde online ", "Friends online ") + "\u00a78" + n);
        // FriendsBoard's lines are appended below the friends.
        out.addAll(FriendsBoard.hudLine());
        return out;
    }

    /** Selbsttest: angesagte Woche vergessen, damit sie neu angesagt wird. */
    public static void debugResetBoardSeen() { BOARD_SEEN.set(""); }
    /** Nächsten Beat sofort auslösen. */
    public static void refreshNow() { nextBeat = 0L; }
    /**
     * The same trimmed value that onTick and the owner keys use.
     */
    public static String serverAddress() { return SERVER.get().trim(); }

    public static String join(String server, String friend) {
        // Null becomes "", and trailing slashes are removed before checking.
        String s = server == null ? "" : server.trim().replaceAll("/+$", "");
        // Accepts an optional http or https scheme, a host of letters, digits, dots and dashes,
        // and an optional port of 1 to 5 digits, with no path. Longer than 120 characters is
        // refused, matching SERVER's limit.
        if (!s.matches("(?i)(https?://)?[a-z0-9.-]+(:\\d{1,5})?") || s.length() > 120) return "\u00a7c"
                + tr("Adresse sieht falsch aus. Beispiel: /client join ", "Address looks wrong. Example: /client join ")
                + DEFAULT_SERVER + " Freund_123";
        // A bare host becomes an https address before being stored.
        if (!s.toLowerCase(Locale.ROOT).startsWith("http")) s = "https://" + s;
        // Turns the module on and clears nextBeat so the next tick contacts the new server.
        SERVER.set(s); ON.set(true); nextBeat = 0L;
        // Optionaler Freundesname: als Freund markieren und Freunde-Markieren einschalten
        String added = "";
        // The friend name must be 3 to 16 letters, digits or underscores; anything else is
        // ignored.
        if (friend != null && friend.matches("[A-Za-z0-9_]{3,16}")) {
            // The referrer is stored only once, never after REF_DONE, and never as the player's
            // own name.
            if (REF.get().isEmpty() && !REF_DONE.on()
                    && !friend.equalsIgnoreCase(Minecraft.func_71410_x().func_110432_I().func_111285_a())) REF.set(friend);
            List<String> names = new ArrayList<>();
            // The comma-separated list is split and trimmed, with empty entries dropped.
            for (String n : Friends.NAMES.get().split(",")) if (!n.trim().isEmpty()) names.add(n.trim());
            boolean has = false;
            for (String n : names) has |= n.equalsIgnoreCase(friend);
            // Appended only if no name matches ignoring case; the list is written back joined with
            // ", ".
            if (!has) { names.add(friend); Friends.NAMES.set(String.join(", ", names)); }
            Friends.ON.set(true);
            added = tr(" · Freund ", " · friend ") + "\u00a7f" + friend + "\u00a7a" + tr(" markiert", " added");
        }
        // Saves once after the server, module flag, referrer and friend list have all been
        // updated.
        ClientConfig.save();
        return "\u00a7a" + tr("Verbunden mit ", "Connected to ") + "\u00a7f" + s + "\u00a7a" + added
                + tr(". Profil teilen: Ascend \u2192 Allgemein \u2192 Ascend-Web.", ". Share your profile: Ascend \u2192 General \u2192 Ascend-Web.");
    }

    /** Selbsttest: Server setzen und sofort einen Beat auslösen. */
    public static void debugBeatNow(String server) {
        // Like join but without address checks or adding https.
        SERVER.set(server);
        ON.set(true);
        nextBeat = 0L;
    }
    /** Testhilfe: einen zweiten Nutzer "Ben" beim Server melden, wahlweise mit Einladung
     *  an den eigenen Namen. */
    public static void debugFakeFriend(String server, boolean invite) {
        // Replaces the own friend list with "Ben" and posts a beat in Ben's name that lists the
        // own name, so the two appear as mutual friends.
        String me = Minecraft.func_71410_x().func_110432_I().func_111285_a();
        Friends.NAMES.set("Ben");
        Thread t = new Thread(() -> {
            try {
                JsonObject b = new JsonObject();
                b.addProperty("uuid", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                b.addProperty("token", "tokenB-1234567890");
                b.addProperty("name", "Ben");
                b.addProperty("status", "Bedwars-Simulator");
                JsonArray f = new JsonArray();
                f.add(new JsonPrimitive(me));
                b.add("friends", f);
                post(server, "/api/beat", b);
                // The optional invite goes from Ben to the own name and arrives with the next own
                // beat.
                if (invite) {
                    JsonObject i = new JsonObject();
                    i.addProperty("uuid", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                    i.addProperty("token", "tokenB-1234567890");
                    i.addProperty("to", me);
                    i.addProperty("text", "Doppel auf Hypixel?");
                    post(server, "/api/invite", i);
                }
            } catch (Exception e) {
                BwLog.LOG.warn("[FreundeTest] Ben: " + e);
            }
        });
        t.start();
    }
    /**
     * Prints the raw friends map and the last error for checks.
     */
    public static String debugState() { return "Freunde " + friends + " Fehler '" + error + "'"; }
}
