// Stand-in for the current Minecraft's net.minecraft.class_8143 (intermediary name): the packet that says an entity took damage (plain data).
package net.minecraft;

public record class_8143(int comp_1267, class_1282 source) implements class_2596<class_2602> {
    public class_8143(class_1297 entity, class_1282 source) { this(entity.method_5628(), source); }

    public class_1282 method_49071(class_1937 world) { return source; }
}
