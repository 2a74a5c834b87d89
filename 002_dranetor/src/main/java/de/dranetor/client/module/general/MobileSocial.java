/*
 * Handles the social part of the phone app sync. received() stores the latest challenges for the
 * current identity and turns new invites, incoming challenges and badges into toasts, clickable
 * chat lines or a MobileSocialScreen. It keeps a bounded list of already seen keys in a per-player
 * JSON file so each item notifies only once. When there is neither a player nor an inbox menu, the
 * response is parked and the tick handler replays it later. addChallenges puts locally computed
 * duel scores into an outgoing object, and respond posts accept or decline on a background thread
 * and reports the outcome on the client thread.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.MobileSocialScreen;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Verarbeitet Einladungen, Duelle und Abzeichen aus der Handy-App-Synchronisation. */
public final class MobileSocial {
    private MobileSocial() {}

    /**
     * cache holds the parsed data file for the identity in owner; busy allows only one respond
     * request at a time; registered makes init run once.
     */
    private static JsonObject cache; private static String owner = "";
    private static boolean busy; private static boolean registered;
    /**
     * A parked sync response and the identity it arrived for.
     */
    private static JsonObject pendingResponse; private static String pendingOwner = "";
    /**
     * The challenges from the last matching sync and the identity they belong to.
     */
    private static String challengeOwner = "";
    private static JsonArray challenges = new JsonArray();
    /**
     * Earliest time in ms at which the tick handler looks at the parked response again.
     */
    private static long pendingCheck;
    /**
     * Only instance, needed because the tick handler is an instance method registered for events.
     */
    private static final MobileSocial INSTANCE = new MobileSocial();

    /**
     * Moves the key to the end of the insertion order and returns true only if it was absent, so
     * keys seen again stay at the back and survive the trimming in received, which drops from the
     * front.
     */
    private static boolean record(LinkedHashSet<String> seen, String key) {
        boolean first = !seen.remove(key);
        seen.add(key);
        return first;
    }

    public static void init() { if (!registered) { registered = true; SafeEvents.register(INSTANCE); } }
    public static boolean enabled() { return FriendsOnline.ON.on(); }
    public static String server() { return FriendsOnline.SERVER.get().trim(); }
    public static String account() { return cache == null ? "" : text(cache, "account"); }
    /**
     * Player uuid plus server, used to detect a switch of account or server.
     */
    private static String identity() { return FriendsOnline.myUuid(Minecraft.func_71410_x()) + "@" + FriendsOnline.SERVER.get().trim(); }
    /**
     * Reloads only when the identity changed; an unreadable file or one whose stored owner differs
     * yields an empty object, and owner is always set afterwards.
     */
    private static JsonObject object() {
        String current = identity();
        if (cache == null || !owner.equals(current)) {
            owner = current;
            try {
                File file = file();
                cache = file.isFile() ? new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject() : new JsonObject();
            } catch (Exception e) { cache = new JsonObject(); }
            if (!current.equals(text(cache, "owner"))) cache = new JsonObject();
            cache.addProperty("owner", current);
        }
        return cache;
    }
    /**
     * The file name depends only on the uuid, so data written for another server is dropped by the
     * owner check in object().
     */
    private static File file() { return ClientConfig.dataFile("handy-freunde-" + FriendsOnline.myUuid(Minecraft.func_71410_x()) + ".json"); }
    /**
     * Returns "" for a missing key, a JSON null or a value that cannot be read as a string.
     */
    private static String text(JsonObject object, String key) { try { return object.get(key).getAsString(); } catch (Exception e) { return ""; } }
    private static JsonArray array(JsonObject object, String key) { return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray(); }
    /**
     * Removes two-character sequences starting with § and all control characters so a name shows
     * as plain text.
     */
    private static String plain(String value) { return value.replaceAll("§.", "").replaceAll("[\\r\\n\\p{Cntrl}]", ""); }

    /** Berechnet lokal die Duellwerte aus den eigenen Runden zwischen {@code accepted} und {@code end}. */
    static JsonArray challengeScores(JsonArray active, List<RoundArchive.Entry> games, String owner, long now) {
        // At most three scores are produced, one per active duel with a duration; a duel with zero
        // matching rounds still gets a score.
        JsonArray scores = new JsonArray();
        for (JsonElement item : active) {
            if (scores.size() == 3 || !item.isJsonObject()) continue;
            JsonObject duel = item.getAsJsonObject();
            if (!"active".equals(text(duel, "state")) || text(duel, "duration").isEmpty()) continue;
            long start = duel.get("accepted").getAsLong(), end = duel.get("end").getAsLong();
            // Zehn Minuten nach dem Ende werden keine Werte mehr gemeldet.
            if (now >= end + 10L * 60_000L) continue;
            int rounds = 0, value = 0;
            String metric = text(duel, "metric");
            for (RoundArchive.Entry g : games) {
                // Close time of the round; e.g. id 1_000_000 and socialEndSec 600 give 1_600_000,
                // which counts only if id is at or after accepted, closed is before end and not
                // after now.
                long closed = g.id + g.socialEndSec * 1000L;
                // Simulationen, abgebrochene, geteilte, fremde oder zu kurze Runden zählen nicht.
                if (!owner.equals(g.socialOwner) || g.sim || g.abrupt || g.crashed || !g.sharedBy.isEmpty() || g.socialEndSec < 30 || g.id < start || closed >= end || closed > now) continue;
                rounds++;
                // Beds are capped at 7 and finals at 28 per round; fastest keeps the shortest
                // winning time up to 3600 s, with 0 meaning none yet; bedhold keeps the longest
                // bed time capped at 3600; an unknown metric leaves value 0 while rounds still
                // counts.
                switch (metric) {
                    case "wins": if (g.won) value++; break;
                    case "beds": value += Math.min(7, g.beds); break;
                    case "finals": value += Math.min(28, g.finals); break;
                    case "fastest": if (g.won && g.socialEndSec <= 3600 && (value == 0 || g.socialEndSec < value)) value = g.socialEndSec; break;
                    case "bedhold": value = Math.max(value, Math.min(3600, g.socialBedSec)); break;
                    default: break;
                }
            }
            JsonObject score = new JsonObject();
            score.addProperty("id", text(duel, "id"));
            score.addProperty("rounds", rounds);
            score.addProperty("value", value);
            scores.add(score);
        }
        return scores;
    }

    static void addChallenges(JsonObject beat) {
        // Nur die zuletzt für dieses Konto empfangenen Duelle werden ausgewertet.
        if (!challengeOwner.equals(identity()) || challenges.size() == 0) return;
        // Passes the own uuid and current time so only this player's rounds closed so far count.
        beat.add("challenges", challengeScores(challenges, RoundArchive.list(), FriendsOnline.myUuid(Minecraft.func_71410_x()), System.currentTimeMillis()));
    }

    /**
     * Expects a body with "account" and a "social" object whose account matches; anything else
     * changes nothing on disk.
     */
    public static void received(JsonObject body) {
        if (!FriendsOnline.ON.on() || !body.has("social") || !body.get("social").isJsonObject()) return;
        final JsonObject received = body.getAsJsonObject("social");
        // Challenges are taken before the parking check, so duel scores stay current even while
        // notices are deferred.
        if (!text(received, "account").isEmpty() && text(received, "account").equals(text(body, "account"))) {
            challengeOwner = identity(); challenges = array(received, "challenges");
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Ohne Welt und ohne passendes Menü wird die Antwort für später zurückgehalten.
        if (minecraft.field_71439_g == null && !inboxMenu(minecraft)) { pendingResponse = new JsonObject(); if (body.has("account")) pendingResponse.add("account", body.get("account")); pendingResponse.add("social", body.get("social")); pendingOwner = identity(); return; }
        // This call handles the newest response, so an older parked one is dropped.
        pendingResponse = null;
        JsonObject social = received;
        JsonObject local = object();
        String account = text(social, "account");
        if (account.isEmpty() || !account.equals(text(body, "account"))) return;
        // Snapshot used to write the file only when something changed.
        String before = local.toString();
        // duelsWon is clamped to 0..400; a missing or unreadable value is ignored.
        try { Erfolge.max("friend_duels_won", Math.max(0, Math.min(400, social.get("duelsWon").getAsInt()))); } catch (Exception ignored) {}
        // A different account clears the seen list, so its items notify again.
        if (!account.equals(text(local, "account"))) { local.remove("seen"); local.addProperty("account", account); }
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        for (JsonElement old : array(local, "seen")) if (old.isJsonPrimitive()) seen.add(old.getAsString());
        List<JsonObject> invites = new ArrayList<JsonObject>();
        int badges = 0;
        for (JsonElement element : array(social, "invites")) {
            if (!element.isJsonObject()) continue;
            JsonObject invite = element.getAsJsonObject();
            String id = text(invite, "id"), state = text(invite, "state");
            // The key includes the state, so an invite seen as open notifies again once it is
            // accepted.
            if (!id.matches("[a-f0-9-]{36}") || !Arrays.asList("open", "accepted").contains(state)) continue;
            if (record(seen, "invite:" + id + ":" + state)) invites.add(invite);
        }
        for (JsonElement element : array(social, "challenges")) {
            if (!element.isJsonObject()) continue;
            JsonObject duel = element.getAsJsonObject();
            // Only open, incoming challenges with a duration notify, each id once.
            if (!"open".equals(text(duel, "state")) || !duel.has("incoming") || !duel.get("incoming").getAsBoolean()
                || text(duel, "duration").isEmpty() || !record(seen, "challenge:" + text(duel, "id"))) continue;
            ToastHud.notice(Lang.tr("Neue Herausforderung unter Freunde → Duelle", "New challenge under Friends → Challenges"), -10365204);
        }
        for (JsonElement element : array(social, "badges")) {
            if (!element.isJsonObject()) continue;
            String id = text(element.getAsJsonObject(), "id");
            if (!id.matches("[a-f0-9-]{36}") || !record(seen, "badge:" + id)) continue;
            badges++;
        }
        while (seen.size() > 250) seen.remove(seen.iterator().next());
        JsonArray keep = new JsonArray();
        for (String id : seen) keep.add(new JsonPrimitive(id));
        local.add("seen", keep);
        minecraft = Minecraft.func_71410_x();
        // With no player and something new, the screen is shown; if a MobileSocialScreen is
        // already open its parent is reused so screens do not stack.
        if (minecraft.field_71439_g == null && (!invites.isEmpty() || badges > 0)) {
            // Ohne Welt erscheinen neue Einladungen und Abzeichen im eigenen Bildschirm.
            GuiScreen behind = minecraft.field_71462_r instanceof MobileSocialScreen ? ((MobileSocialScreen) minecraft.field_71462_r).parent() : minecraft.field_71462_r;
            minecraft.func_147108_a(new MobileSocialScreen(behind, invites, badges));
        } else {
            // At most three invites get a toast; the chat line with Accept and Decline parts needs
            // a player and appears only for open invites.
            for (int i = 0; i < Math.min(3, invites.size()); i++) {
                JsonObject invite = invites.get(i);
                String friend = plain(text(invite, "name")), id = text(invite, "id"), state = text(invite, "state");
                String notice = "accepted".equals(state)
                    ? Lang.tr("Einladung angenommen: ", "Invitation accepted: ") + friend + Lang.tr(" – sprecht euch im Spiel ab.", " – arrange your game together.")
                    : friend + Lang.tr(" möchte mit dir spielen. Handy-App → Freunde.", " wants to play with you. Mobile app → Friends.");
                ToastHud.notice(notice, -10365204);
                if (minecraft.field_71439_g != null) { ChatComponentText message = new ChatComponentText(notice + " "); if ("open".equals(state)) { message.func_150257_a(choice(Lang.tr("[Annehmen] ", "[Accept] "), id, "accept")); message.func_150257_a(choice(Lang.tr("[Ablehnen]", "[Decline]"), id, "decline")); } minecraft.field_71439_g.func_145747_a(message); }
            }
            // Invites beyond the third are only counted in one toast.
            if (invites.size() > 3) ToastHud.notice(Lang.tr("Weitere Einladungen in der Handy-App: ", "More invitations in the mobile app: ") + (invites.size() - 3), -10365204);
            if (badges > 0) { String notice = Lang.tr("Neue private Wochenabzeichen: ", "New private weekly badges: ") + badges; ToastHud.notice(notice, -10365204); if (minecraft.field_71439_g != null) minecraft.field_71439_g.func_145747_a(new ChatComponentText(notice)); }
        }
        // A failed write is logged; the in-memory cache already holds the new state.
        try { if (!before.equals(local.toString())) JsonFiles.writeAtomic(file(), local.toString()); } catch (Exception e) { BwLog.LOG.warn("Mobile Freundeshinweise konnten nicht gespeichert werden", e); }
    }

    /** Menüs, in denen Hinweise auch ohne Welt gezeigt werden dürfen. */
    private static boolean inboxMenu(Minecraft minecraft) {
        return minecraft.field_71462_r instanceof GuiMainMenu || minecraft.field_71462_r instanceof CustomMenus.MainMenu
            || minecraft.field_71462_r instanceof MobileSocialScreen;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs at most every 500 ms and only while a response is parked.
        if (event.phase != TickEvent.Phase.END || pendingResponse == null || System.currentTimeMillis() < pendingCheck) return;
        // Abgeschaltete Funktion oder ein anderes Konto verwerfen die zurückgehaltene Antwort.
        pendingCheck = System.currentTimeMillis() + 500L;
        if (!FriendsOnline.ON.on() || !pendingOwner.equals(identity())) { pendingResponse = null; return; }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Cleared before the call so received can park it again itself if its own check fails.
        if (minecraft.field_71439_g != null || inboxMenu(minecraft)) { JsonObject next = pendingResponse; pendingResponse = null; received(next); }
    }

    /**
     * Clicking the label makes the client run "/client appinvite <action> <id>".
     */
    private static ChatComponentText choice(String label, String id, String action) {
        ChatComponentText part = new ChatComponentText(label);
        part.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client appinvite " + action + " " + id)));
        return part;
    }

    public static void respond(String action, String id) { respond(action, id, null); }

    /**
     * Rejects a call while a request is running or when the action is not accept or decline or the
     * id is not a 36-character hex-and-dash string, reporting a retry message to result if given.
     */
    public static void respond(String action, String id, BiConsumer<Boolean, String> result) {
        if (busy || !Arrays.asList("accept", "decline").contains(action) || !id.matches("[a-f0-9-]{36}")) { if (result != null) result.accept(false, Lang.tr("Bitte kurz warten und erneut versuchen.", "Please wait briefly and try again.")); return; }
        // who captures identity and account so a result arriving after a switch is not shown.
        final String who = identity() + ":" + account(); final String server = FriendsOnline.SERVER.get().trim();
        if (!FriendsOnline.ON.on() || server.isEmpty() || FriendsOnline.TOKEN.get().isEmpty()) { if (result != null) result.accept(false, Lang.tr("Keine Verbindung zum Freunde-Server.", "Not connected to the friends server.")); return; }
        // busy is set only after every check has passed, so a rejected call never blocks later
        // ones.
        JsonObject body = new JsonObject(); body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x())); body.addProperty("token", FriendsOnline.TOKEN.get()); body.addProperty("id", id); body.addProperty("action", action); busy = true;
        Thread worker = new Thread(() -> {
            String line; boolean ok = false;
            // Success needs "ok" set to true in the reply; any other reply or exception from post
            // gives the failure line.
            try { JsonObject data = FriendsOnline.post(server, "/api/social-client", body); if (!data.has("ok") || !data.get("ok").getAsBoolean()) throw new IllegalStateException("not saved"); ok = true; line = "accept".equals(action) ? Lang.tr("Angenommen. Sprecht euch im Spiel ab – es wurde nichts automatisch gestartet.", "Accepted. Arrange your game together – nothing was started automatically.") : Lang.tr("Einladung abgelehnt.", "Invitation declined."); }
            catch (Exception e) { line = Lang.tr("Einladung konnte nicht geändert werden. Bitte in der Handy-App prüfen.", "Invitation could not be changed. Please check in the mobile app."); }
            String message = line; boolean finished = ok;
            // Runs on the client thread via func_152344_a; busy is always released there, but the
            // message is shown only if identity and account are unchanged, as a toast when no
            // callback was given.
            Minecraft.func_71410_x().func_152344_a(() -> { busy = false; if (who.equals(identity() + ":" + account())) { if (result != null) result.accept(finished, message); else ToastHud.notice(message, -10365204); } });
        }, "Ascend-App-Einladung");
        // A daemon thread does not keep the JVM alive on exit.
        worker.setDaemon(true); worker.start();
    }
}
