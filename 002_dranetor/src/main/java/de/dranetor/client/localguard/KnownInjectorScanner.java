/*
 * Scans the running processes on this PC and matches each program file's SHA-256 against a table
 * of known injector hashes. The static fingerprints method builds that table from a text resource.
 * The caller passes the table to the constructor together with a Processes source. Each scan lists
 * process IDs and inspects each one for its start time and path. It then reuses or computes a
 * verdict per process and returns the findings, the number checked and whether the listing was
 * complete. Verdicts are cached between scans, keyed by process ID and start time, so an unchanged
 * process is hashed only once.
 */
package de.dranetor.client.localguard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sucht unter den laufenden Prozessen dieses PCs nach bekannten Injektoren: Das Programmabbild
 * jedes Prozesses wird per SHA-256 mit der Liste bekannter Fingerabdrücke verglichen. Nur lokale
 * Dateien auf festen Laufwerken werden gelesen; jedes Abbild wird einmal je Prozess geprüft.
 */
public final class KnownInjectorScanner {
    /** Die Fingerabdrücke, eine Zeile je Eintrag: "sha256 Name". */
    static final String FINGERPRINTS = "/assets/bwclient/localguard/known-injectors.txt";
    /** Größere Abbilder werden nicht gelesen. */
    static final long MAX_IMAGE = 256L * 1024 * 1024;
    /** Höchstzahl der Prozesse je Suche. */
    static final int MAX_PROCESSES = 4096;

    /** Betriebssystem-Zugriff auf Prozesse und Dateien. */
    public interface Processes {
        boolean supported();

        Listing list(int maximum) throws IOException;

        Image inspect(int pid) throws IOException;

        boolean localFixedFile(Path path);
    }

    /** Prozess-IDs einer Momentaufnahme; complete ist false, wenn die Liste gekappt wurde. */
    public static final class Listing {
        public final int[] pids;
        public final boolean complete;

        public Listing(int[] pids, boolean complete) {
            this.pids = pids;
            this.complete = complete;
        }
    }

    /** Startzeit und Programmdatei eines Prozesses. */
    public static final class Image {
        public final long start;
        public final Path path;

        public Image(long start, Path path) {
            this.start = start;
            this.path = path;
        }
    }

    /** Ein gefundener Injektor. */
    public static final class Finding {
        public final int pid;
        public final Path path;
        public final String name;

        Finding(int pid, Path path, String name) {
            this.pid = pid;
            this.path = path;
            this.name = name;
        }
    }

    /** Ergebnis einer Suche: Funde und wie viele Prozesse wirklich geprüft wurden. */
    public static final class Result {
        public final List<Finding> findings;
        public final int checked;
        public final boolean complete;

        Result(List<Finding> findings, int checked, boolean complete) {
            this.findings = Collections.unmodifiableList(findings);
            this.checked = checked;
            this.complete = complete;
        }
    }

    private final Processes source;
    private final Map<String, String> known;
    /** Verdict per process (pid and start time), "" for a clean image. */
    private final Map<String, String> verdicts = new HashMap<>();

    public KnownInjectorScanner(Processes source, Map<String, String> known) {
        this.source = source;
        this.known = known;
    }

    /** Prüft alle laufenden Prozesse; ohne unterstütztes System wirft es. */
    public synchronized Result scan() throws IOException {
        // Throwing keeps "nothing could be checked" apart from a normal result with no findings.
        if (!source.supported()) throw new IOException("Platform unavailable");
        Listing listing = source.list(MAX_PROCESSES);
        List<Finding> findings = new ArrayList<>();
        Map<String, String> next = new HashMap<>();
        int checked = 0;
        for (int pid : listing.pids) {
            Image image;
            try {
                image = source.inspect(pid);
            } catch (IOException gone) {
                // Ended or protected processes cannot be read and are skipped.
                continue;
            }
            // A reused process ID with a new start time gives a new key, for example 1234@5000
            // instead of 1234@4000, so a different program under an old ID is hashed again instead
            // of inheriting a stale verdict.
            String key = pid + "@" + image.start;
            String verdict = verdicts.get(key);
            // Only keys without a cached verdict reach judge, which reads and hashes the file;
            // cached processes cost only a map lookup.
            if (verdict == null) verdict = judge(image.path);
            // A null verdict is neither stored nor counted, so the file is tried again on the next
            // scan.
            if (verdict == null) continue;
            next.put(key, verdict);
            checked++;
            if (!verdict.isEmpty()) findings.add(new Finding(pid, image.path, verdict));
        }
        // Only processes still running keep their verdict.
        verdicts.clear();
        verdicts.putAll(next);
        return new Result(findings, checked, listing.complete);
    }

    /** Name des bekannten Injektors, "" für ein unbekanntes Abbild, null wenn nicht prüfbar. */
    private String judge(Path path) {
        try {
            // A file that is not local and fixed, or is larger than MAX_IMAGE, gives null; so does
            // any IOException from the size check or the hashing below.
            if (!source.localFixedFile(path) || Files.size(path) > MAX_IMAGE) return null;
            // sha256 yields lowercase hex and fingerprints lowercases its keys, so entries written
            // in upper case still match.
            String name = known.get(sha256(path));
            return name == null ? "" : name;
        } catch (IOException unreadable) {
            return null;
        }
    }

    static String sha256(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buf = new byte[65536];
            // Feeds the digest in chunks of up to 64 KiB, so large images are never held in memory
            // whole; the loop stops when read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving the 64-character
        // key format that fingerprints requires.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /** Liest die Fingerabdrücke: "sha256 Name" je Zeile, # leitet Kommentare ein. */
    public static Map<String, String> fingerprints(InputStream in) throws IOException {
        Map<String, String> out = new HashMap<>();
        // A null stream, as from a resource lookup that found nothing, becomes an IOException, so
        // a missing table fails loudly instead of scanning against nothing.
        if (in == null) throw new IOException("Fingerabdrücke fehlen");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Splits at the first run of whitespace only, so a line "<64 hex digits>   Some
                // Tool v2" gives the name "Some Tool v2" with its inner spaces kept.
                String[] parts = line.split("\\s+", 2);
                // One malformed hash aborts the whole load; no partial table is returned.
                if (!parts[0].matches("[0-9a-fA-F]{64}")) throw new IOException("Ungültiger Fingerabdruck: " + parts[0]);
                // When a hash appears twice, the later line wins; a line with only a hash gets the
                // name "Injektor".
                out.put(parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? parts[1] : "Injektor");
            }
        }
        return out;
    }
}
