// Stand-in for the current Minecraft's net.minecraft.class_11659 (intermediary name): the queue of draw commands; no renderer takes them.
package net.minecraft;

public interface class_11659 {
    /** Queues custom geometry for the layer; with no renderer here it is never drawn. */
    default void method_73483(class_4587 pose, RenderLayer layer, Custom custom) { }

    /** Emits the vertices once the layer is drawn (callers never name the type). */
    @FunctionalInterface
    interface Custom { void render(class_4587.Entry entry, VertexConsumer consumer); }
}
