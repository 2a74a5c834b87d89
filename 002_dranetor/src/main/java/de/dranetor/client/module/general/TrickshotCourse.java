/*
 * Holds an immutable course made of six range-checked numbers plus up to 96 placed blocks, and
 * converts it to and from a shareable text code. code() joins the values as comma lists separated
 * by semicolons, Base64url-encodes that text and appends a CRC32 of the encoded payload. parse()
 * reverses each step, rebuilds the course through the same constructors, then insists that
 * re-encoding reproduces the input. segmentHits() is a separate geometry test of a line segment
 * against a sphere.
 */
package de.dranetor.client.module.general;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Validiert und serialisiert Trickshot-Strecken.
 */
public final class TrickshotCourse {
    public final int distance;
    public final int height;
    public final int offset;
    public final int obstacle;
    public final int platform;
    public final int weapon;
    public final List<Edit> edits;

    public static final class Edit {
        public final int x;
        public final int y;
        public final int z;
        public final int kind;
        public final int color;

        public Edit(int x, int y, int z, int kind, int color) {
            // Bounds are inclusive: x -5..52, y 0..20, z -16..16, kind 0..3, color 0..15. parse()
            // relies on this to reject values its looser regex admits, such as color 40.
            if (x < -5 || x > 52 || y < 0 || y > 20 || z < -16 || z > 16
                    || kind < 0 || kind > 3 || color < 0 || color > 15)
                throw new IllegalArgumentException("Invalid workshop block");
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.color = color;
        }

        String data() {
            return x + "," + y + "," + z + "," + kind + "," + color;
        }
    }

    public TrickshotCourse(int distance, int height, int offset,
                           int obstacle, int platform, int weapon) {
        this(distance, height, offset, obstacle, platform, weapon, Collections.<Edit>emptyList());
    }

    public TrickshotCourse(int distance, int height, int offset,
                           int obstacle, int platform, int weapon, List<Edit> edits) {
        if (distance < 12 || distance > 48 || height < 0 || height > 12
                || offset < -12 || offset > 12 || obstacle < 0 || obstacle > 3
                || platform < 1 || platform > 3 || weapon < 0 || weapon > 2) {
            throw new IllegalArgumentException("Invalid trickshot geometry");
        }
        this.distance = distance;
        this.height = height;
        this.offset = offset;
        this.obstacle = obstacle;
        this.platform = platform;
        this.weapon = weapon;
        // Together with the header line, this limit matches the 97-piece cap in parse().
        if (edits.size() > 96) throw new IllegalArgumentException("Too many workshop blocks");
        List<Edit> copy = new ArrayList<>(edits);
        // Sorting by x, then y, then z gives one fixed order for any given set of blocks, so
        // code() output does not depend on the order the blocks were passed in.
        copy.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x)
                : a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.z, b.z));
        HashSet<String> seen = new HashSet<>();
        for (Edit edit : copy) {
            // Duplicates are judged by position only, so two blocks at one spot that differ in
            // kind or color still fail.
            if (!seen.add(edit.x + "," + edit.y + "," + edit.z))
                throw new IllegalArgumentException("Duplicate workshop block");
        }
        this.edits = Collections.unmodifiableList(copy);
    }

    public static TrickshotCourse standard() {
        return new TrickshotCourse(24, 0, 0, 0, 2, 0);
    }

    private String data() {
        StringBuilder data = new StringBuilder(distance + "," + height + "," + offset + ","
                + obstacle + "," + platform + "," + weapon);
        for (Edit edit : edits) data.append(';').append(edit.data());
        return data.toString();
    }

    public String code() {
        // The URL-safe alphabet without padding limits the payload to letters, digits, '-' and
        // '_', which is exactly what the format regex in parse() accepts.
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(data().getBytes(StandardCharsets.US_ASCII));
        CRC32 crc = new CRC32();
        // The checksum covers the encoded payload text, not the raw data, and is printed as eight
        // upper-case hex digits.
        crc.update(payload.getBytes(StandardCharsets.US_ASCII));
        return "ASC-TS1-" + payload + "-" + String.format(Locale.ROOT, "%08X", crc.getValue());
    }

    public static TrickshotCourse parse(String code) {
        if (code == null || code.length() > 6000
                || !code.matches("ASC-TS1-[A-Za-z0-9_-]+-[0-9A-Fa-f]{8}"))
            throw new IllegalArgumentException("Invalid trickshot code");
        // lastIndexOf is needed because the payload alphabet includes '-', while the hex checksum
        // never does, so the last dash always marks where the checksum starts. Index 8 skips the
        // "ASC-TS1-" prefix.
        int split = code.lastIndexOf('-');
        String payload = code.substring(8, split);
        CRC32 crc = new CRC32();
        crc.update(payload.getBytes(StandardCharsets.US_ASCII));
        if (!String.format(Locale.ROOT, "%08X", crc.getValue())
                .equalsIgnoreCase(code.substring(split + 1)))
            throw new IllegalArgumentException("Code checksum mismatch");
        // A payload whose length is not valid Base64 makes the decoder throw
        // IllegalArgumentException, the same exception type as every other rejection here.
        String raw = new String(Base64.getUrlDecoder().decode(payload),
                StandardCharsets.US_ASCII);
        // Limit -1 keeps trailing empty pieces, so a payload ending in ';' fails the block regex
        // instead of being silently shortened. The cap of 97 allows the header plus 96 blocks.
        String[] pieces = raw.split(";", -1);
        if (pieces.length > 97
                || !pieces[0].matches("[0-9]{1,2},[0-9]{1,2},-?[0-9]{1,2},[0-3],[1-3],[012]"))
            throw new IllegalArgumentException("Code data mismatch");
        List<Edit> edits = new ArrayList<>();
        for (int i = 1; i < pieces.length; i++) {
            // The regexes check only the shape of the text; the actual ranges are enforced by the
            // constructors, which also throw IllegalArgumentException.
            if (!pieces[i].matches("-?[0-9]{1,2},[0-9]{1,2},-?[0-9]{1,2},[0-3],[0-9]{1,2}"))
                throw new IllegalArgumentException("Invalid workshop block");
            String[] e = pieces[i].split(",");
            edits.add(new Edit(Integer.parseInt(e[0]), Integer.parseInt(e[1]),
                    Integer.parseInt(e[2]), Integer.parseInt(e[3]), Integer.parseInt(e[4])));
        }
        String[] n = pieces[0].split(",");
        TrickshotCourse result = new TrickshotCourse(Integer.parseInt(n[0]), Integer.parseInt(n[1]),
                Integer.parseInt(n[2]), Integer.parseInt(n[3]), Integer.parseInt(n[4]),
                Integer.parseInt(n[5]), edits);
        // Re-encoding rejects text that decodes to valid values but differs from what code() would
        // produce, for example unsorted blocks or a height written as 05.
        if (!result.code().equalsIgnoreCase(code)) throw new IllegalArgumentException("Non-canonical code");
        return result;
    }

    /** Prüft, ob ein Projektilsegment eine kugelförmige Zielzone schneidet. */
    public static boolean segmentHits(double ax, double ay, double az,
                                      double bx, double by, double bz,
                                      double tx, double ty, double tz,
                                      double radius) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        // length holds the squared segment length. Below 1e-12 the segment is treated as the
        // single point a, which avoids dividing by nearly zero.
        double length = dx * dx + dy * dy + dz * dz;
        // t is the target's projection onto the segment, clamped to 0..1 so the nearest point
        // stays between the ends. For example, a=(0,0,0), b=(10,0,0), target (5,1,0) and radius
        // 1.5 give t=0.5, nearest point (5,0,0) and squared distance 1 ≤ 2.25, a hit. A target at
        // (12,0,0) clamps t to 1 and gives 4 > 2.25, a miss.
        double t = length < 1.0E-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D,
                ((tx - ax) * dx + (ty - ay) * dy + (tz - az) * dz) / length));
        double cx = ax + t * dx - tx;
        double cy = ay + t * dy - ty;
        double cz = az + t * dz - tz;
        // Squared values are compared, so no square root is needed, and a distance exactly equal
        // to the radius counts as a hit.
        return cx * cx + cy * cy + cz * cz <= radius * radius;
    }
}
