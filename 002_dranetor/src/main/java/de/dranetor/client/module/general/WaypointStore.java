/*
 * Keeps waypoints as Point objects and converts them to and from a versioned JSON file with a
 * "points" array. validate() is the shared gate: load() runs it on every entry and rejects the
 * whole file on the first failure, and fromChat() runs it on the point it builds and answers null
 * instead. save() writes all points in one atomic write. The caller supplies the file.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.JsonFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waypoints on disk and in chat: the point itself, its JSON file (one per account, place and
 * dimension, chosen by Markers), the checks a point must pass before it is saved, and the
 * coordinates that chat lines offer.
 */
public final class WaypointStore {
    /** Largest horizontal coordinate of the world border. */
    static final double MAX_XZ = 30_000_000;
    /**
     * Longest name validate() accepts, counted in chars.
     */
    static final int MAX_NAME = 48;
    /** "x y z", "x, y, z", "x: 10 y: 64 z: -3" and the like, with optional decimals. */
    private static final Pattern COORDS = Pattern.compile(
            "(?i)(?:x\\s*[:=]?\\s*)?(-?\\d{1,8}(?:\\.\\d+)?)\\s*[,;/ ]\\s*(?:y\\s*[:=]?\\s*)?(-?\\d{1,3}(?:\\.\\d+)?)\\s*[,;/ ]\\s*(?:z\\s*[:=]?\\s*)?(-?\\d{1,8}(?:\\.\\d+)?)");

    private WaypointStore() {}

    /** One waypoint. {@code color} indexes Markers.COLORS (0–5). */
    public static final class Point {
        /**
         * Default id is the first 12 hex characters of a random UUID; load() replaces it with the
         * stored id.
         */
        public String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        public String name;
        public double x, y, z;
        public int color;
        public boolean visible = true;

        public Point(String name, double x, double y, double z, int color) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
        }
    }

    /** Throws IllegalArgumentException for a point that must not be saved. */
    public static void validate(Point p) {
        // An id is 1–32 letters, digits, '_' or '-'.
        if (p.id == null || !p.id.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("id");
        if (p.name == null || p.name.trim().isEmpty() || p.name.length() > MAX_NAME) throw new IllegalArgumentException("name");
        // NaN and infinity fail; x and z may reach ±MAX_XZ, y must lie in -64..320.
        if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)
                || Math.abs(p.x) > MAX_XZ || Math.abs(p.z) > MAX_XZ || p.y < -64 || p.y > 320)
            throw new IllegalArgumentException("coordinates");
        if (p.color < 0 || p.color > 5) throw new IllegalArgumentException("color");
    }

    /** The points of a file; a missing file is empty, an unreadable one throws. */
    public static List<Point> load(File file) throws IOException {
        List<Point> out = new ArrayList<>();
        // A missing file yields an empty list, not an error.
        if (!file.isFile()) return out;
        try {
            JsonObject root = new JsonParser().parse(JsonFiles.read(file)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("points")) {
                JsonObject o = e.getAsJsonObject();
                Point p = new Point(o.get("name").getAsString(), o.get("x").getAsDouble(),
                        o.get("y").getAsDouble(), o.get("z").getAsDouble(), o.get("color").getAsInt());
                p.id = o.get("id").getAsString();
                // A missing "visible" key means visible.
                p.visible = !o.has("visible") || o.get("visible").getAsBoolean();
                // One bad entry rejects the whole file: IllegalArgumentException from validate is
                // a RuntimeException and becomes the IOException below.
                validate(p);
                out.add(p);
            }
        } catch (RuntimeException bad) {
            throw new IOException("Waypoint file unreadable: " + file.getName(), bad);
        }
        return out;
    }

    /** Writes all points at once, so a failed write leaves the previous file. */
    public static void save(File file, List<Point> points) throws IOException {
        JsonArray a = new JsonArray();
        for (Point p : points) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.name);
            o.addProperty("x", p.x);
            o.addProperty("y", p.y);
            o.addProperty("z", p.z);
            o.addProperty("color", p.color);
            o.addProperty("visible", p.visible);
            a.add(o);
        }
        JsonObject root = new JsonObject();
        // The file records format version 1.
        root.addProperty("version", 1);
        root.add("points", a);
        JsonFiles.writeAtomic(file, root.toString());
    }

    /**
     * The first coordinate triple in a chat line as an unsaved point (centred on the block when
     * the numbers are whole), or null when the line names none that could be saved.
     */
    public static Point fromChat(String text) {
        if (text == null) return null;
        // Each '§' is removed together with the character after it, so formatting codes between
        // the numbers don't break the match.
        Matcher m = COORDS.matcher(text.replaceAll("§.", ""));
        if (!m.find()) return null;
        try {
            double x = Double.parseDouble(m.group(1)), y = Double.parseDouble(m.group(2)), z = Double.parseDouble(m.group(3));
            // Only x and z decide wholeness; "x: 10 y: 64 z: -3" gives a point at 10.5, 64, -2.5
            // named "Chat 10 64 -3" with colour 3.
            boolean whole = m.group(1).indexOf('.') < 0 && m.group(3).indexOf('.') < 0;
            Point p = new Point("Chat " + Math.round(x) + " " + Math.round(y) + " " + Math.round(z),
                    whole ? x + 0.5 : x, y, whole ? z + 0.5 : z, 3);
            validate(p);
            return p;
        } catch (IllegalArgumentException bad) {
            // Out-of-range values, such as a y of 999, fail validation and give null.
            return null;
        }
    }
}
