// Stand-in for the current Minecraft's net.minecraft.class_4597 (intermediary name): hands out vertex consumers per render layer; nothing is drawn.
package net.minecraft;

public interface class_4597 {
    default VertexConsumer method_73477(RenderLayer layer) { return new VertexConsumer() { }; }
}
