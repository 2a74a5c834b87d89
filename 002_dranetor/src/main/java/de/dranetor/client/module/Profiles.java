/*
 * Manages named settings profiles as JSON copies of the client's settings file in a "profiles"
 * folder, and builds the settings page that drives them. Saving flushes the config, copies the
 * settings file and adds the key bindings. Loading copies a profile back over the settings file,
 * reloads it and restores the API key, while the load button and clipboard import open a
 * ProfileDiffScreen for review instead. Setup sharing, HUD sharing and foreign import are handed
 * to SetupShare, HudShare and ForeignImport, and presets switch module groups through
 * QolModules.setModules. The profile actions report through one static status string that the info
 * boxes show.
 */
package de.dranetor.client.module;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.ForeignImport;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.ProfileDiffScreen;
import de.dranetor.client.module.general.HudShare;
import de.dranetor.client.module.general.SetupShare;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.TextSetting;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Einstellungs-Profile speichern, laden, vergleichen und teilen. */
public final class Profiles extends Module {

  /** Profilnamen: 1 bis 24 Zeichen (Buchstaben inkl. Umlaute, Ziffern, Leerzeichen, _ und -). */
  private final TextSetting name =
      new TextSetting("profileName", "Profil-Name", "Bedwars")
          .maxLength(24)
          .validator(
              s -> s != null && s.trim().matches("[A-Za-z0-9 _\\-äöüÄÖÜß]{1,24}"));

  /**
   * Static, so the static actions and every info box share one status line; while it is empty the
   * boxes add no extra line.
   */
  private static String status = "";

  /** Fremd-Profil für den Import aus Lunar/Badlion (leer = das gerade aktive). */
  private final TextSetting foreign =
      new TextSetting("foreignProfile", "Profil dort", "")
          .maxLength(48)
          .placeholder("aktives");

  /**
   * Registers the module under id "profiles" in the CLIENT category; its settings are only created
   * in init.
   */
  public Profiles() {
    super("profiles", "Profile", "Einstellungs-Sätze speichern, laden und teilen.", Category.CLIENT);
  }

  @Override
  public String icon() {
    return "gear";
  }

  @Override
  public void init() {
    add(name.desc("Name des Profils zum Speichern oder Laden"));

    // The entered name is trimmed first, so "Bedwars " and "Bedwars" write the same file.
    add(new ButtonSetting("save", "Aktuelle Einstellungen speichern", () -> save(name.get().trim())));

    add(
        new ButtonSetting(
                "load",
                "Profil vergleichen und laden",
                () -> {
                  // Reads the chosen profile and opens a diff screen rather than applying it; a
                  // missing file, unreadable JSON or wrong shape all end in the catch, which only
                  // sets the status.
                  try {
                    File file = new File(dir(), name.get().trim() + ".json");
                    JsonObject target =
                        new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
                    // Rejects files without a "modules" object, so the diff screen only gets
                    // settings-shaped JSON.
                    if (!target.has("modules") || !target.get("modules").isJsonObject())
                      throw new IllegalArgumentException("Invalid profile");
                    Minecraft mc = Minecraft.func_71410_x();
                    // The screen receives mc.field_71462_r, the trimmed profile name and the
                    // parsed profile.
                    mc.func_147108_a(new ProfileDiffScreen(mc.field_71462_r, name.get().trim(), target));
                  } catch (Exception failure) {
                    status = "\u00a7h" + ClientExtras.tr("Profil konnte nicht geöffnet werden", "Could not open profile");
                  }
                }));

    // Deletion asks for confirmation before delete runs.
    add(
        new ButtonSetting("delete", "Profil löschen", () -> delete(name.get().trim()))
            .confirm());

    add(new InfoSetting("list", "Gespeicherte Profile", Profiles::listLines).boxed());

    // Setup teilen per Code + Link – ohne API-Key, Server oder
    // Freundesliste (SetupShare).
    add(new SectionSetting("secShare", "Setup teilen"));
    add(new ButtonSetting("shareFriend", "An Freund senden", SetupShare::friends)
        .desc("Schickt eine anklickbare Vorschau-Karte über den Freunde-Chat"));
    add(new InfoSetting("setupPreview", "Vorschau", SetupShare::previewLines).boxed());
    // Apply and discard are shown only while SetupShare reports a pending preview.
    add(new ButtonSetting("applySetupCode", "Setup-Vorschau übernehmen", SetupShare::applyPending).confirm()
        .desc("Das bisherige Setup wird vorher gesichert")
        .visibleIf(SetupShare::hasPreview));
    add(new ButtonSetting("discardSetupCode", "Setup-Vorschau verwerfen", SetupShare::discardPreview)
        .visibleIf(SetupShare::hasPreview));
    add(
        new ButtonSetting("shareCode", "Setup teilen (Code + Link)", SetupShare::share)
            .desc("Module, HUD, Design und eigene Themes als kurzer Code (ASC-…) – ohne API-Key, Server und Freunde"));
    add(
        new ButtonSetting("loadCode", "Setup-Vorschau (Code aus Zwischenablage)", SetupShare::loadClipboard)
            .desc("Code oder Link kopieren: erst prüfen, dann übernehmen"));
    add(new ButtonSetting("undoCode", "Letztes geladenes Setup rückgängig", SetupShare::undo).confirm());
    add(
        new InfoSetting(
                "shareStatus",
                "Status",
                () -> {
                  // Shows SetupShare.lastStatus, or a placeholder line while it is still empty.
                  List<String> l = new ArrayList<>();
                  String s = SetupShare.lastStatus;
                  l.add(
                      s.isEmpty()
                          ? Lang.tr("§7Noch nichts geteilt oder geladen.", "§7Nothing shared or loaded yet.")
                          : s);
                  return l;
                })
            .boxed());


    // HUD teilen: nur Positionen, Größen, aktive HUD-Anzeigen und Fadenkreuz (HudShare).
    add(new SectionSetting("secHudShare", "HUD und Fadenkreuz teilen"));
    add(
        new ButtonSetting("hudShareCode", "HUD + Fadenkreuz teilen (Code + Link)", HudShare::share)
            .desc("Nur Positionen, Größen, aktive HUD-Anzeigen und das Fadenkreuz – kein Modul-Setup"));
    add(
        new ButtonSetting("hudLoadCode", "Code laden (aus Zwischenablage, Vorschau)", HudShare::loadClipboard)
            .desc("Zeigt erst eine Vorschau – nichts wird direkt übernommen"));
    add(
        new ButtonSetting("hudApplyCode", "Vorschau übernehmen", HudShare::applyPending).confirm()
            .desc("Dein bisheriges HUD-Layout wird vorher gesichert"));
    add(new ButtonSetting("hudUndoCode", "Letzten HUD-Code rückgängig", HudShare::undo).confirm());
    add(
        new InfoSetting(
                "hudShareStatus",
                "Status",
                () -> {
                  // Same pattern as the setup status box, but reading HudShare.lastStatus.
                  List<String> l = new ArrayList<>();
                  String s = HudShare.lastStatus;
                  l.add(
                      s.isEmpty()
                          ? Lang.tr("§7Noch nichts geteilt oder geladen.", "§7Nothing shared or loaded yet.")
                          : s);
                  return l;
                })
            .boxed());

    add(new SectionSetting("secText", "Als Text"));
    add(
        new ButtonSetting("export", "Als Text kopieren (zum Teilen)", Profiles::export)
            .desc("Kopiert alle Einstellungen in die Zwischenablage – ohne deinen API-Key"));
    add(
        new ButtonSetting("import", "Aus Zwischenablage laden", Profiles::importClipboard)
            .desc("Lädt Einstellungen, die dir jemand geschickt hat"));

    add(new SectionSetting("secForeign", "Von Lunar / Badlion übernehmen"));
    add(
        new InfoSetting(
                "foreignFound",
                "Gefunden auf diesem PC",
                () -> {
                  // This module's own status is appended after the lines ForeignImport reports as
                  // found.
                  List<String> l = ForeignImport.foundLines();
                  if (!status.isEmpty()) l.add(status);
                  return l;
                })
            .boxed()
            .desc("Grün = dort gerade aktives Profil"));
    add(foreign.desc("Leer lassen = aktives Profil (Badlion: zuletzt geändertes)"));
    // foreignImport first saves a "Vor-Import" profile, so the settings before the import can be
    // loaded again.
    add(
        new ButtonSetting("fromLunar", "Aus Lunar übernehmen", () -> foreignImport(true)).confirm()
            .desc(
                "Übernimmt Anzeigen samt Position, Module wie Zoom, Fullbright oder AutoGG und die Zoom-Taste",
                "Vorher wird alles als Profil 'Vor-Import' gesichert"));
    add(
        new ButtonSetting("fromBadlion", "Aus Badlion übernehmen", () -> foreignImport(false)).confirm()
            .desc("Wie bei Lunar, aus deinen Badlion-Mod-Profilen"));

    add(new SectionSetting("secPresets", "Presets"));
    // Ranked switches off the fun group plus autogg and callouts; the lists live in preset.
    add(
        new ButtonSetting("presetRanked", "Preset: Ranked Bedwars", () -> preset(true)).confirm()
            .desc("Wettkampf: nur das Wichtigste, schlicht", "Grauzonen-Module aus"));
    add(
        new ButtonSetting("presetNormal", "Preset: Normales Bedwars", () -> preset(false)).confirm()
            .desc("Alles Hilfreiche an; Cosmetics bleiben, wie sie sind"));
  }

  /** Import aus Lunar oder Badlion, vorher wird alles als Profil gesichert. */
  private void foreignImport(boolean lunar) {
    // Because the name is fixed and save copies with REPLACE_EXISTING, each import overwrites the
    // previous "Vor-Import" backup.
    save("Vor-Import"); // Sicherheit: alles vor dem Ersetzen gesichert
    // A null text value is passed on as "", the same as an empty field.
    String p = foreign.get() == null ? "" : foreign.get();
    status = lunar ? ForeignImport.importLunar(p) : ForeignImport.importBadlion(p);
  }

  /**
   * Profiles are stored in a "profiles" subfolder of ClientConfig.dir().
   */
  private static File dir() {
    return new File(ClientConfig.dir(), "profiles");
  }

  private static File settingsFile() {
    return ClientConfig.dataFile("settings.json");
  }

  /**
   * Derives names by cutting the 5-character ".json" suffix off each matching file, e.g.
   * "Bedwars.json" becomes "Bedwars"; other files are ignored. listFiles returns null when the
   * folder does not exist, which gives an empty list. The result is sorted ignoring case.
   */
  private static List<String> names() {
    List<String> out = new ArrayList<>();
    File[] files = dir().listFiles();
    if (files != null)
      for (File f : files) {
        if (f.getName().endsWith(".json"))
          out.add(f.getName().substring(0, f.getName().length() - 5));
      }
    Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
    return out;
  }

  /**
   * Builds the list box: a hint when no profiles exist, otherwise all names joined by commas, then
   * the status line if one is set.
   */
  private static List<String> listLines() {
    List<String> out = new ArrayList<>();
    List<String> n = names();
    out.add(
        n.isEmpty()
            ? "\u00a77"
                + ClientExtras.tr("Noch keine Profile – Namen eingeben und speichern.", "No profiles yet – enter a name and save.")
            : "\u00a7f" + String.join("\u00a77, \u00a7f", n));
    if (!status.isEmpty()) out.add(status);
    return out;
  }

  /**
   * Stores the current settings under name n and replaces an existing profile of that name. Saving
   * the config first ensures the file on disk matches memory before it is copied. Any failure sets
   * a failure status and is logged, not rethrown.
   */
  public static void save(String n) {
    try {
      ClientConfig.save();
      dir().mkdirs();
      Files.copy(
          settingsFile().toPath(),
          new File(dir(), n + ".json").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      File profile = new File(dir(), n + ".json");
      // The fresh copy is read again, the current key bindings from ProfileDiff.bindings() are
      // added under "bindings", and the result is written back through JsonFiles.writeAtomic.
      com.google.gson.JsonObject saved = new com.google.gson.JsonParser().parse(de.dranetor.client.core.JsonFiles.read(profile)).getAsJsonObject(); saved.add("bindings", de.dranetor.client.core.ProfileDiff.bindings()); de.dranetor.client.core.JsonFiles.writeAtomic(profile, saved.toString());
      status = "§g" + ClientExtras.tr("Gespeichert: ", "Saved: ") + n;
    } catch (Exception e) {
      status = "\u00a7h" + ClientExtras.tr("Speichern fehlgeschlagen", "Saving failed");
      BwLog.LOG.warn("Profil speichern fehlgeschlagen", e);
    }
  }

  /**
   * Applies profile n directly, without the diff screen; a missing file only sets the not-found
   * status and changes nothing.
   */
  static void load(String n) {
    File f = new File(dir(), n + ".json");
    if (!f.isFile()) {
      status = "\u00a7h" + ClientExtras.tr("Profil nicht gefunden: ", "Profile not found: ") + n;
      return;
    }
    try {
      // Der aktuelle API-Key bleibt beim Laden erhalten.
      String key = currentApiKey();
      Files.copy(f.toPath(), settingsFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
      ClientConfig.reload();
      keepApiKey(key);
      status = "§g" + ClientExtras.tr("Geladen: ", "Loaded: ") + n;
    } catch (Exception e) {
      status = "\u00a7h" + ClientExtras.tr("Laden fehlgeschlagen", "Loading failed");
      BwLog.LOG.warn("Profil laden fehlgeschlagen", e);
    }
  }

  /**
   * File.delete returning false, whether the file is missing or could not be removed, gives the
   * not-found status.
   */
  static void delete(String n) {
    File f = new File(dir(), n + ".json");
    status = f.delete() ? "\u00a7e" + ClientExtras.tr("Gelöscht: ", "Deleted: ") + n : "\u00a7h" + ClientExtras.tr("Profil nicht gefunden: ", "Profile not found: ") + n;
  }


  /** Prüft, dass HUD-Werte beim Speichern und Laden von Profilen erhalten bleiben, auch bei alten Profilen ohne Anker. */
  public static void debugVerifyHudProfiles(de.dranetor.client.core.HudElement widget) throws java.io.IOException {
    // The random UUID prefix keeps the three test profiles from clashing with the user's own
    // profile names.
    String prefix = "hudstudio-test-" + java.util.UUID.randomUUID();
    String first = prefix + "-original", second = prefix + "-variant", legacy = prefix + "-legacy";
    double original = widget.scaleSetting.value();
    save(first);
    try {
      // Picks a scale that always differs from the original: 125 when it is 150, otherwise 150,
      // e.g. an original of 100 becomes 150.
      widget.scaleSetting.setClamped(original == 150.0 ? 125.0 : 150.0);
      double alternative = widget.scaleSetting.value();
      save(second);
      // Scales are compared for exact equality, so each load must bring back the saved value
      // precisely.
      load(first); if (widget.scaleSetting.value() != original) throw new AssertionError("Original HUD profile");
      load(second); if (widget.scaleSetting.value() != alternative) throw new AssertionError("Alternate HUD profile");
      // Uses the first widget whose external() is false to build the old-style profile.
      de.dranetor.client.core.HudElement builtIn = de.dranetor.client.core.ModuleManager.hudElements().stream().filter(element -> !element.external()).findFirst().orElseThrow(() -> new AssertionError("No built-in widget"));
      java.io.File legacyFile = new java.io.File(dir(), legacy + ".json");
      com.google.gson.JsonObject oldProfile = new com.google.gson.JsonParser().parse(de.dranetor.client.core.JsonFiles.read(settingsFile())).getAsJsonObject();
      // Builds an old-style profile from the current settings file: "hudLayouts" and the widget's
      // "anchor" are removed and "ox" is set to 31, which loading must then show through
      // legacyPosition() and ox.
      oldProfile.remove("hudLayouts"); com.google.gson.JsonObject legacyPosition = oldProfile.getAsJsonObject("hud").getAsJsonObject(builtIn.id); legacyPosition.remove("anchor"); legacyPosition.addProperty("ox", 31);
      de.dranetor.client.core.JsonFiles.writeAtomic(legacyFile, oldProfile.toString());
      load(legacy); if (!builtIn.legacyPosition() || builtIn.ox != 31) throw new AssertionError("Legacy HUD profile");
    } finally {
      // Runs even after a failed check: loading the first profile restores the starting settings
      // before all three test profiles are deleted.
      load(first); delete(first); delete(second); delete(legacy);
    }
  }

  private static String currentApiKey() {
    return de.dranetor.client.stats.config.ModConfig.apiKey;
  }

  /**
   * Saving again writes the restored key out together with the reloaded settings.
   */
  private static void keepApiKey(String key) {
    if (key == null || key.isEmpty()) return;
    de.dranetor.client.stats.config.ModConfig.apiKey = key;
    ClientConfig.save();
  }


  /**
   * Entfernt Geheimes aus Einstellungen, bevor sie geteilt oder importiert
   * werden: die Launcher-Daten, den Updates-Eintrag und den API-Key von
   * Tab-Stats.
   */
  private static void stripSecrets(com.google.gson.JsonObject root) {
    // Removes the top-level "launcher" entry, "modules.updates" and the tabstats "apiKey" and
    // "apiKeyInput" settings; entries that are absent are skipped.
    root.remove("launcher");
    if (root.has("modules") && root.get("modules").isJsonObject()) root.getAsJsonObject("modules").remove("updates");
    if (root.has("modules") && root.getAsJsonObject("modules").has("tabstats")) {
      com.google.gson.JsonObject ts = root.getAsJsonObject("modules").getAsJsonObject("tabstats");
      if (ts.has("settings")) {
        ts.getAsJsonObject("settings").remove("apiKey");
        ts.getAsJsonObject("settings").remove("apiKeyInput");
      }
    }
  }

  /**
   * Ranked Bedwars: nur das Wichtigste, Fun- und Grauzonen-Module aus.
   * Normales Bedwars: alles Hilfreiche an. Vorher wird alles als
   * Profil "Backup" gesichert – zurück per Profil-Laden.
   */
  static void preset(boolean ranked) {
    // The name is fixed, so every preset overwrites the previous "Backup" profile.
    save("Backup"); // Auto-Backup vor dem Ersetzen
    List<String> core = Arrays.asList(
        "tabstats", "flags", "anticheat", "fps", "cps", "keystrokes", "armor",
        "potions", "resources", "blockcounter", "togglesprint", "bedtags",
        "finaltargets", "trapalarm", "threatwarn", "gearcompare", "combo",
        "dropguard", "invfull", "soundfilter", "nohurtcam", "statsoverlay",
        "tabping", "utilcount", "hitmarker", "gametimer", "respawns",
        "playagain", "teams", "lobby", "partyinvite", "quickplay");
    List<String> fun = Arrays.asList("trail", "victory", "pickup", "screenfx", "motionblur", "colorlook", "vignette", "bloom", "sunrays", "haze", "edgeblur", "sprintblur", "hitflash", "capes", "wings", "halo", "hats", "killfx", "compass", "sessionstats", "buildstats", "resrate", "livecoach", "shophelper", "buyadvisor", "killfeed", "bedcompass", "teamupgrades", "geninfo", "hitsound", "ownnametag");
    List<String> gray = Arrays.asList("bridge", "voidwarn");
    // Ranked gives on = core and off = gray plus fun plus autogg and callouts. Normal gives on =
    // core plus the extra helpers and off = gray only, so fun modules it does not list, such as
    // "trail", keep their state.
    List<String> on = new ArrayList<>(core), off = new ArrayList<>(gray);
    if (ranked) {
      off.addAll(fun);
      off.addAll(Arrays.asList("autogg", "callouts"));
    } else {
      // Normal: alles Hilfreiche an.
      on.addAll(Arrays.asList("livecoach", "shophelper", "buyadvisor", "killfx", "killfeed",
          "victory", "pickup", "bedcompass", "teamupgrades", "geninfo",
          "sessionstats", "buildstats", "resrate", "hitsound", "autogg", "aicoach", "roundhistory"));
    }
    // Modules named in neither list are left unchanged.
    QolModules.setModules(on, off);
    // Saves so the new module states reach the settings file.
    ClientConfig.save();
    status = "§g" + (ranked ? ClientExtras.tr("Ranked-Preset aktiv. ", "Ranked preset active. ") : ClientExtras.tr("Normal-Preset aktiv. ", "Normal preset active. "))
        + "\u00a77" + ClientExtras.tr("Vorherige Einstellungen: Profil 'Backup'.", "Previous settings: profile 'Backup'.");
  }

  /** Kopiert alle Einstellungen als JSON-Text in die Zwischenablage. */
  static void export() {
    try {
      // Saving first makes the exported text match the current in-memory settings.
      ClientConfig.save();
      // Bindings are added before stripping, so they are part of the shared text.
      com.google.gson.JsonObject root = new com.google.gson.JsonParser().parse(de.dranetor.client.core.JsonFiles.read(settingsFile())).getAsJsonObject(); root.add("bindings", de.dranetor.client.core.ProfileDiff.bindings());
      stripSecrets(root); // kein API-Key im Teilen-Text
      net.minecraft.client.gui.GuiScreen.func_146275_d(root.toString());
      status = "§g" + ClientExtras.tr("In die Zwischenablage kopiert – einfach per Discord schicken.", "Copied to clipboard – just send it via Discord.");
    } catch (Exception e) {
      status = "\u00a7h" + ClientExtras.tr("Kopieren fehlgeschlagen", "Copying failed");
    }
  }

  /** Liest Einstellungen aus dem Text in der Zwischenablage ein. */
  static void importClipboard() {
    try {
      // Text that is not JSON or not a JSON object throws here and ends with the invalid-settings
      // status.
      String text = net.minecraft.client.gui.GuiScreen.func_146277_j();
      com.google.gson.JsonObject root =
          new com.google.gson.JsonParser().parse(text).getAsJsonObject();
      // Only the presence of a "modules" key is checked here, not its type.
      if (!root.has("modules")) throw new IllegalArgumentException("keine Einstellungen");
      stripSecrets(root); // importierte fremde Geheimnisse nicht einspielen
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
      // Nothing is applied yet; the stripped settings are only shown in the diff screen under the
      // clipboard title.
      mc.func_147108_a(new ProfileDiffScreen(mc.field_71462_r, ClientExtras.tr("Zwischenablage", "Clipboard"), root));
    } catch (Exception e) {
      status = "\u00a7h" + ClientExtras.tr("In der Zwischenablage sind keine gültigen Einstellungen.", "The clipboard does not contain valid settings.");
    }
  }
}
