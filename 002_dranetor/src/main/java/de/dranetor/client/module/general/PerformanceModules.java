/*
 * Implements client-side rendering and frame-rate savings behind one master switch, FpsBoost.ON,
 * and publishes each feature's on/off state as static queries for other code. FpsBoost skips
 * drawing living entities, name tags and ground items by distance, and hides living entities that
 * sit behind blocks. It also caps particles, throttles frames while the window is inactive, lowers
 * the view distance during games, runs a 10-second frame benchmark, and saves and restores
 * graphics presets, including a one-click performance mode. Render-tick START runs the wall checks
 * that render events queued, client-tick END samples FPS and trims particles, and render-tick END
 * records benchmark frames and then throttles. All settings and caches are static and shared, and
 * backups are kept as delimited strings in hidden TextSettings.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.NativeFontWidths;
import de.dranetor.client.core.RenderWork;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.SceneOcclusion;
import de.dranetor.client.core.StartupStats;
import de.dranetor.client.core.WorldModelBuffers;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.SmoothFont;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.setting.SectionSetting;
import de.dranetor.client.setting.Setting;
import de.dranetor.client.setting.SliderSetting;
import de.dranetor.client.setting.TextSetting;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.EffectRenderer;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.Display;

/**
 * Static holder for FpsBoost and its gate queries. The private constructor keeps it from being
 * instantiated.
 */
public final class PerformanceModules {
    private PerformanceModules() {}

    /**
     * Every gate below ANDs the master switch ON with its own flag, so turning FpsBoost off
     * disables all of these features at once, whatever their individual settings.
     */
    public static boolean chunkPacing() { return FpsBoost.ON.on() && FpsBoost.CHUNK_PACING.on(); }

    public static boolean hudImageCache() { return FpsBoost.ON.on() && FpsBoost.HUD_CACHE.on(); }

    public static boolean shapeBatching() { return FpsBoost.ON.on() && FpsBoost.SHAPE_BATCH.on(); }

    public static boolean textLayoutCache() { return FpsBoost.ON.on() && FpsBoost.TEXT_LAYOUT_CACHE.on(); }

    public static boolean particleFrustumCulling() {
        return FpsBoost.ON.on() && FpsBoost.PARTICLE_FRUSTUM_CULLING.on();
    }

    public static boolean gpuOcclusion() { return FpsBoost.ON.on() && FpsBoost.GPU_OCCLUSION.on(); }

    public static boolean cosmeticBuffers() { return FpsBoost.ON.on() && FpsBoost.COSMETIC_BUFFERS.on(); }

    public static boolean blockModelBuffers() {
        return FpsBoost.ON.on() && FpsBoost.BLOCK_BUFFERS.on();
    }

    /**
     * Inverted gate: animated textures stay on whenever FpsBoost is off, and are suppressed only
     * when FpsBoost is on and ANIMATED_TEXTURES is false.
     */
    public static boolean animatedTextures() {
        return !FpsBoost.ON.on() || FpsBoost.ANIMATED_TEXTURES.on();
    }

    /**
     * Returned squared so callers can compare against squared distances without a square root.
     * With FpsBoost off the range is fixed at 64, giving 4096; with COSMETIC_RANGE at 24 it gives
     * 576.
     */
    public static double cosmeticRangeSquared() {
        double range = FpsBoost.ON.on() ? FpsBoost.COSMETIC_RANGE.value() : 64;
        return range * range;
    }

    /**
     * Tied to the hidden performance-mode flag rather than to a visible toggle, so it is active
     * only while setPerfMode(true) has run and ON is set.
     */
    public static boolean visibilityCache() {
        return FpsBoost.ON.on() && FpsBoost.PERF_ON.on();
    }

    // ── FPS BOOST ───────────────────────────────────────────────────────────────
    // Weit entfernte oder verdeckte Nebensachen nicht zeichnen, Partikel begrenzen,
    // Hintergrund-FPS drosseln und Grafik-Voreinstellungen sichern bzw. wiederherstellen.
    public static final class FpsBoost extends Module {
        /**
         * Hidden and bound to the module's enabled state in init, so switching the module on or
         * off flips every gate in this file.
         */
        static final BoolSetting   ON       = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
        static final SliderSetting STANDS   = new SliderSetting("stands", "Rüstungsständer bis", 8, 128, 8, 64);
        static final SliderSetting ITEMS    = new SliderSetting("items", "Items am Boden bis", 8, 128, 8, 48);
        static final SliderSetting MOBS     = new SliderSetting("mobs", "Kreaturen bis", 8, 128, 8, 64);
        static final SliderSetting TAGS     = new SliderSetting("tags", "Namensschilder bis", 8, 64, 4, 32);
        static final BoolSetting   BG_LIMIT = new BoolSetting("bgLimit", "FPS im Hintergrund begrenzen", true);
        static final BoolSetting   CHUNK_PACING = new BoolSetting("chunkPacing", "Chunk-Aufbau verteilen", true);
        static final BoolSetting   HUD_CACHE = new BoolSetting("hudImageCache", "HUD zwischenspeichern", true);
        static final BoolSetting   SHAPE_BATCH = new BoolSetting("shapeBatch", "Zeichenaufrufe bündeln", true);
        static final BoolSetting   TEXT_LAYOUT_CACHE = new BoolSetting(
                "textLayoutCache", "Wiederkehrende Texte schneller anzeigen", true);
        static final BoolSetting PARTICLE_FRUSTUM_CULLING = new BoolSetting(
                "particleFrustumCulling", "Partikel außerhalb des Bildes auslassen", true);
        static final BoolSetting GPU_OCCLUSION = new BoolSetting(
                "gpuOcclusion", "Verdeckte Objekte auf der GPU prüfen", false);
        static final BoolSetting COSMETIC_BUFFERS = new BoolSetting(
                "cosmeticBuffers", "Cosmetic-Modelle auf der GPU speichern", true);
        static final BoolSetting ANIMATED_TEXTURES = new BoolSetting(
                "animatedTextures", "Animierte Umgebungstexturen", true);
        static final BoolSetting BLOCK_BUFFERS = new BoolSetting(
                "blockModelBuffers", "GPU-Puffer für Block-Modelle", false);
        static final SliderSetting COSMETIC_RANGE = new SliderSetting(
                "cosmeticRange", "Andere Cosmetics bis", 16, 64, 8, 64);
        static final SliderSetting BG_FPS   = new SliderSetting("bgFps", "FPS im Hintergrund", 5, 60, 5, 15);
        /**
         * A value of 4000 or more means unbounded: the slider label shows it that way, and
         * onClientTick skips trimming entirely.
         */
        static final SliderSetting PARTICLES = new SliderSetting("particles", "Partikel höchstens", 200, 4000, 100, 1500);
        /**
         * Holds benchmark results as "avg;low;epochMillis" entries joined by '|', newest first.
         * benchFrame keeps at most two entries.
         */
        static final TextSetting   BENCH     = (TextSetting) new TextSetting("bench", "Leistungstests", "").maxLength(200).hidden();
        /**
         * Holds the graphics values saved by applyPreset as "key=value;..." pairs. An empty string
         * means there is nothing to restore, which also hides the restore button.
         */
        static final TextSetting   BACKUP   = (TextSetting) new TextSetting("backup", "Sicherung", "").maxLength(400).hidden();
        static final BoolSetting   WALLS    = new BoolSetting("walls", "Hinter Wänden ausblenden", true);
        static final BoolSetting   DYN      = new BoolSetting("dynView", "Dynamische Sichtweite", false);
        static final SliderSetting DYN_TARGET = new SliderSetting("dynTarget", "Ziel-FPS", 30, 480, 6, 60);
        static final SliderSetting DYN_MIN    = new SliderSetting("dynMin", "Sichtweite mindestens", 4, 12, 1, 6);
        /**
         * Holds the view distance from before the first dynamic reduction. Empty means no
         * reduction is pending; dynamicView uses it both as a flag and as the value to restore.
         */
        static final TextSetting   DYN_ORIG = (TextSetting) new TextSetting("dynOrig", "Sichtweite vorher", "").maxLength(4).hidden();
        // Performance-Modus
        static final BoolSetting   PERF_ON     = (BoolSetting) new BoolSetting("perfMode", "Performance-Modus", false).hidden();
        static final BoolSetting   WATCH       = new BoolSetting("perfWatch", "Leistungs-Wächter", true);
        /**
         * Holds the format "rd=<field_151451_c>|<profileSnapshot of the Maximal preset>", written
         * when performance mode turns on and cleared when it turns off.
         */
        static final TextSetting   PERF_BACKUP = (TextSetting) new TextSetting("perfBackup", "Performance-Sicherung", "")
                .maxLength(600).hidden();
        /**
         * Nanosecond timestamp of the previous frame end. The background limiter computes how long
         * to sleep from it.
         */
        private long lastFrame; // Zeitpunkt des letzten Frames für die Hintergrundbegrenzung

        public FpsBoost() { super("fpsboost", "FPS-Boost",
                "Mehr FPS: weit entfernte Nebensachen weglassen, Grafik optimieren", Category.LEISTUNG); }

        @Override public String icon() { return "gauge"; }

        /**
         * Stores the singleton for the static perf-mode code, describes the settings, declares the
         * presets, builds the settings list in display order, hooks the resource reload, and
         * registers the event handlers last.
         */
        @Override public void init() {
            instance = this;
            // Ties the module's enabled state to the hidden ON setting, so module toggles and
            // preset entries for ON act on the same value.
            bindEnabled(ON::get, ON::set);
            about("Mehr FPS, ohne dass du im Kampf etwas verpasst: Dinge weit weg oder hinter "
                    + "Wänden werden nicht gezeichnet. Spieler bleiben immer sichtbar.");

            WALLS.explain("basic", "Versteckte Kreaturen und Rüstungsständer hinter Blöcken nicht zeichnen.",
                    "Was du ohnehin nicht siehst, muss dein PC nicht zeichnen. Spieler und "
                            + "Hologramm-Texte bleiben immer sichtbar.",
                    "Fast immer an lassen – bringt FPS ohne sichtbaren Unterschied.", "LEISTUNG");
            PARTICLES.explain("basic", "Wie viele Partikel höchstens gleichzeitig zu sehen sind.",
                    "Bei vielen Explosionen verschwinden die ältesten Partikel zuerst – so ruckelt es nicht.",
                    "Bei schwachem PC 500–1000; unbegrenzt nur, wenn du genug FPS hast.", "LEISTUNG", "OPTIK");
            DYN.explain("basic", "Passt die Sichtweite in der Runde an deine FPS an.",
                    "Fallen die FPS unter das Ziel, sinkt die Sichtweite um 1 Chunk (höchstens alle 30 s); "
                            + "steigen sie, kommt sie zurück. Nach der Runde gilt wieder deine Einstellung.",
                    "Sinnvoll auf schwächeren PCs, wenn es in großen Kämpfen ruckelt.", "LEISTUNG");

            STANDS.explain("beh", "Rüstungsständer weiter weg werden nicht gezeichnet.",
                    "Hologramme und NPCs verschwinden ab dieser Entfernung. Achtung: Auch die "
                            + "Generator-Timer sind Rüstungsständer.",
                    "Im Spiel 64 Blöcke, damit du die Generator-Timer siehst; in vollen Lobbys bringen 32 spürbar FPS.",
                    "LEISTUNG");
            ITEMS.explain("beh", "Items am Boden weiter weg werden nicht gezeichnet.",
                    "Fallengelassene Items verschwinden ab dieser Entfernung aus dem Bild – aufheben "
                            + "kannst du sie trotzdem.",
                    "Nach großen Kämpfen liegt viel herum; 32–48 Blöcke sind ein guter Wert.", "LEISTUNG");
            MOBS.explain("beh", "Kreaturen weiter weg werden nicht gezeichnet.",
                    "Tiere, Golems und Silberfische verschwinden ab dieser Entfernung. Spieler werden "
                            + "nie ausgeblendet.",
                    "Kaum ein Nachteil im Spiel – 48 Blöcke reichen meistens.", "LEISTUNG");
            TAGS.explain("beh", "Schwebende Texte weiter weg werden ausgeblendet.",
                    "Texte über Händlern und Generatoren verschwinden ab dieser Entfernung. "
                            + "Spielernamen bleiben immer.",
                    "32 Blöcke reichen, um Generator- und Shop-Texte in deiner Nähe zu lesen.", "LEISTUNG");

            BG_LIMIT.explain("beh", "Weniger FPS, wenn Minecraft im Hintergrund ist.",
                    "Sobald du mit Alt+Tab wechselst, läuft das Spiel langsamer – das schont PC und Akku.",
                    "An lassen, außer du streamst und brauchst das Spiel auch im Hintergrund flüssig.",
                    "LEISTUNG", "KOMFORT");
            BG_FPS.requires(BG_LIMIT).explain("beh", "Bilder pro Sekunde, solange das Spiel im Hintergrund ist.",
                    "So oft zeichnet Minecraft das Bild, während ein anderes Fenster vorne ist.",
                    "15 FPS reichen; beim Streamen besser 30 oder mehr.", "LEISTUNG");

            DYN_TARGET.requires(DYN).explain("adv", "Unter diesen FPS wird die Sichtweite gesenkt.",
                    "Fallen die FPS unter diesen Wert, wird die Sichtweite Schritt für Schritt kleiner.",
                    "Etwas unter deiner Bildwiederholrate wählen, z. B. 60 bei einem 60-Hz-Monitor.", "LEISTUNG");
            DYN_MIN.requires(DYN).explain("adv", "So klein wird die Sichtweite höchstens.",
                    "Darunter sinkt sie nie, damit du Gegner auf der Brücke noch siehst.",
                    "6 Chunks reichen für Bed Wars, darunter wird es knapp.", "LEISTUNG", "KAMPF");

            // Presets are listed as setting/value pairs. maximal() finds "Maximal" by its exact
            // name, so renaming it breaks performance mode, which then reports itself as already
            // on or off.
            preset("Ausgewogen", "Mehr FPS, Optik bleibt fast gleich",
                    WALLS, true, PARTICLES, 1500.0, DYN, false,
                    STANDS, 64.0, ITEMS, 48.0, MOBS, 64.0, TAGS, 32.0,
                    COSMETIC_RANGE, 64.0, ANIMATED_TEXTURES, true);
            preset("Maximal", "Alles für die höchste Bildrate",
                    WALLS, true, PARTICLES, 500.0, DYN, true,
                    STANDS, 32.0, ITEMS, 24.0, MOBS, 32.0, TAGS, 16.0,
                    ON, true, CHUNK_PACING, true, HUD_CACHE, true,
                    SHAPE_BATCH, true, TEXT_LAYOUT_CACHE, true,
                    PARTICLE_FRUSTUM_CULLING, true, GPU_OCCLUSION, true,
                    COSMETIC_BUFFERS, true, COSMETIC_RANGE, 24.0,
                    ANIMATED_TEXTURES, false);
            preset("Schön", "Volle Optik, nur Unsichtbares sparen",
                    WALLS, true, PARTICLES, 4000.0, DYN, false,
                    STANDS, 128.0, ITEMS, 128.0, MOBS, 128.0, TAGS, 64.0,
                    COSMETIC_RANGE, 64.0, ANIMATED_TEXTURES, true);

            add(new SectionSetting("secFar", "Entfernte Objekte weglassen"));
            // The distance sliders share dist(), which rounds the value and appends the block
            // unit.
            add(STANDS.format(FpsBoost::dist).desc(
                    "Rüstungsständer (Hologramme, NPCs) weiter weg nicht zeichnen", "Achtung: auch Generator-Timer"));
            add(ITEMS.format(FpsBoost::dist).desc("Fallengelassene Items weiter weg nicht zeichnen"));
            add(MOBS.format(FpsBoost::dist).desc("Mobs weiter weg nicht zeichnen (nie Spieler)"));
            add(TAGS.format(FpsBoost::dist).desc("Hologramm-Texte weiter weg ausblenden (nie Spielernamen)"));
            // Values of 4000 and above are shown as unbounded, matching the check in onClientTick
            // that skips trimming.
            add(PARTICLES.format(v -> v >= 4000 ? "unbegrenzt" : Math.round(v) + "")
                    .desc("Bei vielen Explosionen und Effekten verschwinden die ältesten Partikel zuerst – kein Ruckeln"));
            add(WALLS.desc("Kreaturen, Händler und Rüstungsständer hinter Blöcken nicht zeichnen",
                    "Nie Spieler, nie Hologramm-Texte (Generator-Timer bleiben)"));
            add(new SectionSetting("secDyn", "Dynamische Sichtweite"));
            add(DYN.desc("In der Runde: fallen die FPS unter das Ziel, sinkt die Sichtweite um 1 (höchstens alle 30 s),",
                    "steigen sie wieder, kommt sie zurück. Nach der Runde gilt wieder deine Einstellung."));
            add(DYN_TARGET.format(v -> Math.round(v) + " FPS").visibleIf(DYN::on).sub());
            add(DYN_MIN.format(v -> Math.round(v) + " Chunks").visibleIf(DYN::on).sub());
            add(DYN_ORIG); // Backup
            add(new SectionSetting("secStart", "Startzeit"));
            add(new InfoSetting("startInfo", "Letzte Starts", FpsBoost::startInfo).boxed());

            add(new SectionSetting("secBench", "Leistungstest"));
            add(new InfoSetting("benchInfo", "Ergebnis", FpsBoost::benchInfo).boxed());
            add(new ButtonSetting("bench", "Leistungstest starten (10 s)", FpsBoost::startBench)
                    .desc("Misst 10 Sekunden lang: Ø FPS und die schlechtesten 1 %. Vorher und nachher testen (z.B. vor und nach der",
                            "Voreinstellung) – der Unterschied steht hier. Am besten in einer Runde oder im Simulator."));
            add(BENCH);

            add(new SectionSetting("secBg", "Hintergrund"));
            add(BG_LIMIT.desc("Im Hintergrund (Alt+Tab) langsamer laufen – schont PC und Akku"));
            add(CHUNK_PACING.desc("Verteilt den Aufbau der sichtbaren Welt für gleichmäßigere Bilder"));
            add(HUD_CACHE.desc("Verwendet die fertige HUD-Anzeige zwischen Aktualisierungen wieder"));
            add(SHAPE_BATCH.desc("Zeichnet zusammengehörige Flächen gemeinsam"));
            add(TEXT_LAYOUT_CACHE.desc(
                    "Verwendet unveränderte Textabstände und Zeichenpositionen wieder; Farben bleiben aktuell."));
            add(PARTICLE_FRUSTUM_CULLING.desc(
                    "Lässt Partikel außerhalb des Sichtfelds aus; Bewegung und Lebensdauer laufen weiter.",
                    "Pausiert die Sichtprüfung automatisch, wenn kaum Partikel ausgeblendet werden."));
            add(GPU_OCCLUSION.desc(
                    "Spart vollständig verdeckte Truhen, Boden-Items und unbenannte Rüstungsständer.",
                    "Spieler, Namen und unbekannte Modelle bleiben sichtbar; bei Kamerabewegung wird neu geprüft."));
            add(COSMETIC_BUFFERS.desc(
                    "Speichert unveränderte 3D-Cosmetics auf der Grafikkarte; Animationen bleiben flüssig."));
            add(BLOCK_BUFFERS.desc(
                    "Alternative GPU-Puffer für Truhen- und Schädel-Modelle.",
                    "Optional: Ob dies schneller ist als die normalen Modellpuffer, hängt von der Grafikkarte ab."));
            add(ANIMATED_TEXTURES.desc(
                    "Wasser, Lava und animierte Pack-Texturen bewegen. Ausschalten spart Textur-Aktualisierungen.",
                    "Kompass, Uhr und besondere Texturen anderer Mods werden weiterhin aktualisiert."));
            add(COSMETIC_RANGE.format(FpsBoost::dist).desc(
                    "Nur zusätzliche Cosmetics anderer Spieler begrenzen.",
                    "Spieler, Rüstung, gehaltene Items und Namen bleiben unverändert sichtbar."));
            add(BG_FPS.visibleIf(BG_LIMIT::on).sub());

            add(new SectionSetting("secPreset", "Grafik-Voreinstellung"));
            add(new InfoSetting("current", "Aktuell", FpsBoost::currentInfo).boxed());
            add(new ButtonSetting("apply", "Optimale FPS-Einstellungen anwenden", FpsBoost::applyPreset)
                    .confirm().desc("Schnelle Grafik, keine Wolken/Schatten, weniger Partikel u.a.",
                            "Sichtweite bleibt"));
            // Visible only while BACKUP holds data, that is, between applyPreset and restore.
            add(new ButtonSetting("restore", "Vorherige Einstellungen zurückholen", FpsBoost::restore)
                    .visibleIf(() -> BACKUP.get() != null && !BACKUP.get().isEmpty()));
            add(BACKUP); // versteckt, enthält das Backup

            add(new SectionSetting("secPerf", "Performance-Modus"));
            // The status lines are computed each time they are shown, so they follow PERF_ON
            // without any explicit refresh.
            add(new InfoSetting("perfInfo", "Status", () -> PERF_ON.get()
                    ? Arrays.asList(
                            Lang.tr("§gAN §7– schnelle Grafik, Profil \"Maximal\", Sichtweite höchstens 8", "§gON §7– fast graphics, Maximum profile, up to 8 chunks"),
                            Lang.tr("§7Bild-Effekte pausiert; beim Ausschalten kommen sie zurück.", "§7Image effects are paused and return when this mode is turned off."))
                    : Arrays.asList("§7Aus – ein Klick für mehr FPS auf schwachen PCs")).boxed());
            add(new ButtonSetting("perfToggle", "Performance-Modus ein/aus", FpsBoost::togglePerfMode)
                    .desc("Schnelle Grafik, Profil \"Maximal\", Sichtweite höchstens 8; Bild-Effekte pausieren.",
                            "Beim Ausschalten kommen vorherige Werte und Bild-Effekte zurück. Auch: /client leistung"));
            add(WATCH.desc("Misst in Runden FPS, Ping und Speicher und gibt einmal pro Start einen Tipp, wenn etwas auffällt",
                    "Bericht jederzeit: /client leistung bericht"));
            // versteckter Zustand und Sicherung des Performance-Modus
            add(PERF_ON); add(PERF_BACKUP);

            // Resolves to null when no Minecraft instance exists yet. The instanceof check then
            // fails and no listener is registered.
            IResourceManager resources = Minecraft.func_71410_x() == null
                    ? null : Minecraft.func_71410_x().func_110442_L();
            if (resources instanceof IReloadableResourceManager) {
                ((IReloadableResourceManager) resources).func_110542_a(manager -> {
                    CosmeticBuffers.clear();
                    WorldModelBuffers.clear();
                    SceneOcclusion.invalidate();
                    NativeFontWidths.clear();
                    SmoothFont.clearLayoutCaches();
                });
            }
            // Registered last so the handlers start only after all settings and presets exist.
            SafeEvents.register(this);
        }

        /**
         * Display formatter for the distance sliders. For example, 48.0 becomes "48 Blöcke".
         */
        private static String dist(double v) { return Math.round(v) + " Blöcke"; }
        /**
         * Squared length of the vector from the origin. Render events pass camera-relative
         * coordinates, so this equals the squared distance to the viewer.
         */
        private static double distSq(double x, double y, double z) { return x * x + y * y + z * z; }

        /**
         * Returns -1 for players, which the callers treat as "no limit", so players are never
         * hidden by distance or walls. Armor stands use STANDS and every other living entity uses
         * MOBS.
         */
        private static double limitFor(Entity e) {
            if (e instanceof EntityPlayer) return -1;
            return e instanceof EntityArmorStand ? STANDS.value() : MOBS.value();
        }

        /**
         * Runs at highest priority so a cancellation happens before other listeners do work for an
         * entity that will not be drawn.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onRenderLiving(RenderLivingEvent.Pre<?> event) {
            if (!ON.on() || event.entity == null) return;
            double lim = limitFor(event.entity);
            // Compares squared values. With MOBS at 64, lim² is 4096, so a mob at offset (50, 0,
            // 50) has 5000 > 4096 and is skipped.
            if (lim > 0 && distSq(event.x, event.y, event.z) > lim * lim) {
                event.setCanceled(true);
                return;
            }
            // Reached only for entities within range. hidden() never raycasts here; it reads the
            // cache or queues a check, so one frame costs no extra ray work.
            if (lim > 0 && WALLS.on() && hidden(event.entity)) event.setCanceled(true);
        }

        // Hinter-Wänden-Ausblendung: Die Sichtprüfung per Raycast läuft zu Beginn jedes Renderframes
        // auf dem Client-Thread mit begrenztem Budget. RenderLivingEvent fragt nur den Cache ab.
        private static final Map<Entity, Visibility> SEEN = new IdentityHashMap<>(256);
        /**
         * Records insertion order for the entries in SEEN, so the oldest entry is evicted once
         * 4096 entries exist.
         */
        private static final ArrayDeque<Visibility> CACHE_ORDER = new ArrayDeque<>();
        /**
         * FIFO of entries that need a raycast. The queued flag on each entry keeps it from being
         * enqueued twice.
         */
        private static final ArrayDeque<Visibility> PENDING = new ArrayDeque<>();
        /**
         * Shared per-frame budget. It is reset at every render-tick START before the queue is
         * drained.
         */
        private static final OcclusionBudget WALL_BUDGET = new OcclusionBudget();
        /**
         * Last seen world and view entity. A change to either invalidates every cached result.
         */
        private static Object seenWorld;
        private static Entity seenView;
        /**
         * Counts blocked results, not distinct entities, so one entity rechecked several times
         * adds several times.
         */
        static int wallCulled;
        /**
         * Cached raycast outcome for one entity, together with the eye and entity positions at
         * check time, so fresh() can tell when it is outdated.
         */
        private static final class Visibility {
            final Entity entity;
            long checkedAt;
            double viewX, viewY, viewZ;
            double x, y, z;
            boolean blocked;
            boolean queued;

            Visibility(Entity entity) { this.entity = entity; }

            /**
             * Valid only if a check has completed (checkedAt != 0), it is younger than 250 ms, and
             * neither the eye nor the entity has moved 0.5 blocks or more, since the squared limit
             * is 0.25.
             */
            boolean fresh(Entity view, long now) {
                return checkedAt != 0 && now - checkedAt < 250_000_000L
                        && distanceSq(view.field_70165_t - viewX,
                                view.field_70163_u + view.func_70047_e() - viewY,
                                view.field_70161_v - viewZ) < 0.25
                        && distanceSq(entity.field_70165_t - x, entity.field_70163_u - y, entity.field_70161_v - z) < 0.25;
            }
        }

        /**
         * Begrenzt die frisch ausgefuehrten Sichtpruefungen streng auf feste Anzahl und Zeit pro
         * Frame. Fehlt eine Bewertung, bleibt das Wesen sichtbar, bis sie die Warteschlange innerhalb
         * des Budgets verlassen hat.
         */
        static final class OcclusionBudget {
            /**
             * Number of checks granted in the current frame and the nanoTime of the first one.
             */
            private int checks;
            private long startedAt;

            void reset() { checks = 0; startedAt = 0L; }

            /**
             * Grants at most 64 checks per frame, and stops early once 0.5 ms (500,000 ns) have
             * passed since the first grant. The first call always succeeds because the time test
             * needs checks > 0.
             */
            boolean acquire(long now) {
                if (checks >= 64 | (checks > 0 && now - startedAt >= 500_000L)) return false;
                if (checks++ == 0) startedAt = now;
                return true;
            }
        }

        private static double distanceSq(double x, double y, double z) { return x * x + y * y + z * z; }

        /**
         * Exempts players, and armor stands for which both func_145818_k_ and func_174833_aM
         * return true. Otherwise returns the cached result or schedules a check, and reports
         * visible until that check has run.
         */
        static boolean hidden(Entity e) {
            if (e instanceof EntityPlayer || (e instanceof EntityArmorStand
                    && e.func_145818_k_() && e.func_174833_aM())) return false;
            Minecraft mc = Minecraft.func_71410_x();
            Entity view = mc.func_175606_aa();
            // Entities for which func_70068_e(view) is below 16.0 are never hidden, as is the case
            // when there is no view entity.
            if (view == null || e.func_70068_e(view) < 16.0) return false;
            Visibility s = SEEN.get(e);
            // A fresh result is returned directly. A stale one falls through and is requeued, but
            // the entity stays visible in the meantime even if it was blocked before.
            if (s != null && s.fresh(view, System.nanoTime())) return s.blocked;
            if (s == null) {
                // Evicts the oldest entry when the cache is full. A copy still sitting in PENDING
                // is skipped later, because SEEN no longer maps its entity to it.
                if (SEEN.size() >= 4096) SEEN.remove(CACHE_ORDER.removeFirst().entity);
                s = new Visibility(e);
                SEEN.put(e, s);
                CACHE_ORDER.addLast(s);
            }
            // PENDING is capped at 4096 as well. Entities beyond that stay visible and are offered
            // again on their next render.
            if (!s.queued && PENDING.size() < 4096) {
                s.queued = true;
                PENDING.addLast(s);
            }
            return false; // bis zur Prüfung sichtbar lassen
        }

        /** Wird zu Beginn des Renderframes im Client-Thread ausgefuehrt. */
        private static void refreshVisibility(Minecraft mc) {
            // Clearing when the world or view changes, or when the feature is off, keeps results
            // from being measured against the wrong eye. Turning WALLS off therefore discards the
            // whole cache every frame.
            Entity view = mc.func_175606_aa();
            if (mc.field_71441_e != seenWorld || view != seenView || !ON.on() || !WALLS.on()) {
                seenWorld = mc.field_71441_e;
                seenView = view;
                SEEN.clear();
                CACHE_ORDER.clear();
                PENDING.clear();
            }
            // Resetting the budget here makes the 64-check and 0.5 ms limits apply per frame.
            WALL_BUDGET.reset();
            if (mc.field_71441_e == null || view == null) return;

            Vec3 eye = null;
            // The budget is asked once per entry, including entries that are then skipped as
            // stale, so skipped entries also use up checks.
            while (!PENDING.isEmpty() && WALL_BUDGET.acquire(System.nanoTime())) {
                Visibility s = PENDING.removeFirst();
                s.queued = false;
                Entity e = s.entity;
                // Skips dead entities, entities from another world, and entries superseded after
                // eviction. Their queued flag was already cleared, so a later render can queue
                // them again.
                if (e.field_70128_L || e.field_70170_p != mc.field_71441_e || SEEN.get(e) != s) continue;
                // The eye position is built once, on the first real check, and shared by the rest
                // of the frame.
                if (eye == null) eye = new Vec3(view.field_70165_t, view.field_70163_u + view.func_70047_e(), view.field_70161_v);
                // Mitte und Oberkante prüfen; verdeckt gilt nur, wenn beide Sichtpunkte blockiert sind.
                s.blocked = blockedTo(mc, eye, e.field_70165_t, e.field_70163_u + e.field_70131_O * 0.5, e.field_70161_v)
                        && blockedTo(mc, eye, e.field_70165_t, e.field_70163_u + e.field_70131_O + 0.1, e.field_70161_v);
                // Stores the check time and the eye and entity positions that fresh() compares
                // against. The timestamp is taken after the rays, so the 250 ms window starts once
                // the result exists.
                s.checkedAt = System.nanoTime();
                s.viewX = eye.field_72450_a;
                s.viewY = eye.field_72448_b;
                s.viewZ = eye.field_72449_c;
                s.x = e.field_70165_t;
                s.y = e.field_70163_u;
                s.z = e.field_70161_v;
                if (s.blocked) wallCulled++;
            }
        }

        private static boolean blockedTo(Minecraft mc, Vec3 eye, double x, double y, double z) {
            MovingObjectPosition hit = mc.field_71441_e.func_147447_a(eye, new Vec3(x, y, z),
                    false, true, false);
            // A hit counts as blocking only when the ray stops at a block. A miss or any other hit
            // type leaves the point visible.
            return hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK;
        }

        /** Anzahl der als verdeckt erkannten Prüfungen seit Start; wird nicht zurückgesetzt. */
        public static int debugWallCulled() { return wallCulled; }

        // FPS-Mittel ueber die letzten Sekunden; nur in der Runde relevant
        private static final int[] FPS = new int[6];
        /**
         * Write index into the FPS ring buffer and number of valid samples, capped at its length
         * of 6. lastSample paces the sampling and lastChange enforces the cooldowns.
         */
        private static int fpsIdx, fpsCount;
        private static long lastSample, lastChange;
        // Partikel-Listen des EffectRenderer, per Reflection gelesen
        private static Field fxLayers;
        /**
         * nanoTime when the benchmark started; 0 means no benchmark is running.
         */
        private static long benchStart;

        /**
         * Called every client-tick END. Samples FPS once per second during games, lowers or raises
         * field_151451_c by one step, and outside games or when disabled restores the value saved
         * in DYN_ORIG.
         */
        private static void dynamicView(Minecraft mc) {
            GameSettings gs = mc.field_71474_y;
            String orig = DYN_ORIG.get().trim();
            boolean game = mc.field_71441_e != null && Bedwars.inGame(mc); // Partien nur im Kampf
            if (DYN.on() && ON.on() && game) {
                long now = System.currentTimeMillis();
                // Samples are taken at most once per second, so six samples cover about six
                // seconds.
                if (now - lastSample < 1000) return; // ein Puffereintrag je Sekunde.
                lastSample = now;
                FPS[fpsIdx] = Minecraft.func_175610_ah();
                fpsIdx = (fpsIdx + 1) % FPS.length;
                fpsCount = Math.min(FPS.length, fpsCount + 1);
                // No decision is made until all six slots hold samples. Setting fpsCount to 0
                // after each change forces six fresh seconds before the next decision.
                if (fpsCount < FPS.length) return;
                int avg = 0; for (int f : FPS) avg += f; avg /= FPS.length;
                int target = (int) DYN_TARGET.value();
                // With a target of 60, an average below 54 lowers field_151451_c, provided it
                // stays above DYN_MIN and 30 s have passed. An average above 84 raises it, and
                // only after 45 s.
                if (avg < target * 0.9 && gs.field_151451_c > DYN_MIN.value()
                        && now - lastChange > 30_000) {
                    // Only the first reduction saves the original value, so repeated steps still
                    // return to the player's own setting.
                    if (orig.isEmpty()) DYN_ORIG.set(String.valueOf(gs.field_151451_c));
                    gs.field_151451_c--;
                    lastChange = now;
                    fpsCount = 0;
                    BwLog.LOG.info("Dynamische Sichtweite: " + avg
                            + " FPS -> " + gs.field_151451_c + " Chunks");
                } else if (!orig.isEmpty() && avg > target * 1.4 && now - lastChange > 45_000) {
                    // Steps back up one unit at a time. DYN_ORIG is cleared once the saved value
                    // is reached, which ends the upward stepping.
                    int o = Integer.parseInt(orig);
                    if (gs.field_151451_c < o) { gs.field_151451_c++; lastChange = now; fpsCount = 0; }
                    if (gs.field_151451_c >= o) DYN_ORIG.set("");
                }
            } else if (!orig.isEmpty()) { // Runde vorbei: wieder die eigene Einstellung
                // Restores the value in one step when the game ends or the feature is turned off.
                // A malformed value is ignored, but DYN_ORIG is still cleared.
                try { gs.field_151451_c = Integer.parseInt(orig); } catch (NumberFormatException ignored) {}
                DYN_ORIG.set("");
                fpsCount = 0;
            }
        }

        /**
         * Builds the startup-time lines from StartupStats: the last start, the average of the
         * stored history when it has more than one entry, and up to three slowest entries.
         */
        private static List<String> startInfo() {
            List<String> out = new ArrayList<>();
            long[] last = StartupStats.last();
            long[] h = StartupStats.history();
            // A negative first value means no start has been measured yet.
            if (last[0] < 0) {
                out.add("§7Noch nicht gemessen – wird beim nächsten Start erfasst.");
                return out;
            }
            out.add("§7Bis zum Hauptmenü: §f" + String.format(Locale.GERMANY, "%.1f s", last[0] / 1000.0)
                    + (last[1] >= 0 ? " §8(davon Ascend " + last[1] + " ms)" : ""));
            // The average is taken over all stored starts. For example, a history of 20000 and
            // 22000 ms gives 21,0 s, formatted with the German decimal comma.
            if (h.length > 1) {
                long sum = 0; for (long v : h) sum += v;
                out.add("§7Schnitt der letzten " + h.length + " Starts: §f"
                        + String.format(Locale.GERMANY, "%.1f s", sum / 1000.0 / h.length));
            }
            List<Object[]> slow = StartupStats.slowest(3);
            if (!slow.isEmpty()) {
                StringBuilder b = new StringBuilder("§8Langsamste Module: ");
                for (Object[] s : slow) b.append(s[0]).append(' ').append(s[1]).append(" ms  ");
                out.add(b.toString());
            }
            out.add("§8Der größte Teil ist Minecraft selbst (Texturen, Sounds).");
            return out;
        }

        /**
         * Cancels name labels of non-player entities beyond TAGS, using the same squared
         * comparison as onRenderLiving. Player names are never touched.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onRenderName(RenderLivingEvent.Specials.Pre<?> event) {
            if (!ON.on() || event.entity == null || event.entity instanceof EntityPlayer) return;
            double lim = TAGS.value();
            if (distSq(event.x, event.y, event.z) > lim * lim) event.setCanceled(true);
        }

        // Entfernungsgrenze für Boden-Items
        static boolean renderItemAt(double x, double y, double z) {
            // Used by item-rendering code outside this file. It always returns true while FpsBoost
            // is off, so items are then drawn at any distance.
            if (!ON.on()) return true;
            double lim = ITEMS.value();
            return distSq(x, y, z) <= lim * lim;
        }

        /**
         * dynamicView runs at END before the ON check, so it can also restore the view distance
         * after FpsBoost is switched off. Particle trimming runs only when ON is set and PARTICLES
         * is below 4000.
         */
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.func_71410_x();
            if (event.phase == TickEvent.Phase.END) dynamicView(mc);
            if (event.phase != TickEvent.Phase.END || !ON.on() || PARTICLES.value() >= 4000
                    || mc.field_71452_i == null) return;
            try {
                // The field is looked up once and cached. Both a runtime name and a readable name
                // are tried.
                if (fxLayers == null) fxLayers = ReflectionHelper.findField(EffectRenderer.class,
                        "field_78876_b", "fxLayers");
                List<?>[][] layers = (List<?>[][]) fxLayers.get(mc.field_71452_i);
                int total = 0;
                for (List<?>[] l : layers) for (List<?> x : l) total += x.size();
                int max = (int) PARTICLES.value();
                if (total <= max) return;
                // Trims every list by the same ratio. For example, 3000 particles with a cap of
                // 1500 give keep = 0.5, so a list of 101 keeps floor(50.5) = 50 and loses its
                // first 51 entries.
                double keep = (double) max / total; // aus jeder Liste anteilig die ältesten entfernen
                for (List<?>[] l : layers) for (List<?> x : l) {
                    int remove = x.size() - (int) Math.floor(x.size() * keep);
                    if (remove > 0) x.subList(0, Math.min(remove, x.size())).clear();
                }
            } catch (Throwable t) {
                BwLog.LOG.warn("Partikel-Grenze aus: " + t);
                // Any failure turns the cap off by setting it to 4000, so the error is logged once
                // instead of every tick.
                PARTICLES.set(4000.0); // kaputte Feldnamen nerven nicht jeden Tick
            }
        }

        /**
         * nanoTime stamps of frames recorded during the running benchmark.
         */
        private static final List<Long> FRAMES = new ArrayList<>();
        /**
         * Set in init. setPerfMode needs it to find the Maximal preset and treats null as
         * unavailable.
         */
        private static FpsBoost instance;

        /**
         * Starts a benchmark if asked, then returns the stored results and the current info lines
         * as a single string.
         */
        public static String debugBench(boolean start) {
            if (start) startBench();
            return BENCH.get() + " | " + String.join(" / ", benchInfo());
        }


        /**
         * Restarts the measurement. Setting benchStart non-zero makes benchFrame record every
         * following render tick.
         */
        private static void startBench() {
            FRAMES.clear();
            benchStart = System.nanoTime();
            chat("§7Leistungstest läuft 10 Sekunden – spiel ganz normal weiter …");
        }

        /**
         * Messages are sent only while field_71439_g exists, and are silently dropped otherwise.
         */
        private static void chat(String s) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component("§8» §g" + Lang.t("FPS-Boost") + " §8» " + Lang.t(s)));
        }

        /**
         * Called at every render-tick END. It records frames until 10 s have passed, then computes
         * the average FPS and the 1 % low, stores them and reports them.
         */
        private static void benchFrame(long now) { // aus dem RenderTickEvent
            if (benchStart == 0) return;
            // Records a frame only once nanoTime has moved past the start, after which every frame
            // is recorded.
            if (!FRAMES.isEmpty() || now - benchStart > 0) FRAMES.add(now);
            if (now - benchStart < 10_000_000_000L) return;
            benchStart = 0;
            // Fewer than 20 frames in 10 s are too few to evaluate, so the run is dropped without
            // a result.
            if (FRAMES.size() < 20) return;
            List<Long> d = new ArrayList<>(); // Frame-Abstaende
            for (int i = 1; i < FRAMES.size(); i++) d.add(FRAMES.get(i) - FRAMES.get(i - 1));
            double secs = (FRAMES.get(FRAMES.size() - 1) - FRAMES.get(0)) / 1e9;
            // The average FPS is the number of intervals divided by the elapsed seconds. For
            // example, 1199 intervals over 9.99 s give 120.
            int avg = (int) Math.round(d.size() / secs);
            Collections.sort(d);
            // n is 1 % of the intervals and at least 1. With 1199 intervals n = 11; the 11 longest
            // are summed and low = 1e9 divided by their mean in nanoseconds.
            int n = Math.max(1, d.size() / 100); // schlechteste 1 %
            long slow = 0;
            for (int i = d.size() - n; i < d.size(); i++) slow += d.get(i);
            int low = (int) Math.round(1e9 / ((double) slow / n));
            // Splits the previous BENCH value so the new entry can be prepended.
            String[] old = BENCH.get().isEmpty() ? new String[0] : BENCH.get().split("\\|");
            String entry = avg + ";" + low + ";" + System.currentTimeMillis();
            // Keeps only the new entry and the one before it, which keeps the value within the
            // 200-character limit.
            BENCH.set(old.length == 0 ? entry : entry + "|" + old[0]);
            BENCH.syncDraft();
            ClientConfig.save();
            String cmp = "";
            if (old.length > 0) {
                String[] o = old[0].split(";");
                // Compares against the previous run's average, which is the first field of that
                // entry.
                int diff = avg - Integer.parseInt(o[0]);
                cmp = " §8(" + (diff >= 0 ? "§g+" : "§h") + diff + " §8gegenüber vorher)";
            }
            chat("§fØ " + avg + " FPS §8· §f1 %-Tief " + low + " FPS" + cmp);
        }

        /**
         * Shows the remaining seconds while a run is active. Otherwise it formats each stored
         * entry with its date and the difference between the two newest averages.
         */
        private static List<String> benchInfo() {
            if (benchStart != 0) return Arrays.asList("§eLäuft … "
                    + Math.max(0, 10 - (System.nanoTime() - benchStart) / 1_000_000_000L) + " s");
            if (BENCH.get().isEmpty()) return Arrays.asList("§7Noch kein Test");
            List<String> out = new ArrayList<>();
            String[] all = BENCH.get().split("\\|");
            // The date pattern has no year; the time comes from the epoch-millis field of each
            // entry.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM. HH:mm");
            for (int i = 0; i < all.length; i++) {
                String[] v = all[i].split(";");
                out.add((i == 0 ? "§fZuletzt: " : "§7Davor: ") + "Ø " + v[0] + " FPS · 1 %-Tief " + v[1]
                        + " FPS §8(" + df.format(new Date(Long.parseLong(v[2]))) + ")");
            }
            // A positive difference means the newest run was faster than the one before.
            if (all.length > 1) {
                int diff = Integer.parseInt(all[0].split(";")[0]) - Integer.parseInt(all[1].split(";")[0]);
                out.add((diff >= 0 ? "§g+" : "§h") + diff + " FPS §7gegenüber dem Test davor");
            }
            return out;
        }

        @SubscribeEvent
        public void onRenderTick(TickEvent.RenderTickEvent event) {
            // Per-frame preparation runs before any rendering, so the visibility checks are done
            // before RenderLivingEvent reads the cache.
            if (event.phase == TickEvent.Phase.START) {
                RenderWork.beginFrame();
                CosmeticBuffers.beginFrame();
                refreshVisibility(Minecraft.func_71410_x());
                return;
            }
            if (event.phase != TickEvent.Phase.END) return;
            long now = System.nanoTime();
            benchFrame(now); // messen vor der Drosselung, sonst bremsen wir uns selbst aus
            if (ON.on() && BG_LIMIT.on() && !Display.isActive()) {
                // The frame budget is one second divided by BG_FPS. At 15 FPS that is 66,666,666
                // ns, so after 10 ms of work the wait is about 56.67 ms.
                long frame = 1_000_000_000L / Math.max(1, (long) BG_FPS.value()), wait = frame - (now - lastFrame);
                if (wait > 0) {
                    // The sleep is split into milliseconds and leftover nanoseconds and capped at
                    // 250 ms. An interrupt restores the thread's flag instead of swallowing it.
                    try { Thread.sleep(Math.min(250, wait / 1_000_000L), (int) (wait % 1_000_000L)); }
                    catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                }
                now = System.nanoTime();
            }
            // Measured after sleeping, so the next frame's wait excludes the time already slept.
            lastFrame = now;
        }

        /**
         * Reads the current graphics settings and shows each as a colored label, with the same
         * fields that applyPreset and restore write.
         */
        private static List<String> currentInfo() {
            GameSettings g = Minecraft.func_71410_x().field_71474_y;
            // A frame limit at or above the value func_148267_f yields, the same value applyPreset
            // writes, is shown as unbounded.
            int limit = g.field_74350_i >= (int) GameSettings.Options.FRAMERATE_LIMIT.func_148267_f() ? -1 : g.field_74350_i;
            return Arrays.asList(
                    "§7Grafik: " + (g.field_74347_j ? "§eSchön" : "§gSchnell")
                            + "  §7Wolken: " + (g.field_74345_l == 0 ? "§gaus" : g.field_74345_l == 1 ? "§eschnell" : "§eschön")
                            + "  §7Weiches Licht: " + (g.field_74348_k == 0 ? "§gaus" : "§ean"),
                    "§7Schatten: " + (g.field_181151_V ? "§ean" : "§gaus")
                            + "  §7Partikel: " + (g.field_74362_aa == 0 ? "§ealle" : g.field_74362_aa == 1 ? "§gweniger" : "§gminimal")
                            + "  §7VBOs: " + (g.field_178881_t ? "§gan" : "§eaus"),
                    "§7VSync: " + (g.field_74352_v ? "§ean" : "§gaus")
                            + "  §7FPS-Limit: " + (limit < 0 ? "§gunbegrenzt" : "§e" + limit)
                            + "  §7Sichtweite: §f" + g.field_151451_c);
        }

        // ── Performance-Modus ──
        // Ein Klick für schwache PCs: schnelle Grafik, Profil "Maximal", Sichtweite höchstens 8.
        // Vorherige Werte werden gesichert und beim Ausschalten wiederhergestellt.
        public static boolean watchOn() { return WATCH.get(); }
        /**
         * Reads the hidden mode flag. It changes only through setPerfMode.
         */
        public static boolean perfModeActive() { return PERF_ON.get(); }

        /**
         * Serializes every setting named in the preset as "id=value" joined by ';'. profileRestore
         * parses this format.
         */
        private static String profileSnapshot(Module.Preset p) {
            StringBuilder b = new StringBuilder();
            for (Setting<?> st : p.values.keySet())
                b.append(b.length() > 0 ? ";" : "").append(st.id).append('=').append(st.get());
            return b.toString();
        }

        /**
         * Finds each saved id among the preset's settings and converts the text by the current
         * value's type: Boolean, a Double for any Number, otherwise the raw string. Entries
         * without '=' or with an empty id are skipped.
         */
        private static void profileRestore(Module.Preset p, String snap) {
            for (String part : snap.split(";")) {
                int i = part.indexOf('=');
                if (i <= 0) continue;
                String id = part.substring(0, i), val = part.substring(i + 1);
                for (Setting<?> st : p.values.keySet()) if (st.id.equals(id)) {
                    Object cur = st.get(), v = cur instanceof Boolean ? Boolean.valueOf(val)
                            : cur instanceof Number ? Double.valueOf(val) : val;
                    setRaw(st, v);
                }
            }
        }

        /**
         * Raw cast so a converted value can be passed to a setting of unknown generic type.
         */
        @SuppressWarnings("unchecked")
        private static void setRaw(Setting<?> st, Object v) { ((Setting) st).set(v); }

        /**
         * Looks up the preset by its exact name from init and returns null if it is not found.
         */
        private static Module.Preset maximal(FpsBoost m) {
            for (Module.Preset p : m.presets()) if (p.name.equals("Maximal")) return p;
            return null;
        }

        /** On/Off-Taste des Modus: toggelt zwischen den gesicherten Werten. */
        public static void togglePerfMode() { setPerfMode(!PERF_ON.get()); }

        /** Schaltet den Modus an (true) oder aus (false) und versorgt Rueckmeldung/Persistenz. */
        public static void setPerfMode(boolean on) {
            // Rejects calls that do not change the state, and calls without the Maximal preset,
            // with a chat notice and no side effects.
            Minecraft mc = Minecraft.func_71410_x();
            Module.Preset max = instance == null ? null : maximal(instance);
            if (max == null || on == PERF_ON.get()) {
                chat(on ? "§7Performance-Modus ist schon an." : "§7Performance-Modus ist schon aus.");
                return;
            }
            if (on) {
                // Sichtweite und die bisherigen Werte der Profil-Einstellungen sichern
                PERF_BACKUP.set("rd=" + mc.field_71474_y.field_151451_c + "|" + profileSnapshot(max));
                // applyPreset runs first and saves graphics into BACKUP only if BACKUP is empty.
                // The Maximal preset is then applied on top.
                applyPreset();
                max.apply();
                // Caps field_151451_c at 8 without raising lower values. finish() then applies and
                // saves the options.
                if (mc.field_71474_y.field_151451_c > 8) mc.field_71474_y.field_151451_c = 8;
                finish(mc);
                PERF_ON.set(true);
                chat("§gPerformance-Modus an §7– Grafik schnell, Profil \"Maximal\", Sichtweite höchstens 8. Ausschalten: /client leistung aus");
            } else {
                String b = PERF_BACKUP.get() == null ? "" : PERF_BACKUP.get();
                int bar = b.indexOf('|');
                // Requires the "rd=" prefix and at least one digit before '|'. Otherwise only the
                // graphics restore below runs.
                if (b.startsWith("rd=") && bar > 3) {
                    try { mc.field_71474_y.field_151451_c = Integer.parseInt(b.substring(3, bar)); }
                    catch (NumberFormatException ignored) {}
                    profileRestore(max, b.substring(bar + 1));
                }
                // Restores the graphics only if a backup exists. restore() calls finish() itself,
                // so finish runs exactly once on either path.
                if (BACKUP.get() != null && !BACKUP.get().isEmpty()) restore();
                else finish(mc);
                PERF_ON.set(false);
                PERF_BACKUP.set("");
                chat("§7Performance-Modus aus – deine vorherigen Einstellungen sind zurück.");
            }
            // Syncs the cleared or new backup to the settings draft after either path.
            PERF_BACKUP.syncDraft();
        }

        /**
         * Saves the current graphics once, then switches to the fast values and applies them
         * through finish(). field_151451_c is left unchanged.
         */
        private static void applyPreset() {
            Minecraft mc = Minecraft.func_71410_x();
            GameSettings g = mc.field_71474_y;
            // Skipping the save when a backup exists keeps the very first values, so applying
            // twice cannot overwrite them with already-changed ones.
            if (BACKUP.get() == null || BACKUP.get().isEmpty()) { // erste Sicherung gewinnt, Doppelklick verwischt nichts
                BACKUP.set("fancy=" + g.field_74347_j + ";clouds=" + g.field_74345_l + ";ao=" + g.field_74348_k
                        + ";shadows=" + g.field_181151_V + ";particles=" + g.field_74362_aa + ";vbo=" + g.field_178881_t
                        + ";vsync=" + g.field_74352_v + ";limit=" + g.field_74350_i);
                BACKUP.syncDraft();
            }
            g.field_74347_j = false;             // schnelle Grafik
            g.field_74345_l = 0;                 // Wolken aus
            g.field_74348_k = 0;                 // kein weiches Licht
            g.field_181151_V = false;
            g.field_74362_aa = 1;                // weniger Partikel
            g.field_178881_t = true;
            g.field_74352_v = false;             // VSync aus
            // Writes the value that currentInfo displays as unbounded.
            g.field_74350_i = (int) GameSettings.Options.FRAMERATE_LIMIT.func_148267_f(); // "unbegrenzt"
            finish(mc);                          // Sichtweite bleibt
        }

        /**
         * Parses BACKUP back into a map, writes each field, clears the backup and applies the
         * result through finish().
         */
        private static void restore() {
            Minecraft mc = Minecraft.func_71410_x();
            GameSettings g = mc.field_71474_y;
            Map<String, String> v = new HashMap<>();
            for (String part : BACKUP.get().split(";")) {
                int i = part.indexOf('=');
                if (i > 0) v.put(part.substring(0, i), part.substring(i + 1));
            }
            // Assigns fields in a fixed order. A missing or malformed key stops at that field,
            // leaving the earlier fields restored and the later ones unchanged.
            try {
                g.field_74347_j = Boolean.parseBoolean(v.get("fancy"));
                g.field_74345_l = Integer.parseInt(v.get("clouds"));
                g.field_74348_k = Integer.parseInt(v.get("ao"));
                g.field_181151_V = Boolean.parseBoolean(v.get("shadows"));
                g.field_74362_aa = Integer.parseInt(v.get("particles"));
                g.field_178881_t = Boolean.parseBoolean(v.get("vbo"));
                g.field_74352_v = Boolean.parseBoolean(v.get("vsync"));
                g.field_74350_i = Integer.parseInt(v.get("limit"));
            } catch (RuntimeException e) {
                BwLog.LOG.warn("Grafik-Sicherung unvollständig: " + BACKUP.get());
            }
            // BACKUP is cleared even after a partial restore, which also hides the restore button.
            BACKUP.set("");
            BACKUP.syncDraft();
            finish(mc);
        }

        // VSync direkt setzen, Renderer neu laden und Optionen speichern
        private static void finish(Minecraft mc) {
            // Applies vsync to the display, reloads the renderer when it exists and saves the
            // options. Any failure is logged instead of propagated, so callers always complete
            // their own state updates.
            try {
                Display.setVSyncEnabled(mc.field_71474_y.field_74352_v);
                if (mc.field_71438_f != null) mc.field_71438_f.func_72712_a();
                mc.field_71474_y.func_74303_b();
            } catch (Throwable t) {
                BwLog.LOG.error("Grafik-Einstellungen konnten nicht übernommen werden", t);
            }
        }
    }

}
