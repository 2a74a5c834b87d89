package de.dranetor.modern.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.TestClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.class_1940;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class ReplayRecordingTest {
    @Test
    void aManualRecordingWithAMarkerIsSavedAndListed() throws Exception {
        AscendClient client = TestClient.get();
        class_310 mc = class_310.method_1551();
        Integer distance = mc.field_1690.method_42503().method_41753();
        try {
            // A small render distance, as the project's own replay check sets: every column of the stand-in world counts as loaded.
            mc.field_1690.method_42503().method_41748(2);
            mc.method_41735().method_41895("replay", (class_1940) null, null, null, null);
            ClientCommandManager.execute("/replay start");
            assertTrue(client.replay().recording(), client.replay().status());
            ClientCommandManager.execute("/replay marker Bett verloren");
            ClientCommandManager.execute("/replay stop");
            for (int i = 0; i < 400 && client.replay().busy(); i++) Thread.sleep(10);
            ReplayArchive.Info info = client.replay().list().stream()
                    .filter(replay -> replay.header().title().equals("Manuelle Aufnahme")).findFirst().orElseThrow();
            ReplayArchive.verify(info.file());
            List<String> markers = new ArrayList<>();
            try (var reader = new ReplayArchive.Reader(info)) {
                for (ReplayArchive.Entry entry; (entry = reader.next()) != null; )
                    if (entry.kind() == 2) markers.add(new String(entry.data(), StandardCharsets.UTF_8));
            }
            assertEquals(List.of("Bett verloren", "Aufnahme beendet"), markers);
            client.replay().delete(info.file());
        } finally {
            mc.field_1690.method_42503().method_41748(distance);
            mc.method_18096(null, false, true);
        }
    }
}
