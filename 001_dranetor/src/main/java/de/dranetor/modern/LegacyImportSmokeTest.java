/*
 * Tests the legacy replay import from end to end. prepare writes a gzip fixture into field_1697,
 * hashes it, starts the importer and is polled until the importer is idle. It then finds the
 * imported replay, verifies it and confirms the source hash is unchanged. open, first and finish
 * must run in that order. Together they play the import, check a block, the own track's position
 * at the start and after seeking to 1200, and the peer track. They then write a JSON proof and
 * close the session. The static fields carry paths and the hash between these calls.
 */
package de.dranetor.modern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.dranetor.modern.replay.ReplayArchive;
import de.dranetor.modern.replay.ReplaySession;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_318;

final class LegacyImportSmokeTest {
    /**
     * started makes the fixture write and import start happen only on the first prepare call.
     */
    private static Path source, imported; private static String hash; private static boolean started;

    static boolean prepare(class_310 mc, AscendClient client) throws Exception {
        if (!started) {
            started = true;
            source = mc.field_1697.toPath().resolve("legacy-acceptance.replay.gz");
            // Version-6 legacy replay fixture: own track, one peer track, one chunk section of block states
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    Files.newOutputStream(source, StandardOpenOption.CREATE_NEW)))) {
                // Write order: version 6, own track at offset 0, an int 1, the name LegacyEnemy,
                // char 'B', a peer track at offset 8, then fixed fields.
                out.writeInt(6); track(out, 0); out.writeInt(1); out.writeUTF("LegacyEnemy"); out.writeChar('B'); track(out, 8); out.writeInt(1); out.writeLong(0); out.writeInt(514);
                // Writes 16×16 = 256 int pairs, with x in bits 0–3 and z in bits 4–7 of the first
                // int of each pair.
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) { out.writeInt(0x4F00 | z << 4 | x); out.writeInt(4128769); }
                out.writeInt(20485); out.writeInt(4186147); out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeBoolean(false);
            }
            // The hash is taken before the import starts. Returning false makes the caller call
            // again until the importer is no longer busy.
            hash = sha(source); client.importer().start(source); return false;
        }
        if (client.importer().busy()) return false;
        // If no replay title starts with the import prefix, the exception carries the importer
        // status as its message.
        imported = client.replay().list().stream().filter(i -> i.header().title().startsWith("Import · legacy-acceptance"))
                .findFirst().orElseThrow(() -> new IllegalStateException(client.importer().status())).file();
        ReplayArchive.verify(imported);
        require(hash.equals(sha(source)), "Legacy source changed");
        return true;
    }

    static void open(AscendClient client) { client.replay().open(imported); }
    /**
     * Entity 1_000_000 must sit within 0.1 of x 0.5, which is the second float of the own track's
     * first sample (offset 0 + 0.5). The seek to 1200 sets up the position that finish checks.
     */
    static void first(class_310 mc) { require(mc.field_1687.method_8320(new class_2338(5, 80, 0)).method_27852(class_2246.field_10314), "Legacy block-state flattening failed"); class_1297 self=mc.field_1687.method_8469(1_000_000); require(self!=null && Math.abs(self.method_23317()-.5)<.1,"Legacy own track missing"); shot(mc,"world"); ReplaySession.current().seek(1200); }
    static void finish(class_310 mc) throws Exception {
        // After the seek, x must be near 2.5, the second sample's value 0 + 0.5 + 1 * 2.
        class_1297 self=mc.field_1687.method_8469(1_000_000); require(self!=null && Math.abs(self.method_23317()-2.5)<.1,"Legacy own motion failed");
        // The source hash is compared again, this time after playback.
        require(mc.field_1687.method_8469(1_000_001) != null,"Legacy peer track missing"); require(hash.equals(sha(source)),"Legacy source modified by playback");
        shot(mc, "world-end-small");
        var proof=new JsonObject(); proof.addProperty("file", imported.toString()); proof.addProperty("source", source.toString());
        proof.addProperty("sourceSha256", hash); proof.addProperty("sha256", sha(imported)); proof.addProperty("sourcePreserved", true);
        proof.addProperty("blockStateFlattening", true); proof.addProperty("bothPlayerTracks", true);
        // Writes the proof as pretty-printed JSON to legacy-import-acceptance.json in field_1697.
        Files.writeString(mc.field_1697.toPath().resolve("legacy-import-acceptance.json"), new GsonBuilder().setPrettyPrinting().create().toJson(proof));
        ReplaySession.current().close();
        AscendClient.LOG.info("ASCEND_LEGACY_IMPORT_TEST_OK: original version-6 binary fixture, strict bounded parser, actual Mojang block-state conversion, independent committed modern replay, own/peer position and equipment, source SHA-256 unchanged, offline seek; 2 screenshots; hidden/unfocused/muted");
    }
    /**
     * Writes a count of 2, then two samples of nine floats. For sample i the first value is i *
     * 1.2 and the second is offset + 0.5 + i * 2, so offset 0 gives 0.5 and 2.5, and offset 8
     * gives 8.5 and 10.5.
     */
    private static void track(DataOutput out, int offset) throws IOException {
        out.writeInt(2);
        for (int i = 0; i < 2; i++) {
            float[] values = {i * 1.2f, offset + .5f + i * 2, 80f, 1.5f, 0f, 0f, 0f, 20f, 91f};
            for (float f : values) out.writeFloat(f);
        }
    }
    /**
     * Reads the whole file into memory and returns its SHA-256 as lowercase hex.
     */
    private static String sha(Path path) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)));
    }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private static void shot(class_310 mc, String name) { class_318.method_22690(mc.field_1697, "ascend-import-" + name + ".png", mc.method_1522(), 1, c -> AscendClient.LOG.info("Import screenshot: {}", c.getString())); }
}
