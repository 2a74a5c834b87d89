/*
 * Keeps the client state in settings.json inside the data folder and carries over older setups.
 * init moves the old folder, then either builds a new file from legacy .cfg files or calls reload.
 * reload feeds the JSON into modules, their settings, HUD elements and layouts. save and
 * restoreCloud rebuild the whole file through writeSettings, keeping a launcher section that may
 * be edited outside the client. The loading flag drops save calls while values are being applied,
 * and the public entry points synchronize on the class.
 */
package de.dranetor.client.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.module.general.ImageFx;
import de.dranetor.client.module.general.ProfileRewards;
import de.dranetor.client.setting.Setting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Liest und schreibt settings.json mit Modul-, HUD- und Launcher-Abschnitten.
 */
public final class ClientConfig
{
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Written as "version"; reload does not read it back.
	 */
	private static final int VERSION = 1;

	/**
	 * Null until init, so save and reload return early before it.
	 */
	private static File dir;
	private static File file;
	private static boolean loading, freshInstall;
	private static JsonElement launcher;
	/**
	 * File timestamp after our own last write; launcherBlock uses it to detect outside edits.
	 */
	private static long writtenAt;
	/** Einstellungsordner; vorhandene Daten aus dem früheren Ordnernamen wandern einmalig. */
	public static final String DIR = "ascend";

	public static boolean isLoading()
	{
		return loading;
	}

	private ClientConfig()
	{
	}

	public static File dir()
	{
		return dir;
	}

	/**
	 * Before init dir is null, and new File(null, name) resolves relative to the working
	 * directory.
	 */
	public static File dataFile(final String name)
	{
		return new File(dir, name);
	}

	/** Bringt den Datenordner auf config/ascend: alten Ordner umbenennen, sonst kopieren; fehlt er, neu anlegen. */
	public static File migrateDir(final File configDir)
	{
		final File n = new File(configDir, DIR);
		final File o = new File(configDir, "bwclient");
		// Acts only when the new folder is absent and the old one exists. A copy leaves the old
		// folder in place and skips files that already exist. If copying fails, an empty folder is
		// created below.
		if (!n.exists() && o.isDirectory()) {
			if (o.renameTo(n))
				BwLog.LOG.info("Datenordner umbenannt: config/bwclient -> config/" + DIR);
			else
				try {
					copyTree(o.toPath(), n.toPath());
					BwLog.LOG.info("Datenordner kopiert: config/bwclient -> config/" + DIR);
				} catch (final IOException e) {
					BwLog.LOG.warn("Datenordner nicht übernommen: " + e);
				}
		}
		if (!n.exists())
			n.mkdirs();
		return n;
	}

	private static void copyTree(final Path from, final Path to)
			throws IOException
	{
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk yields a folder before its contents, so directories exist before files
			// are copied into them.
			for (final Path p : (Iterable<Path>) all::iterator) {
				final Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else if (!Files.exists(t))
					Files.copy(p, t);
			}
		}
	}

	/** True, wenn es keine alte Konfiguration zu migrieren gab (frische Installation). */
	public static boolean freshInstall()
	{
		return freshInstall;
	}

	public static void init(final File configDir)
	{
		dir = migrateDir(configDir);
		file = new File(dir, "settings.json");
		HudExtensions.load(dir);
		// freshInstall stays true only if settings.json is missing and none of the four legacy
		// files exist directly in configDir.
		if (!file.isFile()) {
			freshInstall = true;
			for (final String old : new String[] {
					"bwstatsflag.cfg", "kampfcoach.cfg", "rivalen.cfg", "voidwarnung.cfg" })
				freshInstall &= !new File(configDir, old).exists();
			Migration.migrateSettings(configDir);
			// The first save writes the migrated state; loading is false here, so the write is not
			// skipped.
			save();
		} else
			reload();
	}

	public static synchronized void reload()
	{
		if (file == null || !file.isFile())
			return;
		loading = true;
		try {
			// A root that is not a JSON object throws and takes the backup path below.
			final JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
			if (root.has("launcher"))
				launcher = root.get("launcher");

			final JsonObject modules = obj(root, "modules");
			ImageFx.migrate(modules);
			for (final Module m : ModuleManager.all()) {
				final JsonObject mo = obj(modules, m.id);
				// Modules missing from the JSON keep their current values.
				if (mo == null)
					continue;
				if (m.enabledSetting() != null && mo.has("enabled"))
					m.enabledSetting().fromJson(mo.get("enabled"));
				final JsonObject so = obj(mo, "settings");
				if (so == null)
					continue;
				for (final Setting<?> s : m.settings())
					if (s.persists() && so.has(s.id))
						try {
							s.fromJson(so.get(s.id));
						} catch (final RuntimeException e) {
							BwLog.LOG.warn("Ungültiger Wert für " + m.id + "." + s.id);
						}
			}

			final JsonObject hud = obj(root, "hud");
			for (final HudElement h : ModuleManager.hudElements()) {
				final JsonObject ho = obj(hud, h.id);
				if (ho != null)
					h.fromJson(ho);
			}
			final JsonObject studio = obj(root, "hudLayouts");
			if (studio != null)
				HudLayouts.fromJson(studio);
			else {
				final Map<String, Integer> masks = new LinkedHashMap<>();
				for (final HudElement widget : ModuleManager.hudElements())
					masks.put(widget.id, HudContext.legacyMask(widget.id));
				HudLayouts.migrateLegacy(dir, masks, HudModes.on());
			}
		} catch (final Exception e) {
			// The broken file is copied to settings.json.kaputt, replacing an earlier copy. Values
			// applied before the failure stay in effect.
			BwLog.LOG.error("settings.json konnte nicht gelesen werden – Sicherung wird angelegt", e);
			try {
				Files.copy(file.toPath(),
						new File(dir, "settings.json.kaputt").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (final Exception ignore) {
			}
		} finally {
			loading = false;
		}
	}

	public static synchronized void save()
	{
		// Skipped before init and while loading; errors are logged, never thrown.
		if (file == null || loading)
			return;
		try {
			writeSettings();
			final Minecraft mc = Minecraft.func_71410_x();
			// The reward event fires only after a successful write, and only when mc and its
			// field_71462_r are non-null.
			if (mc != null && mc.field_71462_r != null)
				ProfileRewards.event("kaufrausch");
		} catch (final Exception e) {
			BwLog.LOG.error("settings.json konnte nicht gespeichert werden", e);
		}
	}

	/** Wendet einen Cloud-Stand an; save() ist währenddessen gesperrt, danach wird einmal geschrieben. */
	public static synchronized void restoreCloud(
			final Callable<Void> apply) throws Exception
	{
		// Unlike save, it throws instead of skipping. Saves triggered inside apply are dropped and
		// one write follows. If apply throws, nothing is written and the exception propagates.
		if (file == null || loading)
			throw new IllegalStateException("Local settings unavailable");
		loading = true;
		try {
			apply.call();
			writeSettings();
		} finally {
			loading = false;
		}
	}

	private static void writeSettings() throws IOException
	{
		// The file is rebuilt from scratch. Settings that do not persist, or that serialize to
		// null, are left out, but every module still gets a "settings" object, even an empty one.
		final JsonObject root = new JsonObject();
		root.addProperty("version", Integer.valueOf(VERSION));

		final JsonObject modules = new JsonObject();
		for (final Module m : ModuleManager.all()) {
			final JsonObject mo = new JsonObject();
			if (m.enabledSetting() != null)
				mo.add("enabled", m.enabledSetting().toJson());
			final JsonObject so = new JsonObject();
			for (final Setting<?> s : m.settings()) {
				if (!s.persists())
					continue;
				final JsonElement v = s.toJson();
				if (v != null)
					so.add(s.id, v);
			}
			mo.add("settings", so);
			modules.add(m.id, mo);
		}
		root.add("modules", modules);

		final JsonObject hud = new JsonObject();
		for (final HudElement h : ModuleManager.hudElements())
			hud.add(h.id, h.toJson());
		root.add("hud", hud);
		// Layouts are synced first, so the written copy reflects the current HUD state.
		HudLayouts.sync();
		root.add("hudLayouts", HudLayouts.toJson());

		final JsonElement launcher = launcherBlock();
		if (launcher != null)
			root.add("launcher", launcher);

		JsonFiles.writeAtomic(file, GSON.toJson(root));
		// The timestamp is read after the atomic write, so the next launcherBlock treats this
		// write as our own.
		writtenAt = file.lastModified();
	}

	/** Übernimmt den launcher-Abschnitt aus der Datei, wenn sie seit dem letzten
	 *  eigenen Schreiben geändert wurde; sonst bleibt der zuletzt bekannte. */
	private static JsonElement launcherBlock()
	{
		// If the file changed since our last write (say a launcher rewrote it), its launcher
		// section is taken. A missing section or a parse error keeps the cached one, and an
		// unchanged file is not read at all.
		if (file.isFile() && file.lastModified() != writtenAt)
			try {
				final JsonObject old = new JsonParser().parse(JsonFiles.read(file))
						.getAsJsonObject();
				launcher = old.has("launcher") ? old.get("launcher") : launcher;
			} catch (final Exception ignore) {
			}
		return launcher;
	}

	private static JsonObject obj(final JsonObject o, final String key)
	{
		// Null for a null parent, a missing key or a non-object value, so callers need only a null
		// check.
		return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}
}
