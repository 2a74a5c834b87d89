/*
 * Packs one moment of a player and its level into bytes and applies such bytes to another player
 * and the client level. capture writes a fixed sequence of fields and apply reads the same
 * sequence in the same order, checking ranges before use. Both sides build buffers on
 * codec.registries(), so the item stacks inside resolve against the same registries.
 */
package de.dranetor.modern.replay;

import io.netty.buffer.Unpooled;

import java.io.IOException;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_745;
import net.minecraft.class_9129;

public final class ReplayFrame {
  private ReplayFrame() {}

  public static byte[] capture(class_310 mc, ReplayCodec codec) {
    // Uses the client's own player and level.
    return capture(mc.field_1724, mc.field_1687, codec);
  }

  public static byte[] capture(class_1657 player, class_1937 level, ReplayCodec codec) {
    class_9129 buf = new class_9129(Unpooled.buffer(), codec.registries());
    try {
      // Layout: three doubles, four floats, flag byte, varint pose ordinal, float, one stack per
      // class_1304 slot in values() order, two longs and two floats.
      buf.method_52940(player.method_23317()); buf.method_52940(player.method_23318()); buf.method_52940(player.method_23321());
      buf.method_52941(player.method_36454()); buf.method_52941(player.method_36455()); buf.method_52941(player.method_5791()); buf.method_52941(player.field_6283);
      // Flag bits: 1 sneaking, 2 sprinting, 4 swinging, 8 on ground, 16 invisible
      buf.method_52997((player.method_5715() ? 1 : 0) | (player.method_5624() ? 2 : 0) | (player.field_6252 ? 4 : 0) | (player.method_24828() ? 8 : 0) | (player.method_5767() ? 16 : 0));
      // Stored as an enum ordinal, which apply checks against values().length.
      buf.method_10804(player.method_18376().ordinal()); buf.method_52941(player.method_6032());
      for (class_1304 slot : class_1304.values()) class_1799.field_49268.encode(buf, player.method_6118(slot));
      buf.method_52974(level.method_75260()); buf.method_52974(level.method_8532());
      buf.method_52941(level.method_8430(1.0F)); buf.method_52941(level.method_8478(1.0F));
      // Bytes are copied out before the buffer is released in finally.
      byte[] out = new byte[buf.readableBytes()]; buf.method_52979(out); return out;
    } finally { buf.release(); }
  }

  public static void apply(byte[] bytes, ReplayCodec codec, class_745 player, class_310 mc) throws IOException {
    class_9129 buf = new class_9129(Unpooled.wrappedBuffer(bytes), codec.registries());
    try {
      double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
      float yaw = buf.readFloat(), pitch = buf.readFloat(), head = buf.readFloat(), body = buf.readFloat();
      // Non-finite values or any axis beyond 30_000_000 abort before the player is touched.
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000 || Math.abs(y) > 30_000_000 || !Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(head) || !Float.isFinite(body)) throw new IOException("Replay-Position ungültig");
      // When field_6012 is 0 the distance is 0; otherwise it is horizontal only. Moving 0.1 in x
      // gives min(1, 0.4) = 0.4, and moving 0.3 gives 1.2, capped at 1.
      double distance = player.field_6012 == 0 ? 0 : Math.hypot(x - player.method_23317(), z - player.method_23321());
      player.field_42108.method_48568((float) Math.min(1, distance * 4), 0.4F, 1);
      // Position and rotation are applied before the later checks, so a frame failing further on
      // leaves them already changed.
      player.method_22862(); player.method_5808(x, y, z, yaw, pitch); player.method_5847(head); player.field_6283 = body;
      int flags = buf.readUnsignedByte(), pose = buf.method_10816();
      float health = buf.readFloat();
      // The pose must index values(); non-finite health is rejected and negative health is clamped
      // to 0 below.
      if (pose < 0 || pose >= class_4050.values().length || !Float.isFinite(health)) throw new IOException("Replay-Spielerzustand ungültig");
      player.method_18380(class_4050.values()[pose]); player.method_5660((flags & 1) != 0); player.method_5728((flags & 2) != 0);
      player.method_24830((flags & 8) != 0); player.method_5648((flags & 16) != 0); player.method_6033(Math.max(0, health));
      // Flag bit 4 calls method_6104 only while field_6252 is false.
      if ((flags & 4) != 0 && !player.field_6252) player.method_6104(class_1268.field_5808);
      for (class_1304 slot : class_1304.values()) player.method_5673(slot, class_1799.field_49268.decode(buf));
      long game = buf.readLong(), day = buf.readLong();
      float rain = buf.readFloat(), thunder = buf.readFloat();
      // Rain and thunder must each lie within 0 to 1.
      if (!Float.isFinite(rain) || !Float.isFinite(thunder) || rain < 0 || rain > 1 || thunder < 0 || thunder > 1) throw new IOException("Replay-Wetter ungültig");
      mc.field_1687.method_29089(game, day, false); mc.field_1687.method_8519(rain); mc.field_1687.method_8496(thunder);
      mc.field_1687.method_75728().method_76405(); mc.field_1687.method_8533();
      // Leftover bytes are detected only after every field has been applied.
      if (buf.isReadable()) throw new IOException("Replay-Spielerzustand mit Restdaten");
    } catch (RuntimeException e) { throw new IOException("Replay-Spielerzustand beschädigt", e); }
    finally { buf.release(); }
  }
}
