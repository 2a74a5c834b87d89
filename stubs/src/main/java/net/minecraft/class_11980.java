// Stand-in for the current Minecraft's net.minecraft.class_11980 (intermediary name): the executor packets are handled on (a mixin parameter).
package net.minecraft;

public interface class_11980 {
}
