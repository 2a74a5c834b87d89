/*
 * Publishes the client's current situation as Discord Rich Presence over a local IPC pipe.
 * Throttled client ticks call updateText to rebuild the details and state strings, and onTick
 * starts one daemon worker when the module is on and an app ID is set. The worker connects to the
 * first reachable pipe, sends a handshake, then sends a SET_ACTIVITY frame built by activity
 * whenever the text changes. It clears the presence when the module is switched off or the ID
 * changes. The three volatile strings are the state shared between the game thread and the worker.
 */
package de.dranetor.client.module;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.module.general.RoundSummary;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Discord Rich Presence über den IPC-Named-Pipe (\\.\pipe\discord-ipc-N).
 * Gesendet werden Runde, Kills, Finals, Betten und Server samt
 * "Spielt seit"-Zähler. Läuft kein Discord, zeigt nur die Statuszeile
 * einen Hinweis.
 */
public final class DiscordStatus extends Module {

    /**
     * Hidden switch that holds the module's on/off state; init binds it as the enabled flag, and
     * the worker polls it to know when to stop.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Accepts an empty ID, which keeps onTick from starting a worker, or 15 to 22 digits after
     * trimming; 'abc' is rejected.
     */
    static final TextSetting APP_ID = new TextSetting("appId", "Discord-App-ID", "")
            .maxLength(24).placeholder("123456789012345678")
            .validator(s -> s == null || s.trim().isEmpty() || s.trim().matches("\\d{15,22}"));
    static final BoolSetting STATS = new BoolSetting("stats", "Kills/Finals zeigen", true);
    static final BoolSetting SERVER = new BoolSetting("server", "Server zeigen", true);

    /**
     * Written by updateText on the game thread and read by the worker, which joins details and
     * state to detect a change.
     */
    private static volatile String details = "";
    private static volatile String state = "";
    private static volatile String connStatus = "";
    /** Startzeit für den "Spielt seit"-Zähler, gesetzt beim Laden der Klasse. */
    private static final long START = System.currentTimeMillis() / 1000L;
    private static Thread worker;

    public DiscordStatus() {
        super("discord", "Discord-Status", "Zeigt in Discord, was du gerade spielst", Category.SOZIAL);
    }

    @Override
    public String icon() {
        return "bolt";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(APP_ID.desc("Einmalig nötig:", "1. discord.com/developers/applications öffnen",
                "2. 'New Application' anlegen", "3. 'Application ID' hier einfügen"));
        add(STATS.desc("Während der Runde deine Kills, Finals und Betten"));
        add(SERVER.desc("Zeigt Hypixel bzw. Einzelspieler an"));
        add(new InfoSetting("status", "Verbindung",
                () -> Collections.singletonList(connStatus.isEmpty()
                        ? "\u00a78" + ClientExtras.tr("Nicht verbunden", "Not connected") : connStatus)));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs only in the END phase, and there only when there is no player, no world, or the
        // player's counter is a multiple of 40 (80 runs, 81 is skipped).
        if (event.phase != TickEvent.Phase.END
                || mc.field_71439_g != null && mc.field_71439_g.field_70173_aa % 40 != 0 && mc.field_71441_e != null)
            return;
        updateText(mc);
        // A new worker starts only after the previous run has returned, so the 30 s pause at the
        // end of run spaces out retries.
        if (ON.on() && (worker == null || !worker.isAlive()) && !APP_ID.get().trim().isEmpty()) {
            worker = new Thread(DiscordStatus::run, "bwclient-discord");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void updateText(Minecraft mc) {
        if (mc.field_71441_e == null) {
            details = ClientExtras.tr("Im Hauptmenü", "In the main menu");
            state = "";
            return;
        }
        boolean hypixel = mc.func_147104_D() != null
                && mc.func_147104_D().field_78845_b.toLowerCase(Locale.ROOT).contains("hypixel");
        // Empty when server display is off; otherwise singleplayer is checked first, then a server
        // entry containing 'hypixel' in any case, else generic multiplayer.
        String where = !SERVER.on() ? ""
                : mc.func_71356_B() ? ClientExtras.tr("Einzelspieler", "Singleplayer")
                : hypixel ? "Hypixel" : ClientExtras.tr("Mehrspieler", "Multiplayer");
        if (Bedwars.inGame(mc)) {
            details = "Bedwars \u00b7 " + ClientExtras.tr("in einer Runde", "in a round");
            int[] r = RoundSummary.current();
            // With stats on and round counters present, e.g. {3, 1, 0} gives '3 Kills · 1 Finals ·
            // 0 beds' in English; otherwise the state falls back to the location.
            state = STATS.on() && r != null
                    ? r[0] + " Kills \u00b7 " + r[1] + " Finals \u00b7 " + r[2] + " "
                    + ClientExtras.tr("Betten", "beds") : where;
        } else if (Bedwars.isBedwars(mc)) {
            details = ClientExtras.tr("Bedwars-Lobby", "Bed Wars lobby");
            state = where;
        } else {
            details = where.isEmpty() ? ClientExtras.tr("Spielt Minecraft", "Playing Minecraft") : where;
            state = "";
        }
    }

    /** Pipe-Worker: verbindet, dann 3-Sekunden-Takt – nur bei Änderung senden. */
    private static void run() {
        String id = APP_ID.get().trim();
        // Tries pipe indices 0 to 9 in order; any exception, including a pipe breaking later,
        // records the not-found status and moves on to the next index.
        for (int i = 0; i < 10 && ON.on(); i++) {
            File pipe = new File("\\\\.\\pipe\\discord-ipc-" + i);
            try (RandomAccessFile f = new RandomAccessFile(pipe, "rw")) {
                write(f, 0, "{\"v\":1,\"client_id\":\"" + id + "\"}");
                read(f);
                connStatus = "\u00a7g" + ClientExtras.tr("Verbunden mit Discord", "Connected to Discord");
                String last = "";
                // Ends when the module is turned off or the app ID is edited; the presence is then
                // cleared and run returns at once, so onTick can start a worker with the new ID.
                while (ON.on() && id.equals(APP_ID.get().trim())) {
                    String now = details + "|" + state;
                    if (!now.equals(last)) {
                        last = now;
                        write(f, 1, activity(true));
                        read(f);
                    }
                    Thread.sleep(3000);
                }
                write(f, 1, activity(false)); // Modul aus / App-ID geändert -> Status löschen
                read(f);
                connStatus = "";
                return;
            } catch (Exception e) {
                connStatus = "\u00a7h" + ClientExtras.tr(
                        "Discord nicht gefunden (läuft die Discord-App?)", "Discord not found (is the Discord app running?)");
            }
        }
        // Reached only when every attempt failed or the module was off; the worker stays alive
        // during this pause, so onTick does not replace it for 30 s.
        try {
            Thread.sleep(30000);
        } catch (InterruptedException ignored) {
        }
    }

    private static String activity(boolean show) {
        // The part of the runtime name before '@' is parsed as an int and sent as pid.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        JsonObject args = new JsonObject();
        args.addProperty("pid", Integer.parseInt(pid));
        // With show false the args carry only the pid, which is the frame run sends to clear the
        // presence.
        if (show) {
            JsonObject a = new JsonObject();
            a.addProperty("details", details);
            if (!state.isEmpty()) a.addProperty("state", state);
            JsonObject ts = new JsonObject();
            ts.addProperty("start", START);
            a.add("timestamps", ts);
            args.add("activity", a);
        }
        JsonObject root = new JsonObject();
        root.addProperty("cmd", "SET_ACTIVITY");
        root.add("args", args);
        root.addProperty("nonce", UUID.randomUUID().toString());
        return root.toString();
    }

    /**
     * Each frame is an 8-byte little-endian header (opcode, payload length) followed by UTF-8
     * JSON; op 1 with '{}' writes 10 bytes: 1,0,0,0, 2,0,0,0, then the two braces.
     */
    private static void write(RandomAccessFile f, int op, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(data.length).put(data);
        f.write(b.array());
    }

    /**
     * Reads one reply frame and discards it, keeping each write paired with its reply; the length
     * at offset 4 is clamped to 0..65536, so a negative length reads no body.
     */
    private static void read(RandomAccessFile f) throws Exception {
        byte[] head = new byte[8];
        f.readFully(head);
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        byte[] body = new byte[Math.max(0, Math.min(len, 65536))];
        f.readFully(body);
    }
}
