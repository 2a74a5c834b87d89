// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.TextureAtlasSprite: a named sprite of the texture atlas with
// its UV bounds.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.util.ResourceLocation;

public class TextureAtlasSprite {
    private final String iconName;
    private BufferedImage[] frames;
    private float minU;
    private float maxU = 1;
    private float minV;
    private float maxV = 1;
    protected int field_110973_g;

    protected TextureAtlasSprite(String iconName) {
        this.iconName = iconName;
    }

    public String func_94215_i() { return iconName; }

    public float func_94209_e() { return minU; }
    public float func_94212_f() { return maxU; }
    public float func_94206_g() { return minV; }
    public float func_94210_h() { return maxV; }

    public float func_94214_a(double u) { return minU + (maxU - minU) * (float) u / 16.0F; }
    public float func_94207_b(double v) { return minV + (maxV - minV) * (float) v / 16.0F; }

    /** Forge: true when {@link #load} reads this sprite itself. */
    public boolean hasCustomLoader(IResourceManager manager, ResourceLocation location) { return false; }

    /** Forge: loads the sprite; true means it failed and the sprite is left out of the atlas. */
    public boolean load(IResourceManager manager, ResourceLocation location) { return true; }

    /**
     * The animation metadata is ignored here, so no frame times or frame order are kept.
     */
    public void func_180598_a(BufferedImage[] frames, IMetadataSection animation) { this.frames = frames; }

    /** The animation's next frame (the frames are not uploaded anywhere). */
    public void func_94219_l() {
        // Each call advances one frame, while the game counts ticks and advances only after the
        // frame's time from the metadata, then uploads the frame.
        field_110973_g = (field_110973_g + 1) % frames.length;
    }

    boolean animated() { return frames != null && frames.length > 1; }

    void place(int cell, int columns) {
        float size = 1.0F / columns;
        minU = cell % columns * size;
        maxU = minU + size;
        minV = cell / columns * size;
        maxV = minV + size;
    }
}
