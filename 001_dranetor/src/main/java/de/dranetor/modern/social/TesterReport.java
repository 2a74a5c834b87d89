/*
 * Builds a tester problem report. prepare cleans the description and adds a version header,
 * withAttachments may append a filtered session log and attach a screenshot, and save writes the
 * text and optional screenshot into a new ZIP. Each step returns a new record instead of changing
 * the existing one.
 */
package de.dranetor.modern.social;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bereinigte Problemmeldung für Tester. */
public record TesterReport(String text, ReportScreenshot screenshot) {
  public static final int DESCRIPTION_LIMIT = 250;

  /**
   * Testers may report, and so may any role with a positive staff level.
   */
  public static boolean allowed(String role) {
    return "tester".equals(role) || StaffAction.level(role) > 0;
  }

  public static TesterReport prepare(String description, String version, boolean debugData) {
    // Runs of control, format or "§" characters become a single space before the length check, so
    // the 250-character limit applies to the cleaned text.
    String clean = description.replaceAll("[\\p{Cc}\\p{Cf}§]+", " ").strip();
    if (clean.isBlank() || clean.length() > DESCRIPTION_LIMIT) {
      throw new IllegalArgumentException("Bitte beschreibe das Problem in bis zu 250 Zeichen.");
    }
    // With debugData the header also names the Java feature release, such as "Java 21", and a
    // coarse operating system family.
    var body = "[TESTER] Ascend " + version + " · Minecraft 1.21.11"
        + (debugData ? "\nJava " + Runtime.version().feature() + " · " + osFamily() : "") + "\n\n" + clean;
    return new TesterReport(body, null);
  }

  /** Hängt auf Wunsch das gefilterte Sitzungslog an und übernimmt das Bildschirmfoto. */
  public TesterReport withAttachments(java.nio.file.Path gameDir, boolean includeLog, ReportScreenshot shot)
      throws IOException {
    // Without includeLog the text stays unchanged, but the screenshot is still replaced by shot,
    // which may be null.
    String full = includeLog ? text + "\n\nGefiltertes Sitzungslog\n" + ReportLog.read(gameDir) : text;
    return new TesterReport(full, shot);
  }

  private static String osFamily() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.startsWith("windows")) return "Windows";
    if (os.startsWith("mac")) return "macOS";
    if (os.startsWith("linux")) return "Linux";
    return "Anderes Betriebssystem";
  }

  public byte[] bytes() {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** Schreibt Meldung und Bildschirmfoto als ZIP in den angegebenen Ordner. */
  public Path save(Path directory) throws IOException {
    Files.createDirectories(directory);
    // The temp-file name gives each saved report its own file in the directory, so earlier reports
    // are not overwritten.
    var zip = Files.createTempFile(directory, "tester-meldung-", ".zip");
    try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("problemmeldung.txt"));
      out.write(bytes());
      out.closeEntry();
      if (screenshot != null) {
        out.putNextEntry(new ZipEntry("screenshot.png"));
        screenshot.writeTo(out);
        out.closeEntry();
      }
    } catch (IOException failure) {
      // A failed write deletes the partial archive before the exception is rethrown.
      Files.deleteIfExists(zip);
      throw failure;
    }
    return zip;
  }

}
