// Part of the replacement for the public web services (see WebServices): lrclib's synced lyrics (lyrics.json), GitHub's release
// lists and downloads (releases.json; no file is signed with the project's key, so the client's signature check refuses them),
// the Hypixel wiki's page text (wiki/<page>.wikitext), ncs.io's track downloads (tracks.json: silent MP3 placeholders of the
// track's length) and the cloud settings backup at settings.example, whose sign-in proof (Mojang's session server) stays refused.
package webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import webservices.Listener.Reply;
import webservices.Listener.Request;

final class Content {
    private static final JsonObject LYRICS = WebServices.json("lyrics.json"), RELEASES = WebServices.json("releases.json"),
            TRACKS = WebServices.json("tracks.json");

    private Content() {}

    /** lrclib.net/api/get: the track with this title and artist (any case), album when given, and a length within 2 seconds. */
    static Reply lyrics(Request r) {
        Map<String, String> q = r.query();
        if (!r.path().equals("/api/get")) return Reply.status(404);
        if (!q.containsKey("track_name") || !q.containsKey("artist_name")) return lrclibError(400, "QueryParseError", "missing track_name or artist_name");
        for (JsonElement e : LYRICS.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("trackName").getAsString().equalsIgnoreCase(q.get("track_name").strip())
                    && t.get("artistName").getAsString().equalsIgnoreCase(q.get("artist_name").strip())
                    && (!q.containsKey("album_name") || t.get("albumName").getAsString().equalsIgnoreCase(q.get("album_name").strip()))
                    && (!q.containsKey("duration") || Math.abs(t.get("duration").getAsDouble() - Double.parseDouble(q.get("duration"))) <= 2)) {
                JsonObject out = t.deepCopy();
                out.addProperty("plainLyrics", t.get("syncedLyrics").isJsonNull() ? null
                        : t.get("syncedLyrics").getAsString().replaceAll("(?m)^\\[[^]]*]\\s?", "").replaceAll("<[^>]*>", ""));
                return Reply.json(200, out);
            }
        }
        return lrclibError(404, "TrackNotFound", "Failed to find specified track");
    }

    private static Reply lrclibError(int status, String name, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", status);
        body.addProperty("name", name);
        body.addProperty("message", message);
        return Reply.json(status, body);
    }

    /**
     * api.github.com/repos/<owner>/<repo>/releases?per_page=: the newest releases with their assets; github.com's download address
     * of an asset redirects to release-assets.githubusercontent.com, which serves the file.
     */
    static Reply releases(Request r) throws IOException {
        String[] p = r.path().split("/");
        if (r.host().equals("api.github.com") && p.length == 5 && p[1].equals("repos") && p[4].equals("releases")) {
            JsonArray list = RELEASES.getAsJsonObject("repos").getAsJsonArray(p[2] + "/" + p[3]), out = new JsonArray();
            if (list == null) return githubNotFound();
            int perPage = Integer.parseInt(r.query().getOrDefault("per_page", "30"));
            for (JsonElement e : list) {
                if (out.size() == perPage) break;
                JsonObject release = e.getAsJsonObject().deepCopy(), tag = e.getAsJsonObject();
                JsonArray assets = new JsonArray();
                for (JsonElement a : tag.getAsJsonArray("assets")) {
                    JsonObject asset = new JsonObject();
                    String name = a.getAsJsonObject().get("name").getAsString();
                    asset.addProperty("name", name);
                    asset.addProperty("size", asset(a.getAsJsonObject()).length);
                    asset.addProperty("content_type", "application/octet-stream");
                    asset.addProperty("browser_download_url", "https://github.com/" + p[2] + "/" + p[3] + "/releases/download/"
                            + tag.get("tag_name").getAsString() + "/" + name);
                    assets.add(asset);
                }
                release.add("assets", assets);
                out.add(release);
            }
            return Reply.json(200, out);
        }
        // github.com/<owner>/<repo>/releases/download/<tag>/<name>, or release-assets.githubusercontent.com/<owner>/<repo>/<tag>/<name>
        boolean download = r.host().equals("github.com") && p.length == 7 && p[3].equals("releases") && p[4].equals("download");
        boolean assetHost = r.host().equals("release-assets.githubusercontent.com") && p.length == 5;
        if (!download && !assetHost) return githubNotFound();
        String tag = download ? p[5] : p[3], name = download ? p[6] : p[4];
        JsonArray list = RELEASES.getAsJsonObject("repos").getAsJsonArray(p[1] + "/" + p[2]);
        if (list != null) for (JsonElement e : list)
            if (e.getAsJsonObject().get("tag_name").getAsString().equals(tag))
                for (JsonElement a : e.getAsJsonObject().getAsJsonArray("assets"))
                    if (a.getAsJsonObject().get("name").getAsString().equals(name))
                        return download ? Reply.status(302).with("Location", "https://release-assets.githubusercontent.com/" + p[1] + "/" + p[2] + "/" + tag + "/" + name)
                                : Reply.bytes("application/octet-stream", asset(a.getAsJsonObject()));
        return githubNotFound();
    }

    /** An asset's bytes: its text, or a zip (fixed time) of its entries. */
    private static byte[] asset(JsonObject a) throws IOException {
        if (a.has("text")) return a.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("entries").entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1_767_225_600_000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private static Reply githubNotFound() {
        JsonObject body = new JsonObject();
        body.addProperty("message", "Not Found");
        return Reply.json(404, body);
    }

    /** wiki.hypixel.net/api.php?action=parse&page=<page>&prop=wikitext&format=json: the page's wikitext, or MediaWiki's missingtitle error. */
    static Reply wiki(Request r) throws IOException {
        Map<String, String> q = r.query();
        if (!r.path().equals("/api.php") || !"parse".equals(q.get("action")) || !"json".equals(q.get("format"))) return Reply.status(400);
        String page = q.getOrDefault("page", "").replace(' ', '_');
        String text = page.matches("[A-Za-z0-9_()-]+") ? WebServices.text("wiki/" + page + ".wikitext") : null;
        JsonObject body = new JsonObject(), inner = new JsonObject();
        if (text == null) {
            inner.addProperty("code", "missingtitle");
            inner.addProperty("info", "The page you specified doesn't exist.");
            body.add("error", inner);
            return Reply.json(200, body);
        }
        JsonObject wikitext = new JsonObject();
        wikitext.addProperty("*", text);
        inner.addProperty("title", page.replace('_', ' '));
        inner.add("wikitext", wikitext);
        body.add("parse", inner);
        return Reply.json(200, body);
    }

    /** ncs.io/track/download/<id>: the track as audio/mpeg, silent frames (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz) of its length. */
    static Reply track(Request r) {
        String prefix = "/track/download/";
        JsonObject t = r.path().startsWith(prefix) ? TRACKS.getAsJsonObject("tracks").getAsJsonObject(r.path().substring(prefix.length())) : null;
        if (t == null) return Reply.status(404);
        int frames = (int) Math.ceil(t.get("seconds").getAsDouble() * 44100 / 1152), size = 417;
        byte[] mp3 = new byte[frames * size];
        for (int i = 0; i < frames; i++) {
            mp3[i * size] = (byte) 0xFF;
            mp3[i * size + 1] = (byte) 0xFB;
            mp3[i * size + 2] = (byte) 0x90;
            mp3[i * size + 3] = (byte) 0xC4;
        }
        return Reply.bytes("audio/mpeg", mp3).with("Content-Disposition", "attachment; filename=\"" + t.get("title").getAsString() + ".mp3\"");
    }

    /**
     * settings.example/api/cloud-settings: protocol 1; a session's challenge for a player of the store (others are not linked);
     * the proof would need Mojang's session server, which is not rebuilt, so it is refused and no token is ever given.
     */
    static Reply settings(Request r) {
        JsonObject body = new JsonObject();
        switch (r.path()) {
            case "/api/cloud-settings/capabilities" -> {
                body.addProperty("protocol", "1");
                return Reply.json(200, body);
            }
            case "/api/cloud-settings/session" -> {
                JsonObject identity = JsonParser.parseString(r.text()).getAsJsonObject();
                if (identity.has("serverId")) return Reply.status(403);
                if (!identity.has("uuid") || Players.byId(identity.get("uuid").getAsString()) == null) return Reply.status(403);
                byte[] id = new byte[10];
                new SecureRandom().nextBytes(id);
                body.addProperty("serverId", HexFormat.of().formatHex(id));
                return Reply.json(200, body);
            }
            case "/api/cloud-settings" -> {
                return Reply.status(401);
            }
            default -> {
                return Reply.status(404);
            }
        }
    }
}
