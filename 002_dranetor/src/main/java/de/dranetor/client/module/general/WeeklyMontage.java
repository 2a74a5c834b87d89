/*
 * Drives a weekly highlight montage from a start request to two saved videos. A request comes
 * either from start or from onTick after 600 quiet ticks on a main menu on a Sunday evening, and
 * creates a Job that is stored in the static job field, the single in-flight marker. prepare runs
 * on a worker thread to collect scored picks from the profile's own replays of that week, build a
 * WeeklyCut and make a scratch folder. advance then plays each scene through EchtReplayPlayer,
 * recursing from its completion callback, and encode finally runs on another worker thread. Every
 * callback first checks job == next, so callbacks of a failed or replaced job do nothing.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuMusic;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.CustomMenus;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.WeeklyMontageScreen;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Mouse;

/**
 * Weekly montage: the player's own replays from one week are played scene by scene from the menu and captured,
 * then encoded as 16:9 and 9:16 videos.
 */
public final class WeeklyMontage {

    /**
     * Non-null while a montage runs; canStart refuses new requests until fail or encode's success
     * callback clears it.
     */
    private static Job job;
    /**
     * Remember which session and Monday key the automatic trigger already tried, so it fires at
     * most once per week per session object.
     */
    private static Object attemptSession;
    private static String attemptedWeek = "";
    /**
     * Last progress or result text; left empty after a silent automatic failure.
     */
    private static String status = "";
    private WeeklyMontage() {}
    public static void init() { SafeEvents.register(new WeeklyMontage()); }
    public static boolean busy() { return job != null; }
    public static String status() { return status; }

    /**
     * Null when the config directory is missing or the id is not 32 lowercase hex characters, so a
     * dashed id fails the regex; the folder name is the id that owner later compares against
     * replay headers.
     */
    private static Path profileDirectory(Minecraft mc) {
        if (ClientConfig.dir() == null) return null;
        String id = FriendsOnline.myUuid(mc);
        return id.matches("[a-f0-9]{32}") ? ClientConfig.dataFile("montagen/" + id).toPath() : null;
    }

    /**
     * The folder names use fixed-width digits, so natural path order matches date order and max
     * picks the newest complete week; any listing error yields null.
     */
    public static Path latest() {
        Path root = profileDirectory(Minecraft.func_71410_x());
        if (root == null || !Files.isDirectory(root)) return null;
        try (Stream<Path> paths = Files.list(root)) {
            return paths.filter(p -> p.getFileName().toString().matches("Woche-\\d{4}-\\d{2}-\\d{2}"))
                .filter(WeeklyMontage::complete).max(Comparator.naturalOrder()).orElse(null);
        } catch (IOException e) { return null; }
    }

    private static boolean complete(Path p) {
        return Files.isRegularFile(p.resolve(WeeklyMovie.WIDE)) && Files.isRegularFile(p.resolve(WeeklyMovie.TALL));
    }

    /**
     * Mode 0 reveals the wide file, mode 2 opens the tall file and any other mode opens the wide
     * file; if the desktop open throws, it falls back to revealing the wide file.
     */
    public static void open(Path dir, int mode) {
        if (dir == null || !complete(dir)) return;
        if (mode == 0) { RoundArchive.reveal(dir.resolve(WeeklyMovie.WIDE).toFile()); return; }
        try { Desktop.getDesktop().open(dir.resolve(mode == 2 ? WeeklyMovie.TALL : WeeklyMovie.WIDE).toFile()); }
        catch (Exception e) { RoundArchive.reveal(dir.resolve(WeeklyMovie.WIDE).toFile()); }
    }

    /**
     * mc.field_71441_e must be null and menu must be the current mc.field_71462_r, with no video
     * render or replay playback running.
     */
    private static boolean safe(Minecraft mc, GuiScreen menu) {
        return mc.field_71441_e == null && mc.field_71462_r == menu && menu != null
            && !VideoRender.active() && !EchtReplayPlayer.playing();
    }

    public static boolean canStart(GuiScreen menu) {
        return job == null && safe(Minecraft.func_71410_x(), menu);
    }

    public static void start(GuiScreen menu) {
        request(menu, new WeeklyCut.Week(Instant.now()), false);
    }

    /**
     * job is set here on the calling thread before the worker starts, so a second request fails
     * canStart at once; the theme key and weekly marks are also read here and passed to the
     * worker.
     */
    private static void request(GuiScreen menu, WeeklyCut.Week week, boolean automatic) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!canStart(menu)) return;
        Path root = profileDirectory(mc);
        if (root == null) return;
        Path destination = root.resolve("Woche-" + week.monday);
        // An already complete week is only announced for manual requests; automatic ones return
        // silently.
        if (complete(destination)) {
            if (!automatic) announce(Lang.tr("Die Wochen-Montage ist schon gespeichert.", "This week's montage is already saved."), Theme.accent());
            return;
        }
        // Language and accent are captured now, so later setting changes do not alter this job's
        // cards.
        Job next = new Job(menu, mc.func_110432_I(), root, destination, automatic, Lang.english(), Theme.accent());
        job = next;
        status = Lang.tr("Wochen-Clips werden gesucht …", "Looking for weekly clips …");
        String theme = MenuMusic.keyForCurrentTheme();
        Map<String, List<WeeklyCut.Mark>> scored = ClipOfDay.weeklyMarks();
        worker("Plan", () -> prepare(mc, next, week, theme, scored));
    }

    /**
     * An IllegalArgumentException from anywhere in this block is reported as too few distinct
     * highlights; any other exception is logged and reported as a generic preparation failure.
     */
    private static void prepare(Minecraft mc, Job next, WeeklyCut.Week week, String theme,
                                Map<String, List<WeeklyCut.Mark>> scored) {
        try {
            List<WeeklyCut.Pick> picks = new ArrayList<>();
            List<EchtReplay.Info> own = new ArrayList<>();
            for (EchtReplay.Info replay : EchtReplay.list()) {
                // A replay counts when it overlaps the week: it starts before week.end and ends at
                // or after week.start, so one starting 10 units before week.start with duration 20
                // is kept.
                if (replay.start >= week.end || replay.start + replay.duration < week.start
                    || !owner(replay, next.root.getFileName().toString())) continue;
                own.add(replay);
                for (WeeklyCut.Mark mark : scored.getOrDefault(replay.file.getName(), Collections.emptyList()))
                    picks.add(new WeeklyCut.Pick(replay, mark.peak, mark.score));
                for (Object[] clip : replay.clips()) picks.add(new WeeklyCut.Pick(replay, (Long) clip[0], 0));
                for (MontageEdit.Clip clip : MontageEdit.select(replay.marks, replay.duration, 6, next.english)) {
                    // Scores rank pick sources: stored marks keep their own score, replay clips
                    // get 0, and edit selections get -1 for type F, -2 for B and -3 otherwise.
                    int score = "F".equals(clip.type) ? -1 : "B".equals(clip.type) ? -2 : -3;
                    picks.add(new WeeklyCut.Pick(replay, clip.at, score));
                }
            }
            next.cut = new WeeklyCut(picks, week, theme);
            next.totals = WeeklyCut.totals(own, week);
            next.ffmpeg = VideoRender.ffmpeg();
            // Without FFmpeg the job fails before any folder is created, so there is nothing to
            // clean.
            if (next.ffmpeg == null) {
                mc.func_152344_a(() -> fail(next, "FFmpeg fehlt. Öffne den Videoexport zum Einrichten.", "FFmpeg is missing. Open video export to set it up."));
                return;
            }
            // A destination that exists but failed complete() is never overwritten; the exception
            // takes the generic failure path.
            if (Files.exists(next.destination)) throw new IOException("Destination already exists: " + next.destination);
            Files.createDirectories(next.root);
            // The scratch folder sits under the same root as the destination and holds captures,
            // cards, logs and the delivery folder.
            next.work = Files.createTempDirectory(next.root, ".wochen-montage-");
            mc.func_152344_a(() -> advance(mc, next));
        } catch (IllegalArgumentException e) {
            mc.func_152344_a(() -> fail(next, "Mindestens vier verschiedene Highlights aus dieser Woche nötig.", "At least four distinct highlights from this week are needed."));
        } catch (Exception e) {
            BwLog.LOG.warn("Weekly montage preparation failed", e);
            mc.func_152344_a(() -> fail(next, "Wochen-Montage konnte nicht vorbereitet werden.", "Could not prepare the weekly montage."));
        }
    }

    // Reads the replay header and compares the stored player id with the profile's id.
    private static boolean owner(EchtReplay.Info replay, String actor) {
        // Header layout: a magic int, version 1, a long, one UTF string, then the player id;
        // dashes are stripped and case ignored before comparing, and any read error or mismatch
        // returns false so the replay is skipped.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(replay.file)))) {
            if (in.readInt() != 0x41534352 || in.readInt() != 1) return false;
            in.readLong();
            in.readUTF();
            return in.readUTF().replace("-", "").equalsIgnoreCase(actor);
        } catch (IOException e) { return false; }
    }

    private static void advance(Minecraft mc, Job next) {
        // Rechecked before every scene, so a changed session, a joined world or a left menu stops
        // the montage between scenes.
        if (job != next || mc.func_110432_I() != next.session || !safe(mc, next.menu)) {
            fail(next, "Wochen-Montage pausiert. Starte sie im Menü erneut.", "Weekly montage stopped. Restart it from the menu.");
            return;
        }
        if (next.index == next.cut.scenes.size()) {
            status = Lang.tr("Beide Formate werden codiert …", "Encoding both formats …");
            // The flag stops fail from deleting the scratch folder while the encoder uses it;
            // encode's finally cleans it instead.
            next.encoding = true;
            worker("Encode", () -> encode(mc, next));
            return;
        }
        WeeklyCut.Scene scene = next.cut.scenes.get(next.index);
        // For example index 2 of 8 scenes shows "Replay scene 3/8".
        status = Lang.tr("Replay-Ausschnitt ", "Replay scene ") + (next.index + 1) + "/" + next.cut.scenes.size();
        // A null file from the callback means cancel or capture failure; otherwise the next index
        // is played, and a false return means the scene never started.
        if (!EchtReplayPlayer.startWeeklyScene(scene, WeeklyMovie.capture(next.work, next.index).toFile(), next.ffmpeg, next.menu, file -> {
            if (file == null) fail(next, "Wochen-Montage abgebrochen oder Aufnahme nicht verfügbar.", "Weekly montage cancelled or recording unavailable.");
            else { next.index++; advance(mc, next); }
        })) fail(next, "Replay-Ausschnitt konnte nicht geöffnet werden.", "Could not open the replay scene.");
    }

    /**
     * Success clears job only if it is still this job; the toast and result screen appear only for
     * the same session, and the screen only when the menu is still current and not already
     * showing. The scratch folder is removed in every outcome.
     */
    private static void encode(Minecraft mc, Job next) {
        try {
            WeeklyMovie.encode(next.ffmpeg, next.work, next.destination, next.cut, next.totals, next.english, next.accent);
            mc.func_152344_a(() -> {
                if (job != next) return;
                job = null;
                if (mc.func_110432_I() == next.session) {
                    announce(Lang.tr("Deine Woche ist fertig – ansehen / Ordner öffnen", "Your week is ready – watch / open folder"), 0xFF22C55E);
                    if (safe(mc, next.menu) && !(mc.field_71462_r instanceof WeeklyMontageScreen))
                        mc.func_147108_a(new WeeklyMontageScreen(next.menu));
                }
            });
        } catch (Exception e) {
            BwLog.LOG.warn("Weekly montage encode failed", e);
            mc.func_152344_a(() -> fail(next, "Wochen-Montage konnte nicht gespeichert werden.", "Could not save the weekly montage."));
        } finally { clean(next.work); }
    }

    /**
     * Stale jobs are ignored. An automatic job that fails before its first scene finished clears
     * status without a toast; all other failures show a red toast.
     */
    private static void fail(Job next, String de, String en) {
        if (job != next) return;
        job = null;
        if (next.automatic && next.index <= 0) status = "";
        else announce(Lang.tr(de, en), 0xFFEF4444);
        if (next.work != null && !next.encoding) worker("Cleanup", () -> clean(next.work));
    }

    private static void announce(String message, int color) {
        status = message;
        ToastHud.notice(message, color, 8_000);
    }

    /**
     * Daemon threads do not keep the JVM alive on exit.
     */
    private static void worker(String action, Runnable task) {
        Thread thread = new Thread(task, "Ascend-WeeklyMontage-" + action);
        thread.setDaemon(true); thread.start();
    }
    /**
     * Files are deleted first and each directory after its contents; a failure is only logged at
     * debug level, leaving the rest in place.
     */
    private static void clean(Path work) {
        if (work == null) return;
        try { Files.walkFileTree(work, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path path, BasicFileAttributes a) throws IOException { Files.delete(path); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException { if (e != null) throw e; Files.delete(dir); return FileVisitResult.CONTINUE; }
        }); } catch (IOException e) { BwLog.LOG.debug("Weekly montage scratch cleanup: " + e); }
    }

    /**
     * Instance state of the registered handler: quietTicks counts consecutive end-phase ticks with
     * an unmoved mouse and no buttons down.
     */
    private int quietTicks, mouseX, mouseY;
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Any job, a loaded world or a non-main-menu screen restarts the quiet count.
        if (busy() || mc.field_71441_e != null || !(mc.field_71462_r instanceof GuiMainMenu || mc.field_71462_r instanceof CustomMenus.MainMenu)) { quietTicks = 0; return; }
        int x = Mouse.getX(), y = Mouse.getY();
        if (x != mouseX || y != mouseY || Mouse.isButtonDown(0) || Mouse.isButtonDown(1)) quietTicks = 0;
        mouseX = x; mouseY = y;
        if (++quietTicks < 600) return;
        quietTicks = 0;
        // A new session object resets attemptedWeek, so a different profile can trigger its own
        // week.
        if (attemptSession != mc.func_110432_I()) { attemptSession = mc.func_110432_I(); attemptedWeek = ""; }
        WeeklyCut.Week week = new WeeklyCut.Week(Instant.now());
        // attemptedWeek is set before request, so a skipped or failed automatic attempt is not
        // retried that week in this session.
        if (week.sundayEvening && !week.monday.toString().equals(attemptedWeek)) {
            attemptedWeek = week.monday.toString();
            request(mc.field_71462_r, week, true);
        }
    }

    /**
     * Final fields are the request snapshot; cut, totals, ffmpeg and work are filled by prepare,
     * and index is the next scene to play.
     */
    private static final class Job {
        final GuiScreen menu;
        final Object session;
        final Path root, destination;
        final boolean automatic;
        final boolean english;
        final int accent;
        Path work;
        WeeklyCut cut;
        String ffmpeg;
        int[] totals;
        int index;
        boolean encoding;
        Job(GuiScreen menu, Object session, Path root, Path destination, boolean automatic, boolean english, int accent) {
            this.menu = menu; this.session = session; this.root = root; this.destination = destination;
            this.automatic = automatic; this.english = english; this.accent = accent;
        }
    }
}
