// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.model.SimpleBakedModel: a baked model holding its quads, flags,
// particle sprite and transforms.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.EnumFacing;

public class SimpleBakedModel implements IBakedModel {
    private final List<BakedQuad> generalQuads;
    private final List<List<BakedQuad>> faceQuads;
    private final boolean ambientOcclusion;
    private final boolean gui3d;
    private final TextureAtlasSprite texture;
    private final ItemCameraTransforms cameraTransforms;

    public SimpleBakedModel(List<BakedQuad> generalQuads, List<List<BakedQuad>> faceQuads, boolean ambientOcclusion, boolean gui3d,
            TextureAtlasSprite texture, ItemCameraTransforms cameraTransforms) {
        this.generalQuads = generalQuads;
        this.faceQuads = faceQuads;
        this.ambientOcclusion = ambientOcclusion;
        this.gui3d = gui3d;
        this.texture = texture;
        this.cameraTransforms = cameraTransforms;
    }

    /** The model shown for a block or item without one: no quads, the missing sprite. */
    public static SimpleBakedModel missing() {
        List<List<BakedQuad>> faces = new ArrayList<>();
        for (int i = 0; i < EnumFacing.values().length; i++) faces.add(Collections.emptyList());
        // This gives no quads at all; the game's missing model is baked from a built-in cube
        // definition, so it has faces textured with the missing sprite.
        return new SimpleBakedModel(Collections.emptyList(), faces, false, false, TextureMap.missingSprite(), ItemCameraTransforms.DEFAULT);
    }

    @Override public List<BakedQuad> func_177551_a(EnumFacing facing) { return faceQuads.get(facing.ordinal()); }
    @Override public List<BakedQuad> func_177550_a() { return generalQuads; }
    @Override public boolean func_177555_b() { return ambientOcclusion; }
    @Override public boolean func_177556_c() { return gui3d; }
    @Override public boolean func_177553_d() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return texture; }
    @Override public ItemCameraTransforms func_177552_f() { return cameraTransforms; }
}
