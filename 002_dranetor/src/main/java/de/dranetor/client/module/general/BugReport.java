/*
 * Builds a local ZIP bug report without blocking the caller: create reads game, session and token
 * values on the calling thread, then a daemon thread calls write. write gathers the info text,
 * pruned settings, log tail, description and an optional screenshot, and runs every text entry
 * through filter. filter chains AscendWeb.redact, privacy and an optional own-name replacement.
 * The outcome goes back through mc.func_152344_a as a toast, chat lines and openFolder. selfCheck
 * runs the same filter over a sample log and returns a description of each leak or lost line it
 * finds.
 */
package de.dranetor.client.module.general;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.ClientModule;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.common.ForgeVersion;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Fehlerbericht: packt Version, System, die aktiven Module, die bereinigten Einstellungen, die
 * letzten Log-Zeilen, eine Beschreibung und optional einen Screenshot in eine lokale ZIP.
 * Namen, IPs, UUIDs, Tokens und fremde Chatzeilen werden vorher entfernt. Die ZIP bleibt lokal
 * und kann im Discord-Kanal {@code #bug-reports} geteilt werden.
 */
public final class BugReport {

    private BugReport() {}

    /** Modul-IDs, deren Einstellungen nie mitkommen. */
    private static final List<String> PRIVATE = Arrays.asList(
            "friendsonline", "ascendweb", "discordrpc", "updates", "accounts", "creator", "friends");

    /** Einstellungsschluessel, die immer entfernt werden. */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i)"
            + "ip|names|alias|mic|masks|message|note|appid|.*(key|token|passw|secret|webhook|server"
            + "|address|adresse|url|friend|freund|uuid|account|konto|e?mail|host|nick|ipaddr|whitelist"
            + "|blacklist|blname|blreason|ignore|refby|imitate|foreign|player|spieler).*");

    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}"
            + "(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?::\\d{2,5})?(?![\\d.])");
    /**
     * Matches only full forms with 5 to 8 colon-separated hex groups of 1–4 digits each; the
     * lookarounds keep it from starting or ending inside a longer word or colon run.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)(?<![\\w:])(?:[0-9a-f]{1,4}:){4,7}[0-9a-f]{1,4}(?![\\w:])");
    /**
     * The dashes are optional, so the dashed 8-4-4-4-12 form and the plain 32-digit form both
     * match.
     */
    private static final Pattern UUID = Pattern.compile(
            "(?i)\\b[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}\\b");
    /** Chatzeilen im Log: {@code [12:34:56] [Thread/INFO]: [CHAT] zeile}. */
    private static final Pattern CHAT = Pattern.compile("\\[CHAT\\]\\s?(.*)$");

    /**
     * Chooses the English or German text by Lang.english(), so every user-facing string is written
     * in both languages.
     */
    private static String tr(String german, String en) { return Lang.english() ? en : german; }

    /** Entfernt fremde Chatzeilen, IPs und alle UUIDs ausser der eigenen. */
    public static String privacy(String s, String ownUuid) {
        // Normalising here (dashes removed, lower case) lets the loop below match the own UUID in
        // either form; null becomes empty, which means no UUID is kept.
        String own = ownUuid == null ? "" : ownUuid.replace("-", "").toLowerCase();
        StringBuilder out = new StringBuilder(s.length());
        for (String line : s.split("\n", -1)) {
            // Lines without a [CHAT] tag are always kept; the tag test only decides which chat
            // lines are dropped.
            Matcher c = CHAT.matcher(line);
            // Chatzeilen bleiben nur, wenn sie (ohne Farbcodes) mit » beginnen, also von Ascend stammen.
            if (!c.find() || c.group(1).replaceAll("§.", "").trim().startsWith("»"))
                out.append(line).append('\n');
        }
        // If every line was dropped, t is the empty string rather than failing on substring(0,
        // -1).
        String t = out.length() > 0 ? out.substring(0, out.length() - 1) : "";
        t = IPV4.matcher(t).replaceAll(GONE);
        t = IPV6.matcher(t).replaceAll(GONE);
        Matcher m = UUID.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Nur die eigene UUID bleibt stehen, und nur wenn sie angegeben ist.
            boolean mine = !own.isEmpty() && m.group().replace("-", "").equalsIgnoreCase(own);
            // quoteReplacement makes the text literal for appendReplacement. Example: own
            // "0f1e…f0" also keeps a dashed "0f1e2d3c-4b5a-…" in the log, because the dashes are
            // stripped before the case-insensitive compare.
            m.appendReplacement(sb, Matcher.quoteReplacement(mine ? m.group() : GONE));
        }
        // appendTail copies the text after the last match; without it everything after the last
        // UUID would be lost.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The single marker used for every removal; filter also maps the redact placeholders to it, so
     * the report shows one uniform tag.
     */
    static final String GONE = "[entfernt]";
    /**
     * The same count is quoted in the text built by contents, so both must change together.
     */
    private static final int LOG_LINES = 2000;
    /**
     * Set by the background thread after each successful write; volatile makes the new file
     * visible to other threads without locking.
     */
    public static volatile File last;

    /** Der volle Filter fuer Text im Bericht: Geheimnisse, persoenliche Daten und, ohne
     *  {@code keepName}, der eigene Name und die eigene UUID. */
    static String filter(String s, String ownName, String ownUuid, boolean keepName, String... secrets) {
        // Platzhalter aus AscendWeb.redact einheitlich ersetzen.
        String t = privacy(AscendWeb.redact(s, secrets), keepName ? ownUuid : "")
                .replace("***@***", GONE).replace("***", GONE).replace("<user>", GONE);
        // Den Namen nur als ganzes Wort ersetzen, nicht als Teil anderer Woerter.
        if (!keepName && ownName != null && ownName.length() >= 3)
            t = t.replaceAll("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(ownName)
                    + "(?![A-Za-z0-9_])", "[spieler]");
        // Order matters: redact runs first with the session and token values, then privacy gets
        // the own UUID only when keepName is set, and "***@***" is replaced before "***" so a mail
        // becomes one marker and not two. With keepName false, "ich bin TestSpieler (" becomes
        // "ich bin [spieler] (", but "TestSpielerX" stays, and names under three characters are
        // never replaced.
        return t;
    }

    /** Beschreibt fuer die Vorschau, was der Bericht enthaelt. */
    public static List<String> contents(boolean screenshot, boolean keepName) {
        // The entries listed here follow what write puts into the ZIP, and the last line follows
        // keepName.
        List<String> l = new ArrayList<>();
        l.add(tr("info.txt: Version, Java, Windows, RAM, Grafik, Theme, Module",
                "info.txt: version, Java, Windows, RAM, graphics, theme, modules"));
        l.add(tr("einstellungen.json: ohne Freunde, Konto, Tokens, Server",
                "einstellungen.json: without friends, account, tokens, servers"));
        l.add(tr("log.txt: letzte 2000 Log-Zeilen, ohne Chat anderer, IPs, Tokens, E-Mails",
                "log.txt: last 2000 log lines, without others' chat, IPs, tokens, e-mails"));
        l.add(tr("beschreibung.txt: dein Text", "beschreibung.txt: your text"));
        if (screenshot) l.add(tr("screenshot.png: das Bild vor dem Öffnen dieses Fensters",
                "screenshot.png: the screen before this window opened"));
        l.add(keepName ? tr("Dein Spielername bleibt drin", "Your player name stays in")
                : tr("Dein Spielername wird zu [spieler]", "Your player name becomes [spieler]"));
        return l;
    }

    /** Datum, Version, System, Grafik, Theme, Sprache und die aktiven Module. */
    static String info() {
        Minecraft mc = Minecraft.func_71410_x();
        StringBuilder b = new StringBuilder("Ascend-Fehlerbericht ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).append('\n');
        // The version is a fixed text in the code, not read at run time.
        b.append("Ascend: ").append("9.47.319").append('\n');
        b.append("Minecraft: 1.8.9 · Forge ")
                .append(ForgeVersion.getVersion())
                .append(System.getProperty("user.home") != null
                && new File(System.getProperty("user.home"), ".lunarclient").isDirectory()
                ? " · Lunar installiert" : "").append('\n');
        b.append("Java: ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(")\n");
        b.append("System: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(' ')
                .append(System.getProperty("os.arch")).append('\n');
        Runtime rt = Runtime.getRuntime();
        // ">> 20" turns bytes into whole MB, e.g. 2147483648 >> 20 = 2048; "belegt" is totalMemory
        // minus freeMemory.
        b.append("RAM: max ").append(rt.maxMemory() >> 20).append(" MB, belegt ")
                .append((rt.totalMemory() - rt.freeMemory()) >> 20)
                .append(" MB · Kerne ").append(rt.availableProcessors()).append('\n');
        // Any failure of the GL queries (for example no usable context) just leaves out the
        // graphics line instead of aborting the report.
        try {
            b.append("Grafikkarte: ").append(GL11.glGetString(GL11.GL_RENDERER))
                    .append(" · OpenGL ").append(GL11.glGetString(GL11.GL_VERSION)).append('\n');
        } catch (Throwable ignored) {}
        try {
            DisplayMode d = Display.getDesktopDisplayMode();
            b.append("Bildschirm: ").append(d.getWidth()).append('x').append(d.getHeight())
                    .append(" @ ").append(d.getFrequency()).append(" Hz · ");
        } catch (Throwable ignored) { b.append("Bildschirm: ? · "); }
        b.append("Fenster ").append(mc.field_71443_c).append('x').append(mc.field_71440_d)
                .append(" · ").append(Minecraft.func_175610_ah()).append(" FPS\n");
        b.append("Theme: ").append(ClientModule.THEME.get()).append(" · Modus ")
                .append(ClientModule.THEME_MODE.get()).append('\n');
        b.append("Sprache: ").append(Lang.english() ? "Englisch" : "Deutsch").append('\n');
        // Comma-joined names of enabled modules; with none enabled the line ends after the label.
        StringBuilder on = new StringBuilder();
        for (Module m : ModuleManager.all()) if (m.isEnabled())
            on.append(on.length() == 0 ? "" : ", ").append(m.name);
        b.append("Aktive Module: ").append(on).append('\n');
        return b.toString();
    }

    /** Die eigenen Einstellungen ohne Launcher-Daten, ohne die Module aus {@link #PRIVATE} und
     *  ohne Modul-Einstellungen, deren Schluessel auf {@link #SECRET_KEY} passen. */
    static String settings() {
        try {
            File f = new File(ClientConfig.dir(), "settings.json");
            JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // The launcher block is dropped as a whole before the module pass.
            root.remove("launcher");
            if (root.has("modules") && root.get("modules").isJsonObject()) {
                JsonObject mods = root.getAsJsonObject("modules");
                // These modules are removed completely, so none of their keys reach the key check.
                for (String id : PRIVATE) mods.remove(id);
                // Persoenlich klingende Schluessel aus allen uebrigen Modul-Einstellungen entfernen.
                for (Map.Entry<String, JsonElement> e : mods.entrySet())
                    if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("settings")
                            && e.getValue().getAsJsonObject().get("settings").isJsonObject()) {
                        JsonObject s = e.getValue().getAsJsonObject().getAsJsonObject("settings");
                        // The keys are copied first because removing from s while walking its own
                        // entry set would break the iteration. matches() needs the whole key:
                        // "serverIp" is caught by ".*server.*", but "tip" is kept since the bare
                        // "ip" only matches the exact key.
                        for (String k : new ArrayList<>(keys(s))) if (SECRET_KEY.matcher(k).matches())
                            s.remove(k);
                    }
            }
            // Pretty printing gives one key per line, which filter then processes line by line
            // like any other text.
            return new GsonBuilder().setPrettyPrinting().create().toJson(root);
        } catch (Exception e) {
            // A missing file, broken JSON or a root that is not an object all end here, so the
            // report is still written with just the exception class name.
            return "{\"fehler\": \"Einstellungen nicht lesbar: "
                    + e.getClass().getSimpleName() + "\"}";
        }
    }

    private static List<String> keys(JsonObject o) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) l.add(e.getKey());
        return l;
    }

    /** Die letzten {@code n} Zeilen einer Datei; gelesen werden hoechstens die letzten 4 MB. */
    static String lastLines(File f, int n) throws IOException {
        byte[] b;
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            // At most the last 4 MiB are read: for a 10 MiB log, from = 10 MiB − 4 MiB; a smaller
            // file is read whole. The first line of a cut read may be partial.
            long from = Math.max(0, r.length() - 4 * 1024 * 1024);
            // The cast cannot overflow because the length is capped at 4 MiB.
            b = new byte[(int) (r.length() - from)];
            r.seek(from);
            r.readFully(b);
        }
        // "\r?\n" handles CRLF and LF logs; with -1 a file ending in a newline yields a final
        // empty element that counts toward n.
        String[] all = new String(b, StandardCharsets.UTF_8).split("\r?\n", -1);
        // With 5000 lines and n = 2000, subList starts at 3000; with fewer than n lines the whole
        // text is returned.
        return String.join("\n", Arrays.asList(all).subList(Math.max(0, all.length - n), all.length));
    }

    /** Schreibt die ZIP – ueber eine .part, damit nie eine halbfertige Datei liegt. */
    static File write(String info, String desc, BufferedImage shot, boolean keepName,
                      File gameDir, String name, String uuid, String session, String token) throws Exception {
        File dir = new File(ClientConfig.dir(), "berichte");
        dir.mkdirs();
        File zip = new File(dir, "bericht_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm")
                .format(new Date()) + ".zip");
        // A second report in the same minute becomes "…_2.zip", then "_3", until the name is free.
        for (int i = 2; zip.exists(); i++) zip = new File(dir, "bericht_"
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date()) + "_" + i + ".zip");
        File log = AscendWeb.currentLog(gameDir);
        // With no log found, a short note replaces the log text so the entry still exists.
        String logText = log == null ? "(kein Log gefunden)" : lastLines(log, LOG_LINES);
        // All entries go to the .part file first; if anything throws, the .part stays behind and
        // no .zip appears.
        File part = new File(zip.getPath() + ".part");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(part), StandardCharsets.UTF_8)) {
            put(z, "info.txt", filter(info, name, uuid, keepName, session, token));
            put(z, "einstellungen.json", filter(settings(), name, uuid, keepName, session, token));
            put(z, "log.txt", filter(logText, name, uuid, keepName, session, token));
            // An empty description is stored as "-" and skips the filter.
            put(z, "beschreibung.txt", desc.isEmpty() ? "-" : filter(desc, name, uuid, keepName, session, token));
            if (shot != null) {
                z.putNextEntry(new ZipEntry("screenshot.png"));
                // The screenshot is written as raw PNG bytes; no filter applies to it.
                ImageIO.write(shot, "png", z);
                z.closeEntry();
            }
        }
        // The rename happens only after the stream is closed, so the .zip always holds a finished
        // archive.
        Files.move(part.toPath(), zip.toPath());
        return zip;
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        // Zeilenenden einheitlich als CRLF.
        z.write(text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    /** Packt den Bericht in einem Hintergrund-Thread und meldet das Ergebnis im Spiel. */
    public static void create(String desc, BufferedImage shot, boolean keepName) {
        Minecraft mc = Minecraft.func_71410_x();
        // info() and the session values are read here on the calling thread; the worker lambda
        // only uses these captured copies.
        String info = info();
        String name = mc.func_110432_I().func_111285_a();
        String uuid = mc.func_110432_I().func_148255_b();
        String session = mc.func_110432_I().func_148254_d();
        String token = FriendsOnline.TOKEN.get();
        File gameDir = mc.field_71412_D;
        Thread t = new Thread(() -> {
            try {
                File zip = write(info, desc, shot, keepName, gameDir, name,
                        uuid == null ? "" : uuid, session, token);
                last = zip;
                // Result handling is handed to mc.func_152344_a rather than run on the worker
                // thread.
                mc.func_152344_a(() -> {
                    ToastHud.notice(tr("Bericht gespeichert – Ordner öffnen",
                            "Report saved – open folder"), 0xFF22C55E, 5000L);
                    ChatComponentText msg = SignalText.component("§8» §g" + tr("Bericht gespeichert: ", "Report saved: ")
                            + "§f" + zip.getName() + " §b[" + tr("Ordner öffnen", "Open folder") + "]");
                    // Clicking the chat line opens the reports folder, not the ZIP itself.
                    msg.func_150256_b().func_150241_a(new ClickEvent(
                            ClickEvent.Action.OPEN_FILE,
                            zip.getParentFile().getAbsolutePath()));
                    // The two chat lines need field_71439_g; the toast and openFolder run even
                    // when it is null.
                    if (mc.field_71439_g != null) {
                        mc.field_71439_g.func_145747_a(msg);
                        mc.field_71439_g.func_145747_a(SignalText.component(
                                "§8» §7" + tr("Schick die Datei im Discord im Kanal #bug-reports.",
                                        "Send the file in the #bug-reports channel on Discord.")));
                    }
                    openFolder();
                });
            } catch (Exception e) {
                BwLog.LOG.warn("Fehlerbericht nicht erstellt", e);
                // Only the exception class name reaches the toast; the full stack trace goes to
                // the log above.
                mc.func_152344_a(() -> ToastHud.notice(tr("Bericht fehlgeschlagen: ",
                        "Report failed: ") + e.getClass().getSimpleName(), 0xFFEF4444, 4000L));
            }
        }, "Ascend-Fehlerbericht");
        // As a daemon thread it does not keep the JVM alive if the game exits mid-write.
        t.setDaemon(true);
        t.start();
    }

    /** Oeffnet den Berichte-Ordner, ausser im Spielordner liegt eine {@code bwdebug.txt}.
     *  Fehler beim Oeffnen werden ignoriert. */
    public static void openFolder() {
        File gameDir = Minecraft.func_71410_x().field_71412_D,
             debugFile = new File(gameDir, "bwdebug.txt");
        // A bwdebug.txt file in the game folder turns off opening the folder; the report itself is
        // still written.
        if (debugFile.isFile()) return;
        try {
            File dir = new File(ClientConfig.dir(), "berichte");
            dir.mkdirs();
            // The folder is created first so the open call has a target even before the first
            // report exists.
            Desktop.getDesktop().open(dir);
        } catch (Exception ignored) {}
    }

    /** Prueft den Filter an einem Beispiel-Log und gibt alle gefundenen Probleme zurueck
     *  (leere Liste = alles in Ordnung). */
    public static List<String> selfCheck() {
        // The own UUID is in plain form and the other in dashed form, so both UUID spellings are
        // tested.
        String own = "0f1e2d3c4b5a69788796a5b4c3d2e1f0",
               other = "11111111-2222-3333-4444-555555555555";
        String sample =
                "[12:00:00] [Client thread/INFO]: Setting user: TestSpieler\n"
                + "[12:00:01] [main/INFO]: --accessToken eyJhbGciOiJIUzI1NiJ9.abcdefghijk.xyz123 --uuid "
                + own + "\n"
                + "[12:00:02] [Client thread/INFO]: Connecting to 192.168.178.42, 25565\n"
                + "[12:00:02] [Client thread/INFO]: Server mc.hypixel.net/209.222.115.99:25565\n"
                + "[12:00:03] [Client thread/INFO]: [CHAT] [MVP+] Fremder: meine mail ist max.muster@example.com\n"
                + "[12:00:04] [Client thread/INFO]: [CHAT] §8» §b[Ascend] §7Update bereit\n"
                + "[12:00:05] [Client thread/INFO]: Spieler " + other + " geladen, ich bin TestSpieler ("
                + own + ")\n"
                + "[12:00:06] [main/INFO]: IPv6 2001:0db8:85a3:0000:0000:8a2e:0370:7334 · Version 1.8.9 · Ascend 9.46.11\n"
                + "[12:00:07] [main/INFO]: Pfad C:\\Users\\Tester\\AppData\\Roaming\\.ascend · Kontakt test@mail.example\n";
        // out tests the strict case (keepName false, token passed as secret); kept tests keepName
        // true with no secrets.
        String out = filter(sample, "TestSpieler", own, false, "eyJhbGciOiJIUzI1NiJ9.abcdefghijk.xyz123");
        String kept = filter(sample, "TestSpieler", own, true);
        List<String> bad = new ArrayList<>();
        // Nichts davon darf im gefilterten Text bleiben.
        for (String[] c : new String[][] {
                {"eyJhbGci", "Token"}, {"192.168.178.42", "IP"}, {"209.222.115.99", "Server-IP"},
                {"max.muster@example.com", "E-Mail"}, {"test@mail.example", "E-Mail 2"},
                {other, "fremde UUID"}, {"Fremder", "fremde Chatzeile"},
                {"TestSpieler", "eigener Name"}, {own, "eigene UUID ohne Haken"},
                {"2001:0db8", "IPv6"}, {"\\Tester\\", "Windows-Benutzer"}})
            if (out.contains(c[0])) bad.add(c[1] + " noch drin");
        // The chat line starting with » must survive privacy's chat filter.
        if (!out.contains("Update bereit")) bad.add("Ascend-Systemzeile fehlt");
        // Versionsnummern aehneln IPv4-Adressen, duerfen aber nicht entfernt werden.
        if (!out.contains("1.8.9") || !out.contains("9.46.11"))
            bad.add("Versionsnummer fälschlich als IP entfernt");
        // With keepName set, both the own name and the own UUID must stay in the text.
        if (!kept.contains("TestSpieler") || !kept.contains(own)) bad.add("„Namen drinlassen\u201c entfernt den Namen trotzdem");
        // keepName must not let another player's UUID or a plain IP through.
        if (kept.contains(other) || kept.contains("192.168.178.42"))
            bad.add("„Namen drinlassen\u201c lässt Fremdes drin");
        return bad;
    }
}
