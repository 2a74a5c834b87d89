// Stand-in for the current Minecraft's net.minecraft.class_8032 (intermediary name): the first-start onboarding screen, empty.
package net.minecraft;

public class class_8032 extends class_437 {
    public class_8032() { super(class_2561.method_43470("Onboarding")); }
}
