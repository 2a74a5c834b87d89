// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.ShaderGroup: a post-processing chain read from its JSON through the
// resource manager: its targets become framebuffers (those of the main framebuffer's size follow the window), and each pass one
// Shader with the uniforms the pass sets; a missing file, target or uniform throws as in the game. Drawing does nothing.
package net.minecraft.client.shader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class ShaderGroup {
    private final Framebuffer mainFramebuffer;
    private final Map<String, Framebuffer> targets = new HashMap<>();
    private final List<Framebuffer> listFramebuffers = new ArrayList<>();
    private final List<Shader> field_148031_d = new ArrayList<>();

    public ShaderGroup(TextureManager textureManager, IResourceManager resourceManager, Framebuffer mainFramebuffer,
            ResourceLocation location) throws IOException {
        this.mainFramebuffer = mainFramebuffer;
        JsonObject json = ShaderManager.read(resourceManager, location);
        int width = mainFramebuffer.field_147621_c, height = mainFramebuffer.field_147618_d;
        for (JsonElement element : ShaderManager.array(json, "targets")) {
            JsonObject target = element.isJsonObject() ? element.getAsJsonObject() : null;
            int w = target != null && target.has("width") ? target.get("width").getAsInt() : width;
            int h = target != null && target.has("height") ? target.get("height").getAsInt() : height;
            Framebuffer framebuffer = new Framebuffer(w, h, true);
            targets.put(target == null ? element.getAsString() : target.get("name").getAsString(), framebuffer);
            if (w == width && h == height) listFramebuffers.add(framebuffer);
        }
        for (JsonElement element : ShaderManager.array(json, "passes")) {
            JsonObject pass = element.getAsJsonObject();
            // The targets a pass reads and writes must exist; nothing is drawn through them.
            target(pass.get("intarget"));
            target(pass.get("outtarget"));
            // An aux id must name a target in this stub, where the game also accepts a texture at
            // textures/effect/<id>.png.
            for (JsonElement aux : ShaderManager.array(pass, "auxtargets")) target(aux.getAsJsonObject().get("id"));
            Shader shader = new Shader(resourceManager, pass.get("name").getAsString());
            for (JsonElement value : ShaderManager.array(pass, "uniforms")) {
                String name = value.getAsJsonObject().get("name").getAsString();
                ShaderUniform uniform = shader.func_148043_c().func_147991_a(name);
                if (uniform == null) throw new JsonSyntaxException("Uniform '" + name + "' does not exist");
                uniform.set(value.getAsJsonObject().getAsJsonArray("values"));
            }
            field_148031_d.add(shader);
        }
    }

    private Framebuffer target(JsonElement name) {
        Framebuffer framebuffer = name.getAsString().equals("minecraft:main") ? mainFramebuffer : targets.get(name.getAsString());
        if (framebuffer == null) throw new JsonSyntaxException("Target '" + name.getAsString() + "' does not exist");
        return framebuffer;
    }

    public void func_148026_a(int width, int height) {
        for (Framebuffer framebuffer : listFramebuffers) framebuffer.func_147613_a(width, height);
    }

    public void func_148018_a(float partialTicks) {}

    public void func_148021_a() {
        for (Framebuffer framebuffer : targets.values()) framebuffer.func_147608_a();
        field_148031_d.clear();
    }
}
