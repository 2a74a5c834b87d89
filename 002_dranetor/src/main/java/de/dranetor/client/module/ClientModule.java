/*
 * Holds the settings of the client module for menu look, window, sound, menus and in-game HUD,
 * plus buttons that open the related screens. Every setting is a public static field, so other
 * code reads it directly. init() adds them to the module under section headings, with descriptions
 * and visibility rules that depend on other settings. It also registers event handlers, a key
 * binding and three HUD elements. migrateDesign() runs numbered one-time upgrades keyed on the
 * stored HUD_VERSION and DESIGN_VERSION values. Favourites live in one comma-joined text setting
 * that favorites() and toggleFavorite() read and rewrite.
 */
package de.dranetor.client.module;

import de.dranetor.client.ascy.TourScreen;
import de.dranetor.client.core.AudioDevices;
import de.dranetor.client.core.BorderlessFullscreen;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.DisplayMonitors;
import de.dranetor.client.core.HudManager;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.ModuleManager;
import de.dranetor.client.core.NotificationHistory;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.SettingsHistory;
import de.dranetor.client.core.WorkflowShortcuts;
import de.dranetor.client.gui.ActionPaletteScreen;
import de.dranetor.client.gui.ActiveModulesHud;
import de.dranetor.client.gui.AudioDeviceScreen;
import de.dranetor.client.gui.BindingsScreen;
import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.MonitorScreen;
import de.dranetor.client.gui.NotificationScreen;
import de.dranetor.client.gui.ReportScreen;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.TitleBackgroundScreen;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.WelcomeScreen;
import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.client.module.general.SoundPacks;
import de.dranetor.client.module.general.StatusDock;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.ColorSetting;
import de.dranetor.client.setting.KeySetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.client.registry.ClientRegistry;

/**
 * Ascend-Menü & Design: Sprache, Farben, Verlauf, Fensterdeckkraft,
 * Rundung, Lesbarkeit, Schriftgröße, Soundgeräte, Fenster je Bildschirm,
 * Tastenkürzel, HUD-Bearbeitung und mehr.
 */
public final class ClientModule extends Module {

   /** Die 10 Akzent-Farben (Startwerte + Auswahl). */
   public static final int[] ACCENTS = {
      -11565370, -7643914, -12877066, -14498466, -1096636,
      -429290, -1292135, -15419226, -1395960, -1710101
   };
   /** Verlaufs-Endfarben. */
   public static final int[] ACCENTS_2 = {
      -8408342, -2537745, -14494738, -6035915, -429290,
      -340971, -5745161, -13058568, -429290, -7035976
   };
   /**
    * Display names for the swatches, matched by position to ACCENTS; both arrays have ten entries
    * and go together into the ACCENT ColorSetting below.
    */
   public static final String[] ACCENT_NAMES = {
      "Stahlblau", "Violett", "Blau", "Grün", "Rot", "Orange", "Pink", "Türkis", "Gold", "Weiß"
   };

   /**
    * "AUTO" is the default, so the language follows the game until the user picks "Deutsch" or
    * "English".
    */
   public static final ModeSetting LANGUAGE = new ModeSetting("language", "Sprache / Language",
      new String[]{"Deutsch", "English", "AUTO"}, "AUTO");

   // ---- Farben ----
   public static final ModeSetting THEME = new ModeSetting("theme", "Theme",
      Theme.THEMES, Theme.THEMES[0]);
   /**
    * Starts on the first swatch of ACCENTS. migrateDesign() and the design reset set it back to
    * that same entry.
    */
   public static final ColorSetting ACCENT = new ColorSetting("accent", "Akzentfarbe", ACCENTS, ACCENT_NAMES,
       ACCENTS[0]);
   /**
    * When this is on, init() hides ACCENT and shows the RED/GREEN/BLUE sliders instead, so only
    * one of the two ways of picking a colour is visible at a time.
    */
   public static final BoolSetting CUSTOM_ACCENT = new BoolSetting("customAccent", "Eigene Farbe (RGB)", false);
   /**
    * Channel sliders run from 0 to 255 in steps of 1, the range of one colour byte; they appear
    * only while CUSTOM_ACCENT is on.
    */
   public static final SliderSetting RED = new SliderSetting("accentR", "Rot", 0, 255, 1, 139);
   public static final SliderSetting GREEN = new SliderSetting("accentG", "Grün", 0, 255, 1, 92);
   public static final SliderSetting BLUE = new SliderSetting("accentB", "Blau", 0, 255, 1, 246);
   public static final BoolSetting GRADIENT = new BoolSetting("gradient", "Farbverläufe", false);

   // ---- Fenster ----
   public static final BoolSetting BORDERLESS = new BoolSetting("borderlessFullscreen",
      "Randloses Vollbild", true);
   /** Anzeigen weichen Chat, Scoreboard und Tab-Liste aus; gespeicherte Positionen bleiben. */
   public static final BoolSetting HUD_AVOID = new BoolSetting("hudAvoidOverlays",
      "HUD weicht Überlagerungen aus", true);
   /** Gewähltes Audioausgabegerät. */
   public static final TextSetting OUTPUT_DEVICE =
      new TextSetting("outputDevice", "Audiogerät", "").maxLength(512);
   /**
    * Like the other SliderSettings, the four numbers are lower bound, upper bound, step and start
    * value: 70 to 160 in steps of 5, starting at 100.
    */
   public static final SliderSetting SIZE = new SliderSetting("size", "Menü-Größe", 70, 160, 5, 100);
   public static final SliderSetting OPACITY = new SliderSetting("opacity", "Deckkraft des Fensters",
      40, 100, 5, 95);
   /**
    * The start value 9 matches the target of the HUD_VERSION 3 step in migrateDesign(). That step
    * moves a roundness of exactly 7 up to 9.
    */
   public static final SliderSetting ROUNDNESS = new SliderSetting("roundness", "Ecken-Rundung", 0, 14, 1, 9);
   public static final BoolSetting GLOW = new BoolSetting("glow", "Leuchtender Rand", false);
   public static final ModeSetting BG_STYLE = new ModeSetting("bgStyle", "Hintergrund",
      new String[]{"Abdunkeln", "Verlauf", "Akzent-Schein"}, "Abdunkeln");
   public static final SliderSetting DIM = new SliderSetting("dim", "Hintergrund abdunkeln", 0, 90, 5, 50);
   public static final BoolSetting BLUR = new BoolSetting("blur", "Hintergrund-Unschärfe", true);
   /**
    * The validator rejects null and blank titles. maxLength keeps the title to 14 characters, so
    * it fits at the top left of the menu.
    */
   public static final TextSetting TITLE = new TextSetting("title", "Menü-Titel", "Ascend")
      .maxLength(14).validator(s -> s != null && !s.trim().isEmpty());
   public static final BoolSetting GLASS = new BoolSetting("glass", "Glas-Effekt", true);
   public static final SliderSetting GLASS_STRENGTH = new SliderSetting("glassStrength", "Durchsicht",
      0, 100, 5, 50);
   public static final BoolSetting GLASS_SHINE = new BoolSetting("glassShine", "Glanz oben", true);
   public static final BoolSetting GLASS_BORDER = new BoolSetting("glassBorder", "Heller Glas-Rand", true);
   public static final SliderSetting BLUR_STRENGTH = new SliderSetting("blurStrength", "Unschärfe-Stärke",
      2, 30, 1, 12);
   public static final ModeSetting ICON_STYLE = new ModeSetting("iconStyle", "Symbole",
      new String[]{"Modern", "Pixel"}, "Modern");
   public static final ModeSetting MENU_LAYOUT = new ModeSetting("menuLayout", "Menü-Design",
      new String[]{"Neu (4.0)", "Klassisch", "Modern (5.0)"}, "Modern (5.0)");
   /**
    * withTheme() puts "Vom Theme" in front of the MenuTheme names, so the default given here is
    * always one of the choices.
    */
   public static final ModeSetting MENU_THEME = new ModeSetting("menuTheme", "Farbe",
      withTheme(MenuTheme.names()), "Vom Theme");
   /** Aufbau des Menüs (Presets aus Design). */
   public static final ModeSetting DESIGN_PRESET = new ModeSetting("designPreset",
      "Aufbau (Preset)", Design.presetNames(), "Komfort");
   public static final ModeSetting DESIGN_MOOD = new ModeSetting("designMood",
      "Theme (Stimmung)", Design.moodNames(), "Standard");
   public static final ModeSetting THEME_MODE = new ModeSetting("themeMode", "Theme-Modus",
      new String[]{"Farben", "Komplettes Design"}, "Farben");
   public static final BoolSetting OBSIDIAN_AURORA = new BoolSetting("obsidianAurora",
      "Obsidian + Aurora", false);
   /**
    * hidden() returns a wider type than TextSetting, so the result is cast back. The other hidden
    * fields use the same cast.
    */
   public static final TextSetting DESIGN_CUSTOM = (TextSetting) new TextSetting("designCustom", "Eigenes Theme", "")
      .maxLength(40).hidden();
   public static final ModeSetting DESIGN_ROUND = new ModeSetting("designRound", "Ecken",
      new String[]{"Vom Theme", "Eckig", "Leicht", "Rund", "Sehr rund"}, "Vom Theme");
   public static final ModeSetting DESIGN_MOTION = new ModeSetting("designMotion", "Bewegung",
      new String[]{"Vom Theme", "Aus", "Ruhig", "Normal", "Lebhaft"}, "Vom Theme");
   public static final ModeSetting DESIGN_FX = new ModeSetting("designFx", "Effekte",
      new String[]{"Vom Theme", "Aus", "Dezent", "Kräftig"}, "Vom Theme");
   /** Kept as a persisted value but hidden. */
   public static final ModeSetting CONSTELLATION = (ModeSetting) new ModeSetting("constellation", "Sternbild",
      new String[]{"Auto", "An", "Aus"}, "Auto").hidden();
   public static final BoolSetting MENU_BG_ANIM = new BoolSetting("menuBgAnim", "Hintergrundanimation", true);
   public static final ModeSetting MENU_BG_STYLE = new ModeSetting("menuBgStyle", "Hintergrund-Stil",
      new String[]{"Foto", "Blöcke"}, "Foto");
   /** An spielt Ascy und das Logo beim Start. Einmal pro Tag zeigt sie nur
    * beim ersten Start des Tages. */
   public static final ModeSetting START_ANIM = new ModeSetting("startAnim", "Startanimation",
      new String[]{"An", "Einmal pro Tag", "Aus"}, "An");
   /**
    * Hidden companion of START_ANIM, limited to 12 characters. It has no visible control of its
    * own.
    */
   public static final TextSetting START_ANIM_DAY =
      (TextSetting) new TextSetting("startAnimDay", "Startanimation zuletzt", "").maxLength(12).hidden();
   /**
    * Hidden flag with no visible control in this module. init() still adds it next to the other
    * layout settings.
    */
   public static final BoolSetting MENU_EXPERT =
      (BoolSetting) new BoolSetting("menuExpert", "Modul-Ansicht: Experte", false).hidden();
   public static final ModeSetting MENU_NAV = new ModeSetting("menuNav", "Navigation",
      new String[]{"Oben", "Links"}, "Oben");
   /**
    * Hidden text of up to 4000 characters. It is kept in the module alongside FAVORITES and
    * NEW_SEEN.
    */
   public static final TextSetting MENU_RECENT =
      (TextSetting) new TextSetting("menuRecent", "Zuletzt benutzt", "").maxLength(4000).hidden();
   public static final ModeSetting LAYOUT = new ModeSetting("layout", "Modul-Ansicht",
      new String[]{"Panels", "Liste"}, "Panels");
   public static final ModeSetting TILE_SIZE = new ModeSetting("tileSize", "Panel-Breite",
      new String[]{"Klein", "Mittel", "Groß"}, "Mittel");
   public static final BoolSetting CAT_COLORS = new BoolSetting("catColors", "Kategorie-Farben", false);
   public static final BoolSetting GROUPS = new BoolSetting("groups", "Nach Kategorien gruppieren", true);
   public static final ModeSetting BG_ANIM = new ModeSetting("bgAnim", "Hintergrund-Animation",
      new String[]{"Netzwerk", "Partikel", "Aus"}, "Netzwerk");
   /**
    * The slider is shown only while BG_ANIM is not at index 2, its "Aus" entry, so the dot count
    * is hidden when there is no background animation.
    */
   public static final SliderSetting PARTICLES = new SliderSetting("particles", "Anzahl Punkte", 20, 120, 5, 60);
   public static final BoolSetting TEXT_SHADOW = new BoolSetting("textShadow", "Textschatten im Menü", false);
   public static final BoolSetting HUD_READABLE = new BoolSetting("hudReadable", "HUD gut lesbar", true);
   public static final ModeSetting FONT_FACE = new ModeSetting("fontFace2", "Schriftart",
      new String[]{"Vom Theme", "GeoFont", "Inter", "Poppins", "Montserrat", "Segoe UI"}, "Vom Theme");
   public static final ModeSetting FONT_MENU = new ModeSetting("fontMenu", "Schrift im Menü",
      new String[]{"Modern", "Minecraft"}, "Minecraft");
   public static final ModeSetting FONT_HUD = new ModeSetting("fontHud", "Schrift im HUD",
      new String[]{"Modern", "Minecraft"}, "Minecraft");
   /**
    * Hidden text of up to 256 characters, added in the "Im Spiel" section next to the monitor
    * picker. Its only visible control is that picker button.
    */
   public static final TextSetting FULLSCREEN_MONITOR =
      (TextSetting) new TextSetting("fullscreenMonitor", "Vollbild-Bildschirm", "").maxLength(256).hidden();
   /**
    * Up to 4096 characters of hidden window data, added beside REMEMBER_WINDOWS in the "Im Spiel"
    * section.
    */
   public static final TextSetting WINDOW_POSITIONS =
      (TextSetting) new TextSetting("windowPositions", "Fensterpositionen", "").maxLength(4096).hidden();
   public static final BoolSetting REMEMBER_WINDOWS =
      new BoolSetting("rememberWindows", "Fensterpositionen merken", true);
   public static final BoolSetting AUTO_AUDIO =
      new BoolSetting("autoAudio", "Headset automatisch erkennen", true);
   public static final TextSetting FALLBACK_DEVICE =
      (TextSetting) new TextSetting("fallbackDevice", "Audio-Ersatzgerät", "").maxLength(512).hidden();
   public static final BoolSetting ANIMATIONS = new BoolSetting("animations", "Animationen", true);
   public static final SliderSetting ANIM_SPEED = new SliderSetting("animSpeed", "Animations-Tempo",
      50, 200, 10, 100);
   public static final ModeSetting OPEN_ANIM = new ModeSetting("openAnim", "Öffnen-Animation",
      new String[]{"Gleiten", "Zoom", "Einblenden", "Keine"}, "Gleiten");
   public static final BoolSetting TOOLTIPS = new BoolSetting("tooltips", "Tooltips", true);
   public static final BoolSetting CLICK_SOUND = new BoolSetting("clickSound", "Klick-Sound", true);
   /** Stand der Tour. */
   public static final TextSetting TOUR_STATE = (TextSetting) new TextSetting("tourState", "Tour", "").hidden();
   /** Kurze Hinweise beim Laden. */
   public static final BoolSetting LOADING_TIPS = new BoolSetting("loadingTips", "Ladetipps", true);
   /** Eigene UI-Sounds. Aus lässt Minecrafts Töne unverändert. */
   public static final BoolSetting UI_SOUNDS =
      new BoolSetting("uiSounds", "UI-Sounds", true);
   /**
    * Shown only while UI_SOUNDS is on. Its description says the UI volume never exceeds the game's
    * master volume.
    */
   public static final SliderSetting UI_VOLUME = new SliderSetting("uiVolume",
      "Lautstärke der UI-Sounds", 0, 100, 5, 60);
   public static final BoolSetting HOVER_SOUND = new BoolSetting("hoverSound",
      "Hover-Sound", false);
   /** Bisher: die bisherigen drei Warntöne. Neu: ein neuer Warnton. */
   public static final ModeSetting ALERT_SOUND =
      new ModeSetting("alertSound", "Ton bei Fallen-Alarm", new String[]{"Bisher", "Neu"}, "Bisher");
   public static final ModeSetting NOTIFY_SOUND =
      new ModeSetting("notifySound", "Ton bei Freunde-Meldungen", new String[]{"Bisher", "Neu"}, "Bisher");
   public static final BoolSetting MENU_MUSIC = new BoolSetting("menuMusic", "Menü-Musik", true);
   public static final SliderSetting MENU_MUSIC_VOLUME = new SliderSetting("menuMusicVolume",
      "Lautstärke der Menü-Musik", 0, 100, 5, 20);
   public static final BoolSetting MENU_MUSIC_MENU_ONLY = new BoolSetting("menuMusicMenuOnly",
      "Musik nur im Menü", true);
   /**
    * Off by default. Migration step 1 also turns it off and sets ACTIVE_MODE to "Nur aktive" for
    * configs from before that step.
    */
   public static final BoolSetting ACTIVE_LIST = new BoolSetting("activeList", "Modul-Status im HUD", false);
   public static final ModeSetting ACTIVE_MODE = new ModeSetting("activeMode", "Anzeigen",
      new String[]{"Alle mit Status", "Nur aktive"}, "Nur aktive");
   public static final ModeSetting HUD_STYLE = new ModeSetting("hudStyle", "HUD-Stil",
      new String[]{"Vanilla", "Modern", "Minimal"}, "Minimal");
   public static final BoolSetting HUD_DOCK = new BoolSetting("hudDock", "Kleine Anzeigen bündeln", true);
   public static final BoolSetting CUSTOM_MAIN = new BoolSetting("customMain", "Eigenes Hauptmenü", true);
   public static final ModeSetting MAIN_SCENE = new ModeSetting("mainScene", "Lebendiges Hauptmenü",
      new String[]{"Aus", "Tageszeit", "Regen", "Schnee"}, "Aus");
   public static final ModeSetting MAIN_BACKGROUND = new ModeSetting("mainBackground",
      "Hauptmenü-Hintergrund",
      new String[]{"Bisheriger Stil", "Nebelberge", "Wolkenmeer", "Sternennacht", "Eigene Datei"},
      "Nebelberge");
   public static final TextSetting MAIN_BACKGROUND_FILE =
      (TextSetting) new TextSetting("mainBackgroundFile", "Hintergrund-Datei", "").maxLength(4096).hidden();
   /**
    * Like the other MAIN_BACKGROUND_* tuning values, this is hidden in the module list and reached
    * through the TitleBackgroundScreen button instead.
    */
   public static final SliderSetting MAIN_BACKGROUND_LIGHT =
      new SliderSetting("mainBackgroundLight", "Helligkeit", 15, 100, 1, 65).suffix("%");
   public static final SliderSetting MAIN_BACKGROUND_BLUR =
      new SliderSetting("mainBackgroundBlur", "Unschärfe", 0, 16, 1, 0);
   public static final BoolSetting MAIN_BACKGROUND_MOTION =
      new BoolSetting("mainBackgroundMotion", "Hintergrund bewegen", true);
   public static final ModeSetting MAIN_BACKGROUND_QUALITY =
      new ModeSetting("mainBackgroundQuality", "Video-Auflösung",
      new String[]{"1080p", "4K"}, "1080p");
   public static final BoolSetting CUSTOM_PAUSE = new BoolSetting("customPause", "Eigenes Pausemenü", true);
   public static final BoolSetting CUSTOM_HOTBAR = new BoolSetting("customHotbar", "Eigene Hotbar", true);
   public static final BoolSetting CUSTOM_INV = new BoolSetting("customInv", "Eigenes Inventar", true);
   public static final BoolSetting TOASTS = new BoolSetting("toasts", "Einblendung beim Umschalten", true);
   /** Stand der Design-Standards. */
   private static final int DESIGN = 5;
   /**
    * Stored design level, compared with the private constant DESIGN (5). Once it reaches 5, the
    * design reset in migrateDesign() is skipped on later starts.
    */
   public static final SliderSetting DESIGN_VERSION = (SliderSetting) new SliderSetting("designVersion", "Design-Stand",
      0, 100, 1, 0).hidden();
   /** Schon durch die Einrichtung geführt? */
   public static final BoolSetting WELCOME_DONE = (BoolSetting) new BoolSetting("welcomeDone", "Einrichtung erledigt", false).hidden();
   /** Schon durch die Tour? */
   public static final BoolSetting TOUR_DONE = (BoolSetting) new BoolSetting("tourDone", "Tour gesehen", false).hidden();
   /** Schon durch die neue Einführung? */
   public static final BoolSetting INTRO_DONE =
      (BoolSetting) new BoolSetting("einfuehrung_fertig", "Einführung fertig", false).hidden();
   /** Stand der HUD-Standards. */
   public static final SliderSetting HUD_VERSION = (SliderSetting) new SliderSetting("hudVersion", "HUD-Stand", 0, 100, 1, 0).hidden();
   /** Favoriten (Mod-Ids, kommasepariert). */
   public static final TextSetting FAVORITES = (TextSetting) new TextSetting("favorites", "Favoriten", "").maxLength(4000).hidden();
   /** Bereits gesehene Neuheiten. */
   public static final TextSetting NEW_SEEN = (TextSetting) new TextSetting("newSeen", "Neuheiten gesehen", "").maxLength(4000).hidden();
   /** Letzte gezeigte Änderungsmeldung. */
   public static final TextSetting NEWS_SEEN = (TextSetting) new TextSetting("newsSeen", "Änderungen gesehen", "").maxLength(20).hidden();

   /**
    * Module id "client", sorted into the CLIENT category. The three strings are id, display name
    * and description.
    */
   public ClientModule() {
      super("client", "Menü & Design", "Design, Farben, Layout und Animationen des Menüs",
         Category.CLIENT);
   }

   /**
    * Icon key used when the module is drawn in the menu.
    */
   @Override public String icon() { return "palette"; }

   /**
    * Called to fill the module. Sections are added in between, so each setting follows its
    * heading. Hidden values are still added so they belong to the module. The event handlers are
    * registered here as well, which ties them to when this module is set up.
    */
   @Override
   public void init() {
      // A SectionSetting is a heading entry; everything added after it up to the next heading
      // belongs to that section.
      add(new SectionSetting("secLanguage", "Sprache / Language"));
      add(LANGUAGE.desc("AUTO folgt der Minecraft-Sprache. Du kannst Deutsch oder Englisch fest wählen."));
      add(new SectionSetting("secColors", "Farben"));
      add(THEME.desc("Farbschema des Menüs"));
      // The supplier is checked each time, so flipping CUSTOM_ACCENT swaps ACCENT and the RGB
      // sliders at once, with no listener needed.
      add(ACCENT.desc("Farbe für Schalter, Regler und Hervorhebungen")
         .visibleIf(() -> !CUSTOM_ACCENT.on()));
      add(CUSTOM_ACCENT.desc("Akzentfarbe selbst über Rot/Grün/Blau mischen"));
      // sub() marks the slider as a child of the setting above it, and visibleIf shows it only
      // while CUSTOM_ACCENT is on.
      add(RED.visibleIf(CUSTOM_ACCENT::on).sub());
      add(GREEN.visibleIf(CUSTOM_ACCENT::on).sub());
      add(BLUE.visibleIf(CUSTOM_ACCENT::on).sub());
      add(GRADIENT.desc("Akzent als Farbverlauf statt einfarbig"));
      add(new SectionSetting("secWindow", "Fenster"));
      add(SIZE.suffix("%").desc("Größe des ganzen Menüs inkl. Schrift"));
      add(OPACITY.suffix("%").desc("Wie durchsichtig das Menü ist"));
      add(ROUNDNESS.desc("0 = eckig"));
      add(GLOW.desc("Schein in Akzentfarbe um das Fenster"));
      add(BG_STYLE.desc("Abdunkeln: einfarbig dunkel", "Verlauf: nach unten dunkler",
         "Akzent-Schein: Akzentfarbe von unten"));
      add(DIM.suffix("%").desc("Abdunkelung des Spiels hinter dem Menü"));
      add(BLUR.desc("Macht das Spiel hinter dem Menü unscharf", "(aus, falls es ruckelt)"));
      add(BG_ANIM.desc("Netzwerk: schwebende, verbundene Punkte", "Partikel: aufsteigende Lichtpunkte"));
      // Index 2 of BG_ANIM is "Aus". PARTICLES therefore shows for "Netzwerk" and "Partikel" but
      // not when the animation is off.
      add(PARTICLES.visibleIf(() -> BG_ANIM.index() != 2).sub());
      add(TITLE.desc("Name oben links im Menü"));
      add(new SectionSetting("secGlass", "Glas-Design"));
      add(GLASS.desc("Durchsichtige Flächen mit hellem Rand und Glanz"));
      add(GLASS_STRENGTH.suffix("%").desc("Wie viel vom Hintergrund durchscheint").visibleIf(GLASS::on).sub());
      add(GLASS_SHINE.desc("Lichtreflex am oberen Rand").visibleIf(GLASS::on).sub());
      add(GLASS_BORDER.desc("Feiner heller Rand wie bei Glas").visibleIf(GLASS::on).sub());
      add(BLUR_STRENGTH.desc("Stärke der Unschärfe (braucht Hintergrund-Unschärfe)"));
      add(new SectionSetting("secLayout", "Layout"));
      add(ICON_STYLE.desc("Modern: glatte Vektor-Symbole", "Pixel: die alten Pixel-Symbole"));
      add(MENU_LAYOUT.desc("Modern (5.0): Bereiche, Karten, Suche durch Lostippen",
         "Neu (4.0): Seitenleiste mit allen Kategorien",
         "Klassisch: Reiter oben, aufklappende Zeilen"));
      // DESIGN_PRESET is added hidden. It is driven by the MENU_LAYOUT listener below and by
      // migration step 11, not chosen by the user here.
      add(DESIGN_PRESET.hidden());
      add(DESIGN_CUSTOM);
      // Das Preset folgt dem gewählten Menü-Design
      MENU_LAYOUT.onChange(() -> {
         // MENU_LAYOUT indices: 0 is "Neu (4.0)", 1 is "Klassisch", 2 is "Modern (5.0)".
         int l = MENU_LAYOUT.index();
         // Classic and 4.0 layouts force their matching preset. For "Modern (5.0)" the preset is
         // reset to "Komfort" only if the current preset reports nostalgia(); any other preset the
         // user has is kept.
         if (l != 2)
            DESIGN_PRESET.set(l == 1 ? "Klassisch" : "Neu (4.0)");
         else if (Design.preset().nostalgia())
            DESIGN_PRESET.set("Komfort");
      });
      add(DESIGN_MOOD.desc("Stimmung: Farben, Ecken, Bewegung, Schrift und Effekte",
         "Standard · Düster · Verspielt · Minimal · Neon · Natur"));
      // The settings from here to MENU_BG_ANIM are shown only for layout index 2, "Modern (5.0)",
      // because they style that layout only.
      add(OBSIDIAN_AURORA.desc("Rauchglas und sanfte Lichtbänder im Mod-Menü – mit deinem Theme")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(THEME_MODE.desc("Farben: nur die Farben des Themes, Aufbau wie Standard",
         "Komplettes Design: eigenes Layout, Karten, Schrift und Hintergrund")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(MENU_THEME.desc("Vom Theme oder eines der Farbschemas")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(DESIGN_ROUND.desc("Wie rund Karten und Felder sind")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(DESIGN_MOTION.desc("Tempo der Animationen (Aus = keine)")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(DESIGN_FX.desc("Glas, Leuchten, Körnung und Hintergrundanimation")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(MENU_NAV.desc("Oben: Bereiche oben, Kategorien und Filter links",
         "Links: Bereiche links, Kategorien als Reiter oben")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(MENU_EXPERT);
      add(START_ANIM.desc("Ascy und das Logo beim Spielstart (Klick oder Taste überspringt)",
         "Einmal pro Tag: nur beim ersten Start des Tages"));
      add(START_ANIM_DAY);
      add(MENU_BG_STYLE.desc("Foto verwendet lokale Bilder. Fehlt ein Foto, erscheint das Blockmotiv.")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      add(CONSTELLATION);
      add(MENU_BG_ANIM.desc("Leuchtende Orbs und Lichtstreifen hinter dem Menü",
         "(aus, wenn \"Animationen\" aus ist)")
         .visibleIf(() -> MENU_LAYOUT.index() == 2));
      // LAYOUT and TILE_SIZE are shown only for index 1, "Klassisch". TILE_SIZE also needs LAYOUT
      // at index 0, "Panels", since a list view has no panel width.
      add(LAYOUT.desc("Panels: ein Panel pro Kategorie", "Liste: alle Module untereinander")
         .visibleIf(() -> MENU_LAYOUT.index() == 1));
      add(TILE_SIZE.desc("Wie breit die Panels sind")
         .visibleIf(() -> MENU_LAYOUT.index() == 1 && LAYOUT.index() == 0).sub());
      add(CAT_COLORS.desc("Symbole in der Farbe der Kategorie"));
      add(GROUPS.desc("Unter \"Alle\" und in der Suche Überschriften pro Kategorie"));
      add(TEXT_SHADOW.desc("Schrift im Menü mit Schatten"));
      add(HUD_READABLE.desc("HUD besser lesbar: Text mit Schatten, deckendere Kästen"));
      add(FONT_FACE.desc(
         "Vom Theme: jedes Theme hat im kompletten Design seine eigene Schrift (Standard: GeoFont)",
         "GeoFont: scharfe Pixel-Schrift · Inter · Poppins: rund · Montserrat: kräftig · Segoe UI"));
      add(FONT_MENU.desc("Modern: glatte Schrift", "Minecraft: Pixel-Schrift"));
      add(FONT_HUD.desc("Schrift für HUD, Tab-Liste und Namensschilder", "Modern: glatt · Minecraft: Pixel-Schrift"));
      add(new SectionSetting("secBehavior", "Verhalten"));
      add(ANIMATIONS.desc("Weiche Übergänge beim Schalten und Aufklappen"));
      add(ANIM_SPEED.suffix("%").desc("Tempo der Animationen").visibleIf(ANIMATIONS::on).sub());
      add(OPEN_ANIM.desc("Wie das Menü erscheint"));
      add(TOOLTIPS.desc("Beschreibungen beim Überfahren mit der Maus"));
      add(CLICK_SOUND.desc("Leises Klicken bei Menü-Aktionen"));
      add(new SectionSetting("secSounds", "Sounds"));
      // The chosen output device is kept but hidden. The user changes it through the
      // AudioDeviceScreen button below rather than as free text.
      add(OUTPUT_DEVICE.hidden());
      add(FALLBACK_DEVICE);
      add(AUTO_AUDIO.desc(
         "Zum gewählten Gerät zurückkehren, sobald es verbunden ist; sonst Ersatzgerät oder Systemstandard."));
      // Opens AudioDeviceScreen from the client instance, passing field_71462_r of that instance
      // to its constructor; the other screen buttons follow the same pattern.
      add(new ButtonSetting("audioDevice", "Audiogerät wechseln", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new AudioDeviceScreen(mc.field_71462_r));
      }).desc("Headset oder Lautsprecher für die Spielausgabe auswählen"));
      // Registers the AudioDevices handler; BorderlessFullscreen, DisplayMonitors and
      // WorkflowShortcuts below go through SafeEvents.register the same way.
      SafeEvents.register(new AudioDevices());
      // SoundPacks adds its own settings through this module's add, so they sit in the "Sounds"
      // section between the device controls and UI_SOUNDS.
      SoundPacks.addSettings(this::add);
      add(UI_SOUNDS.desc(
         "Eigene Töne für Klick, Schalter, Menü auf/zu, Tab-Wechsel und Rang-Aufstieg",
         "Aus: Minecrafts Töne wie bisher"));
      add(UI_VOLUME.suffix("%").desc("Nie lauter als Minecrafts Gesamtlautstärke").visibleIf(UI_SOUNDS::on).sub());
      add(HOVER_SOUND.desc("Sehr leiser Ton, wenn die Maus über einen Eintrag fährt")
         .visibleIf(UI_SOUNDS::on).sub());
      add(ALERT_SOUND.desc("Fallen-Alarm nach Hypixels Meldung: neuer Warnton oder die bisherigen drei Töne")
         .visibleIf(UI_SOUNDS::on).sub());
      add(NOTIFY_SOUND.desc("Freund online, Einladungen: neuer Ton oder der bisherige").visibleIf(UI_SOUNDS::on).sub());
      add(new SectionSetting("secMenus", "Menüs"));
      add(CUSTOM_MAIN.desc("Hauptmenü im Client-Design mit 'Hypixel beitreten'"));
      add(MAIN_SCENE.desc(
         "Lokale Inselszene mit deiner Spielfigur. Tageszeit folgt der Uhr; Bewegung lässt sich reduzieren.")
         .visibleIf(CUSTOM_MAIN::on).sub());
      add(MAIN_BACKGROUND.visibleIf(CUSTOM_MAIN::on).sub());
      add(MAIN_BACKGROUND_FILE);
      add(MAIN_BACKGROUND_LIGHT.hidden());
      add(MAIN_BACKGROUND_BLUR.hidden());
      add(MAIN_BACKGROUND_MOTION.hidden());
      add(MAIN_BACKGROUND_QUALITY.hidden());
      add(new ButtonSetting("mainBackgroundSettings", "Hauptmenü-Hintergrund einstellen", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new TitleBackgroundScreen(mc.field_71462_r));
      }).visibleIf(CUSTOM_MAIN::on).sub());
      add(CUSTOM_PAUSE.desc("Pausemenü (Esc) im Client-Design"));
      add(LOADING_TIPS.desc("Ein zufälliger Tipp beim Beitreten zum Server und auf dem Startbildschirm"));
      add(CUSTOM_HOTBAR.desc("Hotbar als Glas-Leiste mit gleitender Auswahl"));
      add(CUSTOM_INV.desc("Inventar, Truhen und Shop im Client-Design",
         "(nicht bei Texturenpaketen mit eigenem Inventar)"));
      add(new SectionSetting("secGame", "Im Spiel"));
      add(HUD_AVOID.desc("Anzeigen weichen Chat, Scoreboard, Tab-Liste und anderen Anzeigen aus, solange Platz ist.",
         "Deine gespeicherten HUD-Positionen bleiben erhalten."));
      add(FULLSCREEN_MONITOR);
      add(WINDOW_POSITIONS);
      add(REMEMBER_WINDOWS.desc(
         "Fensterposition und Größe je Bildschirm merken; getrennte Bildschirme werden abgefangen."));
      add(new ButtonSetting("monitorPicker", "Bildschirm auswählen", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new MonitorScreen(mc.field_71462_r));
      }));
      SafeEvents.register(new DisplayMonitors());
      add(BORDERLESS.desc("F11 nutzt ein randloses Fenster auf deinem Bildschirm. Zurück stellt dein Fenster wieder her."));
      SafeEvents.register(new BorderlessFullscreen());
      add(HUD_STYLE.desc("Minimal: fast keine Kästen, Text mit Schatten, Werte in der Akzentfarbe",
         "Modern: abgerundete Kästen im Farbschema · Vanilla: schlicht wie Minecraft"));
      add(HUD_DOCK.desc("FPS, Ping, CPS, TPS, RAM, Uhr … in einer Statuszeile oben links",
         "(jede bleibt einzeln an/aus)"));
      add(ACTIVE_LIST.desc("Liste der Module mit AN/AUS am Bildschirmrand", "(Position im HUD-Editor)"));
      add(ACTIVE_MODE.visibleIf(ACTIVE_LIST::on).sub());
      add(TOASTS.desc("Meldung beim Umschalten per Tastenkürzel"));
      // Hidden stored values with no visible control. Adding them keeps them with the module's
      // other settings.
      add(FAVORITES); add(NEW_SEEN); add(NEWS_SEEN); add(MENU_RECENT); add(DESIGN_VERSION); add(HUD_VERSION);
      add(WELCOME_DONE);
      add(TOUR_DONE);
      add(new SectionSetting("secActions", "Aktionen"));
      // The key binding is registered with Forge first. KeySetting.binding then wraps that same
      // WorkflowShortcuts.OVERVIEW binding under the id "overviewKey".
      ClientRegistry.registerKeyBinding(WorkflowShortcuts.OVERVIEW);
      add(KeySetting.binding("overviewKey", "Tastenübersicht", WorkflowShortcuts.OVERVIEW));
      SafeEvents.register(new WorkflowShortcuts());
      add(new ButtonSetting("quickActions", "Schnellaktionen",
         () -> { Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new ActionPaletteScreen(mc.field_71462_r)); })
         .desc("Strg/Cmd+K öffnet die Schnellaktionen"));
      // The label is a supplier, so the unread count from NotificationHistory and the German or
      // English word from Lang.tr are worked out again each time it is read.
      add(new ButtonSetting("notifications", "Benachrichtigungen",
         () -> { Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new NotificationScreen(mc.field_71462_r)); })
         .label(() -> Lang.tr("Benachrichtigungen", "Notifications") + " ("
            + NotificationHistory.unread() + ")"));
      add(new ButtonSetting("overview", "Tastenübersicht öffnen",
         () -> { Minecraft mc = Minecraft.func_71410_x();
            mc.func_147108_a(new BindingsScreen(mc.field_71462_r)); }));
      // The click runs SettingsHistory.undoAndSave. The label switches text depending on
      // SettingsHistory.canUndo(), so the button shows when there is nothing to undo.
      add(new ButtonSetting("undoSetting", "Letzte Änderung rückgängig",
         SettingsHistory::undoAndSave)
         .label(() -> SettingsHistory.canUndo()
            ? "Letzte Änderung rückgängig" : "Keine Änderung zum Zurücknehmen")
         .desc("Strg/Cmd+Z im Einstellungsmenü nimmt die letzte Änderung zurück – auch nach einem Reglerzug."));
      add(new ButtonSetting("hudEditor", "HUD bearbeiten", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new HudEditorScreen(mc.field_71462_r));
      }));
      add(TOUR_STATE);
      add(new ButtonSetting("tour", "Tour starten", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new TourScreen(mc.field_71462_r));
      }).desc("Ascy zeigt dir in fünf Schritten, was Ascend kann"));
      add(INTRO_DONE);
      add(new ButtonSetting("welcome", "Einführung erneut zeigen", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new WelcomeScreen(mc.field_71462_r));
      }).desc("Sprache, Lesbarkeit, Look, HUD und Ascy in fünf kurzen Schritten"));
      add(new ButtonSetting("bugReport", "Fehler melden", () -> {
         Minecraft mc = Minecraft.func_71410_x();
         mc.func_147108_a(new ReportScreen(mc.field_71462_r));
      }).desc("Bericht als Datei (ohne private Daten) oder direkt an Max senden"));
      // confirm() puts a confirmation on this button before resetDesign() resets its list of look
      // settings.
      add(new ButtonSetting("resetDesign", "Design zurücksetzen", ClientModule::resetDesign).confirm());
      add(new ButtonSetting("reload", "Einstellungen neu laden", ClientConfig::reload)
         .desc("config/ascend/settings.json neu einlesen"));
      // Three HUD elements are attached to this module: the active-module list, the toggle toasts
      // and the status dock.
      addHud(new ActiveModulesHud());
      addHud(new ToastHud());
      addHud(new StatusDock());
   }

   /** Favoriten als Mod-Id-Menge. */
   private static Set<String> favorites() {
      // LinkedHashSet keeps the stored order and drops duplicates. For example, "a, b,,a" parses
      // to [a, b].
      Set<String> out = new LinkedHashSet<>();
      // FAVORITES is read again on every call, so isFavorite() and toggleFavorite() always work
      // from the current stored text.
      String v = FAVORITES.get();
      // A null value gives an empty set. Each piece is trimmed, and blank pieces from doubled or
      // trailing commas are skipped.
      if (v != null) for (String s : v.split(","))
         if (!s.trim().isEmpty()) out.add(s.trim());
      return out;
   }

   /**
    * Parses the whole favourites string on each call; fine for the short comma lists this setting
    * holds.
    */
   public static boolean isFavorite(String moduleId) { return favorites().contains(moduleId); }

   /** Favorit an/aus. */
   public static void toggleFavorite(String moduleId) {
      // Works on a fresh parse, so the stored text is rewritten in cleaned form: trimmed, no
      // blanks, no duplicates.
      Set<String> f = favorites();
      // remove() returns false when the id was absent, and only then is it added. One call
      // therefore flips the state: "a,b" toggling "b" gives "a", toggling "c" gives "a,b,c".
      if (!f.remove(moduleId)) f.add(moduleId);
      StringBuilder sb = new StringBuilder();
      // Puts a comma before every entry except the first, so the result has no leading or trailing
      // comma.
      for (String s : f) sb.append(sb.length() == 0 ? "" : ",").append(s);
      FAVORITES.set(sb.toString());
      // As with TITLE in resetDesign(), the draft is synced after set() so a text field showing
      // FAVORITES picks up the new value.
      FAVORITES.syncDraft();
   }

   /** Design- und HUD-Standards je Versionsstand einmalig nachziehen. */
   public static void migrateDesign() {
      // The steps are separate ifs checked in order, each raising HUD_VERSION after its work. A
      // config at 0 runs all eleven in a row, and a config already at 11 skips them all. Later
      // steps override earlier ones. For example, FONT_HUD becomes Modern at step 4, Minecraft at
      // 5, then Modern again at 9.
      if (HUD_VERSION.value() < 1.0) {
         ACTIVE_LIST.set(false); ACTIVE_MODE.set("Nur aktive"); HUD_STYLE.set("Vanilla");
         HUD_VERSION.set(1.0); ClientConfig.save();
      }
      // Only very square corners (3 or less) are lifted to 7. Step 3 then turns an exact 7 into 9,
      // so a stored 2 ends at 9 on a first run, while a chosen 5 stays 5.
      if (HUD_VERSION.value() < 2.0) {
         if (ROUNDNESS.value() <= 3.0) ROUNDNESS.set(7.0);
         HUD_VERSION.set(2.0); ClientConfig.save();
      }
      if (HUD_VERSION.value() < 3.0) {
         if (ROUNDNESS.value() == 7.0) ROUNDNESS.set(9.0);
         HUD_VERSION.set(3.0); ClientConfig.save();
      }
      if (HUD_VERSION.value() < 4.0) {
         FONT_HUD.set("Modern");
         HUD_VERSION.set(4.0); ClientConfig.save();
      }
      if (HUD_VERSION.value() < 5.0) {
         FONT_MENU.set("Minecraft");
         FONT_HUD.set("Minecraft");
         HUD_VERSION.set(5.0); ClientConfig.save();
      }
      // Turns on the module with id "teammarkers" once, if ModuleManager knows it; a null lookup
      // still lets the version advance.
      if (HUD_VERSION.value() < 6.0) {     // Teammarkierer einschalten.
         Module tm = ModuleManager.byId("teammarkers");
         if (tm != null && !tm.isEnabled()) tm.setEnabled(true);
         HUD_VERSION.set(6.0); ClientConfig.save();
      }
      if (HUD_VERSION.value() < 7.0) {
         MENU_LAYOUT.set("Modern (5.0)");
         HUD_VERSION.set(7.0); ClientConfig.save();
      }
      // Sets the menu font to "Modern" and raises the stored level to 8.
      if (HUD_VERSION.value() < 8.0) {
         FONT_MENU.set("Modern");
         HUD_VERSION.set(8.0);
      }
      // Step 9 sets HUD_STYLE to "Modern", and step 10 then sets "Minimal" with the status dock.
      // Both call HudManager.arrangeOnce() so HUD positions follow the new style.
      if (HUD_VERSION.value() < 9.0) {
         HUD_STYLE.set("Modern"); FONT_HUD.set("Modern");
         HudManager.arrangeOnce();
         HUD_VERSION.set(9.0); ClientConfig.save();
      }
      // On a first run this step comes after step 9, so "Minimal" is the style that stays.
      if (HUD_VERSION.value() < 10.0) {    // Neue HUD-Voreinstellung: kleine Anzeigen als Statuszeile.
         HUD_STYLE.set("Minimal"); HUD_DOCK.set(true);
         HudManager.arrangeOnce();
         HUD_VERSION.set(10.0); ClientConfig.save();
      }
      // Moves two values that matched an older default over to "Vom Theme". It then derives the
      // hidden preset: layout 1 gives "Klassisch", layout 0 gives "Neu (4.0)", and otherwise
      // MENU_NAV "Links" (index 1) gives "Kompakt" and "Oben" gives "Komfort".
      if (HUD_VERSION.value() < 11.0) {
         if ("nxl Beere".equals(MENU_THEME.get())) MENU_THEME.set("Vom Theme");
         if ("GeoFont".equals(FONT_FACE.get())) FONT_FACE.set("Vom Theme");
         // Preset passend zur bisherigen Ansicht wählen.
         DESIGN_PRESET.set(MENU_LAYOUT.index() == 1 ? "Klassisch"
            : MENU_LAYOUT.index() == 0 ? "Neu (4.0)"
            : MENU_NAV.index() == 1 ? "Kompakt" : "Komfort");
         HUD_VERSION.set(11.0); ClientConfig.save();
      }
      // Separate from the HUD steps. Raising the DESIGN constant makes this reset run one more
      // time on the next call, because the stored DESIGN_VERSION is then lower.
      if (DESIGN_VERSION.value() >= DESIGN) return;
      // Setzt auf die aktuellen Standards zurück – einmalig je Erhöhung.
      for (Setting<?> s : Arrays.asList(GRADIENT, OPACITY, ROUNDNESS, GLOW, BG_STYLE,
            DIM, TEXT_SHADOW, LAYOUT, TILE_SIZE, CAT_COLORS, GROUPS, BG_ANIM, PARTICLES))
         resetOne(s);
      // Besides the listed defaults, the theme is set to "Navy" by name, the accent to the first
      // swatch, and the custom RGB accent is turned off.
      THEME.set("Navy"); ACCENT.set(ACCENTS[0]); CUSTOM_ACCENT.set(false);
      // Saving right after the version bump keeps a later start from running this reset again.
      DESIGN_VERSION.set((double) DESIGN); ClientConfig.save();
   }

   /**
    * Button handler, run after the confirmation. It covers a wider list than the reset in
    * migrateDesign(), including size, blur, title, RGB channels and animation speed.
    */
   private static void resetDesign() {
      // Arrays.asList of mixed Setting types yields Setting<?>, which is why each item goes
      // through resetOne().
      for (Setting<?> s : Arrays.asList(THEME, ACCENT, CUSTOM_ACCENT, RED, GREEN,
            BLUE, GRADIENT, SIZE, OPACITY, ROUNDNESS, GLOW, BG_STYLE, DIM, BLUR, TITLE,
            LAYOUT, TILE_SIZE, CAT_COLORS, GROUPS, TEXT_SHADOW, ANIM_SPEED, OPEN_ANIM, BG_ANIM, PARTICLES))
         resetOne(s);
      TITLE.syncDraft();   // das Textfeld hat einen Entwurf – ohne dies bleibt der alte Name stehen
   }

      /**
       * Returns a new array one longer than the input, with "Vom Theme" at index 0 and the names
       * shifted by one. Three names give four entries, and an empty array gives just ["Vom
       * Theme"].
       */
      private static String[] withTheme(String[] names) {
         // The array is new, so the input from MenuTheme.names() is left unchanged.
         String[] out = new String[names.length + 1];
         out[0] = "Vom Theme";
         System.arraycopy(names, 0, out, 1, names.length);
         return out;
      }

      /**
       * The type parameter captures the wildcard of a Setting<?>, so getDefault() and set() agree
       * on T. Calling s.set(s.getDefault()) on the wildcard type directly would not compile.
       */
      private static <T> void resetOne(Setting<T> s) {
         s.set(s.getDefault());
      }
}
