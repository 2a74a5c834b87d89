/*
 * Summarises the tail of the game's logs/latest.log as at most 24 short lines about warnings,
 * errors and exceptions. read takes the last 128 KiB without following symbolic links and passes
 * the text to extract. extract walks the lines, tracks whether the current entry is WARN, ERROR or
 * FATAL, and keeps that entry's header, its exception types and its stack frames from the listed
 * package prefixes.
 */
package de.dranetor.modern.social;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReportLog {
    private static final int TAIL_BYTES = 128 * 1024;
    private static final int MAX_LINES = 24;
    /**
     * Matches a header at line start such as [12:34:56] [thread/LEVEL]:, capturing the time and a
     * level of 3 to 5 uppercase letters.
     */
    private static final Pattern HEADER = Pattern.compile(
            "^\\[(\\d\\d:\\d\\d:\\d\\d)] \\[[^\\r\\n\\]]{1,96}/([A-Z]{3,5})]:");
    private static final String CLASS =
            "(?:(?:net\\.minecraft|de\\.bwmods|net\\.fabricmc|org\\.spongepowered"
                    + "|com\\.mojang|org\\.lwjgl|java|javax)\\."
                    + ")[A-Za-z0-9_.$]{1,110}";
    private static final Pattern EXCEPTION = Pattern.compile("^(?:Caused by: |Suppressed: )?((?:(?:net\\.minecraft|de\\.dranetor|net\\.fabricmc|org\\.spongepowered|com\\.mojang|org\\.lwjgl|java|javax)\\.)[A-Za-z0-9_.$]{1,110}(?:Exception|Error))(?::|$)");
    /**
     * Matches a stack frame, optionally prefixed with knot// or java.base/, and captures the class
     * and method plus the line number.
     */
    private static final Pattern FRAME = Pattern.compile("^\\s+at (?:knot//|java\\.base/)?((?:(?:net\\.minecraft|de\\.dranetor|net\\.fabricmc|org\\.spongepowered|com\\.mojang|org\\.lwjgl|java|javax)\\.)[A-Za-z0-9_.$]{1,110}\\.[\\w$<>]{1,45})\\([\\w$]{1,80}\\.java:(\\d{1,6})\\)(?:\\s.*)?$");

    private ReportLog() {}

    static String read(Path gameDirectory) throws IOException {
        Path directory = gameDirectory.resolve("logs");
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Logordner fehlt");
        }

        Path log = directory.resolve("latest.log");
        try (SeekableByteChannel channel = Files.newByteChannel(
                log, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Starts 128 KiB before the end; smaller files are read from position 0.
            long start = Math.max(0L, channel.size() - TAIL_BYTES);
            channel.position(start);
            ByteBuffer tail = ByteBuffer.allocate(TAIL_BYTES);
            while (tail.hasRemaining() && channel.read(tail) > 0) {
                // Read until the bounded tail is full or the file ends.
            }
            tail.flip();
            String raw = StandardCharsets.UTF_8.decode(tail).toString();
            if (start > 0) {
                // When reading starts mid-file, the partial first line is discarded, together with
                // any UTF-8 sequence cut at its start. If there is no newline, indexOf returns -1
                // and the whole text is kept.
                raw = raw.substring(raw.indexOf('\n') + 1);
            }
            return extract(raw);
        }
    }

    static String extract(String raw) {
        ArrayDeque<String> entries = new ArrayDeque<>();
        boolean diagnostic = false;
        // Lines without a header continue the previous entry, so diagnostic carries over until the
        // next header.
        for (String line : raw.split("\\R")) {
            Matcher header = HEADER.matcher(line);
            if (header.find()) {
                String level = header.group(2);
                diagnostic = level.equals("WARN")
                        || level.equals("ERROR")
                        || level.equals("FATAL");
                if (diagnostic) {
                    Matcher type = EXCEPTION.matcher(
                            line.substring(header.end()).stripLeading());
                    add(entries, header.group(1) + " " + level
                            + (type.find() ? " · " + type.group(1) : ""));
                }
            } else if (diagnostic) {
                Matcher type = EXCEPTION.matcher(line.stripLeading());
                Matcher frame = FRAME.matcher(line);
                // Exception lines are checked before frames, and frames appear indented as
                // class.method · Zeile n.
                if (type.find()) add(entries, type.group(1));
                else if (frame.matches()) add(entries,
                        "  " + frame.group(1) + " · Zeile " + frame.group(2));
            }
        }
        // An empty result gives a fixed message instead of an empty string.
        return entries.isEmpty()
                ? "Keine Warnungen oder Fehler im geprüften Log-Ausschnitt."
                : String.join("\n", entries);
    }

    private static void add(ArrayDeque<String> entries, String line) {
        // Drops the oldest line once 24 are held, so the newest lines are kept.
        if (entries.size() == MAX_LINES) entries.removeFirst();
        entries.addLast(line);
    }
}
