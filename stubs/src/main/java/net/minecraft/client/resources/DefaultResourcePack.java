// Stand-in for Minecraft 1.8.9's net.minecraft.client.resources.DefaultResourcePack: the built-in pack; serves assets/<domain>/<path>
// from the class path (the game's own assets and the mod's); the game's textures, which this machine lacks, are blank 16x16 images.
package net.minecraft.client.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

public class DefaultResourcePack implements IResourcePack {
    private static final byte[] BLANK = blank();

    private static byte[] blank() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    private static boolean gameTexture(ResourceLocation location) {
        return location.func_110624_b().equals("minecraft") && location.func_110623_a().startsWith("textures/")
                && location.func_110623_a().endsWith(".png");
    }

    private static String path(ResourceLocation location) {
        return "/assets/" + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws FileNotFoundException {
        InputStream in = DefaultResourcePack.class.getResourceAsStream(path(location));
        if (in == null && gameTexture(location)) return new ByteArrayInputStream(BLANK);
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        return gameTexture(location) || DefaultResourcePack.class.getResource(path(location)) != null;
    }

    @Override
    public Set<String> func_110587_b() { return Collections.singleton("minecraft"); }

    /**
     * Minecraft reads this section from pack.mcmeta on the class path; this stub always gives
     * null.
     */
    @Override
    public <T extends IMetadataSection> T func_135058_a(IMetadataSerializer serializer, String section) { return null; }

    /**
     * Minecraft reads pack.png from the class path; this stub always gives null.
     */
    @Override
    public BufferedImage func_110586_a() { return null; }

    @Override
    public String func_130077_b() { return "Default"; }
}
