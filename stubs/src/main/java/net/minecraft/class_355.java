// Stand-in for the current Minecraft's net.minecraft.class_355 (intermediary name): the player list (tab) HUD.
package net.minecraft;

public class class_355 {
    /** The name shown for an entry. */
    public class_2561 method_1918(class_640 entry) { return class_2561.method_43470(entry.name()); }
}
