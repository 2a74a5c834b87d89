// Stand-in for the current Minecraft's render layer (callers never name the class): how geometry is drawn, and with which texture.
package net.minecraft;

public record RenderLayer(String name, class_2960 texture) { }
