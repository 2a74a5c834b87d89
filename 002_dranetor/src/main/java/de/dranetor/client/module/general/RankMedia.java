/*
 * Adds a rank frame to screenshots and rank title cards to exported replay movies. Still images
 * are drawn on in place by decorate(), which scales every size from the image's shorter side.
 * writeShot() and photo() decorate only when RankAppearance.has(17) and the "photo" toggle allow
 * it. For movies, videoStyle() captures the profile and name. VideoStyle.apply() then renders
 * intro and outro cards to temporary PNGs and has an ffmpeg process overlay them onto the movie.
 * The result replaces the input file only if the export succeeded.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/** Rank screenshot/video framing. All overlays are client-local finishing touches. */
public final class RankMedia {
    private RankMedia() {}
    /**
     * False whenever screenRecording is set or webTarget ends in "|full". Otherwise true for a
     * montage, a non-POV shot, or a webTarget ending in "|hl". For example, pov=true,
     * montage=false, webTarget="x|hl" gives true.
     */
    static boolean presentationAllowed(boolean screenRecording, boolean pov, boolean montage, String webTarget) {
        return !screenRecording && (webTarget == null || !webTarget.endsWith("|full")) && (montage || !pov || (webTarget != null && webTarget.endsWith("|hl")));
    }

    /**
     * Only a BufferedImage can be drawn on, so any other RenderedImage is written unchanged. A
     * decorated image is changed in place before ImageIO writes it, so the caller's pixels change
     * as well.
     */
    public static boolean writeShot(RenderedImage image, String format, File file) throws IOException {
        if (image instanceof BufferedImage && RankAppearance.has(17) && RankAppearance.on("photo", false))
            decorate((BufferedImage) image, RankAppearance.own(), Minecraft.func_71410_x().func_110432_I().func_111285_a(), false);
        return ImageIO.write(image, format, file);
    }

    public static void photo(BufferedImage image) {
        if (RankAppearance.has(17) && RankAppearance.on("photo", false))
            decorate(image, RankAppearance.own(), Minecraft.func_71410_x().func_110432_I().func_111285_a(), false);
    }

    /**
     * Does nothing when p is null. With title false it draws a border, corner brackets and a name
     * panel; title true also adds a centred card.
     */
    static void decorate(BufferedImage image, RankAppearance.Profile p, String name, boolean title) {
        if (p == null) return;
        int w = image.getWidth(), h = image.getHeight(), s = Math.min(w, h);
        // Sizes scale with the shorter side and have minimums. For 1920x1080, s=1080 gives
        // stroke=4, pad=27 and cell=30.
        int stroke = Math.max(2, s / 240), pad = Math.max(8, s / 40), cell = Math.max(12, s / 36);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color accent = new Color(p.rank.color, true);
            g.setColor(accent);
            g.fillRect(0, 0, w, stroke); g.fillRect(0, h - stroke, w, stroke);
            g.fillRect(0, 0, stroke, h); g.fillRect(w - stroke, 0, stroke, h);
            int mark = Math.max(18, s / 16);
            g.setStroke(new BasicStroke(Math.max(1f, stroke * .5f)));
            // i%2 picks the left or right edge and i<2 picks the top or bottom edge. dx and dy
            // point each bracket's two arms inward, away from its corner.
            for (int i = 0; i < 4; i++) {
                int x = i % 2 == 0 ? pad : w - pad, y = i < 2 ? pad : h - pad, dx = i % 2 == 0 ? 1 : -1, dy = i < 2 ? 1 : -1;
                g.drawLine(x, y, x + dx * mark, y); g.drawLine(x, y, x, y + dy * mark);
            }
            // The panel sits pad above the bottom edge. At 1080p, ph=87 and emblem=60, so
            // py=1080-87-27=966.
            int ph = cell * 2 + pad, emblem = cell * 2, py = h - ph - pad;
            g.setFont(new Font("SansSerif", Font.BOLD, cell));
            // The name is shortened to the width left after the emblem and padding; that width is
            // clamped at 0 for tiny images.
            String shown = fit(g, RankAppearance.clean(name, 24), Math.max(0, w - pad * 5 - emblem));
            // The panel is at least six cells wide even for a short name, and the next line caps
            // it at w-pad*2 so it stays inside the image.
            int pw = Math.max(g.getFontMetrics().stringWidth(shown), cell * 6) + emblem + pad * 3;
            g.setColor(new Color(8, 16, 27, 218));
            g.fillRoundRect(pad, py, Math.min(w - pad * 2, pw), ph, pad, pad);
            stamp(g, pad + pad * .6, py + (ph - emblem) / 2.0, emblem, accent);
            int x = pad + emblem + pad * 3 / 2;
            // The name's baseline lies one cell below the panel top and the rank line's lies two
            // cells below; both are nudged down by pad/3.
            g.setColor(Color.WHITE); g.drawString(shown, x, py + cell + pad / 3);
            g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(10, cell * 3 / 5)));
            g.setColor(accent); g.drawString(p.rank.name.toUpperCase(Locale.ROOT) + " / ASCEND", x, py + cell * 2 + pad / 3);
            if (!title) return;
            // The card is centred and at most 23 cells wide. At 1080p, cardW=min(1866,690)=690 and
            // cardH=180.
            int cardW = Math.min(w - pad * 2, cell * 23), cardH = cell * 6, cardX = (w - cardW) / 2, cardY = h / 2 - cardH / 2, icon = cell * 3;
            g.setColor(new Color(8, 16, 27, 225)); g.fillRoundRect(cardX, cardY, cardW, cardH, pad, pad);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 80));
            g.setStroke(new BasicStroke(1f)); g.drawRoundRect(cardX, cardY, cardW, cardH, pad, pad);
            stamp(g, cardX + pad, cardY + (cardH - icon) / 2.0, icon, accent);
            int textX = cardX + icon + pad * 2;
            g.setFont(new Font("SansSerif", Font.BOLD, cell * 2)); g.setColor(Color.WHITE);
            g.drawString("ASCEND", textX, cardY + cell * 3);
            g.setFont(new Font("SansSerif", Font.PLAIN, cell)); g.setColor(accent);
            g.drawString(fit(g, p.rank.name + " / " + RankAppearance.clean(name, 24), Math.max(0, cardW - (textX - cardX) - pad)), textX, cardY + cell * 9 / 2);
            // Draws a thin accent bar just above the card's bottom edge, inset by pad on each
            // side.
            g.fillRoundRect(cardX + pad, cardY + cardH - pad / 2, cardW - pad * 2, Math.max(2, stroke), stroke, stroke);
        } finally { g.dispose(); }
    }
    /**
     * Drops one character at a time and appends "…" until the text fits. It returns "" if even one
     * character plus the ellipsis is too wide.
     */
    private static String fit(Graphics2D g, String value, int width) {
        if (g.getFontMetrics().stringWidth(value) <= width) return value;
        int end = value.length();
        while (end > 0 && g.getFontMetrics().stringWidth(value.substring(0, end) + "…") > width) end--;
        return end == 0 ? "" : value.substring(0, end) + "…";
    }
    /**
     * Scaling by size/32 makes a shape laid out in a 32-by-32 box fill size pixels at (x, y).
     */
    private static void stamp(Graphics2D g, double x, double y, double size, Color color) {
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        at.scale(size / 32.0, size / 32.0);
        g.setColor(color); g.fill(at.createTransformedShape(AscendMark.create()));
    }

    /** Overlays a rank title card intro and outro onto an exported replay movie via ffmpeg. */
    static final class VideoStyle {
        final RankAppearance.Profile profile; final String name;
        VideoStyle(RankAppearance.Profile profile, String name) { this.profile = profile; this.name = name; }
        /**
         * Returns silently unless ffmpeg is set, seconds>0, RankAppearance.has(18) and the
         * "replay" toggle are on, and the equipped rank still matches this profile.
         */
        void apply(String ffmpeg, File input, int width, int height, double seconds) throws Exception {
            if (ffmpeg == null || seconds <= 0 || !RankAppearance.has(18) || !RankAppearance.on("replay", false)) return;
            CosmeticRanks.Rank equipped = ShopCosmetics.rank();
            if (equipped == null || !equipped.id.equals(profile.rank.id)) return;
            // Temporary files live beside the input, so the later Files.move stays within one
            // directory.
            File opening = File.createTempFile("ascend-rank-intro-", ".png", input.getParentFile());
            File closing = File.createTempFile("ascend-rank-outro-", ".png", input.getParentFile());
            File out = File.createTempFile("ascend-rank-movie-", ".mp4", input.getParentFile());
            try {
                // The cards are transparent ARGB images, so the movie stays visible everywhere
                // decorate() did not paint.
                BufferedImage intro = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); decorate(intro, profile, name, true); ImageIO.write(intro, "png", opening); intro.flush();
                BufferedImage outro = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); decorate(outro, profile, "GG. " + name, true); ImageIO.write(outro, "png", closing); outro.flush();
                // The intro covers t<1.8 and the outro starts at max(1.8, seconds-1.8). For
                // seconds=10 the outro starts at 8.2; for seconds=2 it starts at 1.8, right after
                // the intro.
                String graph = "[0:v][1:v]overlay=shortest=1:enable='lt(t,1.8)'[head];[head][2:v]overlay=shortest=1:enable='gte(t,"
                    + String.format(Locale.ROOT, "%.6f", Math.max(1.8, seconds - 1.8)) + ")'[ranked]";
                // The looped stills never end, so -t caps the output at the movie length. "0:a?"
                // maps audio only if the input has any.
                List<String> command = Arrays.asList(ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-i", input.getAbsolutePath(),
                    "-loop", "1", "-i", opening.getAbsolutePath(), "-loop", "1", "-i", closing.getAbsolutePath(), "-filter_complex", graph,
                    "-map", "[ranked]", "-map", "0:a?", "-t", String.format(Locale.ROOT, "%.6f", seconds), "-c:v", "libx264", "-preset", "fast", "-crf", "18",
                    "-pix_fmt", "yuv420p", "-c:a", "copy", "-movflags", "+faststart", out.getAbsolutePath());
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // If the process does not finish within 180 seconds it is killed and the export
                // fails.
                if (!process.waitFor(180, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Rank title card export timed out"); }
                // An output under 100 bytes counts as a failed export even when the exit code is
                // 0.
                if (process.exitValue() != 0 || out.length() < 100) throw new IOException("Rank title card export failed");
                // The input is overwritten only after both checks pass. The finally block then
                // removes the temporary files, and deleteIfExists ignores the output file already
                // moved away.
                Files.move(out.toPath(), input.toPath(), StandardCopyOption.REPLACE_EXISTING);
                BwLog.LOG.info("[RankMedia] Native replay intro/outro composed for " + profile.rank.id);
            } finally { Files.deleteIfExists(opening.toPath()); Files.deleteIfExists(closing.toPath()); Files.deleteIfExists(out.toPath()); }
        }
    }
    /**
     * Returns null when there is no profile, the rank lacks 18, or the "replay" toggle is off. The
     * name is taken from the Minecraft client now; apply() checks its conditions again at export
     * time.
     */
    static VideoStyle videoStyle() {
        RankAppearance.Profile profile = RankAppearance.own();
        return profile == null || !profile.rank.has(18) || !RankAppearance.on("replay", false)
            ? null : new VideoStyle(profile, Minecraft.func_71410_x().func_110432_I().func_111285_a());
    }
}
