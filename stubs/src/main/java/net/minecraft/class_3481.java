// Stand-in for the current Minecraft's net.minecraft.class_3481 (intermediary name): block tags the callers name.
package net.minecraft;

public final class class_3481 {
    public static final TagKey<class_2248> field_15481 = new TagKey<>(class_2960.method_60655("minecraft", "wool"));

    private class_3481() { }
}
