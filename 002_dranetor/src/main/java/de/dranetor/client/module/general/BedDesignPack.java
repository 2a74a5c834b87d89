/*
 * Serves generated bed textures as an extra resource pack backed by a volatile map of PNG bytes.
 * install adds the single instance to Minecraft's default packs, keeps the built-in vanilla pack
 * and restores a saved design from the activation file. apply rebuilds the map from a design,
 * saves or deletes that file and triggers a resource reload. build recolors each vanilla bed
 * sprite through texture and shade. In own-only mode the files sit under bwclient: the pre-stitch
 * handler registers them as sprites, and the post-stitch handler passes vanilla and own sprites to
 * BedDesignOwnBed only after checking which pack each came from.
 */
package de.dranetor.client.module.general;

import com.google.common.collect.ImmutableSet;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.SafeEvents;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Resource pack serving generated bed textures, either over the vanilla
 * sprites or, in own-only mode, as separate bwclient sprites.
 */
public final class BedDesignPack implements IResourcePack {
    private static final BedDesignPack INSTANCE = new BedDesignPack();
    private static final String PREFIX = "textures/blocks/bed_";
    /**
     * Prefix written before the design code in the activation file to select own-only mode;
     * install strips it again before decoding.
     */
    private static final String OWN = "simulator\n";
    /** First own sprite file; its presence marks own-only mode. */
    private static final ResourceLocation OWN_FIRST = spriteFile(0, true);
    /** Generated PNG files by resource location. */
    private volatile Map<ResourceLocation, byte[]> textures = Collections.emptyMap();
    /**
     * Built-in vanilla pack captured by install; build reads the original bed sprites from it, and
     * stitched compares resource origins against its name.
     */
    private IResourcePack vanilla;

    /** Appends the pack to Minecraft's default packs and loads the saved design. */
    public static void install() {
        Minecraft mc = Minecraft.func_71410_x();
        try {
            @SuppressWarnings("unchecked")
            List<IResourcePack> packs = ReflectionHelper.getPrivateValue(Minecraft.class, mc,
                    "defaultResourcePacks", "field_110449_ao");
            INSTANCE.vanilla = ReflectionHelper.getPrivateValue(Minecraft.class, mc,
                    "mcDefaultResourcePack", "field_110450_ap");
            // Being in the default list puts the pack into every resource reload, where it can
            // override minecraft bed files or supply the bwclient ones.
            packs.add(INSTANCE);
            SafeEvents.register(INSTANCE);
            File active = BedDesign.activeFile(new File(mc.field_71412_D, "config/ascend"));
            // Without an activation file the map stays empty, so the pack serves nothing and
            // active() is false; textures is assigned last, so after a logged failure it is still
            // empty.
            if (active.isFile()) {
                String saved = JsonFiles.read(active).trim();
                boolean own = saved.startsWith(OWN);
                INSTANCE.textures = INSTANCE.build(BedDesign.decode(
                        own ? saved.substring(OWN.length()) : saved), own);
            }
        } catch (Exception e) {
            BwLog.LOG.warn("Bed design texture pack could not be initialized", e);
        }
    }

    /**
     * An empty map, as build returns for a null design, means no design is applied.
     */
    public static boolean active() { return !INSTANCE.textures.isEmpty(); }
    public static boolean ownOnly() { return INSTANCE.textures.containsKey(OWN_FIRST); }

    /** Builds the textures, saves or deletes the activation file and reloads resources. */
    static void apply(BedDesign design, boolean ownOnly, File active) throws IOException {
        // Building first means a failing build throws before the file or the served textures
        // change.
        Map<ResourceLocation, byte[]> next = INSTANCE.build(design, ownOnly);
        if (design == null) Files.deleteIfExists(active.toPath());
        else JsonFiles.writeAtomic(active, (ownOnly ? OWN : "") + design.code());
        INSTANCE.textures = next;
        // Swapping the map alone changes nothing on screen; the reload makes Minecraft fetch the
        // new files and stitch again, which fires the handlers below.
        Minecraft.func_71410_x().func_110436_a();
    }

    /**
     * Path of a face's texture inside a pack; sprite below names the same face as an atlas sprite,
     * without the textures/ prefix and .png suffix, and both use namespace bwclient in own mode
     * and minecraft otherwise.
     */
    private static ResourceLocation spriteFile(int face, boolean own) {
        return new ResourceLocation(own ? "bwclient" : "minecraft",
                PREFIX + BedDesign.FACES[face] + ".png");
    }

    private static ResourceLocation sprite(int face, boolean own) {
        return new ResourceLocation(own ? "bwclient" : "minecraft",
                "blocks/bed_" + BedDesign.FACES[face]);
    }

    @SubscribeEvent
    public void worldUnloaded(WorldEvent.Unload event) {
        BedDesignOwnBed.unloaded(event.world);
    }

    @SubscribeEvent
    public void stitch(TextureStitchEvent.Pre event) {
        // Clearing first leaves BedDesignOwnBed cleared whenever the Post handler returns early.
        BedDesignOwnBed.atlas(null, null);
        if (!ownOnly()) return;
        // Own sprites live under bwclient and are not part of vanilla stitching, so each face is
        // registered here to be loaded into the atlas.
        for (int i = 0; i < BedDesign.FACES.length; i++) event.map.func_174942_a(sprite(i, true));
    }

    @SubscribeEvent
    public void stitched(TextureStitchEvent.Post event) {
        if (!ownOnly()) return;
        TextureAtlasSprite[] original = new TextureAtlasSprite[BedDesign.FACES.length];
        TextureAtlasSprite[] custom = new TextureAtlasSprite[original.length];
        for (int i = 0; i < original.length; i++) {
            // The vanilla file must resolve from the vanilla pack and the own file from this pack;
            // if another pack supplies either, the handler stops without handing over sprites.
            if (!fromPack(spriteFile(i, false), vanilla.func_130077_b())
                    || !fromPack(spriteFile(i, true), func_130077_b())) return;
            String vanillaName = sprite(i, false).toString(), ownName = sprite(i, true).toString();
            original[i] = event.map.func_110572_b(vanillaName);
            custom[i] = event.map.func_110572_b(ownName);
            // A lookup whose sprite does not carry the requested name means the atlas does not
            // hold that sprite.
            if (!vanillaName.equals(original[i].func_94215_i())
                    || !ownName.equals(custom[i].func_94215_i())) return;
        }
        // Only reached when every face passed, so BedDesignOwnBed gets either complete arrays or
        // nothing.
        BedDesignOwnBed.atlas(original, custom);
    }

    /**
     * Asks the resource manager which pack currently supplies the path and compares that pack's
     * name; the stream is opened only to be closed, and a missing resource gives false.
     */
    private static boolean fromPack(ResourceLocation path, String pack) {
        try {
            IResource resource = Minecraft.func_71410_x().func_110442_L().func_110536_a(path);
            try (InputStream in = resource.func_110527_b()) {
                return pack.equals(resource.func_177240_d());
            }
        } catch (IOException e) { return false; }
    }

    /**
     * For each face, the vanilla 16x16 sprite is recolored and stored as PNG under the minecraft
     * key, which replaces vanilla, or under the bwclient key in own-only mode, where the first
     * face's key is what ownOnly() looks for.
     */
    private Map<ResourceLocation, byte[]> build(BedDesign design, boolean own) throws IOException {
        Map<ResourceLocation, byte[]> next = new HashMap<>();
        if (design == null) return next;
        if (vanilla == null) throw new IOException("Vanilla resource pack unavailable");
        for (int face = 0; face < BedDesign.FACES.length; face++) {
            try (InputStream in = vanilla.func_110590_a(spriteFile(face, false))) {
                BufferedImage source = ImageIO.read(in);
                if (source == null || source.getWidth() != 16 || source.getHeight() != 16)
                    throw new IOException("Unexpected vanilla bed sprite");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(texture(design, face, source), "png", png);
                next.put(spriteFile(face, own), png.toByteArray());
            }
        }
        return next;
    }

    /** Keeps transparent and border pixels intact; only the remaining surface pixels follow the design. */
    static BufferedImage texture(BedDesign design, int face, BufferedImage source) {
        BufferedImage result = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int base = source.getRGB(x, y);
            // Non-opaque pixels and the outer columns keep vanilla; the first two faces also keep
            // the top and bottom rows, the other faces keep rows 0-6 and 12-15, so only rows 7-11
            // are painted there.
            boolean keep = base >>> 24 != 255 || x == 0 || x == 15
                    || (face < 2 ? y == 0 || y == 15 : y >= 12 || y < 7);
            // The first two faces read the design rotated: pixel x=3, y=5 of face 0 takes
            // design.get(0, 5, 12).
            int paint = face < 2 ? design.get(face, y, 15 - x) : design.get(face, x, y);
            // Painted pixels are forced fully opaque whatever shade returns in its top byte.
            result.setRGB(x, y, keep ? base : 0xFF000000 | shade(base, paint));
        }
        return result;
    }

    /** Scales the paint color so it is no brighter than the original pixel. */
    static int shade(int original, int paint) {
        int r = paint >>> 16 & 255, g = paint >>> 8 & 255, b = paint & 255;
        int peak = Math.max(r, Math.max(g, b)),
                oldPeak = Math.max(original >>> 16 & 255, Math.max(original >>> 8 & 255, original & 255));
        // Scale is the smallest of 1, the original peak (capped at 170) over the paint peak, and
        // the luma ratio; original (100,100,100) with paint (200,0,0) gives 100/200 = 0.5 and
        // 1,000,000/425,200 ≈ 2.35, so scale 0.5 yields (100,0,0). Math.max(1, …) keeps black
        // paint from dividing by zero.
        double scale = Math.min(1.0, Math.min((double) Math.min(170, oldPeak) / Math.max(1, peak),
                (double) luma(original) / Math.max(1, luma(paint))));
        return (int) (r * scale) << 16 | (int) (g * scale) << 8 | (int) (b * scale);
    }

    /** Rec. 709 luminance, fixed point. */
    private static int luma(int rgb) {
        // Weights sum to 10000, so white gives 2,550,000; only ratios of these values are used.
        return (rgb >>> 16 & 255) * 2126 + (rgb >>> 8 & 255) * 7152 + (rgb & 255) * 722;
    }

    @Override public InputStream func_110590_a(ResourceLocation loc) throws IOException {
        byte[] bytes = textures.get(loc);
        // Serves only locations present in the current map; any other location throws
        // FileNotFoundException.
        if (bytes == null) throw new FileNotFoundException(loc.toString());
        return new ByteArrayInputStream(bytes);
    }

    @Override public boolean func_110589_b(ResourceLocation loc) { return textures.containsKey(loc); }
    /**
     * Domains this pack answers for; the existence check above decides per file.
     */
    @Override public Set<String> func_110587_b() { return ImmutableSet.of("minecraft", "bwclient"); }
    @Override public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer s, String section) { return null; }
    @Override public BufferedImage func_110586_a() { return null; }
    /**
     * fromPack compares against this name to confirm the own sprites come from this pack.
     */
    @Override public String func_130077_b() { return "Ascend Bed Designer"; }
}
