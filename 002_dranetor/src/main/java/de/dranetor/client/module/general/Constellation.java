/*
 * Turns a list of unlocked achievements into a star map. Each achievement becomes a Star placed
 * around its genre's Region center by a SHA-256 hash of player and id, and connect links each
 * region's stars with a minimum spanning tree. open builds the map for the current player and
 * keeps a session-only set of seen ids, so that pulse can fade in stars that appeared since the
 * previous opening. next cycles through the stars with wrap-around, and share renders the same
 * geometry into a 1600 by 900 image that it hands to StatCards for export.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Lang;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Pure geometry and look of the star map. One achievement becomes exactly one
 *  star; its region follows the genre, while angle and distance are derived from
 *  the player UUID and the stable id, so every map is personal and reproducible. */
public final class Constellation {

    /**
     * Five regions, each with a label color and a center given as fractions of the map's width and
     * height. Stars scatter around these centers.
     */
    public enum Region {
        BLADE("Die Klinge", "The Blade", 0xFFAA8C, 0.19f, 0.32f),
        BUILDER("Der Baumeister", "The Builder", 0x8CDCFF, 0.81f, 0.32f),
        ALLIANCE("Das Bündnis", "The Alliance", 0xFFE696, 0.50f, 0.43f),
        PLANET("Der kleine Planet", "The Little Planet", 0xC8AAFF, 0.27f, 0.76f),
        STAIR("Die Treppe", "The Stairway", 0xA0FFBE, 0.73f, 0.76f);

        final String titleDe, en;
        public final int rgb;
        public final float x, y;

        Region(final String de, final String en, final int rgb, final float x, final float y) {
            titleDe = de;
            this.en = en;
            this.rgb = rgb;
            this.x = x;
            this.y = y;
        }

        public String title() {
            return Lang.english() ? en : titleDe;
        }

        /**
         * Shorter labels; Planet is the same word in both languages.
         */
        public String shortTitle() {
            return switch (this) {
                case BLADE -> Lang.english() ? "Blade" : "Klinge";
                case BUILDER -> Lang.english() ? "Builder" : "Baumeister";
                case ALLIANCE -> Lang.english() ? "Alliance" : "Bündnis";
                case PLANET -> "Planet";
                default -> Lang.english() ? "Stairway" : "Treppe";
            };
        }
    }

    public static final class Star {
        public final Erfolge.Def achievement;
        public final Region region;
        public final float x, y, size, phase;
        public final boolean legend;

        Star(final UUID player, final Erfolge.Def achievement) {
            this.achievement = achievement;
            region = region(achievement.genre);
            // The 32-byte digest is read as consecutive ints: the first gives the angle, the
            // second a radius between 0.018 and 0.12, and the third the twinkle phase. The same
            // player and id therefore always give the same star.
            final var hash = hash(player + ":" + achievement.id);
            final double angle = unit(hash.getInt()) * Math.PI * 2;
            final double radius = 0.018 + unit(hash.getInt()) * 0.102;
            x = region.x + (float) (Math.cos(angle) * radius);
            // The vertical spread is stretched by 1.7.
            y = region.y + (float) (Math.sin(angle) * radius * 1.7);
            legend = achievement.tier >= 3;
            // Size grows with tier, capped at tier 3. Tier 0 gives 1.25, and tier 3 or higher
            // gives 2.9 and also marks the star as a legend.
            size = 1.25f + Math.min(3, achievement.tier) * 0.55f;
            phase = (float) (unit(hash.getInt()) * Math.PI * 2);
        }
    }

    public static final class Line {
        public final Star from, to;

        Line(final Star from, final Star to) {
            this.from = from;
            this.to = to;
        }
    }

    public final List<Star> stars;
    public final List<Line> lines;
    /**
     * Star count per region, filled once in the constructor and read by count.
     */
    private final int[] regionCounts = new int[Region.values().length];

    // Held for the running Minecraft session only, never saved. An empty set
    // therefore means a fresh start: unlocks at the first opening are quiet,
    // not celebrated.
    private static final Set<String> known = new HashSet<>();
    /**
     * Ids unlocked since the previous opening by the same player. Cleared and refilled on every
     * open, and read by pulse.
     */
    private static final Set<String> fresh = new HashSet<>();
    private static UUID lastPlayer;
    private static Constellation current;
    private static long openedAt;

    Constellation(final UUID player, final List<Erfolge.Def> unlocked) {
        stars = new ArrayList<>();
        // Sorting by id fixes the star order regardless of input order, so next steps through
        // stars in id order and each region's tree comes out the same.
        unlocked.stream().sorted(Comparator.comparing(d -> d.id))
                .forEach(d -> stars.add(new Star(player, d)));
        for (final var star : stars) regionCounts[star.region.ordinal()]++;
        lines = new ArrayList<>();
        for (final var region : Region.values()) {
            final List<Star> group = new ArrayList<>();
            for (final var s : stars) if (s.region == region) group.add(s);
            connect(group);
        }
    }

    /**
     * A null region means all stars.
     */
    public int count(final Region region) {
        return region == null ? stars.size() : regionCounts[region.ordinal()];
    }

    /** Wrap-around selection, optionally limited to one region. */
    public Star next(final Star selected, final Region region,
                     final int direction) {
        final int n = stars.size();
        if (n == 0) return null;
        final int anchor = stars.indexOf(selected);
        // Without a valid selection, the start sits just outside the list. The first step then
        // lands on index 0 going forward, or on the last star going backward.
        int i = anchor < 0 ? (direction < 0 ? 0 : -1) : anchor;
        for (int offset = 1; offset <= n; offset++) {
            // floorMod wraps in both directions; for example, with five stars, selection 4 and
            // direction 1 give index 0. After n steps every star has been tried once, and null
            // means no star lies in the region.
            final var candidate = stars.get(Math.floorMod(i + offset * direction, n));
            if (region == null || candidate.region == region) return candidate;
        }
        return null;
    }

    public static Constellation open() {
        final UUID player =
                Minecraft.func_71410_x().func_110432_I().func_148256_e().getId();
        // The known set is kept only when a map exists and the player is unchanged. Otherwise it
        // is cleared, and because same is false, fresh stays empty for this opening.
        final boolean same = current != null && Objects.equals(player, lastPlayer);
        if (!same) known.clear();
        fresh.clear();
        final List<Erfolge.Def> unlocked = new ArrayList<>();
        for (final var d : Erfolge.all()) {
            if (!Erfolge.unlocked(d)) continue;
            unlocked.add(d);
            // known.add returns true only for ids not yet seen this session.
            if (known.add(d.id) && same) fresh.add(d.id);
        }
        current = new Constellation(player, unlocked);
        lastPlayer = player;
        openedAt = System.currentTimeMillis();
        return current;
    }

    /** Fade-in factor for stars unlocked since the previous opening. */
    public static float pulse(final Star star, final long now, final boolean moving) {
        // Applies only while moving, to fresh stars, during the first 1,400 ms after open. The
        // factor rises linearly, so 700 ms gives 0.5; in every other case it is 1.
        if (moving && now - openedAt < 1400L && fresh.contains(star.achievement.id))
            return Math.max(0f, (now - openedAt) / 1400f);
        return 1f;
    }

    private static ByteBuffer hash(final String input) {
        try {
            return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    private static double unit(final int n) {
        // Maps the int's 32 bits to [0, 1) by dividing its unsigned value by 2^32.
        return Integer.toUnsignedLong(n) / (double) 0x1_0000_0000L;
    }

    static Region region(final String genre) {
        return switch (genre) {
            case "Kampf", "Siege & Serien", "Ranked & Turniere" -> Region.BLADE;
            case "Betten", "Bauen & Bewegung", "Wirtschaft & Shop" -> Region.BUILDER;
            case "Taktik & Teamplay", "Sozial", "Saison & Events" -> Region.ALLIANCE;
            case "Ascy", "Style & Client", "Replay & Content", "Geheim" -> Region.PLANET;
            // Genres not listed above, including any new ones, land in STAIR.
            default -> Region.STAIR;
        };
    }

    /** Minimaler Spannbaum je Region; horizontale Abstände zählen 1,8-fach,
     *  damit breite Regionscluster nicht zu einer senkrechten Leiter werden. */
    private void connect(final List<Star> group) {
        final int n = group.size();
        if (n < 2) return;
        final boolean[] used = new boolean[n];
        final double[] best = new double[n];
        final int[] from = new int[n];
        Arrays.fill(best, Double.POSITIVE_INFINITY);
        // Prim's algorithm on squared distances, starting from the group's first star. Each round
        // takes the nearest unused star, links it to the star it was reached from, and lowers the
        // remaining stars' best distances. n stars yield n - 1 lines.
        best[0] = 0;
        for (int i = 0; i < n; i++) {
            int next = -1;
            for (int j = 0; j < n; j++) if (!used[j] && (next < 0 || best[j] < best[next])) next = j;
            used[next] = true;
            final var a = group.get(next);
            if (i > 0) lines.add(new Line(group.get(from[next]), a));
            for (int j = 0; j < n; j++) {
                if (used[j]) continue;
                final var b = group.get(j);
                final double dx = (a.x - b.x) * 1.8, dy = a.y - b.y;
                final double d = dx * dx + dy * dy;
                if (d < best[j]) {
                    best[j] = d;
                    from[j] = next;
                }
            }
        }
    }

    /** Exports the map as a shareable image. */
    public void share() {
        final String player = Minecraft.func_71410_x()
                .func_110432_I().func_111285_a();
        final boolean english = Lang.english();
        // Name and language are read now, so the image uses the values at the time of this call,
        // whenever exportCreative runs the supplier.
        StatCards.exportCreative("constellation", () -> image(player, english));
    }

    BufferedImage image(final String player, final boolean english) {
        // Stars are placed over the upper 710 px; the band below holds the title line at y = 820.
        final int w = 1600, h = 900, sky = 710;
        final var image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(9, 12, 33), 0, h, new Color(31, 39, 70)));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 140; i++) {
            // The background dots follow a fixed formula of the index, so every export shows the
            // same pattern. Every seventh dot is larger and more opaque.
            final int sx = (i * 773 + 19) % w, sy = (i * 337 + 43) % sky;
            g.setColor(new Color(210, 225, 255, i % 7 == 0 ? 90 : 40));
            g.fillOval(sx, sy, i % 7 == 0 ? 3 : 2, i % 7 == 0 ? 3 : 2);
        }
        g.setStroke(new BasicStroke(2f));
        for (final var l : lines) {
            g.setColor(new Color(0x65000000 | l.from.region.rgb, true));
            g.drawLine((int) (l.from.x * w), (int) (l.from.y * sky),
                    (int) (l.to.x * w), (int) (l.to.y * sky));
        }
        for (final var s : stars) {
            final int x = (int) (s.x * w), y = (int) (s.y * sky);
            // Radius from star size: size 1.25 gives 3 and size 2.9 gives 6. Two translucent halos
            // at four and two times the radius lie under the solid disk. Legend stars get a cross
            // three radii long, and a white core of at least 2 px sits on top.
            final int r = Math.round(s.size * 2);
            g.setColor(new Color(0x10000000 | s.region.rgb, true));
            g.fillOval(x - r * 4, y - r * 4, r * 8, r * 8);
            g.setColor(new Color(0x33000000 | s.region.rgb, true));
            g.fillOval(x - r * 2, y - r * 2, r * 4, r * 4);
            g.setColor(new Color(s.region.rgb));
            if (s.legend) {
                g.drawLine(x - 3 * r, y, x + 3 * r, y);
                g.drawLine(x, y - 3 * r, x, y + 3 * r);
            }
            g.fillOval(x - r, y - r, 2 * r, 2 * r);
            g.setColor(new Color(244, 246, 251));
            final int core = Math.max(2, r / 2);
            g.fillOval(x - core, y - core, core * 2, core * 2);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 23));
        for (final var r : Region.values()) {
            // Labels are drawn only for regions with stars, centered horizontally on the region
            // and placed 0.22 of the sky height below its center.
            if (stars.stream().noneMatch(s -> s.region == r)) continue;
            g.setColor(new Color(r.rgb));
            final String label = (english ? r.en : r.titleDe) + " · " + count(r);
            g.drawString(label, (int) (w * r.x) - g.getFontMetrics().stringWidth(label) / 2,
                    (int) ((r.y + 0.22f) * sky));
        }
        g.setColor(new Color(223, 232, 255));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 37));
        // Title with the singular or plural noun for the star count.
        g.drawString((english ? "Constellation of " : "Sternbild von ") + player + "  ·  "
                + stars.size() + (english
                        ? stars.size() == 1 ? " star" : " stars"
                        : stars.size() == 1 ? " Stern" : " Sterne"), 55, 820);
        g.dispose();
        return image;
    }
}
