// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.texture.TextureMap: the block texture atlas. Loading fires the
// texture stitch events, loads the registered sprites (the game's own fluid and bed sprites among them) whose files exist (or
// that load themselves), each with the frames its image holds stacked, and lays them out in a grid.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.MinecraftForge;

public class TextureMap extends AbstractTexture {
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    /** The game's block sprites that its block models register and the client looks up: the fluids (a strip of frames each), the bed. */
    private static final String[] GAME_SPRITES = {"minecraft:blocks/water_still", "minecraft:blocks/water_flow",
        "minecraft:blocks/lava_still", "minecraft:blocks/lava_flow", "minecraft:blocks/bed_head_top", "minecraft:blocks/bed_feet_top",
        "minecraft:blocks/bed_head_side", "minecraft:blocks/bed_feet_side", "minecraft:blocks/bed_head_end", "minecraft:blocks/bed_feet_end"};
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite("missingno");
    private final Map<String, TextureAtlasSprite> mapRegisteredSprites = new HashMap<>();
    private final Map<String, TextureAtlasSprite> mapUploadedSprites = new HashMap<>();

    /** The sprite shown where a texture is missing. */
    public static TextureAtlasSprite missingSprite() { return MISSING; }

    public TextureAtlasSprite func_174942_a(ResourceLocation location) {
        return mapRegisteredSprites.computeIfAbsent(location.toString(), TextureAtlasSprite::new);
    }

    public TextureAtlasSprite func_110572_b(String name) {
        TextureAtlasSprite sprite = mapUploadedSprites.get(name);
        return sprite != null ? sprite : MISSING;
    }

    @Override
    public void loadTexture(IResourceManager manager) {
        mapRegisteredSprites.clear();
        mapUploadedSprites.clear();
        for (String name : GAME_SPRITES) func_174942_a(new ResourceLocation(name));
        MinecraftForge.EVENT_BUS.post(new TextureStitchEvent.Pre(this));
        List<TextureAtlasSprite> loaded = new ArrayList<>();
        for (TextureAtlasSprite sprite : mapRegisteredSprites.values()) {
            ResourceLocation name = new ResourceLocation(sprite.func_94215_i());
            boolean failed = sprite.hasCustomLoader(manager, name) ? sprite.load(manager, name) : !loadFrames(manager, name, sprite);
            if (!failed) loaded.add(sprite);
        }
        // The sprites go into a square grid with the missing sprite in cell 0, while the game
        // packs them by size with its stitcher. For example, 8 loaded sprites give ceil(sqrt(9)) =
        // 3 columns, and cell 5 spans U 2/3 to 1 and V 1/3 to 2/3.
        int columns = (int) Math.ceil(Math.sqrt(loaded.size() + 1));
        MISSING.place(0, columns);
        for (int i = 0; i < loaded.size(); i++) {
            TextureAtlasSprite sprite = loaded.get(i);
            sprite.place(i + 1, columns);
            mapUploadedSprites.put(sprite.func_94215_i(), sprite);
        }
        MinecraftForge.EVENT_BUS.post(new TextureStitchEvent.Post(this));
    }

    /** The texture's tick: each animated sprite goes on a frame. */
    public void func_94248_c() {
        for (TextureAtlasSprite sprite : mapUploadedSprites.values()) if (sprite.animated()) sprite.func_94219_l();
    }

    /** Reads the sprite's image, its frames stacked top to bottom, each as wide as high; false when the file is missing. */
    private static boolean loadFrames(IResourceManager manager, ResourceLocation name, TextureAtlasSprite sprite) {
        ResourceLocation file = new ResourceLocation(name.func_110624_b(), "textures/" + name.func_110623_a() + ".png");
        try (InputStream in = manager.func_110536_a(file).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            int size = image.getWidth();
            // Frames here follow from the image height alone, while the game reads frames only
            // from animation metadata and otherwise rejects an image that is not square.
            BufferedImage[] frames = new BufferedImage[Math.max(1, image.getHeight() / size)];
            for (int i = 0; i < frames.length; i++) frames[i] = image.getSubimage(0, i * size, size, Math.min(size, image.getHeight()));
            sprite.func_180598_a(frames, null);
            return true;
        } catch (IOException missing) {
            return false;
        }
    }
}
