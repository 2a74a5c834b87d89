// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.Shader: one pass of a shader group, with the program it runs.
package net.minecraft.client.shader;

import java.io.IOException;

import net.minecraft.client.resources.IResourceManager;

public class Shader {
    private final ShaderManager manager;

    public Shader(IResourceManager resourceManager, String programName) throws IOException {
        manager = new ShaderManager(resourceManager, programName);
    }

    public ShaderManager func_148043_c() { return manager; }
}
