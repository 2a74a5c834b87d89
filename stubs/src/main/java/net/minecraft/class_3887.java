// Stand-in for the current Minecraft's net.minecraft.class_3887 (intermediary name): an extra layer drawn on an entity's model.
package net.minecraft;

public abstract class class_3887<S, M> {
    private final class_3883<S, M> context;

    protected class_3887(class_3883<S, M> context) { this.context = context; }

    public M method_17165() { return context.model(); }

    public abstract void method_4199(class_4587 pose, class_11659 queue, int light, S state, float limbAngle, float limbDistance);
}
