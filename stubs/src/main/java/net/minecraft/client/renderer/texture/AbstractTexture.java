// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.AbstractTexture: a texture with a GL id, no GL behind it.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements ITextureObject {
    private int glTextureId = -1;

    /**
     * Empty here, while the game applies these filters to its GL texture.
     */
    @Override
    public void func_174936_b(boolean blur, boolean mipmap) {}

    @Override
    public void func_174935_a() {}

    @Override
    public int func_110552_b() {
        if (glTextureId == -1) glTextureId = TextureUtil.func_110996_a();
        return glTextureId;
    }

    public void func_147631_c() {
        if (glTextureId != -1) {
            TextureUtil.func_147942_a(glTextureId);
            glTextureId = -1;
        }
    }
}
