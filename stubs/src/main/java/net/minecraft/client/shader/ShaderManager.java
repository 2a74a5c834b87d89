// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderManager: a shader program read from shaders/program/<name>.json,
// whose vertex (.vsh) and fragment (.fsh) shader must exist, with a uniform for each one it declares; nothing is compiled.
package net.minecraft.client.shader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class ShaderManager {
    private final Map<String, ShaderUniform> uniforms = new HashMap<>();

    public ShaderManager(IResourceManager resourceManager, String programName) throws IOException {
        JsonObject json = read(resourceManager, new ResourceLocation("shaders/program/" + programName + ".json"));
        for (String shader : new String[] {json.get("vertex").getAsString() + ".vsh", json.get("fragment").getAsString() + ".fsh"})
            resourceManager.func_110536_a(new ResourceLocation("shaders/program/" + shader)).func_110527_b().close();
        for (JsonElement element : array(json, "uniforms")) {
            JsonObject declared = element.getAsJsonObject();
            ShaderUniform uniform = new ShaderUniform(declared.get("count").getAsInt());
            // This stub sets only as many leading values as the JSON gives, where the game fills
            // every slot from a single given value and throws when another count differs.
            uniform.set(declared.getAsJsonArray("values"));
            uniforms.put(declared.get("name").getAsString(), uniform);
        }
    }

    /** The JSON object of a resource. */
    static JsonObject read(IResourceManager resourceManager, ResourceLocation location) throws IOException {
        try (InputStream in = resourceManager.func_110536_a(location).func_110527_b()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The array under this key, empty when there is none. */
    static JsonArray array(JsonObject json, String key) { return json.has(key) ? json.getAsJsonArray(key) : new JsonArray(); }

    public ShaderUniform func_147991_a(String name) { return uniforms.get(name); }
}
