// Stand-in for the current Minecraft's net.minecraft.class_3489 (intermediary name): item tags the callers name.
package net.minecraft;

public final class class_3489 {
    public static final TagKey<class_1792> field_42611 = new TagKey<>(class_2960.method_60655("minecraft", "swords"));
    public static final TagKey<class_1792> field_42614 = new TagKey<>(class_2960.method_60655("minecraft", "tools"));

    private class_3489() { }
}
