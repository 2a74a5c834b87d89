/*
 * Searches Modrinth and CurseForge for 1.8.9 resource packs, downloads a chosen result or a direct
 * link into the game's resource pack folder, and turns installed packs on or off. The search
 * methods return Pack objects, and download takes one of those; for CurseForge it needs the fileId
 * the search filled in and the same API key. JSON requests go through get and file bytes through
 * fetch, and each downloaded file ends in save, which checks the zip signature and writes under a
 * name cleaned by safe. The management methods rescan the pack folder before reading it, and
 * setActive writes the new order both to the repository and to the game settings, then reloads
 * resources.
 */
package de.dranetor.client.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.PackUpdatesScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourcePackRepository;

/**
 * Texturenpakete für Minecraft 1.8.9 direkt im Client suchen, laden und
 * aktivieren. Quellen sind Modrinth (kein Schlüssel nötig) und CurseForge
 * (kostenlosen API-Schlüssel in der Konfiguration hinterlegen). Die
 * CurseForge-Download-Adresse wird je Datei einzeln über die API abgerufen.
 */
public final class TexturePacks extends Module {

    /**
     * Shared by the settings page and the CurseForge calls and read at call time, so a key entered
     * later is used on the next search; an empty or whitespace-only key makes the CurseForge
     * search refuse to run.
     */
    public static final TextSetting CF_KEY = new TextSetting("cfKey", "CurseForge-API-Schlüssel", "")
            .maxLength(120).masked().placeholder("optional – für die CurseForge-Suche");

    public TexturePacks() {
        super("texturepacks", "Texturen-Browser", "Texturenpakete im Spiel suchen, laden und aktivieren", Category.OPTIK);
    }

    @Override public String icon() { return "palette"; }

    @Override
    public void init() {
        // Each action hands its screen over to be opened on the next tick; the updates screen is
        // constructed inside the lambda, so it is built when the button is pressed, not when init
        // runs.
        add(new ButtonSetting("open", "Texturen-Browser öffnen", () -> MenuOpener.openPacksNextTick()));
        add(new ButtonSetting("updates", "Installierte Packs aktualisieren",
                () -> MenuOpener.openNextTick(new PackUpdatesScreen(Minecraft.func_71410_x().field_71462_r))));
        add(CF_KEY.desc("Kostenlos auf console.curseforge.com", "Ohne Schlüssel: nur Modrinth und Links"));
        add(new InfoSetting("how", "Öffnen",
                () -> Arrays.asList("§7Im Hauptmenü bzw. Pausemenü: 'Texturen'", "§7oder §f/client packs")));
    }

    /** Ein Suchergebnis, unabhängig von der Quelle. */
    public static final class Pack {
        /**
         * Filled per source by the search methods: fileId and fileName are set only for CurseForge
         * results that have a 1.8.9 file, and iconUrl, and for CurseForge also website, may stay
         * null.
         */
        public String source, id, title, author, iconUrl, website;
        public String fileId, fileName;
        public long downloads;
    }

    // --- HTTP -----------------------------------------------------------

    static final String UA = "Ascend/9.47.319 (Hypixel Bedwars)";

    /**
     * Sends a GET that expects JSON and returns the body decoded as UTF-8; the key header goes out
     * only when cfKey is non-null, so Modrinth calls pass null, and only then does 401 or 403 give
     * the key-specific message. Any other status of 400 or above becomes "HTTP <code>"; the
     * connect limit is 5 s and the read limit 20 s.
     */
    static String get(String url, String cfKey) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "application/json");
        if (cfKey != null) c.setRequestProperty("x-api-key", cfKey);
        c.setConnectTimeout(5000);
        c.setReadTimeout(20000);
        int code = c.getResponseCode();
        if (code == 401 || code == 403) throw new IllegalStateException(cfKey != null ? "CurseForge-Schlüssel ungültig" : "Zugriff verweigert");
        if (code >= 400) throw new IllegalStateException("HTTP " + code);
        return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /**
     * Drains the stream into memory in 64 KiB chunks and closes it through try-with-resources even
     * when reading fails; the loop ends when read returns -1 at end of stream.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            for (int n; (n = stream.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Public entry point that starts the redirect count at zero.
     */
    public static byte[] fetch(String url) throws Exception { return fetch(url, 0); }

    /**
     * Lädt Bytes. Weiterleitungen, denen die Verbindung nicht selbst folgt
     * (etwa zwischen Protokollen), werden hier von Hand verfolgt, höchstens
     * fünfmal.
     */
    private static byte[] fetch(String url, int hops) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(5000);
        // Reads may take up to 60 s here for file downloads, against 20 s for JSON in get.
        c.setReadTimeout(60000);
        int code = c.getResponseCode();
        // Trace: calls with hops 0 through 4 each follow one redirect, so five are followed, and a
        // sixth redirect arrives with hops 5 and throws; a missing Location header throws the same
        // message.
        if (code == 301 || code == 302 || code == 307 || code == 308) {
            String to = c.getHeaderField("Location");
            if (to == null || hops >= 5) throw new IllegalStateException("zu viele Weiterleitungen");
            // Resolving against the current URL makes a relative Location such as /files/a.zip
            // work as well as an absolute one.
            URL next = new URL(u, to);
            // Downgrade HTTPS → HTTP würde eine Datei im Klartext holen – ablehnen
            if (url.startsWith("https:") && !next.toString().startsWith("https:"))
                throw new IllegalStateException("unsichere Weiterleitung");
            return fetch(next.toString(), hops + 1);
        }
        if (code >= 400) throw new IllegalStateException("HTTP " + code);
        return read(c.getInputStream());
    }

    /**
     * Form-style UTF-8 encoding: a space becomes + and brackets and quotes become percent escapes.
     */
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    // --- Suche ----------------------------------------------------------

    public static List<Pack> searchModrinth(String query, int offset) throws Exception {
        // The facets are a JSON array of arrays sent as one encoded query value, and they limit
        // hits to resource packs tagged 1.8.9; the two inner arrays must both match.
        String facets = enc("[[\"project_type:resourcepack\"],[\"versions:1.8.9\"]]");
        // Ten hits per page, ordered by downloads; offset counts hits, so the second page is
        // offset 10, and an empty query omits the parameter.
        String url = "https://api.modrinth.com/v2/search?limit=10&index=downloads&offset=" + offset
                + "&facets=" + facets + (query.isEmpty() ? "" : "&query=" + enc(query));
        JsonObject res = new JsonParser().parse(get(url, null)).getAsJsonObject();
        List<Pack> out = new ArrayList<Pack>();
        for (JsonElement e : res.getAsJsonArray("hits")) {
            JsonObject h = e.getAsJsonObject();
            Pack p = new Pack();
            p.source = "Modrinth";
            p.id = h.get("project_id").getAsString();
            p.title = h.get("title").getAsString();
            p.author = h.get("author").getAsString();
            p.downloads = h.get("downloads").getAsLong();
            // icon_url may be absent or JSON null, and both map to null; the other fields are read
            // without checks, so a hit missing one throws and the whole search fails.
            p.iconUrl = h.has("icon_url") && !h.get("icon_url").isJsonNull() ? h.get("icon_url").getAsString() : null;
            p.website = "https://modrinth.com/resourcepack/" + h.get("slug").getAsString();
            out.add(p);
        }
        return out;
    }

    public static List<Pack> searchCurseForge(String query, int offset) throws Exception {
        // A null key and a blank key are treated alike, and the check runs before any request is
        // sent.
        String key = CF_KEY.get() == null ? "" : CF_KEY.get().trim();
        if (key.isEmpty()) throw new IllegalStateException("Für CurseForge den kostenlosen API-Schlüssel eintragen (Client-Menü → Texturen-Browser)");
        // index is the item offset, used like Modrinth's offset, and pageSize 10 matches the
        // Modrinth page size.
        String url = "https://api.curseforge.com/v1/mods/search?gameId=432&classId=12&gameVersion=1.8.9"
                + "&sortField=2&sortOrder=desc&pageSize=10&index=" + offset
                + (query.isEmpty() ? "" : "&searchFilter=" + enc(query));
        JsonObject res = new JsonParser().parse(get(url, key)).getAsJsonObject();
        List<Pack> out = new ArrayList<Pack>();
        for (JsonElement e : res.getAsJsonArray("data")) {
            JsonObject m = e.getAsJsonObject();
            Pack p = new Pack();
            p.source = "CurseForge";
            p.id = m.get("id").getAsString();
            p.title = m.get("name").getAsString();
            JsonArray authors = m.getAsJsonArray("authors");
            // Only the first listed author is kept; an absent or empty list gives "?".
            p.author = authors != null && authors.size() > 0 ? authors.get(0).getAsJsonObject().get("name").getAsString() : "?";
            p.downloads = m.get("downloadCount").getAsLong();
            if (m.has("logo") && m.get("logo").isJsonObject())
                p.iconUrl = m.getAsJsonObject("logo").get("thumbnailUrl").getAsString();
            if (m.has("links") && m.get("links").isJsonObject() && m.getAsJsonObject("links").has("websiteUrl"))
                p.website = m.getAsJsonObject("links").get("websiteUrl").getAsString();
            // The first index entry whose gameVersion is exactly 1.8.9 supplies the file; if none
            // matches, fileId stays null and download rejects the pack.
            for (JsonElement fe : m.getAsJsonArray("latestFilesIndexes")) {
                JsonObject f = fe.getAsJsonObject();
                if ("1.8.9".equals(f.get("gameVersion").getAsString())) {
                    p.fileId = f.get("fileId").getAsString();
                    p.fileName = f.get("filename").getAsString();
                    break;
                }
            }
            out.add(p);
        }
        return out;
    }

    // --- Download / Installation ---------------------------------------

    static File dir() { return Minecraft.func_71410_x().func_110438_M().func_110612_e(); }

    /**
     * Replaces the characters \ / : * ? " < > | with _ and adds .zip unless the name already ends
     * in it, ignoring case: "My:Pack" becomes "My_Pack.zip", while "Pack.ZIP" is kept.
     */
    static String safe(String name) {
        String n = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return n.toLowerCase().endsWith(".zip") ? n : n + ".zip";
    }

    /** Prüft die Zip-Signatur und legt die Datei in den Paketordner. */
    static String save(byte[] data, String name) throws Exception {
        // Zip files begin with the bytes P and K, so a response that doesn't, such as an HTML
        // page, is rejected before anything is written.
        if (data.length < 4 || data[0] != 'P' || data[1] != 'K')
            throw new IllegalStateException("Keine .zip-Datei (oft eine Download-Webseite – Datei dort laden und in den Ordner legen)");
        String n = safe(name);
        // FileOutputStream truncates an existing file, so a second download under the same cleaned
        // name replaces the first.
        try (OutputStream out = new FileOutputStream(new File(dir(), n))) {
            out.write(data);
        }
        // Returns the cleaned name, not the one passed in.
        return n;
    }

    /** Lädt ein Suchergebnis in den Paketordner; liefert den Dateinamen. */
    public static String download(Pack p) throws Exception {
        if ("Modrinth".equals(p.source)) {
            // Asks for the project's versions filtered to 1.8.9 and uses the first one returned.
            JsonArray versions = new JsonParser().parse(get("https://api.modrinth.com/v2/project/" + p.id
                    + "/version?game_versions=" + enc("[\"1.8.9\"]"), null)).getAsJsonArray();
            if (versions.size() == 0) throw new IllegalStateException("Keine 1.8.9-Version gefunden");
            JsonArray files = versions.get(0).getAsJsonObject().getAsJsonArray("files");
            JsonObject file = files.get(0).getAsJsonObject();
            // Falls back to the first file, but any file flagged primary takes its place; with
            // several primary files the last one wins.
            for (JsonElement f : files) if (f.getAsJsonObject().get("primary").getAsBoolean()) file = f.getAsJsonObject();
            return save(fetch(file.get("url").getAsString()), file.get("filename").getAsString());
        }
        // Only searchCurseForge sets fileId; Modrinth packs have already returned above.
        if (p.fileId == null) throw new IllegalStateException("Keine 1.8.9-Datei gefunden");
        JsonObject res = new JsonParser().parse(get(
                "https://api.curseforge.com/v1/mods/" + p.id + "/files/" + p.fileId + "/download-url", CF_KEY.get().trim())).getAsJsonObject();
        // When the response has no data, or data is JSON null, nothing is fetched or saved and
        // null is returned instead of a file name.
        return res.has("data") && !res.get("data").isJsonNull()
                ? save(fetch(res.get("data").getAsString()), p.fileName) : null;
    }

    /** Lädt einen direkten Datei-Link in den Paketordner. */
    public static String downloadLink(String url) throws Exception {
        // Takes the last path segment, strips query and fragment, then percent-decodes it:
        // ".../My%20Pack.zip?v=2" gives "My Pack.zip"; a link ending in / leaves an empty name,
        // which falls back to pack.zip.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        name = URLDecoder.decode(name, "UTF-8");
        return save(fetch(url), name.isEmpty() ? "pack.zip" : name);
    }

    // --- Paketverwaltung -----------------------------------------------

    public static List<String> installed() {
        ResourcePackRepository repo = Minecraft.func_71410_x().func_110438_M();
        // Rescanning first makes packs saved since the last scan show up.
        repo.func_110611_a(); // Paketordner neu einlesen
        List<String> out = new ArrayList<String>();
        for (ResourcePackRepository.Entry e : repo.func_110609_b()) out.add(e.func_110515_d());
        // Sorted ignoring case, so the repository's own order is not kept.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Exact, case-sensitive match of the name against the repository's active entries.
     */
    public static boolean isActive(String name) {
        for (ResourcePackRepository.Entry e : Minecraft.func_71410_x().func_110438_M().func_110613_c())
            if (e.func_110515_d().equals(name)) return true;
        return false;
    }

    /** Aktiviert (an oberster Stelle) oder deaktiviert ein Paket sofort. */
    public static void setActive(String name, boolean on) {
        Minecraft mc = Minecraft.func_71410_x();
        ResourcePackRepository repo = mc.func_110438_M();
        repo.func_110611_a();
        // Copied so it can be edited before it is handed back to the repository.
        List<ResourcePackRepository.Entry> active = new ArrayList<ResourcePackRepository.Entry>(repo.func_110613_c());
        ResourcePackRepository.Entry target = null;
        // Looks the pack up among all scanned entries; if the name isn't found, target stays null
        // and on=true only removes it.
        for (ResourcePackRepository.Entry e : repo.func_110609_b()) if (e.func_110515_d().equals(name)) target = e;
        // Removing first means re-activating an already active pack moves it to the end of the
        // list instead of duplicating it.
        active.removeIf(e -> e.func_110515_d().equals(name));
        if (on && target != null) active.add(target);
        repo.func_148527_a(active);
        mc.field_71474_y.field_151453_l.clear();
        // Inserting each name at index 0 reverses the order: active [A, B, C] is stored as [C, B,
        // A], so the pack added last comes first in the saved list.
        for (ResourcePackRepository.Entry e : active) mc.field_71474_y.field_151453_l.add(0, e.func_110515_d());
        mc.field_71474_y.func_74303_b();
        mc.func_110436_a(); // lädt die Ressourcen neu
    }

    public static void delete(String name) {
        // Deactivating first takes the pack out of the active list and the settings before its
        // file is removed.
        if (isActive(name)) setActive(name, false);
        File f = new File(dir(), name);
        // Only a regular file is deleted; a directory of that name is left in place.
        if (f.isFile()) f.delete();
    }
}
