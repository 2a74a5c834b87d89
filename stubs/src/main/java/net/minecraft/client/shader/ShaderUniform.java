// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderUniform: a uniform its program declares, holding its count of
// floats: the values its JSON gives, then those set on it.
package net.minecraft.client.shader;

import com.google.gson.JsonArray;

public class ShaderUniform {
    private final float[] values;

    public ShaderUniform(int count) { values = new float[count]; }

    /** Sets the first values to these JSON numbers. */
    void set(JsonArray numbers) {
        for (int i = 0; i < numbers.size(); i++) values[i] = numbers.get(i).getAsFloat();
    }

    public void func_148090_a(float x) { values[0] = x; }

    public void func_148087_a(float x, float y) {
        values[0] = x;
        values[1] = y;
    }
}
