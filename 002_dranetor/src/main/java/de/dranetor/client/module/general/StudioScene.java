/*
 * Keeps a recorded scene in one gzip-compressed binary file per scene in the studio scene
 * directory. A scene holds a header, snapshot position/state pairs, timed changes, and actors with
 * poses, gear, swings and hurts. save() writes all fields with DataOutputStream to a .tmp file and
 * renames it onto the target, and load() reads them back in the same order, optionally stopping
 * after the header. For playback, Actor.at() interpolates between pose samples and gearAt() picks
 * the current gear entry, both expecting lists ordered by time. list() reads only headers and
 * sorts by created, newest first.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Studio-Szene: aufgezeichnete Akteure und Zustandsänderungen,
 * gespeichert als gzip-komprimierte Datei (.ascn).
 */
public final class StudioScene {

    /** Pose-Flags. */
    public static final int F_SNEAK = 1, F_SPRINT = 2, F_INVIS = 4, F_GROUND = 8;

    /** Eine Pose-Probe. */
    public static final class Pose {
        public final int ms; public final double x, y, z; public final float yaw, pitch; public final byte flags;
        public Pose(int ms, double x, double y, double z, float yaw, float pitch, byte flags) {
            this.ms = ms; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.flags = flags;
        }
    }

    /** Ein Akteur: Skin, Posen, Ausrüstung, Schläge, Treffer. */
    public static final class Actor {
        public String name = "", uuid = "";
        public boolean self;
        /**
         * Each skin entry must hold at least three strings; save() writes indices 0 to 2 and
         * load() reads three back.
         */
        public final List<String[]> skin = new ArrayList<>();
        public final List<Pose> poses = new ArrayList<>();
        /** {Zeit (ms), Bytes} */
        public final List<Object[]> gear = new ArrayList<>();
        public final List<Integer> swings = new ArrayList<>();
        public final List<Integer> hurts = new ArrayList<>();

        /** Interpolierte Pose bei {@code t}; bei Sprüngen über 8 Blöcke die nähere Probe. */
        public Pose at(int t) {
            // Returns null more than 1500 ms before the first sample; closer than that, the first
            // loop pass returns the first sample's position because u clamps to 0.
            if (poses.isEmpty() || t < poses.get(0).ms - 1500) return null;
            Pose prev = poses.get(0);
            for (Pose p : poses) {
                if (p.ms > t) {
                    // u is the fraction between neighbouring samples, e.g. samples at 1000 and
                    // 1200 with t 1150 give 0.75; the denominator is at least 1 when times are
                    // equal.
                    double u = Math.max(0, Math.min(1, (t - prev.ms) / (double) Math.max(1, p.ms - prev.ms)));
                    // A move of more than 8 blocks (squared distance 64) counts as a jump and
                    // snaps to the sample nearer in time instead of gliding.
                    if (dist2(prev, p) > 8 * 8) return u < 0.5 ? prev : p;
                    // Yaw interpolates the difference passed through CameraPath.wrap, and flags
                    // switch at the midpoint.
                    return new Pose(t, prev.x + (p.x - prev.x) * u, prev.y + (p.y - prev.y) * u,
                            prev.z + (p.z - prev.z) * u, (float) (prev.yaw + CameraPath.wrap(p.yaw - prev.yaw) * u),
                            (float) (prev.pitch + (p.pitch - prev.pitch) * u),
                            u < 0.5 ? prev.flags : p.flags);
                }
                prev = p;
            }
            // After the last sample its pose is held for up to 1500 ms, then null is returned.
            if (t - prev.ms > 1500) return null;
            return prev;
        }
        private static double dist2(Pose a, Pose b) {
            double x = a.x - b.x, y = a.y - b.y, z = a.z - b.z;
            return x * x + y * y + z * z;
        }
        /** Aktive Ausrüstung zur Zeit {@code t}. */
        public byte[] gearAt(int t) {
            byte[] out = null;
            for (Object[] g : gear) {
                // Relies on gear being ordered by time; returns the last entry at or before t, or
                // null before the first.
                if ((int) g[0] > t) break;
                out = (byte[]) g[1];
            }
            return out;
        }
    }

    /** Eine Zustandsänderung an einer Position. */
    public static final class Change {
        public final int ms; public final long pos; public final int state;
        public Change(int ms, long pos, int state) { this.ms = ms; this.pos = pos; this.state = state; }
    }

    static final int MAGIC = 0x4153434E; // "ASCN"
    static final int VERSION = 1;

    public String name = "", map = "", source = "";
    public long created;
    public int duration;
    /**
     * snapPos and snapState are parallel arrays; save() uses snapPos's length to index snapState,
     * so both must be equally long.
     */
    public long[] snapPos = new long[0];
    public int[] snapState = new int[0];
    public final List<Change> changes = new ArrayList<>();
    public final List<Actor> actors = new ArrayList<>();

    public File file;
    public static File dir() { return ClientConfig.dataFile("studio/szenen"); }

    public void save() throws IOException {
        dir().mkdirs();
        // A scene not yet saved or loaded gets a file named after created.
        if (file == null) file = new File(dir(), created + ".ascn");
        // Everything goes into a sibling .tmp file first, so an error while writing leaves the
        // existing scene file untouched.
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp), 65536), 65536));
        try {
            out.writeInt(MAGIC); out.writeInt(VERSION);
            out.writeUTF(name); out.writeUTF(map); out.writeUTF(source);
            out.writeLong(created); out.writeInt(duration);
            out.writeInt(snapPos.length);
            for (int i = 0; i < snapPos.length; i++) { out.writeLong(snapPos[i]); out.writeInt(snapState[i]); }
            out.writeInt(changes.size());
            for (Change c : changes) { out.writeInt(c.ms); out.writeLong(c.pos); out.writeInt(c.state); }
            out.writeInt(actors.size());
            for (Actor a : actors) {
                out.writeUTF(a.name); out.writeUTF(a.uuid); out.writeBoolean(a.self);
                out.writeInt(a.skin.size());
                for (String[] s : a.skin) { out.writeUTF(s[0]); out.writeUTF(s[1]); out.writeUTF(s[2]); }
                out.writeInt(a.poses.size());
                for (Pose p : a.poses) {
                    out.writeInt(p.ms); out.writeDouble(p.x); out.writeDouble(p.y); out.writeDouble(p.z);
                    out.writeFloat(p.yaw); out.writeFloat(p.pitch); out.writeByte(p.flags);
                }
                out.writeInt(a.gear.size());
                // Each gear entry is written as time, byte count and bytes; g[0] must be an
                // Integer and g[1] a byte array or the casts throw.
                for (Object[] g : a.gear) { out.writeInt((int) g[0]); byte[] b = (byte[]) g[1]; out.writeInt(b.length); out.write(b); }
                out.writeInt(a.swings.size()); for (int v : a.swings) out.writeInt(v);
                out.writeInt(a.hurts.size()); for (int v : a.hurts) out.writeInt(v);
            }
        } finally { out.close(); }
        // The target is deleted first because renameTo is not guaranteed to replace an existing
        // file; a failed rename raises an IOException.
        file.delete();
        if (!tmp.renameTo(file)) throw new IOException("Szene konnte nicht abgelegt werden");
    }

    public static StudioScene load(File f, boolean headerOnly) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(f), 65536), 65536));
        try {
            // Rejects data that does not start with MAGIC; the version after it is read and
            // ignored, so any version is accepted.
            if (in.readInt() != MAGIC) throw new IOException("keine Studio-Szene");
            in.readInt();
            StudioScene s = new StudioScene(); s.file = f;
            s.name = in.readUTF(); s.map = in.readUTF(); s.source = in.readUTF();
            s.created = in.readLong(); s.duration = in.readInt();
            // Header-only loads return here with empty snapshot, changes and actors, which is all
            // list() and title() need.
            if (headerOnly) return s;
            int n = in.readInt(); s.snapPos = new long[n]; s.snapState = new int[n];
            for (int i = 0; i < n; i++) { s.snapPos[i] = in.readLong(); s.snapState[i] = in.readInt(); }
            n = in.readInt();
            for (int i = 0; i < n; i++) s.changes.add(new Change(in.readInt(), in.readLong(), in.readInt()));
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                Actor a = new Actor();
                a.name = in.readUTF(); a.uuid = in.readUTF(); a.self = in.readBoolean();
                int k = in.readInt();
                for (int j = 0; j < k; j++) a.skin.add(new String[]{in.readUTF(), in.readUTF(), in.readUTF()});
                k = in.readInt();
                for (int j = 0; j < k; j++)
                    a.poses.add(new Pose(in.readInt(), in.readDouble(), in.readDouble(), in.readDouble(),
                            in.readFloat(), in.readFloat(), in.readByte()));
                k = in.readInt();
                // readFully fills the whole gear payload or throws at end of stream.
                for (int j = 0; j < k; j++) { int ms = in.readInt(); byte[] b = new byte[in.readInt()]; in.readFully(b); a.gear.add(new Object[]{ms, b}); }
                k = in.readInt(); for (int j = 0; j < k; j++) a.swings.add(in.readInt());
                k = in.readInt(); for (int j = 0; j < k; j++) a.hurts.add(in.readInt());
                s.actors.add(a);
            }
            return s;
        } finally { in.close(); }
    }

    public static List<StudioScene> list() {
        List<StudioScene> out = new ArrayList<>();
        File[] fs = dir().listFiles((d, n) -> n.endsWith(".ascn"));
        if (fs == null) return out;
        for (File f : fs) {
            // Files that cannot be read are logged and skipped so one bad file does not empty the
            // list.
            try { out.add(load(f, true)); }
            catch (Exception e) { BwLog.LOG.warn("Studio-Szene nicht lesbar: " + f.getName() + " – " + e); }
        }
        out.sort((a, b) -> Long.compare(b.created, a.created));
        return out;
    }

    /**
     * Unnamed scenes fall back to the map and then to a generic label; duration is cut to whole
     * seconds.
     */
    public String title() { return (name.isEmpty() ? (map.isEmpty() ? "Szene" : map) : name) + " §8· §7" + duration / 1000 + " s"; }
}
