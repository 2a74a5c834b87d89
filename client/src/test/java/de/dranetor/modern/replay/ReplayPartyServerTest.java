/*
 * Runs an in-process FriendsServer on a free port and checks the replay party in both roles. In
 * the first test the client records a replay, and a separate PartyHttp acts as host: it uploads
 * the replay under a code and sets the playback state. The client then joins as guest, receives
 * the file and sees that state. In the second test the client hosts the replay it is playing
 * through its player screen, and a separate PartyHttp downloads it as guest. Both tests set an
 * option to 2 while recording, and in finally they restore it, leave the party and stop the
 * server.
 */
package de.dranetor.modern.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.sync.CosmeticSync;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import friendsserver.FriendsServer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_1940;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Watching a replay together: a host shares a recording under a party code on the replacement server (FriendsServer, in-process),
 * the client joins with the code, gets the recording and follows the host's clock. */
class ReplayPartyServerTest {
    @Test
    void aReplaySharedUnderACodeReachesTheGuestWithTheHostsClock() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        // Port 0 lets the server choose a free port, which is read back for base.
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The option value is kept here so that finally can restore it after the test sets it to
        // 2.
        Integer distance = mc.field_1690.method_42503().method_41753();
        try {
            // The host's recording, made with the client's own recorder and moved out of the guest's replay folder.
            mc.field_1690.method_42503().method_41748(2);
            mc.method_41735().method_41895("party", (class_1940) null, null, null, null);
            ClientCommandManager.execute("/replay start");
            ClientCommandManager.execute("/replay stop");
            // Polls up to 400 × 10 ms while the recorder is still saving.
            for (int i = 0; i < 400 && client.replay().busy(); i++) Thread.sleep(10);
            mc.method_18096(null, false, true);
            ReplayArchive.Info info = client.replay().list().getFirst();
            // Moving the file out means the guest's copy can only come from the party download.
            Path recording = Files.move(info.file(), Files.createTempDirectory("host").resolve("host.asr21"));

            // The host has its own 32-character id and token, separate from the client's account,
            // which joins as guest.
            PartyHttp host = new PartyHttp(base, "a".repeat(32), "host-token-1234567890");
            String code = host.host(recording);
            JsonObject meta = new JsonObject();
            meta.addProperty("protocol", "ascend-1.21.11-replay-v1");
            // The meta carries the recording's SHA-256 as hex, next to the protocol name.
            meta.addProperty("sha256", HexFormat.of().formatHex(JsonStore.sha(Files.readAllBytes(recording))));
            host.json(code + "/meta", meta.toString());

            client.sync().server.set(base);
            client.sharing().join(code);
            // The download lands in the replay directory under the recording's header id.
            Path arrived = client.replay().directory().resolve(info.header().id() + ".asr21");
            // Ticking the client while waiting, up to 200 × 20 ms, lets the join proceed.
            for (int i = 0; i < 200 && !Files.exists(arrived); i++) { Thread.sleep(20); mc.tick(); }
            assertTrue(Files.exists(arrived), client.sharing().status());
            // mismatch returns -1 only when both files are equal byte for byte.
            assertEquals(-1, Files.mismatch(recording, arrived));

            // The host posts the state as query parameters with an empty body.
            host.json(code + "/state?t=1500&paused=1&speed=3&cx=1.5&cy=70&cz=-2&cyaw=90&cpitch=10", "");
            CosmeticSync.Account guest = client.sync().account(mc);
            // Reading the state with the guest's account checks that the joined client counts as a
            // member; the two members are host and guest.
            PartyHttp.State state = PartyHttp.State.parse(new PartyHttp(base, guest.uuid(), guest.token()).json(code + "/state", null), 60_000);
            assertEquals(1500, state.time());
            assertTrue(state.paused());
            assertEquals(3, state.speed());
            assertEquals(70, state.y());
            assertEquals(2, state.members().size(), state.members().toString());
        } finally {
            client.sharing().leave();
            // The guest's playback of the arrived recording ends with the test.
            TestClient.tickUntil(() -> !client.replay().busy());
            if (ReplaySession.active()) ReplaySession.current().close();
            mc.field_1690.method_42503().method_41748(distance);
            server.stop(0);
        }
    }

    @Test
    void theHostSharesThePlayingReplayFromThePlayerScreen() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        HttpServer server = FriendsServer.start(0, Files.createTempDirectory("friends-server"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Console lines go to a stream that discards them.
        PrintStream out = new PrintStream(PrintStream.nullOutputStream());
        // Stays null until the recording exists, so finally deletes only a recording that was
        // actually made.
        ReplayArchive.Info info = null;
        Integer distance = mc.field_1690.method_42503().method_41753();
        try {
            mc.field_1690.method_42503().method_41748(2);
            mc.method_41735().method_41895("host", (class_1940) null, null, null, null);
            ClientCommandManager.execute("/replay start");
            ClientCommandManager.execute("/replay stop");
            mc.method_18096(null, false, true);
            TestClient.tickUntil(() -> !client.replay().busy());
            info = client.replay().list().getFirst();
            client.sync().server.set(base);
            client.replay().open(info.file());
            assertTrue(TestClient.tickUntil(ReplaySession::active), client.replay().status());
            // The player screen's way to the party: share the replay that plays, then back to the player screen.
            for (String line : List.of("click Gemeinsam", "click Replay teilen …", "click Aufnahme hochladen bestätigen")) ClientStart.line(line, out);
            // After the clicks through the player screen, the status ends with the host role once
            // the party is up.
            assertTrue(TestClient.tickUntil(() -> client.sharing().status().endsWith("Gastgeber")), client.sharing().status());
            PartyHttp guest = new PartyHttp(base, "b".repeat(32), "guest-token-1234567890");
            // The guest downloads under the client's party code and must get the same bytes as the
            // playing file.
            Path arrived = guest.download(client.sharing().code(), Files.createTempDirectory("guest"));
            assertEquals(-1, Files.mismatch(info.file(), arrived));
            assertEquals(2, PartyHttp.State.parse(guest.json(client.sharing().code() + "/state", null), 60_000).members().size());
            ClientStart.line("click Zurück", out);
            // Going back returns to the replay player screen, not to the title screen.
            assertTrue(mc.field_1755 instanceof de.dranetor.modern.gui.ReplayPlayerScreen);
        } finally {
            client.sharing().leave();
            if (ReplaySession.active()) ReplaySession.current().close();
            if (info != null) client.replay().delete(info.file());
            mc.field_1690.method_42503().method_41748(distance);
            server.stop(0);
        }
    }
}
