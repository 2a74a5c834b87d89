/*
 * Looks up each tab-list player's tier ranking from one of two public tier services and shows it
 * before the name in the tab list and as a label above rendered players. The client tick handler
 * picks at most one UUID per pass that is version 4 and not cached or expired. It fetches that
 * profile on a single background thread and stores the parsed result in the cache for the chosen
 * source; tag reads that cache from the tab and render paths. The busy flag and the next timestamp
 * keep requests one at a time and at least two seconds apart. selectedMode is copied from the text
 * setting each tick so that readers see a trimmed, lower-case value.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** PvPTiers or SubTiers tag, shown in tab and nametags. */
public final class PvpTiers extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SUB = new BoolSetting("subtiers", "SubTiers verwenden", false);
    static final TextSetting MODE = new TextSetting("mode", "Spielmodus (leer = bester)", "").maxLength(24);
    /**
     * There is one cache per source so that switching the SubTiers toggle never shows a tag
     * fetched from the other service; cache() picks the one that matches the current toggle.
     */
    private static final ConcurrentMap<UUID, Entry> CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<UUID, Entry> SUBCACHE = new ConcurrentHashMap<>();
    private static ConcurrentMap<UUID, Entry> cache() { return SUB.on() ? SUBCACHE : CACHE; }
    /**
     * A single daemon thread runs lookups one after another and does not keep the JVM alive at
     * shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-PvP-Tiers"); t.setDaemon(true); return t;
    });
    /**
     * Set before a lookup is queued and cleared in that lookup's finally block; while it is true,
     * tick queues nothing new.
     */
    private static volatile boolean busy;
    private long next;
    private static volatile String selectedMode = "";
    /**
     * Holds one profile snapshot: the best tag over all modes, a tag per valid mode key, and an
     * expiry one hour after construction.
     */
    private static final class Entry {
        final long until; final String best; final Map<String,String> modes = new HashMap<>();
        Entry(JsonObject data) {
            this.best = parse(data, "");
            // Each mode key that passes the same name pattern as parse gets its own tag from parse
            // restricted to that key, so a mode without a valid ranking maps to an empty string.
            if (data.has("rankings") && data.get("rankings").isJsonObject())
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("rankings").entrySet())
                    if (e.getKey().matches("[a-z0-9_]{1,24}")) modes.put(e.getKey(), parse(data, e.getKey()));
            this.until = System.currentTimeMillis() + 3_600_000L;
        }
    }
    public PvpTiers() { super("pvptiers", "Externe PvP-Tiers", "Bestätigte PvPTiers- oder SubTiers-Einstufung anzeigen", Category.STATS); }
    @Override public void init() { bindEnabled(ON::get, ON::set); add(SUB); add(MODE);
        add(new InfoSetting("privacy", "Öffentliche Tierlisten", () -> Arrays.asList(
            Lang.tr("Nur eingeschaltet: Spieler-UUIDs an PvPTiers/SubTiers senden.", "Only while enabled: send player UUIDs to PvPTiers/SubTiers."),
            Lang.tr("Keine Einstufung bekannt: keine Anzeige. Offline-UUIDs auslassen.", "Unknown ranking: no label. Offline UUIDs are skipped.")
        )).boxed());
        SafeEvents.register(this); }
    /**
     * Returns the tag of the valid entry with the lowest rank, formed as an optional "R", then
     * "HT" for pos 0 or "LT" for pos 1, the tier and the mode key. Entries are skipped if their
     * key fails the pattern, their tier or pos is not a number in range, or reading them throws.
     * An empty mode considers every key.
     */
    public static String parse(JsonObject root, String mode) {
        if (root == null || !root.has("rankings") || !root.get("rankings").isJsonObject()) return "";
        String best = ""; int order = Integer.MAX_VALUE;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("rankings").entrySet()) try {
            if (!e.getKey().matches("[a-z0-9_]{1,24}") || (!mode.isEmpty() && !mode.equals(e.getKey())) || !e.getValue().isJsonObject()) continue;
            JsonObject r = e.getValue().getAsJsonObject();
            if (!r.has("tier") || !r.has("pos") || !r.get("tier").isJsonPrimitive() || !r.get("pos").isJsonPrimitive()
                || !r.get("tier").getAsJsonPrimitive().isNumber() || !r.get("pos").getAsJsonPrimitive().isNumber()
                || !r.get("tier").getAsString().matches("[1-5]") || !r.get("pos").getAsString().matches("[01]")) continue;
            int tier = r.get("tier").getAsInt(), pos = r.get("pos").getAsInt();
            if (tier < 1 || tier > 5 || pos < 0 || pos > 1) continue;
            boolean retired = r.has("retired") && r.get("retired").getAsBoolean();
            // Retired entries add 100, so any active ranking beats them. For example, tier 2 pos 0
            // gives 4 and tier 1 pos 1 gives 3, so "LT1 key" wins over "HT2 key".
            int rank = (retired ? 100 : 0) + tier * 2 + pos;
            if (rank < order) { order = rank; best = (retired ? "R" : "") + (pos == 0 ? "HT" : "LT") + tier + " " + e.getKey(); }
        } catch (RuntimeException ignored) {}
        return best;
    }
    /**
     * Returns empty when the module is off, the UUID is null or not version 4, nothing is cached,
     * or the entry has expired. Otherwise it returns the best tag, or the tag for the typed mode,
     * which is empty if that mode is absent.
     */
    public static String tag(UUID id) { if (!ON.on() || id == null || id.version() != 4) return ""; Entry e = cache().get(id); return e == null || e.until < System.currentTimeMillis() ? "" : (selectedMode.isEmpty() ? e.best : e.modes.getOrDefault(selectedMode, "")); }
    /**
     * Leaves the vanilla name untouched when there is no tag; otherwise it puts the tag in aqua, a
     * dark gray bar and a formatting reset before the vanilla text.
     */
    public static String tab(String vanilla, NetworkPlayerInfo p) { String t = tag(p.func_178845_a().getId()); return t.isEmpty() ? vanilla : "§b" + t + " §8| §r" + vanilla; }
    @SubscribeEvent public void tick(TickEvent.ClientTickEvent e) {
        // The mode is refreshed before the throttle checks, so a changed setting takes effect on
        // the next tick even while a lookup is running.
        if (e.phase != TickEvent.Phase.END || !ON.on()) return; selectedMode = MODE.get().trim().toLowerCase(Locale.ROOT);
        if (busy || System.currentTimeMillis() < next) return;
        Minecraft mc = Minecraft.func_71410_x(); if (mc.func_147114_u() == null || mc.field_71441_e == null) return;
        // The two-second delay starts before scanning, so a pass that queues nothing also waits
        // before the next scan.
        next = System.currentTimeMillis() + 2_000L;
        for (NetworkPlayerInfo p : mc.func_147114_u().func_175106_d()) { UUID id = p.func_178845_a().getId(); if (id == null || id.version() != 4) continue; ConcurrentMap<UUID, Entry> selected = cache(); Entry known = selected.get(id);
            // Once the active cache holds more than 512 entries, it is emptied all at once before
            // the next lookup.
            if (known != null && known.until > System.currentTimeMillis()) continue; if (selected.size() > 512) selected.clear(); String host = SUB.on() ? "https://subtiers.net/api/v2/profile/" : "https://pvptiers.com/api/profile/";
            // The lambda captures the cache chosen at queue time, so the result lands in that
            // source's cache even if the toggle changes mid-request.
            busy = true; WORKER.execute(() -> { JsonObject result = new JsonObject(); HttpURLConnection c = null; try {
                c = (HttpURLConnection) new URL(host + id.toString().replace("-","")).openConnection(); c.setConnectTimeout(4000); c.setReadTimeout(5000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent","Ascend/tiers");
                // Only a 200 response is read, in 4 KiB chunks, and reading stops with an
                // exception once the body would exceed 64 KiB.
                if (c.getResponseCode() == 200) try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) != -1;) { if (out.size() + n > 64 * 1024) throw new IOException("Tier response too large"); out.write(b, 0, n); }
                    // A failure, a non-200 status or non-object JSON leaves result empty, and the
                    // finally block still caches an Entry built from it, so that player shows no
                    // tag until the hour runs out. The break after queuing limits each pass to one
                    // request.
                    JsonElement json = new JsonParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8)); if(json.isJsonObject()) result=json.getAsJsonObject(); } }
            catch (Exception ignored) {} finally { if (c != null) c.disconnect(); selected.put(id, new Entry(result)); busy = false; } }); break; } }
    @SubscribeEvent public void render(RenderPlayerEvent.Post e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Drawing stops when the module is off, clean visuals are active, or any of the checks on
        // the client and the rendered player holds; the last check compares against 32.
        if (!ON.on() || PovCapture.cleanVisuals() || mc.field_71439_g == null || e.entityPlayer == mc.field_71439_g || mc.field_71474_y.field_74319_N
            || e.entityPlayer.func_82150_aj() || e.entityPlayer.func_70093_af() || e.entityPlayer.func_70032_d(mc.field_71439_g) > 32) return;
        // A label is drawn only when tag returns text, at the event position raised by a
        // per-player field plus 1.1.
        String t = tag(e.entityPlayer.func_110124_au()); if (t.isEmpty()) return; mc.func_175598_ae(); OriginalExtras.label(mc, t, e.x, e.y + e.entityPlayer.field_70131_O + 1.1D, e.z, 1F, false);
    }
}
