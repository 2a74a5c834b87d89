/*
 * Reads a gzip-compressed replay recording into a time-ordered track of player poses, per-position
 * block updates, block placements and block-holding intervals, then answers time-based queries on
 * it. read checks a header, then walks records tagged by a type byte, feeds each known kind to one
 * of the collections and skips the rest of every payload by its declared length so the stream
 * stays aligned. The queries binary-search samples and placements, which relies on add keeping
 * samples strictly increasing by time and on read sorting placements at the end. montageMarks
 * combines the poses with the block updates to mark falls that end on a freshly changed block and
 * sudden drops to low health. Every collection and flag is written only while read runs.
 */
package de.dranetor.client.module.general;

import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.S22PacketMultiBlockChange;
import net.minecraft.network.play.server.S23PacketBlockChange;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;

final class ReplayPovTrack {

    private static final int POSITION_BYTES = 32;

    private final List<Pose> samples = new ArrayList<>();

    private final Map<BlockPos, List<BlockUpdate>> blocks = new HashMap<>();

    private final List<Placement> placements = new ArrayList<>();

    private final List<long[]> blockHeldRanges = new ArrayList<>();

    private int blockHeldSince = -1;

    private boolean localActionData;

    static ReplayPovTrack read(File src) throws IOException {
        ReplayPovTrack track = new ReplayPovTrack();

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(src), 65536), 65536))) {
            // The first int must equal a fixed magic value; any other value fails the whole read.
            if (in.readInt() != 0x41534352) {
                throw new IOException("Invalid replay header");
            }

            // The remaining header fields (an int, a long and two UTF strings) are read and
            // discarded only to reach the first record.
            in.readInt();
            in.readLong();
            in.readUTF();
            in.readUTF();

            // Each record is a time int, a type byte and a payload length. The loop ends cleanly
            // only when EOF hits the time field; EOF inside a record propagates as an exception.
            for (;;) {
                int time;

                try {
                    time = in.readInt();
                } catch (EOFException eof) {
                    break;
                }

                byte packetType = in.readByte();
                int payloadLength = in.readInt();

                // Rejected so that the byte-array allocations and the skip accounting below never
                // see a negative size.
                if (payloadLength < 0) {
                    throw new IOException("Negative replay record size");
                }

                double x;
                double y;
                double z;
                float yaw;
                float pitch;

                // A pose needs at least 32 bytes: three doubles and two floats. The trailing
                // flags, health and two extra bytes are read only if the payload still has room
                // for them, so shorter records still parse; every read is subtracted from
                // payloadLength so the skip loop drops any surplus.
                if (packetType == 1 && payloadLength >= POSITION_BYTES) {
                    x = in.readDouble();
                    y = in.readDouble();
                    z = in.readDouble();
                    yaw = in.readFloat();
                    pitch = in.readFloat();

                    payloadLength -= POSITION_BYTES;

                    int flags = payloadLength >= 1 ? in.readUnsignedByte() : 0;
                    if (payloadLength >= 1) {
                        payloadLength--;
                    }

                    float health = Float.NaN;
                    if (payloadLength >= Float.BYTES) {
                        health = in.readFloat();
                        payloadLength -= Float.BYTES;
                    }

                    if (payloadLength >= Short.BYTES) {
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        payloadLength -= Short.BYTES;
                    }

                    track.add(new Pose(time, x, y, z, yaw, pitch, flags, health));
                } else if (packetType == 4 && payloadLength >= 22) {
                    // Only the presence of such a record is kept; its payload is skipped below,
                    // and the flag makes reliableBlockPov always return true.
                    track.localActionData = true;
                } else if (packetType == 3 && payloadLength == Long.BYTES + Integer.BYTES) {
                    byte[] data = new byte[payloadLength];
                    in.readFully(data);
                    payloadLength = 0;

                    PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(data));
                    try {
                        track.placements.add(new Placement(time, buffer.func_179259_c(), Block.func_176220_d(buffer.readInt())));
                    } finally {
                        buffer.release();
                    }
                } else if (packetType == 2) {
                    // A record of any length is handed whole to readInventory.
                    byte[] data = new byte[payloadLength];
                    in.readFully(data);
                    payloadLength = 0;

                    track.readInventory(time, data);
                } else if (packetType == 0 && payloadLength >= Integer.BYTES) {
                    int packetId = in.readInt();
                    payloadLength -= Integer.BYTES;

                    if (packetId == 34 || packetId == 35) {
                        byte[] packetData = new byte[payloadLength];
                        in.readFully(packetData);
                        payloadLength = 0;

                        track.readBlockUpdates(packetId, time, packetData);
                    }
                }

                // skipBytes may skip fewer bytes than asked, even none. Reading one byte then
                // forces progress, or throws EOFException on a truncated payload instead of
                // looping forever.
                while (payloadLength > 0) {
                    int skipped = in.skipBytes(payloadLength);
                    if (skipped == 0) {
                        in.readByte();
                        skipped = 1;
                    }

                    payloadLength -= skipped;
                }
            }
        }

        // A block still held at the end of the stream gets a range that stays open up to
        // Long.MAX_VALUE, so it overlaps every later window.
        if (track.blockHeldSince >= 0) {
            track.blockHeldRanges.add(new long[] { track.blockHeldSince, Long.MAX_VALUE });
        }

        // placementsBetween binary-searches by time, so this sort is required. List.sort is
        // stable, so placements with the same time keep their file order.
        track.placements.sort(Comparator.comparingInt(value -> value.time));
        return track;
    }

    /**
     * A null stack, or one whose item is not an ItemBlock, counts as not holding a block.
     */
    private void readInventory(int time, byte[] data) throws IOException {
        PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(data));
        try {
            ItemStack stack = buffer.func_150791_c();
            holdingBlock(time, stack != null && stack.func_77973_b() instanceof ItemBlock);
        } finally {
            buffer.release();
        }
    }

    // Tracks the time ranges during which a block item was held.
    private void holdingBlock(int time, boolean holding) {
        // Only transitions change state. Calls with true at 100, true at 300 and false at 500
        // record one range {100, 500}.
        if (holding && blockHeldSince < 0) {
            blockHeldSince = time;
        } else if (!holding && blockHeldSince >= 0) {
            blockHeldRanges.add(new long[] { blockHeldSince, time });
            blockHeldSince = -1;
        }
    }

    /**
     * Returns false when any block-holding range overlaps the window, using range start < end and
     * range end > windowStart, unless local action data was seen. Example: range {100, 500} and
     * window 400..600 give 100 < 600 and 500 > 400, so false.
     */
    boolean reliableBlockPov(long windowStart, long end) {
        if (localActionData) {
            return true;
        }

        if (blockHeldSince >= 0 && blockHeldSince < end) {
            return false;
        }

        for (long[] range : blockHeldRanges) {
            if (range[0] < end && range[1] > windowStart) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the placements with previousTime < time <= time, so back-to-back windows never
     * return one twice. The search finds the first index past previousTime. Example: times 10, 20,
     * 20, 30 with previousTime 20 and time 30 give low = 3, so only the placement at 30.
     */
    List<Placement> placementsBetween(double previousTime, double time) {
        List<Placement> result = new ArrayList<>();
        int low = 0;
        int high = placements.size();

        while (low < high) {
            int mid = (low + high) >>> 1;
            if (placements.get(mid).time <= previousTime) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        while (low < placements.size() && placements.get(low).time <= time) {
            result.add(placements.get(low++));
        }

        return result;
    }

    /**
     * Finds the last sample at or before time, then walks back while a sample is younger than
     * length. The newest sample with bit 4 set gives its age as a fraction of length. Example:
     * that bit at 1000, time 1150, length 300 gives 0.5. Returns 0 if no such sample is found.
     */
    float handSwing(double time, double length) {
        int low = 0;
        int high = samples.size();

        while (low < high) {
            int mid = (low + high) >>> 1;
            if (samples.get(mid).time <= time) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        for (int i = low - 1; i >= 0 && time - samples.get(i).time < length; i--) {
            if ((samples.get(i).flags & 4) != 0) {
                return (float) ((time - samples.get(i).time) / length);
            }
        }

        return 0.0f;
    }

    static final class Placement {
        final int time;
        final BlockPos pos;
        final IBlockState state;

        Placement(int time, BlockPos pos, IBlockState state) {
            this.time = time;
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * Id 35 is decoded as a single block change and any other id (only 34 reaches here) as a multi
     * block change. Each change is stored under its position.
     */
    private void readBlockUpdates(int packetId, int time, byte[] data) throws IOException {
        PacketBuffer buffer = new PacketBuffer(Unpooled.wrappedBuffer(data));
        try {
            if (packetId == 35) {
                S23PacketBlockChange packet = new S23PacketBlockChange();
                packet.func_148837_a(buffer);
                addBlockUpdate(packet.func_179827_b(), time, packet.func_180728_a());
            } else {
                S22PacketMultiBlockChange packet = new S22PacketMultiBlockChange();
                packet.func_148837_a(buffer);

                for (S22PacketMultiBlockChange.BlockUpdateData update : packet.func_179844_a()) {
                    addBlockUpdate(update.func_180090_a(), time, update.func_180088_c());
                }
            }
        } finally {
            buffer.release();
        }
    }

    private void addBlockUpdate(BlockPos pos, int time, IBlockState state) {
        // Updates go into each position's list in stream order. hasLandingBlock scans the whole
        // list, so that order is not relied on.
        blocks.computeIfAbsent(pos, (any) -> new ArrayList<>()).add(new BlockUpdate(time, state));
    }

    /**
     * Copies existing and appends "C" marks, each shaped {Long time, String type, String label},
     * by walking consecutive pose pairs. The labels are in English or German.
     */
    List<Object[]> montageMarks(List<Object[]> existing, boolean english) {
        List<Object[]> result = new ArrayList<>(existing);

        // lastMarkTime starts 20 seconds back so the first candidate passes the 15-second spacing.
        // lastSwing starts at -1000, so for non-negative times the 350 ms swing check fails until
        // a real swing is seen.
        long lastMarkTime = -20_000;
        int fallStart = -1;
        int lastSwing = -1000;

        for (int i = 1; i < samples.size(); i++) {
            Pose from = samples.get(i - 1);
            Pose to = samples.get(i);

            if ((to.flags & 4) != 0) {
                lastSwing = to.time;
            }

            boolean onGround = (to.flags & 8) != 0;
            // A pair that teleports, is more than 200 ms apart or has bit 32 set is ignored, and
            // any fall being tracked is dropped.
            boolean skipSample = teleported(from, to) || to.time - from.time > 200 || (to.flags & 32) != 0;

            if (skipSample) {
                fallStart = -1;
                continue;
            }

            // A fall starts at the last grounded sample before the player leaves the ground.
            if (!onGround && (from.flags & 8) != 0) {
                fallStart = i - 1;
            }

            // Example: leaving the ground at 1000 with y 70 and landing at 2000 with y 66 gives a
            // 4-block drop in under 3000 ms. It counts if a swing came within 350 ms before
            // landing and a landing block was changed.
            boolean fall = onGround && fallStart >= 0 && to.time - samples.get(fallStart).time < 3000
                    && samples.get(fallStart).y - to.y >= 2.5 && to.time - lastSwing <= 350 && hasLandingBlock(to, lastSwing);

            if (onGround) fallStart = -1;

            // Health must cross from above 4 to within (0, 4]. NaN health, from poses without that
            // field, makes every comparison false, so it never counts.
            boolean clutch = from.health > 4.0f && to.health > 0.0f && to.health <= 4.0f;

            // Marks are at least 15 seconds apart. A candidate also needs the recording to run
            // lead ms beyond it, plus no existing "D" mark between 1 second before and lead ms
            // after it.
            if ((fall || clutch) && to.time - lastMarkTime >= 15_000) {
                int lead = fall ? 5000 : 10000;

                if (samples.get(samples.size() - 1).time >= to.time + lead && !existing.stream().anyMatch(mark -> "D".equals(mark[1])
                        && (Long) mark[0] >= to.time - 1000 && (Long) mark[0] <= to.time + lead)) {
                    result.add(new Object[] { (long) to.time, "C", fall ? english ? "Fall recovery" : "Sturz abgefangen" : english ? "Low-health clutch" : "Clutch mit wenig Leben" });
                    lastMarkTime = to.time;
                }
            }
        }

        return result;
    }

    /**
     * Looks at the block 0.1 below the feet; the BlockPos constructor floors the coordinates. It
     * needs an update there between 50 ms before the swing and 300 ms after landing whose material
     * passes func_76220_a.
     */
    private boolean hasLandingBlock(Pose pose, int lastSwing) {
        BlockPos underFoot = new BlockPos(pose.x, pose.y - 0.1, pose.z);
        List<BlockUpdate> updates = blocks.get(underFoot);
        if (updates == null) {
            return false;
        }

        for (BlockUpdate update : updates) {
            if (update.time >= lastSwing - 50 && update.time <= pose.time + 300
                    && update.state.func_177230_c().func_149688_o().func_76220_a()) {
                return true;
            }
        }

        return false;
    }

    private static final class BlockUpdate {
        final int time;
        final IBlockState state;

        BlockUpdate(int time, IBlockState state) {
            this.time = time;
            this.state = state;
        }
    }

    /**
     * Keeps samples strictly increasing in time. A pose with the same time as the last one
     * replaces it, and one with an earlier time is dropped.
     */
    private void add(Pose pose) {
        int last = samples.size() - 1;

        if (last < 0 || samples.get(last).time < pose.time) {
            samples.add(pose);
        } else if (samples.get(last).time == pose.time) {
            samples.set(last, pose);
        }
    }

    /**
     * Scans the samples strictly inside (start, end) for teleports. One at or before anchorStart
     * moves start to min(anchorStart, its time + 150). One after anchorEnd cuts end to its time -
     * 1 and stops. Teleports inside the anchor are ignored. Example: a jump at 900 with anchor
     * 1000..2000 gives start 1000.
     */
    long[] continuousRange(long start, long end, long anchorStart, long anchorEnd) {
        for (int i = 1; i < samples.size(); i++) {
            Pose pose = samples.get(i);

            if (pose.time <= start) {
                continue;
            }

            if (pose.time >= end) {
                break;
            }

            if (teleported(samples.get(i - 1), pose)) {
                if (pose.time <= anchorStart) {
                    start = Math.min(anchorStart, pose.time + 150);
                } else if (pose.time > anchorEnd) {
                    end = pose.time - 1;
                    break;
                }
            }
        }

        return new long[] { start, end };
    }

    /**
     * Compares squared distance against 64, so a move of more than 8 blocks between samples
     * counts.
     */
    private static boolean teleported(Pose a, Pose b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        return dx * dx + dy * dy + dz * dz > 64.0;
    }

    /**
     * Returns null before the first sample, or when the nearest earlier sample is more than 150 ms
     * old. The search leaves low on the last sample at or before time. With no next sample, a gap
     * over 150 ms or a teleport, that sample is returned as is; otherwise position and angles are
     * interpolated linearly. Yaw uses the difference passed through func_76142_g. The result keeps
     * from.time, flags 0 and NaN health.
     */
    Pose sample(double time) {
        if (samples.isEmpty() || time < samples.get(0).time) {
            return null;
        }

        int low = 0;
        int high = samples.size();

        while (low + 1 < high) {
            int mid = (low + high) >>> 1;
            if (samples.get(mid).time <= time) {
                low = mid;
            } else {
                high = mid;
            }
        }

        Pose from = samples.get(low);
        if (time - from.time > 150) {
            return null;
        }

        if (high == samples.size()) {
            return from;
        }

        Pose to = samples.get(high);
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        if (to.time - from.time > 150 || teleported(from, to)) {
            return from;
        }

        double progress = (time - from.time) / (to.time - from.time);

        return new Pose(from.time, from.x + dx * progress, from.y + dy * progress, from.z + dz * progress,
                from.yaw + (float) (MathHelper.func_76142_g(to.yaw - from.yaw) * progress),
                from.pitch + (float) ((to.pitch - from.pitch) * progress));
    }

    /**
     * An immutable sample. Poses built by the six-argument constructor carry flags 0 and NaN
     * health, which montageMarks treats as "no data".
     */
    static final class Pose {
        final int time;
        final int flags;
        final float health;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;

        private Pose(int time, double x, double y, double z, float yaw, float pitch) {
            this(time, x, y, z, yaw, pitch, 0, Float.NaN);
        }

        private Pose(int time, double x, double y, double z, float yaw, float pitch, int flags, float health) {
            this.time = time;
            this.flags = flags;
            this.health = health;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

}
