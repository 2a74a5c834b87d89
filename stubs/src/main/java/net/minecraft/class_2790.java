// Stand-in for the current Minecraft's net.minecraft.class_2790 (intermediary name): the packet with every registry's tags.
package net.minecraft;

import java.util.Map;

public record class_2790(Map<class_5321<? extends class_2378<?>>, class_6864.class_5748> method_12000) implements class_2596<class_2602> {
    /** No tag data is written or read here: the packet goes over as "no tags". */
    public static final class_9139<class_2540, class_2790> field_48630 = new class_9139<>() {
        @Override public void encode(class_2540 buf, class_2790 packet) { buf.method_10804(0); }
        @Override public class_2790 decode(class_2540 buf) { buf.method_10816(); return new class_2790(Map.of()); }
    };
}
