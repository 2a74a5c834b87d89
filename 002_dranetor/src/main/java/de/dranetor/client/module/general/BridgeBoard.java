/*
 * Fetches the player's bridging drill rankings from the friends server and shows them in chat.
 * Every caller goes through fetch, which posts the uuid and token to /api/bridge, rebuilds RANKS
 * from the returned drills, and stamps fetchedAt. The map is static and concurrent because it is
 * written from background threads and read by afterSubmit. refreshSoon and show run on daemon
 * threads, while afterSubmit blocks its caller. Every message goes through chat, which hands it to
 * the client thread. busy and fetchedAt limit silent refreshes to one at a time and at most one
 * per minute.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Brücken-Rangliste: holt die Bestzeiten der Brücken-Stationen vom Freunde-Server (/api/bridge)
 * und zeigt den eigenen Platz bzw. die Spitze der Rangliste im Chat.
 */
public final class BridgeBoard {

    /** Aktueller Platz je Station (key → {rank, players}). */
    private static final Map<String, int[]> RANKS = new ConcurrentHashMap<>();
    /**
     * Zero at start, so the first refreshSoon passes the age check. It is also set after a failed
     * background load.
     */
    private static volatile long fetchedAt;
    /**
     * Set before the thread starts and cleared in finally, so refreshSoon skips while a load is
     * still running.
     */
    private static volatile boolean busy;

    private BridgeBoard() {}

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /** true nur für Brücken-Keys (straight32 etc.). */
    static boolean bridgeKey(String key) { return key != null && key.matches("(straight|diag|back)[0-9]{1,3}"); }

    /** Hübscher Stationsname: "straight32" → "Gerade 32". */
    static String kindName(String key) {
        // Drops the trailing digits, so "diag16" becomes "diag". The next line keeps only the
        // digits, "16".
        String k = key.replaceAll("[0-9]+$", "");
        String len = key.replaceAll("^[a-z]+", "");
        // Any prefix other than straight or diag gets the backwards label, so "back8" in English
        // gives "Backwards 8".
        String n = k.equals("straight") ? tr("Gerade", "Straight")
                : k.equals("diag") ? tr("Diagonal", "Diagonal") : tr("Rückwärts", "Backwards");
        return n + " " + len;
    }

    private static void chat(ChatComponentText c) {
        Minecraft mc = Minecraft.func_71410_x();
        // The message is queued onto the client thread. If no player exists when it runs, it is
        // dropped.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(c);
        });
    }

    /** Lädt die Rangliste und merkt sich den eigenen Platz je Station. */
    private static JsonObject fetch() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        JsonObject r = FriendsOnline.post(FriendsOnline.serverAddress(), "/api/bridge", body);
        // Cleared only after the post has returned, so a failed request leaves the previous ranks
        // in place.
        RANKS.clear();
        if (r.has("drills")) for (JsonElement e : r.getAsJsonArray("drills")) {
            JsonObject d = e.getAsJsonObject();
            // Only stations with a "me" object are stored, as {rank, players}. Stations where the
            // player has no entry drop out of the map.
            if (d.has("me")) RANKS.put(d.get("key").getAsString(),
                    new int[] { d.getAsJsonObject("me").get("rank").getAsInt(), d.get("players").getAsInt() });
        }
        fetchedAt = System.currentTimeMillis();
        return r;
    }

    /** Hält die Plätze frisch (leise, höchstens minütlich, im Hintergrund). */
    static void refreshSoon() {
        // Returns early while a load runs, when DrillBoard is not ready, or when the last load is
        // under 60000 ms old.
        if (busy || !DrillBoard.ready() || System.currentTimeMillis() - fetchedAt < 60_000) return;
        busy = true;
        Thread t = new Thread(() -> {
            // A failure also updates fetchedAt, so an unreachable server is retried at most once a
            // minute rather than on every call.
            try { fetch(); } catch (Exception e) { BwLog.LOG.info("Brücken-Rangliste nicht geladen: " + e); fetchedAt = System.currentTimeMillis(); } finally { busy = false; }
        }, "Ascend-Bruecke");
        t.setDaemon(true); t.start();
    }

    /**
     * Nach einem gemeldeten Lauf: aktuellen Rang synchron holen und mit einem Link zur
     * Rangliste im Chat anzeigen, samt Verbesserung gegenüber dem bisherigen Platz.
     */
    static void afterSubmit(String key) {
        try {
            // Read before fetch, because fetch clears the map.
            int[] old = RANKS.get(key);
            fetch();
            int[] now = RANKS.get(key);
            if (now == null) return;
            // Shown only when the rank number went down. An old rank of 7 and a new rank of 4
            // gives "(▲ 3)".
            String up = (old != null && now[0] < old[0]) ? " §g(▲ " + (old[0] - now[0]) + ")" : "";
            // Places 1 to 3 are highlighted in bold gold, all others in yellow.
            ChatComponentText c = SignalText.component("§8» §b[" + tr("Brücken-Rangliste", "Bridging board") + "] §f" + kindName(key)
                    + tr(" Blöcke: ", " blocks: ") + (now[0] <= 3 ? "§6§l" : "§e") + tr("Platz ", "place ") + now[0]
                    + " §7" + tr("von ", "of ") + now[1] + tr(" weltweit", " worldwide") + up
                    + " §8· §b§n" + tr("ansehen", "view"));
            c.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, AscendWeb.base() + "/bruecke")));
            chat(c);
        } catch (Exception e) { BwLog.LOG.info("Brücken-Platz nicht geladen: " + e); }
    }

    /** Die Brücken-Rangliste in den Chat; eigene Bestzeiten werden vorher nachgemeldet. */
    public static void show() {
        if (!DrillBoard.ready()) {
            chat(SignalText.component("§h[Ascend] " + tr("Dafür braucht es den Freunde-Server und „Meine Werte zum Vergleich teilen“ (Modul Freunde online).", "This needs the friends server and “share my stats” (module Friends online).")));
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // Eigene Stationsbestzeiten erst melden, dann die Rangliste holen
                for (Map.Entry<String, Double> e : TrainingDrills.allBests().entrySet())
                    if (bridgeKey(e.getKey())) try { DrillBoard.sendNow(e.getKey(), e.getValue(), true); } catch (Exception ignored) {}
                JsonObject r = fetch();
                chat(SignalText.component("§8» §b§l" + tr("Brücken-Rangliste", "Bridging leaderboard") + " §7" + tr("(alle Ascend-Spieler)", "(all Ascend players)")));
                int shown = 0;
                for (JsonElement e : r.getAsJsonArray("drills")) {
                    JsonObject d = e.getAsJsonObject();
                    // If the player holds any rank, only their own stations are listed. With no
                    // own ranks at all, every station is listed.
                    if (!d.has("me") && RANKS.size() > 0) continue; // mit eigenen Plätzen nur die eigenen Stationen zeigen
                    StringBuilder sb = new StringBuilder(" §e" + kindName(d.get("key").getAsString()) + " §8» ");
                    int i = 0;
                    for (JsonElement row : d.getAsJsonArray("rows")) {
                        // At most the first three rows per station are printed.
                        if (i >= 3) break;
                        JsonObject x = row.getAsJsonObject();
                        // i is incremented inside the separator check, so the printed number is
                        // one-based. The first row gets no separator and reads "1.".
                        sb.append(i++ > 0 ? " §8· " : "").append("§7").append(i).append(". §f").append(x.get("name").getAsString())
                                .append(" §7").append(String.format(Locale.GERMANY, "%.1f s", x.get("sec").getAsDouble()));
                    }
                    if (d.has("me")) {
                        JsonObject me = d.getAsJsonObject("me");
                        sb.append(" §8| §g").append(tr("Du: #", "You: #")).append(me.get("rank").getAsInt()).append(" §7")
                                .append(String.format(Locale.GERMANY, "%.1f s", me.get("sec").getAsDouble()));
                    }
                    chat(SignalText.component(sb.toString()));
                    shown++;
                }
                // shown stays 0 when the drills array is empty or every drill was skipped.
                if (shown == 0) chat(SignalText.component("§7" + tr("Noch keine Zeiten. Trainingsinsel → Station „Gerade Bridge“ – deine Bestzeit kommt automatisch in die Liste.", "No times yet. Training island → station “Straight bridge” – your best time joins the list automatically.")));
                ChatComponentText more = SignalText.component(" §b§n" + tr("Ganze Rangliste ansehen", "View the full leaderboard"));
                more.func_150255_a(new ChatStyle().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, AscendWeb.base() + "/bruecke")));
                chat(more);
            } catch (Exception e) {
                // Any failure, including a response without a drills array, is reported with the
                // exception message only.
                chat(SignalText.component("§h[Ascend] " + tr("Brücken-Rangliste nicht geladen: ", "Bridging board not loaded: ") + e.getMessage()));
            }
        }, "Ascend-Bruecke");
        t.setDaemon(true); t.start();
    }
}
