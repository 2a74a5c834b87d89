// Stand-in for the current Minecraft's net.minecraft.class_9127 (intermediary name): a network protocol, with its packet codec.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public record class_9127<T extends class_2547>(Codec<T> comp_2236) {
    /** Turns packets into bytes and back; the game's packet formats are not here, so packets encode to no bytes and cannot be read back (callers never name the type). */
    public static final class Codec<T extends class_2547> {
        public void encode(ByteBuf buf, class_2596<?> packet) { }
        public class_2596<? super T> decode(ByteBuf buf) { throw new UnsupportedOperationException("No packet formats in the stand-in"); }
    }
}
