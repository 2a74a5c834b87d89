/*
 * Checks a release list in the GitHub API format for a newer Ascend build and only reports it.
 * check runs on a worker thread: fetch downloads the list, newest picks the highest qualifying
 * version above BwClient.VERSION, and signed downloads that jar and its ".sig" to verify them with
 * ReleaseSignature. The results land in the volatile status and newer fields, which statusLines
 * and menuNotice read. The tick handler runs stable-only checks every six hours when AUTO is on,
 * while checkNow includes prereleases. cleanupOldJars is a separate startup step that deletes
 * leftover ".jar.old" files.
 */
package de.dranetor.client.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.BwClient;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ReleaseSignature;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Sucht nach neuen Ascend-Versionen für 1.8.9 in der Release-Liste des Projekts. Es meldet nur:
 * Herunterladen und Ersetzen bleiben dem Spieler überlassen. Automatisch (höchstens alle 6
 * Stunden) nur, wenn eingeschaltet; sonst auf Knopfdruck oder per /ascend beta.
 */
public final class Updates extends Module {
    /** Nur Jars dieser Form zählen; Gruppe 1 ist die Version, etwa "9.48.0-beta.1". */
    private static final Pattern ARTIFACT = Pattern.compile(
            "Ascend-1\\.8\\.9-((?:0|[1-9]\\d{0,7})(?:\\.(?:0|[1-9]\\d{0,7})){2}(?:-(?:beta|rc|alpha)[.-]?[0-9A-Za-z]*)?)\\.jar");
    /**
     * Six hours, 21,600,000 ms, between automatic checks.
     */
    private static final long INTERVAL_MS = 6 * 60 * 60_000L;

    static final BoolSetting AUTO = new BoolSetting("autoCheck", "Automatisch suchen", false);
    /** Release-Liste im Format der GitHub-API; eine eigene Adresse lässt sich eintragen. */
    static final TextSetting SOURCE = new TextSetting("source", "Release-Quelle",
            "https://api.github.com/repos/release-owner/ascend/releases?per_page=15").maxLength(300);

    private static volatile String status = "";
    private static volatile String newer = "";
    /**
     * Written by the worker and read by other threads, hence volatile; lastCheck below is only
     * touched from the tick handler.
     */
    private static volatile boolean checking;
    private static long lastCheck;

    public Updates() {
        super("updates", "Updates", "Meldet neue Ascend-Versionen", Category.CLIENT);
    }

    @Override
    public void init() {
        add(new InfoSetting("status", "Stand", Updates::statusLines).boxed());
        add(AUTO.desc("Höchstens alle 6 Stunden; nur signierte Versionen des Projekts"));
        add(new ButtonSetting("check", "Jetzt suchen", Updates::checkNow));
        add(SOURCE.desc("Adresse der Release-Liste"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !AUTO.on()) return;
        long now = System.currentTimeMillis();
        // lastCheck of 0 means no automatic check yet, so turning AUTO on checks on the next tick.
        if (lastCheck != 0 && now - lastCheck < INTERVAL_MS) return;
        // Stamped even when check returns early because a search is already running, so the timer
        // does not retry every tick.
        lastCheck = now;
        check(false);
    }

    /** Sucht sofort, auch nach Beta-Versionen; das Ergebnis steht in den Einstellungen. */
    public static void checkNow() {
        check(true);
    }

    /** Hinweis fürs Hauptmenü, "" ohne neue Version. */
    public static String menuNotice() {
        return newer.isEmpty() ? "" : "\u00a7e" + Lang.tr("Update verfügbar: ", "Update available: ") + "\u00a7fv" + newer;
    }

    /**
     * Räumt beim Start auf: "Ascend-*.jar.old", die ein früheres Update neben der laufenden Jar
     * zurückgelassen hat, wird gelöscht. Andere Dateien bleiben.
     */
    public static void cleanupOldJars() {
        try {
            // Resolves the code source of this class; when that is a jar file, its folder is
            // searched.
            File own = new File(Updates.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the classes come from a folder rather than a jar, dir is null and nothing is
            // deleted.
            File dir = own.isFile() ? own.getParentFile() : null;
            File[] old = dir == null ? null : dir.listFiles((d, name) -> name.startsWith("Ascend-") && name.endsWith(".jar.old"));
            if (old == null) return;
            for (File f : old) if (!f.delete()) BwLog.LOG.warn("Alte Jar nicht löschbar: " + f.getName());
        } catch (Exception e) {
            BwLog.LOG.warn("Alte Jars nicht geprüft: " + e);
        }
    }

    private static synchronized void check(boolean prereleases) {
        if (checking) return;
        checking = true;
        status = Lang.tr("Suche läuft …", "Checking …");
        Thread t = new Thread(() -> {
            try {
                // The list body is capped at 2 MiB; a body that is not a JSON array makes
                // getAsJsonArray throw, which ends in the failure status.
                String[] found = newest(new JsonParser().parse(new String(fetch(SOURCE.get(), 2 * 1024 * 1024), StandardCharsets.UTF_8))
                        .getAsJsonArray(), BwClient.VERSION, prereleases);
                // A version counts as available only after its jar passes the signature check;
                // otherwise newer is cleared, so menuNotice shows nothing.
                boolean signed = found != null && signed(found[1], found[2]);
                newer = signed ? found[0] : "";
                status = found == null ? Lang.tr("Du hast die neueste Version (", "You are up to date (") + BwClient.VERSION + ")"
                        : signed ? Lang.tr("Neue Version: ", "New version: ") + found[0]
                        : Lang.tr("Signatur ungültig: ", "Invalid signature: ") + found[0];
            } catch (Exception e) {
                status = Lang.tr("Suche fehlgeschlagen: ", "Check failed: ") + e.getMessage();
            } finally {
                checking = false;
            }
        }, "Ascend-Updates");
        t.setDaemon(true);
        t.start();
    }

    /** Lädt die Jar und ihre Signatur; true nur, wenn der Projektschlüssel die Jar signiert hat. */
    private static boolean signed(String jar, String sig) throws IOException {
        // The jar goes to a temporary file because valid takes a File; finally deletes it whether
        // the check passes, fails or throws.
        File file = File.createTempFile("ascend-update-", ".jar");
        try {
            Files.write(file.toPath(), fetch(jar, 64 * 1024 * 1024));
            // The jar may be up to 64 MiB, the signature up to 1024 bytes, and the signature is
            // read as ASCII text.
            return ReleaseSignature.valid(file, new String(fetch(sig, 1024), StandardCharsets.US_ASCII));
        } finally {
            file.delete();
        }
    }

    /**
     * Neueste Version über {@code current} in der Release-Liste mit den Adressen ihrer Jar und
     * Signatur, oder null. Entwürfe zählen nie, Vorabversionen nur auf Wunsch; eine Jar zählt nur
     * mit passender ".sig"-Datei daneben.
     */
    static String[] newest(JsonArray releases, String current, boolean prereleases) {
        String[] best = null;
        for (JsonElement element : releases) {
            if (!element.isJsonObject()) continue;
            JsonObject release = element.getAsJsonObject();
            // A draft is always skipped; a prerelease is skipped only when prereleases is false.
            if (flag(release, "draft") || flag(release, "prerelease") && !prereleases) continue;
            if (!release.has("assets") || !release.get("assets").isJsonArray()) continue;
            Map<String, String> names = new LinkedHashMap<>();
            // Maps each asset name to its download address, or to "" when none is given; for a
            // duplicate name the later asset wins.
            for (JsonElement asset : release.getAsJsonArray("assets"))
                if (asset.isJsonObject() && asset.getAsJsonObject().has("name")) names.put(asset.getAsJsonObject().get("name").getAsString(),
                        asset.getAsJsonObject().has("browser_download_url") ? asset.getAsJsonObject().get("browser_download_url").getAsString() : "");
            for (String name : names.keySet()) {
                Matcher m = ARTIFACT.matcher(name);
                // ARTIFACT allows three numeric parts of at most eight digits each, so compare can
                // always parse the candidate's parts as long. A jar with no asset named exactly
                // its name plus ".sig" is ignored.
                if (!m.matches() || !names.containsKey(name + ".sig")) continue;
                String version = m.group(1);
                // Keeps the highest version above current across all releases. With current 9.47.0
                // and jars 9.48.0-beta.1 and 9.48.0, 9.48.0 wins, because compare ranks a
                // prerelease below the same final version.
                if (compare(version, current) > 0 && (best == null || compare(version, best[0]) > 0))
                    best = new String[] {version, names.get(name), names.get(name + ".sig")};
            }
        }
        return best;
    }

    private static boolean flag(JsonObject o, String key) {
        // A missing or non-primitive key counts as false.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** Vergleicht X.Y.Z numerisch; eine Vorabversion liegt vor derselben fertigen Version. */
    static int compare(String a, String b) {
        // Only the first "-" splits, so "9.48.0-beta-2" keeps "beta-2" as its prerelease part.
        String[] pa = a.split("-", 2), pb = b.split("-", 2);
        String[] na = pa[0].split("\\."), nb = pb[0].split("\\.");
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0" here.
            long x = i < na.length ? Long.parseLong(na[i]) : 0, y = i < nb.length ? Long.parseLong(nb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        // When the numbers tie, the final version wins: compare("9.48.0", "9.48.0-beta.1") returns
        // 1.
        if (pa.length != pb.length) return pa.length == 1 ? 1 : -1;
        return pa.length == 1 ? 0 : comparePre(pa[1], pb[1]);
    }

    private static int comparePre(String a, String b) {
        // Splits at every boundary between digits and non-digits, so "beta.10" becomes "beta." and
        // "10".
        String split = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";
        String[] ta = a.split(split), tb = b.split(split);
        for (int i = 0; i < Math.min(ta.length, tb.length); i++) {
            // Digit runs compare as numbers, so "beta.10" beats "beta.9", and BigInteger handles
            // runs of any length. Other tokens compare as strings, so alpha < beta < rc.
            int c = ta[i].matches("\\d+") && tb[i].matches("\\d+")
                    ? new BigInteger(ta[i]).compareTo(new BigInteger(tb[i])) : ta[i].compareTo(tb[i]);
            if (c != 0) return c;
        }
        // When one token list is a prefix of the other, the shorter one is lower: "beta" <
        // "beta.1".
        return Integer.compare(ta.length, tb.length);
    }

    private static byte[] fetch(String url, int limit) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read give up after 5 and 8 seconds, so a stalled server ends the check with
        // an error instead of holding the worker.
        c.setConnectTimeout(5_000);
        c.setReadTimeout(8_000);
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setRequestProperty("User-Agent", BwClient.NAME + "/" + BwClient.VERSION);
        try {
            // Any status other than 200, redirects included, fails with the code in the message.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // The size is checked after each chunk of up to 8 KiB, so a body over the
                    // limit aborts soon after it passes the limit instead of being read whole.
                    if (out.size() > limit) throw new IOException("Datei zu groß: " + url);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static List<String> statusLines() {
        // Before any search the row shows the installed version.
        return Collections.singletonList(status.isEmpty()
                ? Lang.tr("Installiert: ", "Installed: ") + BwClient.VERSION : status);
    }
}
