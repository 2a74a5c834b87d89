// Part of the replacement for the public web services (see WebServices): Modrinth's search, projects, versions and update check
// by file hash, CurseForge's search and download addresses, and the files of both (cdn.modrinth.com, edge.forgecdn.net), from
// the small catalogue in catalog.json. Each file is a zip made from the entries the catalogue gives it.
package webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import webservices.Listener.Reply;
import webservices.Listener.Request;

final class Mods {
    private static final JsonObject CATALOG = WebServices.json("catalog.json");
    /** Each file's bytes by its address, and the Modrinth version that holds each file by the file's SHA-1 and SHA-512. */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, JsonObject[]> BY_HASH = new HashMap<>();

    static {
        try {
            for (JsonElement p : CATALOG.getAsJsonArray("modrinth")) for (JsonElement v : p.getAsJsonObject().getAsJsonArray("versions"))
                for (JsonElement f : v.getAsJsonObject().getAsJsonArray("files")) {
                    String url = "https://cdn.modrinth.com/data/" + id(p) + "/versions/" + id(v) + "/" + name(f, "filename");
                    byte[] data = zip(f.getAsJsonObject().getAsJsonObject("entries"));
                    FILES.put(url.replace(" ", "%20"), data);
                    f.getAsJsonObject().addProperty("url", url.replace(" ", "%20"));
                    BY_HASH.put(hash("SHA-1", data), new JsonObject[] {p.getAsJsonObject(), v.getAsJsonObject()});
                    BY_HASH.put(hash("SHA-512", data), new JsonObject[] {p.getAsJsonObject(), v.getAsJsonObject()});
                }
            for (JsonElement m : CATALOG.getAsJsonArray("curseforge")) for (JsonElement f : m.getAsJsonObject().getAsJsonArray("files")) {
                long id = f.getAsJsonObject().get("id").getAsLong();
                FILES.put("https://edge.forgecdn.net/files/" + id / 1000 + "/" + id % 1000 + "/" + name(f, "filename").replace(" ", "%20"),
                        zip(f.getAsJsonObject().getAsJsonObject("entries")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalog.json", e);
        }
    }

    private Mods() {}

    private static String id(JsonElement o) {
        return o.getAsJsonObject().get("id").getAsString();
    }

    private static String name(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsString();
    }

    /** A zip of these entries (name: text), with a fixed time, so the same entries always give the same bytes and hashes. */
    private static byte[] zip(JsonObject entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1_767_225_600_000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String hash(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /** A file of the catalogue by its address (cdn.modrinth.com, edge.forgecdn.net). */
    static Reply file(Request r) {
        byte[] data = FILES.get("https://" + r.host() + r.path().replace(" ", "%20"));
        return data == null ? Reply.status(404) : Reply.bytes(r.path().endsWith(".jar") ? "application/java-archive" : "application/zip", data);
    }

    // --- Modrinth -------------------------------------------------------

    static Reply modrinth(Request r) throws Exception {
        String[] p = r.path().split("/");
        if (r.path().equals("/v2/search")) return search(r);
        if (p.length >= 4 && p[2].equals("project")) {
            JsonObject project = project(p[3]);
            if (project == null) return notFound("project");
            if (p.length == 4) return Reply.json(200, projectJson(project));
            if (p.length == 5 && p[4].equals("version")) {
                JsonArray out = new JsonArray();
                for (JsonElement v : project.getAsJsonArray("versions"))
                    if (matches(v, "game_versions", list(r.query().get("game_versions"))) && matches(v, "loaders", list(r.query().get("loaders"))))
                        out.add(versionJson(project, v.getAsJsonObject()));
                return Reply.json(200, out);
            }
        }
        if (p.length == 5 && p[2].equals("version_file") && p[4].equals("update") && r.method().equals("POST")) return update(r, p[3]);
        return notFound("route");
    }

    private static JsonObject project(String idOrSlug) {
        for (JsonElement p : CATALOG.getAsJsonArray("modrinth"))
            if (id(p).equals(idOrSlug) || name(p, "slug").equals(idOrSlug)) return p.getAsJsonObject();
        return null;
    }

    /** A JSON array of strings from a query value, null when the parameter is missing. */
    private static JsonArray list(String json) {
        return json == null ? null : JsonParser.parseString(json).getAsJsonArray();
    }

    /** True when no filter is given or the version lists one of the wanted values. */
    private static boolean matches(JsonElement version, String key, JsonArray wanted) {
        if (wanted == null || wanted.isEmpty()) return true;
        for (JsonElement w : wanted) if (version.getAsJsonObject().getAsJsonArray(key).contains(w)) return true;
        return false;
    }

    /** The values a search facet can match: project type, every game version and the categories with the loaders. */
    private static List<String> facetValues(JsonObject p) {
        List<String> out = new ArrayList<>();
        out.add("project_type:" + name(p, "project_type"));
        for (JsonElement c : p.getAsJsonArray("categories")) out.add("categories:" + c.getAsString());
        for (JsonElement v : p.getAsJsonArray("versions")) {
            for (JsonElement g : v.getAsJsonObject().getAsJsonArray("game_versions")) out.add("versions:" + g.getAsString());
            for (JsonElement l : v.getAsJsonObject().getAsJsonArray("loaders")) out.add("categories:" + l.getAsString());
        }
        return out;
    }

    /** /v2/search: every facet group (an OR of "key:value") must hold, every word of the query must occur; sorted by the index. */
    private static Reply search(Request r) {
        JsonArray facets = list(r.query().get("facets"));
        String[] words = r.query().getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : CATALOG.getAsJsonArray("modrinth")) {
            JsonObject p = e.getAsJsonObject();
            List<String> values = facetValues(p);
            boolean ok = true;
            if (facets != null) for (JsonElement group : facets) {
                boolean any = false;
                for (JsonElement f : group.getAsJsonArray()) any |= values.contains(f.getAsString());
                ok &= any;
            }
            String text = (name(p, "title") + " " + name(p, "slug") + " " + name(p, "description") + " " + name(p, "author")).toLowerCase(Locale.ROOT);
            for (String w : words) ok &= text.contains(w);
            if (ok) hits.add(p);
        }
        Comparator<JsonObject> downloads = Comparator.comparingLong(p -> -p.get("downloads").getAsLong());
        Comparator<JsonObject> relevance = Comparator.comparingInt(p -> {
            int inTitle = 0;
            for (String w : words) if (name(p, "title").toLowerCase(Locale.ROOT).contains(w)) inTitle--;
            return inTitle;
        });
        // Any index other than relevance sorts by downloads here, so Modrinth's newest, updated
        // and follows orders are not kept; relevance counts only the query words found in the
        // title and then falls back to downloads, unlike Modrinth's search engine.
        hits.sort("relevance".equals(r.query().getOrDefault("index", "relevance")) ? relevance.thenComparing(downloads) : downloads);
        // No upper bound is put on limit in this stub, while Modrinth allows a search limit of at
        // most 100.
        int offset = Integer.parseInt(r.query().getOrDefault("offset", "0")), limit = Integer.parseInt(r.query().getOrDefault("limit", "10"));
        JsonArray out = new JsonArray();
        for (JsonObject p : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            JsonObject h = projectJson(p);
            h.addProperty("project_id", id(p));
            h.addProperty("author", name(p, "author"));
            out.add(h);
        }
        JsonObject body = new JsonObject();
        body.add("hits", out);
        body.addProperty("offset", offset);
        body.addProperty("limit", limit);
        body.addProperty("total_hits", hits.size());
        return Reply.json(200, body);
    }

    private static JsonObject projectJson(JsonObject p) {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"id", "slug", "title", "description", "project_type", "downloads"}) out.add(key, p.get(key));
        // icon_url is always null here, while Modrinth gives the project's icon address when it
        // has one.
        out.add("icon_url", null);
        out.add("categories", p.get("categories"));
        JsonArray versions = new JsonArray();
        for (JsonElement v : p.getAsJsonArray("versions")) versions.add(id(v));
        out.add("versions", versions);
        return out;
    }

    private static JsonObject versionJson(JsonObject project, JsonObject v) throws Exception {
        JsonObject out = new JsonObject();
        out.addProperty("id", id(v));
        out.addProperty("project_id", id(project));
        out.addProperty("name", name(project, "title") + " " + name(v, "version_number"));
        for (String key : new String[] {"version_number", "version_type", "date_published", "game_versions", "loaders"}) out.add(key, v.get(key));
        JsonArray dependencies = new JsonArray();
        if (v.has("dependencies")) for (JsonElement d : v.getAsJsonArray("dependencies")) dependencies.add(d);
        out.add("dependencies", dependencies);
        JsonArray files = new JsonArray();
        boolean first = true;
        for (JsonElement f : v.getAsJsonArray("files")) {
            byte[] data = FILES.get(name(f, "url"));
            JsonObject file = new JsonObject(), hashes = new JsonObject();
            file.addProperty("url", name(f, "url"));
            file.addProperty("filename", name(f, "filename"));
            // Only the first file of a version is marked primary in this stub; Modrinth reports
            // the primary flag set for each file of the version.
            file.addProperty("primary", first);
            file.addProperty("size", data.length);
            hashes.addProperty("sha1", hash("SHA-1", data));
            hashes.addProperty("sha512", hash("SHA-512", data));
            file.add("hashes", hashes);
            files.add(file);
            first = false;
        }
        out.add("files", files);
        return out;
    }

    /**
     * /v2/version_file/<hash>/update: the project whose file has this hash (algorithm sha1 or sha512), and its newest version
     * for the loaders, game versions and version types of the body; 404 when no file has the hash or no version fits.
     */
    private static Reply update(Request r, String hash) throws Exception {
        JsonObject[] known = BY_HASH.get(hash.toLowerCase(Locale.ROOT));
        String algorithm = r.query().getOrDefault("algorithm", "sha1");
        if (known == null || hash.length() != (algorithm.equals("sha512") ? 128 : 40)) return notFound("version");
        JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject();
        // The first version in the catalogue's order that fits is returned, so that order decides
        // which one counts as newest; Modrinth itself picks the newest fitting version.
        for (JsonElement v : known[0].getAsJsonArray("versions"))
            if (matches(v, "loaders", body.getAsJsonArray("loaders")) && matches(v, "game_versions", body.getAsJsonArray("game_versions"))
                    && (!body.has("version_types") || body.getAsJsonArray("version_types").contains(v.getAsJsonObject().get("version_type"))))
                return Reply.json(200, versionJson(known[0], v.getAsJsonObject()));
        return notFound("version");
    }

    private static Reply notFound(String what) {
        JsonObject body = new JsonObject();
        body.addProperty("error", "not_found");
        body.addProperty("description", "the requested " + what + " was not found");
        return Reply.json(404, body);
    }

    // --- CurseForge -----------------------------------------------------

    /** api.curseforge.com/v1 with the x-api-key header: mod search and a file's download address. */
    static Reply curseforge(Request r) {
        if (!Players.keyValid("curseforge", r.header("x-api-key"))) return Reply.status(403);
        String[] p = r.path().split("/");
        if (r.path().equals("/v1/mods/search")) return curseSearch(r);
        if (p.length == 7 && p[2].equals("mods") && p[4].equals("files") && p[6].equals("download-url"))
            for (JsonElement m : CATALOG.getAsJsonArray("curseforge")) if (id(m).equals(p[3]))
                for (JsonElement f : m.getAsJsonObject().getAsJsonArray("files")) if (id(f).equals(p[5])) {
                    long id = f.getAsJsonObject().get("id").getAsLong();
                    JsonObject body = new JsonObject();
                    body.addProperty("data", "https://edge.forgecdn.net/files/" + id / 1000 + "/" + id % 1000 + "/" + name(f, "filename").replace(" ", "%20"));
                    return Reply.json(200, body);
                }
        return Reply.status(404);
    }

    /** /v1/mods/search: class, game version and search words filter; sorted by downloads; index and pageSize page. */
    private static Reply curseSearch(Request r) {
        Map<String, String> q = r.query();
        String version = q.get("gameVersion"), filter = q.getOrDefault("searchFilter", "").toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : CATALOG.getAsJsonArray("curseforge")) {
            JsonObject m = e.getAsJsonObject();
            boolean ok = !q.containsKey("classId") || q.get("classId").equals(m.get("classId").getAsString());
            boolean hasVersion = version == null;
            for (JsonElement f : m.getAsJsonArray("files")) hasVersion |= name(f, "gameVersion").equals(version);
            String text = (name(m, "name") + " " + name(m, "summary")).toLowerCase(Locale.ROOT);
            for (String w : filter.split("\\s+")) ok &= text.contains(w);
            if (ok && hasVersion) hits.add(m);
        }
        // Results are always ordered by downloadCount and any sortField is ignored, unlike
        // CurseForge, which sorts by the field it is given.
        hits.sort(Comparator.comparingLong(m -> -m.get("downloadCount").getAsLong()));
        if ("asc".equals(q.get("sortOrder"))) hits = hits.reversed();
        // pageSize has no upper bound here, while CurseForge allows at most 50 per page.
        int index = Integer.parseInt(q.getOrDefault("index", "0")), size = Integer.parseInt(q.getOrDefault("pageSize", "50"));
        JsonArray data = new JsonArray();
        for (JsonObject m : hits.subList(Math.min(index, hits.size()), Math.min(index + size, hits.size()))) {
            JsonObject out = new JsonObject(), author = new JsonObject(), links = new JsonObject();
            for (String key : new String[] {"id", "name", "slug", "summary", "classId", "downloadCount"}) out.add(key, m.get(key));
            out.addProperty("gameId", 432);
            author.addProperty("name", name(m, "author"));
            JsonArray authors = new JsonArray();
            authors.add(author);
            out.add("authors", authors);
            // The website address always uses the texture-packs path whatever the classId, while
            // CurseForge gives each project's address under its own class.
            links.addProperty("websiteUrl", "https://www.curseforge.com/minecraft/texture-packs/" + name(m, "slug"));
            out.add("links", links);
            JsonArray latest = new JsonArray();
            for (JsonElement f : m.getAsJsonArray("files")) {
                JsonObject index1 = new JsonObject();
                index1.add("gameVersion", f.getAsJsonObject().get("gameVersion"));
                index1.add("fileId", f.getAsJsonObject().get("id"));
                index1.add("filename", f.getAsJsonObject().get("filename"));
                // Every file gets the same releaseType in this stub, whereas CurseForge reports
                // each file's own.
                index1.addProperty("releaseType", 1);
                latest.add(index1);
            }
            out.add("latestFilesIndexes", latest);
            data.add(out);
        }
        JsonObject body = new JsonObject(), page = new JsonObject();
        body.add("data", data);
        page.addProperty("index", index);
        page.addProperty("pageSize", size);
        page.addProperty("resultCount", data.size());
        page.addProperty("totalCount", hits.size());
        body.add("pagination", page);
        return Reply.json(200, body);
    }
}
