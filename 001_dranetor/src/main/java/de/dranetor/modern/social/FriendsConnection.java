/*
 * Keeps a friends session and a private phone mirror in step with a server through a periodic
 * heartbeat. tick builds an identity key from the account name, the server and the enabled flag,
 * and resets all state when that key changes. At most every 45 seconds it builds a heartbeat body,
 * posts it on one daemon worker thread and hands the answer back through mc.execute, where
 * session, book and mobile state are updated. Every request captures the session epoch, and
 * answers whose epoch or account key no longer match are dropped. respond and link go through
 * perform, which lets only one action run at a time and forces the next heartbeat once it
 * finishes.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.ascy.AscyState;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.FriendsScreen;
import de.dranetor.modern.sync.CosmeticHttp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class FriendsConnection extends ModernModule {
    public final ToggleSetting shareStatus = add(new ToggleSetting("shareStatus", "Spielstatus teilen", true));
    public final ToggleSetting shareArcade = add(new ToggleSetting("shareArcade", "Wochenbestwerte senden", false));
    public final ToggleSetting notices = add(new ToggleSetting("notices", "Handy-Hinweise im Menü", true));
    private final AscendClient client;
    private final Path directory;
    private final FriendSession session = new FriendSession();
    /**
     * With a single worker, heartbeats and actions run one at a time in the order they were
     * submitted. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "ascend-modern-friends"); t.setDaemon(true); return t;
    });
    /**
     * book and mobile are created lazily and replaced whenever the owner key ("name@server")
     * changes, so each account and server pair gets its own state under directory.
     */
    private FriendBook book;
    private MobileMirror mobile;
    private String mobileOwner = "";
    private String mobileStatus = "Noch nicht abgeglichen";
    private String bookOwner = "";
    /**
     * Holds "name@server:enabled" as last seen by tick. The confirmed getters compare it with
     * privateOwner() + ":true", so they only answer while the module is on and the key is current.
     */
    private String identity = "";
    private String status = "Nicht verbunden";
    /**
     * Account key the cached transport was built for. It is read and written only inside worker
     * tasks.
     */
    private String transportKey = "";
    private CosmeticHttp transport;
    /**
     * next is a System.nanoTime deadline for the next heartbeat, and 0 forces one on the next
     * tick. goalCheck limits goal celebration checks to once per second.
     */
    private long next, goalCheck;
    /**
     * busy marks a heartbeat in flight, and actionBusy marks a respond or link call in flight.
     * pendingNotice asks tick to open the friends screen at the next fitting moment.
     */
    private boolean busy, actionBusy, pendingNotice;

    public FriendsConnection(AscendClient client, Path directory) {
        super("friendsonline", "Freunde & Handy", "Gemeinsame Wochenrekorde und private App-Einladungen",
                Category.SOZIAL, false);
        this.client = client; this.directory = directory;
        add(new ButtonSetting("open", "Freunde öffnen", client::openFriends));
        add(new ButtonSetting("private", "Privater Handy-Abgleich", client::openPrivateSync));
        add(new InfoSetting("connection", "Verbindung", () -> java.util.List.of(status(), "Server und Kontonachweis: Cosmetics teilen")));
        // Changing either sharing option clears the session and forces an immediate heartbeat, so
        // the server sees the new settings.
        shareStatus.onChange(this::invalidate); shareArcade.onChange(this::invalidate);
    }
    public FriendSession session() { return session; }
    /**
     * The badge is returned only when the session is bound to "name@server:true:<accountKey>" and
     * identity equals "name@server:true". Any runtime exception while reading client or account
     * data gives null.
     */
    public de.dranetor.modern.social.ClanData.Badge confirmedClan() {
        try {
            var mc = net.minecraft.class_310.method_1551();
            String connection = privateOwner() + ":true";
            return isEnabled() && identity.equals(connection) && session.boundTo(connection + ":" + client.sync().accountKey(mc)) ? session.clan(System.nanoTime()) : null;
        } catch (RuntimeException invalid) { return null; }
    }
    /**
     * Uses the same identity and binding check as confirmedClan, but answers with an empty string
     * instead of null.
     */
    public String confirmedRole() {
        if (!isEnabled()) return "";
        try {
            var mc = net.minecraft.class_310.method_1551();
            String connection = privateOwner() + ":true";
            if (!identity.equals(connection) || !session.boundTo(connection + ":" + client.sync().accountKey(mc))) return "";
            return session.role(System.nanoTime());
        } catch (RuntimeException e) { return ""; }
    }
    public boolean actionBusy() { return actionBusy; }

    /**
     * While the session is current, the text is "Verbunden" plus the linked account or a
     * not-linked hint. Otherwise it is the last status stored by tick or by the actions.
     */
    public String status() {
        return !isEnabled() ? "Freunde-Verbindung ausgeschaltet" : session.current(System.nanoTime())
                ? "Verbunden" + (session.account(System.nanoTime()).isEmpty() ? " · Handy-Konto nicht verknüpft" : " · " + session.account(System.nanoTime())) : status;
    }
    public FriendBook book() {
        var mc = net.minecraft.class_310.method_1551();
        String owner = mc.method_1548().method_44717() + "@" + CosmeticHttp.server(client.sync().server.get());
        if (!owner.equals(bookOwner)) { bookOwner = owner; book = new FriendBook(directory, owner); }
        return book;
    }
    /**
     * privateOwner() + ":" + isEnabled() can only equal identity as the ":true" form, because the
     * whole condition already requires isEnabled().
     */
    public String roleOf(String name) {
        try {
            return isEnabled() && (privateOwner() + ":" + isEnabled()).equals(identity)
                    ? session.roleOf(name, net.minecraft.class_310.method_1551().method_53462().name(), System.nanoTime()) : "";
        } catch (RuntimeException invalid) {
            return "";
        }
    }
    public String privateOwner() {
        return net.minecraft.class_310.method_1551().method_1548().method_44717() + "@" + CosmeticHttp.server(client.sync().server.get());
    }
    public MobileMirror mobile() {
        String owner = privateOwner();
        if (!owner.equals(mobileOwner)) {
            mobileOwner = owner;
            mobile = new MobileMirror(directory, owner, client.ascy().state::mobileFood);
        }
        return mobile;
    }
    /**
     * mobileStatus is set after invalidate() because invalidate overwrites it. Switching the
     * mirror on also switches the module on.
     */
    public void setMobile(boolean on) throws IOException {
        mobile().enabled(on); if (on) enabled.set(true); invalidate(); mobileStatus = "Wird beim nächsten Lebenszeichen geprüft";
    }
    public String mobileStatus() {
        // The check order matters: a disabled module is reported before the mirror's own state.
        if (!isEnabled() && mobile().enabled()) return "Freunde-Verbindung ausgeschaltet";
        return !mobile().enabled() ? "Private Handy-Sync ausgeschaltet" : mobile().active() ? "Privat verbunden · " + mobile().account() : mobileStatus;
    }
    public void savePrivateRounds() {
        // Failures are not passed on. The round stays for a later sync and only the status text
        // changes.
        try { mobile().collectDaily(client.ascy().daily.history(), System.currentTimeMillis()); }
        catch (IOException | RuntimeException failure) {
            mobileStatus = "Eigene Runde wartet auf privaten Abgleich";
        }
    }
    /**
     * Setting next to 0 makes the following tick send a heartbeat at once, and dropping
     * pendingNotice discards notices from the old scope.
     */
    public void invalidate() { session.clear(); if (mobile != null) mobile.invalidate(); mobileStatus = "Warte auf bestätigten Handy-Abgleich"; pendingNotice = false; next = 0L; }
    public void refresh() { next = 0L; }
    public void changed() { invalidate(); }
    /**
     * status is reset after invalidate(), which does not touch it.
     */
    @Override protected void onDisable() { invalidate(); status = "Nicht verbunden"; }
    /**
     * shutdown lets queued tasks finish but accepts no new ones, so any later tick or perform that
     * submits work would be rejected.
     */
    public void close() { invalidate(); io.shutdown(); }
    /**
     * While enabled, the session combines server data with the local book best. Otherwise only the
     * local arcade best is used.
     */
    public int best(String key) { return isEnabled() ? session.best(key, book().best(key), System.nanoTime()) : client.ascy().arcade.best(key); }
    public java.util.List<FriendSession.Row> rows(String key) {
        return session.rows(key, net.minecraft.class_310.method_1551().method_53462().name(),
                book().weekly(key, FriendSession.week(System.currentTimeMillis())), System.currentTimeMillis(), System.nanoTime());
    }
    public void record(String game, int score) {
        // The score is stored for the current week, and refresh() sends it with the next tick.
        try { book().record(game, score, FriendSession.week(System.currentTimeMillis())); refresh(); }
        catch (IOException | RuntimeException failure) { status = "Lokaler Spielstand gespeichert · Online-Rekord nicht zugeordnet"; }
    }

    /**
     * The body is built on the calling thread. Sharing options decide which optional fields
     * appear, and mobile failures leave the rest of the body intact.
     */
    public JsonObject heartbeat(de.dranetor.modern.sync.CosmeticSync.Account account) {
        var body = new JsonObject();
        body.addProperty("uuid", account.uuid()); body.addProperty("token", account.token());
        body.addProperty("name", account.name()); body.addProperty("version", "1.21.11");
        body.addProperty("inGame", client.roundRunning());
        var mc = net.minecraft.class_310.method_1551();
        String state = "online";
        if (shareStatus.on()) {
            // Without shareStatus the state stays "online", so no detail about the game is sent.
            if (mc.field_1687 == null) state = "Im Menü";
            else if (mc.method_1496()) state = "Einzelspieler";
            else {
                // The host is lowercased and a trailing ":port" is removed, for example
                // "Play.Example.net:25565" becomes "play.example.net". The comparison then accepts
                // the exact domain or any subdomain.
                String host = mc.method_1558() == null ? "" : mc.method_1558().field_3761.toLowerCase(Locale.ROOT)
                        .replaceAll(":\\d+$", "");
                state = host.equals("hypixel.net") || host.endsWith(".hypixel.net")
                        ? (client.roundRunning() ? "Hypixel – Bedwars-Runde" : "Hypixel") : "Mehrspieler";
            }
        }
        body.addProperty("status", state);
        // Names are sent only once the book is initialized. Before that, tick builds the list from
        // the server's answer.
        if (book().initialized()) {
            JsonArray names = new JsonArray();
            book().names().forEach(names::add);
            body.add("friends", names);
        }
        if (shareArcade.on()) body.add("stats", book().sharedScores(FriendSession.week(System.currentTimeMillis())));
        if (client.progression().share.on()) {
            // Progression stats are merged into the same object as the arcade scores, and the
            // field is added only if something was written.
            JsonObject stats = body.has("stats") ? body.getAsJsonObject("stats") : new JsonObject();
            client.progression().addStats(stats);
            if (!stats.entrySet().isEmpty()) body.add("stats", stats);
        }
        body.addProperty("mobileEnabled", mobile().enabled());
        if (mobile().enabled()) try {
            mobile().collectDaily(client.ascy().daily.history(), System.currentTimeMillis());
            AscyState petState = client.ascy().state;
            JsonObject ascy = new JsonObject();
            ascy.addProperty("stage", petState.stage() - 1); ascy.addProperty("level", Math.min(100_000, petState.level()));
            ascy.addProperty("hunger", Math.round(petState.hunger())); ascy.addProperty("mood", Math.round(petState.mood()));
            String[] keys = {"iron", "gold", "diamond", "emerald"};
            for (int i = 0; i < 4; i++) ascy.addProperty(keys[i], petState.food(i));
            // The theme string is the low 24 bits of the accent colour as six hex digits plus the
            // palette. For example acc 0xFF12AB34 gives "12ab34|<palette>". A null payload leaves
            // out the mobile field.
            var payload = mobile().payload(ascy, String.format(Locale.ROOT, "%06x", MenuTheme.acc & 0xFFFFFF) + "|" + client.preferences().palette.get(), System.currentTimeMillis());
            if (payload != null) {
                client.progression().enrichMobile(payload);
                body.add("mobile", payload);
            }
        } catch (IOException | RuntimeException failure) {
            // A mirror failure resets only the mirror, and the heartbeat is still returned without
            // the mobile field.
            mobile().invalidate(); mobileStatus = "Privater Abgleich nicht gespeichert · Erneut laden";
        }
        return body;
    }

    public void tick(net.minecraft.class_310 mc) {
        try {
        // The key includes isEnabled(), so turning the module on or off also counts as an identity
        // change. The book() call then creates the book for the new owner.
        String key = mc.method_1548().method_44717() + "@" + CosmeticHttp.server(client.sync().server.get()) + ":" + isEnabled();
        if (!key.equals(identity)) { identity = key; invalidate(); book(); }
        // When the system property ascend.smokeTest is true, no celebration, notice or network
        // work happens.
        if (!isEnabled() || Boolean.getBoolean("ascend.smokeTest")) return;
        if (mobile().active() && System.nanoTime() >= goalCheck) {
            goalCheck = System.nanoTime() + 1_000_000_000L;
            if (mobile().celebrate(client.ascy().runningStart(), System.currentTimeMillis(), client.roundRunning()) && notices.on())
                mc.field_1705.method_1758(net.minecraft.class_2561.method_43470("Ziel geschafft, gönn dir eine Pause!"), false);
        }
        var account = client.sync().account(mc);
        String scoped = identity + ":" + account.key();
        // scope returns a new epoch when the account scope changes, and that forces an immediate
        // heartbeat for the new scope.
        long before = session.epoch(); long epoch = session.scope(scoped); if (before != epoch) next = 0L;
        // The friends screen opens only outside a round, when method_18506 returns null and the
        // current screen is one of the two listed types. The flag is cleared when the screen
        // opens.
        if (pendingNotice && notices.on() && !client.roundRunning() && mc.method_18506() == null && (mc.field_1755 instanceof net.minecraft.class_442 || mc.field_1755 instanceof de.dranetor.modern.gui.AscendScreen))
            { pendingNotice = false; mc.method_1507(new FriendsScreen(client, mc.field_1755, 2)); }
        if (busy || System.nanoTime() < next) return;
        // The deadline is set before posting, so a failed request also waits 45 seconds before the
        // next try.
        next = System.nanoTime() + 45_000_000_000L; busy = true;
        // The body, requested names and initialized flag are captured here, so the worker never
        // reads the book.
        var body = heartbeat(account); var requested = book().requested(); boolean knownNames = book().initialized();
        io.execute(() -> {
            try {
                if (!transportKey.equals(account.key())) { transport = account.transport(); transportKey = account.key(); }
                var response = transport.post("/api/beat", body);
                // busy is cleared even when the answer is dropped, otherwise no heartbeat would
                // ever be sent again.
                mc.execute(() -> { busy = false; if (!matches(account, epoch)) return; try {
                    Set<String> allowed = requested;
                    // Without a local friend list, only valid names from the server's answer are accepted.
                    if (!knownNames) {
                        var first = new HashSet<String>(); var names = response.get("friends");
                        // More than 200 entries leaves the set empty. Each kept name has 1 to 16
                        // letters, digits or underscores and is lowercased.
                        if (names != null && names.isJsonArray() && names.getAsJsonArray().size() <= 200)
                            for (var raw : names.getAsJsonArray()) if (raw.isJsonObject()) {
                                String name = JsonStore.text(raw.getAsJsonObject(), "name", "");
                                if (name.matches("[A-Za-z0-9_]{1,16}")) first.add(name.toLowerCase(Locale.ROOT));
                            }
                        allowed = Set.copyOf(first);
                    }
                    // A rejected answer changes nothing else; only an accepted one goes on to
                    // notices, pause, book, status and mirror.
                    if (session.accept(epoch, response, allowed, System.nanoTime())) {
                        StaffNotices.show(mc, response);
                        // Only a boolean pauseSet is applied, and never during a round. A failed
                        // save is ignored.
                        if (response.has("pauseSet") && response.get("pauseSet").isJsonPrimitive()
                                && response.getAsJsonPrimitive("pauseSet").isBoolean() && !client.roundRunning())
                            try { client.progression().pause(response.get("pauseSet").getAsBoolean()); } catch (java.io.IOException ignored) {}
                        // The first accepted answer seeds the book, so later heartbeats send the
                        // local list.
                        if (!knownNames) book().initialize(session.friends(System.nanoTime()).stream().map(FriendSession.Friend::name).toList());
                        status = "Verbunden";
                        // The OR keeps a notice that is still waiting from an earlier answer.
                        pendingNotice |= book().notices(session.account(System.nanoTime()), session.invites(System.nanoTime()),
                                session.badges(System.nanoTime()));
                        if (mobile().enabled()) try {
                            int applied = mobile().accept(session.account(System.nanoTime()),
                                    JsonStore.object(response, "companion"), System.currentTimeMillis());
                            mobileStatus = applied > 0 ? "Futterpaket gespeichert: " + applied + " Eisen" : "Privater Abgleich bestätigt";
                        } catch (IOException | RuntimeException mobileFailure) {
                            mobile().invalidate(); mobileStatus = "Privater Abgleich nicht gespeichert · Erneut laden";
                        }
                    }
                } catch (Exception invalid) { session.clear(); status = "Freunde-Antwort nicht übernommen"; } });
            } catch (Exception transportFailure) { mc.execute(() -> { busy = false; if (epoch == session.epoch()) status = "Freunde-Server nicht erreichbar · Erneut laden"; }); }
        });
        } catch (IOException | RuntimeException failure) {
            // Only while enabled: the state is reset and the next attempt waits the full 45
            // seconds.
            if (isEnabled()) { invalidate(); status = "Ascend-Verbindung prüfen"; next = System.nanoTime() + 45_000_000_000L; }
        }
    }

    /**
     * Only "accept" or "decline" for an invite that the current session still lists as open is
     * sent. Anything else fails at once without a request.
     */
    public void respond(String id, String action, BiConsumer<Boolean, String> done) {
        if (!Set.of("accept", "decline").contains(action) || session.invites(System.nanoTime()).stream()
                .noneMatch(i -> i.id().equals(id) && i.state().equals("open"))) {
            done.accept(false, "Einladung nicht mehr offen"); return;
        }
        var body = new JsonObject(); body.addProperty("id", id); body.addProperty("action", action);
        perform("/api/social-client", body, (ok, line) -> {
            // The invite is marked answered locally in the current epoch, so the screen updates
            // before the next heartbeat.
            if (ok) session.answered(session.epoch(), id, action.equals("accept") ? "accepted" : "declined");
            done.accept(ok, ok ? (action.equals("accept") ? "Angenommen. Sprecht euch im Spiel ab." : "Einladung abgelehnt.") : line);
        });
    }

    public void link(String code, BiConsumer<Boolean, String> done) {
        // Input is stripped and uppercased, so " ab12cd " becomes "AB12CD". It must then be
        // exactly six letters or digits.
        String value = code.strip().toUpperCase(Locale.ROOT);
        if (!value.matches("[A-Z0-9]{6}")) { done.accept(false, "Sechsstelligen Konto-Code eingeben"); return; }
        var body = new JsonObject(); body.addProperty("code", value);
        perform("/api/account/linkcode", body, done);
    }

    /**
     * Stale results are rejected when the module is off, the epoch has moved on, or the current
     * account key differs. An error while reading the account also counts as a mismatch.
     */
    private boolean matches(de.dranetor.modern.sync.CosmeticSync.Account account, long epoch) {
        if (!isEnabled() || epoch != session.epoch()) return false;
        try { return account.key().equals(client.sync().account(net.minecraft.class_310.method_1551()).key()); }
        catch (RuntimeException invalid) { return false; }
    }

    /**
     * uuid and token are added to the caller's body object. A failed post or a missing or false
     * "ok" field gives false. done is called only if epoch, account and identity are unchanged
     * when the result returns; otherwise it is never called. actionBusy is cleared in every case,
     * and a delivered result also forces the next heartbeat.
     */
    private void perform(String path, JsonObject body, BiConsumer<Boolean, String> done) {
        if (!isEnabled() || actionBusy || Boolean.getBoolean("ascend.smokeTest")) {
            done.accept(false, "Freunde-Verbindung prüfen"); return;
        }
        try {
            var mc = net.minecraft.class_310.method_1551(); var account = client.sync().account(mc);
            long epoch = session.epoch(); String owner = identity; body.addProperty("uuid", account.uuid());
            body.addProperty("token", account.token()); actionBusy = true;
            io.execute(() -> {
                boolean ok = false;
                try { ok = JsonStore.bool(account.transport().post(path, body), "ok"); }
                catch (Exception ignored) {}
                boolean success = ok;
                mc.execute(() -> { actionBusy = false; if (matches(account, epoch) && owner.equals(identity)) { next = 0L;
                    done.accept(success, success ? "Gespeichert · wird aktualisiert" : "Nicht gespeichert · Verbindung und Konto-Code prüfen"); } });
            });
        } catch (RuntimeException invalid) { done.accept(false, "Ascend-Verbindung prüfen"); }
    }
}
