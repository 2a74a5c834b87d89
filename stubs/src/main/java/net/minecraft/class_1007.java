// Stand-in for the current Minecraft's net.minecraft.class_1007 (intermediary name): the renderer of players, with its player model.
package net.minecraft;

public class class_1007<T> implements class_3883<class_10055, class_591> {
    private final class_591 model = new class_591();

    @Override public class_591 model() { return model; }
}
