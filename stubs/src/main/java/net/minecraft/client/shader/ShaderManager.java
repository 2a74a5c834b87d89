// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderManager: a shader program and its uniforms by name.
package net.minecraft.client.shader;

import java.util.HashMap;
import java.util.Map;

public class ShaderManager {
    private final Map<String, ShaderUniform> uniforms = new HashMap<>();

    public ShaderUniform func_147991_a(String name) { return uniforms.get(name); }
}
