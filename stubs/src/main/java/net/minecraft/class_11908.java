// Stand-in for the current Minecraft's net.minecraft.class_11908 (intermediary name): one key press (GLFW key code, scan code, modifiers).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public record class_11908(int comp_4795, int scancode, int comp_4797) implements AbstractInput {
    boolean enterOrSpace() { return comp_4795 == GLFW.GLFW_KEY_ENTER || comp_4795 == GLFW.GLFW_KEY_SPACE || comp_4795 == GLFW.GLFW_KEY_KP_ENTER; }
}
