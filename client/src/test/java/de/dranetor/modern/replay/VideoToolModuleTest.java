/*
 * Serves a small zip holding a shell script named ffmpeg from a local HTTP server and points
 * VideoToolModule at it through a system property. On setup the module downloads and checks the
 * tool. Later modules over the same config folder find the tool without setup, and changing the
 * program's bytes makes them ask for a new setup.
 */
package de.dranetor.modern.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class VideoToolModuleTest {
    /**
     * Polls up to 400 × 25 ms, ten seconds in all, and fails if the module is still busy.
     */
    private static void await(VideoToolModule tool) throws InterruptedException {
        for (int i = 0; i < 400 && tool.busy(); i++) Thread.sleep(25);
        assertFalse(tool.busy());
    }

    @Test
    void theManagedToolIsDownloadedCheckedAndOnlyKeptWhileUnchanged() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry sits under build/, yet the tool ends up at ffmpeg/ffmpeg in the config
            // folder.
            out.putNextEntry(new ZipEntry("build/ffmpeg"));
            out.write("#!/bin/sh\necho 'ffmpeg version test-build'\n".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ffmpeg.zip", exchange -> {
            // The response length is the zip's size, so the whole body is sent before the exchange
            // closes.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        // Cleared in finally so that other tests don't download from this server.
        System.setProperty("ascend.encoderTestServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/ffmpeg.zip");
        try {
            Path config = Files.createTempDirectory("config");
            VideoToolModule tool = new VideoToolModule(config);
            tool.setup();
            await(tool);
            assertEquals("Geprüftes FFmpeg bereit", tool.status());
            Path program = config.resolve("ffmpeg/ffmpeg");
            assertEquals(program.toString(), tool.executable());

            // A second module over the same folder is ready without calling setup.
            VideoToolModule again = new VideoToolModule(config);
            await(again);
            assertEquals("Geprüftes FFmpeg bereit", again.status());
            // Rewriting the script changes its content, so the next module no longer accepts it.
            Files.writeString(program, "#!/bin/sh\necho 'ffmpeg version changed'\n");
            VideoToolModule changed = new VideoToolModule(config);
            await(changed);
            assertEquals("FFmpeg für dieses System neu einrichten", changed.status());
            tool.close(); again.close(); changed.close();
        } finally {
            System.clearProperty("ascend.encoderTestServer");
            server.stop(0);
        }
    }
}
