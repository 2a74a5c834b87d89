/*
 * Records replays on the running client and reads them back. The first test records a manual
 * replay in a created world with a marker. Through ReplayArchive and the codec its bootstrap
 * restores, it checks the markers, the chunk packets, a placed block and a team. The second test
 * drives the client by console lines and records a round with another player. It then walks the
 * menus to the replay browser, plays the recording and follows the recorded player. Both tests
 * delete their recording and leave the world or screen in finally.
 */
package de.dranetor.modern.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_1940;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_2672;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_5900;

import org.junit.jupiter.api.Test;

class ReplayRecordingTest {
    @Test
    void aManualRecordingWithAMarkerIsSavedListedAndReadBack() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        try {
            // A created world at the default view distance: its server sends 25 x 25 chunks, which the start snapshots.
            mc.method_41735().method_41895("replay", (class_1940) null, null, null, null);
            class_2338 pos = new class_2338(3, 80, 2);
            // The block is set on the server side so it reaches the client in the chunk data that
            // the start snapshots.
            mc.method_1576().method_30002().method_8652(pos, class_2246.field_10205.method_9564(), 3);
            // Adds the local player to the team "red" on the client's scoreboard, so some team
            // packet must name them.
            mc.field_1687.method_8428().method_1172(mc.field_1724.method_7334().name(), mc.field_1687.method_8428().method_1171("red"));
            ClientCommandManager.execute("/replay start");
            assertTrue(client.replay().recording(), client.replay().status());
            ClientCommandManager.execute("/replay marker Bett verloren");
            ClientCommandManager.execute("/replay stop");
            // Waits up to 400 × 10 ms for the save to finish before listing.
            for (int i = 0; i < 400 && client.replay().busy(); i++) Thread.sleep(10);
            ReplayArchive.Info info = client.replay().list().stream()
                    .filter(replay -> replay.header().title().equals("Manuelle Aufnahme")).findFirst().orElseThrow();
            // verify checks the file and opens it so its bootstrap can be read.
            ReplayArchive.Opened opened = ReplayArchive.verify(info.file());
            // Playback reads the packets back with the codec the file's own bootstrap restores.
            ReplayCodec codec = ReplayCodec.readBootstrap(opened.bootstrap()).codec();
            List<String> markers = new ArrayList<>();
            List<class_2596<?>> packets = new ArrayList<>();
            try (var reader = new ReplayArchive.Reader(info)) {
                for (ReplayArchive.Entry entry; (entry = reader.next()) != null; ) {
                    // Entries of kind 2 hold marker texts in UTF-8 and entries of kind 0 hold
                    // packets; other kinds are skipped.
                    if (entry.kind() == 2) markers.add(new String(entry.data(), StandardCharsets.UTF_8));
                    if (entry.kind() == 0) packets.add(codec.decode(entry.data()));
                }
            }
            // Stopping adds its own closing marker after the one the test set.
            assertEquals(List.of("Bett verloren", "Aufnahme beendet"), markers);
            // The 625 chunk packets are the 25 × 25 chunks that the start snapshots.
            assertEquals(625, packets.stream().filter(class_2672.class::isInstance).count());
            assertTrue(packets.stream().anyMatch(p -> p instanceof class_2672 chunk && chunk.chunk().method_8320(pos).method_27852(class_2246.field_10205)));
            assertTrue(packets.stream().anyMatch(p -> p instanceof class_5900 team && team.team().method_1204().contains(mc.field_1724.method_7334().name())));
            // The recording is deleted here only once every check has passed.
            client.replay().delete(info.file());
        } finally {
            mc.method_18096(null, false, true);
        }
    }

    @Test
    void aRoundRecordedFromTheConsoleIsListedAndPlaysItsPlayersBack() {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        PrintStream out = new PrintStream(PrintStream.nullOutputStream());
        // A save still running refuses a new recording: the game runs a second first.
        for (String line : List.of("run 1", "join localhost Alex", "/replay start", "run 0.5", "entity Alex 3 80 2", "run 1", "/replay stop", "run 1", "leave"))
            ClientStart.line(line, out);
        // The console script above records the joined player standing at 3 80 2, and the list is
        // read after that player has left.
        List<ReplayArchive.Info> recordings = client.replay().list();
        // The recording is picked by a profile name in its header, not by title, since the title
        // is the generic manual one.
        ReplayArchive.Info recorded = recordings.stream().filter(info -> info.header().profiles().stream().anyMatch(p -> p.name().equals("Alex")))
                .findFirst().orElseThrow();
        String title = recorded.header().title();
        assertEquals("Manuelle Aufnahme", title);
        try {
            // From the title screen: the Ascend menu, its areas until the Streamer one, the replay module's options, the browser.
            ClientStart.line("click Ascend", out);
            ClientStart.line("hover 700 52", out);
            // Clicks at the hovered point up to 20 times, until the replay module's button shows
            // it is switched on.
            for (int i = 0; i < 20 && !buttons(mc).contains("Replay-Aufnahme & Wiedergabe   An"); i++) ClientStart.line("click", out);
            for (String line : List.of("click Optionen", "click Aufnahmen ansehen")) ClientStart.line(line, out);
            // The browser lists the recordings in the module's order.
            ClientStart.line("click " + buttons(mc).stream().filter(text -> text.contains(" · " + title + " · ")).toList().get(recordings.indexOf(recorded)), out);
            // After the replay opens, the game runs half a second, the P key is pressed, and the
            // game runs two seconds more.
            for (String line : List.of("click Ansehen · " + title, "run 0.5", "key P", "run 2")) ClientStart.line(line, out);
            // The players of the round are in the replay's world again: following the next player in turn reaches the recorded Alex.
            assertTrue(ReplaySession.active(), client.replay().status());
            // Up to three presses of Folgen step the camera through the players until it follows
            // the recorded one.
            for (int i = 0; i < 3 && !ReplaySession.current().camera().equals("Folge: Alex"); i++) ClientStart.line("click Folgen", out);
            assertEquals("Folge: Alex", ReplaySession.current().camera());
        } finally {
            if (ReplaySession.active()) ReplaySession.current().close();
            client.replay().delete(recorded.file());
            mc.method_1507(null);
        }
    }

    /**
     * Collects the stripped texts of all widgets on the current screen, or returns an empty list
     * when no screen is open.
     */
    private static List<String> buttons(class_310 mc) {
        List<String> texts = new ArrayList<>();
        if (mc.field_1755 != null) for (var child : mc.field_1755.method_25396())
            if (child instanceof class_339 button) texts.add(button.method_25369().getString().strip());
        return texts;
    }
}
