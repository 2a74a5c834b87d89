// Stand-in for the current Minecraft's net.minecraft.class_2945 (intermediary name): an entity's tracked data; nothing is tracked here.
package net.minecraft;

import java.util.List;

public class class_2945 {
    public List<class_7834<?>> method_46357() { return List.of(); }

    /** One tracked value. */
    public record class_7834<T>(int id, T value) { }
}
