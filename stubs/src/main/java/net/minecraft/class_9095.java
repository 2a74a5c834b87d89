// Stand-in for the current Minecraft's net.minecraft.class_9095 (intermediary name): the play protocol's definitions.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;

public final class class_9095 {
    /** The protocol of packets the server sends. */
    public static final Factory field_48173 = new Factory();

    private class_9095() { }

    /** Binds the protocol to buffers (callers never name the type). */
    public static final class Factory {
        public class_9127<class_2602> method_68874(Function<ByteBuf, ? extends ByteBuf> buffers) { return new class_9127<>(new class_9127.Codec<>(buffers)); }
    }
}
