/*
 * Turns captured scene files into two 30-second MP4s with FFmpeg. encode copies the cut's
 * soundtrack from resources into the scratch folder, then for each orientation draws title and
 * outro PNG cards at that size, builds one FFmpeg command that joins the intro card, every scene
 * capture and the outro card over the soundtrack, and runs it with a log file. Both outputs go
 * into a delivery folder that is then moved to the destination as a whole. Scene files must
 * already exist at capture(work, i) for each scene index.
 */
package de.dranetor.client.module.general;

import de.dranetor.brand.AscendBrand;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class WeeklyMovie {
    static final String WIDE = "Ascend-16x9.mp4", TALL = "Ascend-9x16.mp4";

    static void encode(String ffmpeg, Path work, Path destination, WeeklyCut cut, int[] totals, boolean english, int accent)
        throws IOException, InterruptedException {
        // createDirectory throws if the folder already exists.
        Path delivery = Files.createDirectory(work.resolve("delivery"));
        Path song = work.resolve("theme.ogg");
        try (InputStream in = WeeklyMovie.class.getResourceAsStream("/assets/bwclient/music/" + cut.track + ".ogg")) {
            if (in == null) throw new IOException("Missing soundtrack " + cut.track);
            Files.copy(in, song);
        }
        // title.png and logo.png are overwritten for each orientation, so the cards are redrawn at
        // that size inside the loop; an exception in either pass skips the move, so the
        // destination never appears with one video only.
        for (boolean vertical : new boolean[] {false, true}) {
            String format = vertical ? TALL : WIDE;
            Path title = work.resolve("title.png"), logo = work.resolve("logo.png");
            int w = vertical ? 1080 : 1920, h = vertical ? 1920 : 1080;
            card(title, w, h, english, totals, accent, false);
            card(logo, w, h, english, totals, accent, true);
            List<String> command = command(ffmpeg, work, delivery.resolve(format), cut, vertical);
            run(command, work.resolve(format + ".log"));
        }
        // The atomic move makes the destination appear with both files at once or not at all.
        try { Files.move(delivery, destination, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) {
            // Across stores both videos are copied into a folder beside the destination, which is then renamed.
            Path staging = Files.createTempDirectory(destination.toAbsolutePath().getParent(), "delivery");
            for (String name : new String[] {WIDE, TALL}) Files.copy(delivery.resolve(name), staging.resolve(name));
            Files.move(staging, destination);
        }
    }

    /**
     * Shared with WeeklyMontage.advance, which records scene i to this path.
     */
    static Path capture(Path work, int index) { return work.resolve("scene-" + index + ".mp4"); }

    /**
     * Inputs are numbered in order: scenes 0..count-1, the title card as count, the logo card as
     * count+1 and the soundtrack as count+2; with 3 scenes the audio is input 5 and concat joins 5
     * segments. -n makes FFmpeg refuse to overwrite an existing output.
     */
    private static List<String> command(String ffmpeg, Path work, Path output, WeeklyCut cut, boolean vertical) {
        List<String> cmd = new ArrayList<>(Arrays.asList(ffmpeg, "-nostdin", "-n", "-loglevel", "error", "-filter_complex_threads", "1"));
        int count = cut.scenes.size();
        for (int i = 0; i < count; i++) cmd.addAll(Arrays.asList("-i", capture(work, i).toString()));
        cmd.addAll(Arrays.asList("-loop", "1", "-framerate", "30", "-i", work.resolve("title.png").toString(),
            "-loop", "1", "-framerate", "30", "-i", work.resolve("logo.png").toString(),
            "-i", work.resolve("theme.ogg").toString()));
        StringBuilder filter = new StringBuilder();
        filter.append('[').append(count).append(":v]trim=end_frame=").append(cut.intro)
            .append(",setpts=PTS-STARTPTS,setsar=1,format=yuv420p[intro];");
        for (int i = 0; i < count; i++) {
            WeeklyCut.Scene scene = cut.scenes.get(i);
            filter.append('[').append(i).append(":v]");
            // Timestamps become (N + clip(N - slowAt, 0, 12)) / 30 seconds, so the 12 frames from
            // slowAt last twice as long and later frames shift by 12; with slowAt 40, frame 46
            // lands at 52/30 s and frame 53 at 65/30 s.
            if (scene.slowAt >= 0) filter.append("setpts='(N+clip(N-").append(scene.slowAt)
                .append(",0,").append(12).append("))/(30*TB)',");
            else filter.append("setpts=PTS-STARTPTS,");
            filter.append("fps=30:start_time=0,");
            // A centred 608x1080 crop is scaled to 1080x1920 for the vertical format.
            if (vertical) filter.append("crop=608:1080:(iw-608)/2:0,scale=1080:1920:flags=lanczos,");
            // Cloning the last frame for 0.1 s lets a slightly short capture still reach exactly
            // scene.frames frames.
            filter.append("tpad=stop_mode=clone:stop_duration=0.1,trim=end_frame=").append(scene.frames)
                .append(",setsar=1,format=yuv420p[s").append(i).append("];");
        }
        filter.append('[').append(count + 1).append(":v]trim=end_frame=").append(cut.outro)
            .append(",setpts=PTS-STARTPTS,setsar=1,format=yuv420p[outro];[intro]");
        for (int i = 0; i < count; i++) filter.append("[s").append(i).append(']');
        // The soundtrack is cut to 30 seconds and fades out over its last second; -t 30 also caps
        // the video length.
        filter.append("[outro]concat=n=").append(count + 2).append(":v=1:a=0[video];[").append(count + 2)
            .append(":a]atrim=duration=30,afade=t=out:st=29:d=1[audio]");
        cmd.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[video]", "-map", "[audio]",
            "-t", "30", "-c:v", "libx264", "-threads", "3", "-preset", "fast", "-crf", "18",
            "-c:a", "aac", "-b:a", "192k", "-movflags", "+faststart", output.toString()));
        return cmd;
    }

    /**
     * Output and errors go to the log; a run over 10 minutes or a nonzero exit throws with the log
     * text, and finally kills a process still alive after a timeout or interrupt.
     */
    private static void run(List<String> command, Path log) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            if (!process.waitFor(10, TimeUnit.MINUTES)) throw new IOException("Weekly encode timed out");
            if (process.exitValue() != 0) throw new IOException("Weekly encoder exited " + process.exitValue()
                + ": " + new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
        } finally { if (process.isAlive()) process.destroyForcibly(); }
    }

    /**
     * The title card shows the heading and the totals; the outro card scales a 64-unit brand mark
     * by 250/64 into a 250-pixel rounded accent square above the name.
     */
    private static void card(Path file, int w, int h, boolean english, int[] totals, int accent, boolean outro) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(accent);
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(0x18273A), w, h, new Color(0x070B14)));
            g.fillRect(0, 0, w, h);
            if (outro) {
                int size = 250;
                Graphics2D mark = (Graphics2D) g.create();
                try {
                    mark.translate((w - size) / 2, h / 2 - 190);
                    mark.scale(size / 64.0, size / 64.0);
                    mark.setColor(color); mark.fillRoundRect(0, 0, 64, 64, 24, 24);
                    AscendBrand.draw(mark, 0, 0, 64, Color.WHITE);
                } finally { mark.dispose(); }
                text(g, "ASCEND", w / 2, h / 2 + 160, 82, Color.WHITE);
            } else {
                text(g, "ASCEND · BED WARS", w / 2, h / 2 - 180, 44, Color.WHITE);
                text(g, english ? "Your week" : "Deine Woche", w / 2, h / 2 - 35, 110, Color.WHITE);
                String[] labels = english ? new String[] {"Wins", "Beds", "Finals"} : new String[] {"Siege", "Betten", "Finals"};
                for (int i = 0; i < totals.length; i++) {
                    // Columns are 230 pixels apart around the centre: at width 1920 three totals
                    // sit at 730, 960 and 1190.
                    int x = w / 2 + (i - 1) * 230;
                    text(g, String.valueOf(totals[i]), x, h / 2 + 115, 82, Color.WHITE);
                    text(g, labels[i], x, h / 2 + 175, 41, new Color(0xBDCCDF));
                }
            }
        } finally { g.dispose(); }
        // ImageIO.write returns false when no PNG writer exists, which would otherwise leave the
        // card missing silently.
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG writer unavailable");
    }

    /**
     * Centres the text horizontally on cx, with y as the baseline.
     */
    private static void text(Graphics2D g, String text, int cx, int y, int size, Color color) {
        g.setFont(new Font("SansSerif", Font.BOLD, size)); g.setColor(color);
        g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2, y);
    }
}
