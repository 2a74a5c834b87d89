// Stand-in for the current Minecraft's net.minecraft.class_3883 (intermediary name): what a feature renderer draws on (it has the model).
package net.minecraft;

public interface class_3883<S, M> {
    M model();
}
