package de.dranetor.modern;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_320;

/** Starts the Fabric client once per test run on the stand-ins, in a temporary run folder. */
public final class TestClient {
    private static AscendClient client;

    private TestClient() {}

    public static synchronized AscendClient get() {
        if (client == null) try {
            Path dir = Files.createTempDirectory("ascend-test");
            FabricLoader.getInstance().setGameDir(dir);
            UUID id = UUID.randomUUID();
            new class_310(dir.toFile(), new class_320("Tester", id, "token"), new GameProfile(id, "Tester"));
            client = new AscendClient();
            client.onInitializeClient();
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(class_310.method_1551());
            class_310.method_1551().tick();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return client;
    }
}
