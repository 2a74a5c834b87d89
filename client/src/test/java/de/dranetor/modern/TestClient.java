/*
 * Shared setup for the in-process tests. get lazily starts one client for the whole run and hands
 * the same instance to every caller, and the static helpers act on it directly. bedwarsRound,
 * receive and press feed it scoreboard, chat and button input, and lastChat reads chat back.
 * server points the client's sync server setting at a local HTTP server and returns a handle that
 * restores the setting. tickUntil polls the condition with client ticks.
 */
package de.dranetor.modern;

import com.mojang.authlib.GameProfile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BiFunction;

import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_11908;
import net.minecraft.class_1940;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_7439;
import net.minecraft.class_8646;
import net.minecraft.class_9015;

/** Starts the Fabric client once per test run through the start, on the stand-ins, in a temporary run folder. */
public final class TestClient {
    private static AscendClient client;

    private TestClient() {}

    /**
     * Synchronized so concurrent first calls cannot start two clients; if start fails, client
     * stays null and the next call tries again.
     */
    public static synchronized AscendClient get() {
        if (client == null) try {
            // start returns a sequence of objects, and its first is taken as the client.
            client = (AscendClient) ClientStart.start(Files.createTempDirectory("ascend-test"), "Tester",
                    new PrintStream(PrintStream.nullOutputStream())).getFirst();
            // Requests only open while no screen is open, so the title screen is closed.
            class_310.method_1551().method_1507(null);
            // One tick after closing the screen, before any test uses the client.
            class_310.method_1551().tick();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return client;
    }

    /** Creates a world unless one is open (the stand-in joins an empty one at once) and starts a Bedwars round on the map as the server shows it:
     * the sidebar with two teams, the named players in the tab list, the start line in chat. */
    public static void bedwarsRound(String map, String... players) {
        class_310 mc = class_310.method_1551();
        // A world is created only when none is open, so a round can be started inside an already
        // joined world.
        if (mc.field_1687 == null) mc.method_41735().method_41895("round", (class_1940) null, null, null, null);
        // Each player is added with a random id, so repeated names get different ids.
        for (String name : players) mc.method_1562().list(new GameProfile(UUID.randomUUID(), name));
        class_269 board = mc.field_1687.method_8428();
        class_266 objective = board.method_1168("sidebar", class_274.field_1468, class_2561.method_43470("BED WARS"),
                class_274.class_275.field_1472, false, null);
        board.method_1158(class_8646.field_45157, objective);
        String[] lines = {"R Red: ✓ YOU", "B Blue: ✓", "Map: " + map};
        // Scores 15, 14 and 13 keep the lines in the listed order, highest score on top.
        for (int i = 0; i < lines.length; i++) board.method_1180(class_9015.method_55422(lines[i]), objective).method_55410(15 - i);
        receive("Protect your bed and destroy the enemy beds.");
    }

    /** A chat message from the server. */
    public static void receive(String text) {
        class_310.method_1551().method_1562().method_43596(new class_7439(class_2561.method_43470(text), false));
    }

    /** The last chat line shown. */
    public static String lastChat() {
        // getLast throws NoSuchElementException when no chat line has been shown yet.
        return class_310.method_1551().field_1705.method_1743().messages().getLast().getString();
    }

    /** A local Ascend server for one test, which the client's server setting points at until it is closed: each request is
     * answered with reply(path and query, body) as JSON with status 200, or with status 404 where reply gives null. */
    public static AutoCloseable server(BiFunction<String, String, String> reply) throws IOException {
        // Port 0 on the loopback address picks a free local port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer = reply.apply(exchange.getRequestURI().toString(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A null reply is sent as "{}" with status 404, so the body is always valid JSON.
            byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Each exchange is closed after its single write, ending that response.
            exchange.close();
        });
        server.start();
        var setting = get().sync().server;
        String before = setting.get();
        setting.set("http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
        // Closing restores the earlier setting before stopping the server; callers should use
        // try-with-resources so this runs even when a test fails.
        return () -> {
            setting.set(before);
            server.stop(0);
        };
    }

    /** Presses the first button of the open screen whose label starts with this text. */
    public static void press(String label) {
        // Throws NoSuchElementException when no matching button exists on the open screen.
        class_310.method_1551().field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast)
            .filter(b -> b.method_25369().getString().startsWith(label)).findFirst().orElseThrow().method_25306(new class_11908(257, 0, 0));
    }

    /** Client ticks, with short pauses for answers from other threads, until the condition holds (at most five seconds). */
    public static boolean tickUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of a tick and a 20 ms pause give about five seconds, plus the time the ticks
        // take.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            class_310.method_1551().tick();
            Thread.sleep(20);
        }
        // The condition is read once more, so a timeout returns false.
        return condition.getAsBoolean();
    }
}
