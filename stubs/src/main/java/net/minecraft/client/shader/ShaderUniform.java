// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderUniform: a named shader uniform holding the floats set on it.
package net.minecraft.client.shader;

public class ShaderUniform {
    private final float[] values = new float[4];

    public void func_148090_a(float x) { values[0] = x; }

    public void func_148087_a(float x, float y) {
        values[0] = x;
        values[1] = y;
    }
}
