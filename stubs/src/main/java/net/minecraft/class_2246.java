// Stand-in for the current Minecraft's net.minecraft.class_2246 (intermediary name): the blocks the callers name (named by their fields).
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10069 = new class_2244("field_10069", class_1767.field_7964);
    /** Air. */
    public static final class_2248 field_10124 = new class_2248("field_10124");
    public static final class_2248 field_10161 = new class_2248("field_10161");
    public static final class_2248 field_10172 = new class_2248("field_10172");
    public static final class_2248 field_10205 = new class_2248("field_10205");
    public static final class_2248 field_10314 = new class_2248("field_10314");
    public static final class_2248 field_10340 = new class_2248("field_10340");
    public static final class_2248 field_10375 = new class_2248("field_10375");
    public static final class_2248 field_10446 = new class_2248("field_10446");
    public static final class_2248 field_10471 = new class_2248("field_10471");
    public static final class_2248 field_10514 = new class_2248("field_10514");
    public static final class_2248 field_9978 = new class_2248("field_9978");
    /** Water and a ladder: the player passes through them. */
    public static final class_2248 field_10382 = new class_2248("field_10382");
    public static final class_2248 field_9983 = new class_2248("field_9983");

    private class_2246() { }
}
