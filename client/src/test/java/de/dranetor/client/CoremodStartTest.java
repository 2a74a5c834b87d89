/*
 * End-to-end test that starts Main in a child JVM with the coremod loaded, drives it through
 * standard input and checks its merged output. A local friends server starts first and its port
 * goes into the settings file, which must exist before the child reads it. A reader thread
 * collects output while the test polls it, resending tab-list rounds until the tier line appears
 * or 30 seconds pass. Only after quit, the reader's end and the exit does it assert on the
 * transformers (every one but the Lunar one must log "<simple name> patched "), the capture and
 * render hooks, the screenshot, the chat and the tab list.
 */
package de.dranetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import com.sun.net.httpserver.HttpServer;

import de.dranetor.client.core.PovCorePlugin;
import friendsserver.FriendsServer;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import webservices.WebServices;

/** The start in a JVM of its own with the coremod: each of its transformers patches the game's classes that the game then runs. */
class CoremodStartTest {
    @Test
    void everyTransformerPatchesItsTargetsAndTheFrameAndScreenshotRunThem(@TempDir Path gameDir) throws Exception {
        WebServices.ensure();
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when the settings are written.
        HttpServer friends = FriendsServer.start(0, Files.createDirectories(gameDir.resolve("friends-server")));
        // The tab list's tiers, the chat's filter tabs in the game's font, the stats' own tab columns off, the client's own server here.
        Files.createDirectories(gameDir.resolve("config/ascend"));
        Files.writeString(gameDir.resolve("config/ascend/settings.json"), "{\"modules\":{\"client\":{\"settings\":{\"menuLayout\":\"Klassisch\",\"fontMenu\":\"Minecraft\",\"hudVersion\":11}},"
                + "\"pvptiers\":{\"enabled\":true},\"chatfilters\":{\"enabled\":true},\"tabstats\":{\"enabled\":false},"
                + "\"friendsonline\":{\"settings\":{\"server\":\"http://127.0.0.1:" + friends.getAddress().getPort() + "\"}}}}");
        // The child gets this JVM's class path, hosts file and trust store, so its name lookups
        // and TLS trust match the test JVM's; standard error is merged so error lines appear in
        // the checked output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfml.coreMods.load=" + PovCorePlugin.class.getName(), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "--gameDir", gameDir.toString(), "--username", "Kestrel_B").redirectErrorStream(true).start();
        // A copy-on-write list lets the polling loop read lines while the reader thread is still
        // adding them.
        List<String> output = new CopyOnWriteArrayList<>();
        // The reader runs until the child closes its output, which happens when it exits.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(output::add));
        reader.start();
        // Expected end of a drawn tab-list line: the tier text and a separator before the
        // account's name.
        String tier = ": \u00a7bHT2 sword \u00a78| \u00a7rKestrel_B";
        try (var input = process.getOutputStream()) {
            input.write(("join mc.example.net\nrender\ntick 5\nkey F2\nrender\n"
                    + "receive an important message that is long enough to wrap onto a second line of the chat window here\n"
                    + "receive small talk\nkey T\nrender\nclick Wichtig\nrender\nkey ESCAPE\n").getBytes(StandardCharsets.UTF_8));
            // The tier of your account's id is looked up on a tick; the list is drawn with TAB held.
            for (long end = System.currentTimeMillis() + 30_000; output.stream().noneMatch(line -> line.endsWith(tier)) && System.currentTimeMillis() < end; Thread.sleep(500)) {
                // Each round ticks, holds TAB for one tick and a frame, then releases it; rounds
                // repeat every 500 ms until a line ends with the tier text or the 30 seconds are
                // over.
                input.write("tick\nhold TAB down\ntick\nrender\nhold TAB up\n".getBytes(StandardCharsets.UTF_8));
                input.flush();
            }
            // quit is the last line, and leaving the try closes the child's input as well.
            input.write("quit\n".getBytes(StandardCharsets.UTF_8));
        }
        // Waiting for the reader makes the output complete before it is copied; the limit keeps a
        // hung child from blocking the test forever.
        reader.join(60_000);
        friends.stop(0);
        // A fixed copy makes every assertion below see the same lines.
        List<String> lines = List.copyOf(output);
        String all = String.join("\n", lines);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Each message is the whole output, so a failure shows the child's log.
        assertEquals(0, process.exitValue(), all);
        assertFalse(lines.stream().anyMatch(line -> line.contains(" ERROR ") || line.contains("failed")), all);
        // The Lunar font guard patches only under that other client, by its own check.
        for (String transformer : new PovCorePlugin().getASMTransformerClass())
            assertEquals(!transformer.endsWith(".LunarFontTransformer"),
                    all.contains(transformer.substring(transformer.lastIndexOf('.') + 1) + " patched "), transformer);
        // The frame passes the replay capture's taps and the render hooks; the screenshot key writes through the rank frame's hook.
        assertTrue(all.contains("[Ascend Capture] world-before-post taps=1 before-hud taps=1"), all);
        assertTrue(all.contains("[Ascend Render] net.minecraft.client.renderer.RenderGlobal hooks=3"), all);
        assertTrue(lines.contains("[chat] screenshot.success"), all);
        try (var shots = Files.list(gameDir.resolve("screenshots"))) {
            assertEquals(1, shots.filter(shot -> shot.toString().endsWith(".png")).count());
        }
        // Under the filter tab the wrapped message's second line is the newest shown: the chat's split remembers the whole message.
        assertTrue(IntStream.range(1, lines.size()).anyMatch(i -> lines.get(i - 1).startsWith("[frame]")
                && lines.get(i).endsWith(": \u00a7rsecond line of the chat window here\u00a7r")), all);
        // With TAB held the player list draws each name through the tier hook.
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(tier)), all);
    }
}
