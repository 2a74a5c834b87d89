/*
 * Provides a managed FFmpeg program in a given folder. platform() picks a zip download for the
 * running system, or none. managed() reuses an already installed program only if managed-tool.json
 * names this platform and holds a SHA-256 that still matches the file. install() downloads the
 * archive, takes out the program, runs it with -version, moves it into place and only then writes
 * the record. hash() serves both the record and the later check.
 */
package de.dranetor.modern.replay;

import com.google.gson.JsonObject;

import de.dranetor.modern.core.JsonStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The managed FFmpeg: downloaded for this system as a zip archive, the program taken out, checked
 * by running it, and recorded with its SHA-256 in managed-tool.json. A recorded program is used
 * again only while its checksum still matches.
 */
public final class EncoderTool {
    /**
     * 300 MiB for the download and 120 MiB for the program; both limits also bound hash().
     */
    private static final long MAX_ARCHIVE = 300L << 20, MAX_PROGRAM = 120L << 20;

    /** A managed download: where the archive comes from and which entry is the program. */
    public static final class Platform {
        public final String description;
        final String id;
        final URI archive;
        final String entry;

        Platform(String description, String id, URI archive, String entry) {
            this.description = description; this.id = id; this.archive = archive; this.entry = entry;
        }
    }

    private EncoderTool() {}

    /**
     * The download for this system, or null where there is none (the tool is then looked up on the
     * search path). The property ascend.encoderTestServer points it at a loopback test server.
     */
    public static Platform platform() {
        // A missing property yields an empty string, so the checks below just fail to match rather
        // than throw.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT), arch = System.getProperty("os.arch", "");
        boolean windows = os.contains("win");
        String test = System.getProperty("ascend.encoderTestServer", "");
        if (!test.isEmpty()) {
            URI uri = URI.create(test);
            // Only plain http on a loopback host is accepted for the test server; both forms of
            // the IPv6 loopback are listed. Any other value throws instead of falling back to a
            // real download.
            if (!"http".equals(uri.getScheme()) || !Set.of("localhost", "127.0.0.1", "::1", "[::1]").contains(uri.getHost()))
                throw new IllegalArgumentException("Loopback-Testserver");
            // The test archive must hold the program at its top level.
            return new Platform("dem lokalen Testserver", "test", uri, windows ? "ffmpeg.exe" : "ffmpeg");
        }
        if (windows && Set.of("amd64", "x86_64").contains(arch))
            return new Platform("FFmpeg für Windows (x64) von github.com/BtbN/FFmpeg-Builds", "windows-x64",
                URI.create("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-win64-gpl.zip"), "bin/ffmpeg.exe");
        if (os.contains("mac"))
            return new Platform("FFmpeg für macOS von evermeet.cx", "macos", URI.create("https://evermeet.cx/ffmpeg/getrelease/zip"), "ffmpeg");
        // No download for this system; callers get null here and from managed().
        return null;
    }

    /**
     * The file name after the last slash, so "bin/ffmpeg.exe" installs as "ffmpeg.exe" directly in
     * dir.
     */
    private static String program(Platform platform) { return platform.entry.substring(platform.entry.lastIndexOf('/') + 1); }

    /** The recorded program if it is valid for this system; null otherwise; an unreadable record throws. */
    public static Path managed(Path dir, Platform platform) throws IOException {
        Path receipt = dir.resolve("managed-tool.json");
        if (platform == null || !Files.isRegularFile(receipt)) return null;
        JsonObject record = JsonStore.read(receipt);
        String sha = JsonStore.text(record, "sha256", "");
        // A record without a 64-character lowercase hex checksum throws, rather than being treated
        // as no record.
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Werkzeugbeleg ungültig");
        Path program = dir.resolve(program(platform));
        // A record written for another platform, or a program that was deleted, means no managed
        // program.
        if (!platform.id.equals(JsonStore.text(record, "platform", "")) || !Files.isRegularFile(program)) return null;
        // Any change to the program after install makes the hashes differ and returns null.
        return sha.equals(hash(program, MAX_PROGRAM)) ? program : null;
    }

    /** Downloads, checks and records the program; progress gets the bytes loaded so far. */
    public static Path install(Path dir, Platform platform, LongConsumer progress) throws Exception {
        if (platform == null) throw new IOException("Kein FFmpeg-Download für dieses System");
        Files.createDirectories(dir);
        // The random tag gives each install its own temporary names, so two installs don't write
        // to the same files.
        String tag = UUID.randomUUID().toString();
        Path archive = dir.resolve("download-" + tag + ".partial"), staged = dir.resolve(program(platform) + ".partial-" + tag);
        try {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(platform.archive).timeout(Duration.ofMinutes(10)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(archive)) {
                // The status is checked inside the try, so the response body is closed even when
                // it fails.
                if (response.statusCode() != 200) throw new IOException("Download: HTTP " + response.statusCode());
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                    // The size is checked before each write, so at most one buffer beyond the
                    // limit is read and nothing beyond it is written.
                    if (total > MAX_ARCHIVE) throw new IOException("Archiv zu groß");
                    out.write(buffer, 0, n);
                    progress.accept(total);
                }
            }
            // The archive must be a zip holding the program at its place (under any top folder).
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                // The first file entry whose name is the platform entry, or ends with "/" plus it,
                // is used. For example, "build/bin/ffmpeg.exe" matches "bin/ffmpeg.exe".
                ZipEntry entry = zip.stream().filter(e -> !e.isDirectory() && (e.getName().equals(platform.entry) || e.getName().endsWith("/" + platform.entry)))
                    .findFirst().orElseThrow(() -> new IOException("Archiv enthält kein FFmpeg"));
                try (InputStream in = zip.getInputStream(entry)) {
                    // Reading one byte more than the limit is what shows an oversized program.
                    byte[] bytes = in.readNBytes((int) MAX_PROGRAM + 1);
                    if (bytes.length > MAX_PROGRAM) throw new IOException("Programm zu groß");
                    Files.write(staged, bytes);
                }
            }
            staged.toFile().setExecutable(true);
            // The program has to pass the version check while still staged, so a program that
            // fails never replaces the installed one.
            String version = version(staged);
            Path program = dir.resolve(program(platform));
            Files.move(staged, program, StandardCopyOption.REPLACE_EXISTING);
            JsonObject record = new JsonObject();
            record.addProperty("platform", platform.id);
            record.addProperty("source", platform.archive.toString());
            // Both hashes are taken before the finally block deletes the archive.
            record.addProperty("archiveSha256", hash(archive, MAX_ARCHIVE));
            record.addProperty("sha256", hash(program, MAX_PROGRAM));
            record.addProperty("version", version);
            Path temp = dir.resolve("managed-tool.json.partial-" + tag);
            Files.writeString(temp, record.toString(), StandardCharsets.UTF_8);
            // The record is written whole to a temp file and then moved over the old one, so
            // managed() never reads a half-written record.
            Files.move(temp, dir.resolve("managed-tool.json"), StandardCopyOption.REPLACE_EXISTING);
            return program;
        } finally {
            // On success staged has already been moved, so only the archive is left to delete. On
            // failure both temporary files go away.
            Files.deleteIfExists(archive);
            Files.deleteIfExists(staged);
        }
    }

    /** Runs the program with -version; its first line must name FFmpeg. */
    private static String version(Path program) throws Exception {
        // Merging stderr into stdout lets one stream show the first line, whichever stream the
        // program writes it to.
        Process process = new ProcessBuilder(program.toAbsolutePath().toString(), "-version").redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            // readNBytes waits until 4096 bytes or the end of output. Only the first line of that
            // is checked.
            String first = new String(in.readNBytes(4096), StandardCharsets.UTF_8).lines().findFirst().orElse("");
            // The program must exit within 20 seconds with code 0, and its first line must start
            // with "ffmpeg version".
            if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0 || !first.startsWith("ffmpeg version"))
                throw new IOException("FFmpeg-Prüfung fehlgeschlagen");
            return first;
        } finally {
            // The process is always killed, including after a timeout.
            process.destroyForcibly();
        }
    }

    /** SHA-256 of a file as lowercase hex; a file above maxBytes throws. */
    public static String hash(Path file, long maxBytes) throws IOException {
        // The size is checked before reading, so an oversized file is rejected without hashing it.
        if (Files.size(file) > maxBytes) throw new IOException("Datei zu groß für die Prüfsumme");
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            // HexFormat.of() gives lowercase hex, the form managed() expects.
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is thrown as an
            // unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
