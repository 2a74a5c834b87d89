// Stand-in for the current Minecraft's net.minecraft.class_2739 (intermediary name): the packet that says changed entity data (plain data).
package net.minecraft;

/**
 * No apply override, so handlers never receive it here.
 */
public record class_2739(int id, java.util.List<class_2945.class_7834<?>> entries) implements class_2596<class_2602> {
}
