/*
 * Holds a multi-track timeline of video, scene and text clips and keeps it in one JSON file per
 * project, named by its id, in the studio projects directory. A clip maps timeline time to source
 * time through start, in, srcDur and speed. Track places, looks up and splits clips on one lane,
 * and the project adds up length and clip count over all tracks. save() writes every field, camera
 * keyframes included, through JsonFiles.writeAtomic. load() rebuilds an instance and fills in
 * defaults for optional fields, and list() loads every readable file, most recently modified
 * first.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Ein Studio-Projekt: parallele Spuren mit Video-, Szenen- und Textclips,
 * gespeichert als JSON-Datei. Zeiten in Millisekunden.
 */
public final class StudioProject {

    /**
     * Clip type codes kept in Clip.type and written to JSON as plain integers; outDur(),
     * sourceTime(), file() and label() branch on them.
     */
    public static final int TYPE_VIDEO = 0, TYPE_SCENE = 1, TYPE_TEXT = 2;
    public static final float[] SPEEDS = {0.25f, 0.5f, 1f, 1.5f, 2f};

    /** Bild-Position. */
    public static final int POS_CENTER = 0, POS_TL = 1, POS_TR = 2, POS_BL = 3, POS_BR = 4;
    public static final int[] SCALES = {100, 50, 33};
    /**
     * One clip on a track: a window of srcDur ms taken from the source at offset in and placed at
     * timeline position start; srcLen is only stored and loaded here and takes no part in timing.
     */
    public static final class Clip {
        public int type;
        public String src = "";       // Video: vollständiger Pfad · Szene: Dateiname
        public long start;            // Zeitleistenposition (ms)
        public long srcDur;           // entnommene Quelldauer (ms)
        public long srcLen;          // vollständige Quelldauer
        public long in;               // Quellenstart (ms)
        /** Kamera-Keyframes des Clips. */
        public final CameraPath camera = new CameraPath();
        public float speed = 1f;      // Abspielgeschwindigkeit (nicht für Textclips)
        public String text = "";     // nur Textclip
        public int scale = 100, pos = POS_CENTER; // Bildgröße in Prozent und Position

        /**
         * Text clips last exactly srcDur; other clips divide it by speed, with speed floored at
         * 0.01 and the result at 1 ms, e.g. srcDur 4000 gives 2000 at speed 2 and 8000 at speed
         * 0.5.
         */
        public long outDur() {
            return type == TYPE_TEXT ? srcDur : Math.max(1, (long) (srcDur / Math.max(0.01f, speed)));
        }
        public long end() { return start + outDur(); }

        /** Zeitleistenzeit → Quellenzeit (ms). */
        public long sourceTime(long playhead) {
            // Clamps the offset into the clip to 0..outDur, so a playhead before or after the clip
            // maps to its first or last source time.
            long t = Math.max(0, Math.min(outDur(), playhead - start));
            double rate = type == TYPE_TEXT ? 1.0 : speed;
            // Scales the offset by speed and caps it at srcDur; e.g. in 1000, start 5000, speed 2,
            // playhead 6000 gives offset 1000, scaled 2000, result 3000.
            return in + Math.min(srcDur, Math.round(t * rate));
        }

        public File file() {
            if (type == TYPE_TEXT) return null;
            // Scene clips store only a file name, resolved against the scene directory, while
            // video clips store a full path; text clips have no file and return null.
            return type == TYPE_SCENE ? new File(StudioScene.dir(), src) : new File(src);
        }
        /**
         * Text clips are never missing because file() is null for them.
         */
        public boolean missing() { File f = file(); return f != null && !f.isFile(); }

        public String label() {
            if (type == TYPE_TEXT) return "T: " + text;
            String n = type == TYPE_SCENE
                    ? src.replace(".ascn", "")
                    : new File(src).getName().replace(".mp4", "");
            return (type == TYPE_SCENE ? "S: " : "V: ") + n;
        }

        public Clip copy() {
            Clip c = new Clip();
            c.type = type; c.src = src; c.start = start; c.srcDur = srcDur; c.srcLen = srcLen;
            c.in = in; c.speed = speed; c.text = text; c.scale = scale; c.pos = pos;
            // Keyframe arrays are cloned so editing the copy's camera leaves the original
            // unchanged.
            for (double[] k : camera.keys) c.camera.keys.add(k.clone());
            return c;
        }
    }

    /**
     * One lane of clips; split() re-sorts by start, but at() and canPlace() scan the whole list
     * and do not depend on order.
     */
    public static final class Track {
        public final List<Clip> clips = new ArrayList<>();
        public Clip at(long t) {
            // Intervals are half-open, so at a clip's end() a clip starting there is returned
            // instead.
            for (Clip c : clips) if (c.start <= t && t < c.end()) return c;
            return null;
        }

        public boolean canPlace(Clip clip, long start, long duration) {
            // Rejects negative starts, empty durations and spans whose end would overflow a long.
            if (start < 0 || duration <= 0 || start > Long.MAX_VALUE - duration) return false;
            long end = start + duration;
            for (Clip other : clips)
                if (other != clip && start < other.end() && other.start < end) return false;
            return true;
        }

        /** Teilt den Clip am Abspielkopf; beide Hälften behalten die Kamera-Keyframes. */
        public Clip split(Clip clip, long playhead) {
            // Only cuts strictly inside the clip; a playhead at its start or end yields null.
            if (!clips.contains(clip) || playhead <= clip.start
                    || playhead >= clip.end()) return null;
            // cut is the source time under the playhead and first the source length kept by the
            // left half.
            long cut = clip.sourceTime(playhead), first = cut - clip.in;
            // Rounding in sourceTime can put the cut on an edge of the source window, so an empty
            // half is refused.
            if (first <= 0 || first >= clip.srcDur) return null;
            Clip right = clip.copy();
            // E.g. in 0, srcDur 6000, speed 2, start 0, playhead 1000: cut 2000, the left keeps
            // srcDur 2000 and ends at 1000, the right gets in 2000 and srcDur 4000.
            right.in = cut;
            right.srcDur -= first;
            clip.srcDur = first;
            // Must come after the left clip is shortened so its end() reflects the new length and
            // the halves sit back to back.
            right.start = clip.end();
            clips.add(right);
            sort();
            return right;
        }
        public void sort() { clips.sort((a, b) -> Long.compare(a.start, b.start)); }
    }

    /**
     * Creation time in ms; it also names the file in file() and dates unnamed projects in title().
     */
    public long id = System.currentTimeMillis();
    public String name = "";
    /** Ziel-FPS. */
    public int fps = 60;
    public final List<Track> tracks = new ArrayList<>();
    { tracks.add(new Track()); tracks.add(new Track()); }

    public static File dir() { return ClientConfig.dataFile("studio/projekte"); }

    /** Obergrenze der Spuren. */
    public static final int MAX_TRACKS = 4;

    public File file() { return new File(dir(), id + ".json"); }

    /**
     * End of the latest clip across all tracks, or 0 when there are none.
     */
    public long duration() {
        long max = 0;
        for (Track t : tracks) for (Clip c : t.clips) max = Math.max(max, c.end());
        return max;
    }
    public int clipCount() {
        int n = 0;
        for (Track t : tracks) n += t.clips.size();
        return n;
    }
    public boolean anyMissing() {
        for (Track t : tracks) for (Clip c : t.clips) if (c.missing()) return true;
        return false;
    }

    public void save() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("fps", fps);
        JsonArray ts = new JsonArray();
        for (Track t : tracks) {
            JsonArray cs = new JsonArray();
            for (Clip c : t.clips) {
                JsonObject co = new JsonObject();
                co.addProperty("type", c.type);
                co.addProperty("src", c.src);
                co.addProperty("start", c.start);
                co.addProperty("srcDur", c.srcDur);
                co.addProperty("srcLen", c.srcLen);
                co.addProperty("in", c.in);
                co.addProperty("speed", c.speed);
                co.addProperty("text", c.text);
                co.addProperty("scale", c.scale);
                co.addProperty("pos", c.pos);
                // Camera keys are written only when present; load() treats the field as optional.
                if (c.camera.size() > 0) {
                    JsonArray keys = new JsonArray();
                    for (double[] k : c.camera.keys) {
                        JsonArray ka = new JsonArray();
                        for (double v : k) ka.add(new JsonPrimitive(v));
                        keys.add(ka);
                    }
                    co.add("camera", keys);
                }
                cs.add(co);
            }
            ts.add(cs);
        }
        o.add("tracks", ts);
        try {
            // Failures are logged and shown as a toast, not thrown, so callers cannot tell whether
            // saving worked.
            JsonFiles.writeAtomic(file(), o.toString());
        } catch (Exception e) {
            BwLog.LOG.warn("Studio-Projekt nicht gespeichert", e);
            ToastHud.notice(Lang.t("Projekt konnte nicht gespeichert werden"), 0xFFEF4444);
        }
    }

    public static StudioProject load(File f) {
        try {
            JsonObject o = new JsonParser().parse(JsonFiles.read(f)).getAsJsonObject();
            StudioProject p = new StudioProject();
            // Drops the two default tracks so the saved layout is restored as written.
            p.tracks.clear();
            // id and each clip's type, src, start, srcDur, in, speed and text are required; if one
            // is absent an exception ends the load with null, while name, fps, srcLen, scale, pos
            // and camera fall back to defaults.
            p.id = o.get("id").getAsLong();
            p.name = o.has("name") ? o.get("name").getAsString() : "";
            p.fps = o.has("fps") ? o.get("fps").getAsInt() : 60;
            // A file with no tracks still ends up with one empty track, added after this loop.
            for (JsonElement te : o.getAsJsonArray("tracks")) {
                Track t = new Track();
                for (JsonElement ce : te.getAsJsonArray()) {
                    JsonObject co = ce.getAsJsonObject();
                    Clip c = new Clip();
                    c.type = co.get("type").getAsInt();
                    c.src = co.get("src").getAsString();
                    c.start = co.get("start").getAsLong();
                    c.srcDur = co.get("srcDur").getAsLong();
                    c.srcLen = co.has("srcLen") ? co.get("srcLen").getAsLong() : 0;
                    c.in = co.get("in").getAsLong();
                    c.speed = co.get("speed").getAsFloat();
                    c.text = co.get("text").getAsString();
                    c.scale = co.has("scale") ? co.get("scale").getAsInt() : 100;
                    c.pos = co.has("pos") ? co.get("pos").getAsInt() : POS_CENTER;
                    if (co.has("camera"))
                        for (JsonElement ke : co.getAsJsonArray("camera")) {
                            JsonArray ka = ke.getAsJsonArray();
                            // Every keyframe gets eight slots; shorter saved arrays leave the rest
                            // at 0 and extra values are ignored.
                            double[] k = new double[8];
                            for (int i = 0; i < 8 && i < ka.size(); i++)
                                k[i] = ka.get(i).getAsDouble();
                            c.camera.keys.add(k);
                        }
                    t.clips.add(c);
                }
                p.tracks.add(t);
            }
            while (p.tracks.isEmpty()) p.tracks.add(new Track());
            return p;
        } catch (Exception e) {
            BwLog.LOG.warn("Studio-Projekt nicht lesbar: " + f.getName(), e);
            return null;
        }
    }

    public static List<StudioProject> list() {
        List<StudioProject> out = new ArrayList<>();
        File[] fs = dir().listFiles((d, n) -> n.endsWith(".json"));
        if (fs == null) return out;
        // Sorted by modification time, newest first; files load() cannot read are logged there and
        // left out.
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : fs) {
            StudioProject p = load(f);
            if (p != null) out.add(p);
        }
        return out;
    }

    public String title() {
        // Unnamed projects are titled by their creation time; the § sequences are formatting codes
        // and the duration is cut to whole seconds.
        String base = name.isEmpty()
                ? new SimpleDateFormat("d. MMM HH:mm").format(new Date(id))
                : name;
        return base + " §8· §7" + clipCount() + " Clips §8· §7" + duration() / 1000 + " s";
    }
}
