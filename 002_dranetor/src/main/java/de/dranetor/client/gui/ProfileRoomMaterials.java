/*
 * Cuts 16 cabin textures from one classpath sheet and serves them as PNG bytes through a resource
 * pack added to the game's default pack list. On each atlas rebuild, the Pre handler clears cached
 * state and requests the 16 cabin sprites, and the Post handler records them with the vanilla
 * sprites they replace. Render code then calls sprite, rug or model to swap vanilla sprites, or
 * whole baked models with remapped quad UVs, for cabin ones. Until a rebuild ends with every cabin
 * sprite present, these calls return their input unchanged, and generation lets callers notice
 * rebuilds.
 */
package de.dranetor.client.gui;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.SafeEvents;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Resource pack with cabin textures cut from one sheet, swapped in for vanilla sprites in the profile room. */
public final class ProfileRoomMaterials implements IResourcePack {
    private static final ProfileRoomMaterials INSTANCE = new ProfileRoomMaterials();
    static final String SHEET = "/assets/bwclient/textures/profile/cabin-atlas.png";
    /**
     * SOURCE and TILE are parallel: SOURCE[i] is drawn with tile TILE[i], so several vanilla
     * textures share a tile, e.g. both logs use tile 3 and the three leaf sprites use tile 13.
     */
    private static final String[] SOURCE = { "planks_oak", "planks_spruce", "planks_big_oak", "log_oak", "log_spruce", "log_oak_top", "log_spruce_top", "stonebrick", "stone_slab_top", "stone_slab_side", "cobblestone_mossy", "hardened_clay", "wool_colored_brown", "wool_colored_lime", "wool_colored_orange", "dirt", "bookshelf", "leaves_oak", "leaves_oak_opaque", "leaves_spruce", "vine", "grass_top" };
    private static final int[] TILE = { 0, 1, 2, 3, 3, 4, 4, 5, 5, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 14, 15 };
    /**
     * Encoded PNGs keyed by texture file path; filled by install and read by the resource-pack
     * methods and the stitch handlers.
     */
    private final Map<ResourceLocation, byte[]> files = new HashMap<>();
    /**
     * Converted models keyed by the original's identity; cleared on each atlas rebuild because
     * their quads point at the old sprites.
     */
    private static final Map<IBakedModel, IBakedModel> MODELS = new IdentityHashMap<>();
    /** Vanilla atlas sprites, one per SOURCE entry, and the stitched cabin replacements. */
    private static TextureAtlasSprite[] originals, custom; private static int generation;

    public static void install() {
        // Any IO or runtime failure while loading, cutting or registering is caught below and only
        // logged as a warning.
        try (InputStream in = ProfileRoomMaterials.class.getResourceAsStream(SHEET)) {
            if(in == null) throw new IOException("Cabin texture sheet missing");
            final BufferedImage sheet = ImageIO.read(in);
            for(int i = 0; i < 16; i++) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(tile(sheet, i), "png", bytes); INSTANCE.files.put(file(i), bytes.toByteArray());
            }
            // The pack is appended through reflection to Minecraft's private default pack list,
            // found by either of its two field names.
            ReflectionHelper.<List<IResourcePack>, Minecraft>getPrivateValue(Minecraft.class, Minecraft.func_71410_x(), "defaultResourcePacks", "field_110449_ao").add(INSTANCE);
            SafeEvents.register(INSTANCE);
        } catch(IOException | RuntimeException error) { BwLog.LOG.warn("Profilh\u00fctten-Materialien konnten nicht geladen werden", error); }
    }

    /** Cuts one tile of the 4x4 sheet scaled to 128x128; in tiles 13 and 14 pixels with green below 57 become transparent. */
    static BufferedImage tile(final BufferedImage sheet, final int index) {
        if(sheet == null || sheet.getWidth() < 16 || sheet.getHeight() < 16 || index < 0 || index >= 16)
            throw new IllegalArgumentException("Invalid cabin sheet/tile");
        // Tiles run row by row: index 13 is column 1, row 3, so on a 256-pixel sheet its source
        // rectangle is x 64–128, y 192–256.
        final int x = index % 4, y = index / 4;
        final BufferedImage result = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = result.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(sheet, 0, 0, 128, 128, x * sheet.getWidth() / 4, y * sheet.getHeight() / 4, (x + 1) * sheet.getWidth() / 4, (y + 1) * sheet.getHeight() / 4, null);
        } finally { graphics.dispose(); }
        if(index == 13 || index == 14) for(int py = 0; py < 128; py++) for(int px = 0; px < 128; px++) {
            final int rgb = result.getRGB(px, py);
            // Masking with 0xffffff zeroes the alpha byte and keeps the colour.
            if(((rgb >> 8) & 255) < 57) result.setRGB(px, py, rgb & 0xffffff);
        }
        return result;
    }

    private static ResourceLocation sprite(final int i) { return new ResourceLocation("bwclient", "blocks/profile_cabin_" + i); }
    private static ResourceLocation file(final int i) { return new ResourceLocation("bwclient", "textures/blocks/profile_cabin_" + i + ".png"); }

    @SubscribeEvent public void stitch(final TextureStitchEvent.Pre event) {
        // Clearing state before anything else means no stale sprite or model survives a rebuild,
        // even if the Post check later fails.
        originals = null; custom = null; MODELS.clear(); generation++;
        if(files.isEmpty()) return;
        // The atlas name blocks/profile_cabin_i resolves to the file
        // textures/blocks/profile_cabin_i.png that this pack serves.
        for(int i = 0; i < 16; i++) event.map.func_174942_a(sprite(i));
    }

    @SubscribeEvent public void stitched(final TextureStitchEvent.Post event) {
        if(files.isEmpty()) return;
        final TextureAtlasSprite[] next = new TextureAtlasSprite[16];
        // If any lookup returns a sprite whose name differs from the one requested, the handler
        // returns and custom stays null, which turns every swap off for this atlas.
        for(int i = 0; i < 16; i++) { next[i] = event.map.func_110572_b(sprite(i).toString()); if(!sprite(i).toString().equals(next[i].func_94215_i())) return; }
        originals = new TextureAtlasSprite[SOURCE.length];
        for(int i = 0; i < SOURCE.length; i++) originals[i] = event.map.func_110572_b("minecraft:blocks/" + SOURCE[i]);
        // custom is assigned last, so a non-null custom guarantees that originals is filled for
        // sprite and quads.
        custom = next;
    }

    static int generation() { return generation; }
    static boolean ready() { return custom != null; }

    static TextureAtlasSprite sprite(final TextureAtlasSprite original) {
        // Matching is by identity against the vanilla sprites captured at the last stitch.
        if(custom != null) for(int i = 0; i < originals.length; i++) if(original == originals[i]) return custom[TILE[i]];
        return original;
    }
    /**
     * Always returns tile 10, the tile that replaces orange wool, whatever sprite is passed.
     */
    static TextureAtlasSprite rug(final TextureAtlasSprite original) { return custom == null ? original : custom[10]; }

    static IBakedModel model(final IBakedModel original) {
        if(custom == null) return original;
        // A cache hit skips rebuilding the quads, and the cache lasts until the next Pre stitch.
        final IBakedModel cached = MODELS.get(original); if(cached != null) return cached;
        final List<List<BakedQuad>> faces = new ArrayList<>(6);
        // Faces are added in EnumFacing order, so list position matches facing. The other
        // constructor arguments copy the original's remaining properties, with the particle sprite
        // passed through sprite.
        for(final EnumFacing facing : EnumFacing.values()) faces.add(quads(original.func_177551_a(facing)));
        final IBakedModel result = new SimpleBakedModel(quads(original.func_177550_a()), faces, original.func_177555_b(), original.func_177556_c(), sprite(original.func_177554_e()), original.func_177552_f());
        MODELS.put(original, result); return result;
    }

    private static List<BakedQuad> quads(final List<BakedQuad> input) {
        final List<BakedQuad> result = new ArrayList<>(input.size());
        for(final BakedQuad quad : input) {
            BakedQuad next = quad;
            // Only entries whose vanilla sprite carries the expected name are tried, and the first
            // one whose area contains all of the quad's UVs wins.
            for(int i = 0; i < originals.length; i++) if(("minecraft:blocks/" + SOURCE[i]).equals(originals[i].func_94215_i())) {
                final int[] data = remap(quad.func_178209_a(), originals[i], custom[TILE[i]]);
                // Tiles 13 and up (leaves, vine, grass top) get tint index -1, so no tint colour
                // is applied to them.
                if(data != null) { next = new BakedQuad(data, TILE[i] >= 13 ? -1 : quad.func_178211_c(), quad.func_178210_d()); break; }
            }
            result.add(next);
        }
        return result;
    }

    /** Moves a quad's UVs from one sprite onto another; null if the quad does not lie within the source sprite. */
    static int[] remap(final int[] data, final TextureAtlasSprite from, final TextureAtlasSprite to) {
        // 28 ints are four vertices of seven ints each, with u and v at offsets 4 and 5; any other
        // layout is left alone.
        if(data.length != 28) return null; final float du = from.func_94212_f() - from.func_94209_e(), dv = from.func_94210_h() - from.func_94206_g();
        if(du <= 0 || dv <= 0) return null; final int[] next = data.clone();
        for(int i = 4; i < data.length; i += 7) {
            final float u = (Float.intBitsToFloat(data[i]) - from.func_94209_e()) / du, v = (Float.intBitsToFloat(data[i + 1]) - from.func_94206_g()) / dv;
            // UVs are normalised to 0–1 inside the source sprite with a 0.001 tolerance, then
            // clamped and scaled to the target's 0–16 range. Example: source u 0.5–0.5625 and
            // vertex u 0.53125 give 0.5, so the target's interpolated u at 8 is used, the middle
            // of the sprite.
            if(!(u >= -.001f && u <= 1.001f && v >= -.001f && v <= 1.001f)) return null;
            next[i] = Float.floatToRawIntBits(to.func_94214_a(Math.max(0, Math.min(1, u)) * 16));
            next[i + 1] = Float.floatToRawIntBits(to.func_94207_b(Math.max(0, Math.min(1, v)) * 16));
        }
        return next;
    }

    /**
     * Unknown locations raise FileNotFoundException instead of returning null.
     */
    @Override public InputStream func_110590_a(final ResourceLocation location) throws IOException { final byte[] bytes = files.get(location); if(bytes == null) throw new FileNotFoundException(location.toString()); return new ByteArrayInputStream(bytes); }
    @Override public boolean func_110589_b(final ResourceLocation location) { return files.containsKey(location); }
    @Override public Set<String> func_110587_b() { return Collections.singleton("bwclient"); }
    /**
     * The pack provides no metadata sections and no pack image.
     */
    @Override public <T extends IMetadataSection> T func_135058_a(final IMetadataSerializer serializer, final String section) { return null; }
    @Override public BufferedImage func_110586_a() { return null; }
    @Override public String func_130077_b() { return "Ascend Profile Cabin"; }
}
