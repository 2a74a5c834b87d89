/*
 * Shows what a Windows media session is playing in an HUD panel, feeds track and position to the
 * lyrics component, and sends play/pause, next and previous commands back. ensureRunning copies a
 * bundled PowerShell script to the temp folder and starts it. A daemon thread in read parses its
 * tab-prefixed output lines: state JSON goes through updateMedia, base64 covers go into a pending
 * slot, and error text goes into error. The client tick alone turns pending covers into textures,
 * drains key presses, shows toasts and stops the process when ON is off. Reader and tick share
 * volatile statics, and updateMedia drops lines from any process other than the current proc.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Music-Player: zeigt Song, Cover und Songtexte aus Musik-Apps unter Windows.
 *
 * <p>
 * Ein PowerShell-Skript liefert den Medienzustand zeilenweise, ein
 * Hintergrund-Thread liest ihn, der Tick übernimmt Cover und Tasten.
 */
public final class MusicPlayer extends Module {

    /** Tab für die Songtext-Einstellungen. */
    private static final String LYRICS_TAB = "Songtexte";

    /**
     * Hidden from the menu because init binds it to the module's enabled state, so toggling the
     * module reads and writes this flag; onTick, tickLyrics and Hud.shouldRender all check it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting COVER = new BoolSetting("cover", "Cover anzeigen", true);
    static final BoolSetting TOAST =
            new BoolSetting("toast", "Neuen Song kurz einblenden", true);
    static final BoolSetting HIDE_IDLE =
            new BoolSetting("hideIdle", "Ausblenden, wenn nichts läuft", true);

    /**
     * The three bindings start with key code 0 and live in the "Ascend" category, where the info
     * text tells players to assign them; onTick drains them each tick.
     */
    public static final KeyBinding KEY_TOGGLE =
            new KeyBinding("Musik: Play/Pause", 0, "Ascend");
    public static final KeyBinding KEY_NEXT =
            new KeyBinding("Musik: Nächster Song", 0, "Ascend");
    public static final KeyBinding KEY_PREV =
            new KeyBinding("Musik: Song davor", 0, "Ascend");

    // ── Zustand — das Skript schreibt, der Tick liest ──
    static volatile boolean has;
    /**
     * pos, dur and upd are milliseconds; upd is a wall-clock timestamp compared with
     * System.currentTimeMillis in position(), so the script must report it on the same epoch.
     */
    static volatile boolean playing;
    /** Technischer App-Name, z. B. Spotify.exe. */
    static volatile String app = "";
    static volatile String title = "";
    static volatile String artist = "";
    static volatile String album = "";
    /**
     * Compared with coverId so a cover only shows for its own track, and with toastedId so each
     * track is announced once.
     */
    static volatile String trackId = "";
    /**
     * Shown in the "now" info only while has is false; every accepted state line clears it again.
     */
    static volatile String error = "";
    static volatile long pos;
    static volatile long dur;
    static volatile long upd;
    /**
     * Time of the last accepted state line; 0 means none since the last stop, and tickLyrics
     * treats anything older than 10 s as stale.
     */
    static volatile long received;
    /**
     * Handoff slot from the reader thread to the tick; only the latest decoded cover is kept until
     * the tick takes it.
     */
    private static volatile java.awt.image.BufferedImage pendingCover;
    private static volatile String pendingCoverId = "";

    // ── Render-Seite, nur Tick ──
    private static String coverId = "";
    /**
     * Only touched on the client thread in onTick and Hud.render, which is why these fields are
     * not volatile.
     */
    private static net.minecraft.client.renderer.texture.DynamicTexture coverTex;
    private static net.minecraft.util.ResourceLocation cover;
    private static String toastedId = "";

    // ── Skriptprozess ──
    private static Process proc;
    private static java.io.Writer cmd;
    /**
     * Earliest time for the next start attempt; each attempt pushes it 15 s ahead, so a script
     * that keeps exiting is restarted at most every 15 s.
     */
    private static long nextStart;
    /**
     * Replaced only when title, artist, album or duration change, so the lyrics component gets the
     * same object for the whole song; null when nothing plays or after stop.
     */
    private static MusicLyrics.Track lyricTrack;
    private static MusicLyricsAi.Source lyricSource;
    private final MusicLyrics lyrics = new MusicLyrics();

    /** Test-Schalter: verhindert den Start des Skripts. */
    static boolean debugNoScript;

    @Override
    public java.lang.String icon() {
        return "star";
    }

    public MusicPlayer() {
        super(
                "music",
                "Music-Player",
                "Spotify, YouTube & Co. im Spiel: Song, Cover und Steuerung (Windows)",
                Category.ALLGEMEIN);
    }

    /** Deutscher oder englischer Text je nach Spracheinstellung. */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        // First info line picks, in order: a notice on other systems, the script error while no
        // media is known, a ▶ or ❚❚ line with title, optional artist and mapped app name, or an
        // idle hint; the second line always shows the key hint.
        add(
                new InfoSetting(
                                "now",
                                "Läuft gerade",
                                () ->
                                        java.util.Arrays.asList(
                                                !windows()
                                                        ? "§h"
                                                                + tr(
                                                                        "Nur unter Windows verfügbar.",
                                                                        "Windows only.")
                                                        : !error.isEmpty() && !has
                                                                ? "§h" + error
                                                                : has
                                                                        ? (playing
                                                                                        ? "§g▶ "
                                                                                        : "§e❚❚ ")
                                                                                + "§f"
                                                                                + title
                                                                                + (artist.isEmpty()
                                                                                        ? ""
                                                                                        : " §7– "
                                                                                                + artist)
                                                                                + " §8("
                                                                                + appName()
                                                                                + ")"
                                                                        : "§7"
                                                                                + tr(
                                                                                        "Gerade läuft keine Musik (Spotify, YouTube, Apple Music …).",
                                                                                        "No music playing right now (Spotify, YouTube, Apple Music …)."),
                                        "§8"
                                                + tr(
                                                        "Tasten für Play/Pause, Weiter und Zurück: Steuerung → Ascend.",
                                                        "Keys for play/pause, next and previous: Controls → Ascend.")))
                        .boxed());
        // Each button goes through send, which starts the script first if it is not running.
        add(new ButtonSetting("toggle", "Play / Pause", () -> send("toggle")));
        add(new ButtonSetting("next", "Nächster Song", () -> send("next")));
        add(new ButtonSetting("prev", "Song davor", () -> send("prev")));
        add(COVER.desc("Album-Cover links in der Anzeige"));
        add(TOAST.desc("Bei jedem neuen Song kurz Titel und Interpret oben einblenden"));
        add(HIDE_IDLE.desc("Anzeige verschwindet, wenn keine Musik-App etwas abspielt"));
        add(MusicLyrics.PLACEMENT.desc("Synchronisierte Songtexte im HUD oder über dem Horizont")
                .tab(LYRICS_TAB));
        // The sky style is only offered for placement indices 2 and 3; the other lyrics options
        // are hidden at index 0.
        add(
                MusicLyrics.SKY_STYLE
                        .desc(
                                "Wolken, Sterne, Mondlicht oder ein Bogen: Der helle Text"
                                        + " bleibt klar lesbar.")
                        .visibleIf(
                                () ->
                                        MusicLyrics.PLACEMENT.index() == 2
                                                || MusicLyrics.PLACEMENT.index() == 3)
                        .tab(LYRICS_TAB));
        add(
                MusicLyrics.KARAOKE
                        .desc(
                                "Betont Wörter im HUD und Himmel anhand der Zeilenzeiten."
                                        + " Wortzeiten werden näherungsweise verteilt.")
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0)
                        .tab(LYRICS_TAB));
        add(
                MusicLyrics.HANDWRITING
                        .desc(
                                "Handschrift für die Songtexte im HUD und Himmel. Menü und"
                                        + " andere Anzeigen bleiben bei ihrer Schrift.")
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0)
                        .tab(LYRICS_TAB));
        // Local recognition and the options below it also require MusicLyricsAi.supported(); the
        // browser capture option additionally needs LOCAL_AI to be on.
        add(
                MusicLyrics.LOCAL_AI
                        .desc(
                                "Erkennt fehlende Zeilen aus Musik-Apps und freigegebenen"
                                        + " Webplayern auf deinem PC.")
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0 && MusicLyricsAi.supported())
                        .tab(LYRICS_TAB));
        add(
                MusicLyrics.WEBPLAYER
                        .desc("Erfasst Ton aller Tabs des erkannten Browsers für die lokale KI.")
                        .visibleIf(
                                () ->
                                        MusicLyrics.PLACEMENT.index() != 0
                                                && MusicLyrics.LOCAL_AI.on()
                                                && MusicLyricsAi.supported())
                        .tab(LYRICS_TAB));
        // The install button disappears once the model is ready or while JarvisSetup.earsBusy()
        // reports work in progress, so it cannot be started twice from here.
        add(
                new ButtonSetting(
                                "lyricsModel",
                                "Whisper-Modell installieren",
                                JarvisSetup::downloadLyricsModel)
                        .desc(
                                "Einmaliger Download. Ein vorhandenes Whisper-Modell wird"
                                        + " weiterverwendet.")
                        .visibleIf(
                                () ->
                                        MusicLyrics.PLACEMENT.index() != 0
                                                && MusicLyrics.LOCAL_AI.on()
                                                && MusicLyricsAi.supported()
                                                && !JarvisSetup.lyricsModelReady()
                                                && !JarvisSetup.earsBusy())
                        .tab(LYRICS_TAB));
        add(
                MusicLyrics.ONLINE
                        .desc("Sendet Titel, Interpret, Album und Dauer an LRCLIB. Lokale Dateien haben Vorrang.")
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0)
                        .tab(LYRICS_TAB));
        add(
                MusicLyrics.OFFSET
                        .desc("Positive Werte zeigen die Zeile früher an")
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0)
                        .tab(LYRICS_TAB));
        add(
                new InfoSetting(
                                "lyricsStatus",
                                "Songtext-Quelle",
                                () ->
                                        java.util.Arrays.asList(
                                                lyrics.status(),
                                                tr(
                                                        "Lokal: config/ascend/lyrics/Interpret - Titel.lrc",
                                                        "Local: config/ascend/lyrics/Artist - Title.lrc")))
                        .visibleIf(() -> MusicLyrics.PLACEMENT.index() != 0)
                        .tab(LYRICS_TAB));
        // Registers the player panel and the lyrics panel, then subscribes this instance so onTick
        // and onWorld receive events.
        addHud(new Hud());
        addHud(lyrics.hud());
        SafeEvents.register(this);
    }

    static boolean windows() {
        // Case-insensitive substring test on os.name, e.g. "Windows 11" lowercases to "windows 11"
        // and matches "win".
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
    }

    /** Technischen App-Namen auf eine lesbare Musik-App abbilden. */
    static String appName() {
        // The first matching substring wins in this fixed order; otherwise ".exe" is stripped and
        // everything up to the last "!" or backslash removed, e.g. "C:\Apps\Player.exe" gives
        // "C:\Apps\Player" and then "Player".
        String a = app.toLowerCase(java.util.Locale.ROOT);
        return a.contains("spotify")
                ? "Spotify"
                : a.contains("chrome")
                        ? "Chrome"
                        : a.contains("msedge") || a.contains("edge")
                                ? "Edge"
                                : a.contains("firefox")
                                        ? "Firefox"
                                        : a.contains("applemusic") || a.contains("itunes")
                                                ? "Apple Music"
                                                : a.contains("opera")
                                                        ? "Opera"
                                                        : a.contains("brave") ? "Brave"
                                                        : app.replaceAll("\\.exe$", "").replaceAll(".*[!\\\\]", "");
    }

    /**
     * Aktuelle Position: Skript-Wert plus die seit dem letzten Update beim
     * Abspielen verstrichene Zeit, gekappt bei der Dauer.
     */
    static long position() {
        // Example: pos 30000, upd 2000 ms ago and playing gives 32000; with dur 31000 it is capped
        // to 31000; when paused, or upd is 0, pos is returned as is.
        long p = pos;
        if (playing && upd > 0)
            p += Math.max(0, System.currentTimeMillis() - upd);
        return dur > 0 ? Math.min(dur, p) : p;
    }

    // ── Skriptprozess ───────────────────────────────────────────────

    private static synchronized void ensureRunning() {
        // Synchronized with send and stop so a button press and the tick cannot start two
        // processes or swap cmd mid-write.
        if (debugNoScript || !windows() || (proc != null && proc.isAlive())
                || System.currentTimeMillis() < nextStart) return;
        // Set before the try, so a failed start also waits 15 s instead of retrying every tick.
        nextStart = System.currentTimeMillis() + 15000;
        try {
            // Skript in den Temp-Ordner entpacken und an PowerShell übergeben.
            File script = new File(System.getProperty("java.io.tmpdir"), "ascend-medien.ps1");
            // A missing resource makes the copy throw, which lands in the catch below and sets
            // error.
            try (java.io.InputStream in = MusicPlayer.class
                    .getResourceAsStream("/assets/bwclient/music/medien.ps1")) {
                java.nio.file.Files.copy(in, script.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile",
                    "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle",
                    "Hidden", "-File", script.getAbsolutePath());
            // Merges the script's error output into the same stream, so the single reader drains
            // both; lines without a known prefix are ignored there.
            pb.redirectErrorStream(true);
            proc = pb.start();
            cmd = new java.io.OutputStreamWriter(
                    proc.getOutputStream(), StandardCharsets.UTF_8);
            // The reader keeps its own process reference, so after a restart updateMedia can tell
            // its lines apart from those of the new proc.
            Process p = proc;
            Thread t = new Thread(() -> read(p), "ascend-music");
            // Daemon, so a blocked readLine never keeps the JVM from exiting.
            t.setDaemon(true);
            t.start();
            BwLog.LOG.info("Music-Player: Mediensteuerung gestartet");
        } catch (Exception e) {
            error = tr("Mediensteuerung nicht startbar", "Media control could not start");
            BwLog.LOG.warn("Music-Player: " + e);
        }
    }

    /**
     * Asks the script to quit, then destroys it anyway; write errors are ignored because the
     * process may already be gone. Setting proc to null makes updateMedia reject any late lines
     * from the old reader.
     */
    private static synchronized void stop() {
        if (proc != null) {
            try {
                cmd.write("quit\n");
                cmd.flush();
            } catch (Exception ignored) {
            }
            proc.destroy();
            proc = null;
        }
        // Clears has, lyrics data and received even when no process ran, so the panel and lyrics
        // fall back to idle at once.
        has = false;
        lyricTrack = null;
        lyricSource = null;
        received = 0;
    }

    /** Hintergrund-Thread: liest Zustands-, Cover- und Fehlerzeilen. */
    private static void read(Process p) {
        // Runs until the stream closes when the process exits or is destroyed; each line is
        // handled on its own, so a malformed one is logged at debug level and skipped.
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                try {
                    // Line formats: "S<tab>json" for state, "C<tab>id<tab>base64" for a cover,
                    // "E<tab>text" for an error.
                    if (line.startsWith("S\t")) {
                        JsonObject o = new JsonParser().parse(line.substring(2))
                                .getAsJsonObject();
                        updateMedia(p, o);
                    } else if (line.startsWith("C\t")) {
                        // The limit of 3 keeps any further tabs inside the base64 part instead of
                        // splitting it.
                        String[] c = line.split("\t", 3);
                        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(
                                new java.io.ByteArrayInputStream(
                                        java.util.Base64.getDecoder().decode(c[2])));
                        // ImageIO.read returns null for data it cannot decode; such covers are
                        // dropped.
                        if (img != null) {
                            // The id is written before the image so that once the tick sees the
                            // image, the matching id is already visible.
                            pendingCoverId = c[1];
                            pendingCover = img;
                        }
                    } else if (line.startsWith("E\t")) error = line.substring(2);
                } catch (Exception ex) {
                    BwLog.LOG.debug("Music-Player: Zeile nicht lesbar: " + ex);
                }
            }
        } catch (Exception e) {
            BwLog.LOG.debug("Music-Player: Skript beendet: " + e);
        }
    }

    /** Veraltete Lesevorgänge dürfen nach Stop oder Neustart nicht gewinnen. */
    private static synchronized void updateMedia(Process source, JsonObject state) {
        // Lines from a stopped or replaced process are ignored.
        if (proc != source) return;
        // Every field is read into locals before any shared field is written, so a missing or
        // malformed field throws into read's catch and leaves the previous state intact.
        if (state.get("has").getAsBoolean()) {
            String nextApp = state.get("app").getAsString();
            String nextTitle = state.get("title").getAsString();
            String nextArtist = state.get("artist").getAsString();
            String nextAlbum = state.get("album").getAsString();
            // Only the exact status "Playing" counts as playing; any other status is shown as
            // paused.
            boolean nextPlaying = "Playing".equals(state.get("status").getAsString());
            long nextPos = state.get("pos").getAsLong();
            long nextDuration = state.get("dur").getAsLong();
            long nextUpdate = state.get("upd").getAsLong();
            String nextId = state.get("id").getAsString();
            // Optional fields; a source is built only when both pid and start time are positive,
            // and the browser flag defaults to false.
            int sourcePid = state.has("sourcePid") ? state.get("sourcePid").getAsInt() : 0;
            long sourceStart = state.has("sourceStart") ? state.get("sourceStart").getAsLong() : 0L;
            boolean sourceBrowser = state.has("sourceBrowser") && state.get("sourceBrowser").getAsBoolean();
            lyricSource = sourcePid > 0 && sourceStart > 0
                    ? new MusicLyricsAi.Source(sourcePid, sourceStart, sourceBrowser) : null;
            // Must run before the assignments below, because it compares the new values with the
            // previous title, artist, album and duration; position, play state or id changes alone
            // keep the same Track.
            if (lyricTrack == null || !title.equals(nextTitle)
                    || !artist.equals(nextArtist) || !album.equals(nextAlbum)
                    || dur != nextDuration) {
                lyricTrack = new MusicLyrics.Track(
                        nextTitle, nextArtist, nextAlbum, nextDuration);
            }
            app = nextApp;
            title = nextTitle;
            artist = nextArtist;
            album = nextAlbum;
            playing = nextPlaying;
            pos = nextPos;
            dur = nextDuration;
            upd = nextUpdate;
            trackId = nextId;
            has = true;
        } else {
            has = false;
            lyricTrack = null;
            lyricSource = null;
        }
        // Any accepted state line, with or without media, clears a previous error and marks the
        // data as fresh.
        error = "";
        received = System.currentTimeMillis();
    }

    private void tickLyrics(Minecraft mc) {
        // Locks the class so lyricTrack, lyricSource and the playback fields are read together,
        // never halfway through an updateMedia.
        synchronized (MusicPlayer.class) {
            // Example: received 12 s ago makes fresh false and the lyrics get a null track; the
            // same happens right after stop, when received is 0.
            boolean fresh = received > 0 && System.currentTimeMillis() - received < 10_000;
            // The track is also withheld while ON is off or mc.field_71441_e is null, and negative
            // positions are clamped to 0.
            lyrics.tick(mc.field_71412_D.toPath(),
                    ON.on() && fresh && mc.field_71441_e != null ? lyricTrack : null,
                    Math.max(0, position()), playing, lyricSource);
        }
    }

    @SubscribeEvent
    public void onWorld(net.minecraftforge.client.event.RenderWorldLastEvent event) {
        lyrics.renderSky(event);
    }

    /**
     * Synchronized with ensureRunning and stop so cmd cannot be replaced or closed during a write;
     * ensureRunning runs first so a button press can start the script.
     */
    static synchronized void send(String c) {
        ensureRunning();
        try {
            if (cmd != null) {
                cmd.write(c + "\n");
                cmd.flush();
                // Optimistisch umschalten — der nächste Status vom Skript überschreibt es.
                if (c.equals("toggle")) {
                    // Freezes the current computed position before flipping playing, e.g. pos
                    // 10000 with upd 3 s ago while playing becomes pos 13000, paused, upd now, so
                    // position() stays at 13000.
                    pos = position();
                    playing = !playing;
                    upd = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Music-Player: Befehl nicht gesendet: " + e);
        }
    }

    @Override
    protected void onDisable() {
        stop();
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        // Ticks fire in two phases; handling only END runs this once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        // Runs before the ON check so that turning the module off also passes a null track and
        // clears the lyrics.
        tickLyrics(mc);
        if (!ON.on()) {
            // Stopping only when a process exists avoids resetting state on every tick while off.
            if (proc != null) stop();
            return;
        }
        // Cheap when the script is alive or the 15 s wait is active; otherwise it restarts a
        // script that has exited.
        ensureRunning();

        while (KEY_TOGGLE.func_151468_f()) send("toggle");
        while (KEY_NEXT.func_151468_f()) send("next");
        while (KEY_PREV.func_151468_f()) send("prev");

        java.awt.image.BufferedImage img = pendingCover;
        if (img != null) {
            pendingCover = null;
            // The previous texture is released before a new one is registered under the same name,
            // so changing covers do not pile up textures.
            if (coverTex != null) coverTex.func_147631_c();
            coverTex = new net.minecraft.client.renderer.texture.DynamicTexture(img);
            cover = mc.func_110434_K()
                    .func_110578_a("ascend_music_cover", coverTex);
            coverId = pendingCoverId;
        }

        if (has && TOAST.on() && !trackId.equals(toastedId) && !title.isEmpty()) {
            // The first track seen after start is only recorded, not announced; later id changes
            // show a toast while mc.field_71439_g is set.
            boolean first = toastedId.isEmpty();
            toastedId = trackId;
            if (!first && mc.field_71439_g != null)
                ToastHud.notice("♪ " + title + (artist.isEmpty() ? "" : " – " + artist),
                        0xFF1DB954); // Spotify-Grün
        }
    }

    // ── HUD ─────────────────────────────────────────────────────────

    static final class Hud extends HudElement {

        Hud() {
            super("music", "Music-Player", 1f, 0.30f, -104, 0);
        }

        @Override
        public boolean hasBackground() {
            return true;
        }

        @Override
        public boolean shouldRender() {
            // Hidden while off, when idle with HIDE_IDLE on, or while mc.field_71439_g is null.
            return ON.on()
                    && (has || !HIDE_IDLE.on())
                    && net.minecraft.client.Minecraft.func_71410_x().field_71439_g != null;
        }

        @Override
        public int width(boolean preview) {
            // Fixed size, with or without preview; render lays everything out from these 196 by 46
            // units.
            return 196;
        }

        @Override
        public int height(boolean preview) {
            return 46;
        }

        @Override
        public void render(float x, float y, boolean preview) {
            // Vorschau ohne laufende Musik: Beispieltitel zeigen,
            // sonst ist nichts zu sehen, woran man sich orientieren kann.
            boolean demo = preview && !has;
            String t = demo ? "Ascend"
                    : has ? title : tr("Keine Musik", "No music");
            String a = demo
                    ? tr("Der Client, der dir hilft", "The client that helps you")
                    : has ? artist
                            : tr("Spotify, YouTube & Co. starten", "Start Spotify, YouTube & co.");
            long p = demo ? 72_000 : has ? position() : 0;
            long d = demo ? 194_000 : has ? dur : 0;
            boolean play = demo || playing;
            int w = width(preview);
            int h = height(preview);

            Render.rounded(x, y, w, h, 8, 0xD80D1117);
            Render.insetAccent(x, y, w, h, 8, 2, 0xFF1DB954, 0xFF1DB954);
            float tx = x + 8;
            if (COVER.on()) {
                // Cover square is 34 units (46 minus 12); text then starts at x + 50 instead of x
                // + 8.
                float cs = h - 12;
                // The cover is drawn only when its id matches the current trackId, so an older
                // cover never appears next to a new title; otherwise a note tile stands in.
                if (!demo && cover != null && coverId.equals(trackId)) {
                    image(cover, x + 8, y + 6, cs, cs);
                } else {
                    Render.rounded(x + 8, y + 6, cs, cs, 6, 0xFF1DB954, 0xFF0F7A3A);
                    Render.text("§f♪", x + 8 + cs / 2f - Render.width("♪") / 2f, y + 6 + cs / 2f - 4, -1, false);
                }
                tx = x + 8 + cs + 8;
            }
            // Text width is what remains up to the right margin, e.g. 196 - 8 - 50 = 138 with
            // cover, 180 without.
            float tw = x + w - 8 - tx;
            String icon = play ? "▶" : "❚❚";
            // The title gets the icon width plus a 6 unit gap less room, so a scrolling title
            // never runs under the right-aligned play or pause icon.
            Render.text("§f" + ticker(t, tw - Render.width(icon) - 6), tx, y + 6, -1, false);
            Render.text(play ? "§g" + icon : "§e" + icon,
                    x + w - 8 - Render.width(icon), y + 6, -1, false);
            Render.text("§7" + ticker(a, tw), tx, y + 17, -1, false);
            // Fortschritt
            float by = y + h - 9;
            Render.rounded(tx, by, tw, 3, 1.5f, 0x33FFFFFF);
            if (d > 0) {
                // Example: p 72000 and d 194000 give f ≈ 0.371; with tw 138 the knob sits about 51
                // units right of tx, and the fill is at least 3 wide.
                float f = Math.min(1f, p / (float) d);
                Render.rounded(tx, by, Math.max(3, tw * f), 3, 1.5f, 0xFF1DB954);
                Render.circle(tx + tw * f, by + 1.5f, 2.5f, -1);
                String l = mmss(p), rr = mmss(d);
                Render.textScaled("§8" + l, tx, by - 7.5f, 0.75f, -1);
                // Times are drawn at 0.75 scale, so the right label is shifted by its width times
                // 0.75 to end exactly at the right margin.
                Render.textScaled("§8" + rr, x + w - 8 - Render.width(rr) * 0.75f, by - 7.5f, 0.75f, -1);
            }
        }

        /** Lauftext für zu lange Titel — langsam, lesbar. */
        private static String ticker(String s, float max) {
            // Text that fits is returned unchanged; longer text scrolls by one character every 220
            // ms, cycling over the text plus five spaces.
            if (Render.width(s) <= max) return s;
            String loop = s + "     ";
            int off = (int) (System.currentTimeMillis() / 220 % loop.length());
            // Doubling the loop means a substring from any offset still holds a full pass, e.g.
            // "Song" plus spaces is 9 long, and at offset 3 it reads "g     Song…".
            String r = (loop + loop).substring(off);
            // Characters are trimmed from the end until the text fits, keeping at least one.
            while (r.length() > 1 && Render.width(r) > max)
                r = r.substring(0, r.length() - 1);
            return r;
        }

        private static String mmss(long ms) {
            // Minutes are not padded or split into hours, e.g. 194000 gives "3:14" and 3723000
            // gives "62:03".
            return (ms / 60000) + ":" + java.lang.String.format("%02d", (ms / 1000) % 60);
        }

        /** Textur als Rechteck in der angegebenen Größe zeichnen. */
        private static void image(net.minecraft.util.ResourceLocation tex,
                                  float x, float y, float w, float h) {
            // Binds the cover, enables texturing and blending and resets the colour to opaque
            // white so earlier text colours do not tint it, then draws one quad with texture
            // corners from (0,0) at top left to (1,1) at bottom right.
            net.minecraft.client.Minecraft.func_71410_x()
                    .func_110434_K().func_110577_a(tex);
            net.minecraft.client.renderer.GlStateManager.func_179098_w();
            net.minecraft.client.renderer.GlStateManager.func_179147_l();
            net.minecraft.client.renderer.GlStateManager.func_179131_c(1, 1, 1, 1);
            net.minecraft.client.renderer.Tessellator t =
                    net.minecraft.client.renderer.Tessellator.func_178181_a();
            net.minecraft.client.renderer.WorldRenderer wr = t.func_178180_c();
            wr.func_181668_a(7,
                    net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181707_g);
            wr.func_181662_b(x, y + h, 0).func_181673_a(0, 1).func_181675_d();
            wr.func_181662_b(x + w, y + h, 0).func_181673_a(1, 1).func_181675_d();
            wr.func_181662_b(x + w, y, 0).func_181673_a(1, 0).func_181675_d();
            wr.func_181662_b(x, y, 0).func_181673_a(0, 0).func_181675_d();
            t.func_78381_a();
        }
    }

    // ── Debug-Hooks ─────────────────────────────────────────────────

    /** Kurzzusammenfassung des aktuellen Zustands. */
    public static java.lang.String debugInfo() {
        // One-line snapshot for debugging; proc only reports whether a process reference exists.
        return "on=" + ON.on() + " has=" + has + " playing=" + playing
                + " title=" + title + " proc=" + (proc != null);
    }

    /** Test-Hook: simuliert einen laufenden Player, ganz ohne PowerShell. */
    public static void debugState(java.lang.String t, java.lang.String a,
                                  boolean play, long p, long d) {
        // Blocks the script before stop, so no later tick or send restarts PowerShell and
        // overwrites the simulated values.
        debugNoScript = true;
        stop();
        ON.set(true);
        has = true;
        title = t;
        artist = a;
        app = "Spotify.exe";
        playing = play;
        pos = p;
        dur = d;
        upd = System.currentTimeMillis();
        // received stays 0 after stop, so tickLyrics passes no track and lyrics stay empty in this
        // mode; the fixed id "debug" also keeps a stored cover from matching.
        trackId = "debug";
    }
}
