/*
 * Serializes packets through one protocol codec bound to a registry set, and writes and reads a
 * bootstrap block from which a replay rebuilds that registry set. bootstrap writes a fingerprint
 * string, a count, one length-prefixed blob per registry packet, one tag blob and one final packet
 * blob describing the current level. readBootstrap reads the same sequence in the same order and
 * first rejects a fingerprint that differs from the running game's. It then rebuilds the
 * registries, creates a new ReplayCodec from them and decodes the final packet with that codec.
 * Both sides frame blobs through the two blob helpers, which share the 33_554_432 byte cap.
 */
package de.dranetor.modern.replay;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1934;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2509;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2678;
import net.minecraft.class_2680;
import net.minecraft.class_2790;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5912;
import net.minecraft.class_638;
import net.minecraft.class_6864;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_6903;
import net.minecraft.class_7756;
import net.minecraft.class_7782;
import net.minecraft.class_7923;
import net.minecraft.class_8589;
import net.minecraft.class_8734;
import net.minecraft.class_9095;
import net.minecraft.class_9127;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9173;

public final class ReplayCodec {
  /**
   * ReplayFrame builds its buffers from this same set, so frames and packets resolve against
   * matching registries.
   */
  private final class_5455.class_6890 registries;
  private final class_9127<class_2602> protocol;
  public ReplayCodec(class_5455.class_6890 registries) {
    this.registries = registries;
    // Built once per instance, so encode and decode on one instance always use the same codec.
    protocol = class_9095.field_48173.method_68874(class_9129.method_56350(registries));
  }
  public class_5455.class_6890 registries() { return registries; }
  public byte[] encode(class_2596<?> packet) {
    // The bytes are copied into a plain array before the buffer is released in finally, so the
    // result outlives the buffer, and the buffer is freed even if encoding throws.
    ByteBuf raw = Unpooled.buffer();
    try {
      protocol.comp_2236().encode(raw, packet);
      byte[] out = new byte[raw.readableBytes()];
      raw.readBytes(out);
      return out;
    } finally { raw.release(); }
  }
  @SuppressWarnings("unchecked")
  public class_2596<?> decode(byte[] data) throws IOException {
    ByteBuf raw = Unpooled.wrappedBuffer(data);
    try {
      class_2596<? super class_2602> packet = protocol.comp_2236().decode(raw);
      // A packet that decodes but leaves unread bytes is rejected, so a truncated or padded blob
      // cannot pass silently.
      if (raw.isReadable()) throw new IOException("Replay-Paket enthält zusätzliche Daten");
      return packet;
    } catch (RuntimeException e) {
      // Codec failures surface as runtime exceptions and are wrapped here, so callers handle only
      // IOException.
      throw new IOException("Replay-Paket nicht lesbar", e);
    } finally { raw.release(); }
  }
  /**
   * Takes ownership of the buffer and releases it, so each call needs a fresh buffer.
   */
  private static <B extends ByteBuf, T> byte[] encode(class_9139<B, T> codec, B buffer, T value) {
    try { codec.encode(buffer, value); byte[] bytes = new byte[buffer.readableBytes()]; buffer.readBytes(bytes); return bytes; }
    finally { buffer.release(); }
  }
  /**
   * Same leftover-byte and wrapping rules as decode, but for a single codec over a class_2540
   * buffer.
   */
  private static <T> T decodeFriendly(class_9139<class_2540, T> codec, byte[] raw) throws IOException {
    class_2540 buf = new class_2540(Unpooled.wrappedBuffer(raw));
    try { T value = codec.decode(buf); if (buf.isReadable()) throw new IOException("Replay-Konfiguration mit Restdaten"); return value; }
    catch (RuntimeException e) { throw new IOException("Replay-Konfiguration beschädigt", e); }
    finally { buf.release(); }
  }
  public byte[] bootstrap(class_310 mc) throws IOException {
    ArrayList<class_8734> packets = new ArrayList<>();
    // Each (key, entries) pair from the callback becomes one packet; list order is the order
    // written and later replayed into the collector.
    class_7782.method_56598(class_6903.method_46632(class_2509.field_11560, registries), registries, Set.of(), (key, entries) -> packets.add(new class_8734(key, entries)));
    Map<class_5321<? extends class_2378<?>>, class_6864.class_5748> tags = new HashMap<>();
    // One tag entry per registry, keyed by its key and built by tags().
    registries.method_40311().forEach(e -> tags.put(e.comp_350(), tags(e.comp_351())));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (var out = new DataOutputStream(bytes)) {
      // readBootstrap depends on this exact order: fingerprint, count, registry blobs, tag blob,
      // final packet.
      out.writeUTF(fingerprint());
      out.writeInt(packets.size());
      for (class_8734 packet : packets)
        blob(out, encode(class_8734.field_48692, new class_2540(Unpooled.buffer()), packet));
      blob(out, encode(class_2790.field_48630, new class_2540(Unpooled.buffer()), new class_2790(tags)));
      class_638 level = mc.field_1687;
      boolean flat = level.method_28104().method_28105(level) == level.method_31607();
      class_8589 spawn = new class_8589(level.method_40134(), level.method_27983(), 0L, class_1934.field_9219, class_1934.field_9219, level.method_27982(), flat, Optional.empty(), 0, level.method_8615());
      // readBootstrap re-checks -2_147_483_533 and class_1934.field_9219, so changing either here
      // means changing the check there too.
      blob(out, encode(new class_2678(-2_147_483_533, false, Set.of(level.method_27983()), 512, 32, 3, false, false, false, spawn, false)));
    }
    return bytes.toByteArray();
  }

  private static <T> class_6864.class_5748 tags(class_2378<T> registry) {
    // Layout written: tag count, then per tag its id string, entry count and each entry's int id,
    // which method_33160 reads back. The buffer is released in finally.
    class_2540 buf = new class_2540(Unpooled.buffer());
    try {
      List<class_6885.class_6888<T>> tags = registry.method_42020().toList();
      buf.method_10804(tags.size());
      for (class_6885.class_6888<T> tag : tags) {
        buf.method_10814(tag.method_40251().comp_327().toString());
        buf.method_10804(tag.method_40247());
        for (class_6880<T> holder : tag) buf.method_10804(registry.method_10206(holder.comp_349()));
      }
      return class_6864.class_5748.method_33160(buf);
    } finally { buf.release(); }
  }

  public record Bootstrap(ReplayCodec codec, class_2678 login) { }

  public static Bootstrap readBootstrap(byte[] bytes) throws IOException {
    try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (!input.readUTF().equals(fingerprint()))
        throw new IOException("Replay benötigt dieselben Block-/Item-Registrierungen und Minecraft 1.21.11");
      int count = input.readInt();
      // Zero or more than 256 registry packets is rejected before any blob is read.
      if (count < 1 || count > 256) throw new IOException("Replay-Registrierungen ungültig");
      class_9173 collector = new class_9173();
      for (int i = 0; i < count; i++) {
        class_8734 packet = decodeFriendly(class_8734.field_48692, blob(input));
        collector.method_56583(packet.comp_2258(), packet.comp_2259());
      }
      class_2790 tags = decodeFriendly(class_2790.field_48630, blob(input));
      collector.method_56586(tags.method_12000());
      // Registries are built only after every registry blob and the tag blob have been added to
      // the collector.
      class_5455.class_6890 registry = collector.method_56585(class_5912.field_49043, class_7756.method_45738().method_45926(), false);
      ReplayCodec codec = new ReplayCodec(registry);
      // Decoded with the codec from the rebuilt registries rather than the running client's.
      class_2596<?> packet = codec.decode(blob(input));
      // input.read() != -1 rejects any bytes after the final blob.
      if (!(packet instanceof class_2678 login) || login.comp_88() != -2_147_483_533 || login.comp_1727().comp_1556() != class_1934.field_9219 || input.read() != -1)
        throw new IOException("Replay-Weltkopf ungültig");
      return new Bootstrap(codec, login);
    } catch (RuntimeException e) { throw new IOException("Replay-Registrierungen können nicht geladen werden", e); }
  }

  private static void blob(DataOutput out, byte[] bytes) throws IOException {
    // Same cap as the reader, so any block written can be read back by size.
    if (bytes.length > 33_554_432) throw new IOException("Replay-Datenblock zu groß");
    out.writeInt(bytes.length); out.write(bytes);
  }

  // SHA-256 over all built-in registry ids and block states
  private static String fingerprint() {
    try {
      // SHA-256 is required on every Java platform, so the catch below is treated as impossible.
      // Writer and reader hash the running game, so any difference in ids or states makes
      // readBootstrap fail.
      var sha = MessageDigest.getInstance("SHA-256");
      for (class_2378<?> registry : class_7923.field_41167) fingerprint(registry, sha);
      // States are hashed in the iteration order of field_10651, each as its string form plus a
      // newline.
      for (class_2680 state : class_2248.field_10651) sha.update((state + "\n").getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(sha.digest());
    } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
  }

  private static <T> void fingerprint(class_2378<T> registry, MessageDigest sha) {
    sha.update(registry.method_46765().method_29177().toString().getBytes(StandardCharsets.UTF_8));
    // Keys are sorted by string form so the digest does not depend on iteration order; each line
    // is key=int id plus a newline.
    for (class_2960 key : registry.method_10235().stream().sorted(Comparator.comparing(Object::toString)).toList())
      sha.update((key + "=" + registry.method_10206(registry.method_63535(key)) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] blob(DataInputStream input) throws IOException {
    int size = input.readInt();
    if (size < 1 || size > 33_554_432) throw new IOException("Replay-Datenblock ungültig");
    // readNBytes returns fewer bytes at end of stream, which becomes EOFException; sizes outside 1
    // to 33_554_432 are rejected first.
    byte[] bytes = input.readNBytes(size);
    if (bytes.length != size) throw new EOFException();
    return bytes;
  }
}
