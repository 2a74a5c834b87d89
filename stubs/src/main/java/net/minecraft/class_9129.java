// Stand-in for the current Minecraft's net.minecraft.class_9129 (intermediary name): a packet buffer that also carries the registries.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;

public class class_9129 extends class_2540 {
    private final class_5455 registries;

    public class_9129(ByteBuf parent, class_5455 registries) {
        super(parent);
        this.registries = registries;
    }

    /** Wraps buffers of the given registries. */
    public static Function<ByteBuf, class_9129> method_56350(class_5455 registries) { return buf -> new class_9129(buf, registries); }
}
