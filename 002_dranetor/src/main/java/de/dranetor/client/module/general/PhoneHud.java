/*
 * Runs a small HTTP server on a private IPv4 address so a phone on the same network can read a
 * JSON snapshot of the player's state. Server creation and teardown run one at a time on a single
 * daemon worker thread. The client tick thread rebuilds the snapshot at most every 250 ms. The
 * server reads that snapshot through a supplier on each request. The `started` flag records
 * whether a start has been queued, and every stop path clears it so the next enabled tick starts a
 * fresh server.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Shows ping, health, hotbar and coordinates in a browser on a phone connected to the same private local network. */
public final class PhoneHud extends Module {
    /**
     * Hidden static toggle that `bindEnabled` connects to the module's on/off state; `tick` polls
     * it rather than relying on `onDisable` alone.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    private final BoolSetting coords = new BoolSetting("coords", "Koordinaten teilen", true);
    private final BoolSetting inventory = new BoolSetting("inventory", "Hotbar teilen", true);
    private final TextSetting address = new TextSetting("address", "Lokale IPv4 (leer: automatisch)", "").maxLength(15);
    /**
     * Because the executor has one thread, a stop queued after a start always runs after that
     * start finishes, so the server it created is the one closed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread t = new Thread(job, "Ascend-Phone-HUD");
        t.setDaemon(true);
        return t;
    });
    /** Written only by the dedicated worker. */
    private volatile PhoneHudServer server;
    /**
     * Starts as an empty JSON object, so a `/state` request before the first tick gets "{}". Each
     * update swaps in a new array and never mutates the old one.
     */
    private volatile byte[] snapshot = "{}".getBytes(StandardCharsets.UTF_8);
    private volatile String status = "";
    /**
     * These two fields are not volatile; they are read and written on the calling threads, not on
     * the worker.
     */
    private boolean started;
    private long next;

    public PhoneHud() {
        super("phonehud", "Handy-Live-HUD", "Ping, Leben, Hotbar und Koordinaten im gleichen WLAN ansehen",
                Category.ALLGEMEIN);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(coords);
        add(inventory);
        add(address);
        // Does nothing while no server exists, for example while startup is pending or after it
        // failed.
        add(new ButtonSetting("copy", "Privaten Handy-Link kopieren", () -> {
            PhoneHudServer active = server;
            if (active != null) {
                GuiScreen.func_146275_d(active.url());
                ToastHud.notice(Lang.tr("Privaten Link am Handy im gleichen WLAN öffnen.",
                        "Open the private link on your phone on the same Wi-Fi."), Theme.accent());
            }
        }));
        // Closes the current server and clears `started`, so the next enabled tick creates a new
        // server with a new random secret and a new port.
        add(new ButtonSetting("rotate", "Zugang erneuern", () -> {
            stop();
            started = false;
        }));
        add(new InfoSetting("status", "Verbindung", () -> Arrays.asList(status.isEmpty() ? Lang.tr("Ausgeschaltet", "Disabled") : status,
                Lang.tr("Wer den privaten Link hat, sieht dein HUD im lokalen Netz.", "Anyone with the private link can view your HUD on the local network."),
                Lang.tr("Kein Upload. Ausschalten beendet den Zugang.", "No upload. Turning this off ends access."))).boxed());
        SafeEvents.register(this);
    }

    /**
     * Collects IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) from interfaces that are up
     * and not loopback, in enumeration order. It may return an empty list.
     */
    static List<InetAddress> addresses() throws SocketException {
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (adapter.isUp() && !adapter.isLoopback())
                for (InetAddress ip : Collections.list(adapter.getInetAddresses()))
                    if (ip instanceof Inet4Address && ip.isSiteLocalAddress()) result.add(ip);
        return result;
    }

    private void stop() {
        // The snapshot is cleared at once on the calling thread. The server is closed later on the
        // worker.
        snapshot = "{}".getBytes(StandardCharsets.UTF_8);
        worker.execute(() -> {
            PhoneHudServer old = server;
            server = null;
            if (old != null) old.close();
            status = "";
        });
    }

    @Override
    protected void onDisable() {
        stop();
        started = false;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the body runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Disabling the toggle triggers the same teardown as `onDisable`, guarded by `started` so
        // it runs once.
        if (!ON.on()) {
            if (started) {
                stop();
                started = false;
            }
            return;
        }
        if (!started) {
            started = true;
            // Read on the tick thread and captured before the job is queued.
            String preferred = address.get().trim();
            status = Lang.tr("Verbindung wird vorbereitet …", "Preparing connection …");
            worker.execute(() -> {
                try {
                    List<InetAddress> available = addresses();
                    InetAddress chosen = null;
                    for (InetAddress ip : available)
                        if (preferred.isEmpty() || preferred.equals(ip.getHostAddress())) {
                            chosen = ip;
                            break;
                        }
                    if (chosen == null) throw new IOException("No local address");
                    // A random UUID without its 4 hyphens leaves 32 hex characters, which is the
                    // key length the server demands. The supplier reads the volatile snapshot at
                    // request time.
                    server = new PhoneHudServer(chosen, UUID.randomUUID().toString().replace("-", ""), () -> snapshot);
                    status = Lang.tr("Bereit auf ", "Ready at ") + chosen.getHostAddress()
                            + Lang.tr(" · privaten Link kopieren", " · copy private link");
                } catch (Exception failure) {
                    status = Lang.tr("Kein lokaler Zugang. WLAN/IP prüfen und Zugang erneuern.",
                            "No local connection. Check Wi-Fi/IP and renew access.");
                }
            });
        }
        // Throttle example: at now=1000, next becomes 1250, so ticks before 1250 return here.
        // Snapshots are built even while the server is still starting.
        long now = System.currentTimeMillis();
        if (now < next) return;
        next = now + 250L;
        Minecraft mc = Minecraft.func_71410_x();
        JsonObject state = new JsonObject();
        state.addProperty("at", now);
        // When `online` is false, the JSON holds only `at` and `online`.
        state.addProperty("online", mc.field_71441_e != null && mc.field_71439_g != null);
        if (mc.field_71441_e != null && mc.field_71439_g != null) {
            state.addProperty("fps", Minecraft.func_175610_ah());
            state.addProperty("health", Double.valueOf(Math.ceil(mc.field_71439_g.func_110143_aJ())));
            state.addProperty("food", mc.field_71439_g.func_71024_bL().func_75116_a());
            state.addProperty("armor", mc.field_71439_g.func_70658_aO());
            NetworkPlayerInfo info = mc.func_147114_u() == null ? null
                    : mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
            // Reports ping 0 when no player info entry is found.
            state.addProperty("ping", info == null ? 0 : info.func_178853_c());
            // Coordinates are added only when the setting is on and
            // `StreamerPrivacy.hideCoordinates()` returns false. Each is floored, so -0.5 becomes
            // -1.
            if (coords.on() && !StreamerPrivacy.hideCoordinates()) {
                state.addProperty("x", (int) Math.floor(mc.field_71439_g.field_70165_t));
                state.addProperty("y", (int) Math.floor(mc.field_71439_g.field_70163_u));
                state.addProperty("z", (int) Math.floor(mc.field_71439_g.field_70161_v));
            }
            if (inventory.on()) {
                JsonArray hotbar = new JsonArray();
                for (int i = 0; i < 9; i++) {
                    ItemStack item = mc.field_71439_g.field_71071_by.func_70301_a(i);
                    JsonObject slot = new JsonObject();
                    // The regex removes "§" plus the following character, so "§cSword" becomes
                    // "Sword". An empty slot gives name "" and count 0.
                    slot.addProperty("name", item == null ? "" : item.func_82833_r().replaceAll("§.", ""));
                    slot.addProperty("count", item == null ? 0 : item.field_77994_a);
                    slot.addProperty("selected", i == mc.field_71439_g.field_71071_by.field_70461_c);
                    hotbar.add(slot);
                }
                state.add("hotbar", hotbar);
            }
        }
        // A single volatile write publishes the whole snapshot, so request threads see either the
        // old bytes or the new bytes.
        snapshot = state.toString().getBytes(StandardCharsets.UTF_8);
    }
}
