/*
 * Reports drill scores to the friends server and loads the shared drill rankings, which show()
 * prints in chat. Every network path first checks ready(): stat sharing must be on and both the
 * server address and the token must be non-empty. Requests are built as JSON with uuid and token
 * and go out through FriendsOnline.post. submit, submitDirect and show start daemon threads so the
 * game never waits on the network, while sendNow and drills block and throw to their caller. Chat
 * lines are handed to the client through chat().
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;

/**
 * Übungs-Ranglisten über den Freunde-Server: meldet Werte an /api/drill und lädt die
 * gemeinsamen Ranglisten von /api/drills.
 */
public final class DrillBoard {

    /**
     * Chooses the English or German text by Lang.english() at the moment of the call.
     */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    private DrillBoard() {}

    // Nur verfügbar, wenn über den Freunde-Server geteilt wird.
    public static boolean available() { return ready(); }

    /**
     * When not ready, the future completes at once with null rather than failing, so callers must
     * check for null; errors from drills() become an exceptionally completed future via
     * CompletionException.
     */
    public static CompletableFuture<JsonObject> rankings() {
        if (!ready()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try {
                return drills();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    // Anzeigename eines Ranglisten-Schlüssels: Shop-Sprint-Aufgabe oder Übungsname plus angehängte Zahl.
    public static String title(String key) {
        for (ShopSprint.Task task : ShopSprint.Task.values())
            if (task.key().equals(key)) return "Shop-Speedrun · " + task.title();
        // Shop-sprint keys are matched exactly first; otherwise, for example, "parkour3" looks up
        // the name for "parkour" and appends "3", while a key without digits gets the name plus a
        // trailing space.
        return Lang.t(Career.drillName(key.replaceAll("[0-9]+$", "")))
                + " " + key.replaceAll("^[^0-9]+", "");
    }

    /** Nur mit Freunde-Server, eingeschaltetem Teilen und Token. */
    static boolean ready() {
        String s = FriendsOnline.serverAddress();
        // The null check on the address comes before isEmpty, so a missing address returns false
        // instead of throwing.
        return FriendsOnline.SHARE_STATS.on() && s != null && !s.isEmpty()
                && !FriendsOnline.TOKEN.get().isEmpty();
    }

    /** Meldet einen Wert an /api/drill. */
    private static void send(String key, double v, boolean lower) throws Exception {
        // "lower" tells the server that smaller values rank higher for this key.
        JsonObject body = new JsonObject();
        body.addProperty("uuid",  FriendsOnline.myUuid(Minecraft.func_71410_x()));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        body.addProperty("key",   key);
        body.addProperty("value", v);
        body.addProperty("lower", lower);
        FriendsOnline.post(FriendsOnline.serverAddress(), "/api/drill", body);
    }

    /** Synchron melden; Fehler gehen an den Aufrufer. */
    static void sendNow(String key, double v, boolean lower) throws Exception { send(key, v, lower); }

    /** Meldet einen Wert im Hintergrund, ohne Bridge-Nachlauf. */
    static void submitDirect(String key, double v, boolean lower) {
        // Calls with a value of zero or below, or made while not ready, are dropped silently; a
        // failed send is only logged.
        if (!ready() || v <= 0) return;
        Thread t = new Thread(() -> {
            try { send(key, v, lower); }
            catch (Exception e) { BwLog.LOG.info("Duell-Ergebnis nicht gemeldet: " + e); }
        }, "Ascend-Uebungen");
        // A daemon thread does not keep the JVM alive when the client exits.
        t.setDaemon(true);
        t.start();
    }

    /** Lädt die Ranglisten von /api/drills. */
    static JsonObject drills() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid",  FriendsOnline.myUuid(Minecraft.func_71410_x()));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        return FriendsOnline.post(FriendsOnline.serverAddress(), "/api/drills", body);
    }

    /** Meldet den neuen Bestwert asynchron hoch. */
    static void submit(String key, double v, boolean lower) {
        if (!ready() || v <= 0) return;
        Thread t = new Thread(() -> {
            try {
                // The bridge follow-up runs only after the post returned without an exception; any
                // failure skips it and is logged.
                send(key, v, lower);
                // Bridge-Schlüssel bekommen einen Nachlauf.
                if (BridgeBoard.bridgeKey(key)) BridgeBoard.afterSubmit(key);
            }
            catch (Exception e) { BwLog.LOG.info("Übungs-Bestwert nicht gemeldet: " + e); }
        }, "Ascend-Uebungen");
        t.setDaemon(true);
        t.start();
    }

    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        // The player is checked inside the task, when it runs, so a message whose player has left
        // by then is dropped.
        mc.func_152344_a(() -> {
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component(s));
        });
    }

    // Zeigt die gemeinsamen Übungs-Ranglisten im Chat.
    public static void show() {
        // Without the server setup, only a hint is shown and no thread is started.
        if (!ready()) {
            chat("\u00a7h[Ascend] " + tr("Daf\u00fcr braucht es den Freunde-Server und \u201eMeine Werte zum Vergleich teilen\u201c (Modul Freunde online).",
                    "This needs the friends server and \u201cshare my stats\u201d (module Friends online)."));
            return;
        }
        chat("\u00a78\u00bb \u00a7b" + tr("\u00dcbungs-Rangliste wird geladen \u2026", "Loading drill ranking \u2026"));
        Thread t = new Thread(() -> {
            try {
                // eigene Übungs-Bestwerte vorher mitmelden
                for (Map.Entry<String, Double> e :
                        TrainingDrills.allBests().entrySet()) {
                    // The lower flag is the inverse of upIsBetter, and own bests are sent before
                    // the fetch so the ranking includes them; one failing send aborts the loop and
                    // ends in the error message below.
                    send(e.getKey(), e.getValue(), !TrainingDrills.upIsBetter(e.getKey()));
                }
                JsonObject body = new JsonObject();
                body.addProperty("uuid",  FriendsOnline.myUuid(Minecraft.func_71410_x()));
                body.addProperty("token", FriendsOnline.TOKEN.get());
                JsonObject r = FriendsOnline.post(FriendsOnline.serverAddress(), "/api/drills", body);
                int shown = 0;
                // A reply without "drills" leaves shown at 0, which leads to the "no shared drill
                // yet" hint.
                if (r.has("drills")) for (JsonElement d : r.getAsJsonArray("drills")) {
                    JsonObject o = d.getAsJsonObject();
                    String key = o.get("key").getAsString();
                    // Weekly points and duel keys are left out because they are not drills for
                    // this list.
                    if (key.startsWith("wochepkt") || key.startsWith("duel")) continue; // Wochenpunkte und Duelle überspringen
                    boolean lower = o.get("lower").getAsBoolean();
                    StringBuilder sb = new StringBuilder("" + "§e" + Career.drillName(
                            key.replaceAll("[0-9]+$", "")) + " " + key.replaceAll("^[^0-9]+", "") + " §8» ");
                    int rank = 0;
                    for (JsonElement row : o.getAsJsonArray("rows")) {
                        JsonObject x = row.getAsJsonObject();
                        rank++;
                        double v = x.get("value").getAsDouble();
                        boolean me = x.get("me").getAsBoolean();
                        // Rows arrive already ordered, so rank is just the position; a timed value
                        // of 12.34 prints as "12,3 s" in German format, while a count such as 17.6
                        // prints as "18".
                        sb.append(rank > 1 ? " §8· " : "")
                          .append(me ? "§g" : "§7").append(rank).append(". ")
                          .append(me ? tr("Du", "You") : x.get("name").getAsString()).append(" §f")
                          .append(lower ? String.format(Locale.GERMANY, "%.1f s", v) : String.valueOf(Math.round(v)));
                    }
                    chat(" " + sb);
                    shown++;
                }
                if (shown == 0) chat("\u00a77" + tr("Noch keine gemeinsame \u00dcbung: sobald ein gegenseitiger Freund dieselbe \u00dcbung gemacht hat, erscheint sie hier.",
                        "No shared drill yet: once a mutual friend has done the same drill, it shows up here."));
            } catch (Exception e) {
                // The whole load reports a single error line, whether a send, the fetch or the
                // parsing failed.
                chat("\u00a7h[Ascend] " + tr("Rangliste nicht geladen: ", "Ranking not loaded: ") + e.getMessage());
            }
        }, "Ascend-Uebungen");
        t.setDaemon(true);
        t.start();
    }
}
