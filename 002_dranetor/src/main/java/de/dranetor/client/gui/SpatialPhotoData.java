/*
 * Holds a small 3D snapshot: blocks at integer offsets and posed actors with their skin images.
 * The snapshot is stored as a gzip-compressed binary file. validate enforces the size and range
 * rules; save runs it before writing, and read runs it after parsing, so both directions share the
 * same limits. The binary layout written by save is a header, a count-prefixed block list and a
 * count-prefixed actor list with length-prefixed PNG skins. read parses that same layout in the
 * same order.
 */
package de.dranetor.client.gui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class SpatialPhotoData {
    /**
     * Both validate and read check these caps, read doing so before it allocates the lists.
     */
    public static final int BLOCK_LIMIT = 6000, ACTOR_LIMIT = 16;

    public static final class Block {
        public int x, y, z, id, meta;

        public Block(int x, int y, int z, int id, int meta) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.id = id;
            this.meta = meta;
        }
    }

    public static final class Actor {
        public String name;
        public double x, y, z;
        public float yaw, pitch, swing, amount;
        public boolean slim, sneak;
        public BufferedImage skin;
    }

    public final List<Block> blocks = new ArrayList<Block>();
    public final List<Actor> actors = new ArrayList<Actor>();

    public static void validate(SpatialPhotoData photo) {
        if (photo.blocks.size() > BLOCK_LIMIT || photo.actors.size() > ACTOR_LIMIT)
            throw new IllegalArgumentException("Photo limit");
        // Positions are keyed as "x/y/z" strings, so a second block at the same offset, for
        // example two at 1/2/3, makes add return false and is rejected.
        final Set<String> occupied = new HashSet<String>();
        // Offsets must lie in -16..16 so they fit the signed byte written per axis; ids must be
        // 1..4095 and meta 0..15.
        for (Block b : photo.blocks)
            if (Math.abs(b.x) > 16 || Math.abs(b.y) > 16 || Math.abs(b.z) > 16 || b.id <= 0
                    || b.id > 4095 || b.meta < 0 || b.meta > 15 || !occupied.add(b.x + "/" + b.y + "/" + b.z))
                throw new IllegalArgumentException("Photo block");
        // Names must be 1 to 48 characters long and free of control characters and the section
        // sign. Positions must be finite and within ±17, and each angle, swing and amount must be
        // finite and within its bound.
        for (Actor a : photo.actors)
            if (a.name == null || a.name.length() > 48 || a.name.matches(".*[\\p{Cntrl}§].*")
                    || !Double.isFinite(a.x) || !Double.isFinite(a.y) || !Double.isFinite(a.z)
                    || Math.abs(a.x) > 17 || Math.abs(a.y) > 17 || Math.abs(a.z) > 17
                    || !Float.isFinite(a.yaw) || !Float.isFinite(a.pitch) || !Float.isFinite(a.swing)
                    || !Float.isFinite(a.amount) || Math.abs(a.yaw) > 3_600 || Math.abs(a.pitch) > 90
                    || Math.abs(a.amount) > 4 || Math.abs(a.swing) > 1_000_000 || !LoadedSkinPixels.valid(a.skin))
                throw new IllegalArgumentException("Photo actor");
    }

    public File save(File directory) throws IOException {
        validate(this);
        Files.createDirectories(directory.toPath());
        // The result is this temp file with a generated name in the directory.
        final Path temp = Files.createTempFile(directory.toPath(), "Ascend-3D-", ".ascfoto");
        // If an exception escapes before the last actor is written, the partial temp file is
        // deleted in the finally block.
        boolean complete = false;
        try {
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temp)))) {
                // magic number and format version
                out.writeInt(0x41534346);
                out.writeInt(1);
                out.writeInt(blocks.size());
                for (Block b : blocks) {
                    // writeByte keeps the low 8 bits, which is lossless for the validated -16..16
                    // range, and read restores the sign with readByte.
                    out.writeByte(b.x);
                    out.writeByte(b.y);
                    out.writeByte(b.z);
                    out.writeShort(b.id);
                    out.writeByte(b.meta);
                }
                out.writeInt(actors.size());
                for (Actor a : actors) {
                    // writeUTF is within its length limit here because validate caps names at 48
                    // characters.
                    out.writeUTF(a.name);
                    out.writeDouble(a.x);
                    out.writeDouble(a.y);
                    out.writeDouble(a.z);
                    out.writeFloat(a.yaw);
                    out.writeFloat(a.pitch);
                    out.writeFloat(a.swing);
                    out.writeFloat(a.amount);
                    out.writeBoolean(a.slim);
                    out.writeBoolean(a.sneak);
                    // The PNG is encoded in memory first so its byte count can be written ahead of
                    // the bytes, and read uses that count to size its buffer.
                    final ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(a.skin, "png", png);
                    out.writeInt(png.size());
                    out.write(png.toByteArray());
                }
                complete = true;
            }
        } finally {
            if (!complete)
                Files.deleteIfExists(temp);
        }
        return temp.toFile();
    }

    public static SpatialPhotoData read(File file) throws IOException {
        // The compressed file may be at most 1 MiB; the filter below caps the decompressed stream
        // at 2 MiB.
        if (!file.isFile() || file.length() > 1_048_576)
            throw new IOException("Photo file limit");
        final SpatialPhotoData photo = new SpatialPhotoData();
        // caps the decompressed size to guard against oversized gzip payloads
        try (DataInputStream in = new DataInputStream(new FilterInputStream(
                new GZIPInputStream(Files.newInputStream(file.toPath()))) {
            // Shared byte budget, lowered by every single-byte and bulk read.
            int left = 2_097_152;

            @Override
            public int read() throws IOException {
                if (--left < 0)
                    throw new IOException("Photo expansion limit");
                return super.read();
            }

            @Override
            public int read(byte[] b, int o, int n) throws IOException {
                if (left <= 0)
                    throw new IOException("Photo expansion limit");
                // Bulk reads never request more than the remaining budget, so they cannot
                // overshoot the budget; once it reaches 0, the next call throws.
                final int read = this.in.read(b, o, Math.min(n, left));
                if (read > 0)
                    left -= read;
                return read;
            }
        })) {
            if (in.readInt() != 0x41534346 || in.readInt() != 1)
                throw new IOException("Unknown photo format");
            int count = in.readInt();
            // A negative or oversized count is rejected before the loop runs.
            if (count < 0 || count > BLOCK_LIMIT)
                throw new IOException("Photo block limit");
            for (int i = 0; i < count; i++)
                photo.blocks.add(new Block(in.readByte(), in.readByte(), in.readByte(),
                        in.readUnsignedShort(), in.readUnsignedByte()));
            final int actors = in.readInt();
            if (actors < 0 || actors > ACTOR_LIMIT)
                throw new IOException("Photo actor limit");
            for (int i = 0; i < actors; i++) {
                final Actor a = new Actor();
                a.name = in.readUTF();
                a.x = in.readDouble();
                a.y = in.readDouble();
                a.z = in.readDouble();
                a.yaw = in.readFloat();
                a.pitch = in.readFloat();
                a.swing = in.readFloat();
                a.amount = in.readFloat();
                a.slim = in.readBoolean();
                a.sneak = in.readBoolean();
                int bytes = in.readInt();
                // Each skin must be 1 to 32,768 bytes, checked before the array is allocated.
                if (bytes < 1 || bytes > 32_768)
                    throw new IOException("Skin limit");
                final byte[] png = new byte[bytes];
                in.readFully(png);
                a.skin = skin(png);
                photo.actors.add(a);
            }
            // Any byte after the last actor is rejected.
            if (in.read() != -1)
                throw new IOException("Trailing photo data");
            // Range rules that the byte layout alone does not enforce, such as duplicate positions
            // or id 0, are checked here; the catch turns their IllegalArgumentException into an
            // IOException, so callers handle a single exception type.
            validate(photo);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid photo data", invalid);
        }
        return photo;
    }

    /**
     * Uses the first ImageIO reader found for the bytes and checks the format and dimensions from
     * that reader before decoding pixels, disposing the reader either way.
     */
    private static BufferedImage skin(byte[] bytes) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext())
                throw new IOException("Skin image");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input);
                // Width must be exactly 64 and height 32 or 64, so a 64x32 or 64x64 PNG passes
                // while 64x48 is rejected.
                if (!reader.getFormatName().equalsIgnoreCase("png") || reader.getWidth(0) != 64
                        || reader.getHeight(0) != 32 && reader.getHeight(0) != 64)
                    throw new IOException("Skin dimensions");
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }
}
