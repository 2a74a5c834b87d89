/*
 * Lets a player host the recording now playing under a shared code, or join one by code, and then
 * keeps guests in step with the host by polling. host() and join() both go through begin(), which
 * claims the busy flag, increments epoch and pins the current account key in scope. The network
 * work runs on the single io thread, and its results are applied back through
 * class_310.method_1551().execute only if valid() still matches that epoch and key. As a result, a
 * leave() or an account switch makes late replies harmless. tick() either sends the host's clock
 * and camera or fetches them as a guest, at most every half second and one request at a time. It
 * ends the share when the module, account, session or recording no longer match.
 */
package de.dranetor.modern.replay;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.ReplayShareScreen;
import de.dranetor.modern.sync.CosmeticSync;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_746;

public final class ReplaySharing extends ModernModule {
    private final AscendClient client;
    /**
     * A single daemon worker runs uploads, downloads and state polls one after another, off the
     * calling thread, and does not keep the JVM alive on exit.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Ascend-Gemeinsam");
        t.setDaemon(true);
        return t;
    });
    private PartyHttp transport;
    private String transportScope = "";

    /**
     * Reuses one PartyHttp per account key and builds a new one when the key changes, so a request
     * always carries the credentials of the account it was made for. The null check covers the
     * first call even when the key equals the initial empty scope.
     */
    private PartyHttp transport(CosmeticSync.Account account) {
        if (transport == null || !transportScope.equals(account.key())) {
            transportScope = account.key();
            transport = new PartyHttp(account.server(), account.uuid(), account.token(), account.transport());
        }
        return transport;
    }
    /**
     * Generation counter. begin() and leave() increment it, and every Request keeps the value it
     * was created with, so valid() drops replies that belong to an earlier host, join or share.
     */
    private long epoch;
    /**
     * Earliest System.nanoTime() at which tick() may start the next state poll. Each poll moves it
     * 500 ms ahead.
     */
    private long next;
    /**
     * True while one request is outstanding. begin() refuses and tick() skips while it is set. It
     * is cleared by a valid reply, by failed(), by leave(), or by the catch in tick().
     */
    private boolean busy;

    private boolean host;
    /**
     * code stays empty until host or join succeeds, and connected() tests exactly that. scope is
     * the account key the share was started under. replayId ties the share to one recording's
     * header id.
     */
    private String code = "", scope = "", replayId = "";
    private String status = "Keinem gemeinsamen Replay beigetreten";
    /**
     * Member list from the last accepted state reply. The status line prints its size against a
     * limit of 8.
     */
    private List<String> members = List.of();
    public final ToggleSetting follow = add(new ToggleSetting("follow", "Kamera des Gastgebers folgen", true));

    public ReplaySharing(AscendClient client) {
        super("replaysharing", "Replay gemeinsam ansehen", "Mit Code Zeit, Tempo und Kamera gemeinsam ansehen",
                Category.STREAMER, true);
        this.client = client;
        add(new ButtonSetting("open", "Gemeinsam ansehen", () -> open(class_310.method_1551())));
    }

    public void open(class_310 mc) { mc.method_1507(new ReplayShareScreen(this, mc.field_1755)); }
    public String status() { return status; }
    public String code() { return code; }
    public boolean connected() { return !code.isEmpty(); }
    public List<String> members() { return members; }

    /**
     * Precondition for host() and join(): the module is enabled, no request is pending and nothing
     * is connected yet. Otherwise it throws, and the callers turn that into a status text. It
     * fixes scope to the current account key before setting busy.
     */
    private Request begin() {
        if (!isEnabled() || busy || connected()) throw new IllegalStateException("Gemeinsam ist nicht bereit");
        class_310 mc = class_310.method_1551();
        CosmeticSync.Account account = client.sync().account(mc);
        scope = account.key();
        busy = true;
        return new Request(++epoch, scope, transport(account));
    }

    /**
     * A reply counts only if no leave() or newer begin() changed epoch, and the request key equals
     * both scope and the account key read now. For example, a request made at epoch 4 is dropped
     * once leave() has moved epoch to 5.
     */
    private boolean valid(Request request) {
        return request.epoch == epoch && request.key.equals(scope)
                && request.key.equals(client.sync().accountKey(class_310.method_1551()));
    }

    public void host() {
        // Hosting shares the recording that is currently playing, so an active session is required
        // first.
        if (!ReplaySession.active()) { status = "Zuerst die gewünschte Aufnahme abspielen"; return; }
        ReplayArchive.Info info = ReplaySession.current().info;
        try {
            Request request = begin();
            status = "Aufnahme wird hochgeladen …";
            // Verification, upload, hashing and the metadata post all run on io. They use the info
            // captured above rather than ReplaySession.current(), which may change meanwhile.
            io.execute(() -> {
                try {
                    ReplayArchive.verify(info.file());
                    String shared = request.http.host(info.file());
                    JsonObject meta = new JsonObject();
                    meta.addProperty("protocol", "ascend-1.21.11-replay-v1");
                    // The metadata carries a fixed protocol tag, the title, and the hex form of
                    // JsonStore.sha over the whole file, which is read fully into memory.
                    meta.addProperty("sha256", HexFormat.of().formatHex(JsonStore.sha(Files.readAllBytes(info.file()))));
                    meta.addProperty("title", info.header().title());
                    request.http.json(shared + "/meta", meta.toString());
                    // Setting host to true makes tick() upload its own clock and camera instead of
                    // following another host.
                    class_310.method_1551().execute(() -> {
                        if (!valid(request)) return;
                        busy = false; host = true; code = shared; replayId = info.header().id();
                        status = "Code " + code + " · Gastgeber · bis zu 7 Gäste";
                    });
                } catch (Exception failure) { failed(request, "Aufnahme nicht geteilt; Ascend-Verbindung prüfen"); }
            });
        } catch (Exception e) { status = "Gemeinsam ist gerade nicht verfügbar"; }
    }

    public void join(String entered) {
        class_310 mc = class_310.method_1551();
        // Joining opens the downloaded recording itself, so it is refused while field_1687 or
        // method_1576() is non-null or a replay is already active.
        if (mc.field_1687 != null || mc.method_1576() != null || ReplaySession.active()) {
            status = "Zum Beitreten zuerst die Spielwelt verlassen";
            return;
        }
        try {
            // The entered code is parsed by PartyHttp.code before begin(). If parsing throws, busy
            // and epoch stay untouched and the status asks for a six-digit code.
            String shared = PartyHttp.code(entered);
            Request request = begin();
            status = "Geteilte Aufnahme wird geprüft …";
            io.execute(() -> {
                try {
                    // Downloads into the replay directory and reads the archive info on io. Any
                    // exception here, including one from ReplayArchive.info, ends in the same join
                    // failure text.
                    Path file = request.http.download(shared, client.replay().directory());
                    ReplayArchive.Info info = ReplayArchive.info(file);
                    mc.execute(() -> {
                        if (!valid(request)) return;
                        busy = false; code = shared; replayId = info.header().id(); host = false;
                        status = "Code " + code + " · Beigetreten";
                        // The recording is opened only after valid() passes, so a join that was
                        // left in the meantime never opens it.
                        client.replay().open(file);
                    });
                } catch (Exception failure) { failed(request, "Beitritt nicht möglich: Code, Format oder Ascend-Verbindung prüfen"); }
            });
        } catch (Exception e) { status = "Sechsstelligen Code eingeben und Ascend-Verbindung prüfen"; }
    }

    /**
     * Shared failure path for all three background tasks. It frees busy and sets the text only if
     * the request is still current, so a stale failure cannot overwrite the status of a newer
     * share.
     */
    private void failed(Request request, String text) { class_310.method_1551().execute(() -> { if (valid(request)) { busy = false; status = text; } }); }

    /**
     * Incrementing epoch invalidates every request still queued on io. Clearing code makes
     * connected() false, and clearing scope stops tick() from checking the account. host is
     * overwritten by the next successful host() or join().
     */
    public void leave() {
        epoch++; busy = false; code = ""; scope = ""; members = List.of(); replayId = "";
        status = "Gemeinsames Replay verlassen";
    }

    public void tick() {
        // This check runs before the connected() test, so an account switch also cancels a host or
        // join that is still pending, where scope is set but code is empty.
        if (!scope.isEmpty() && !scope.equals(client.sync().accountKey(class_310.method_1551()))) { leave(); return; }
        if (!connected()) return;
        if (!isEnabled() || !scope.equals(client.sync().accountKey(class_310.method_1551()))) { leave(); return; }
        // Without an active session the share ends, except while client.replay().busy() is true.
        if (!ReplaySession.active()) {
            if (!client.replay().busy()) leave();
            return;
        }
        ReplaySession replay = ReplaySession.current();
        // If a different recording from the shared one is playing, the share ends.
        if (!replay.info.header().id().equals(replayId)) { leave(); return; }
        // Polls at most every 500 ms, never with a request outstanding, and not while the studio
        // is exporting a video.
        if (busy || System.nanoTime() < next || replay.studio.exporting()) return;
        next = System.nanoTime() + 500_000_000L;
        try {
            CosmeticSync.Account account = client.sync().account(class_310.method_1551());
            // Unlike begin(), a poll keeps the current epoch, so its reply stays valid for the
            // same share.
            Request request = new Request(epoch, scope, transport(account));
            busy = true;
            // A guest requests code/state as is. The host appends clock position, paused flag,
            // speed index, camera position and yaw/pitch as query parameters. Locale.ROOT keeps a
            // dot as the decimal sign, e.g. cx=12.500.
            String path = code + "/state";
            if (host) {
                class_4184 camera = class_310.method_1551().field_1773.method_19418();
                class_243 p = camera.method_71156();
                path += String.format(Locale.ROOT, "?t=%d&paused=%d&speed=%d&cx=%.3f&cy=%.3f&cz=%.3f&cyaw=%.2f&cpitch=%.2f",
                        replay.clock.position(), replay.clock.paused() ? 1 : 0, replay.clock.speedIndex(),
                        p.field_1352, p.field_1351, p.field_1350, camera.method_19330(), camera.method_19329());
            }
            // Copies into effectively final locals for the lambda. hosting also fixes how the
            // reply is treated even if host changes meanwhile.
            String endpoint = path; boolean hosting = host;
            io.execute(() -> {
                try {
                    // The second argument is an empty string for the host and null for a guest.
                    // parse also receives the recording duration.
                    PartyHttp.State state = PartyHttp.State.parse(request.http.json(endpoint, hosting ? "" : null),
                            replay.clock.duration());
                    class_310.method_1551().execute(() -> {
                        if (!valid(request)) return;
                        busy = false;
                        // busy is cleared before this check, so polling resumes even if the
                        // session that asked has since been replaced.
                        if (!ReplaySession.active() || ReplaySession.current() != replay) return;
                        members = state.members();
                        status = "Code " + code + " · " + members.size() + "/8 · " + (hosting ? "Gastgeber" : "Synchron");
                        if (!hosting) {
                            // Guests copy the speed on every reply, but seek only when the
                            // estimate is more than 750 ms off or the paused state differs, so
                            // small drift is tolerated. For example, a local 10000 against an
                            // estimated 10600 keeps playing, while 10800 seeks.
                            long time = state.estimated(replay.clock.duration());
                            replay.clock.speedIndex(state.speed());
                            if (Math.abs(time - replay.clock.position()) > 750 || state.paused() != replay.clock.paused()) replay.seek(time);
                            replay.clock.paused(state.paused());
                            // With follow on, replay.free() is called. The player is then placed
                            // at the host's camera x and z, with y reduced by
                            // player.method_5751(), and at the host's yaw and pitch, after which
                            // method_22862() runs.
                            if (follow.on() && class_310.method_1551().field_1724 != null) {
                                replay.free();
                                class_746 player = class_310.method_1551().field_1724;
                                player.method_5808(state.x(), state.y() - player.method_5751(), state.z(), state.yaw(), state.pitch());
                                player.method_22862();
                            }
                        }
                    });
                } catch (Exception failure) { failed(request, "Gemeinsam nicht erreichbar; lokale Wiedergabe bleibt bedienbar"); }
            });
        } catch (Exception e) { busy = false; status = "Ascend-Verbindung prüfen"; }
    }

    @Override protected void onDisable() { leave(); }
    /**
     * Ends the share, then stops io and interrupts any running upload or poll. The executor cannot
     * take new tasks afterwards.
     */
    public void close() { leave(); io.shutdownNow(); }

    /**
     * Snapshot of epoch, account key and transport taken when a request starts. valid() compares
     * the first two against the current state.
     */
    private record Request(long epoch, String key, PartyHttp http) {}
}
