// Stand-in for the current Minecraft's net.minecraft.class_2540 (intermediary name): a packet buffer over a netty buffer, with var-ints and strings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    public class_2540(ByteBuf parent) { super(parent); }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /**
     * No length limit is checked here, unlike the game, which throws when the string is longer
     * than its maximum.
     */
    public class_2540 method_10814(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_52940(double value) { writeDouble(value); return this; }
    public class_2540 method_52941(float value) { writeFloat(value); return this; }
    public class_2540 method_52974(long value) { writeLong(value); return this; }
    public class_2540 method_52997(int value) { writeByte(value); return this; }
    public class_2540 method_52979(byte[] target) { readBytes(target); return this; }
}
