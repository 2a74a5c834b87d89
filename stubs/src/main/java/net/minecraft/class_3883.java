// Stand-in for the current Minecraft's net.minecraft.class_3883 (intermediary name): plain, no game behind it.
package net.minecraft;

public interface class_3883<S, M> {}
