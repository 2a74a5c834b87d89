// Stand-in for the current Minecraft's net.minecraft.class_442 (intermediary name): the title screen, empty (mods add their buttons).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Minecraft")); }
}
