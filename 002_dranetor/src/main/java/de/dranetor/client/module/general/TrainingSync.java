/*
 * Debounces training uploads: request() sets a due time five seconds ahead, and each later request
 * pushes it back. The client tick handler uploads once that time has passed, nothing is in flight
 * and DrillBoard.ready() holds. It then clears the due time, builds the JSON body on the client
 * thread and posts it on a daemon thread. A failed post reschedules a minute later.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.SafeEvents;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Keeps the training record on the friends server in step: after a drill result it sends the
 * run history of every drill (ProgressLog) and the bests, so they follow the account to other
 * computers and the website. Sent only while stats sharing is on (DrillBoard.ready()); several
 * results within a few seconds go out as one upload.
 */
public final class TrainingSync {
    /** A result waits this long, so a burst of results is sent once. */
    static final long DELAY_MS = 5_000L;
    /** After a failed upload the next try waits a minute. */
    static final long RETRY_MS = 60_000L;

    /**
     * Zero means nothing is pending; otherwise it is the wall-clock millisecond after which tick
     * uploads. Example: a request at t and another at t+3000 give a due time of t+8000.
     */
    private static volatile long dueAt;
    /**
     * Set before the body is built and cleared only by the upload thread, so ticks skip while a
     * post runs.
     */
    private static volatile boolean busy;
    private static boolean registered;

    private TrainingSync() {}

    /** Hooks the tick handler in once. */
    public static synchronized void register() {
        // The synchronized flag check keeps repeated calls from subscribing a second handler,
        // which would double the tick checks.
        if (registered) return;
        registered = true;
        SafeEvents.register(new TrainingSync());
    }

    /** A training result was recorded: upload soon. */
    public static void request() {
        dueAt = System.currentTimeMillis() + DELAY_MS;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // While sharing is off, dueAt stays set, so the upload waits until ready() turns true.
        if (event.phase != TickEvent.Phase.END || dueAt == 0 || busy
                || System.currentTimeMillis() < dueAt || !DrillBoard.ready()) return;
        // Cleared before the push, so a result recorded during the upload schedules a fresh one
        // instead of being lost.
        dueAt = 0;
        push(FriendsOnline.serverAddress(), FriendsOnline.myUuid(Minecraft.func_71410_x()),
                FriendsOnline.TOKEN.get());
    }

    /** The upload: uuid, token, history per drill and the bests. */
    static JsonObject body(String uuid, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        body.addProperty("token", token);
        body.add("history", ProgressLog.copy());
        JsonObject bests = new JsonObject();
        for (Map.Entry<String, Double> e : TrainingDrills.allBests().entrySet()) {
            JsonObject b = new JsonObject();
            b.add("value", new JsonPrimitive(e.getValue()));
            // True when a smaller value is the better one for that drill.
            b.addProperty("lower", !TrainingDrills.upIsBetter(e.getKey()));
            bests.add(e.getKey(), b);
        }
        body.add("bests", bests);
        return body;
    }

    private static void push(String server, String uuid, String token) {
        busy = true;
        // The body is built on the client thread, where the settings and the log are written.
        JsonObject body = body(uuid, token);
        Thread t = new Thread(() -> {
            try {
                FriendsOnline.post(server, "/api/training/sync", body);
            } catch (Exception e) {
                BwLog.LOG.info("Trainingsverlauf nicht abgeglichen: " + e);
                // Retried later unless a newer result already scheduled an upload.
                if (dueAt == 0) dueAt = System.currentTimeMillis() + RETRY_MS;
            } finally {
                busy = false;
            }
        }, "Ascend-TrainingSync");
        t.setDaemon(true);
        t.start();
    }
}
