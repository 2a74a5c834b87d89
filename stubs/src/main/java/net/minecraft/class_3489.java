// Stand-in for the current Minecraft's net.minecraft.class_3489 (intermediary name): item tags the callers name, with the items of class_1802 in them.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_3489 {
    /**
     * The members come from the fixed map below; the game fills tags from data packs when a world
     * loads.
     */
    public static final TagKey<class_1792> field_42611 = new TagKey<>(class_2960.method_60655("minecraft", "swords"));
    public static final TagKey<class_1792> field_42614 = new TagKey<>(class_2960.method_60655("minecraft", "pickaxes"));
    /** The items of each tag. */
    static final Map<TagKey<class_1792>, Set<class_1792>> ITEMS = Map.of(
        field_42611, Set.of(class_1802.field_8091, class_1802.field_8528, class_1802.field_8371, class_1802.field_8802),
        field_42614, Set.of(class_1802.field_8403));

    private class_3489() { }
}
