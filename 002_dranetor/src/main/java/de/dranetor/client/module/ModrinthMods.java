package de.dranetor.client.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.ModBrowserScreen;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/** In-app browser/installer for mods from Modrinth. Each installed mod is remembered with its
 *  source project + display name (JSON) so it's shown right and removable here. New mods load
 *  at the NEXT start, so the UI labels say so. */
public final class ModrinthMods extends Module {

    /** A search hit. */
    public static final class Mod { public String id, slug, title, author, desc, iconUrl; public long downloads; }
    /** An installed mod: the jar file name, its display title, and its Modrinth project id. */
    public static final class Installed { public String file, title, project; public boolean loaded; }

    /**
     * Each search hit as returned by search(); description defaults to "" and iconUrl to null when
     * Modrinth sends none.
     */
    public ModrinthMods() {
        super("modrinth", "Mods (Modrinth)", "Forge-Mods für 1.8.9 von Modrinth suchen und mit einem Klick installieren.", Category.CLIENT);
    }

    @Override public String icon() { return "download"; }

    @Override
    public void init() {
        add(new ButtonSetting("open", "Mod-Browser öffnen", () -> MenuOpener.openNextTick(new ModBrowserScreen(Minecraft.func_71410_x().field_71462_r)))
            .desc("Suchen, installieren und entfernen – auch per /client mods"));
        add(new InfoSetting("where", "Mods-Ordner", () -> {
            List<String> l = new ArrayList<>();
            l.add("§7" + modsDir().getAbsolutePath());
            l.add("§e" + Lang.tr("Neue Mods wirken nach einem Neustart. Nutze nur Mods, die auf Hypixel erlaubt sind.", "New mods work after a restart. Only use mods that are allowed on Hypixel."));
            return l;
        }).boxed());
        add(new InfoSetting("list", "Von Ascend installiert", () -> {
            List<String> l = new ArrayList<>();
            for (Installed i : installed()) {
                // Jars present in the first snapshot count as loaded; anything newer is flagged as
                // taking effect only after a restart.
                l.add((i.loaded ? "§g● §f" : "§e● §f") + i.title + " §8(" + i.file + ")"
                    + (i.loaded ? "" : " §e" + Lang.tr("– nach Neustart", "– after restart")));
            }
            // Shown only when no recorded jar still exists on disk.
            if (l.isEmpty()) l.add("§7" + Lang.tr("Noch keine – im Mod-Browser suchen.", "None yet – search in the mod browser."));
            return l;
        }).boxed());
    }

    /** The folder of the client's own jar; falls back to the game's "mods" folder when no jar is known. */
    public static File modsDir() {
        try {
            // Any failure here, including the loader not being usable yet, falls through to the
            // game's own mods folder.
            ModContainer c = Loader.instance().getIndexedModList().get("bwclient");
            File src = c == null ? null : c.getSource();
            if (src != null && src.isFile() && src.getParentFile() != null) return src.getParentFile();
        } catch (Throwable ignored) { }
        return new File(Minecraft.func_71410_x().field_71412_D, "mods");
    }

    private static File listFile() { return new File(ClientConfig.dir(), "modrinth-mods.json"); }

    /** The jars that were in the mods folder at Ascend's start. Mods installed during this session
     *  are on disk but NOT loaded until the game restarts — tracked so the UI can say so. */
    private static Set<String> startFiles;
    /** Set when the record file exists but cannot be read; saveList() then leaves it as it is. */
    private static boolean listFailed;
    /**
     * The snapshot is taken once, on first call, and never refreshed. install() reaches it through
     * isInstalled() before writing any jar, so a jar added in this session is never in the
     * snapshot.
     */
    private static synchronized Set<String> startFiles() {
        if (startFiles == null) {
            startFiles = new HashSet<>();
            File[] fs = modsDir().listFiles();
            if (fs != null) for (File f : fs) startFiles.add(f.getName());
        }
        return startFiles;
    }

    /** Mods installed by Ascend (the JSON record; stale entries whose jar vanished are dropped). */
    public static synchronized List<Installed> installed() {
        startFiles();
        List<Installed> out = new ArrayList<>();
        listFailed = false;
        try {
            // No record file yet means nothing installed, not an error.
            if (!listFile().isFile()) return out;
            JsonArray a = new JsonParser().parse(JsonFiles.read(listFile())).getAsJsonArray();
            for (JsonElement e : a) {
                JsonObject o = e.getAsJsonObject();
                Installed i = new Installed();
                i.file = o.get("file").getAsString();
                i.title = o.get("title").getAsString();
                // Records without a project id get "", so isInstalled() never matches them against
                // a real project id.
                i.project = o.has("project") ? o.get("project").getAsString() : "";
                i.loaded = startFiles.contains(i.file);
                // Entries whose jar is gone are left out here. Because install() and remove() save
                // this filtered list back, such entries also vanish from the file on the next
                // save.
                if (new File(modsDir(), i.file).isFile()) out.add(i);
            }
        } catch (Exception e) { listFailed = true; BwLog.LOG.warn("Mod-Liste nicht lesbar: " + e); }
        return out;
    }

    private static synchronized void saveList(List<Installed> l) {
        if (listFailed) return;
        JsonArray a = new JsonArray();
        for (Installed i : l) {
            JsonObject o = new JsonObject();
            o.addProperty("file", i.file); o.addProperty("title", i.title); o.addProperty("project", i.project);
            a.add(o);
        }
        try { JsonFiles.writeAtomic(listFile(), a.toString()); }
        catch (Exception e) { BwLog.LOG.warn("Mod-Liste nicht gespeichert: " + e); }
    }

    /** True when Ascend already installed a jar for this project. */
    public static boolean isInstalled(String project) {
        // project is never null here, since installed() fills missing ids with "".
        for (Installed i : installed()) if (i.project.equals(project)) return true;
        return false;
    }

    /** Searches Modrinth for 1.8.9 Forge mods. */
    public static List<Mod> search(String query, int offset) throws Exception {
        // Each inner array is its own condition, so hits must be a mod, list 1.8.9 and be tagged
        // forge.
        String facets = TexturePacks.enc("[[\"project_type:mod\"],[\"versions:1.8.9\"],[\"categories:forge\"]]");
        // An empty query lists the most downloaded mods; otherwise results are ranked by
        // relevance. With limit 10, offset 20 gives the third page.
        String url = "https://api.modrinth.com/v2/search?limit=10&index=" + (query.isEmpty() ? "downloads" : "relevance")
                + "&offset=" + offset + "&facets=" + facets
                + (query.isEmpty() ? "" : "&query=" + TexturePacks.enc(query));
        JsonObject res = new JsonParser().parse(TexturePacks.get(url, null)).getAsJsonObject();
        List<Mod> out = new ArrayList<>();
        for (JsonElement e : res.getAsJsonArray("hits")) {
            JsonObject h = e.getAsJsonObject();
            Mod m = new Mod();
            m.id = h.get("project_id").getAsString();
            m.slug = h.get("slug").getAsString();
            m.title = h.get("title").getAsString();
            m.author = h.get("author").getAsString();
            m.desc = h.has("description") && !h.get("description").isJsonNull() ? h.get("description").getAsString() : "";
            m.downloads = h.get("downloads").getAsLong();
            m.iconUrl = h.has("icon_url") && !h.get("icon_url").isJsonNull() ? h.get("icon_url").getAsString() : null;
            out.add(m);
        }
        return out;
    }

    /** Downloads and installs the first listed Forge 1.8.9 version of a mod, plus its required dependencies
     *  (each recorded for the in-app list). Returns the names installed this call; throws with reason.
     *  Already-installed projects are skipped. */
    public static List<String> install(String project, String title) throws Exception {
        List<String> done = new ArrayList<>();
        install(project, title, done, 0);
        return done;
    }

    private static void install(String project, String title, List<String> done, int depth) throws Exception {
        // The root is depth 0, so dependency chains stop after four levels. Cycles also end here:
        // a project is recorded before its dependencies are walked, so meeting it again finds it
        // installed.
        if (depth > 3 || isInstalled(project)) return;
        String url = "https://api.modrinth.com/v2/project/" + project + "/version?game_versions="
                + TexturePacks.enc("[\"1.8.9\"]") + "&loaders=" + TexturePacks.enc("[\"forge\"]");
        JsonArray versions = new JsonParser().parse(TexturePacks.get(url, null)).getAsJsonArray();
        if (versions.size() == 0) throw new IllegalStateException(Lang.tr("keine Forge-1.8.9-Version", "no Forge 1.8.9 version"));
        // The first version in the response is used as is; no further choice between versions is
        // made.
        JsonObject v = versions.get(0).getAsJsonObject();
        JsonObject file = null;
        // The first .jar is taken, then replaced by any later .jar marked primary. A primary file
        // that is not a .jar is ignored.
        for (JsonElement f : v.getAsJsonArray("files")) {
            JsonObject fo = f.getAsJsonObject();
            if (fo.get("filename").getAsString().toLowerCase(Locale.ROOT).endsWith(".jar")
                    && (file == null || (fo.has("primary") && fo.get("primary").getAsBoolean()))) file = fo;
        }
        if (file == null) throw new IllegalStateException(Lang.tr("keine .jar-Datei", "no .jar file"));
        // Path separators and characters not allowed in Windows file names become "_". For
        // example, "a/b:c.jar" becomes "a_b_c.jar".
        String name = file.get("filename").getAsString().replaceAll("[\\\\/:*?\"<>|]", "_");
        File target = new File(modsDir(), name);
        // A jar already present under this name is neither downloaded nor checked again, but it is
        // still recorded.
        if (!target.isFile()) {
            byte[] data = TexturePacks.fetch(file.get("url").getAsString());
            String want = file.getAsJsonObject("hashes").get("sha1").getAsString();
            if (!sha1(data).equalsIgnoreCase(want))
                throw new IllegalStateException(Lang.tr("Prüfsumme stimmt nicht – nicht installiert", "checksum mismatch – not installed"));
            modsDir().mkdirs();
            // The data is written to a ".part" file first and then moved, so the .jar name only
            // ever holds a complete, hash-checked file.
            File tmp = new File(modsDir(), name + ".part");
            Files.write(tmp.toPath(), data);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Two projects whose jars share a file name get two records. remove() drops both.
        List<Installed> l = installed();
        Installed i = new Installed(); i.file = name; i.title = title; i.project = project;
        l.add(i);
        saveList(l);
        done.add(title);
        BwLog.LOG.info("Modrinth-Mod installiert: " + title + " (" + name + ")");
        if (v.has("dependencies")) for (JsonElement d : v.getAsJsonArray("dependencies")) {
            JsonObject dob = d.getAsJsonObject();
            // Only required dependencies that name a project are followed. Optional ones, and ones
            // given only by version, are skipped.
            if (!"required".equals(dob.get("dependency_type").getAsString()) || !dob.has("project_id")
                    || dob.get("project_id").isJsonNull()) continue;
            String dep = dob.get("project_id").getAsString();
            // If the title lookup fails, the project id is shown as the title.
            String dt = dep; try {
                dt = new JsonParser().parse(TexturePacks.get("https://api.modrinth.com/v2/project/" + dep, null))
                        .getAsJsonObject().get("title").getAsString();
            } catch (Exception ignored) { }
            // A failing dependency aborts the whole call with its exception. Jars and records
            // written before that point stay.
            install(dep, dt, done, depth + 1);
        }
    }

    /** Removes an installed mod jar and its record. True when gone NOW (false = at exit). */
    public static boolean remove(Installed i) {
        File f = new File(modsDir(), i.file);
        // If the jar cannot be deleted now, it is queued for shutdown. Its record is dropped
        // either way, so the list stops showing it at once.
        boolean now = f.delete();
        if (!now) deleteOnExit(f);
        List<Installed> l = installed();
        l.removeIf(x -> x.file.equals(i.file));
        saveList(l);
        return now;
    }

    private static final List<File> ON_EXIT = new ArrayList<>();
    private static synchronized void deleteOnExit(File f) {
        // The hook is registered only when the first file is queued. Later files join the same
        // list, which the hook reads at shutdown.
        if (ON_EXIT.isEmpty()) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // On Windows a detached cmd waits a few seconds (until the JVM has released the jar)
            // and then deletes it; elsewhere the file is deleted directly. Errors are ignored per file.
            for (File x : ON_EXIT) try {
                if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                    new ProcessBuilder("cmd", "/c", "ping 127.0.0.1 -n 4 >nul & del /f /q \""
                            + x.getAbsolutePath() + "\"").start();
                } else x.delete();
            } catch (Exception ignored) { }
        }, "Ascend-ModRemove"));
        ON_EXIT.add(f);
    }

    private static String sha1(byte[] data) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(data);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 20-byte digest gives 40 characters.
        // install() compares these case-insensitively with Modrinth's value.
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Debug: search + search + install a real mod + list it + remove it again, returning a status. */
    public static String debugSearch() {
        try {
            List<Mod> top = search("", 0);
            List<Mod> q = search("keystrokes", 0);
            String res = "Modrinth-Mods: Top " + top.size() + " (" + (top.isEmpty() ? "-" : top.get(0).title)
                    + "), Suche 'keystrokes' " + q.size() + ", Ordner " + modsDir();
            if (!q.isEmpty()) {
                Mod m = q.get(0);
                Set<String> before = new HashSet<>();
                for (Installed i : installed()) before.add(i.file);
                List<String> done = install(m.id, m.title);
                // This list holds every recorded mod, including ones the user installed earlier;
                // the loop below removes only the jars recorded by this test.
                List<Installed> l = installed();
                res += " · installiert: " + done + " (" + l.size() + " in der Liste)";
                // remove the mods this test installed again
                for (Installed i : l) if (!before.contains(i.file)) res += remove(i) ? " · entfernt " + i.file : " · NICHT entfernt " + i.file;
            }
            return res;
        } catch (Exception e) { return "Modrinth-Mods FEHLER " + e; }
    }
}
