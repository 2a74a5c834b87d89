// Stand-in for the current Minecraft's net.minecraft.class_309 (intermediary name): the keyboard handler; it holds the clipboard text.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) { clipboard = text; }
    public String method_1460() { return clipboard; }
}
