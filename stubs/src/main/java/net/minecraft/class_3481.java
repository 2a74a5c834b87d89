// Stand-in for the current Minecraft's net.minecraft.class_3481 (intermediary name): block tags the callers name, with the blocks of class_2246 in them.
package net.minecraft;

import java.util.Map;
import java.util.Set;

public final class class_3481 {
    /**
     * The members come from the fixed map below; the game fills tags from data packs when a world
     * loads.
     */
    public static final TagKey<class_2248> field_15481 = new TagKey<>(class_2960.method_60655("minecraft", "wool"));
    /** The blocks of each tag. */
    static final Map<TagKey<class_2248>, Set<class_2248>> BLOCKS = Map.of(field_15481, Set.of(class_2246.field_10446));

    private class_3481() { }
}
