// Stand-in for the current Minecraft's vertex consumer (callers never name the class): takes vertices; no renderer, they go nowhere.
package net.minecraft;

public interface VertexConsumer {
    default VertexConsumer method_56824(class_4587.Entry entry, float x, float y, float z) { return this; }
    default VertexConsumer method_1336(int red, int green, int blue, int alpha) { return this; }
    default VertexConsumer method_22913(float u, float v) { return this; }
    default VertexConsumer method_22922(int overlay) { return this; }
    default VertexConsumer method_60803(int light) { return this; }
    default VertexConsumer method_60831(class_4587.Entry entry, float x, float y, float z) { return this; }
}
