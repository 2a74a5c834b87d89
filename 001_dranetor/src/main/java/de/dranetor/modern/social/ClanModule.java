/*
 * Fetches the player's clan goal and season from the server on a background thread and caches them
 * for two minutes, bound to the account key that asked for them. reload() queues the fetch. The
 * results are applied on the client thread through mc.execute, where an epoch counter and the
 * account key discard stale replies. goal() and season() hand out the cache only while the module
 * is enabled, the data has not expired and the account still matches. tick(), clear() and
 * onDisable drop the cache when the account changes, time runs out or the module is turned off.
 * decorate() appends the confirmed clan tag, in its colour, to the local player's name.
 */
package de.dranetor.modern.social;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.ClanScreen;
import de.dranetor.modern.sync.CosmeticHttp;
import de.dranetor.modern.sync.CosmeticSync;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_407;

public final class ClanModule extends ModernModule {
    private final AscendClient client;
    /**
     * A single daemon thread runs the requests one at a time and does not keep the JVM alive on
     * exit.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-Clans");
        t.setDaemon(true);
        return t;
    });
    /**
     * scope is the account key the cached data belongs to; an empty string means nothing is bound.
     */
    private String scope = "", status = "Clan-Daten noch nicht geladen";
    /**
     * epoch rises with each reload and clear so that older replies can be recognised. expires is a
     * System.nanoTime deadline, and 0 means no data.
     */
    private long epoch, expires;
    private boolean busy;
    private ClanData.Goal goal;
    private ClanData.Season season;
    public final ToggleSetting badge;

    public ClanModule(AscendClient client) {
        super("clans", "Clans & Wochenziele", "Bestätigter Clan, Beiträge und Saisonranglisten",
                Category.SOZIAL, false);
        this.client = client;
        badge = add(new ToggleSetting("badge", "Eigenen Clan-Tag anzeigen", true));
        add(new ButtonSetting("open", "Clans öffnen", this::open));
        add(new InfoSetting("state", "Stand", () -> List.of(status())));
    }

    public void open() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new ClanScreen(client, mc.field_1755));
    }

    public String status() {
        return status;
    }

    public boolean busy() {
        return busy;
    }

    public ClanData.Goal goal() {
        return current() ? goal : null;
    }

    public ClanData.Season season() {
        return current() ? season : null;
    }

    /**
     * Any runtime exception while resolving the account counts as "not current", so callers get
     * null rather than an error.
     */
    private boolean current() {
        try {
            return isEnabled() && System.nanoTime() < expires
                    && scope.equals(client.sync().accountKey(class_310.method_1551()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void tick() {
        // An account switch runs clear(), which drops the data and invalidates any request still
        // in flight.
        if (!scope.isEmpty() && !scope.equals(client.sync().accountKey(class_310.method_1551()))) clear();
        // Expiry drops the data but keeps scope and epoch, so a reply already in flight for the
        // same account can still be applied.
        if (expires != 0 && System.nanoTime() >= expires) {
            goal = null;
            season = null;
            expires = 0;
            status = "Clan-Daten abgelaufen · erneut laden";
        }
    }

    public void reload() {
        // Nothing is sent when the module is disabled, a fetch is already running, or the
        // ascend.smokeTest system property is set; all three cases show the same hint.
        if (!isEnabled() || busy || Boolean.getBoolean("ascend.smokeTest")) {
            status = "Clan-Modul einschalten und Verbindung prüfen";
            return;
        }
        try {
            class_310 mc = class_310.method_1551();
            CosmeticSync.Account account = client.sync().account(mc);
            scope = account.key();
            // request and owner are captured so that the reply can tell whether a newer reload, a
            // clear or an account change happened in the meantime.
            long request = ++epoch;
            var owner = scope;
            busy = true;
            status = "Clan-Daten werden geladen …";
            io.execute(() -> {
                try {
                    var http = account.transport();
                    // The two posts run in sequence on the io thread; if either one or its
                    // validation throws, neither result is applied.
                    ClanData.Goal nextGoal = ClanData.goal(http.post("/api/clangoal", http.auth()));
                    ClanData.Season nextSeason = ClanData.season(http.post("/api/clanseason", http.auth()));
                    // Module state is written only on the client thread through mc.execute, so the
                    // fields are not shared with the io thread.
                    mc.execute(() -> {
                        // A reply from an outdated request, or for an account that is no longer
                        // active, is dropped.
                        if (request != epoch || !owner.equals(client.sync().accountKey(mc))) return;
                        busy = false;
                        goal = nextGoal;
                        season = nextSeason;
                        // 120_000_000_000 ns is 120 s, which matches the two-minute status text.
                        expires = System.nanoTime() + 120_000_000_000L;
                        status = "Vom Ascend-Server bestätigt · 2 Minuten gültig";
                    });
                } catch (Exception ignored) {
                    mc.execute(() -> {
                        // Only the latest request may reset the state; failures of older requests
                        // are ignored.
                        if (request != epoch) return;
                        busy = false;
                        goal = null;
                        season = null;
                        expires = 0;
                        status = "Clan-Daten nicht geladen · Verbindung prüfen";
                    });
                }
            });
        } catch (RuntimeException ignored) {
            busy = false;
            status = "Ascend-Verbindung prüfen";
        }
    }

    public class_2561 decorate(String name, class_2561 original) {
        // Only the local player's own name, compared ignoring case, is decorated; every other name
        // is returned unchanged.
        if (!isEnabled() || !badge.on()
                || !name.equalsIgnoreCase(class_310.method_1551().method_53462().name())) return original;
        ClanData.Badge b = client.friends().confirmedClan();
        if (b == null) return original;
        // For a badge with tag AB, " [AB]" is appended in the badge's colour.
        return original.method_27661().method_10852(class_2561.method_43470(" [" + b.tag() + "]")
                .method_27694(s -> s.method_36139(b.color())));
    }

    public void manage() {
        class_310 mc = class_310.method_1551();
        String url = CosmeticHttp.server(client.sync().server.get()) + "/clans.html";
        // Whatever the answer, a new ClanScreen with a null parent is shown next; only when ok is
        // true is the url handed on to be opened.
        mc.method_1507(new class_407(ok -> {
            mc.method_1507(new ClanScreen(client, null));
            if (ok) class_156.method_668().method_670(url);
        }, url, false));
    }

    private void clear() {
        // Bumping epoch makes any reply still in flight be discarded.
        epoch++;
        busy = false;
        scope = "";
        goal = null;
        season = null;
        expires = 0;
        status = "Clan-Verbindung neu bestätigen";
    }

    @Override
    protected void onDisable() {
        clear();
    }

    public void close() {
        clear();
        // After shutdownNow, further reloads fail at execute and end in the "Ascend-Verbindung
        // prüfen" status.
        io.shutdownNow();
    }
}
