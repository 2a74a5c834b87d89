// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.block.model.ItemTransformVec3f: rotation, translation and scale of an
// item in one view.
package net.minecraft.client.renderer.block.model;

public class ItemTransformVec3f {
    public static final ItemTransformVec3f DEFAULT =
            new ItemTransformVec3f(new Vector3f(0, 0, 0), new Vector3f(0, 0, 0), new Vector3f(1, 1, 1));
    public final Vector3f field_178364_b;
    public final Vector3f field_178365_c;
    public final Vector3f field_178363_d;

    public ItemTransformVec3f(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_178364_b = rotation;
        this.field_178365_c = translation;
        this.field_178363_d = scale;
    }

    /** Three floats (the game uses LWJGL's vector here; no caller names the type). */
    public static class Vector3f {
        public float x;
        public float y;
        public float z;

        public Vector3f(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
