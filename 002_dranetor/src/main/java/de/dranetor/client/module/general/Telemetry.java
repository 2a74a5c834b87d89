/*
 * Collects opt-in usage statistics and sends them at most once a day. state keeps a JSON document
 * on disk with a random id replaced each month, up to four earlier ids, the last send date and a
 * capped crash list. payload turns that plus coarse system facts into the request body, which
 * example also renders for display. onTick samples FPS and calls sendIfDue, a successful send
 * clears the crash list, and deleteAll asks the server to erase every known id and starts a new
 * one.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.module.ClientModule;
import de.dranetor.client.setting.BoolSetting;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class Telemetry {
    /**
     * While false, crash and sendIfDue return at once without recording or sending.
     */
    public static final BoolSetting CONSENT =
            new BoolSetting("telemetry", "Anonyme Nutzungsdaten senden", false);
    private static JsonObject state;
    private static long startedAt;
    private static double fpsSum;
    private static int fpsCount;
    /**
     * debugAttempts counts every sendIfDue call, even without consent, and debugSent counts sends
     * the server answered ok; a non-null debugServer replaces FriendsOnline.serverAddress().
     */
    public static int debugAttempts;
    public static int debugSent;
    public static String debugServer;

    private static File file() {
        return ClientConfig.dataFile("nutzungsdaten.json");
    }

    /**
     * Loads the file on first use, falls back to an empty object if it is missing or unreadable,
     * and makes sure the crashes and oldIds arrays exist.
     */
    private static synchronized JsonObject state() {
        if (state == null) {
            try {
                File f = file();
                state = f.isFile() ? new JsonParser().parse(new String(
                        Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        .getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                state = new JsonObject();
            }
            if (!state.has("crashes")) state.add("crashes", new JsonArray());
            if (!state.has("oldIds")) state.add("oldIds", new JsonArray());
        }
        // The first seven characters of the ISO local date are year and month, so the id is
        // replaced on the first call in a new month or when none exists.
        String month = LocalDate.now().toString().substring(0, 7);
        if (!state.has("id") || !month.equals(state.has("month") ? state.get("month").getAsString() : "")) {
            if (state.has("id")) {
                JsonArray old = state.getAsJsonArray("oldIds");
                JsonArray keep = new JsonArray();
                old.add(new JsonPrimitive(state.get("id").getAsString()));
                // Keeps the newest four old ids: with four stored plus the current one appended
                // there are five, and the loop starts at index 1.
                for (int i = Math.max(0, old.size() - 4); i < old.size(); i++) keep.add(old.get(i));
                state.add("oldIds", keep);
            }
            // A random UUID with its dashes removed, 32 hex characters.
            state.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            state.addProperty("month", month);
            save();
        }
        return state;
    }

    private static synchronized void save() {
        try {
            Files.write(file().toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failed write is only logged, and the in-memory state keeps its changes.
            BwLog.LOG.warn("Nutzungsdaten nicht gespeichert: " + e);
        }
    }

    public static synchronized void crash(Throwable t, String module) {
        if (!CONSENT.get()) return;
        JsonArray c = state().getAsJsonArray("crashes");
        // At most 20 crashes are kept until a successful send clears them; later ones are dropped.
        if (c.size() >= 20) return;
        JsonObject o = new JsonObject();
        // Only the exception's simple class name and the module id are stored.
        o.addProperty("art", t == null ? "?" : t.getClass().getSimpleName());
        o.addProperty("modul", module == null ? "" : module);
        c.add(o);
        save();
    }

    private static String ramGroup() {
        try {
            long b = ((com.sun.management.OperatingSystemMXBean)
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean())
                    .getTotalPhysicalMemorySize();
            // Bytes are divided by 2^30 and rounded, so 15.6 GiB becomes 16 and falls in the 8–16
            // GB band; any failure, including the cast, yields "?".
            long gb = Math.round(b / 1073741824.0);
            return gb < 4 ? "unter 4 GB" : gb <= 8 ? "4–8 GB" : gb <= 16 ? "8–16 GB"
                    : gb <= 32 ? "16–32 GB" : "über 32 GB";
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String fpsGroup() {
        if (fpsCount == 0) return "?";
        // Mean of the sampled values, e.g. samples 50 and 90 give 70, in the 60–120 band.
        double f = fpsSum / fpsCount;
        return f < 30 ? "unter 30" : f < 60 ? "30–60" : f < 120 ? "60–120"
                : f < 240 ? "120–240" : "über 240";
    }

    private static String os() {
        String n = System.getProperty("os.name", "?");
        // Windows names keep only letters, digits and spaces, Mac and Linux reduce to one label
        // each, and anything else becomes "Andere".
        return n.startsWith("Windows") ? n.replaceAll("[^A-Za-z0-9 ]", "").trim()
                : n.startsWith("Mac") ? "macOS" : n.startsWith("Linux") ? "Linux" : "Andere";
    }

    public static synchronized JsonObject payload() {
        JsonObject o = new JsonObject();
        o.addProperty("id", state().get("id").getAsString());
        o.addProperty("version", "9.47.319");
        o.addProperty("os", os());
        o.addProperty("ram", ramGroup());
        o.addProperty("lang", Lang.english() ? "en" : "de");
        o.addProperty("theme", ClientModule.THEME.get());
        o.addProperty("fps", fpsGroup());
        JsonArray mods = new JsonArray();
        // Only modules that have an enabled setting and are on are listed by id; "modules" is
        // their count.
        for (Module m : ModuleManager.all())
            if (m.enabledSetting() != null && m.isEnabled()) mods.add(new JsonPrimitive(m.id));
        o.addProperty("modules", mods.size());
        o.add("mods", mods);
        o.add("crashes", state().getAsJsonArray("crashes"));
        return o;
    }

    public static List<String> example() {
        List<String> l = new ArrayList<>();
        JsonObject p = payload();
        l.add("§7" + Lang.tr("So sieht es aus (genau diese Daten):",
                "This is it (exactly this data):"));
        l.add("§fKennung §7" + p.get("id").getAsString().substring(0, 8) + "… "
                + Lang.tr("(zufällig, jeden Monat neu)", "(random, new every month)"));
        l.add("§fVersion §7" + p.get("version").getAsString() + " · §f" + p.get("os").getAsString()
                + " §7· RAM " + p.get("ram").getAsString() + " · FPS " + p.get("fps").getAsString()
                + " · " + p.get("lang").getAsString());
        l.add("§fTheme §7" + p.get("theme").getAsString() + " · §f" + p.get("modules").getAsInt()
                + Lang.tr(" Module an", " modules on") + " §7(" + Lang.tr("nur IDs", "IDs only") + ")");
        int c = p.getAsJsonArray("crashes").size();
        l.add("§f" + Lang.tr("Abstürze ", "Crashes ") + "§7" + c + " "
                + Lang.tr("(Fehlerart + Modul, ohne Pfade oder Logs)",
                "(error type + module, no paths or logs)"));
        l.add("§8" + Lang.tr("Nie: Name, UUID, IP, Freunde, Chat, Server, Rundendaten, Dateipfade.",
                "Never: name, UUID, IP, friends, chat, servers, game data, file paths."));
        return l;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        if (startedAt == 0) {
            startedAt = now;
        }
        // Samples FPS each time mc.field_71439_g.field_70173_aa is a multiple of 100 while a world
        // exists, skipping zero readings.
        if (mc.field_71441_e != null && mc.field_71439_g != null
                && mc.field_71439_g.field_70173_aa % 100 == 0
                && Minecraft.func_175610_ah() > 0) {
            fpsSum += Minecraft.func_175610_ah();
            fpsCount++;
        }
        // Once three minutes have passed since the first tick, a send is attempted whenever
        // field_70173_aa is 600 modulo 1200; sendIfDue itself limits real sends to one a day.
        if (now - startedAt > 180000 && mc.field_71439_g != null
                && mc.field_71439_g.field_70173_aa % 1200 == 600) {
            sendIfDue(false);
        }
    }

    public static void sendIfDue(boolean force) {
        debugAttempts++;
        if (!CONSENT.get()) return;
        String today = LocalDate.now().toString();
        JsonObject st = state();
        // Once-a-day rule, comparing ISO date strings; force skips it.
        if (!force && st.has("last") && today.equals(st.get("last").getAsString())) return;
        String server = debugServer != null ? debugServer : FriendsOnline.serverAddress();
        if (server == null || server.trim().isEmpty()) return;
        // "last" is saved before the post runs, so a failed post still counts as today's send and
        // is not repeated that day unless forced.
        JsonObject body = payload();
        st.addProperty("last", today);
        save();
        // The post runs on a daemon thread, which keeps the tick from blocking and cannot hold the
        // JVM open.
        Thread t = new Thread(() -> {
            try {
                JsonObject r = FriendsOnline.post(server, "/api/telemetry", body);
                if (r.has("ok") && r.get("ok").getAsBoolean()) {
                    debugSent++;
                    synchronized (Telemetry.class) {
                        state().add("crashes", new JsonArray());
                        save();
                    }
                }
            } catch (Exception ex) {
                BwLog.LOG.info("Nutzungsdaten nicht gesendet: " + ex);
            }
        }, "Ascend-Nutzungsdaten");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Local data is reset even without a server address; only the delete request depends on it.
     */
    public static void deleteAll() {
        String server = debugServer != null ? debugServer : FriendsOnline.serverAddress();
        JsonObject body = new JsonObject();
        synchronized (Telemetry.class) {
            JsonArray ids = new JsonArray();
            ids.add(new JsonPrimitive(state().get("id").getAsString()));
            for (int i = 0; i < state.getAsJsonArray("oldIds").size(); i++)
                ids.add(state.getAsJsonArray("oldIds").get(i));
            body.add("ids", ids);
            state.add("oldIds", new JsonArray());
            state.add("crashes", new JsonArray());
            state.remove("id");
            state.remove("last");
            // With the id removed, this call creates and saves a fresh id and month.
            state();
        }
        if (server == null || server.trim().isEmpty()) return;
        Thread t = new Thread(() -> {
            try {
                FriendsOnline.post(server, "/api/telemetry/delete", body);
            } catch (Exception ex) {
                BwLog.LOG.info("Nutzungsdaten nicht gelöscht: " + ex);
            }
        }, "Ascend-Nutzungsdaten");
        t.setDaemon(true);
        t.start();
    }

    public static String debugId() {
        return state().get("id").getAsString();
    }
}
