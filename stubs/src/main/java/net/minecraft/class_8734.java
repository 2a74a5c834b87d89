// Stand-in for the current Minecraft's net.minecraft.class_8734 (intermediary name): the packet with one registry's entries.
package net.minecraft;

import java.util.List;

public record class_8734(class_5321<? extends class_2378<?>> comp_2258, List<Object> comp_2259) implements class_2596<class_2602> {
    /** Writes the registry key; the entries (none here) are not written. */
    public static final class_9139<class_2540, class_8734> field_48692 = new class_9139<>() {
        @Override public void encode(class_2540 buf, class_8734 packet) { buf.method_10814(packet.comp_2258().method_29177().toString()); }

        @Override public class_8734 decode(class_2540 buf) {
            String id = buf.readCharSequence(buf.method_10816(), java.nio.charset.StandardCharsets.UTF_8).toString();
            int colon = id.indexOf(':');
            return new class_8734(new class_5321<>(class_2960.method_60655("minecraft", "root"), class_2960.method_60655(id.substring(0, colon), id.substring(colon + 1))), List.of());
        }
    };
}
