// Stand-in for Minecraft 1.8.9's net.minecraft.client.shader.Framebuffer: an off-screen render target with its sizes; no GL behind it.
package net.minecraft.client.shader;

import net.minecraft.client.renderer.texture.TextureUtil;

public class Framebuffer {
    public int field_147621_c;
    public int field_147618_d;
    public int field_147622_a;
    public int field_147620_b;
    public int field_147617_g = -1;

    public Framebuffer(int width, int height, boolean useDepth) {
        func_147613_a(width, height);
    }

    public void func_147613_a(int width, int height) {
        field_147621_c = field_147622_a = width;
        field_147618_d = field_147620_b = height;
        if (field_147617_g == -1) field_147617_g = TextureUtil.func_110996_a();
    }

    public void func_147608_a() {
        if (field_147617_g != -1) TextureUtil.func_147942_a(field_147617_g);
        field_147617_g = -1;
    }

    /**
     * Colour, filter, binding and clearing do nothing in this stub, where the game's set or drive
     * GL state.
     */
    public void func_147604_a(float red, float green, float blue, float alpha) {}
    public void func_147607_a(int filter) {}
    public void func_147610_a(boolean viewport) {}
    public void func_147614_f() {}
}
