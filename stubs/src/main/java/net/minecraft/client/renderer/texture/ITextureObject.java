// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.ITextureObject: a texture the texture manager holds.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.client.resources.IResourceManager;

public interface ITextureObject {
    void func_174936_b(boolean blur, boolean mipmap);

    void func_174935_a();

    void loadTexture(IResourceManager manager) throws IOException;

    int func_110552_b();
}
