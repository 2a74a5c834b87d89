// Stand-in for the current Minecraft's net.minecraft.class_1802 (intermediary name): the items the callers name (named by their fields); the swords,
// which the client ranks wood, stone, iron, diamond, have the game's durabilities; white wool is the block item of its block; the carved
// pumpkin (worn, the HUD draws its overlay) is named as the HUD knows it.
package net.minecraft;

public final class class_1802 {
    /** The empty item, first of all, so every item's number is its place in this list whatever class the game loads first. */
    static final class_1792 AIR = new class_1792("air");
    public static final class_1792 field_17519 = new class_1792("carved_pumpkin");
    public static final class_1792 field_19044 = new class_1747("field_19044", class_2246.field_10446);
    /**
     * Items are named by their field, so stack names and tooltips show that name, where the game
     * shows the translated item name.
     */
    public static final class_1792 field_20391 = new class_1792("field_20391");
    public static final class_1792 field_49098 = new class_1792("field_49098");
    public static final class_1792 field_8058 = new class_1792("field_8058");
    public static final class_1792 field_8091 = new class_1792("field_8091", 59);
    public static final class_1792 field_8102 = new class_1792("field_8102");
    public static final class_1792 field_8107 = new class_1792("field_8107");
    public static final class_1792 field_8121 = new class_1747("field_8121", class_2246.field_9983);
    public static final class_1792 field_8162 = new class_1792("field_8162");
    public static final class_1792 field_8218 = new class_1792("field_8218");
    public static final class_1792 field_8251 = new class_1792("field_8251");
    public static final class_1792 field_8255 = new class_1792("field_8255");
    public static final class_1792 field_8267 = new class_1792("field_8267");
    public static final class_1792 field_8283 = new class_1792("field_8283");
    public static final class_1792 field_8285 = new class_1792("field_8285");
    public static final class_1792 field_8313 = new class_1792("field_8313");
    public static final class_1792 field_8348 = new class_1792("field_8348");
    public static final class_1792 field_8370 = new class_1792("field_8370");
    public static final class_1792 field_8371 = new class_1792("field_8371", 250);
    public static final class_1792 field_8396 = new class_1792("field_8396");
    public static final class_1792 field_8399 = new class_1792("field_8399");
    public static final class_1792 field_8403 = new class_1792("field_8403");
    public static final class_1792 field_8463 = new class_1792("field_8463");
    public static final class_1792 field_8470 = new class_1792("field_8470");
    public static final class_1792 field_8475 = new class_1792("field_8475");
    public static final class_1792 field_8477 = new class_1792("field_8477");
    public static final class_1792 field_8523 = new class_1792("field_8523");
    public static final class_1792 field_8528 = new class_1792("field_8528", 131);
    public static final class_1792 field_8557 = new class_1792("field_8557");
    public static final class_1792 field_8570 = new class_1792("field_8570");
    public static final class_1792 field_8574 = new class_1792("field_8574");
    public static final class_1792 field_8575 = new class_1792("field_8575");
    public static final class_1792 field_8577 = new class_1792("field_8577");
    public static final class_1792 field_8600 = new class_1792("field_8600");
    public static final class_1792 field_8620 = new class_1792("field_8620");
    public static final class_1792 field_8626 = new class_1792("field_8626");
    public static final class_1792 field_8634 = new class_1792("field_8634");
    public static final class_1792 field_8660 = new class_1792("field_8660");
    public static final class_1792 field_8681 = new class_1792("field_8681");
    public static final class_1792 field_8687 = new class_1792("field_8687");
    public static final class_1792 field_8695 = new class_1792("field_8695");
    public static final class_1792 field_8705 = new class_1792("field_8705");
    public static final class_1792 field_8743 = new class_1792("field_8743");
    public static final class_1792 field_8789 = new class_1792("field_8789");
    public static final class_1792 field_8802 = new class_1792("field_8802", 1561);
    public static final class_1792 field_8803 = new class_1792("field_8803");
    public static final class_1792 field_8805 = new class_1792("field_8805");
    public static final class_1792 field_8814 = new class_1792("field_8814");
    public static final class_1792 field_8868 = new class_1792("field_8868");
    public static final class_1792 field_8873 = new class_1792("field_8873");
    public static final class_1792 field_8884 = new class_1792("field_8884");

    private class_1802() { }
}
