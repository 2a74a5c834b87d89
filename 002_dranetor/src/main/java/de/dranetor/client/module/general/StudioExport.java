/*
 * Renders a studio timeline to one MP4 in two stages that share a single static export instance.
 * First, start collects the scene clips, and nextScene renders them one after another through the
 * scene player. Each finished clip's callback stores its file and calls nextScene again. Once all
 * scenes are rendered, assemble runs on a daemon thread. It builds one ffmpeg command whose filter
 * graph stacks every clip onto a black canvas and mixes the sound of video clips, then parses
 * ffmpeg's progress output. Status, progress and the finished and cancelled flags are volatile
 * because the UI reads them while the assembly thread writes them.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.StudioExportScreen;
import de.dranetor.client.gui.ToastHud;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Setzt eine Studio-Timeline zu einem Video zusammen.
 *
 * <p>Zweistufig: Szenen-Clips werden einzeln mit dem Szenen-Player gerendert, danach montiert
 * ffmpeg alles mit einer Filterkette – Standbild-PNGs für Titel, Overlays für
 * Bild-in-Bild-Positionen und eine Ton-Mischung mit Versatz pro Clip. Szenen bleiben stumm;
 * ihre Anzahl liefert {@link #silentSceneCount()}.
 */
public final class StudioExport {

    /**
     * The export that was started last. It stays set after finishing, so the static accessors can
     * still report its final status until the next start replaces it.
     */
    private static StudioExport cur;

    private final StudioProject project;
    private final String ff;
    private final File tmp;
    private final Consumer<File> done;

    /**
     * Scene clips in track order, then clip order. sceneFiles maps each one to its rendered file,
     * and sceneIdx is the next one to render.
     */
    private final List<StudioProject.Clip> sceneClips = new ArrayList<>();
    private final Map<StudioProject.Clip, File> sceneFiles = new HashMap<>();
    private int sceneIdx;

    /**
     * Written by the scene callbacks and the assembly thread, read by the UI through the static
     * accessors.
     */
    private volatile double progress;
    private volatile String status = "";
    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile Process proc;
    private volatile File out;

    /**
     * Set once in start to the number of scene clips. audioChain never gives scene clips (type 1)
     * a sound chain, so each of them ends up silent.
     */
    private int silentScenes;
    /**
     * Numbers the [aN] labels. It rises once per returned chain, in the same order the chains
     * enter the audio list, so the labels match the mix inputs.
     */
    private int aIdx;
    /** POV-Tondatei des aktuellen Clips; wird nach dessen Videoeingang als eigene Eingabe angehängt. */
    private File povAudio;

    private StudioExport(StudioProject project, String ff, Consumer<File> done) {
        this.project = project;
        this.ff = ff;
        this.done = done;
        this.tmp = ClientConfig.dataFile("studio/export/" + UUID.randomUUID());
    }

    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * True only while an export exists and has neither succeeded nor failed.
     */
    public static boolean active() {
        return cur != null && !cur.finished;
    }

    public static String status() {
        StudioExport e = cur;
        return e == null ? "" : e.status;
    }

    public static double progress() {
        StudioExport e = cur;
        return e == null ? 0 : e.progress;
    }

    public static int silentSceneCount() {
        StudioExport e = cur;
        return e == null ? 0 : e.silentScenes;
    }

    /**
     * Returns false without creating an export if ffmpeg is absent (starting its download), the
     * project is shorter than 500 ms or has no clips, sources are missing, or another video job
     * runs.
     */
    public static boolean start(StudioProject project, Consumer<File> done) {
        if (active()) return false;
        String ff = VideoRender.ffmpeg();
        if (ff == null) {
            VideoRender.downloadFfmpeg(null);
            ToastHud.notice(tr("Video-Werkzeug wird einmalig geladen … danach nochmal drücken",
                    "Downloading the video tool once … then press again"), 0xFFF2C14E);
            return false;
        }
        if (project.duration() < 500 || project.clipCount() == 0) {
            ToastHud.notice(tr("Das Projekt ist leer", "The project is empty"), 0xFFEF4444);
            return false;
        }
        if (project.anyMissing()) {
            ToastHud.notice(tr("Es fehlen Quelldateien (rot markiert)",
                    "Source files are missing (marked red)"), 0xFFEF4444);
            return false;
        }
        if (VideoRender.active() || StudioScenePlayer.active()) {
            ToastHud.notice(tr("Es läuft schon ein Video", "A video is already running"), 0xFFEF4444);
            return false;
        }
        // cur is set before the first scene starts so that active() blocks a second start. clean()
        // empties the fresh UUID directory before use.
        StudioExport e = new StudioExport(project, ff, done);
        cur = e;
        e.clean();
        e.tmp.mkdirs();
        for (StudioProject.Track t : project.tracks)
            for (StudioProject.Clip c : t.clips) if (c.type == 1) e.sceneClips.add(c); // 1 = Szene
        e.silentScenes = e.sceneClips.size();
        e.status = tr("Export beginnt …", "Export starting …");
        // Starts the scene chain. If there are no scene clips, it goes straight to assembly.
        e.nextScene();
        return true;
    }

    /**
     * Stops whichever stage is running, the scene player or the ffmpeg process, then reports the
     * cancel through fail.
     */
    public static void cancel() {
        StudioExport e = cur;
        if (e == null || e.finished) return;
        e.cancelled = true;
        StudioScenePlayer p = StudioScenePlayer.current();
        if (p != null) p.stop(false);
        Process pr = e.proc;
        if (pr != null) pr.destroyForcibly();
        e.fail(tr("Export abgebrochen", "Export cancelled"));
    }

    /**
     * Runs only once, guarded by finished. The toast and done(null) are handed to Minecraft
     * instead of running on the calling thread.
     */
    private void fail(String message) {
        if (finished) return;
        finished = true;
        status = message;
        clean();
        if (out != null) out.delete();
        Minecraft.func_71410_x().func_152344_a(() -> {
            ToastHud.notice(message, 0xFFEF4444);
            if (done != null) done.accept(null);
        });
    }

    /**
     * Deletes only the direct files in the temp directory, then the directory itself. It relies on
     * the directory having no subfolders.
     */
    private void clean() {
        File[] fs = tmp.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        tmp.delete();
    }

    // === Stufe 1: Szenen rendern ===

    private void nextScene() {
        // Called again from each scene's render callback. Every failure path sets finished, which
        // ends the chain here.
        if (cancelled || finished) return;
        if (sceneIdx >= sceneClips.size()) {
            status = tr("Video wird zusammengesetzt …", "Assembling the video …");
            progress = 0;
            Minecraft.func_71410_x().func_147108_a(new StudioExportScreen());
            Thread t = new Thread(this::assemble, "Ascend-Studio-Export");
            t.setDaemon(true);
            t.start();
            return;
        }
        StudioProject.Clip clip = sceneClips.get(sceneIdx);
        status = tr("Szene ", "Scene ") + (sceneIdx + 1) + "/" + sceneClips.size()
                + tr(" wird gerendert …", " rendering …");
        // Scene progress counts finished scenes. For example, with 3 scenes and index 1, it is 1/3
        // ≈ 0.333. Math.max guards against division by zero.
        progress = (double) sceneIdx / Math.max(1, sceneClips.size());
        StudioScene scene;
        try {
            scene = StudioScene.load(clip.file(), false);
        } catch (Exception ex) {
            BwLog.LOG.warn("Studio-Export: Szene nicht lesbar", ex);
            fail(tr("Szene nicht lesbar: ", "Scene not readable: ") + clip.src);
            return;
        }
        if (!StudioScenePlayer.open(scene, clip.camera, null)) {
            fail(tr("Szene konnte nicht geöffnet werden", "Scene could not be opened"));
            return;
        }
        // The rendered file already starts at clip.in, which is why assemble trims scene files
        // from 0.
        File sceneOut = new File(tmp, "szene-" + sceneIdx + ".mp4");
        VideoRender video = VideoRender.startWeekly(ff, sceneOut, project.fps);
        if (video == null) {
            StudioScenePlayer.current().stop(false);
            fail(tr("Video konnte nicht starten (ffmpeg fehlt?)", "Video could not start (ffmpeg missing?)"));
            return;
        }
        StudioScenePlayer player = StudioScenePlayer.current();
        // Renders the source span clip.in to clip.in + srcDur. After the video closes, the player
        // is stopped, an empty or null file fails the export, and otherwise the file is stored and
        // the next scene follows.
        player.beginRender(video, clip.in, clip.in + clip.srcDur, project.fps, new Quiet(), () -> video.finish(true, f -> {
            player.stop(false);
            if (cancelled || finished) return;
            if (f == null || f.length() == 0) {
                fail(tr("Szene konnte nicht gerendert werden", "Scene could not be rendered"));
                return;
            }
            sceneFiles.put(clip, f);
            sceneIdx++;
            nextScene();
        }));
    }

    /** Bildschirm beim Szenen-Rendern: zeichnet nichts, pausiert das Spiel nicht; ESC bricht den Export ab. */
    public static final class Quiet extends GuiScreen {
        @Override public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}
        public boolean func_73868_f() { return false; }
        @Override protected void func_73869_a(char typedChar, int keyCode) {
            if (keyCode == org.lwjgl.input.Keyboard.KEY_ESCAPE) cancel();
        }
    }

    // === Stufe 2: Zusammensetzen ===

    private static String s(double seconds) {
        return String.format(Locale.ROOT, "%.3f", seconds);
    }

    /**
     * Builds the whole ffmpeg call. The input counter has to match the order of the -i arguments,
     * because the filters refer to inputs by that index.
     */
    private void assemble() {
        try {
            long totalMs = project.duration();
            double total = totalMs / 1000.0;

            List<String> cmd = new ArrayList<>();
            Collections.addAll(cmd, ff, "-y", "-nostats", "-loglevel", "error", "-progress", "pipe:1");

            StringBuilder g = new StringBuilder();
            // [b0] is a black canvas as long as the project. Each clip n is overlaid onto [bn] and
            // produces [bn+1], so later tracks and clips are drawn on top.
            g.append("color=c=black:s=1920x1080:r=").append(project.fps).append(":d=").append(s(total)).append("[b0]");

            List<String> audio = new ArrayList<>();
            int input = 0;
            int overlay = 0;
            int textIdx = 0;

            for (StudioProject.Track track : project.tracks) {
                // Sorting the clips of each track sets their overlay order within that track.
                track.sort();
                for (StudioProject.Clip c : track.clips) {
                    if (cancelled) return;
                    String vin;
                    if (c.type == 2) { // Text
                        // The text PNG loops for the clip's output duration, and setpts moves it
                        // to the clip's timeline start.
                        File png = new File(tmp, "text-" + (textIdx++) + ".png");
                        renderText(c, png);
                        Collections.addAll(cmd, "-loop", "1", "-framerate", String.valueOf(project.fps),
                                "-t", s(c.outDur() / 1000.0), "-i", png.getAbsolutePath());
                        vin = "[" + input + ":v]format=rgba,setpts=PTS-STARTPTS+" + s(c.start / 1000.0) + "/TB";
                        input++;
                    } else {
                        // Scene clips use their rendered file. Other clips use their source file.
                        File media = c.type == 1 ? sceneFiles.get(c) : c.file();
                        if (media == null || !media.isFile()) {
                            fail(tr("Quelle fehlt: ", "Source missing: ") + c.label());
                            return;
                        }
                        Collections.addAll(cmd, "-i", media.getAbsolutePath());
                        double in = (c.type == 1 ? 0L : c.in) / 1000.0;
                        // Example: in = 2000, srcDur = 4000, speed = 2, start = 10000. This trims
                        // 2–6 s, halves the timestamps to 2 s of output, and shifts the result to
                        // 10 s.
                        vin = "[" + input + ":v]trim=start=" + s(in) + ":duration=" + s(c.srcDur / 1000.0)
                                + ",setpts=(PTS-STARTPTS)/" + String.format(Locale.ROOT, "%.4f", c.speed)
                                + ",fps=" + project.fps + ",setpts=PTS+" + s(c.start / 1000.0) + "/TB,";
                        // At 100 % or more, the clip is fitted into 1920×1080 and padded.
                        // Otherwise its width is scale % of 1920, rounded down to an even number:
                        // 33 gives trunc(633.6/2)*2 = 632, and the height follows with -2.
                        if (c.scale >= 100)
                            vin += "scale=1920:1080:force_original_aspect_ratio=decrease:flags=lanczos"
                                    + ",pad=1920:1080:(ow-iw)/2:(oh-ih)/2:black,setsar=1";
                        else
                            vin += "scale=trunc(1920*" + c.scale + "/100/2)*2:-2,setsar=1";

                        // Must run before input++, because audioChain may set povAudio and point
                        // its chain at input + 1. That file is added right after the video input.
                        String audioPart = audioChain(c, input);
                        if (audioPart != null) audio.add(audioPart);
                        else if (c.type == 0)
                            BwLog.LOG.info("Studio-Export: Clip ohne Tonspur: " + c.label());
                        input++;
                        if (povAudio != null) {
                            Collections.addAll(cmd, "-i", povAudio.getAbsolutePath());
                            input++;
                            povAudio = null;
                        }
                    }
                    // The overlay is enabled only between start and end(). eof_action=pass lets
                    // the canvas show through once the clip's stream ends.
                    g.append(";").append(vin).append("[v").append(overlay).append("]");
                    String xy = position(c);
                    g.append(";[b").append(overlay).append("][v").append(overlay).append("]overlay=").append(xy)
                            .append(":eof_action=pass:enable='gte(t,").append(s(c.start / 1000.0))
                            .append(")*lt(t,").append(s(c.end() / 1000.0)).append(")'[b").append(overlay + 1).append("]");
                    overlay++;
                }
            }
            String vout = "[b" + overlay + "]";

            // amix with normalize=0 keeps each clip's level. The limiter then caps peaks at 0.95,
            // and apad plus atrim make the sound exactly the project's length.
            boolean hasAudio = !audio.isEmpty();
            if (hasAudio) {
                StringBuilder mix = new StringBuilder();
                for (int i = 0; i < audio.size(); i++) {
                    g.append(";").append(audio.get(i));
                    mix.append("[a").append(i).append("]");
                }
                g.append(";").append(mix)
                        .append("amix=inputs=").append(audio.size()).append(":normalize=0,")
                        .append("alimiter=limit=0.95:latency=1,apad,atrim=duration=").append(s(total))
                        .append("[aout]");
            }

            // The project name is stripped to letters, digits, umlauts, ß, space, _ and -, and
            // spaces become underscores. For example, "My Film!" becomes "_My_Film".
            out = new File(VideoRender.videoDir(), "Ascend_"
                    + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
                    + "_Studio_" + UUID.randomUUID().toString().substring(0, 8)
                    + (project.name.isEmpty() ? "" : "_" + project.name.replaceAll("[^A-Za-z0-9äöüÄÖÜß _-]", "").trim().replace(' ', '_'))
                    + ".mp4");

            // Only the final canvas label, and [aout] when there is sound, reach the output.
            // Unmapped inputs are dropped.
            Collections.addAll(cmd, "-filter_complex", g.toString(), "-map", vout);
            if (hasAudio) Collections.addAll(cmd, "-map", "[aout]", "-c:a", "aac", "-ar", "48000", "-b:a", "192k");
            Collections.addAll(cmd, "-r", String.valueOf(project.fps), "-c:v", "libx264", "-preset", "medium",
                    "-crf", "17", "-pix_fmt", "yuv420p", "-t", s(total), "-movflags", "+faststart", out.getAbsolutePath());

            // ffmpeg's stderr goes to the log file, and the full command is saved one argument per
            // line for inspection.
            File log = new File(ClientConfig.dir(), "ffmpeg/letztes-studio.log");
            log.getParentFile().mkdirs();
            BwLog.LOG.info("Studio-Export: " + cmd.size() + " Argumente, " + input + " Eingänge, " + audio.size()
                    + " Tonspuren, " + s(total) + " s");
            Files.write(new File(ClientConfig.dir(), "ffmpeg/letzter-studio-aufruf.txt").toPath(),
                    String.join("\n", cmd).getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder(cmd).redirectError(log).start();
            proc = p;
            // Covers a cancel that came before proc was set, when cancel() could not kill the
            // process yet.
            if (cancelled) p.destroyForcibly();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            // out_time_ms is read as microseconds. For example, 15000000 / 1e6 / 60 s total gives
            // 0.25, clamped to 0–1.
            for (String line; (line = r.readLine()) != null; )
                if (line.startsWith("out_time_ms="))
                    try {
                        progress = Math.max(0, Math.min(1, Long.parseLong(line.substring(12).trim()) / 1e6 / total));
                    } catch (NumberFormatException ignored) {}

            // Waits at most 30 minutes, then kills ffmpeg and treats the run as failed.
            boolean ended = p.waitFor(30, TimeUnit.MINUTES);
            if (!ended) p.destroyForcibly();
            // fail already reported the cancel, so only the partial output and the temp files are
            // removed here.
            if (cancelled) {
                p.waitFor(5, TimeUnit.SECONDS);
                out.delete();
                clean();
                return;
            }
            // A timeout, a non-zero exit code or an empty output file all count as failure.
            if (!ended || p.exitValue() != 0 || out.length() == 0) {
                fail(tr("Zusammenbau fehlgeschlagen – siehe letztes-studio.log",
                        "Assembly failed – see letztes-studio.log"));
                return;
            }
            // Success sets finished, so a later cancel() does nothing.
            finished = true;
            progress = 1;
            status = tr("Fertig: ", "Done: ") + out.getName();
            clean();
            File result = out;
            Minecraft.func_71410_x().func_152344_a(() -> {
                ToastHud.notice(tr("Studio-Video gespeichert: ", "Studio video saved: ") + result.getName(), 0xFF22C55E);
                if (done != null) done.accept(result);
            });
        } catch (Exception e) {
            BwLog.LOG.warn("Studio-Export fehlgeschlagen", e);
            fail(tr("Export fehlgeschlagen: ", "Export failed: ") + e.getMessage());
        }
    }

    /** Ton eines Clips als eigene Tonspur, zugeschnitten und auf die Timeline verschoben. */
    private String audioChain(StudioProject.Clip c, int videoInput) {
        // Sound comes only from type 0 clips. When there is no sidecar and no audio stream, there
        // is no chain, and the clip stays silent.
        if (c.type != 0) return null; // nur Video-Clips tragen Ton
        File media = c.file();
        double ain = c.in / 1000.0;
        double leadingSilence = 0;
        int inputIdx = videoInput;

        // Ein Sidecar (<Datei>.json) verweist auf eine getrennte Tondatei samt Zeitmarken ("from", "audioFrom").
        File sidecar = new File(media.getParentFile(), media.getName() + ".json");
        // The sidecar's audio file then becomes a separate input. Without "audioFrom", the offset
        // is just the clip's in point.
        if (sidecar.isFile()) {
            try {
                JsonObject o = new JsonParser().parse(JsonFiles.read(sidecar)).getAsJsonObject();
                if (!o.has("audio")) return null; // Sidecar ohne Tondatei: Clip bleibt stumm
                File wav = new File(media.getParentFile(), o.get("audio").getAsString());
                if (!wav.isFile()) return null;
                double from = o.get("from").getAsDouble();
                double audioFrom = o.has("audioFrom") ? o.get("audioFrom").getAsDouble() : from;
                // Example: in = 1000, from = 500, audioFrom = 2000 gives offset = −0.5 s. So the
                // sound starts 0.5 s into the clip, and ain becomes 0.
                double offset = (c.in + from - audioFrom) / 1000.0; // Tonposition = offset + Medienzeit
                leadingSilence = Math.max(0, -offset);
                if (leadingSilence >= c.srcDur / 1000.0) return null; // Ton beginnt erst nach dem Ausschnitt
                ain = Math.max(0, offset);
                povAudio = wav; // wird als nächster Eingang angehängt
                inputIdx = videoInput + 1;
            } catch (Exception e) {
                BwLog.LOG.warn("Studio-Export: POV-Ton nicht lesbar: " + e);
                return null;
            }
        } else if (!hasAudioStream(media)) {
            return null;
        }
        // The duration is shortened by the leading silence. With srcDur 4000 and 0.5 s of silence,
        // 3.5 s of sound is taken.
        StringBuilder chain = new StringBuilder("[" + inputIdx + ":a]atrim=start=" + s(ain)
                + ":duration=" + s(c.srcDur / 1000.0 - leadingSilence)
                + ",asetpts=PTS-STARTPTS");
        for (double f : tempoFactors(c.speed))
            chain.append(",atempo=").append(String.format(Locale.ROOT, "%.4f", f));
        // The leading silence is in source time, so dividing by speed converts it to timeline
        // time. At speed 2, 500 ms becomes a 250 ms extra delay after start.
        long delay = c.start + Math.round(leadingSilence * 1000.0 / c.speed);
        chain.append(",aresample=48000,adelay=").append(delay).append(":all=1[a").append(aIdx).append("]");
        aIdx++;
        return chain.toString();
    }

    /** atempo akzeptiert 0,5–2 pro Filter – Geschwindigkeiten darüber brauchen Ketten. */
    private static List<Double> tempoFactors(double speed) {
        // Splits the speed into factors within atempo's range. 4 gives [2, 2], 5 gives [2, 2,
        // 1.25], 0.25 gives [0.5, 0.5], and 1 gives none.
        List<Double> out = new ArrayList<>();
        if (Math.abs(speed - 1.0) < 0.001) return out;
        double rest = speed;
        while (rest < 0.499999999) { out.add(0.5); rest /= 0.5; }
        while (rest > 2.000000001) { out.add(2.0); rest /= 2; }
        out.add(rest);
        return out;
    }

    /** Dauer einer Mediendatei in ms, aus ffmpegs Dateiinfo gelesen; 0 wenn unbekannt. */
    public static long durationMs(File f) {
        // Reads "Duration: 00:01:02.50," from ffmpeg's stderr. The fraction is padded and cut to
        // three digits, so "50" becomes 500 and the result is 62500 ms. The last matching line
        // wins, and 0 means no match or an error.
        String ff = VideoRender.ffmpeg();
        if (ff == null || f == null || !f.isFile()) return 0;
        try {
            Process p = new ProcessBuilder(ff, "-hide_banner", "-i", f.getAbsolutePath()).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8));
            long out = 0;
            for (String line; (line = r.readLine()) != null; ) {
                int i = line.indexOf("Duration: ");
                if (i < 0) continue;
                try {
                    String[] hms = line.substring(i + 10, line.indexOf(',', i)).trim().split("[:.]");
                    out = (Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2])) * 1000
                            + (hms.length > 3 ? Long.parseLong((hms[3] + "00").substring(0, 3)) : 0);
                } catch (Exception ignored) {}
            }
            p.waitFor(10, TimeUnit.SECONDS);
            return out;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True if any line of ffmpeg's stream listing on stderr contains "Audio:". On any exception it
     * reports no sound.
     */
    private boolean hasAudioStream(File f) {
        try {
            Process p = new ProcessBuilder(ff, "-hide_banner", "-i", f.getAbsolutePath()).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8));
            boolean found = false;
            for (String line; (line = r.readLine()) != null; )
                if (line.contains("Audio:")) found = true;
            p.waitFor(10, TimeUnit.SECONDS);
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Text clips and full-size clips cover the canvas at the origin. Smaller clips sit in a corner
     * with a 40 px margin (pos 1–4) or in the center.
     */
    private static String position(StudioProject.Clip c) {
        if (c.type == 2 || c.scale >= 100) return "x=0:y=0";
        switch (c.pos) {
            case 1: return "x=40:y=40";
            case 2: return "x=main_w-overlay_w-40:y=40";
            case 3: return "x=40:y=main_h-overlay_h-40";
            case 4: return "x=main_w-overlay_w-40:y=main_h-overlay_h-40";
            default: return "x=(main_w-overlay_w)/2:y=(main_h-overlay_h)/2";
        }
    }

    /**
     * Draws onto a transparent full-frame image, so only the text covers the video. The shadow is
     * drawn 4 px lower right at alpha 180 before the white text.
     */
    private static void renderText(StudioProject.Clip c, File png) throws Exception {
        BufferedImage img = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font("SansSerif", Font.BOLD, 72));
            FontMetrics fm = g.getFontMetrics();
            // Empty or null text becomes a space, so a clear PNG is still written.
            String text = (c.text == null || c.text.isEmpty()) ? " " : c.text;
            int w = fm.stringWidth(text);
            int x, y;
            switch (c.pos) {
                case 1: x = 80; y = 160; break;               // oben links
                // y is the text baseline. 1840 − width right-aligns the text with the same 80 px
                // margin as the left side.
                case 2: x = 1840 - w; y = 160; break;         // oben rechts
                case 3: x = 80; y = 980; break;               // unten links
                case 4: x = 1840 - w; y = 980; break;         // unten rechts
                default: x = (1920 - w) / 2; y = 920; break;  // unten mittig
            }
            g.setColor(new Color(0, 0, 0, 180));
            g.drawString(text, x + 4, y + 4);
            g.setColor(Color.WHITE);
            g.drawString(text, x, y);
        } finally {
            g.dispose();
        }
        ImageIO.write(img, "png", png);
    }
}
