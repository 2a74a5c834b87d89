// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.Shader: one pass of a shader group.
package net.minecraft.client.shader;

public class Shader {
    private final ShaderManager manager = new ShaderManager();

    public ShaderManager func_148043_c() { return manager; }
}
