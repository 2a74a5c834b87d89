package de.dranetor.modern;

import java.io.PrintStream;
import java.nio.file.Files;

import net.fabricmc.loader.launch.ClientStart;
import net.minecraft.class_310;

/** Starts the Fabric client once per test run through the start, on the stand-ins, in a temporary run folder. */
public final class TestClient {
    private static AscendClient client;

    private TestClient() {}

    public static synchronized AscendClient get() {
        if (client == null) try {
            client = (AscendClient) ClientStart.start(Files.createTempDirectory("ascend-test"), "Tester",
                    new PrintStream(PrintStream.nullOutputStream())).getFirst();
            // Requests only open while no screen is open, so the title screen is closed.
            class_310.method_1551().method_1507(null);
            class_310.method_1551().tick();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return client;
    }
}
