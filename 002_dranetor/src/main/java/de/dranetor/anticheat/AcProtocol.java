/*
 * Turns requests and status snapshots into compact byte payloads and back, using the big-endian
 * fields of DataOutputStream and DataInputStream. Every payload starts with the same 14-byte
 * header: a magic int, a version byte, a kind byte and an 8-byte ID. Requests then add a body that
 * depends on their kind, while snapshots add a result, revision, version text, flags, player
 * counts, an observation state and a configuration. Version 2 only appends four extra
 * configuration flags. Decoders reject wrong sizes, unknown versions, bad enum or boolean bytes
 * and leftover bytes, and snapshots pass the same validation on both encode and decode.
 */
package de.dranetor.anticheat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class AcProtocol {
    /**
     * Because a char added to a String concatenates, every + here builds text; nothing is added as
     * numbers.
     */
    public static final String CHANNEL = 'A' + "SCEND|" + 'A' + "C";
    /**
     * Caps the length that decoding accepts and the size of an encoded snapshot.
     */
    public static final int MAX_BYTES = 2048;
    public static final int LEGACY_VERSION = 1;
    public static final int CURRENT_VERSION = 2;
    /**
     * Written as the first four bytes of every payload; a mismatch on read is reported as an
     * unsupported protocol.
     */
    private static final int MAGIC = 0x41534341;
    /**
     * Goes in the kind byte of snapshots; it lies outside the Kind ordinals 0 to 2, so
     * decodeRequest rejects a snapshot as an unknown value.
     */
    private static final int SNAPSHOT = 16;

    /**
     * Enum ordinals are the wire values of these three enums, so reordering or inserting constants
     * changes what existing payloads mean.
     */
    public enum Kind { STATUS, ALERTS, APPLY }
    public enum Result { OK, DENIED, INVALID, CONFLICT, ERROR, THROTTLED }
    public enum Observation { ACTIVE, MOVEMENT_PROTECTED, PROTECTED, STALE, WAITING }

    /**
     * Detector switches and limits carried by APPLY requests and by snapshots; the last four
     * switches travel only in version 2 payloads.
     */
    public static final class Config {
        public final boolean speedEnabled;
        public final boolean hoverEnabled;
        public final boolean reachEnabled;
        public final boolean noSlowEnabled;
        public final boolean velocityEnabled;
        public final boolean placeReachEnabled;
        public final boolean invalidRotationEnabled;
        public final double maxSpeedBps;
        public final double maxReach;
        public final int hoverMillis;
        public final int cooldownMillis;

        /**
         * Leaves the four newer switches false, which is also what readConfig yields for a version
         * 1 payload.
         */
        public Config(boolean speedEnabled, boolean hoverEnabled, boolean reachEnabled,
                      double maxSpeedBps, double maxReach, int hoverMillis, int cooldownMillis) {
            this(speedEnabled, hoverEnabled, reachEnabled, maxSpeedBps, maxReach, hoverMillis,
                    cooldownMillis, false, false, false, false);
        }

        public Config(boolean speedEnabled, boolean hoverEnabled, boolean reachEnabled,
                      double maxSpeedBps, double maxReach, int hoverMillis, int cooldownMillis,
                      boolean noSlowEnabled, boolean velocityEnabled, boolean placeReachEnabled,
                      boolean invalidRotationEnabled) {
            this.speedEnabled = speedEnabled;
            this.hoverEnabled = hoverEnabled;
            this.reachEnabled = reachEnabled;
            this.maxSpeedBps = maxSpeedBps;
            this.maxReach = maxReach;
            this.hoverMillis = hoverMillis;
            this.cooldownMillis = cooldownMillis;
            this.noSlowEnabled = noSlowEnabled;
            this.velocityEnabled = velocityEnabled;
            this.placeReachEnabled = placeReachEnabled;
            this.invalidRotationEnabled = invalidRotationEnabled;
        }

        /**
         * Throws IllegalArgumentException for a non-finite or out-of-range limit, for example a
         * maxReach of 3.5 against the 4 to 8 range; the boolean switches are not checked.
         */
        public void validate() {
            range(maxSpeedBps, 8D, 40D, "speed");
            range(maxReach, 4D, 8D, "reach");
            range(hoverMillis, 1000D, 10000D, "hover");
            range(cooldownMillis, 1000D, 120000D, "cooldown");
        }

        /**
         * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
         * this consistent with the boxed Double values hashed below.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Config)) return false;
            Config c = (Config) other;
            return speedEnabled == c.speedEnabled && hoverEnabled == c.hoverEnabled
                    && reachEnabled == c.reachEnabled && Double.compare(maxSpeedBps, c.maxSpeedBps) == 0
                    && Double.compare(maxReach, c.maxReach) == 0 && hoverMillis == c.hoverMillis
                    && cooldownMillis == c.cooldownMillis && noSlowEnabled == c.noSlowEnabled
                    && velocityEnabled == c.velocityEnabled
                    && placeReachEnabled == c.placeReachEnabled
                    && invalidRotationEnabled == c.invalidRotationEnabled;
        }

        @Override public int hashCode() {
            return Objects.hash(speedEnabled, hoverEnabled, reachEnabled, maxSpeedBps,
                    maxReach, hoverMillis, cooldownMillis, noSlowEnabled, velocityEnabled,
                    placeReachEnabled, invalidRotationEnabled);
        }
    }

    /**
     * A decoded or to-be-encoded request; fields that do not apply to its kind stay 0, false or
     * null.
     */
    public static final class Request {
        public final Kind kind;
        public final int protocolVersion;
        public final long requestId;
        public final long baseRevision;
        public final boolean alertsEnabled;
        public final Config config;

        /**
         * Private so requests come only from the factories, which set the unused fields for each
         * kind.
         */
        private Request(Kind kind, long requestId, long baseRevision, boolean alertsEnabled,
                        Config config, int protocolVersion) {
            this.kind = kind;
            this.requestId = requestId;
            this.baseRevision = baseRevision;
            this.alertsEnabled = alertsEnabled;
            this.config = config;
            this.protocolVersion = protocolVersion;
        }

        /**
         * These three factories without a version argument produce version 1 requests, whose
         * configuration on the wire omits the four newer switches.
         */
        public static Request status(long id) { return status(id, LEGACY_VERSION); }
        public static Request alerts(long id, boolean enabled) {
            return alerts(id, enabled, LEGACY_VERSION);
        }
        public static Request apply(long id, long revision, Config config) {
            return apply(id, revision, config, LEGACY_VERSION);
        }

        public static Request status(long id, int version) {
            return new Request(Kind.STATUS, id, 0L, false, null, version);
        }
        public static Request alerts(long id, boolean enabled, int version) {
            return new Request(Kind.ALERTS, id, 0L, enabled, null, version);
        }
        public static Request apply(long id, long revision, Config config, int version) {
            return new Request(Kind.APPLY, id, revision, false, config, version);
        }
    }

    /**
     * Server reply describing the result of a request, the current configuration revision,
     * permissions, player counts and the observation state.
     */
    public static final class Snapshot {
        public final long requestId;
        public final long revision;
        public final int protocolVersion;
        public final Result result;
        public final String pluginVersion;
        public final boolean admin;
        public final boolean alertsPermission;
        public final boolean alertsEnabled;
        public final int trackedPlayers;
        public final int observedPlayers;
        public final Observation observation;
        public final Config config;

        /**
         * Defaults to version 1, so encoding drops the four newer configuration switches.
         */
        public Snapshot(long requestId, Result result, long revision, String pluginVersion,
                        boolean admin, boolean alertsPermission, boolean alertsEnabled,
                        int trackedPlayers, int observedPlayers, Observation observation,
                        Config config) {
            this(requestId, result, revision, pluginVersion, admin, alertsPermission, alertsEnabled,
                    trackedPlayers, observedPlayers, observation, config, LEGACY_VERSION);
        }

        public Snapshot(long requestId, Result result, long revision, String pluginVersion,
                        boolean admin, boolean alertsPermission, boolean alertsEnabled,
                        int trackedPlayers, int observedPlayers, Observation observation,
                        Config config, int protocolVersion) {
            this.requestId = requestId;
            this.result = result;
            this.revision = revision;
            this.pluginVersion = pluginVersion;
            this.admin = admin;
            this.alertsPermission = alertsPermission;
            this.alertsEnabled = alertsEnabled;
            this.trackedPlayers = trackedPlayers;
            this.observedPlayers = observedPlayers;
            this.observation = observation;
            this.config = config;
            this.protocolVersion = protocolVersion;
        }
    }

    /**
     * Writes the header and then, for ALERTS, one boolean byte, or for APPLY a positive revision
     * and a configuration; STATUS is the bare header, giving 14, 15 and 49 or 53 bytes
     * respectively.
     */
    public static byte[] encodeRequest(Request request) throws IOException {
        if (request == null || request.kind == null) throw new IOException("Missing request");
        positive(request.requestId, "request ID");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96);
        DataOutputStream out = header(bytes, request.kind.ordinal(), request.requestId,
                request.protocolVersion);
        if (request.kind == Kind.ALERTS) out.writeBoolean(request.alertsEnabled);
        if (request.kind == Kind.APPLY) {
            positive(request.baseRevision, "revision");
            out.writeLong(request.baseRevision);
            writeConfig(out, request.config, request.protocolVersion);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads in the same order encodeRequest writes; an unknown kind byte, a non-positive ID or
     * revision, or any extra byte aborts with IOException.
     */
    public static Request decodeRequest(byte[] bytes) throws IOException {
        DataInputStream in = input(bytes);
        int version = readHeader(in);
        Kind kind = enumValue(Kind.values(), in.readUnsignedByte());
        long id = in.readLong();
        positive(id, "request ID");
        Request result;
        if (kind == Kind.ALERTS) {
            result = Request.alerts(id, readBoolean(in), version);
        } else if (kind == Kind.APPLY) {
            long revision = in.readLong();
            positive(revision, "revision");
            result = Request.apply(id, revision, readConfig(in, version), version);
        } else result = Request.status(id, version);
        finished(in);
        return result;
    }

    /**
     * Validates before writing so an invalid snapshot never produces bytes, then writes its fields
     * in the exact order decodeSnapshot reads them.
     */
    public static byte[] encodeSnapshot(Snapshot snapshot) throws IOException {
        validateSnapshot(snapshot);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
        DataOutputStream out = header(bytes, SNAPSHOT, snapshot.requestId, snapshot.protocolVersion);
        out.writeByte(snapshot.result.ordinal());
        out.writeLong(snapshot.revision);
        // Validation has already limited the text to 1 to 32 ASCII characters, so the byte count
        // fits the single length byte.
        byte[] version = snapshot.pluginVersion.getBytes(StandardCharsets.US_ASCII);
        out.writeByte(version.length);
        out.write(version);
        out.writeBoolean(snapshot.admin);
        out.writeBoolean(snapshot.alertsPermission);
        out.writeBoolean(snapshot.alertsEnabled);
        out.writeInt(snapshot.trackedPlayers);
        out.writeInt(snapshot.observedPlayers);
        out.writeByte(snapshot.observation.ordinal());
        writeConfig(out, snapshot.config, snapshot.protocolVersion);
        // Rejects an encoding that decodeSnapshot would refuse as too large.
        if (bytes.size() > MAX_BYTES) throw new IOException("Oversized snapshot");
        return bytes.toByteArray();
    }

    /**
     * Requires the kind byte to be SNAPSHOT and rebuilds the snapshot field by field, then applies
     * the same checks used when encoding.
     */
    public static Snapshot decodeSnapshot(byte[] bytes) throws IOException {
        DataInputStream in = input(bytes);
        int protocolVersion = readHeader(in);
        if (in.readUnsignedByte() != SNAPSHOT) throw new IOException("Not a snapshot");
        long id = in.readLong();
        Result result = enumValue(Result.values(), in.readUnsignedByte());
        long revision = in.readLong();
        int length = in.readUnsignedByte();
        // Matches the 1 to 32 character limit of the version pattern, so a bad length fails before
        // its bytes are read.
        if (length < 1 || length > 32) throw new IOException("Invalid version length");
        byte[] version = new byte[length];
        in.readFully(version);
        // Java evaluates arguments left to right, so the argument order here is the read order;
        // the three booleans and two ints must stay in the order encodeSnapshot writes them.
        Snapshot snapshot = new Snapshot(id, result, revision,
                new String(version, StandardCharsets.US_ASCII), readBoolean(in), readBoolean(in),
                readBoolean(in), in.readInt(), in.readInt(),
                enumValue(Observation.values(), in.readUnsignedByte()),
                readConfig(in, protocolVersion), protocolVersion);
        finished(in);
        // The ID and revision are not checked as they are read; this call enforces them together
        // with the other snapshot rules.
        validateSnapshot(snapshot);
        return snapshot;
    }

    /**
     * Shared rules for both directions; every failure is an IOException, so callers handle bad
     * snapshots like malformed bytes.
     */
    private static void validateSnapshot(Snapshot snapshot) throws IOException {
        if (snapshot == null || snapshot.result == null || snapshot.observation == null
                || snapshot.config == null) {
            throw new IOException("Missing snapshot fields");
        }
        positive(snapshot.requestId, "request ID");
        positive(snapshot.revision, "revision");
        // Allows 1 to 32 letters, digits, dot, underscore, plus or hyphen, all ASCII, so the
        // US_ASCII encoding loses nothing.
        if (snapshot.pluginVersion == null
                || !snapshot.pluginVersion.matches("[A-Za-z0-9._+\\-]{1,32}")) {
            throw new IOException("Invalid plugin version");
        }
        // Requires 0 <= observedPlayers <= trackedPlayers <= 1,000,000; for example 5 observed out
        // of 3 tracked is rejected.
        if (snapshot.trackedPlayers < 0 || snapshot.trackedPlayers > 1_000_000
                || snapshot.observedPlayers < 0
                || snapshot.observedPlayers > snapshot.trackedPlayers) {
            throw new IOException("Invalid player counts");
        }
        // Alerts may be reported as on only when the alert permission is also reported.
        if (snapshot.alertsEnabled && !snapshot.alertsPermission) {
            throw new IOException("Inconsistent alert permission");
        }
        // Turns the IllegalArgumentException from Config.validate into an IOException and keeps it
        // as the cause.
        try {
            snapshot.config.validate();
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid configuration", exception);
        }
    }

    /**
     * Checks the version before anything is written; the kind is a Kind ordinal for requests or
     * SNAPSHOT for snapshots.
     */
    private static DataOutputStream header(ByteArrayOutputStream bytes, int kind, long id,
                                          int version) throws IOException {
        version(version);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeByte(version);
        out.writeByte(kind);
        out.writeLong(id);
        return out;
    }

    /**
     * Reads the magic and version but leaves the kind byte to the caller, because requests and
     * snapshots interpret it differently.
     */
    private static int readHeader(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("Unsupported protocol");
        int version = in.readUnsignedByte();
        version(version);
        return version;
    }

    /**
     * Accepts only versions 1 and 2, on both write and read.
     */
    private static void version(int value) throws IOException {
        if (value != LEGACY_VERSION && value != CURRENT_VERSION) {
            throw new IOException("Unsupported protocol");
        }
    }

    /**
     * 14 bytes is the header alone (4 magic, 1 version, 1 kind, 8 ID), the smallest valid payload,
     * so anything shorter or above MAX_BYTES is refused before parsing.
     */
    private static DataInputStream input(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 14 || bytes.length > MAX_BYTES) {
            throw new IOException("Invalid payload size");
        }
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * For a stream over a byte array, available reports the unread bytes, so any leftover byte
     * means the payload does not match its declared layout.
     */
    private static void finished(DataInputStream in) throws IOException {
        if (in.available() != 0) throw new IOException("Trailing payload");
    }

    /**
     * Only 0 and 1 are accepted, which keeps each boolean to a single canonical byte.
     */
    private static boolean readBoolean(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IOException("Invalid boolean");
        return value == 1;
    }

    /**
     * Maps a wire byte to a constant by ordinal and rejects indexes past the last constant.
     */
    private static <T> T enumValue(T[] values, int index) throws IOException {
        if (index < 0 || index >= values.length) throw new IOException("Unknown message value");
        return values[index];
    }

    /**
     * IDs and revisions must be at least 1; zero and negatives are rejected.
     */
    private static void positive(long value, String name) throws IOException {
        if (value <= 0L) throw new IOException("Invalid " + name);
    }

    /**
     * Writes 3 booleans, 2 doubles and 2 ints (27 bytes) and, only for version 2, four more
     * booleans (31 bytes).
     */
    private static void writeConfig(DataOutputStream out, Config config, int version)
            throws IOException {
        if (config == null) throw new IOException("Missing configuration");
        out.writeBoolean(config.speedEnabled);
        out.writeBoolean(config.hoverEnabled);
        out.writeBoolean(config.reachEnabled);
        out.writeDouble(config.maxSpeedBps);
        out.writeDouble(config.maxReach);
        out.writeInt(config.hoverMillis);
        out.writeInt(config.cooldownMillis);
        if (version >= CURRENT_VERSION) {
            out.writeBoolean(config.noSlowEnabled);
            out.writeBoolean(config.velocityEnabled);
            out.writeBoolean(config.placeReachEnabled);
            out.writeBoolean(config.invalidRotationEnabled);
        }
    }

    /**
     * For version 1 the && short-circuits, so readBoolean is never called and those four bytes are
     * not consumed; the switches come out false. No range check is applied here.
     */
    private static Config readConfig(DataInputStream in, int version) throws IOException {
        boolean speed = readBoolean(in);
        boolean hover = readBoolean(in);
        boolean reach = readBoolean(in);
        double maxSpeed = in.readDouble();
        double maxReach = in.readDouble();
        int hoverMs = in.readInt();
        int cooldownMs = in.readInt();
        return new Config(speed, hover, reach, maxSpeed, maxReach, hoverMs, cooldownMs,
                version >= CURRENT_VERSION && readBoolean(in),
                version >= CURRENT_VERSION && readBoolean(in),
                version >= CURRENT_VERSION && readBoolean(in),
                version >= CURRENT_VERSION && readBoolean(in));
    }

    /**
     * NaN fails every comparison and would slip past the min and max tests, so it is checked
     * explicitly; the int limits are widened to double for the same test.
     */
    private static void range(double value, double min, double max, String name) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("Invalid " + name);
        }
    }

    /**
     * Private so the class is used only through its static methods and nested types.
     */
    private AcProtocol() {}
}
