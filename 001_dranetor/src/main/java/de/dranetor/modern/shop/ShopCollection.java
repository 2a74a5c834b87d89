/*
 * Keeps the player's shop collection confirmed by the server and tracks which owned items are
 * equipped. tick() resets the ShopSession whenever the world, account, server or enabled state
 * changes. At most every 30 seconds it posts to /api/shop/client on one background thread and
 * hands the response back through mc.execute, where the session epoch decides whether the response
 * still applies. The equipped selection is a '|'-joined id list kept in a hidden TextSetting and
 * reduced to one wearable per slot. Ownership is checked when the selection is read, so expired
 * items drop out without editing the stored text.
 */
package de.dranetor.modern.shop;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.TextSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.sync.CosmeticHttp;
import de.dranetor.modern.sync.CosmeticSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

public final class ShopCollection extends ModernModule {
    private final AscendClient client;
    private final TextSetting selection = add(new TextSetting("selection", "Shop-Auswahl", "").maxLength(240));
    private final ShopSession session = new ShopSession();
    private final ExecutorService io = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "ascend-modern-collection");
                t.setDaemon(true);
                return t;
            });
    /**
     * Set in tick() and cleared only inside callbacks passed to mc.execute; it keeps requests to
     * one at a time.
     */
    private boolean busy;
    /**
     * System.nanoTime() deadline for the next request; setting it to 0 makes the next tick send
     * one.
     */
    private long next;
    /**
     * identity holds the last account:server:enabled key; status is shown while nothing is
     * confirmed.
     */
    private String status = "Sammlung noch nicht bestätigt", identity = "";
    /**
     * Last seen field_1687, compared by reference in tick().
     */
    private Object world;
    /**
     * transport and transportKey are used only inside the io job; transport is rebuilt when the
     * account key changes.
     */
    private CosmeticHttp transport;
    private String transportKey = "";

    public ShopCollection(AscendClient client) {
        super("shopcollection", "Shop & Club", "Bestätigte Sammlung deines Minecraft-Kontos", Category.KOSMETIK,
                true);
        this.client = client;
        selection.hidden();
        add(new ButtonSetting("open", "Sammlung öffnen", () -> client.openShop()));
    }

    public ShopSession session() {
        return session;
    }

    /**
     * Always false while the module is disabled, whatever the session holds.
     */
    public boolean owns(String id) {
        return isEnabled() && session.owns(id, System.nanoTime());
    }

    public boolean equipped(String id) {
        return active().contains(id);
    }

    /**
     * Filters the stored selection to items owned at this moment, so a lapsed club lease hides
     * club items without changing the setting.
     */
    public List<String> active() {
        return isEnabled() ? session.active(selection.get(), System.nanoTime()) : List.of();
    }

    public boolean hasCompanion() {
        // get(id) cannot return null here, because active() only yields known ids.
        return active().stream().anyMatch(id -> ShopItems.get(id).slot.equals("pets"));
    }

    public String selection() {
        return selection.get();
    }

    /**
     * Normalises the text: unknown ids and emotes are dropped, and the last id per slot wins. For
     * example, "orbit-wings|cloudline-wings|gg-emote" is stored as "cloudline-wings".
     */
    public void selection(String text) {
        selection.set(String.join("|", ShopItems.equipment(Arrays.asList(text.split("\\|")))));
    }

    public void clearSelection() {
        selection.set("");
    }

    /**
     * Emotes are played, not stored, and need field_1724 to be set. Wearables toggle: choosing an
     * item already in the selection removes it; otherwise it replaces the item in its slot. For
     * example, selection "arrow-crown" plus "night-bandana" gives "night-bandana", and choosing
     * "night-bandana" again gives "".
     */
    public boolean choose(String id) {
        ShopItems item = ShopItems.get(id);
        if (item == null || !owns(id))
            return false;
        if (item.emote >= 0) {
            if (class_310.method_1551().field_1724 == null)
                return false;
            client.emotes().play(item.emote);
            return true;
        }
        ArrayList<String> chosen = new ArrayList<>(ShopItems.equipment(Arrays.asList(selection.get().split("\\|"))));
        if (!chosen.remove(id)) {
            // chosen came through equipment(), which drops unknown ids, so get(other) is never
            // null.
            chosen.removeIf(other -> ShopItems.get(other).slot.equals(item.slot));
            chosen.add(id);
        }
        selection.set(String.join("|", chosen));
        return true;
    }

    public String status() {
        long now = System.nanoTime();
        // Shows the confirmed wording while a lease is current; otherwise it falls back to the
        // stored status text.
        return isEnabled()
                ? session.confirmed(now)
                        ? session.club(now)
                                ? "Sammlung bestätigt · Club aktiv"
                                : "Sammlung bestätigt"
                        : status
                : "Shop-Sammlung ausgeschaltet";
    }

    public String access(String id) {
        long now = System.nanoTime();
        return !owns(id) ? "Nicht bestätigt" : session.permanent(id, now) ? "Dauerhaft gekauft" : "Club · vorübergehend";
    }

    public void refresh() {
        // Does not bypass busy: an in-flight request still blocks a new one until its callback
        // runs.
        next = 0;
    }

    @Override
    protected void onDisable() {
        // clear() bumps the epoch, so a response already in flight is discarded when it arrives.
        session.clear();
        next = 0;
    }

    public void close() {
        session.clear();
        // shutdown() lets a running request finish; its callback then meets the epoch bumped by
        // clear() and does nothing.
        io.shutdown();
    }

    public void tick(class_310 mc) {
        // The world is compared by reference; a change empties the session and forces a new
        // request.
        if (mc.field_1687 != world) {
            world = mc.field_1687;
            session.clear();
            next = 0;
        }
        // The key combines method_1548().method_44717(), the sync server and the enabled flag; any
        // change rescopes the session and resets status.
        String current = mc.method_1548().method_44717() + ":" + client.sync().server.get() + ":" + isEnabled();
        if (!current.equals(identity)) {
            identity = current;
            session.scope(current);
            next = 0;
            status = "Sammlung noch nicht bestätigt";
        }
        // The ascend.smokeTest system property turns off all requests.
        if (!isEnabled() || mc.field_1724 == null || Boolean.getBoolean("ascend.smokeTest"))
            return;
        try {
            CosmeticSync.Account account = client.sync().account(mc);
            long prior = session.epoch();
            // Narrows the scope with the account key. scope() only bumps the epoch when the string
            // differs, so on a steady account this is a no-op.
            long epoch = session.scope(current + ":" + account.key());
            // A new scope skips the 30-second wait.
            if (epoch != prior)
                next = 0;
            if (busy || System.nanoTime() < next)
                return;
            // The send time anchors the lease deadlines, so a slow round trip shortens the local
            // validity and never lengthens it.
            long sent = System.nanoTime();
            // 30_000_000_000 ns is 30 seconds between requests.
            next = sent + 30_000_000_000L;
            busy = true;
            io.execute(() -> {
                try {
                    if (!transportKey.equals(account.key())) {
                        transport = account.transport();
                        transportKey = account.key();
                    }
                    JsonObject response = transport.post("/api/shop/client", transport.auth());
                    // accept() uses the receipt time to reject a response whose lease already ran
                    // out in transit.
                    long received = System.nanoTime();
                    mc.execute(() -> {
                        busy = false;
                        // Drops responses meant for an older world, account or enabled state, or
                        // for a session cleared in the meantime.
                        if (epoch != session.epoch() || !isEnabled())
                            return;
                        try {
                            if (session.accept(epoch, response, account.uuid(), sent, received))
                                status = "";
                        } catch (RuntimeException invalid) {
                            session.clear();
                            status = "Ungültige Sammlungsbestätigung";
                        }
                    });
                } catch (Exception failure) {
                    mc.execute(() -> {
                        busy = false;
                        if (epoch == session.epoch())
                            status = "Sammlung nicht erreichbar · Erneut laden";
                    });
                }
            });
        } catch (RuntimeException failure) {
            // Failures before the job is queued, for example from the account lookup, also back
            // off 30 seconds.
            next = System.nanoTime() + 30_000_000_000L;
            status = "Ascend-Verbindung prüfen";
        }
    }
}
