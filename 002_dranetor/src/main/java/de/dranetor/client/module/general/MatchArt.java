/*
 * Appends one CSV row per finished round for the current account and turns the stored rows into an
 * abstract painting, one flowing stroke per round. Each stroke's length, width, color, glow and
 * fading follow the round's duration, kills, team, win and lost time. All file access and
 * rendering submitted here run on one daemon worker thread, so appends, reads and writes happen in
 * the order they were submitted. A painting can be saved as a PNG frame, exported, or copied into
 * the wallpaper file; for a given UUID and row list the result is the same every time.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/** Erzeugt aus den Rundenstatistiken des Spielers ein abstraktes Bild. */
public final class MatchArt {
    /**
     * Logical canvas size; render() draws in these units and scales them to the requested size.
     */
    private static final int WIDTH = 1600;
    private static final int HEIGHT = 1000;
    /**
     * Ink per team letter, indexed by the letter's position in "RBGYAWPS"; '?' gets a fixed grey
     * instead.
     */
    private static final int[] COLORS = {
            0xE14646, 0x4678E6, 0x50C86E, 0xF0C83C,
            0x46D2DC, 0xEBEBF0, 0xF078BE, 0x8C8C96};
    /**
     * Tasks run one at a time in submission order; the thread is a daemon, so it does not keep the
     * JVM alive.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Ascend-MatchArt"); t.setDaemon(true); return t;
            });

    /**
     * One round as stored on disk; row() and parse() match for valid values, e.g. id 5, team R,
     * 600 s, 3 kills, lost -1, won gives "5,R,600,3,-1,1".
     */
    static final class Stroke {
        final long id; final char team; final int duration, kills, lost; final boolean won;
        Stroke(long id, char team, int duration, int kills, int lost, boolean won) {
            this.id = id; this.team = team; this.duration = duration; this.kills = kills;
            this.lost = lost; this.won = won;
        }
        String row() { return id + "," + team + "," + duration + "," + kills + ","
                + lost + "," + (won ? 1 : 0); }
        static Stroke parse(String row) {
            // Limit -1 keeps trailing empty fields, so the count of exactly six parts reflects the
            // real row.
            String[] part = row.split(",", -1);
            if (part.length != 6 || part[1].length() != 1
                    || !"0".equals(part[5]) && !"1".equals(part[5])) return null;
            try {
                long id = Long.parseLong(part[0]); char team = part[1].charAt(0);
                int duration = Integer.parseInt(part[2]), kills = Integer.parseInt(part[3]),
                        lost = Integer.parseInt(part[4]);
                // Rejects a non-positive id or duration, negative kills, lost below -1 and any
                // team outside the set; -1 means no lost time, because paintStroke only fades when
                // lost >= 0.
                if (id <= 0 || duration <= 0 || kills < 0 || lost < -1
                        || team != '?' && "RBGYAWPS".indexOf(team) < 0) return null;
                return new Stroke(id, team, duration, kills, lost, "1".equals(part[5]));
            } catch (NumberFormatException rejected) { return null; }
        }
    }

    /**
     * The rendered image plus the number of deduplicated rounds it was drawn from.
     */
    public static final class Painting {
        public final BufferedImage image;
        public final int games;
        Painting(BufferedImage image, int games) { this.image = image; this.games = games; }
    }

    private MatchArt() {}

    private static UUID player() {
        return Minecraft.func_71410_x().func_110432_I().func_148256_e().getId();
    }

    private static java.io.File dir(UUID player) {
        return ClientConfig.dataFile("match-art/" + player);
    }

    private static java.io.File history(UUID player) {
        return new java.io.File(dir(player), "rounds.csv");
    }

    public static java.io.File wallpaper() {
        return new java.io.File(dir(player()), "wallpaper.png");
    }

    /**
     * The UUID and the stroke are built on the caller's thread and only the append runs on the
     * worker. Blank lines left by the surrounding newlines fail parse() and are skipped on read.
     */
    static void record(AiCoach.RoundLog run) {
        java.io.File file = history(player());
        // Unknown team letters are stored as '?' so the row passes parse()'s team check.
        char team = "RBGYAWPS".indexOf(run.ownTeam) >= 0 ? run.ownTeam : '?';
        Stroke stroke = new Stroke(run.start, team, run.durationSec, run.kills,
                run.bedLostSec, run.won);
        WORKER.execute(() -> {
            try {
                // führender Zeilenumbruch verhindert das Zusammenkleben mit einer unvollständigen letzten Zeile.
                Files.createDirectories(file.toPath().getParent());
                Files.write(file.toPath(),
                        ("\n" + stroke.row() + "\n").getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                BwLog.LOG.warn("Match art round could not be saved", e);
            }
        });
    }

    /**
     * The first occurrence of an id wins and file order is kept, so a repeated row does not shift
     * the stroke indices that render() uses for seeding.
     */
    static List<Stroke> strokes(List<String> rows) {
        // doppelt eingetragene Runden-IDs zählen nur einmal.
        Map<Long, Stroke> result = new LinkedHashMap<Long, Stroke>();
        for (String row : rows) {
            Stroke stroke = Stroke.parse(row);
            if (stroke != null) result.putIfAbsent(stroke.id, stroke);
        }
        return new ArrayList<Stroke>(result.values());
    }

    /**
     * Reads and renders on the worker. A missing file gives a blank canvas with games 0, and an
     * IOException completes the future exceptionally as UncheckedIOException.
     */
    public static CompletableFuture<Painting> preview(boolean light) {
        UUID player = player();
        java.io.File file = history(player);
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<Stroke> rows = file.isFile()
                        ? strokes(Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
                        : Collections.<Stroke>emptyList();
                return new Painting(render(player, rows, light, WIDTH, HEIGHT), rows.size());
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }, WORKER);
    }

    public static void share(Painting painting) {
        StatCards.exportCreative("match-art", () -> painting.image);
    }

    /**
     * Newest PNG by modification time; null when the frames folder does not exist or holds no PNG.
     */
    public static java.io.File latestFrame() {
        java.io.File[] files = new java.io.File(dir(player()), "frames")
                .listFiles(f -> f.isFile() && f.getName().endsWith(".png"));
        java.io.File best = null;
        if (files != null)
            for (java.io.File f : files) if (best == null || f.lastModified() > best.lastModified()) best = f;
        return best;
    }

    /** Speichert das Bild im Frames-Ordner des Spielers. */
    public static CompletableFuture<java.io.File> frame(
            Painting painting, boolean light) {
        // The player and the language are read here, before the worker runs.
        java.io.File base = dir(player());
        boolean english = Lang.english();
        return CompletableFuture.supplyAsync(() -> {
            try {
                java.io.File frames = new java.io.File(base, "frames");
                Files.createDirectories(frames.toPath());
                String prefix = (english ? "My-first-" : "Meine-ersten-")
                        + painting.games + (english ? "-games-" : "-Runden-")
                        + (light ? "light-" : "night-");
                // createTempFile adds a unique number after the prefix, so frames never overwrite
                // each other, e.g. "My-first-12-games-night-" plus digits and ".png".
                java.io.File out = java.io.File.createTempFile(prefix, ".png", frames);
                ImageIO.write(painting.image, "png", out);
                return out;
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }, WORKER);
    }

    /** Ersetzt das Hintergrundbild über eine temporäre Datei; null entfernt es. */
    public static CompletableFuture<java.io.File> setWallpaper(java.io.File image) {
        // Both branches complete the future with null.
        java.io.File out = wallpaper();
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (image == null) Files.deleteIfExists(out.toPath());
                else {
                    java.nio.file.Path tmp = new java.io.File(out.getParentFile(),
                            "wallpaper.tmp").toPath();
                    // Copying to a temporary file in the same folder and then moving it over
                    // wallpaper.png means a reader never sees a half-copied wallpaper.
                    Files.copy(image.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return null;
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }, WORKER);
    }

    /**
     * Completes with null on IOException instead of failing; ImageIO.read also returns null for
     * formats it cannot decode.
     */
    public static CompletableFuture<BufferedImage> loadWallpaper(java.io.File file) {
        return CompletableFuture.supplyAsync(() -> {
            try { return ImageIO.read(file); } catch (IOException e) { return null; }
        }, WORKER);
    }

    static BufferedImage render(UUID player, List<Stroke> rows, boolean light, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Drawing stays in WIDTH x HEIGHT units and this scale maps them onto the requested pixel
        // size.
        g.scale(width / (double) WIDTH, height / (double) HEIGHT);
        Color paper = light ? new Color(244, 238, 226) : new Color(14, 16, 30);
        g.setColor(paper); g.fillRect(0, 0, WIDTH, HEIGHT);
        // The seed folds the UUID's two halves together with XOR; a null player uses 0.
        long seed = player == null ? 0 : player.getMostSignificantBits() ^ player.getLeastSignificantBits();
        // One tide per player shifts the flow field equally for all of that player's strokes.
        double tide = new Random(seed).nextDouble() * 10;
        // eigener Zufallsstrom je Runde, abgeleitet aus dem Spieler-Seed.
        for (int index = 0; index < rows.size(); index++) {
            // Seeding by index means appending a round adds one stroke without moving the strokes
            // drawn before it.
            Random rng = new Random(seed ^ (index + 1L) * 0x9E3779B97F4A7C15L);
            paintStroke(g, rows.get(index), tide, rng, light, paper);
        }
        g.dispose();
        return image;
    }

    private static void paintStroke(Graphics2D g, Stroke run, double tide,
                                    Random rng, boolean light, Color paper) {
        int team = "RBGYAWPS".indexOf(run.team);
        Color ink = team >= 0 ? new Color(COLORS[team]) : new Color(154, 153, 161);
        if (light) ink = ink.darker();
        // The start point lies between 7% and 93% of each axis.
        double x = (0.07 + rng.nextDouble() * 0.86) * WIDTH;
        double y = (0.07 + rng.nextDouble() * 0.86) * HEIGHT;
        double heading = rng.nextDouble() * Math.PI * 2;
        // Length grows with duration up to 420 segments: 600 s gives 36 + 102 = 138, and the cap
        // applies from about 2260 s on.
        int segments = (int) Math.min(420, 36 + run.duration * 0.17);
        // Kills widen the line up to 25: 4 kills give 3.2 + 5.8 = 9.0, and 25 or more give 39.45.
        float width = 3.2F + Math.min(run.kills, 25) * 1.45F;
        java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
        path.moveTo(x, y);
        double[] xs = new double[segments + 1]; double[] ys = new double[segments + 1];
        xs[0] = x; ys[0] = y;
        for (int i = 1; i <= segments; i++) {
            // The direction comes from a sine/cosine field of the current position and the tide,
            // offset by the stroke's own heading.
            double angle = heading + Math.sin(x * 0.004 + tide) * 1.3 + Math.cos(y * 0.005 - tide * .7);
            if (x < 40 || x > WIDTH - 40 || y < 40 || y > HEIGHT - 40) {
                // am Rand zur Blattmitte zurücklenken.
                double center = Math.atan2(500 - y, 800 - x);
                // (800, 500) is the canvas center; within 40 units of an edge, 17% of the wrapped
                // angle difference is added to the heading on each step.
                heading += Math.atan2(Math.sin(center - angle), Math.cos(center - angle)) * .17;
            }
            // Each step moves 3.3 units and is clamped to 12 units from every edge.
            x = Math.max(12, Math.min(WIDTH - 12, x + Math.cos(angle) * 3.3));
            y = Math.max(12, Math.min(HEIGHT - 12, y + Math.sin(angle) * 3.3));
            xs[i] = x; ys[i] = y; path.lineTo(x, y);
        }
        // glühender Halo nur für Siege, dichte Kopie für alle.
        if (run.won) {
            g.setColor(ink);
            // Three passes at 10% alpha, with widths width + 18, + 12 and + 6, build the glow
            // under the main line.
            for (int glow = 3; glow >= 1; glow--) {
                g.setComposite(AlphaComposite.SrcOver.derive(.10F));
                g.setStroke(new BasicStroke(width + glow * 6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
        }
        g.setColor(ink); g.setComposite(AlphaComposite.SrcOver);
        // Segments are drawn one by one so width and color can change along the path.
        for (int i = 0; i < segments; i++) {
            double progress = i / (double) segments;
            // Past the lost share of the duration the line fades; e.g. lost 300 of 600 s fades the
            // second half, drawn in a half-paper color at 45% width.
            boolean dead = run.lost >= 0 && progress >= run.lost / (double) run.duration;
            // The taper runs from 0.44 at both ends to 1.0 in the middle.
            float taper = 0.44F + 0.56F * (float) Math.sin(progress * Math.PI);
            g.setColor(dead ? blend(ink, paper) : ink);
            g.setStroke(new BasicStroke(width * taper * (dead ? .45F : 1), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine((int) xs[i], (int) ys[i], (int) xs[i + 1], (int) ys[i + 1]);
        }
        // Six rays 60 degrees apart start at the stroke's end point, where the walk left x and y,
        // and are width + 6 long.
        if (run.won) {
            g.setColor(light ? new Color(135, 89, 21) : new Color(255, 240, 200));
            g.setStroke(new BasicStroke(1.8F));
            for (int ray = 0; ray < 6; ray++) {
                double a = ray * Math.PI / 3;
                g.drawLine((int) x, (int) y, (int) (x + Math.cos(a) * (width + 6)), (int) (y + Math.sin(a) * (width + 6)));
            }
        }
    }

    /**
     * Averages each channel, rounded down.
     */
    private static Color blend(Color a, Color b) {
        return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2,
                (a.getBlue() + b.getBlue()) / 2);
    }
}
