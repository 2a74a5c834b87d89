// Stand-in for the current Minecraft's common type of key, mouse and character input (callers never name it): its modifier keys.
package net.minecraft;

public interface AbstractInput {
    int comp_4797();
}
